/*
 * Shows one feed item as a video card. bind fills the title, publisher and action bar, then uses
 * allowAutoPlay to choose between a live video view and a still preview image with a play button.
 * It also subscribes to the video view's state events, so the spinner follows preparing and
 * buffering and player errors are counted as a usage event. onMeasure stacks the action bar, an
 * aspect-fitted media box, the title and the attribution within the height, dropping text rows
 * that don't fit. onLayout centres that stack above the action bar, while carousel paging and
 * setActive start, pause or toggle autoplay.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.PlaybackState
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bind
import flipboard.gui.dimen
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselActivatable
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.activation.Activatable
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.util.AutoPlayPolicy
import flipboard.util.ImageManager
import rx.Subscription

/**
 * bind must run before measure, layout, getItem or setActive, because item and section are
 * lateinit and those methods read item.
 */
class AutoplayVideoItemView : MarginViewGroup, CarouselActivatable, SectionItemView, Activatable {

    var sectionViewUsageTracker: SectionViewTracker? = null
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * The stored flag is ANDed with the global AutoPlayPolicy on every read, so setting it true
     * cannot enable autoplay while the policy has it off.
     */
    var allowAutoPlay = true
        get() = field && AutoPlayPolicy.isAutoplayEnabled()
    /**
     * Extra pixels added above the content in both onMeasure and onLayout; it starts at 0 and only
     * isActionActive changes it.
     */
    private var topOffset: Int = 0
    /**
     * Null until the first bind; it is kept so the next bind can cancel the earlier state
     * subscription.
     */
    private var videoStateSubscription: Subscription? = null

    private val videoView: FLFlippableVideoView by bind(this, R.id.autoplay_video_view)
    private val titleTextView: TextView by bind(this, R.id.autoplay_video_title)
    private val publisherAttributionView: AttributionPublisher by bind(this, R.id.autoplay_video_publisher)
    private val previewImageView: FLMediaView by bind(this, R.id.autoplay_video_image)
    private val progressBar: ProgressBar by bind(this, R.id.autoplay_progress_bar)
    private val playButton: ImageView by bind(this, R.id.autoplay_play_button)

    private val itemActionBar: ItemActionBar by bind(this, R.id.autoplay_video_action_bar)

