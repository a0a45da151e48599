/*
 * Writes the final share message into a SharePackage, using its links, the feed item and the
 * section it was shared from. It chooses one string template by checking, in this order: a
 * non-private magazine with a section link, a topic with a section link, a non-private profile
 * with a section link, a section item, and otherwise a plain story. Every template except the
 * section-item one has a variant that also includes the title. ShareAction later sends this text.
 */
package flipboard.sharepackages;

import android.text.TextUtils;

import rx.functions.Action1;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;

public final class ShareTextBuilder implements Action1 {
    final FlipboardActivity flipActivity;
    final FeedItem feedItem;
    final Section section;

    public ShareTextBuilder(FlipboardActivity flipActivity, Section section, FeedItem feedItem) {
        this.flipActivity = flipActivity;
        this.section = section;
        this.feedItem = feedItem;
    }

    @Override
    public final void call(Object object) {
        SharePackage sharePackage = (SharePackage) object;

        boolean hasImage = sharePackage.imageUri != null;
        FlipboardActivity activity = flipActivity;
        String shortUrl = sharePackage.shortURL;
        String sectionUrl = sharePackage.sectionUrl;
        // A short link that is null or empty falls back to the item's source URL.
        if (TextUtils.isEmpty(shortUrl)) {
            shortUrl = feedItem.getSourceURL();
        }
        // The title is added only when no image is attached and the item has a title, because the
        // rendered card already shows the title.
        boolean addTitle = !hasImage && feedItem.getTitle() != null;
        // With no section link none of the first three branches apply, so a failed section
        // shortening falls through to the section-item or plain-story templates, as private
        // magazines and profiles do. Example: an image share from a public magazine uses the
        // magazine template without a title, filled with the short link, the magazine title and
        // the section link.
        sharePackage.text = sectionUrl != null && section.isMagazine() && !section.tocSection.get_private() ?
                addTitle ?
                        Formatter.format(activity.getString(R.string.share_package_story_magazine_with_title),
                                feedItem.getTitle(), shortUrl, section.getDisplayTitle(), sectionUrl) :
                        Formatter.format(activity.getString(R.string.share_package_story_magazine),
                                shortUrl, section.getDisplayTitle(), sectionUrl) :
                sectionUrl != null && section.isTopic() ?
                        addTitle ?
                                Formatter.format(activity.getString(R.string.share_package_story_topic_with_title),
                                        feedItem.getTitle(), shortUrl, section.getDisplayTitle(), sectionUrl) :
                                Formatter.format(activity.getString(R.string.share_package_story_topic),
                                        shortUrl, section.getDisplayTitle(), sectionUrl) :
                        sectionUrl != null && section.isProfile() && !section.tocSection.get_private() ?
                                addTitle ?
                                        Formatter.format(activity.getString(R.string.share_package_story_generic_with_title),
                                                feedItem.getTitle(), shortUrl, section.getDisplayTitle(), sectionUrl) :
                                        Formatter.format(activity.getString(R.string.share_package_story_generic),
                                                shortUrl, section.getDisplayTitle(), sectionUrl) :
                                feedItem.isSection() ?
                                        Formatter.format(activity.getString(R.string.you_might_like_section_on_flipboard_format), shortUrl) :
                                        addTitle ?
                                                Formatter.format(activity.getString(R.string.share_package_story_no_section_with_title),
                                                        feedItem.getTitle(), shortUrl) :
                                                Formatter.format(activity.getString(R.string.share_package_story_no_section),
                                                        shortUrl);
    }
}
