/*
 * Shows a Facebook native ad as a feed card. bind copies text from the wrapped item's referred
 * item into the child views and chooses between the ad SDK's media view and the app's image view.
 * onMeasure sizes the children against the space left after each previous child, shrinks the title
 * font to fit, and records in excerptGravity where the excerpt goes. onLayout stacks the children
 * from that choice. bind has to run before the first measure, because onMeasure reads the lateinit
 * feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import com.facebook.ads.MediaView
import flipboard.app.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBinder
import flipboard.model.FeedItem
import flipboard.service.ConfigAccess
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.util.FeedTextUtil
import flipboard.util.getActivity

class ItemFacebookAdView(context: Context) : MarginViewGroup(context), SectionItemView {
    private lateinit var feedItem: FeedItem
    private val titleView: FLTextView by ViewBinder.bind(this, R.id.item_facebook_ad_title)
    private val excerptView: FLStaticTextView by ViewBinder.bind(this, R.id.item_facebook_ad_excerpt)
    private val callToActionButton: FLTextView by ViewBinder.bind(this, R.id.item_facebook_ad_call_to_action)
    private val promotedTextView: FLTextView by ViewBinder.bind(this, R.id.item_facebook_ad_promoted_text)
    private val imageView: FLMediaViewGroup by ViewBinder.bind(this, R.id.item_post_image)
    private val facebookMediaView: MediaView by ViewBinder.bind(this, R.id.ad_facebook_media)
    /**
     * Resolves to facebookMediaView unless it is GONE, otherwise to imageView, so measure and
     * layout handle whichever media view bind left active through one reference.
     */
    private val imageOrVideoView: View
        get() = if (facebookMediaView.visibility != GONE) facebookMediaView else imageView
    private val itemSpace: Int by ViewBinder.bindDimen(this, R.dimen.item_space)
    private val itemSpaceOverFlow: Int by ViewBinder.bindDimen(this, R.dimen.item_space_overflow)
    // BOTTOM: excerpt above a full-width call to action; CENTER_VERTICAL: excerpt beside it
    private var excerptGravity = Gravity.BOTTOM

    init {
        View.inflate(context, R.layout.item_facebook_ad, this)
        // Padding is applied on phones only, with the overflow dimension at the bottom instead of
        // the regular item space.
        if (FlipboardManager.instance.isPhone) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverFlow)
        }
    }

    /**
     * Returns without touching any view when item is null or has no refersTo, so the views keep
     * whatever an earlier bind set.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }
        // feedItem holds the referred item, and text, image and call to action come from it; the
        // native ad itself is read from the outer item.
        feedItem = item.refersTo ?: return
        // The !! throws if the outer item carries no native ad.
        val fbNativeAd = item.facebookNativeAd!!
        fbNativeAd.registerViewForInteraction(this)

        // Promoted By text
        val reasonText = feedItem.reason?.text
        val attributionText = resources.getString(R.string.sponsored_title).toUpperCase()
        // A reason text wins; otherwise the attribution format is filled with the upper-cased
        // sponsored label and the author name.
        val promotedText = if (reasonText != null)
            reasonText
        else {
            Formatter.format(context.getString(R.string.publisher_author_attribution_format), attributionText, feedItem.authorDisplayName)
        }
        promotedTextView.text = promotedText

        // Headline
        val headline = feedItem.strippedTitle
        if (headline.isNullOrBlank()) {
            titleView.visibility = GONE
        } else {
            titleView.text = headline
            titleView.visibility = VISIBLE
        }

        // Excerpt
        val articleExcerpt = feedItem.strippedExcerptText
        if (articleExcerpt.isNullOrBlank()) {
            excerptView.visibility = GONE
        } else {
            excerptView.text = articleExcerpt
            excerptView.visibility = VISIBLE
        }
        excerptView.setLines(0, 0, 0)

        // CTA Text
        val ctaText = feedItem.callToActionText
        // TextUtils.isEmpty treats both null and "" as missing, which hides the button.
        if (!TextUtils.isEmpty(ctaText)) {
            callToActionButton.text = ctaText
            callToActionButton.visibility = VISIBLE
            callToActionButton.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
        } else {
            callToActionButton.visibility = GONE
        }

        // Image/Media view
        if (ConfigAccess.getConfigSetting().DisableFacebookMediaView) {
            if (feedItem.hasImage()) {
                imageView.visibility = VISIBLE
                // listOfNotNull yields an empty list when no image is available, in which case the
                // view is shown but no images are set.
                val imageList = listOfNotNull(feedItem.getAvailableImage())
                if (!imageList.isEmpty()) {
                    imageView.setImages(imageList, null, null)
                }
            } else {
                imageView.visibility = GONE
            }

            // Hide facebook mediaview
            facebookMediaView.visibility = GONE
        } else {
            if (feedItem.hasImage()) {
                facebookMediaView.visibility = VISIBLE
                facebookMediaView.setNativeAd(item.facebookNativeAd)
            } else {
                facebookMediaView.visibility = GONE
            }

            // Hide imageView
            imageView.visibility = GONE
        }
    }

    /**
     * Always reports the full parent size whatever the spec mode; children are measured one after
     * another, each below contentBottom, the height used so far.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        val width = parentWidth - paddingLeft - paddingRight
        val height = parentHeight - paddingTop - paddingBottom

        // Converts pixels to dp for the size thresholds; for example 460px of content at density 2
        // is 230dp, which is just above the tiny cutoff.
        val density = getActivity().resources.displayMetrics.density
        val widthDp = width / density
        val heightDp = height / density

        val titleLen = titleView.text.length
        val imageWidth = feedItem.getAvailableImage()?.original_width ?: 0
        val imageHeight = feedItem.getAvailableImage()?.original_height ?: 0
        val imgMargins = imageOrVideoView.layoutParams as MarginLayoutParams

        measureChildNoPadding(callToActionButton, widthMeasureSpec, heightMeasureSpec)
        var contentBottom = getOuterHeight(callToActionButton)

        measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, contentBottom)
        contentBottom += getOuterHeight(promotedTextView)

        val availableForTitle = height - contentBottom
        // Width under 230dp or height under 130dp picks tiny, height under 370dp picks small, and
        // anything larger starts at normal.
        var fontRes = if (widthDp < 230 || heightDp < 130) {
            R.dimen.section_post_title_tiny
        } else if (heightDp < 370) {
            R.dimen.section_post_title_small_phone
        } else {
            R.dimen.section_post_title_normal_phone
        }

        var fontSize = getActivity().resources.getDimensionPixelSize(fontRes)
        val titleParams = titleView.layoutParams as MarginLayoutParams
        val maxTitleWidth = width - titleParams.leftMargin - titleParams.rightMargin
        // Extra pixels per line from the title's spacing settings; for example size 40, multiplier
        // 1.2 and extra 0 give 8. It is computed once from the starting size and not updated as
        // the size drops.
        val lineSpacingExtra = fontSize.toFloat() * titleView.getLineSpacingMultiplier() + titleView.getLineSpacingExtra() - fontSize
        val maxLines = titleView.maxLines

        // Step the title font down until the title fits or the smallest size is reached
        while (true) {
            if (fontRes != R.dimen.section_post_title_tiny && !FeedTextUtil.fitsInLines(maxTitleWidth, availableForTitle, titleLen, maxLines, fontSize, lineSpacingExtra)) {
                fontRes = when (fontRes) {
                    R.dimen.section_post_title_normal_phone -> R.dimen.section_post_title_small_phone
                    R.dimen.section_post_title_small_phone -> R.dimen.section_post_title_tiny
                    else -> fontRes
                }
                fontSize = getActivity().resources.getDimensionPixelSize(fontRes)
                continue
            }
            break
        }

        // The chosen size is applied in pixels, matching getDimensionPixelSize.
        titleView.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, getActivity().resources.getDimensionPixelSize(fontRes))
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, contentBottom)
        contentBottom += getOuterHeight(titleView)

        // The media view gets only the height left after the call to action, promoted text and
        // title, minus its own vertical margins.
        if (imageOrVideoView.visibility == VISIBLE) {
            val imageHeightAvailForImage = height - contentBottom - imgMargins.topMargin - imgMargins.bottomMargin
            val imageWidthAvailForImage = width - imgMargins.leftMargin - imgMargins.rightMargin
            // Height follows the source aspect ratio, capped by the space left; for example 300px
            // wide with a 1200x600 source gives 150px. A zero source width takes all the space left.
            val measuredImageHeight = if (imageWidth > 0) Math.min(imageWidthAvailForImage * imageHeight / imageWidth, imageHeightAvailForImage) else imageHeightAvailForImage
            imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(imageWidthAvailForImage, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(measuredImageHeight, View.MeasureSpec.EXACTLY))
            contentBottom += getOuterHeight(imageOrVideoView)
        }

        if (excerptView.visibility == VISIBLE) {
            val extParams = excerptView.layoutParams as MarginLayoutParams
            // excerptTop takes back the call-to-action height, so the excerpt may share the
            // button's band when space is short.
            val excerptTop = contentBottom - getOuterHeight(callToActionButton)
            // Space in dp left below excerptTop once the minimum lines and top margin are taken;
            // for example (800 - 600 - 30*2 - 10) / 2 = 65dp.
            val spaceLeft = (height - excerptTop - excerptView.lineHeight * excerptView.minLines - extParams.topMargin) / density

            if (spaceLeft >= 0) {
                // More than 35dp places the excerpt below everything with the button full width at
                // the bottom; 0 to 35dp measures it beside the button, with the button width
                // already used, starting at excerptTop.
                if (spaceLeft > 35) {
                    excerptGravity = Gravity.BOTTOM
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, contentBottom)
                } else {
                    excerptGravity = Gravity.CENTER_VERTICAL
                    measureChildWithMargins(excerptView, widthMeasureSpec, getOuterWidth(callToActionButton), heightMeasureSpec, excerptTop)
                }
            } else {
                // The excerpt is hidden here when even its minimum lines do not fit; only the next
                // bind can make it visible again.
                excerptView.visibility = GONE
            }
        }

        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Lays out top-down as media, title, promoted text, excerpt, a different order from measuring,
     * and adds each returned amount to the running top.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = this.paddingLeft
        val paddingTop = this.paddingTop
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom
        val pastImageOrVideoViewPos = paddingTop + MarginViewGroup.layoutTopToBottom(imageOrVideoView, paddingTop, paddingLeft, contentRight, Gravity.CENTER)
        val pastTitleView = pastImageOrVideoViewPos + MarginViewGroup.layoutTopToBottom(titleView, pastImageOrVideoViewPos, paddingLeft, contentRight, Gravity.START)
        val pastPromotedTextView = pastTitleView + MarginViewGroup.layoutTopToBottom(promotedTextView, pastTitleView, paddingLeft, contentRight, Gravity.START)
        // Side-by-side mode confines the excerpt to its own measured width and centres the button
        // against the right edge between the promoted text and the bottom; otherwise the excerpt
        // spans the full width and the button sits at the bottom end.
        if (excerptGravity == Gravity.CENTER_VERTICAL) {
            MarginViewGroup.layoutTopToBottom(excerptView, pastPromotedTextView, paddingLeft, getOuterWidth(excerptView), Gravity.START)
            MarginViewGroup.layoutRightToLeft(callToActionButton, contentRight, pastPromotedTextView, contentBottom, Gravity.CENTER)
        } else {
            MarginViewGroup.layoutTopToBottom(excerptView, pastPromotedTextView, paddingLeft, contentRight, Gravity.START)
            MarginViewGroup.layoutBottomToTop(callToActionButton, contentBottom, paddingLeft, contentRight, Gravity.END)
        }
    }

    override fun getView() = this

    /**
     * Returns the referred item, not the wrapper passed to bind; it throws if no bind has yet set
     * feedItem.
     */
    override fun getItem() = feedItem

    /**
     * The card exposes no action views, so the action listener and active checks below do nothing.
     */
    override fun getActionView(index: Int) = null

    override fun setActionClickListener(actionId: Int, listener: View.OnClickListener?) {

    }

    override fun isActionActive(actionId: Int) = false

    override fun isHighlighted() = false
}
