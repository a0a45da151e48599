/*
 * Routes a tap on a feed item to the screen that shows it. After tracking any ad click, the first
 * matching check wins, and the last branch is a single detail view. Both detail branches build an
 * intent and pass it to showDetail. showDetail adds the ad-page count, adds the item to the
 * section if it is missing, and starts the detail screen for a result.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageTracker
import flipboard.util.Navigator
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher

fun openItem(item: FeedItem, section: Section, otherItems: List<SectionPageGroup>, pagesSinceLastAd: Int, activity: FlipboardActivity, launchedByFlipboard: Boolean, view: View?) {

    // Every ad item has its click tracked before routing, even when the branch taken then opens
    // nothing, as for a section cover.
    item.flintAd?.let {
        AdManager.trackAdClick(item.clickValue, item.clickTrackingUrls, it)
    }

    // deeplink_clicks ads open the sourceURL directly with a view intent
    if (item.flintAd?.deeplink_clicks == true) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
    } else if (item.isSectionCover) {
        // section covers have nothing to open

    } else if (item.isSection && item.section?.remoteid != null) {
        val sectionLink = item.getDetailSectionLink()
        val destination = FlipboardManager.instance.currentUser.sectionForLink(sectionLink)
        // When the section item is an ad, the resolved destination gets ad data before it opens:
        // the ad id in sortOrder, the ad type in subtitle and the current section id in
        // description.
        item.flintAd?.let {
            destination.sortOrder = it.ad_id
            destination.subtitle = UsageTracker.getAdType(it)
            destination.description = section.tocSection.remoteid
            destination.adMetrics = it.metricValues
        }
        Navigator.openSection(activity, destination, "section_item")

    } else if (item.isAlbum) {
        SocialActions.openDetailSection(item, activity, "item-album")

    } else if (item.isStatus) {
        SocialActions.openComments(item, section, activity, "layout_item")

    } else if (FlipboardManager.instance.preferences.getBoolean("detail_to_detail_on_phone", false) || FlipboardManager.instance.isTablet) {
        // collect the ids of all openable items so the detail view can page through them
        val items = ArrayList<FeedItem>(otherItems.fold(emptyList<FeedItem>()) { items, group ->
            items + group.items
        })
        // Example: groups holding article A, album B with seven children, status C and item D with
        // no id but referrers E and F give the ids of A, B's first five children, E and F, in that
        // order.
        val itemIds = items
                .filter { it.type != null && !it.isSection && !it.isStatus }
                .fold(emptyList<FeedItem>()) { itemsWithId, feedItem ->
            val result = if (feedItem.isAlbum) {
                    feedItem.items?.take(5) ?: emptyList()
                } else if (feedItem.id != null) {
                    listOf(feedItem)
                } else {
                    feedItem.referredByItems ?: emptyList()
                }
            itemsWithId + result
        }.map { it.id }.toTypedArray()
        // The fourth argument is fixed to false here, while the single-item branch below passes
        // Navigator.canReadItem.
        val intent = Navigator.createDetailIntent(activity, item.id, section.tocSection.remoteid, false, true, "layout")
        intent.putExtra("extra_item_ids", itemIds)

        showDetail(intent, item, section, pagesSinceLastAd, activity, view)

    } else if (item.isVideo) {
        VideoLauncher.openItem(activity, section.tocSection.remoteid, item, null, "layout", true)

    } else {
        if (item.isRoundUp) {
            UsageTracker.submitStoryRoundupEnter(section, item, 0)
        }

        val intent = Navigator.createDetailIntent(activity, item.id, section.tocSection.remoteid, Navigator.canReadItem(activity, item), true, "layout")
        // These extras are added only when the caller passes true, and the first one copies the
        // activity's own launchedByFlipboard rather than this parameter.
        if (launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
            intent.putExtra("opened_from_seneca", true)
        }

        showDetail(intent, item, section, pagesSinceLastAd, activity, view)
    }
}

private  fun showDetail(intent: Intent, item: FeedItem, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity, view: View?) {
    intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
    // Appends the item only when findItem cannot find its id, so repeated opens do not add it
    // twice.
    if (section.findItem(item.id) == null) {
        section.items.addAll(listOf(item))
    }

    // scale up from the tapped view
    if (FlipboardManager.instance.isTablet && view != null) {
        // Zero offsets with the view's own width and height start the animation from the tapped
        // view's full bounds.
        val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)

        Navigator.startItemForResult(activity, item, section, intent, sectionRequestCode, options.toBundle())

    } else {
        Navigator.startItemForResult(activity, item, section, intent, sectionRequestCode)
        if (item.isImage) {
            // A pending transition only takes effect right after an activity is started, so this
            // call must follow the start call.
            activity.overridePendingTransition(R.anim.fade_in, 0)
            // An ad view is reported only for images on the non-animated path, and only when
            // tap_to_expand is present.
            item.metricValues?.tap_to_expand?.let {
                AdManager.trackAdView(it, item.flintAd, true)
            }
        }
    }
}
