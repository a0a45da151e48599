/*
 * Builds analytics UsageEvent objects for items, sections, links, searches, ads, hints and widget
 * taps. The builder methods fill in fields and return the event without submitting it, so callers
 * can add more fields and submit it themselves. The submit* methods create an event and submit it
 * in one step. Paywall data and magazine counts come from FlipboardManager.instance.currentUser.
 * submitWidgetTap also writes pendingNavFrom on that manager. Item events rely on displayStyleOf,
 * getAdType and getReferrerSources to derive style, ad type and referrer data.
 */
package flipboard.usage

import android.content.Intent
import android.support.v4.util.ArrayMap
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

object UsageTracker {
    @JvmField
    val preview_count = 3

    /**
     * Builds an item event. Section fields are added only when a section is given. Item identity,
     * display style and partner id are always set. Referrer data, ad data or section data, and
     * paywall data are added conditionally, and target_id is set last.
     */
    @JvmStatic
    fun itemEvent(category: UsageEvent.EventCategory,
                  action: UsageEvent.EventAction,
                  section: Section?,
                  item: FeedItem,
                  targetId: String?): UsageEvent {
        val event = UsageEvent.create(action, category)
        var referredByMagazines: Set<String>? = null
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            event.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
            event.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
        }
        event[UsageEvent.CommonEventData.url] = item.sourceURL
        event[UsageEvent.CommonEventData.item_id] = item.id

        event[UsageEvent.CommonEventData.item_type] = item.type
        event[UsageEvent.CommonEventData.display_style] = displayStyleOf(item)
        event[UsageEvent.CommonEventData.item_partner_id] = item.partnerID
        val items = item.referredByItems
        if (items != null) {
            // Collects the remoteids of magazine links from each referring item's original flip
            // and deduplicates them. For example, two referrers that both link magazine m1, plus
            // one that links m2, give the set {m1, m2}.
            referredByMagazines = items.flatMap { it.originalFlip?.sectionLinks ?: listOf() }
                    .filter { it.isMagazine }
                    .map { it.remoteid }
                    .toSet()
            // An empty set adds no magazine_list field, so events without magazine referrers carry
            // no empty string.
            if (referredByMagazines.isNotEmpty()) {
                event[UsageEvent.CommonEventData.magazine_list] = Formatter.join(",", referredByMagazines)
            }
        }

        val ad = item.flintAd
        // Ad fields are only set for item-category events on items with a flint ad. Other
        // categories ignore the ad even when one is present.
        if (category === EventCategory.item && ad != null) {
            event[UsageEvent.CommonEventData.ad_id] = ad.ad_id
            event[UsageEvent.CommonEventData.ad_type] = getAdType(ad)
            if (section != null) {
                event[UsageEvent.CommonEventData.referring_section_id] = section.tocSection.remoteid
            }
        } else if (category === EventCategory.section && section != null) {
            // A sortOrder of zero or less leaves ad_id unset.
            if (section.sortOrder > 0) {
                event[UsageEvent.CommonEventData.ad_id] = section.sortOrder
            }
            event[UsageEvent.CommonEventData.ad_type] = section.subtitle
            event[UsageEvent.CommonEventData.referring_section_id] = section.description
        }

        event[UsageEvent.CommonEventData.server_properties] = item.additionalUsage
        val service = item.contentService
        // Paywall status and access level are recorded only for services that Account reports as
        // supported, read from the current user's account.
        if (Account.isSupportedService(service)) {
            val account = FlipboardManager.instance.currentUser
            event[UsageEvent.CommonEventData.partner_paywall_status] = account.getEntitlementState(service)
            event[UsageEvent.CommonEventData.partner_paywall_access_level] = account.getSubscriptionLevel(service)
        }

        // This is the per-referrer source list built by getReferrerSources. It is null when the
        // item has no referredByItems.
        event.set(CommonEventData.source, getReferrerSources(item))
        event[CommonEventData.target_id] = targetId

