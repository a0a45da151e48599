/*
 * Renders one feed item as a card in one of five arrangements of title, excerpt, topic tag,
 * attributions, media (image, image carousel or autoplay video) and action bar, picked from the
 * card's size and the item's image. bind fills the child views from a FeedItem and Section and
 * decides whether the media slot holds the video view or the image group. onMeasure then asks
 * chooseLayout for a PostLayout, but only while no layout has been assigned yet. Assigning that
 * layout restyles colours and visibility. Each measure branch adds consumed height to
 * remainingHeight so later children get what is left, and onLayout places the same children in the
 * matching arrangement. bind must run before any measure, because feedItem and imageOrVideoView
 * are lateinit, and topOffset from isActionActive pushes the whole stack down.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBinder
import flipboard.gui.bindDimension
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselActivatable
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.item.SectionPostView.PostLayout.FULL_BLEED
import flipboard.gui.section.item.SectionPostView.PostLayout.IMAGE_RIGHT
import flipboard.gui.section.item.SectionPostView.PostLayout.IMAGE_RIGHT_FULL_HEIGHT
import flipboard.gui.section.item.SectionPostView.PostLayout.IMAGE_TOP
import flipboard.gui.section.item.SectionPostView.PostLayout.NO_IMAGE
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.AutoPlayPolicy
import flipboard.util.FeedTextUtil
import flipboard.util.FlipboardUtils
import flipboard.util.Navigator
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher
import flipboard.util.getActivity
import flipboard.toolbox.setTextOrHide

/**
 * The item_post_phone layout is inflated into this view at construction, and the ViewBinder
 * properties below reach its children by resource id.
 */
class SectionPostView(context: Context) : MarginViewGroup(context), CarouselActivatable, SectionItemView {

    private val topicTagView by ViewBinder<TopicTagView>(R.id.item_post_topic_tag)
    private val titleView by ViewBinder<FLStaticTextView>(R.id.item_post_title)
    private val excerptView by ViewBinder<FLStaticTextView>(R.id.item_post_excerpt)
    private val publisherAttributionView by ViewBinder<AttributionPublisher>(R.id.item_post_publisher)
    private val imageView by ViewBinder<FLMediaViewGroup>(R.id.item_post_image)
    private val imageAttributionView by ViewBinder<TextView>(R.id.item_post_image_attribution)
    private val videoView by ViewBinder<FLFlippableVideoView>(R.id.item_post_video)
    private val videoIconView by ViewBinder<ImageView>(R.id.item_post_video_indicator)
    private val itemActionBar by ViewBinder<ItemActionBar>(R.id.item_post_item_action_bar)
    private val smallAttributionView by ViewBinder<AttributionSmall>(R.id.item_post_attribution_small)

    /**
     * Set only by bind with a non-null item; onMeasure, getItem and updateImageCarousel read it,
     * so using them before a successful bind throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Holds whichever of videoView or imageView bind picked for the media slot, and still holds
     * imageView (hidden) when the item has no media. The layout setter and every measure and
     * layout branch size and place this reference.
     */
    private lateinit var imageOrVideoView: View
    /**
     * Pixels reserved above the content. isActionActive stores it and bind resets it to 0.
     * onMeasure counts it as height already used, and onLayout starts stacking below it.
     */
    private var topOffset = 0

    init {
        inflate(getContext(), R.layout.item_post_phone, this)
    }

    /**
     * Pixel margin used around the topic tag and on the text-facing side of the image.
     */
    private val itemSpace: Int by bindDimension(R.dimen.item_space)
    /**
     * When true, chooseLayout returns FULL_BLEED for any non-null item unless the gallery flag
     * forces IMAGE_TOP first.
     */
    private var mustFullBleed = false

