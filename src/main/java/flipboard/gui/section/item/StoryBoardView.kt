/*
 * Shows a group item's children and companion ads as a horizontal carousel and tracks page views,
 * display metrics and ad impressions as the user swipes. bind flattens the group into
 * StoryBoardCarouselItem slots, giving a multi-page child one slot per page and inserting
 * companion ads, then hands them to carouselView, which asks getView2 for each slot's view.
 * onPageSelected, setActive and the tracking helpers share lastPosition, displayedItems,
 * trackedImpressionValues and the start time of the current active period. onPageScrolled slides
 * and pans a background image whose range comes from the multi-page indices that bind records.
 * setViewFlags, storyBoardClickListener and onHorizontalPageChange are lateinit and must be set
 * before views are built or pages change.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.app.flip.FlipManager
import flipboard.gui.CarouselView
import flipboard.gui.FLTextView2
import flipboard.gui.PanningImageView
import flipboard.gui.ViewBinder
import flipboard.gui.section.CarouselActivatable
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewTracker
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringUtil
import flipboard.toolbox.activation.Activatable
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.SocialActions
import flipboard.util.bindToView
import flipboard.util.getActivity
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.atomic.AtomicInteger

class StoryBoardView(context: Context) : FrameLayout(context), ViewPager.OnPageChangeListener, CarouselView.ItemFactory<StoryBoardView.StoryBoardCarouselItem>, SectionItemView, Activatable {

    /**
     * The group item last passed to bind; indexOfCarouselItem and setActive read its children and
     * metrics.
     */
    var feedItem: FeedItem? = null

    /**
     * One entry per carousel page, in page order, so a ViewPager position indexes it directly;
     * assigned only by bind.
     */
    private lateinit var carouselItems: MutableList<StoryBoardCarouselItem>
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags
    /**
     * Page index used for single-page items, ads and the first page of a multi-page item.
     */
    val defaultIndex = 0
    /**
     * elapsedRealtime at the last activation, or -1 while inactive; deactivation reports a
     * duration only when it is above 0.
     */
    var storyBoardStartTime = -1L
    /**
     * First and last slot of a multi-page child, or -1 when bind found none; each later multi-page
     * child overwrites both.
     */
    var multiPageStartIndex = -1
    var multiPageEndIndex = -1
    /**
     * Page selected last, or -1 before the first onPageSelected; until then onPageSelected only
     * records the position and setActive does nothing.
     */
    var lastPosition = -1
    /**
     * Offset seen by the previous onPageScrolled call, so the background pans by the change
     * between calls rather than the total.
     */
    var lastPositionOffsetPixels = 0
    var sectionViewUsageTracker: SectionViewTracker? = null
    lateinit var storyBoardClickListener: View.OnClickListener

    private var carouselSubscription: Subscription? = null
    lateinit var onHorizontalPageChange: () -> Unit

    /**
     * Reset to 0 on activation, raised for each adStore emission that is this group's flintAd, and
     * reported on deactivation with 0 sent as null.
     */
    private var adImpressionCount = AtomicInteger(0)
    /**
     * Distinct items whose display metric was sent in the current active period; its size is
     * reported on deactivation, then cleared.
     */
    private var displayedItems = mutableListOf<FeedItem>()
    /**
     * Impression values already reported in this active period, so swiping back to an ad does not
     * report it again; cleared on each activation.
     */
    private var trackedImpressionValues = mutableListOf<String>()

    val carouselView by ViewBinder.bindView<CarouselView>(this, R.id.carousel_view)
    val panningBackgroundImageView by ViewBinder.bindView<PanningImageView>(this, R.id.panning_background_image)

    /**
     * The inflated layout supplies the views that carouselView and panningBackgroundImageView are
     * bound to.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    override fun getItemViewType(item: StoryBoardCarouselItem) = 0

    /**
     * Builds a new view for every slot and never reuses existingView. A null item means an ad
     * slot; otherwise muted items get a placeholder, multi-page items and image items with overlay
     * customizations get an OverlayLayoutView, and everything else gets a standard item view from
     * SectionViewAdapter.
     */
    override fun getView2(storyBoardCarouselItem: StoryBoardCarouselItem, existingView: View?, parent: ViewGroup): View {
        val feedItem = storyBoardCarouselItem.item
        val index = storyBoardCarouselItem.position
        val ad = storyBoardCarouselItem.ad
        val view: View

        if (feedItem != null) {
            when {
                FlipboardManager.instance.currentUser.isMuted(feedItem) -> {
                    val holder = FlaggedItemHolder(context, this)
                    (holder.view.findViewById<View>(R.id.removed_text) as FLTextView2).setText(resources.getString(R.string.story_hidden_label_title))
                    view = holder.view
                    view.setOnClickListener(storyBoardClickListener)
                }

                feedItem.isMultiPage -> {
                    // Only the first page of a multi-page item sets the background image, so one
                    // image spans all of its pages.
                    if (index == 0) {
                        panningBackgroundImageView.setImage(feedItem.image)
                    }
                    view = OverlayLayoutView(context)
                    // Content starts below the carousel header and fills the rest of the measured
                    // parent, e.g. header 120 and parent 1920 give bounds (120, 1800).
                    view.setContentBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                    view.setIndex(index)
                    view.bind(section, feedItem)
                }

                feedItem.isImage && isNotNullOrEmpty(feedItem.getOverlayCustomizations()) -> {
                    view = OverlayLayoutView(context)
                    view.setContentBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                    view.setIndex(index)
                    view.bind(section, feedItem)
                }

                else -> {
                    // storyBoardViewFlags is the shared object from setViewFlags, so the video
                    // override below must be undone after createItemView.
                    val wasInverted = storyBoardViewFlags.inverted
                    if (feedItem.isVideo) {
                        // This flag sets a shared flags object, so its previous value is restored
                        // once the item view has been created.
                        storyBoardViewFlags.inverted = true
                    }

                    val item = SectionViewAdapter.createItemView(LayoutInflater.from(context), parent, section, null, feedItem, false, storyBoardViewFlags, true, false, storyBoardClickListener, {}, false, sectionViewUsageTracker)
                    storyBoardViewFlags.inverted = wasInverted
                    item.bind(section, feedItem)
                    val itemView = item.view
                    itemView.setOnClickListener(storyBoardClickListener)
                    item.setActionClickListener(0, View.OnClickListener {
                        SocialActions.flipItem(getActivity(), item.view, section, feedItem, "layout")
                    })
                    item.isActionActive(carouselView.headerHeight)

                    // Black backdrop behind video content
                    if (feedItem.isVideo) {
                        item.view.setBackgroundColor(Color.BLACK)
                    }

                    view = item.view
                }
            }
        } else {
            // Ad slots show the ad's best asset for this view's current size, then bind the ad's
            // own item as well.
            val adView = View.inflate(context, R.layout.item_ad, null) as AdItemView
            val asset = ad?.getBestAssetToDisplay(width, height, false)
            adView.bind(section, AdManager.AdPlacement(ad, asset))
            adView.bind(section, ad?.item)
            view = adView
        }
        return view
    }

    /**
     * Must be called before getView2 builds a non-overlay page, since storyBoardViewFlags is
     * lateinit.
     */
    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): StoryBoardView {
        return this
    }

    private fun getComponentView(): View? {
        return null
    }

    /**
     * This view exposes no actions, so listeners are ignored and getActionView returns null.
     */
    override fun setActionClickListener(action: Int, onClickListener: android.view.View.OnClickListener) {}

    /**
     * For groups without a flintAd, muted children are removed from item.items itself; if none
     * remain, the first original child or a new "status" item is kept, so the carousel always has
     * at least one item slot.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)

        val newStoryBoardCarouselItems = mutableListOf<StoryBoardCarouselItem>()
        if (item.flintAd == null) {
            var filteredItems = item.items?.filter {
                !FlipboardManager.instance.currentUser.isMuted(it)
            } ?: emptyList()
            if (filteredItems.isEmpty()) {
                filteredItems = listOf(item.items?.firstOrNull() ?: FeedItem("status"))
            }
            item.items = filteredItems.toMutableList()
        }
        // A multi-page child adds one slot per page. For example, a child reached at slot 2 with
        // span 3 adds slots 2, 3 and 4 with page indices 0, 1 and 2, setting start 2 and end 4.
        item.items?.forEach { feedItem ->
            feedItem.parentGroup = this.feedItem
            if (feedItem.getMultiPageSpan() > 0) {
                var multiPageSpan = feedItem.getMultiPageSpan()
                var pageIndex = defaultIndex
                while (multiPageSpan > 0) {
                    if (pageIndex == defaultIndex) {
                        multiPageStartIndex = newStoryBoardCarouselItems.size
                    }
                    multiPageEndIndex = newStoryBoardCarouselItems.size
                    newStoryBoardCarouselItems.add(StoryBoardView.StoryBoardCarouselItem(feedItem, pageIndex))
                    pageIndex++
                    multiPageSpan--
                }
            } else {
                newStoryBoardCarouselItems.add(StoryBoardView.StoryBoardCarouselItem(feedItem, defaultIndex))
            }
        }

        // Ads with a negative index other than INDEX_LAST_CAROUSEL_ITEM, or without a
        // companion_ad, are skipped. A non-negative index inserts the ad before the first slot of
        // that child: with children A, B (span 2) and C, index 2 puts the ad between B's second
        // page and C; INDEX_LAST_CAROUSEL_ITEM appends it.
        item.flintAd?.companion_ads?.forEach { companionAd ->
            if ((companionAd.getIndex() < 0 && companionAd.getIndex() != CompanionAds.INDEX_LAST_CAROUSEL_ITEM)
                    || companionAd.companion_ad == null) return@forEach

            val position = if (companionAd.getIndex() >= 0) indexOfCarouselItem(companionAd.getIndex(), newStoryBoardCarouselItems) else newStoryBoardCarouselItems.size
            newStoryBoardCarouselItems.add(position, StoryBoardView.StoryBoardCarouselItem(companionAd.companion_ad, defaultIndex))
        }

        carouselItems = newStoryBoardCarouselItems
        carouselView.setItems(carouselItems)

        val lastItem = item.items?.lastOrNull()

        // The hint shows whenever there is more than one slot, unless the last child's
        // customizations disable it; missing customizations still show it.
        if (carouselItems.size > 1
                && lastItem?.customizer?.customizations?.storyboardArrowHintDisabled != true) {
            carouselView.addSwipeHint()
        }

        carouselView.bindHeader(section, item)
        if (item.flintAd != null) {
            // don't use a header background image for custom ads
            carouselView.clearHeaderBackground()
        }
    }

    /**
     * Pages holding different items activate the new page, deactivate the old one, log the page
     * view, send a swipe event and call onHorizontalPageChange. Pages of the same multi-page item
     * only toggle their overlays. Every selection after the first also tracks an ad impression,
     * even when the position is unchanged.
     */
    override fun onPageSelected(position: Int) {
        if (carouselView.viewCount > 0 && lastPosition >= 0) {
            val oldItemView = carouselView.getItemView(lastPosition)
            val currentItemView = carouselView.getItemView(position)

            if (position != lastPosition) {
                val prevItem = carouselItems[lastPosition].item
                val curItem = carouselItems[position].item

                if (prevItem !== curItem) {
                    (currentItemView as? CarouselActivatable)?.setCarouselPageActive(true)
                    (oldItemView as? CarouselActivatable)?.setCarouselPageActive(false)
                    trackPageView(position)

                    UsageEvent.create(EventAction.swipe, EventCategory.general).apply {
                        set(CommonEventData.section_id, section.tocSection.remoteid)
                        set(CommonEventData.nav_from, feedItem?.additionalUsage?.get("franchise_source"))
                        set(CommonEventData.number_items, carouselItems.size)
                        set(CommonEventData.page_num, position)
                        submit()
                    }

                    onHorizontalPageChange.invoke()
                } else {
                    // Within a multi page item, toggle the overlay views directly
                    (oldItemView as? OverlayLayoutView)?.setCarouselPageActive(false)
                    (currentItemView as? OverlayLayoutView)?.setCarouselPageActive(true)
                }
            }
            trackImpression(position)
        }
        lastPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        // Change in pixel offset since the previous call, used to pan the background by the
        // finger's movement.
        var diffPixels = positionOffsetPixels - lastPositionOffsetPixels
        // carouselPosition is the fractional carousel position. For example, position 1 with offset 0.25 gives
        // 1.25.
        val carouselPosition = position + positionOffset
        var translation = 0f

        // Outside the multi-page range the background slides with the pages. With start index 3
        // and carouselPosition = 2.5 it is shifted half a width right, and it is clamped to one full width.
        // Inside the range the translation stays 0.
        if (carouselPosition < multiPageStartIndex) {
            // With no multi-page child both indices are -1, so any position from 0 gives
            // multiPageEndIndex - carouselPosition at or below -1 and the background sits a full
            // width to the left.
            translation = StringUtil.clamp(multiPageStartIndex - carouselPosition, 0f, 1f)
        } else if (carouselPosition > multiPageEndIndex) {
            translation = StringUtil.clamp(multiPageEndIndex - carouselPosition, -1f, 0f)
        }

        // Any automatic pan is stopped before the background is moved, so the pan and the
        // translation do not run together.
        panningBackgroundImageView.stopPan()
        panningBackgroundImageView.translationX = measuredWidth.toFloat() * translation

        // pan the background only while inside the multi page range
        if (translation == 0f) {
            // An offset of 0 means the pager has settled on a page, so automatic panning resumes;
            // while dragging, the background follows diffPixels instead.
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPan()
            } else {
                panningBackgroundImageView.stopPan()
                panningBackgroundImageView.pan(diffPixels)
            }
        }

        lastPositionOffsetPixels = positionOffsetPixels
    }


    /**
     * Only the first page of an item is logged, so a multi-page item counts once per entry. Albums
     * send display metrics for each child; ad slots have no item and are skipped.
     */
    private fun trackPageView(position: Int) {
        val index = carouselItems[position].position
        val item = carouselItems[position].item

        if (item != null) {
            if (index == defaultIndex) {
                sectionViewUsageTracker?.logItemImpression(section, item)
                if (item.isAlbum) {
                    item.items?.forEach { albumItem ->
                        trackDisplay(albumItem)
                    }
                } else {
                    trackDisplay(item)
                }
            }
        }
    }

    /**
     * The display metric is sent on every call, but each item is listed once so
     * displayedItems.size counts distinct items.
     */
    private fun trackDisplay(item: FeedItem) {
        item.metricValues?.display?.let {
            AdManager.trackAdView(it, null, false)
            if (!displayedItems.contains(item)) {
                displayedItems.add(item)
            }
        }
    }

    /**
     * Only ad slots with an impression value report, at most once per value per active period.
     */
    private fun trackImpression(position: Int) {
        val ad = carouselItems[position].ad

        ad?.impressionValue?.let { impressionValue ->
            if (!trackedImpressionValues.contains(impressionValue)) {
                AdManager.trackImpression(impressionValue, AdManager.AdEvent.IMPRESSION, ad.impression_tracking_urls)
                trackedImpressionValues.add(impressionValue)
            }
        }
    }

    /**
     * Returns the first carousel slot holding item.items[itemIndex], so a multi-page item maps to its
     * page 0. If no slot matches, the list size is returned and the ad is appended. An index past
     * the end of items throws from get.
     */
    private fun indexOfCarouselItem(itemIndex: Int, storyBoardCarouselItemList: List<StoryBoardView.StoryBoardCarouselItem>): Int {
        val item = feedItem?.items?.get(itemIndex)
        var i = 0
        for (carouselItem in storyBoardCarouselItemList) {
            if (carouselItem.item == item) {
                return i
            }
            i++
        }
        return i
    }

    override fun getActionView(action: Int): View? {
        return null
    }

    override fun isHighlighted(): Boolean {
        return false
    }

    override fun isActionActive(action: Int): Boolean {
        return false
    }

    /**
     * Does nothing until a page has been selected. Activating starts the timer, logs the current
     * page, resumes the overlay pan, activates the page, starts counting this flintAd in adStore
     * and reports the current ad impression afresh. Deactivating sends the viewed metric with the
     * elapsed milliseconds, the distinct displayed-item count and the ad count, then undoes each
     * of those steps. The argument is returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (lastPosition >= 0) {
            val currentItem = carouselView.getItemView(lastPosition)
            if (active) {
                storyBoardStartTime = SystemClock.elapsedRealtime()
                trackPageView(lastPosition)

                if (currentItem is OverlayLayoutView) {
                    panningBackgroundImageView.startPan()
                }
                (currentItem as? CarouselActivatable)?.setCarouselPageActive(true)

                adImpressionCount.set(0)
                carouselSubscription = AdManager.adStore.observe()
                        .doOnNext { ad: Ad ->
                            if (ad === feedItem?.flintAd) {
                                adImpressionCount.incrementAndGet()
                            }
                        }.subscribe()
                trackedImpressionValues.clear()
                trackImpression(lastPosition)

            } else if (feedItem != null) {
                val urlObjects = feedItem?.metricValues?.viewed
                // A start time of -1 means there was no matching activation, so no duration is
                // reported.
                if (urlObjects != null && storyBoardStartTime > 0) {
                    val count = adImpressionCount.get()
                    AdManager.trackAdMetricWithCount(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - storyBoardStartTime, displayedItems.size, if (count != 0) count else null)
                }
                storyBoardStartTime = -1
                if (currentItem is OverlayLayoutView) {
                    panningBackgroundImageView.stopPan()
                }
                (currentItem as? CarouselActivatable)?.setCarouselPageActive(false)

                carouselSubscription?.unsubscribe()
                carouselSubscription = null
                displayedItems.clear()
            }
        }
        return active
    }


    /**
     * Both subscriptions are tied to this view through bindToView. A flip start stops the
     * background pan, and any event on the current user's event bus reattaches the carousel
     * adapter.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val onFlipStarted = FlipManager.getFlipEvents()
                .filter { it.type == FlipManager.FlipEventType.FLIP_STARTED }
                .subscribeOn(AndroidSchedulers.mainThread())
        bindToView(onFlipStarted.doOnNext {
            panningBackgroundImageView.stopPan()
        }, this).subscribe()

        val currentUser = FlipboardManager.instance.currentUser
        bindToView(currentUser.eventBus.observe(), this).subscribe { carouselView.reattachAdapter() }
    }

    /**
     * One carousel slot: either item or ad is set, never both. position is the page index within
     * the item, 0 for single-page items and ads, not the slot's place in the carousel.
     */
    class StoryBoardCarouselItem {
        val item: FeedItem?
        val ad: Ad?
        var position = -1

        constructor(ad: Ad, position: Int) {
            item = null
            this.ad = ad
            this.position = position
        }

        constructor(item: FeedItem, position: Int) {
            this.item = item
            ad = null
            this.position = position
        }
    }
}