    /**
     * Used as equal padding on all four sides on tablets only.
     */
    private val itemSpace: Int by dimen(this, R.dimen.item_space)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)
        // The play button forwards to the whole view's click handling, so the view's own click
        // listener also serves the button.
        playButton.setOnClickListener { view -> performClick() }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // Only tablets get padding here; on other devices bind leaves the padding as it is.
        if (FlipboardManager.instance.isTablet) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)
        titleTextView.setTextOrHide(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        //preview image
        val previewImage = item.getAvailableImage()
        previewImageView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_dark))
        if (previewImage != null && previewImage.hasValidUrl()) {
            ImageManager.createBuilder(context)
                .placeholder(R.color.gray_dark)
                .load(previewImage)
                .loadIntoMediaView(previewImageView)
        }
        // video
        videoView.setVisibility(if (allowAutoPlay) View.VISIBLE else View.GONE)
        // The four visibilities form two exclusive modes: with autoplay, the video and spinner
        // show; without it, the preview image and play button show.
        progressBar.setVisibility(if (allowAutoPlay) View.VISIBLE else View.GONE)
        previewImageView.setVisibility(if (allowAutoPlay) View.GONE else View.VISIBLE)
        playButton.setVisibility(if (allowAutoPlay) View.GONE else View.VISIBLE)
        if (allowAutoPlay) {
            val videoClipUrl = item.videoClipURL
            // The short clip URL wins when present, otherwise the H.264 URL is used; when autoplay
            // is off, bind gives the hidden video view no URL.
            videoView.setVideoUrl(if (videoClipUrl != null) videoClipUrl else item.h264URL)
        }
        videoView.setMuteButtonVisible(false)

        val videoStateObservable = videoView.videoStateObservable
            // Each bind replaces the previous subscription to the video's state stream.
            videoStateSubscription?.unsubscribe()
            videoStateSubscription = videoStateObservable
                .subscribe(object : ErrorLoggingSubscriber<FLFlippableVideoView.StateEvent>() {
                    override fun onNext(videoStateMessage: FLFlippableVideoView.StateEvent) {
                        // A null message is ignored, so only real playback states change the
                        // spinner.
                        val playbackState = videoStateMessage.message as PlaybackState?
                        if (playbackState != null) {
                            when (playbackState) {
                                // Settled states hide the spinner and loading states show it; an
                                // error only reports a performance count and leaves the spinner as
                                // it was.
                                PlaybackState.Playing, PlaybackState.Paused, PlaybackState.Stopped, PlaybackState.Buffered -> progressBar.setVisibility(View.GONE)
                                PlaybackState.Preparing, PlaybackState.Buffering -> progressBar.setVisibility(View.VISIBLE)
                                PlaybackState.Error -> AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "autoplay_video_mediaplayer_error")
                                else -> {}
                            }
                        }
                    }
                })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val adjustedWidthSpecSize = widthSpecSize - paddingLeft - paddingRight
        val adjustedHeightSpecSize = heightSpecSize - paddingTop - paddingBottom
        // The vertical budget starts from topOffset, which isActionActive sets. That value is
        // used as a pixel offset.
        var top = topOffset

        measureChildNoPadding(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(playButton, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        top += getOuterHeight(itemActionBar)

        // video view
        val aspectRatio = (if (item.width == 0 || item.height == 0)
            16.0 / 9
        else
            item.width.toDouble() / item.height)
        // A zero item width or height falls back to 16:9, which avoids a zero or infinite ratio.
        var videoViewWidth = adjustedWidthSpecSize
        var videoViewHeight = (adjustedWidthSpecSize / aspectRatio).toInt()
        // Fit by width first, then by height if needed. Example: width 1080, item 0x0 gives 16:9
        // and a height of 607. If the height budget is 500 and top is 150, only 350 fits, so the
        // height becomes 350 and the width 622.
        if (videoViewHeight > adjustedHeightSpecSize - top) {
            videoViewHeight = adjustedHeightSpecSize - top
            videoViewWidth = (aspectRatio * videoViewHeight).toInt()
        }
        measureChildNoPadding(videoView, View.MeasureSpec.makeMeasureSpec(videoViewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoViewHeight, View.MeasureSpec.EXACTLY))
        measureChildNoPadding(previewImageView, View.MeasureSpec.makeMeasureSpec(videoViewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoViewHeight, View.MeasureSpec.EXACTLY))
        top += videoViewHeight

        // Both text views are reset to visible on each pass because an earlier pass may have hid
        // them; when the media already fill the height they stay visible but unmeasured.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE

        // title and attribution link
        if (top < adjustedHeightSpecSize) {
            measureChildNoPadding(titleTextView, widthMeasureSpec, heightMeasureSpec)
            top += getOuterHeight(titleTextView)
            // If the title overflows, the attribution below it is hidden as well; the attribution
            // is hidden alone only when it is the row that overflows.
            if (top > adjustedHeightSpecSize) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildNoPadding(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                top += getOuterHeight(publisherAttributionView)
                if (top > adjustedHeightSpecSize) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        var bottom = b - t - paddingBottom

        top += topOffset

        // The returned height is taken off bottom, so the centring below uses only the space above
        // the action bar.
        bottom -= layoutBottomToTop(itemActionBar, bottom, paddingLeft, right, Gravity.CENTER)

        // Centre the media, title and attribution in the space above the action bar.
        val mediaHeight = Math.max(getOuterHeight(videoView), getOuterHeight(previewImageView))
        val contentHeight = getOuterHeight(publisherAttributionView) + titleTextView.maxHeight + mediaHeight
        // Example: top 0, bottom 1700 and contentHeight 900 give top += 850 - 450, so the media
        // start at 400.
        top += (bottom - top) / 2 - contentHeight / 2
        layoutTopToBottom(previewImageView, top, paddingLeft, right, Gravity.CENTER)
        // Image and video share one top, and bind makes only one of them visible.
        layoutTopToBottom(videoView, top, paddingLeft, right, Gravity.CENTER)
        // Spinner and play button are centred over the media box, which is mediaHeight tall.
        layoutCentered(progressBar, paddingLeft, top, right, top + mediaHeight)
        layoutCentered(playButton, paddingLeft, top, right, top + mediaHeight)
        top += mediaHeight

        // The title's returned height moves top down, so the attribution sits directly below it.
        top += layoutTopToBottom(titleTextView, top, paddingLeft, right, Gravity.START)
        layoutTopToBottom(publisherAttributionView, top, paddingLeft, right, Gravity.START)
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): AutoplayVideoItemView {
        return this
    }

    /**
     * Only action type 0 is routed to the action bar; any other type gets null.
     */
    override fun getActionView(actionType: Int): View? {
        when (actionType) {
            0 -> return itemActionBar.getActionView(actionType)
            else -> return null
        }
    }

    /**
     * Other types are ignored, and a null action view drops the listener as well.
     */
    override fun setActionClickListener(actionType: Int, onClickListener: View.OnClickListener) {
        when (actionType) {
            0 -> {
                val view = itemActionBar.getActionView(actionType)
                view?.setOnClickListener(onClickListener)
            }
            else -> {
            }
        }
    }

    /**
     * Returns true for any type. The stored offset only takes effect at the next measure and
     * layout pass, since this method requests neither.
     */
    override fun isActionActive(actionType: Int): Boolean {
        topOffset = actionType
        return true
    }

    /**
     * Returning true makes a wrapping BigCaptionItemView give this view only the space below its
     * caption, not the full height.
     */
    override fun isHighlighted(): Boolean {
        return true
    }

    /**
     * The page-active state always reaches the video view, but play, pause and autoplay change
     * only when autoplay is allowed, so paging does not start a preview-only card.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    /**
     * Unlike setCarouselPageActive, this only sets the autoplay flag and never calls play or
     * pause.
     */
    override fun setActive(active: Boolean): Boolean {
        val parentGroup = item.parentGroup
        // Items whose parent group is a storyboard never have autoplay switched here. The call
        // returns active unchanged, and autoplay follows it on and off.
        if ((parentGroup == null || !parentGroup.isStoryBoard) && allowAutoPlay) {
            videoView.setAutoPlay(active)
        }
        return active
    }
}
