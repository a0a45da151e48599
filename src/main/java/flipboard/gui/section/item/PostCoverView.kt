/*
 * Shows one feed item as a card with a picture or inline video, a title, an optional excerpt and a
 * small attribution row. bind fills the children and sets their visibility from the item, and it
 * wires the taps on the video indicator. Each onMeasure picks IMAGE_TOP or FULL_BLEED from the
 * width it is given and restyles the children through setLayout before it measures them. onLayout
 * then places the children using the layout that onMeasure stored, so measuring must come before
 * layout. The parent's measure specs are taken as the card's exact size.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionSmall
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ScreenUtil
import flipboard.util.AutoPlayPolicy
import flipboard.util.Navigator
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher
import flipboard.util.getActivity

/**
 * A section item that presents an image (or video) cover, a title, and an excerpt.
 */
class PostCoverView(context: Context) : MarginViewGroup(context), SectionItemView {
    private lateinit var item: FeedItem
    /**
     * When true, bind asks the item for up to 4 croppable images instead of its single available
     * image.
     */
    private var cropImages = false
    private val titleView: FLStaticTextView by bindView(R.id.item_post_cover_title)
    private val excerptView: FLStaticTextView by bindView(R.id.item_post_cover_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_cover_image)
    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_cover_video)
    private val videoIconView: ImageView by bindView(R.id.item_post_cover_video_indicator)
    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_cover_attribution_small)
    val overflowIconView: ImageView by bindView(R.id.item_post_cover_options_icon)
    private val margin: Int by bindDimen(R.dimen.item_space)
    /**
     * Written by setLayout during onMeasure and read by onLayout, so the arrangement always
     * follows the last measure pass.
     */
    private var layout: CoverLayout = CoverLayout.IMAGE_TOP
    /**
     * Taps and long presses on the images are passed to this view's own click handlers, so the
     * whole card reacts as one target.
     */
    private val clickListener = View.OnClickListener { performClick() }
    private val longClickListener = View.OnLongClickListener { performLongClick() }

    enum class CoverLayout {

        /**
         * When an image is present, the view looks like this:
         * - Image is at the top, with margins.
         * - Title appears below the image.
         * - The excerpt is not shown.
         */
        IMAGE_TOP,

        /**
         * When an image is present, the view looks like this:
         * - Image appears "full bleed" at background of the view, without margins.
         * - Title sits above the attribution at the bottom.
         * - White text is used.
         * - The excerpt is not shown.
         */
        FULL_BLEED
    }

    init {
        View.inflate(getContext(), R.layout.item_post_cover_phone, this)
    }

    private fun getImageOrVideoView(): View {
        // Only one of the two media views is shown after bind, so the visible video view wins and
        // the image view is used otherwise, even when it is hidden.
        return if (videoView.visibility == View.VISIBLE) videoView else imageView
    }

    private fun setLayout(newLayout: CoverLayout) {
        layout = newLayout
        val fullBleed = layout == CoverLayout.FULL_BLEED

        // Update attribution view.
        if (smallAttributionView.visibility != View.GONE) {
            // The attribution is inverted only while it is shown, so a hidden one is left
            // untouched.
            smallAttributionView.setInverted(fullBleed)
        }

        // Update image view.
        val lp = getImageOrVideoView().layoutParams as MarginLayoutParams
        if (fullBleed) {
            // A full-bleed card with no picture gets a solid brand colour behind its text. With a
            // picture, a darkening foreground is laid over the image instead.
            if (getImageOrVideoView().visibility == View.GONE) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.brand_red_dark))
            } else {
                setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
            }
            // Zero margins let the media fill the card edge to edge. IMAGE_TOP keeps the item
            // spacing on the left, top and right, with none below.
            lp.setMargins(0, 0, 0, 0)
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
            lp.setMargins(margin, margin, margin, 0)
        }

        // Update overflow icon view.
        overflowIconView.visibility = if (fullBleed) View.VISIBLE else View.GONE

        // Update titleView appearance.
        titleView.setTextColor(if (fullBleed)
            ContextCompat.getColor(context, R.color.white)
        else
            ContextCompat.getColor(context, R.color.black))
        val titleTextSize = if (fullBleed)
            resources.getDimensionPixelSize(R.dimen.section_post_title_small_phone)
        else
            resources.getDimensionPixelSize(R.dimen.section_post_cover_title_narrow)
        // The size is a pixel dimension read from resources, so the unit passed is pixels.
        titleView.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, titleTextSize)

        // Update excerptView visibility.
        excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE

    }

    override fun bind(section: Section?, feedItem: FeedItem?) {
        // A null section or item leaves the view showing whatever it was bound to before.
        if (section == null || feedItem == null) return
        item = feedItem

        // Add the small attribution.
        smallAttributionView.bind(section, feedItem)
        // The attribution takes up layout space only if it has something to show after binding.
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        smallAttributionView.setOnClickListener {
            SocialActions.openComments(feedItem, section, getActivity(), "layout_button")
        }

        // Add the stripped title, if one exists.
        val title = feedItem.strippedTitle
        if (title != null && !title.isBlank()) {
            titleView.text = title
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        // Add the excerpt, if one exists.
        val excerpt = feedItem.strippedExcerptText
        if (excerpt != null && !excerpt.isBlank()) {
            excerptView.setText(excerpt, feedItem.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        // Add the image, or inline video, if applicable.
        val inlineH264VideoItem = feedItem.getInlineH264VideoItem()
        // The inline player is used only when the item has an H264 clip and autoplay is allowed.
        // Otherwise the image path runs, even for video items.
        if (inlineH264VideoItem != null && AutoPlayPolicy.isAutoplayEnabled()) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // A short clip URL is preferred over the full H264 stream.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)
            // Both of the clip's own dimensions must be non-zero. If either is 0, the size comes
            // from the item's available image, and with no image no size is set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoSize(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                val availableImage = feedItem.getAvailableImage()
                if (availableImage != null) {
                    videoView.setVideoSize(availableImage.original_width, availableImage.original_height)
                }
            }
        } else {
            videoView.visibility = View.GONE
            if (feedItem.hasImage()) {
                imageView.visibility = View.VISIBLE
                val images: List<Image> = if (cropImages) {
                    item.getCroppableImages(4)
                } else if (item.hasImage()) {
                    item.getAvailableImage()?.let { listOf(it) } as List<Image>
                } else {
                    emptyList()
                }
                // An empty list leaves the image view visible but without new images.
                if (!images.isEmpty()) {
                    imageView.setImages(images, clickListener, longClickListener)
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        // Show the video indicator/launcher button, if applicable.
        val inlineVideoOrYoutubeItem = feedItem.inlineH264OrYoutubeVideoItem

        // The centred indicator appears for both H264 and YouTube video items, whether or not the
        // inline player is used.
        if (inlineVideoOrYoutubeItem != null) {

            videoIconView.visibility = View.VISIBLE
            videoIconView.setOnClickListener({
                run {
                    // On a tap, any ad metrics are recorded first: a tap-to-expand view, then a
                    // click. Then the article opens, and the video starts 500 ms later.
                    val tapToExpand = feedItem.getAdMetricValues()?.tap_to_expand
                    if (tapToExpand != null) {
                        AdManager.trackAdView(tapToExpand, feedItem.flintAd, true)
                    }

                    val clickValue = feedItem.clickValue
                    if (clickValue != null) {
                        AdManager.trackAdClick(clickValue, feedItem.clickTrackingUrls, feedItem.flintAd)
                    }

                    // open the tapped item's article
                    Navigator.openFeedItem(getActivity(), feedItem, section, "layout_video_indicator")

                    // play video after 500 msec
                    FlipboardManager.instance.postDelayed(500L, {
                        // Ad items play their H264 stream directly. Other items are handed to the
                        // launcher with the section's remote id and the article URL.
                        if (feedItem.flintAd != null) {
                            // A portrait image marks the video as vertical when it has a valid URL
                            // or a drawable. For example, a 9:16 image has an aspect ratio of
                            // 0.5625, which is below 1. With no image, the flag is false.
                            val isVerticalVideo = feedItem.getAvailableImage()?.let {
                                (it.hasValidUrl() || it.drawable != null) && it.aspectRatio() < 1f
                            } ?: false
                            VideoLauncher.playVideo(getActivity(), inlineH264VideoItem?.h264URL, feedItem.metricValues, isVerticalVideo, section)
                        } else {
                            VideoLauncher.openItem(getActivity(), section.tocSection.remoteid, inlineVideoOrYoutubeItem, feedItem.getArticleUrl(), "layout_video_indicator", false)
                        }
                    })
                }
            })

        } else {
            videoIconView.visibility = View.GONE
            // Clearing the listener keeps a reused view from launching a previous item's video.
            videoIconView.setOnClickListener(null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(widthSize, heightSize)

        // The layout is chosen against half the screen width. On a 1080 px screen, a 600 px card
        // becomes FULL_BLEED and a 500 px card becomes IMAGE_TOP.
        val layout = if (MeasureSpec.getSize(widthMeasureSpec) > ScreenUtil.getScreenWidth() / 2) {
            CoverLayout.FULL_BLEED
        } else {
            CoverLayout.IMAGE_TOP
        }
        setLayout(layout)

        // The attribution is measured first because its height is reserved below the title in both
        // layouts.
        measureChildNoPadding(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val smallAttributionHeight = getOuterHeight(smallAttributionView)
        when (layout) {
            CoverLayout.FULL_BLEED -> {
                measureChildNoPadding(overflowIconView, widthMeasureSpec, heightMeasureSpec)
                // In full bleed, the media gets the whole card, and the title is measured on top
                // of it with only the attribution's height held back.
                measureChildWithMargins(getImageOrVideoView(), widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideVideoIconIfLarge()
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, smallAttributionHeight)
            }
            else -> {
                if (getImageOrVideoView().visibility == View.VISIBLE) {
                    // The title is capped at 2 lines and measured before the media, so the media
                    // gets the height left over. For example, with a card 800 px tall, an
                    // attribution of 60 and a title of 120, the media is measured with 180 px
                    // already used.
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, smallAttributionHeight)
                    val titleHeight = getOuterHeight(titleView) + smallAttributionHeight
                    measureChildWithMargins(getImageOrVideoView(), widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
                    hideVideoIconIfLarge()

                    // The excerpt is not shown below an image.
                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, smallAttributionHeight)
                    val titleHeight = getOuterHeight(titleView) + smallAttributionHeight
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        // right and bottom are the card's own width and height, taken from its bounds.
        val right = r - l
        val bottom = b - t

        // Layout image.
        val imageBottom = top + layoutTopToBottom(getImageOrVideoView(), top, left, right, Gravity.LEFT)
        // The indicator is centred on the media's final bounds, so the media has to be laid out
        // first.
        layoutCentered(videoIconView, getImageOrVideoView().left, getImageOrVideoView().top,
                getImageOrVideoView().right, getImageOrVideoView().bottom)

        // Layout attribution, from bottom to top.
        var nextBottom = bottom
        // The attribution is pinned to the bottom edge, and nextBottom marks the space above it.
        nextBottom = bottom - layoutBottomToTop(smallAttributionView, nextBottom, left, right, Gravity.LEFT)

        when (layout) {
            CoverLayout.FULL_BLEED -> {
                // Layout overflow icon at the top right.
                layoutRightToLeft(overflowIconView, right, top, bottom, Gravity.TOP)

                // Layout title from bottom to top.
                layoutBottomToTop(titleView, nextBottom, left, right, Gravity.LEFT)
            }
            else -> {
                // Layout title in normal flow.
                layoutTopToBottom(titleView, imageBottom, left, right, Gravity.LEFT)

                // Layout excerpt beneath title.
                layoutTopToBottom(excerptView, titleView.bottom, left, right, Gravity.LEFT)
            }
        }
    }

    override fun getItem(): FeedItem {
        // item is lateinit, so calling this before a successful bind throws.
        return item
    }

    override fun getView(): PostCoverView {
        return this
    }

    override fun getActionView(actionIndex: Int): View? {
        // This card has no action buttons, so action lookups return null or false and listeners
        // are ignored.
        return null
    }

    override fun setActionClickListener(actionIndex: Int, listener: View.OnClickListener?) {

    }

    override fun isActionActive(actionIndex: Int): Boolean {
        return false
    }

    override fun isHighlighted(): Boolean {
        return false
    }

    /**
     * If the video indicator/button is too large for the image, hide it.
     */
    private fun hideVideoIconIfLarge() {
        if (videoIconView.visibility == View.GONE) return
        val imageWidth = getImageOrVideoView().measuredWidth
        val imageHeight = getImageOrVideoView().measuredHeight
        val videoIconWidth = videoIconView.measuredWidth
        val videoIconHeight = videoIconView.measuredHeight
        // The icon is hidden when it is wider or taller than 80% of the media. For example, a 170
        // px icon on a 200 px wide image exceeds the 160 px limit.
        if (videoIconWidth > imageWidth * 0.8f || videoIconHeight > imageHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

}
