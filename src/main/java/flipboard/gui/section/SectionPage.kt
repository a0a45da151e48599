/*
 * Lays out and tracks one page of a section feed as a ViewGroup, placing a fixed number of item
 * views into fractional areas of the group's SectionPageTemplate, with an optional header on top
 * and an optional scrubber strip whose height is kept free at the bottom. Holders are added with
 * addItemViewHolder until the template count is reached, which also adds the divider footer;
 * bindItems then fills them with data and sets their padding. onMeasure and onLayout pair holder i
 * with items[i] and template area i, so itemViewHolders, items and the areas must stay
 * index-aligned. Feedback events received while attached swap holders with hidden-item
 * placeholders and back, with the originals kept in hiddenViewHolders. setActive, onStarted and
 * onElapsed report impressions, load timing and ad view time while the page is shown.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.os.SystemClock
import android.support.annotation.ColorInt
import android.support.annotation.StringRes
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.app.flip.FlipPage
import flipboard.app.flip.PageSource
import flipboard.base.JsonHelper
import flipboard.gui.FLTextView
import flipboard.gui.hints.HintOverlayView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.FlaggedItemHolder
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.SectionPostView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.HintType
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.CrashReportListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.AudioPlayer
import flipboard.toolbox.activation.Activatable
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.util.FlipLog
import flipboard.util.FlipboardUtils
import flipboard.util.VisibilityTimer
import flipboard.util.bindToView
import flipboard.util.getActivity
import rx.Observable
import rx.Subscription
import java.util.concurrent.atomic.AtomicInteger

/**
 * The view responsible for showing one page of a Section.
 */