        return event
    }

    /**
     * Builds a section event that uses the same slot reuse as itemEvent's section branch (subtitle
     * in ad_type, description in referring_section_id, sortOrder in ad_id when positive). It also
     * adds the prominence override. Paywall fields are keyed by section.contentServiceName.
     */
    fun sectionEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent {
        val event = UsageEvent.create(action, category)
        event[UsageEvent.CommonEventData.section_id] = section.tocSection.remoteid
        event[UsageEvent.CommonEventData.partner_id] = section.meta.partnerId
        event[UsageEvent.CommonEventData.ad_type] = section.subtitle
        event[UsageEvent.CommonEventData.referring_section_id] = section.description
        event[UsageEvent.CommonEventData.item_density_override] = section.prominenceOverrideType
        event[UsageEvent.CommonEventData.type] = section.tocSection.feedType
        if (section.sortOrder > 0) {
            event[UsageEvent.CommonEventData.ad_id] = section.sortOrder
        }
        val service = section.contentServiceName
        if (Account.isSupportedService(service)) {
            val account = FlipboardManager.instance.currentUser
            event[UsageEvent.CommonEventData.partner_paywall_status] = account.getEntitlementState(service)
            event[UsageEvent.CommonEventData.partner_paywall_access_level] = account.getSubscriptionLevel(service)
        }
        return event
    }

    /**
     * The target_id field carries the associated service name rather than an item id. The section
     * fields are skipped when section is null.
     */
    @JvmStatic
    fun linkEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, url: String?, associatedService: String): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event[UsageEvent.CommonEventData.section_id] = section.tocSection.remoteid
            event[UsageEvent.CommonEventData.partner_id] = section.meta.partnerId
        }
        event[UsageEvent.CommonEventData.url] = url
        event[UsageEvent.CommonEventData.target_id] = associatedService
        return event
    }

    /**
     * number_items is the size of the current user's magazine list at call time, so the count
     * reflects the magazines that existed before this flip.
     */
    @JvmStatic
    fun tapFlipEvent(navFrom: String): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_flip, UsageEvent.EventCategory.magazine)
        event[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.currentUser.allMagazines.size
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        return event
    }

    /**
     * Unlike the builders, this creates and submits the pagebox event immediately, so callers
     * cannot add fields to it.
     */
    fun submitPageboxDisplay(sectionId: String?, displayStyle: String, type: String, numberItems: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, sectionId)
        event.set(UsageEvent.CommonEventData.display_style, displayStyle)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.number_items, numberItems)
        event.submit()
    }

    /**
     * Mixes common keys with the raw string keys "category" and "top_result_selected". nav_from is
     * always "main_search", whatever screen the search came from.
     */
    fun searchEvent(query: String, item: SearchResultItem, topResult: Int): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, query)
        event.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        event.set("category", item.feedType)
        event.set("top_result_selected", topResult)
        event.set(CommonEventData.nav_from, "main_search")
        return event
    }

    /**
     * Picks the ad type by precedence. A full-page ad always reports "full_page". A native ad with
     * an item reports franchise for a group, magazine for a section, and promoted item otherwise.
     * Any other ad keeps its own ad_type. For example, a native ad whose item is both a group and
     * a section gives "promoted_franchise".
     */
    @JvmStatic
    fun getAdType(ad: Ad): String {
        var adType = ad.ad_type
        if (ad.isFullPage) {
            adType = "full_page"
        } else if (ad.isNative && ad.item != null) {
            if (ad.item.isGroup) {
                adType = "promoted_franchise"
            } else if (ad.item.isSection) {
                adType = "promoted_magazine"
            } else {
                adType = "promoted_item"
            }
        }
        return adType
    }

    /**
     * Returns null when performance sampling is not selected, so callers must null-check before
     * submitting.
     */
    @JvmStatic
    fun adScreenSizeEvent(numberItems: Int, tapCount: Int, navFrom: String): UsageEvent? {
        if (!AppUsageManager.shouldSamplePerformance()) {
            return null
        }
        val event = UsageEvent.create(UsageEvent.EventAction.ad_screen_size, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.number_items] = numberItems
        event[UsageEvent.CommonEventData.tap_count] = tapCount
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        // display_style stores the items-per-tap ratio as text, for example 12 items over 4 taps
        // gives "3.0". Because this is float division, a tapCount of 0 gives "Infinity", or "NaN"
        // when numberItems is also 0.
        event[UsageEvent.CommonEventData.display_style] = (numberItems.toFloat() / tapCount).toString()
        return event
    }

    /**
     * Records that a hint was shown. The type holds the hint kind and the method holds the user
     * type.
     */
    fun submitHint(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = hintType
        event[UsageEvent.CommonEventData.method] = userType
        event.submit()
    }

    /**
     * Same fields as submitHint on the hint_tap action. success is always 1, since the event is
     * only sent for taps.
     */
    fun submitHintTap(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint_tap, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = hintType
        event[UsageEvent.CommonEventData.method] = userType
        event[UsageEvent.CommonEventData.success] = 1
        event.submit()
    }

    /**
     * Records entry into a story roundup with a fixed nav_from of "story_roundup" and the caller's
     * view count.
     */
    fun submitStoryRoundupEnter(section: Section, item: FeedItem, viewCount: Int) {
        val event = UsageEvent.create(EventAction.enter, EventCategory.general)
        event[CommonEventData.section_id] = section.tocSection.remoteid
        event[CommonEventData.partner_id] = section.meta.partnerId
        event[CommonEventData.item_partner_id] = item.partnerID
        event[CommonEventData.nav_from] = "story_roundup"
        event[CommonEventData.view_count] = viewCount
        event.submit()
   }

    /**
     * Records an item display. The source map identifies the original item, which is resolved
     * through primaryItem and then findOriginal. Every other item field comes from the item as
     * passed, and item_partner_id uses articlePartnerID rather than the partnerID that itemEvent
     * uses.
     */
    fun submitDisplayItem(section: Section, item: FeedItem) {
        var originalItem = item.primaryItem
        // if we can get the original of this item, use that instead
        val found = originalItem.findOriginal()
        if (found !== originalItem) {
            originalItem = found
        }
        val originalSource = mapOf(
                "id" to originalItem.id,
                "serviceId" to originalItem.service
        )

        val event = UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
        // Caption style is only recorded for posts. For other items the method field stays unset.
        if (item.isPost) {
            event[UsageEvent.CommonEventData.method] = getVideoCaptionStyle(item)
        }
        event[UsageEvent.CommonEventData.section_id] = section.tocSection.remoteid
        event[UsageEvent.CommonEventData.partner_id] = section.meta.partnerId
        event[UsageEvent.CommonEventData.server_properties] = item.additionalUsage
        event[UsageEvent.CommonEventData.item_type] = item.type
        event[UsageEvent.CommonEventData.item_id] = item.id
        event[UsageEvent.CommonEventData.url] = item.sourceURL
        event[UsageEvent.CommonEventData.item_partner_id] = item.articlePartnerID
        event[UsageEvent.CommonEventData.type] = section.tocSection.feedType
        event[UsageEvent.CommonEventData.source] = originalSource
        event.submit()
    }

    @JvmStatic
    fun getVideoCaptionStyle(item: FeedItem): String? {
        val hasVideo = item.inlineH264OrYoutubeVideoItem != null
        val hasCaption = item.captionText != null
        if (hasVideo && hasCaption) {
            return "with_video_and_caption"
        } else if (hasVideo) {
            return "with_video"
        } else if (hasCaption) {
            return "with_caption"
        }
        return null
    }

    /**
     * Produces one map per referring item, keyed by SourceData enum names. Each map holds the
     * referrer's userid and service plus the item's own userid and service as original_id and
     * original_service_id, and null values are omitted. For example, two referrers give two maps
     * that repeat the same original fields. Returns null without referrers and an empty list for
     * an empty referrer list.
     */
    private fun getReferrerSources(feedItem: FeedItem): List<Map<String, Any>>? {
        var referredBy = feedItem.referredByItems
        var sources: List<Map<String, Any>>? = null
        if (referredBy != null) {
            sources = referredBy.map { feedRef ->
                val source = ArrayMap<String, Any>()
                if (feedRef.userid != null) {
                    source[UsageEvent.SourceData.id.name] = feedRef.userid
                }
                if (feedRef.service != null) {
                    source[UsageEvent.SourceData.service_id.name] = feedRef.service
                }
                if (feedItem.userid != null) {
                    source[UsageEvent.SourceData.original_id.name] = feedItem.userid
                }
                if (feedItem.service != null) {
                    source[UsageEvent.SourceData.original_service_id.name] = feedItem.service
                }
                source
            }
        }
        return sources
    }

    @JvmStatic
    fun submitWidgetTap(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        FlipboardManager.instance.pendingNavFrom = "widget"
        UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget)
                .set(CommonEventData.type, intent.getStringExtra(FlipboardActivity.widgetTypeExtra))
                .set(CommonEventData.method, intent.getStringExtra(FlipboardActivity.widgetTapTypeExtra))
                .set(CommonEventData.section_id, sectionId)
                .set(CommonEventData.item_id, itemId)
                .apply {
                    if (item != null) {
                        set(CommonEventData.item_partner_id, item.partnerID)
                        set(CommonEventData.url, item.sourceURL)
                    }
                }
                .submit()

        // The extras are removed only after the event has read them. Afterwards, later reads of
        // this intent no longer find the widget markers.
        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.widgetTypeExtra)
        intent.removeExtra(FlipboardActivity.widgetTapTypeExtra)
        intent.removeExtra("extra_opened_from_widget")
    }

    @JvmField
    val flipCountExtra = "usage_intent_extra_flipcount"
    @JvmField
    val referringAdIdExtra = "extra_referring_ad_id"
    @JvmField
    val referringAdTypeExtra = "extra_referring_ad_type"
    @JvmField
    val navFromExtra = "extra_nav_from"
    @JvmField
    val resultIsFlipmagExtra = "extra_result_is_flipmag"
}
