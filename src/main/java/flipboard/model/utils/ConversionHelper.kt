/*
 * Converts app objects into model objects by copying fields one by one. Sections and feed items
 * become FeedSectionLink, feed items become Author and Magazine, an account becomes a new
 * Commentary, and a database handler's stored descriptor becomes a Magazine. Each method builds a
 * fresh object rather than changing its input. feedItemToFeedSectionLink also reads the current
 * user through FlipboardManager to fill the follow flag, and feedItemListToMagazineList calls
 * feedItemToAuthor for each entry.
 */
package flipboard.model.utils

import flipboard.base.JsonHelper
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.Account
import flipboard.service.DatabaseHandler
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import java.util.ArrayList

object ConversionHelper {

    /**
     * Ids, privacy and user id come from the section's tocSection, but the title comes from
     * displayTitle. The image holds only the toc image URL, in the second Image slot; type is
     * taken from the caller.
     */
    fun sectionToFeedSectionLink(section: Section, type: String?): FeedSectionLink {
        val sectionLink = FeedSectionLink()
        sectionLink.remoteid = section.tocSection.remoteid
        sectionLink.title = section.displayTitle
        sectionLink.image = Image(null, section.tocSection.getImageUrl(), null, null, null, null)
        sectionLink._private = section.tocSection._private
        sectionLink.isFollowingAuthor = section.isFollowed
        sectionLink.userID = section.tocSection.userid
        sectionLink.type = type
        sectionLink.service = section.service
        return sectionLink
    }

    fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink {
        val sectionLink = FeedSectionLink()
        sectionLink.remoteid = feedItem.remoteid
        sectionLink.title = feedItem.title
        val availableImage = feedItem.getAvailableImage()
        val imageUrl = availableImage?.image
        // An image is set only when the feed item has an available image with a non-null image
        // URL; otherwise the link has no image.
        sectionLink.image = if (availableImage != null && imageUrl != null) Image(null, imageUrl, null, null, null, null) else null
        sectionLink._private = feedItem._private
        // The follow flag comes from the current user's section with the same remoteid. If no such
        // section exists, the flag keeps its default.
        val section = FlipboardManager.instance.currentUser.findSection(sectionLink.remoteid)
        if (section != null) {
            sectionLink.isFollowingAuthor = section.isFollowed
        }
        sectionLink.userID = feedItem.userid
        sectionLink.description = feedItem.description
        sectionLink.type = feedItem.feedType
        sectionLink.service = feedItem.service
        return sectionLink
    }

    fun feedItemToAuthor(feedItem: FeedItem): Author {
        val author = Author()
        author.authorUsername = feedItem.authorUsername
        author.authorDisplayName = feedItem.authorDisplayName
        author.authorImage = feedItem.authorImage
        author.userid = feedItem.userid
        return author
    }

    /**
     * Builds a new commentary authored by the given account, with no section links and a comment
     * count of 0.
     */
    fun accountToCommentary(commentaryType: String, text: String?, account: Account): Commentary {
        val commentary = Commentary()
        commentary.service = account.service
        commentary.authorUsername = account.getScreenName()
        commentary.authorDisplayName = account.name
        commentary.userid = account.getUserId()
        commentary.type = commentaryType
        commentary.text = text
        // The profile URL goes in the first Image slot, unlike the section-link conversions, which
        // use the second.
        commentary.authorImage = Image(account.getProfileImageUrl(), null, null, null, null, null)
        // dateCreated is in whole seconds, truncated from milliseconds; for example, 5,999 ms
        // becomes 5.
        commentary.dateCreated = System.currentTimeMillis() / 1000
        commentary.sectionLinks = null
        commentary.commentCount = 0
        return commentary
    }

    /**
     * Reads the "descriptor" blob and parses it as Magazine JSON. It returns null when the handler
     * has no such blob.
     */
    fun databaseHandlerToMagazine(handler: DatabaseHandler): Magazine? {
        val blob = handler.getBlob("descriptor")
        if (blob != null) {
            return JsonHelper.fromJson(blob, Magazine::class.java)
        }
        return null
    }

    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>): List<Magazine> {
        // The list is presized to the input size, and its output order matches the input order.
        val magazineList = ArrayList<Magazine>(feedItemList.size)
        for (feedItem in feedItemList) {
            val newMagazine = Magazine()
            newMagazine.title = feedItem.title
            // Only the exact string "public" maps to a public magazine; null or any other value
            // maps to private.
            newMagazine.magazineVisibility = if ("public" == feedItem.magazineVisibility) MagazineVisibility.publicMagazine else MagazineVisibility.privateMagazine
            newMagazine.remoteid = feedItem.remoteid
            newMagazine.author = ConversionHelper.feedItemToAuthor(feedItem)
            newMagazine.feedType = feedItem.feedType
            newMagazine.image = feedItem.image
            magazineList.add(newMagazine)
        }
        return magazineList
    }
}