    /**
     * Picks a layout from sizes and item data alone; the only outside input is the screen density
     * read from FlipboardManager.
     */
    companion object LayoutChooser {
        /**
         * width and height are the pixels left for content (onMeasure passes the height minus the
         * bottom bars), and totalHeight is the whole card. The checks run in a fixed order: null
         * item, forced image-top, forced full bleed, no image, too small an area, unknown image
         * size, then the full-bleed, image-top and image-right tests.
         */
        fun chooseLayout(width: Int, height: Int, totalHeight: Int, item: FeedItem?, mustFullBleed: Boolean, canFullBleed: Boolean,
                         forceImageTop: Boolean): PostLayout {
            if (item == null) {
                return NO_IMAGE
            } else {
                // Pixel sizes become dp here so that the thresholds below mean the same on every
                // screen density.
                val density = FlipboardManager.instance.resources.displayMetrics.density
                val w = (width / density).toInt()
                val h = (height / density).toInt()

                if (forceImageTop) {
                    return IMAGE_TOP
                } else if (mustFullBleed) {
                    return FULL_BLEED
                } else if (!item.hasImage()) {
                    return NO_IMAGE
                } else if (width == 0 || height == 0 || w * h < 21000) {
                    return NO_IMAGE
                } else {
                    val bestImage = item.getAvailableImage()
                    val imageWidth = bestImage?.original_width ?: 0
                    val imageHeight = bestImage?.original_height ?: 0
                    // Missing image metadata yields 0 above, which makes both ratios below
                    // undefined, so such items get no image.
                    if (imageWidth == 0 || imageHeight == 0) {
                        return NO_IMAGE
                    } else {
                        val totalHeightDp = (totalHeight / density).toInt()
                        // Image height when scaled to the full width
                        val scaledImageHeight = imageHeight.toFloat() / imageWidth * width
                        val scaledImageHeightDP = scaledImageHeight / density
                        // The fraction of the whole card's height that the image would take at
                        // full width. Example: a 1200×900 image at width 1080 px and density 3
                        // scales to 810 px = 270 dp; with totalHeight 1800 px = 600 dp the ratio
                        // is 0.45, which rules out full bleed.
                        val ratioDP = scaledImageHeightDP / totalHeightDp
                        // The original pixel width is compared with the content width in dp
                        // divided by 1.3. For w = 360 the threshold is about 277, so a
                        // 300-pixel-wide image counts as large.
                        val largeImage = imageWidth > w / 1.3
                        // The !! holds because imageWidth can only be non-zero when bestImage is
                        // non-null. Graphic images bleed only when the item also carries inline
                        // video.
                        if (canFullBleed && ratioDP > 0.70 && largeImage && (!bestImage!!.isGraphic || item.getInlineH264VideoItem() != null)) {
                            return FULL_BLEED
                        } else {
                            // Dp height left below the full-width image inside the content height;
                            // it is negative when the scaled image is taller than that space.
                            val remaining = ((height - scaledImageHeight) / density).toInt()
                            // Room wanted for the title in dp: 0 for a null title or one of at
                            // most 3 characters, 40 for 4–30 characters, 80 for longer titles.
                            var extraRemaining = 0
                            val title = item.strippedTitle
                            if (title != null) {
                                if (title.length > 3) {
                                    extraRemaining += 40
                                }
                                if (title.length > 30) {
                                    extraRemaining += 40
                                }
                            }
                            // Example: height 1500 px, scaled image 810 px, density 3 gives
                            // remaining 230 dp, which beats 80 for a long title, so a large
                            // landscape image goes on top.
                            if (remaining > extraRemaining && imageWidth > imageHeight && largeImage) {
                                return IMAGE_TOP
                            } else {
                                // The image's aspect ratio times h/w measures how well it fits a
                                // side column. An 800×600 image with h = 200 and w = 360 gives
                                // 1.333 × 200 / 360 ≈ 0.74, so IMAGE_RIGHT. A 600×1200 portrait
                                // gives 0.5 × 200 / 360 ≈ 0.28, so the image takes the full height
                                // instead.
                                if (h >= 180 && imageWidth.toFloat() / imageHeight * h / w > 0.5f) {
                                    return IMAGE_RIGHT
                                } else {
                                    return IMAGE_RIGHT_FULL_HEIGHT
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Allows chooseLayout to pick FULL_BLEED through its ratio test; unlike mustFullBleed, it only
     * permits that layout.
     */
    private var canFullBleed = false
    /**
     * Selects the up-to-four image carousel in updateImageCarousel and is passed to chooseLayout
     * as forceImageTop. onMeasure clears it when the card is too short.
     */
    private var isGalleryPost = false
    /**
     * Set only by the layout setter and never cleared in this class, so once a layout is assigned,
     * later measure passes reuse it instead of choosing again.
     */
    private var layoutApplied = false
    /**
     * Zero means compute the width. After an image-right measure it holds the media's measured
     * width, and both image-right branches then use it in place of their own width. Because it is
     * public, callers can preset it.
     */
    var commonImageWidth = 0

    /**
     * For FULL_BLEED the text sits over the image: the image gets a darkening foreground, the
     * excerpt is hidden, visible bars and attributions are inverted, and the title turns white.
     * Every other layout gets dark text. Only views that are not GONE at the moment of assignment
     * are inverted.
     */
    var layout = NO_IMAGE
        set(layout) {
            field = layout
            layoutApplied = true
            val light = layout != FULL_BLEED
            if (!light) {
                // it's dark! some text will need to be in light!
                imageView.setMediaViewGroupForeground(ColorDrawable(ResourcesCompat.getColor(resources, R.color.image_foreground_darkening, null)))
            }
            excerptView.visibility = if (light) View.VISIBLE else View.GONE
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(!light)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(!light)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(!light)
            }
            titleView.setTextColor(if (light) ContextCompat.getColor(context, R.color.black) else ContextCompat.getColor(context, R.color.white))

            if (layout != IMAGE_RIGHT) {
                // Passes zero for mode, width and height. Only IMAGE_RIGHT's measure sets a wrap
                // inset, so other layouts lay the excerpt out at full width.
                excerptView.setLines(0, 0, 0)
            }
            imageOrVideoView.visibility = if (layout != NO_IMAGE) View.VISIBLE else View.GONE

            // The new layout changes every child's size, so a new measure pass is needed.
            requestLayout()
        }
    private var textDirection = 0
    /**
     * Taps and long presses on carousel images are forwarded to this card, so they act like a tap
     * on the card itself.
     */
    private val clickListener = OnClickListener { this@SectionPostView.performClick() }
    private val longClickListener = OnLongClickListener { this@SectionPostView.performLongClick() }

    enum class PostLayout {
        NO_IMAGE, IMAGE_RIGHT, IMAGE_RIGHT_FULL_HEIGHT, IMAGE_TOP, FULL_BLEED
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    /**
     * With a null section or item it returns at once and keeps the previous item's state.
     * Otherwise it binds the bars, sets text and direction, picks the media view and wires the
     * video indicator. It does not reset layoutApplied.
     */
    public override fun bind(section: Section?, item: FeedItem?) {
        if (section == null || item == null) return
        feedItem = item
        topOffset = 0

        smallAttributionView.bind(section, item)
        // Tapping the compact attribution opens the item's comments.
        smallAttributionView.setOnClickListener { SocialActions.openComments(item, section, getActivity(), "layout_button") }

        itemActionBar.bind(section, item)
        publisherAttributionView.bind(section, item)

        // The direction comes from the item's language and is applied to every text child. Measure
        // and layout reread it to mirror which side the image sits on.
        textDirection = FlipboardUtils.getLayoutDirectionForLocale(item.language)
        imageAttributionView.layoutDirection = textDirection
        topicTagView.layoutDirection = textDirection
        titleView.layoutDirection = textDirection
        publisherAttributionView.layoutDirection = textDirection
        excerptView.layoutDirection = textDirection
        // A blank title hides the view. The layout setter may later hide the excerpt too, for
        // FULL_BLEED.
        titleView.let {
            val strippedTitle = item.strippedTitle
            if (strippedTitle.isNullOrBlank()) {
                it.visibility = View.GONE
            } else {
                titleView.setText(strippedTitle, item.language)
                it.visibility = View.VISIBLE
            }
        }
        excerptView.let {
            val strippedExcerptText = item.strippedExcerptText
            if (strippedExcerptText.isNullOrBlank()) {
                it.visibility = View.GONE
            } else {
                excerptView.setText(strippedExcerptText, item.language)
                it.visibility = View.VISIBLE
            }
        }

        val topicSectionLink = item.getTopicSectionLink()
        val tag = topicSectionLink?.title
        // A non-blank tag means topicSectionLink is non-null, so the inner check always passes
        // here.
        if (tag.isNullOrBlank()) {
            topicTagView.visibility = View.GONE
        } else {
            if (topicSectionLink != null) {
                topicTagView.bindTopic(section, item, topicSectionLink)
            }
            topicTagView.visibility = View.VISIBLE
        }
        topicTagView.setSelected(true)

        val inlineVideo = item.getInlineH264VideoItem()

        // Autoplay-capable inline video wins, then an image, then neither. In the last case
        // imageView is kept as a hidden placeholder, so imageOrVideoView is always initialised
        // after bind.
        imageOrVideoView = when {
            inlineVideo != null && AutoPlayPolicy.isAutoplayEnabled() -> {
                imageView.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                // The clip URL is preferred; the full H.264 URL is used only when there is no
                // clip.
                videoView.setVideoUrl(inlineVideo.videoClipURL ?: inlineVideo.h264URL)
                // The video's own size is preferred and the best image's original size is the
                // fallback. If there is no image either, no size is set.
                if (inlineVideo.width != 0 && inlineVideo.height != 0) {
                    videoView.setVideoSize(inlineVideo.width, inlineVideo.height)
                } else {
                    item.getAvailableImage()?.let {
                        videoView.setVideoSize(it.original_width, it.original_height)
                    }
                }
                videoView
            }

            item.hasImage() -> {
                videoView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                setTextOrHide(imageAttributionView, item.imageAttribution?.toUpperCase())
                // Must run after feedItem is assigned above, because updateImageCarousel reads it.
                updateImageCarousel()
                imageView
            }
            else -> {
                videoView.visibility = View.GONE
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
                imageView
            }
        }


        // The indicator appears for inline and YouTube video alike, even when the media slot shows
        // only an image because autoplay is off.
        val inlineOrYoutubeVideo = item.inlineH264OrYoutubeVideoItem
        if (inlineOrYoutubeVideo != null) {
            videoIconView.visibility = View.VISIBLE
            // A tap records any ad tap-to-expand and click metrics, opens the item, then starts
            // the video 500 ms later from a callback posted on the indicator.
            videoIconView.setOnClickListener {
                // track ad event
                item.getAdMetricValues()?.tap_to_expand?.let { AdManager.trackAdView(it, item.flintAd, true) }
                item.clickValue?.let { AdManager.trackAdClick(it, item.clickTrackingUrls, item.flintAd) }
                Navigator.openFeedItem(getActivity(), item, section, "layout_video_indicator")

                // Launch the video after a short delay
                it.postDelayed({
                    if (item.flintAd != null) {
                        val bestImage = item.getAvailableImage()
                        // && binds tighter than ||, so the result is false when there is no image,
                        // or when the image has neither a valid URL nor a drawable. Otherwise it
                        // is portrait when the aspect ratio is below 1.
                        val isPortrait = if (bestImage == null || !bestImage.hasValidUrl() && bestImage.drawable == null) false else bestImage.aspectRatio() < 1f
                        // Ad items play the inline H.264 URL directly. All other items go through
                        // openItem with the inline or YouTube video.
                        VideoLauncher.playVideo(getActivity(), inlineVideo?.h264URL, item.metricValues, isPortrait, section)
                    } else {
                        VideoLauncher.openItem(getActivity(), section.tocSection.remoteid, inlineOrYoutubeVideo, item.getArticleUrl(), "layout_video_indicator", false)
                    }
                }, 500)
            }
        } else {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Uses super only for its side effects. The measured size comes from super, and each branch
     * below measures only the children its layout shows.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val res = getActivity().resources
        val dm = res.displayMetrics
        val widthDP = widthSize / dm.density
        val heightDP = heightSize / dm.density
        // Despite the name, this counts height already used. It starts with the reserved top
        // offset and grows as each child is measured.
        var remainingHeight = topOffset
        // 100 dp kept free below a gallery image for text. It also feeds the check that decides
        // whether a gallery fits at all.
        val minThirdHeight = (100.0f * dm.density).toInt()

        val titleLength = titleView.text.length
        val bestImage = feedItem.getAvailableImage()
        val imageWidth = bestImage?.original_width ?: 0
        val imageHeight = bestImage?.original_height ?: 0

        val imageLp = imageOrVideoView.layoutParams as MarginLayoutParams
        val tagLp = topicTagView.layoutParams as MarginLayoutParams

        // Cards at most 180 dp tall or 220 dp wide drop the topic tag and action bar. They show
        // the compact attribution only if it has content, and never the publisher attribution.
        val showLessUI = heightDP <= 180 || widthDP <= 220
        if (showLessUI) {
            topicTagView.visibility = View.GONE
        }
        itemActionBar.visibility = if (showLessUI) View.GONE else View.VISIBLE
        smallAttributionView.visibility = if (showLessUI && smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (!showLessUI && publisherAttributionView.text.isNotEmpty()) View.VISIBLE else View.GONE

        measureChildNoPadding(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        // Both bars are counted before the layout choice, so chooseLayout sees only the height
        // left for content.
        remainingHeight += getOuterHeight(itemActionBar) + getOuterHeight(smallAttributionView)

        if (!layoutApplied) {
            // A gallery needs 200 dp after the bars and the 100 dp text reserve. At density 2 with
            // 100 px of bars, an 800 px card leaves 500 px ≥ 400 and keeps the carousel, while 650
            // px leaves 350 and falls back to one image.
            if (isGalleryPost && heightSize - remainingHeight - minThirdHeight < (200 * dm.density).toInt()) {
                // Not enough room for the gallery carousel, show a single image instead
                isGalleryPost = false
                updateImageCarousel()
            }

            // The gallery flag goes in as forceImageTop, so galleries always lay out as IMAGE_TOP.
            // Assigning layout runs its setter, which fixes the styling and sets layoutApplied.
            layout = LayoutChooser.chooseLayout(widthSize, heightSize - remainingHeight, heightSize, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        when (layout) {
            NO_IMAGE -> {

                // With no media, the tag, publisher and title heights simply add up, and the
                // excerpt gets whatever is left.
                tagLp.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildNoPadding(topicTagView, widthMeasureSpec, heightMeasureSpec)
                remainingHeight += getOuterHeight(topicTagView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(publisherAttributionView)

                // There is no visible media to mark, so the indicator is hidden.
                videoIconView.visibility = View.GONE

                fitTitleText(widthDP, heightDP, widthSize, titleLength, heightSize - remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(titleView)

                val remaining = heightSize - remainingHeight
                // The excerpt is kept only if more than its minimum line count fits; otherwise it
                // is hidden instead of being clipped.
                if (remaining > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setLines(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // The media is measured at exactly the full card size and sits behind the text, so its
            // height is never added to remainingHeight.
            FULL_BLEED -> {
                tagLp.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildNoPadding(topicTagView, widthMeasureSpec, heightMeasureSpec)
                remainingHeight += getOuterHeight(topicTagView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(publisherAttributionView)

                imageLp.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY))

                // Runs after the media is measured, because the check compares against the media's
                // measured size.
                hideOversizedVideoIcon()

                fitTitleText(widthDP, heightDP, widthSize, titleLength, heightSize - remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                measureChildNoPadding(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }

            IMAGE_TOP -> {
                // The tag gets a bottom margin, and its height is not counted, because onLayout
                // draws it upward from the image's bottom edge, over the image.
                tagLp.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildNoPadding(topicTagView, widthMeasureSpec, heightMeasureSpec)
                measureChildNoPadding(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                remainingHeight += getOuterHeight(imageAttributionView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(publisherAttributionView)

                imageLp.setMargins(0, 0, 0, 0)

                // AT_MOST allows a shorter image. Galleries also leave minThirdHeight free below
                // for the text.
                val height = if (isGalleryPost) heightSize - remainingHeight - minThirdHeight else heightSize - remainingHeight


                imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(widthSize,
                        View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))


                hideOversizedVideoIcon()


                // The media's real measured height is counted, which can be less than the limit
                // passed above.
                remainingHeight += getOuterHeight(imageOrVideoView)


                fitTitleText(widthDP, heightDP, widthSize, titleLength, heightSize - remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)

                // A zero-height title means there was no room. Dropping the publisher attribution
                // hands its height back and the title is measured again.
                if (titleView.measuredHeight == 0) {
                    remainingHeight -= getOuterHeight(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                }
                remainingHeight += getOuterHeight(titleView)

                val remaining = heightSize - remainingHeight
                if (remaining > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setLines(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // The tag and title run full width on top. The image then sits on the end side below
            // them, with the publisher attribution and excerpt beside it.
            IMAGE_RIGHT -> {
                tagLp.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildNoPadding(topicTagView, widthMeasureSpec, heightMeasureSpec)
                remainingHeight += getOuterHeight(topicTagView)

                fitTitleText(widthDP, heightDP, widthSize, titleLength, heightSize - remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(titleView)

                // The margins are mirrored for right-to-left text so that the gap always faces the
                // text column.
                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageLp.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageLp.setMargins(0, itemSpace, itemSpace, 0)
                }
                // The image may use the height below the title and at most half the width, minus
                // margins.
                val imageAvailableHeight = heightSize - remainingHeight - imageLp.topMargin - imageLp.bottomMargin
                var imageAvailableWidth = (widthSize - imageLp.leftMargin - imageLp.rightMargin) / 2

                // The width shrinks so the aspect-scaled height fits, using integer maths.
                // Example: 500 px available for an 800×600 image needs 375 px of height; with only
                // 300 available the width becomes 300 × 800 / 600 = 400.
                if (imageAvailableWidth * imageHeight / imageWidth > imageAvailableHeight) {
                    imageAvailableWidth = imageAvailableHeight * imageWidth / imageHeight
                }
                // A width already recorded replaces the computed one, so every measure pass reuses
                // the first pass's image width.
                if (commonImageWidth != 0) {
                    imageAvailableWidth = commonImageWidth
                }

                // If the image would be too narrow, skip it instead
                var imageRequiredWidth = 0
                // Images of 100 px or less are hidden along with their attribution, and
                // imageRequiredWidth stays 0, so the text gets the full width.
                if (imageAvailableWidth > 100) {
                    // The attribution is limited to the image width, and its height is taken from
                    // the image's height limit so that both fit in the space below the title.
                    measureChildWithMargins(imageAttributionView, View.MeasureSpec.makeMeasureSpec(imageAvailableWidth, View.MeasureSpec.AT_MOST),
                            0, heightMeasureSpec, remainingHeight)
                    imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(imageAvailableWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(imageAvailableHeight - getOuterHeight(imageAttributionView), View.MeasureSpec.AT_MOST))
                    hideOversizedVideoIcon()
                    imageRequiredWidth += getOuterWidth(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }

                // imageRequiredWidth is passed as already-used width, so the publisher attribution
                // fits beside the image.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, imageRequiredWidth, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(publisherAttributionView)

                val remaining = heightSize - remainingHeight
                if (remaining > excerptView.lineHeight * excerptView.minLines) {
                    // Excerpt lines beside the image are narrowed to the space left of it
                    val besideImageHeight = getOuterHeight(imageOrVideoView) + getOuterHeight(imageAttributionView) - getOuterHeight(publisherAttributionView)
                    val excerptLp = excerptView.layoutParams as MarginLayoutParams
                    excerptView.setLines(FLStaticTextView.InsetMode.WRAP, widthSize - imageRequiredWidth - excerptLp.leftMargin - excerptLp.rightMargin, besideImageHeight)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight)
                } else {
                    excerptView.visibility = View.GONE
                }

            }

            // The image spans the height between the top margin and the bars on the end side, and
            // the tag, title, publisher and excerpt form a narrower column beside it.
            IMAGE_RIGHT_FULL_HEIGHT -> {

                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageLp.setMargins(itemSpace, itemSpace, 0, itemSpace)
                } else {
                    imageLp.setMargins(0, itemSpace, itemSpace, itemSpace)
                }
                // Only the bars and the image margins are subtracted, not the height used so far,
                // so the image keeps the full height of the card.
                val imageAvailableHeight = heightSize - getOuterHeight(itemActionBar) - getOuterHeight(smallAttributionView) - imageLp.topMargin - imageLp.bottomMargin
                // The aspect-scaled width, capped at 40% of the card. Example: 600 px of height
                // for a 600×900 image gives 400, and the cap at width 1080 is 432, so 400 is used.
                var imageAvailableWidth = Math.min(imageAvailableHeight * imageWidth / imageHeight, (widthSize * 0.4f).toInt())

                var imageRequiredWidth = 0
                if (commonImageWidth != 0) {
                    imageAvailableWidth = commonImageWidth
                }
                // If the image would be too narrow, skip it instead
                if (imageAvailableWidth > 100) {
                    imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(imageAvailableWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(imageAvailableHeight, View.MeasureSpec.EXACTLY))
                    hideOversizedVideoIcon()

                    // The attribution is limited to the image's bounds because onLayout draws it
                    // over the image's bottom edge.
                    measureChildNoPadding(imageAttributionView, View.MeasureSpec.makeMeasureSpec(imageAvailableWidth, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(imageAvailableHeight, View.MeasureSpec.AT_MOST))

                    imageRequiredWidth += getOuterWidth(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, imageRequiredWidth, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(publisherAttributionView)

                tagLp.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(topicTagView, widthMeasureSpec, imageRequiredWidth, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(topicTagView)

                // If the space left cannot hold two title lines plus the title's margins, the tag
                // is dropped and its height is handed back to the title.
                val titleHeight = 2 * titleView.lineHeight + (titleView.layoutParams as MarginLayoutParams).topMargin
                if (heightSize - remainingHeight < titleHeight + (titleView.layoutParams as MarginLayoutParams).bottomMargin) {
                    remainingHeight -= getOuterHeight(topicTagView)
                    topicTagView.visibility = View.GONE
                }

                // Sizing uses the column width beside the image, not the full card width.
                fitTitleText(widthDP, heightDP, widthSize - imageRequiredWidth, titleLength, heightSize - remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, imageRequiredWidth, heightMeasureSpec, remainingHeight)
                remainingHeight += getOuterHeight(titleView)

                val remaining = heightSize - remainingHeight
                if (remaining > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setLines(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, imageRequiredWidth, heightMeasureSpec, remainingHeight)
                } else {
                    excerptView.visibility = View.GONE
                }

            }
        }
    }

    /**
     * Works on a local copy of topOffset so the stored value stays put for the next pass. Both
     * bars are placed from the bottom first, and bottomOffset ends at the top of the bars.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var topOffset = topOffset
        val width = r - l
        val height = b - t
        var bottomOffset = height
        bottomOffset -= MarginViewGroup.layoutBottomToTop(smallAttributionView, height, 0, width, Gravity.CENTER)
        bottomOffset -= MarginViewGroup.layoutBottomToTop(itemActionBar, height, 0, width, Gravity.CENTER)

        when (layout) {
            NO_IMAGE -> {

                topOffset += MarginViewGroup.layoutTopToBottom(topicTagView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(titleView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(publisherAttributionView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(excerptView, topOffset, 0, width, Gravity.START)
            }

            FULL_BLEED -> {


                // The media is centred from topOffset down, and the indicator is centred on it.
                // Publisher, title and tag then stack upward from the bars, so the tag ends up
                // highest.
                MarginViewGroup.layoutCentered(imageOrVideoView, 0, topOffset, width, height)
                MarginViewGroup.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                bottomOffset -= MarginViewGroup.layoutBottomToTop(publisherAttributionView, bottomOffset, 0, width, Gravity.START)
                bottomOffset -= MarginViewGroup.layoutBottomToTop(titleView, bottomOffset, 0, width, Gravity.START)
                bottomOffset -= MarginViewGroup.layoutBottomToTop(topicTagView, bottomOffset, 0, width, Gravity.START)

                // The image attribution is placed against the card's bottom edge on the end side,
                // whatever the bars' height.
                MarginViewGroup.layoutBottomToTop(imageAttributionView, height, 0, width, Gravity.END)
            }

            IMAGE_TOP -> {
                // The media is stacked first, and the indicator is centred on it.
                topOffset += MarginViewGroup.layoutTopToBottom(imageOrVideoView, topOffset, 0, width, Gravity.CENTER)
                MarginViewGroup.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // Placed bottom-up, ending at the image's bottom edge, so the tag overlays the
                // image and does not advance topOffset.
                MarginViewGroup.layoutBottomToTop(topicTagView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(imageAttributionView, topOffset, 0, width, Gravity.END)

                topOffset += MarginViewGroup.layoutTopToBottom(titleView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(publisherAttributionView, topOffset, 0, width, Gravity.START)

                topOffset += MarginViewGroup.layoutTopToBottom(excerptView, topOffset, 0, width, Gravity.START)
            }

            IMAGE_RIGHT -> {

                topOffset += MarginViewGroup.layoutTopToBottom(topicTagView, topOffset, 0, width, Gravity.START)

                topOffset += MarginViewGroup.layoutTopToBottom(titleView, topOffset, 0, width, Gravity.START)

                // Left side for right-to-left text, right side otherwise. The image is top-aligned
                // between the title's bottom and the bars.
                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    MarginViewGroup.layoutLeftToRight(imageOrVideoView, 0, topOffset, bottomOffset, Gravity.TOP)
                } else {
                    MarginViewGroup.layoutRightToLeft(imageOrVideoView, width, topOffset, bottomOffset, Gravity.TOP)
                }

                MarginViewGroup.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The attribution sits just below the image on the end side, and topOffset is not
                // advanced.
                MarginViewGroup.layoutTopToBottom(imageAttributionView, topOffset + getOuterHeight(imageOrVideoView), 0, width, Gravity.END)

                // These continue from below the title, so they run beside the image; the wrap
                // inset set during measure keeps the excerpt's first lines clear of it.
                topOffset += MarginViewGroup.layoutTopToBottom(publisherAttributionView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(excerptView, topOffset, 0, width, Gravity.START)
            }

            IMAGE_RIGHT_FULL_HEIGHT -> {


                // The image is centred vertically between topOffset and the bars, on the side away
                // from the text.
                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    MarginViewGroup.layoutLeftToRight(imageOrVideoView, 0, topOffset, bottomOffset, Gravity.CENTER)
                } else {
                    MarginViewGroup.layoutRightToLeft(imageOrVideoView, width, topOffset, bottomOffset, Gravity.CENTER)
                }

                MarginViewGroup.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The attribution is drawn over the image's bottom edge within the image's
                // horizontal span.
                MarginViewGroup.layoutBottomToTop(imageAttributionView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)

                // The text column is stacked from the top; each child was measured with the image
                // width excluded, so it fits beside the image.
                topOffset += MarginViewGroup.layoutTopToBottom(topicTagView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(titleView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(publisherAttributionView, topOffset, 0, width, Gravity.START)
                topOffset += MarginViewGroup.layoutTopToBottom(excerptView, topOffset, 0, width, Gravity.START)
            }
        }
    }

    /**
     * Hides the indicator if it would cover more than 80% of the media in either dimension.
     * Example: on 200×150 media, a 128 px icon passes the width check (128 ≤ 160) but fails the
     * height check (128 > 120), so it is hidden. Only bind makes it visible again.
     */
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility != View.GONE) {
            val inW = imageOrVideoView.measuredWidth
            val inH = imageOrVideoView.measuredHeight
            val outW = videoIconView.measuredWidth
            val outH = videoIconView.measuredHeight
            if (outW > inW * 0.8f || outH > inH * 0.8f) {
                videoIconView.visibility = View.GONE
            }
        }
    }

    /**
     * Only id 0 can yield a view, and only while the action bar is not GONE; every other case
     * returns null.
     */
    override fun getActionView(viewId: Int): View? {
        when (viewId) {
            0 -> if (itemActionBar.visibility != View.GONE) {
                return itemActionBar.getActionView(viewId)
            } else if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView
            }
        }
        return null
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): SectionPostView {
        return this
    }

    /**
     * Only id 0 is handled, and the listener goes to the action bar's matching action view if
     * there is one.
     */
    override fun setActionClickListener(viewId: Int, listener: OnClickListener?) {
        when (viewId) {
            0 -> {
                itemActionBar.getActionView(viewId)?.setOnClickListener(listener)
                smallAttributionView
            }
        }

    }

    /**
     * The video starts or stops only when it is the visible media and autoplay is allowed. A
     * visible image group is told the same active state.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == View.VISIBLE && AutoPlayPolicy.isAutoplayEnabled()) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        if (imageView.visibility == View.VISIBLE) {
            imageView.setActive(active)
        }
    }

    /**
     * Stores the offset and always returns true. The offset only takes effect at the next measure
     * and layout, since nothing here requests one.
     */
    override fun isActionActive(topOffset: Int): Boolean {
        this.topOffset = topOffset
        return true
    }

    /**
     * Only FULL_BLEED cards report as highlighted.
     */
    override fun isHighlighted(): Boolean {
        return layout == FULL_BLEED
    }

    /**
     * A gallery shows up to four croppable images, and other items show their single best image.
     * An empty list leaves the image group's current images unchanged.
     */
    private fun updateImageCarousel() {
        val images: List<Image> = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else if (feedItem.hasImage()) {
            feedItem.getAvailableImage()?.let {
                listOf(it)
            } as List<Image>
        } else {
            listOf()
        }

        if (images.isNotEmpty()) {
            imageView.setImages(images, clickListener, longClickListener)
        }
    }

    /**
     * Starts from a size bucket based on the card's dp size: tiny if it is under 230 wide or 130
     * tall, small if under 370 tall, otherwise normal. It then steps normal → small → tiny while
     * fitsInLines says the title's character count will not fit the width and height. Tiny is
     * final even if it still does not fit. Example: a 360×400 dp card starts at normal and falls
     * to small if the title overflows.
     */
    private fun fitTitleText(widthDP: Float, heightDP: Float, contentWidth: Int, titleLength: Int, remainingHeight: Int) {
        var textSizeId: Int
        textSizeId = if (widthDP < 230 || heightDP < 130) {
            R.dimen.section_post_title_tiny
        } else if (heightDP < 370) {
            R.dimen.section_post_title_small_phone
        } else {
            R.dimen.section_post_title_normal_phone
        }
        var textSize = getActivity().resources.getDimensionPixelSize(textSizeId)
        val lp = titleView.layoutParams as MarginLayoutParams
        val availableWidth = contentWidth - lp.leftMargin - lp.rightMargin

        while (textSizeId != R.dimen.section_post_title_tiny && !FeedTextUtil.fitsInLines(availableWidth, remainingHeight, titleLength, titleView.maxLines, textSize, titleView.lineSpacingExtra)) {
            when (textSizeId) {
                R.dimen.section_post_title_normal_phone -> textSizeId = R.dimen.section_post_title_small_phone
                R.dimen.section_post_title_small_phone -> textSizeId = R.dimen.section_post_title_tiny
            }
            textSize = getActivity().resources.getDimensionPixelSize(textSizeId)
        }
        // The size is applied in pixels, because the dimension resource was already resolved to
        // pixels.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().resources.getDimensionPixelSize(textSizeId).toFloat())
    }
}