@SuppressLint("ViewConstructor")
open class SectionPage(context: Context, group: SectionPageGroup, section: Section, usageTracker: SectionViewTracker?, navFrom: String)
    : ViewGroup(context), PageSource, HintOverlayView.AnchorViewProvider, Activatable, VisibilityTimer.Listener {

    /**
     * Optional strip below the page; measure and layout subtract its measuredChildHeight from the
     * usable height, and drawPage draws it over the page for the flip page's index.
     */
    var scrubber: SectionScrubber? = null

    /**
     * Divider view added on top of the items once the page is full
     */
    private var footer: SectionDividerView? = null
    /**
     * Rebuilt on each setActive(true) when tracking is on, with "list" items replaced by their
     * referredByItems; onElapsed reports its size with the ad view time.
     */
    private var itemsOnPage: ArrayList<FeedItem> = ArrayList()

    var topicCoverPage = false
    var profileCoverPage = false
    var imagePage = false
    var videoPage = false
    var audioPage = false
    var coverPage = false
    /**
     * Items whose area starts at y == 0 are laid out at the very top under the header, and get the
     * header height added to their measured height.
     */
    var fullBleed = false
    var useGradient = true
    var openedFromThirdParty = false
    /**
     * Set to true by hideTitle together with titleHidden.
     */
    var alwaysHideSeperator = false
    /**
     * Set by setBlackBackground and by setHeaderBackground, which always sets it to true.
     */
    internal var blackBackground = false
    var titleHidden = false
    var mastheadClickListener: View.OnClickListener? = null

    /**
     * Recomputed in onMeasure as width < remaining height, and chooses which set of template areas
     * measure and layout use.
     */
    var subViewsPortrait = false
    /**
     * When true, addItemViewHolder adds no divider footer.
     */
    var sectionTilePage = false
    /**
     * On tablets, strips all padding of the first item except its top padding.
     */
    var fullMargin = false
    /**
     * Starts as the group's items; items[i] is bound to itemViewHolders[i] and measured in
     * template area i.
     */
    var items: List<FeedItem> = emptyList()
    /**
     * Holds at most template.numberOfItems holders; hideItem and the unmute handler swap entries
     * in place, so each index keeps its area.
     */
    var itemViewHolders: MutableList<SectionItemView> = mutableListOf()
    /**
     * Maps each removed original holder to the FlaggedItemHolder placeholder that took its slot,
     * so unmuting a source can swap it back.
     */
    val hiddenViewHolders = HashMap<SectionItemView, FlaggedItemHolder>()
    var headerView: SectionHeaderView? = null

    var layouts: FlipLog = FlipLog.getLogger("layouts")
    val mgr: FlipboardManager = FlipboardManager.instance
    val group: SectionPageGroup
    val section: Section
    val usageTracker: SectionViewTracker?
    val template: SectionPageTemplate
    val navFrom: String
    private val containerMargin = resources.getDimensionPixelSize(R.dimen.container_margin)
    /**
     * Receives the page's active state from setActive; this page is registered as its listener.
     */
    private val visibilityHelper = VisibilityTimer(this)
    /**
     * Reset in onStarted, incremented for each ad from the ad store that is the first group item's
     * flintAd, and read in onElapsed.
     */
    private val adViewCount = AtomicInteger(0)
    /**
     * Ad store subscription opened in onStarted and closed in onElapsed.
     */
    private var adSubscription: Subscription? = null

    override fun getView(): SectionPage = this
    /**
     * The page is a single page for the PageSource contract, so paging calls report 0 or do
     * nothing.
     */
    override fun getPageCount(): Int = 0

    /**
     * setWillNotDraw(false) lets the ViewGroup draw itself; the header is only created when the
     * group has no tweet list, so headerView stays null otherwise.
     */
    init {
        this.group = group
        this.section = section
        this.usageTracker = usageTracker
        this.navFrom = navFrom
        this.template = group.template

        items = group.items
        setWillNotDraw(false)
        if (!group.hasTweetList) {
            headerView = inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            addView(headerView)
        }
    }

    override fun getCurrentPage(): Int = 0
    override fun setCurrentPage(page: Int) {}

    override fun setNextViewIndex(index: Int) {}

    /**
     * Forwards any click to target by calling its performClick.
     */
    internal class PerformClickListener(private val target: View) : View.OnClickListener {

        override fun onClick(v: View) {
            target.performClick()
        }
    }

    /**
     * Sets whether this section was opened from a third party.
     */
    fun setIsOpenedFromThirdParty(openedFromThirdParty: Boolean) {
        this.openedFromThirdParty = openedFromThirdParty
    }

    /**
     * Replaces every holder whose item equals itemToHide with a FlaggedItemHolder that shows the
     * given text; the placeholder goes into the same index, so it takes over the hidden item's
     * template area and the list size does not change while looping, and the original is kept in
     * hiddenViewHolders for a later restore.
     */
    fun hideItem(itemToHide: FeedItem, @StringRes textResId: Int) {
        val numItems = itemViewHolders.size
        for (i in 0..numItems - 1) {
            val holder = itemViewHolders[i]
            val item = holder.item
            if (item != null && item == itemToHide) {
                itemViewHolders.remove(holder)
                // The original view leaves the view tree while the holder object stays reachable
                // through hiddenViewHolders.
                removeView(holder.view)
                val flaggedItemHolder = FlaggedItemHolder(this.getContext(), this)
                (flaggedItemHolder.view.findViewById<View>(R.id.removed_text) as FLTextView).setText(resources.getString(textResId))
                itemViewHolders.add(i, flaggedItemHolder)
                addView(flaggedItemHolder.view)
                hiddenViewHolders.put(holder, flaggedItemHolder)
            }
        }

    }

    /**
     * Hides the toolbar title view if there is one and marks the title and separator as hidden.
     */
    fun hideTitle() {
        titleHidden = true
        val title: View? = headerView?.toolbar?.getTitleView()
        if (title != null) {
            title.visibility = View.GONE
        }
        alwaysHideSeperator = true
    }

    /**
     * @param innerMargin space between items
     * @param outerMargin margin at the edges of the screen
     */
    private fun applyItemPadding(innerMargin: Int, outerMargin: Int) {
        // Orientation comes from the device configuration here, whereas measure and layout use
        // subViewsPortrait.
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val numberOfViewHolders = itemViewHolders.size
        val pageItems = this.items
        // On phones padding is only changed when the page shows more than one item.
        if (FlipboardManager.instance.isPhone) {
            if (pageItems.size > 1) {
                // On phones, the padding is only set on the sides facing a neighbouring item
                val maxI = numberOfViewHolders - 1
                for (i in 0..maxI) {
                    // The image, video and fullBleed check is made against the first item of the
                    // page for every holder.
                    val item = pageItems[0]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(isPortrait)[i]
                        val view = itemViewHolders[i].view
                        var leftPadding = view.paddingLeft
                        val topPadding = view.paddingTop
                        var rightPadding = view.paddingRight
                        val bottomPadding = view.paddingBottom
                        val inset = resources.getDimensionPixelSize(R.dimen.item_space)

                        // An area not touching the left edge gets the item_space inset on its
                        // left, e.g. x = 0.5 gives a left inset.
                        if (area.getX(isPortrait) > 0) {
                            leftPadding = inset
                        }
                        // The 0.99 bound allows for float rounding, e.g. x = 0.5 and width = 0.5
                        // sum to 1.0, so no right inset is set for an area at the right edge.
                        if (area.getX(isPortrait) + area.getWidth(isPortrait) < 0.99) {
                            rightPadding = inset
                        }
                        view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
                    }
                }
            }
        } else {
            // Tablet layout.
            val maxI = numberOfViewHolders - 1
            for (i in 0..maxI) {
                val sectionItem = itemViewHolders[i]
                val view: View = sectionItem.view
                val area = template.getAreas(isPortrait)[i]

                // Tablet padding reads items[i] for each holder, so there must be at least as many
                // items as holders.
                val item = pageItems[i]

                // Image-only items in full bleed areas get no padding. Other items get padding,
                // using the outer margin on the edges of the screen.
                if (FlipboardManager.instance.isPhone && (item.type == null || item.isImage)) {
                    // Image-only items on phones get no padding.
                    view.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.type == null || item.isImage) {
                        view.setPadding(0, 0, 0, 0)
                    }
                } else {
                    if (item.isVideo && FlipboardManager.instance.isPhone) {
                        view.setPadding(0, 0, 0, 0)
                        continue
                    }

                    // Sections and audio items get no padding
                    if (item.isSection || item.isAudio) {
                        view.setPadding(0, 0, 0, 0)
                    } else {
                        // Exact float comparisons: an area with x = 0 gets the outer margin on the
                        // left, any other x the inner margin.
                        val left = if (area.getX(isPortrait) == 0f) {
                            outerMargin
                        } else {
                            innerMargin
                        }

                        // For x = 0.5 and width = 0.5 the sum is exactly 1, so the right side gets
                        // the outer margin; x = 0, width = 0.5 gets the inner one.
                        val right = if (area.getX(isPortrait) + area.getWidth(isPortrait) == 1f) {
                            outerMargin
                        } else {
                            innerMargin
                        }

                        // Top and bottom always use the inner margin.
                        view.setPadding(left, innerMargin, right, innerMargin)
                    }
                }
            }

            // Applied after the loop, so it overrides whatever padding the first item got there.
            if (fullBleed && !pageItems.isEmpty()) {
                // A typed non-post first item on a full bleed page has no padding
                val firstItem = pageItems[0]
                if (firstItem.type != null && !firstItem.isPost) {
                    val itemView = itemViewHolders[0].view
                    itemView.setPadding(0, 0, 0, 0)
                }
            }
            // Applied last, so on a fullMargin page the first item keeps only its top padding
            // whatever came before.
            if (fullMargin) {
                // Only the top padding of the first item is kept
                val itemView = itemViewHolders[0].view
                itemView.setPadding(0, itemView.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Adds holders in order; once template.numberOfItems is reached further calls are logged and
     * ignored.
     */
    fun addItemViewHolder(viewHolder: SectionItemView) {
        if (itemViewHolders.size >= template.numberOfItems) {
            FlipLog.MAIN.warn("Too many items added to page, max allowed: %s", template.numberOfItems)
            return
        }

        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)

        // If all the item views have been added, then also add the divider footer.
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                val footer = SectionDividerView(context)
                footer.setPageData(template, items, itemViewHolders, fullBleed)
                this.footer = footer
                addView(this.footer)
            }
            if (headerView != null) {
                bringChildToFront(headerView)
            }
        }
    }

    /**
     * Only two hint types are resolved, and only when the page has items; any other case returns
     * null.
     */
    final override fun findAnchorView(@HintType.Id hintType: String): View? {
        if (!items.isEmpty() && hintType == "hint_item_flips") {
            val flipsActions = ArrayList<View>()
            for (holder in itemViewHolders) {
                // Uses each holder's action view at index 0 and returns the first holder that has
                // one.
                val actionView = holder.getActionView(0)
                if (actionView != null) {
                    flipsActions.add(actionView)
                }
            }
            return flipsActions.firstOrNull()

        } else if (!items.isEmpty() && hintType == "hint_nyt_sections") {
            // Prefers the header's drop arrow when it is visible, else the toolbar title view.
            val toolbarTitle = headerView?.toolbar?.getTitleView()
            if (toolbarTitle != null) {
                val dropArrow = toolbarTitle.findViewById<View>(R.id.header_drop_arrow)
                if (dropArrow != null && dropArrow.visibility == View.VISIBLE) {
                    return dropArrow
                } else {
                    return toolbarTitle
                }
            }
        }
        return null
    }

    /**
     * Measures the scrubber if it has no height yet, then the header, then the items in their
     * template areas in the height that is left, then the footer across the full page.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val scrubber = scrubber
        var remainingHeight: Int
        if (scrubber != null) {
            if (scrubber.measuredHeight == 0) {
                scrubber.measure(widthMeasureSpec, heightMeasureSpec)
            }
            // Only the scrubber's measuredChildHeight is taken off, e.g. 1920 height minus 100
            // leaves 1820 before the header.
            remainingHeight = heightSize - scrubber.measuredChildHeight
        } else {
            remainingHeight = heightSize
        }

        var headerHeight = 0
        val headerView = this.headerView
        if (headerView != null && headerView.visibility != View.GONE) {
            val headerWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
            // Exact width and unspecified height let the header choose its own height.
            val headerHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            headerView.measure(headerWidthSpec, headerHeightSpec)
            headerHeight = headerView.measuredHeight
        }
        remainingHeight -= headerHeight

        // Continuing the example, a 150 header leaves 1670, and 1080 < 1670 selects the portrait
        // areas.
        subViewsPortrait = widthSize < remainingHeight

        // Measure each item in its template area.
        layoutItems(widthSize, remainingHeight, itemViewHolders, 0)

        // Side image items share the average of their image widths
        var totalImageWidth = 0
        var sideImageCount = 0
        for (i in 0..itemViewHolders.size - 1) {
            val subView: View = itemViewHolders[i].view
            val area = template.getAreas(subViewsPortrait)[i]
            val item = items[i]
            if (isSideImageItem(item, area, subView)) {
                totalImageWidth += (subView as SectionPostView).commonImageWidth
                sideImageCount++
            }
        }
        // A second pass only runs with two or more side image items, e.g. widths 300 and 400 give
        // a common width of 350.
        if (sideImageCount > 1) {
            val commonImageWidth = totalImageWidth / sideImageCount
            layoutItems(widthSize, remainingHeight, itemViewHolders, commonImageWidth)
        }

        // Measure footer if it exists
        val footer = this.footer
        if (footer != null) {
            footer.setSubViewsOrientation(subViewsPortrait)
            val footerWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
            // The footer is measured exactly to the full page size, not the remaining height, and
            // is later laid out from the top-left corner.
            val footerHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            footer.measure(footerWidthSpec, footerHeightSpec)
        }

        // The page always takes the full size it is given.
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * True only for a SectionPostView item in an area of full width, on a page with more than one
     * item in a section that is not numbered, whose post layout puts the image on the right.
     */
    private fun isSideImageItem(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean {
        val isSideImageItem: Boolean
        // area.width is read directly here rather than through the orientation-aware getter.
        if (item != null && view is SectionPostView && area.width == 1f && items.size > 1 && !section.meta.isNumbered) {
            val layout = view.layout
            isSideImageItem = layout != null && (layout == SectionPostView.PostLayout.IMAGE_RIGHT_FULL_HEIGHT || layout == SectionPostView.PostLayout.IMAGE_RIGHT)
        } else {
            isSideImageItem = false
        }
        return isSideImageItem
    }

    /**
     * Measures each holder with exact specs taken from its area fractions; a commonImageWidth of 0
     * measures all of them, any other value re-measures only side image items after setting that
     * width on them.
     */
    private fun layoutItems(widthSize: Int, remainingHeight: Int, itemViewHolders: List<SectionItemView>, commonImageWidth: Int) {
        val applyWidth = commonImageWidth != 0
        val numberOfViewHolders = itemViewHolders.size
        run {
            var i = 0
            while (i < numberOfViewHolders) {
                val itemViewHolder = itemViewHolders[i]

                val area = template.getAreas(subViewsPortrait)[i]
                val item = items[i]
                // With a common image width, only the side image items are measured again
                if (!applyWidth || isSideImageItem(item, area, itemViewHolder.view)) {
                    var desiredWidth = (area.getWidth(subViewsPortrait) * widthSize).toInt()
                    var desiredHeight = (area.getHeight(subViewsPortrait) * remainingHeight).toInt()
                    var availableHeight = remainingHeight
                    // A full bleed item at the top is laid out at y = 0 under the header, so the
                    // header height is added to both its height and the height it may use.
                    if (fullBleed && area.getY(subViewsPortrait) == 0f) {
                        headerView?.let {
                            if (it.visibility != View.GONE) {
                                desiredHeight += it.measuredHeight
                                availableHeight += it.measuredHeight
                            }
                        }

                    }
                    // Positions are computed here only to clamp the size; onLayout computes them
                    // again.
                    val itemLeft = (area.getX(subViewsPortrait) * widthSize).toInt()
                    val itemTop = (area.getY(subViewsPortrait) * remainingHeight).toInt()

                    // make sure the item won't extend outside the bounds of the parent
                    val itemWidth = desiredWidth + Math.min(widthSize - (itemLeft + desiredWidth), 0)
                    val itemHeight = desiredHeight + Math.min(availableHeight - (itemTop + desiredHeight), 0)
                    if (itemViewHolder is FlaggedItemHolder) {
                        val textView = itemViewHolder.view.findViewById<View>(R.id.removed_text)
                        if (textView != null) {
                            val flaggedText = textView as TextView
                            val layoutParams = (flaggedText.layoutParams as MarginLayoutParams)
                            // Text height is the item height minus the text's top and bottom
                            // margins.
                            val flagTextHeight = itemHeight - layoutParams.topMargin - layoutParams.bottomMargin
                            val defaultTextSize = getActivity().resources.getDimensionPixelSize(R.dimen.default_flagged_text_size)
                            // If we won't be able to fit the flag text in the allocated space in 2 lines, show a smaller text
                            if (flaggedText.text == resources.getText(R.string.story_hidden_label_title) && defaultTextSize * 2 > flagTextHeight) {
                                flaggedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().resources.getDimensionPixelSize(R.dimen.small_flagged_text_size).toFloat())
                            }
                        }
                    }
                    // This cast relies on the pass with a common width only reaching side image
                    // items, which are SectionPostViews.
                    if (applyWidth) {
                        (itemViewHolder as SectionPostView).commonImageWidth = commonImageWidth
                    }
                    itemViewHolder.view.measure(
                            MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY))
                }
                i++
            }
        }
    }

    /**
     * Uses the same height deductions as onMeasure, so the area fractions map to the same pixels;
     * the scrubber is not positioned here.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var height = b - t

        val scrubber = scrubber
        if (scrubber != null) {
            height -= scrubber.measuredChildHeight
        }

        var headerHeight = 0
        val headerView = this.headerView
        if (headerView != null && headerView.visibility != View.GONE) {
            headerHeight = headerView.measuredHeight
        }

        height -= headerHeight

        val count = itemViewHolders.size
        for (i in 0..count - 1) {
            val viewHolder = itemViewHolders[i]
            val v: View = viewHolder.view
            val area = template.getAreas(subViewsPortrait)[i]

            val x = (area.getX(subViewsPortrait) * width).toInt()
            var y: Int

            // Full bleed items at the top start at 0 instead of below the header, matching the
            // extra height given to them in layoutItems.
            if (fullBleed && area.getY(subViewsPortrait) == 0f) {
                // full bleed items overlap title
                y = 0
            } else {
                // Other items are offset by the header height, e.g. y = 0.5 of 1670 plus 150 gives
                // 985.
                y = (area.getY(subViewsPortrait) * height).toInt() + headerHeight
            }

            // Each view keeps the size measured in onMeasure; only its origin comes from the area.
            v.layout(x, y, x + v.measuredWidth, y + v.measuredHeight)
        }

        headerView?.let {
            if (it.visibility != View.GONE) {
                // The header spans the full width at the top.
                it.layout(0, 0, width, it.measuredHeight)
            }
        }

        val footer = footer
        if (footer != null) {
            // The footer covers the page from the top-left corner with its measured size.
            footer.layout(0, 0, footer.measuredWidth, footer.measuredHeight)
        }
    }

    /**
     * Only forwards to the default child drawing.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    /**
     * Sets a black or light background, turns the gradient off, and returns the flag it was given.
     */
    fun setBlackBackground(blackBackground: Boolean): Boolean {
        this.blackBackground = blackBackground
        useGradient = false
        setBackgroundResource(if (blackBackground) R.color.true_black else R.color.background_light)
        return blackBackground
    }

    /**
     * Any header colour marks the page as having a black background and turns the gradient off.
     */
    fun setHeaderBackground(@ColorInt color: Int) {
        blackBackground = true
        useGradient = false
        setBackgroundColor(color)
    }

    /**
     * Binds items[i] to holder i, so holders must have been added first; then syncs audio controls
     * and applies padding, which depends on fullBleed, fullMargin and the page type flags being
     * set beforehand.
     */
    fun bindItems() {
        val itemsCount = items.size
        val numberOfViewHolders = itemViewHolders.size

        for (i in 0..itemsCount - 1) {
            val item = items[i]
            if (i < numberOfViewHolders) {
                var itemViewHolder = itemViewHolders[i]
                itemViewHolder.bind(section, item)
                // Pagebox holders also receive the group's pagebox after the item is bound.
                if (itemViewHolder is PageboxItemView) {
                    itemViewHolder.setPagebox(group.pagebox)
                }
            } else {
                // An item with no holder is not shown; the mismatch is saved as a non-fatal
                // exception through the HockeyApp handler with the items as JSON and both counts,
                // and binding goes on.
                net.hockeyapp.android.ExceptionHandler.saveException(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"), Thread.currentThread(), object : CrashReportListener() {
                    override fun getExtraDescription(): String {
                        return JsonHelper.toJson(items) + "\n\nnumber of items = " + itemsCount + "\nnumber of itemViewHolders = " + numberOfViewHolders
                    }
                })
            }
        }
        // Controls are part of the page, not the item view, so sync the state of the
        // audio controls with the player's current state.
        val instance = AudioPlayer.instance
        // A playing player maps to PLAYING, and one that is only preparing to BUFFERING.
        if (instance != null && (instance.isPlaying() || instance.isPreparing())) {
            updateAudioState(if (instance.isPlaying()) AudioPlayer.PlaybackState.PLAYING else AudioPlayer.PlaybackState.BUFFERING,
                    instance.getCurrentItem())
        }

        if (imagePage || videoPage || audioPage) {
            val imagePageMargin = resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin)
            // Image, video and audio pages use one margin for both the inner and outer sides.
            val innerMargin = imagePageMargin
            val outerMargin = imagePageMargin
            applyItemPadding(innerMargin, outerMargin)
        } else {
            val innerMargin = resources.getDimensionPixelSize(R.dimen.section_item_between)
            val outerMargin = resources.getDimensionPixelSize(R.dimen.section_item_outside)
            applyItemPadding(innerMargin, outerMargin)
        }
    }

    /**
     * Passes the playback state and current item to every holder view that is an AudioView.
     */
    private fun updateAudioState(playbackState: AudioPlayer.PlaybackState, currentItem: FeedItem?) {
        itemViewHolders
                .map { it.view }
                .filterIsInstance<AudioView>().forEach {
            it.updatePlaybackState(playbackState, currentItem)
        }
    }

    /**
     * Subclasses of SectionPage can override shouldTrackItems to specify whether to track impressions of items on this page.
     * Override to return false to disable impression tracking

     * @return whether or not to track (default true)
     */
    open fun shouldTrackItems(): Boolean {
        return true
    }

    /**
     * Forwards the state to the visibility timer, and when the page becomes visible records item
     * impressions, load timing, ad display impressions and pagebox display; returns the flag it
     * was given.
     */
    final override fun setActive(visible: Boolean): Boolean {
        visibilityHelper.setActive(visible)
        if (visible) {
            if (shouldTrackItems()) {
                // track the visibility of the page for analytics
                itemsOnPage = ArrayList(items.size)
                for (item in items) {
                    if (item.isType("list")) {
                        val referredByItems = item.referredByItems
                        if (referredByItems != null) {
                            itemsOnPage.addAll(referredByItems)
                        }
                    } else {
                        itemsOnPage.add(item)
                    }
                }
                // Load timing and item impressions are skipped while group.pendingLayout is true,
                // and it is set to true once they have been sent.
                if (!group.pendingLayout) {
                    // getAndSet clears the loading flag, so the load time is reported once per
                    // load even if several pages become visible.
                    if (section.loading.getAndSet(false)) {
                        val finishTime = SystemClock.elapsedRealtime()
                        // Duration runs from the section's updatedTime to now.
                        val durationToDisplay = finishTime - section.updatedTime
                        AppUsageManager.reportPerformance(UsageEvent.EventAction.timing, "cover_stories_load_time_to_content",
                                section.tocSection.remoteid, section.meta.partnerId,
                                null, null, durationToDisplay)
                        // Report the application create time once
                        if (FlipboardManager.instance.lastUsedTime > 0) {
                            AppUsageManager.reportPerformance(UsageEvent.EventAction.timing, "application_create",
                                    section.tocSection.remoteid, section.meta.partnerId,
                                    null, null, FlipboardManager.instance.lastUsedTime)
                            FlipboardManager.instance.lastUsedTime = 0

                        }
                    }
                    // Impressions are logged on the computation scheduler; the lambda parameter
                    // items shadows the page's items field.
                    Observable.just(itemsOnPage)
                            .subscribeOnComputation()
                            .subscribe { items ->
                                for (item in items) {
                                    usageTracker?.logItemImpression(section, item)
                                    if (item.isRateMe) {
                                        // The stored count is read, increased by one and written
                                        // back, e.g. 2 becomes 3 for this rate-me showing.
                                        val count = FlipboardManager.instance.preferences.getInt("rate_me_shown_count", 0) + 1
                                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                                                .set(UsageEvent.CommonEventData.type, "rate_app")
                                                .set(UsageEvent.CommonEventData.number_items, count)
                                                .submit()
                                        FlipboardManager.instance.preferences.edit().putInt("rate_me_shown_count", count).apply()
                                    }
                                }
                            }
                    group.pendingLayout = true
                }

                // report the ad display impressions of the items on this page
                val impressions = ArrayList<String>()
                // Each item's display metric, if present, is sent as an ad view impression every
                // time the page becomes visible.
                for (item in itemsOnPage) {
                    val values = item.metricValues
                    val impression = values?.display
                    if (impression != null) {
                        impressions.add(impression)
                    }
                }

                for (impression in impressions) {
                    AdManager.trackAdView(impression, null, false)
                }
            }
            // Tracking page for pagebox
            if (group.hasPagebox()) {
                val pagebox = group.pagebox
                if (pagebox != null) {
                    val pageboxHints = pagebox.pageboxHints
                    if (pageboxHints != null) {
                        val usageEvent = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                                .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                                .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                        if (pagebox.items != null) {
                            // Hidden pagebox items are removed before the item count is set.
                            val items = FlipboardUtils.removeHiddenItems(pagebox.items)
                            usageEvent.set(UsageEvent.CommonEventData.number_items, items.size)
                        }
                        usageEvent.submit()
                    }
                }
            }
        }
        return visible
    }

    /**
     * Resets the count and watches the ad store, counting ads that are the same object as the
     * first group item's flintAd.
     */
    final override fun onStarted() {
        adViewCount.set(0)
        adSubscription = AdManager.adStore.observe()
                .doOnNext({
                    val ad: Ad = it
                    // count the ad if it belongs to the first item of this page
                    if (ad === group.items.firstOrNull()?.flintAd) {
                        adViewCount.incrementAndGet()
                    }
                }).subscribe()

    }

    /**
     * Unless the page is itself an AD page, reports the franchise ad's viewed metric with the
     * foreground time, the number of tracked items and the ad count; then closes the ad store
     * subscription opened in onStarted.
     */
    final override fun onElapsed(elapsedForeground: Long) {
        // report how long the page's ad was viewed
        if (group.pageType != SectionPageGroup.PageType.AD) {
            val viewed = group.franchise?.item?.flintAd?.metricValues?.viewed
            if (viewed != null) {
                AdManager.trackAdMetricWithCount(viewed, elapsedForeground, itemsOnPage.size, adViewCount.get())
            }
        }
        adSubscription?.unsubscribe()
        adSubscription = null
    }

    /**
     * Sets up three subscriptions, each passed through bindToView(this): one hides items on
     * feedback, one restores placeholders when a source is unmuted, and one refreshes the header
     * title after a fetch ends.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val user = FlipboardManager.instance.currentUser

        user.messageBus.observe().bindToView(this).subscribe { event: User.FeedbackEvent ->
            if (event.reason == User.FeedbackReason.DISINTEREST || event.reason == User.FeedbackReason.OFF_TOPIC) {
                val item = event.item
                // Disinterest and off-topic feedback replace the item with the story-hidden label,
                // which layoutItems may shrink.
                hideItem(item, R.string.story_hidden_label_title)
            } else if (event.reason == User.FeedbackReason.MUTED_ITEM) {
                // A muted item hides every group item the user now has hidden, not only the
                // event's item.
                val items = group.items.filter {
                    user.isItemHidden(it)
                }
                items.forEach {
                    hideItem(it, R.string.hidden_item_text_hidden)
                }
            }
        }

        user.messageBus.observe().bindToView(this).subscribe { feedbackEvent ->
            if (feedbackEvent.reason == User.FeedbackReason.UNMUTED_SOURCE) {
                // Unmuting a source, restore hidden item placeholders from the source
                val originalSource = feedbackEvent.item.sourceDomain
                // Placeholders are only restored when the unmuted item has a source domain.
                if (originalSource != null) {
                    // Restored holders are removed from hiddenViewHolders and swapped back into
                    // itemViewHolders and the view tree.
                    hiddenViewHolders.keys.filter { it.item.sourceDomain == originalSource }.forEach {
                        val placeHolder = hiddenViewHolders.remove(it)
                        if (placeHolder != null) {
                            // The original goes in at the placeholder's index before the
                            // placeholder is removed, so it returns to the same slot and template
                            // area.
                            itemViewHolders.add(itemViewHolders.indexOf(placeHolder), it)
                            itemViewHolders.remove(placeHolder)
                            removeView(placeHolder.view)
                            addView(it.view)
                        }
                    }
                }
            }
        }

        // Update the header title once a fetch has ended
        section.fetchEvents.observe().bindToView(this)
                .filter { it is Section.FetchEvent.FetchEnded }
                .observeOnMainThread()
                .subscribe {
                    // Looks up the title view inside the toolbar title and only updates a visible
                    // TextView whose text differs from the section's display title.
                    val headerTitle = headerView?.toolbar?.getTitleView()?.findViewById<View>(R.id.header_title)
                    if (headerTitle != null && headerTitle is TextView && headerTitle.visibility == View.VISIBLE) {
                        // Only rebind when the title is visible
                        if (headerTitle.getText() != section.displayTitle) {
                            headerTitle.setText(section.displayTitle)
                        }
                    }
                }

    }

    /**
     * Links are keyed by the hashCode of a menu title; a click on a title with a link opens it
     * from the page's context, which must be an Activity, and returns true, otherwise false.
     */
    internal class MenuItemLinkListener(private val page: SectionPage, private val links: android.support.v4.util.ArrayMap<Int, String>) : Toolbar.OnMenuItemClickListener {

        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            val menuTitle = menuItem.title
            if (menuTitle != null && links.containsKey(menuTitle.hashCode())) {
                val parentActivity = page.context as Activity
                val link = links[menuTitle.hashCode()]
                FlipboardUtils.openDetailForResult(parentActivity, link)
                return true
            }
            return false
        }
    }

    /**
     * Draws the page onto the given canvas, then the scrubber for the index of the parent, which
     * must be a FlipPage.
     */
    final override fun drawPage(canvas: Canvas, pageOffset: Int) {
        this.draw(canvas)
        val flipPage = parent as FlipPage
        scrubber?.drawForPage(canvas, flipPage.index)
    }
}
