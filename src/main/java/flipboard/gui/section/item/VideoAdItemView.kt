/*
 * Shows a promoted video ad in a section feed in one of two modes, VAST when the bound item
 * carries a VAST document and plain promoted video otherwise. bind stores the item, fills the
 * texts and sets the CTA handler. onMeasure, on each size change, picks the media file, decides
 * between vertical and other layouts, loads the video URL and installs click and progress
 * listeners, then sizes the children. onLayout places them for the chosen mode. Video state
 * events, subscribed in onFinishInflate, drive the spinner, play button, footer and poster
 * fallback, while the VisibilityTimer callbacks onStarted and onElapsed send impression and watch
 * metrics.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.ads.AdUtil
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bind
import flipboard.gui.board.fireFullscreenTracking
import flipboard.gui.board.fireQuartileTracking
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.activation.Activatable
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.util.ImageManager
import flipboard.util.VideoLauncher
import flipboard.util.VisibilityTimer
import flipboard.util.bindToView
import flipboard.util.getActivity
import rx.Subscription
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : MarginViewGroup(context, attrs, defStyle), FlipmagDetailView.CurrentPageAware, SectionItemView, Activatable, VisibilityTimer.Listener {
    /**
     * Each child view is found by its id through the bind delegate, and the public vals below read
     * through these properties.
     */
    private val promotedLabelProperty = bind<FLTextView>(R.id.promoted_label)
    private val videoFrameProperty = bind<FrameLayout>(R.id.promoted_video_frame)
    private val videoTextProperty = bind<LinearLayout>(R.id.promoted_video_text)
    private val playButtonProperty = bind<ImageView>(R.id.promoted_video_play_button)
    private val videoViewProperty = bind<FLFlippableVideoView>(R.id.promoted_video_video_view)
    private val progressBarProperty = bind<ProgressBar>(R.id.promoted_video_progress_bar)
    private val fallbackImageProperty = bind<FLMediaView>(R.id.promoted_video_fallback_image)
    private val titleProperty = bind<FLTextView>(R.id.promoted_video_title)
    private val descriptionProperty = bind<FLTextView>(R.id.promoted_video_description)
    private val callToActionProperty = bind<FLTextView>(R.id.promoted_video_call_to_action)
    private val vastCallToActionProperty = bind<FLTextView>(R.id.vast_call_to_action)
    private val vastLabelProperty = bind<FLTextView>(R.id.vast_video_label)
    private val captionProperty = bind<TextView>(R.id.vast_video_caption)
    private val vastFooterProperty = bind<View>(R.id.vast_video_footer)

    val promotedLabel by promotedLabelProperty

    val videoFrame by videoFrameProperty

    val videoText by videoTextProperty

    val playButton by playButtonProperty

    val videoView by videoViewProperty

    val progressBar by progressBarProperty

    val fallbackImage by fallbackImageProperty

    val title by titleProperty

    val description by descriptionProperty

    val callToActionView by callToActionProperty

    val vastCallToActionButton by vastCallToActionProperty

    val vastLabel by vastLabelProperty

    val captionTextView by captionProperty

    val vastFooterLayout by vastFooterProperty

    /**
     * Created in onStarted and unsubscribed and cleared in onElapsed, so it only lives for one
     * visible period.
     */
    private var impressionSubscription: Subscription? = null

    private var isActive: Boolean = false
    /**
     * Set in bind from whether the item has a VAST document; it selects the branch for colors,
     * measuring, layout, clicks and tracking.
     */
    var vast: Boolean = false
    var feedItem: FeedItem? = null
    var section: Section? = null
    var videoInfo: Ad.VideoInfo? = null
    /**
     * Changed only through setBlend. In blend mode a non-vertical video takes fixed light colors
     * and fills the whole content height.
     */
    private var blend: Boolean = false
    /**
     * Recomputed in onMeasure whenever the size changes. When true, the video fills the whole view
     * and the text or footer is laid over it.
     */
    private var vertical: Boolean = false
    /**
     * Chosen in onMeasure, so it is still null before the first measure pass.
     */
    private var videoUrl: String? = null
    /**
     * Set to true once and never cleared here, so VAST impressions fire at most once for this view
     * instance.
     */
    private var impressionsTracked: Boolean = false
    /**
     * Receives setActive and, as this view is its Listener, calls back onStarted and onElapsed.
     */
    private val visibilityHelper = VisibilityTimer(this)

    /**
     * Five flags passed to fireQuartileTracking and to the fullscreen player, then replaced by the
     * array the player returns.
     */
    private var firedImpressions = booleanArrayOf(false, false, false, false, false)

    /**
     * Reset on each onStarted and incremented when the ad store emits this item's ad object. It is
     * reported with the viewed metric, where zero is sent as null.
     */
    private var loopCounter = AtomicInteger(0)

    /**
     * -1 means start from the beginning. It is set before the fullscreen launch or a CTA click,
     * replaced from the player result, and applied once on Prepared, then reset.
     */
    private var seekPosition: Int = -1

    override fun getActionView(actionViewId: Int): View? {
        return null
    }

    /**
     * When a video URL is already known, playback restarts each time the network reports
     * available. bindToView ties the subscription to this view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            FlipboardManager.instance.networkManager.networkState.observe().filter { it is NetworkAvailable }.bindToView(this).subscribe({ videoView.play() })
        }
    }

    /**
     * The setup block runs only when the spec size differs from the last measured size. On the
     * first pass measuredWidth is 0, so it always runs then.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        if (widthSize != measuredWidth || heightSize != measuredHeight) {
            // For non-VAST items the VAST chain is null, so no media file is passed to the
            // selector.
            val mediaFile = AdUtil.selectMediaFile(feedItem?.VAST?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles)

            // Vertical when not blending and the view's height/width ratio is within 0.2 of the
            // media's. For example, a 1080x1920 view (1.78) with 720x1280 media (1.78) is
            // vertical, but 1280x720 media (0.56) is not. With no media file, the videoInfo flag
            // decides.
            vertical = if (mediaFile != null) {
                !blend && Math.abs(heightSize.toFloat() / widthSize - mediaFile.height.toFloat() / mediaFile.width) < 0.2f
            } else {
                videoInfo?.vertical == true
            }

            // A VAST media URI is preferred, then the poster image's video URL.
            videoUrl = mediaFile?.uri ?: feedItem?.posterImage?.videoURL
            // VAST crops only vertical video; plain promoted video crops only non-vertical video.
            videoView.setCropToFit(if (vast) vertical else !vertical)
            if (vertical) {
                // In vertical mode the text or footer sits over the video (see onLayout), so a
                // darkening foreground is added.
                videoView.foreground = ContextCompat.getDrawable(context, R.color.image_foreground_darkening_mild)
            }

            if (videoUrl != null) {
                videoView.setVideoUrl(videoUrl)
            } else {
                // With nothing to play, the event is counted and the poster image is shown
                // instead.
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "promoted_video_null_while_showing")
                showPosterFallback()
            }

            // A VAST ad with a URL opens the fullscreen player when the whole view is tapped.
            if (vast && videoUrl != null) {

                setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        FlipboardManager.instance.networkManager.let { nm ->
                            if (nm.isConnected()) {

                                val videoDuration = videoView.duration
                                // For example, with a 30000 ms duration, position 29600 is within
                                // 500 ms of the end, so the player starts over (-1). Position
                                // 12000 resumes at 12000.
                                seekPosition = if (videoDuration <= 0 || videoDuration - videoView.currentPosition < 500) -1 else videoView.currentPosition //allow 500ms before it's considered finished

                                // The result listener restores the fired flags and the seek
                                // position from the player's extras, so inline playback continues
                                // where fullscreen stopped.
                                VideoLauncher.playVideoWithTransition(getActivity(), object : FlipboardActivity.ActivityResultListener {
                                    override fun onResult(resultCode: Int, data: Intent?) {
                                        if (data != null) {
                                            firedImpressions = data.extras!!.getBooleanArray("video_fired_imp")!!
                                            seekPosition = data.extras!!.getInt("vast_seek_to")
                                        }
                                    }
                                },
                                        this@VideoAdItemView,
                                        feedItem,
                                        videoUrl,
                                        videoInfo?.metric_values,
                                        vertical,
                                        seekPosition,
                                        firedImpressions,
                                        section)

                                // Fullscreen tracking fires right after the launch, using both the
                                // metric values and the VAST tracking URLs.
                                fireFullscreenTracking(feedItem?.getAdMetricValues(), feedItem?.flintAd, AdUtil.getTrackingUrls(feedItem?.VAST))
                            } else {
                                // Offline, only a toast is shown and no player is launched.
                                Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })

                // Quartile tracking is fed with every progress value. At 100 the replay button is
                // shown through runOnUiThread so the visibility change runs on the UI thread.
                videoView.durationListener = object: FLFlippableVideoView.DurationListener {
                    override fun onProgress(progress: Int) {
                        fireQuartileTracking(progress, videoInfo?.metric_values, AdUtil.getTrackingUrls(feedItem?.VAST), firedImpressions, false)
                        if (progress == 100) {
                            FlipboardManager.instance.runOnUiThread {
                                playButton.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                // The replay button hides itself and restarts inline playback.
                playButton.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        playButton.visibility = View.GONE
                        videoView.play()
                    }
                })

            } else {

                // A plain promoted video opens the ad video player from the frame, and only when
                // videoInfo is present; its fullscreen tracking passes no VAST URLs.
                if (videoUrl != null) {
                    videoFrame.setOnClickListener(object : OnClickListener {
                        override fun onClick(v: View) {
                            videoInfo?.run {
                                VideoLauncher.playAdVideo(context, this, section)
                            }

                            fireFullscreenTracking(feedItem?.getAdMetricValues(), feedItem?.flintAd, null)
                        }
                    })
                }

                // Taps elsewhere on the view or on the text block record the ad click and open the
                // item's source URL.
                val onClickListener = object : OnClickListener {
                    override fun onClick(v: View) {
                        AdManager.trackAdClick(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd)
                        AdManager.handleAdClickUrl(getActivity(), section, feedItem?.flintAd, feedItem?.sourceURL)
                    }
                }
                setOnClickListener(onClickListener)
                videoText.setOnClickListener(onClickListener)
            }
            // Blend with a non-vertical video switches the VAST label, caption and CTA to grey and
            // black to suit the light background set in applyColors.
            if (blend && !vertical) {
                vastCallToActionButton.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
                vastCallToActionButton.setBackgroundResource(R.drawable.button_grey_background_with_outline)
                vastLabel.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
                captionTextView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            }
        }
        // The label and footer are measured first because the height left for the video depends on
        // them.
        measureChildNoPadding(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        val footerHeight = vastFooterLayout.measuredHeight

        var contentHeight = heightSize - footerHeight
        if (vast) {
            // The title shows only if the content minus the label is more than 1/1.6 (62.5%) of
            // the height. For example, height 1000, footer 100 and label 60 give (900-60)*1.6 =
            // 1344 > 1000, so it shows.
            val hasRoomForTitle = (contentHeight - promotedLabel.measuredHeight) * 1.6 > heightSize
            val shouldShowTitle = hasRoomForTitle && ( feedItem?.title != null )
            if (!shouldShowTitle) {
                promotedLabel.visibility = View.GONE
            } else {
                promotedLabel.text = feedItem?.title
            }
        }
        // A visible label takes its height out of the content area.
        if (promotedLabel.visibility != View.GONE) {
            contentHeight -= promotedLabel.measuredHeight
        }

        // The default video height is 80% of the content height. Only the square branch below
        // keeps it.
        var videoHeight = (contentHeight * 0.8).toInt()
        val landscapeView: Boolean
        val videoWidthSize: Int
        // Vertical fills the whole view and blend fills width by content height. Otherwise the
        // video is square: width 1080 and content 900 give 720, and 1080 > 720 makes it landscape
        // at 720x720. Width 600 gives portrait at 600x600.
        if (vertical) {
            landscapeView = false
            videoWidthSize = widthSize
            videoHeight = heightSize
        } else if (blend) {
            landscapeView = false
            videoWidthSize = widthSize
            videoHeight = contentHeight
        } else {
            landscapeView = widthSize > videoHeight
            if (!landscapeView) {
                videoHeight = widthSize
            }
            // the video is laid out as a square
            videoWidthSize = videoHeight
        }

        // Measures the text block in the size class matching the layout; applyTextLayout does
        // nothing for VAST.
        applyTextLayout(landscapeView, widthMeasureSpec, contentHeight)
        val videoWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(videoWidthSize, View.MeasureSpec.EXACTLY)
        // If the video, text and label together exceed the height, the text is re-measured in its
        // compact sizes. The video height then shrinks to the content height less the text and
        // footer heights, while its width stays the same.
        val videoHeightMeasureSpec = if (!vertical && heightSize <= videoHeight + videoText.measuredHeight + promotedLabel.measuredHeight) {
            applyTextLayout(true, widthMeasureSpec, contentHeight)
            View.MeasureSpec.makeMeasureSpec(contentHeight - videoText.measuredHeight - vastFooterLayout.measuredHeight, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
        }

        measureChildNoPadding(videoFrame, videoWidthMeasureSpec, videoHeightMeasureSpec)

        // The view always takes the full spec sizes, whatever the mode.
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * VAST ads have no title or description block, so only plain promoted videos are styled here.
     * The UNSPECIFIED height lets videoText report its natural height, which onMeasure compares
     * against the space left.
     */
    private fun applyTextLayout(landscapeView: Boolean, widthMeasureSpec: Int, contentHeight: Int) {
        if (!vast) {
            val res = resources

            val titleSize: Int
            val descriptionSize: Int
            val horizontalPadding: Int
            val verticalPadding: Int

            // Landscape uses the small text and padding dimensions, and portrait uses the normal
            // ones.
            if (landscapeView) {
                titleSize = res.getDimensionPixelSize(R.dimen.video_title_text_small)
                descriptionSize = res.getDimensionPixelSize(R.dimen.video_description_title_small)
                horizontalPadding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
            } else {
                titleSize = res.getDimensionPixelSize(R.dimen.video_title_text_normal)
                descriptionSize = res.getDimensionPixelSize(R.dimen.video_description_title_normal)
                horizontalPadding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)
            }

            title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, titleSize)
            description.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, descriptionSize)
            callToActionView.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, descriptionSize)
            videoText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

            measureChildNoPadding(videoText, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.UNSPECIFIED))
        }
    }

    /**
     * There are four arrangements: VAST vertical, VAST not blended, VAST blended, and plain
     * promoted video, which is either vertical or stacked.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val viewWidth = right - left
        val contentLeft = paddingLeft
        val contentRight = viewWidth - paddingRight
        val viewHeight = bottom - top

        if (vast) {
            if (vertical) {
                // Vertical VAST puts the footer at the bottom, above the padding, and lets the
                // video fill the view from the top, so the footer overlays it.
                layoutBottomToTop(vastFooterLayout, viewHeight - paddingBottom, contentLeft, contentRight, Gravity.CENTER_VERTICAL)
                layoutTopToBottom(videoFrame, 0, 0, viewWidth, Gravity.CENTER)
            } else if (!blend) {
                // The video plus footer block is centred vertically, using the video view's
                // measured height.
                val occupiedHeight = videoView.measuredHeight + vastFooterLayout.measuredHeight

                val top = (viewHeight - occupiedHeight) / 2
                layoutTopToBottom(videoFrame, top, 0, viewWidth, Gravity.CENTER)

                // Half the gap between the measured and scaled video height is taken off, so the
                // footer meets the visible video edge. For example, measured 720 and scaled 405
                // give a 157 offset, so the footer top is at top+563.
                val footerTopMargin = (videoView.measuredHeight - videoView.scaledHeight) /2
                layoutTopToBottom(vastFooterLayout, top + videoView.measuredHeight - footerTopMargin, 0, viewWidth, Gravity.CENTER)
            } else {
                // Blended VAST pads the whole item with the item spacing at the sides and the
                // wider spacing at top and bottom.
                val margin = resources.getDimensionPixelSize(R.dimen.item_space)
                val widePadding = resources.getDimensionPixelSize(R.dimen.item_space_more)

                setPadding(margin, widePadding, margin, widePadding)

                vastFooterLayout.setPadding(0, margin, 0, 0)

                var occupiedHeight = videoFrame.measuredHeight + vastFooterLayout.measuredHeight

                if (promotedLabel.visibility != GONE) {
                    occupiedHeight += promotedLabel.measuredHeight //slack for title
                }

                // Centres label, video and footer as one block. Each layoutTopToBottom result is
                // added to the offset so the next child stacks below the previous one.
                var verticalOffset = (viewHeight - occupiedHeight) / 2

                verticalOffset += layoutTopToBottom(promotedLabel, verticalOffset, 0, viewWidth, Gravity.CENTER_VERTICAL)

                verticalOffset += layoutTopToBottom(videoFrame, verticalOffset, 0, viewWidth, Gravity.CENTER)

                layoutTopToBottom(vastFooterLayout, verticalOffset, 0, viewWidth, Gravity.CENTER)
            }
        } else {
            // Plain promoted video always puts the label at the top-left content edge.
            layoutTopToBottom(promotedLabel, 0, contentLeft, contentRight, Gravity.NO_GRAVITY)

            if (vertical) {
                //CTA overlaid at the bottom of the video
                layoutBottomToTop(videoText, viewHeight - resources.getDimensionPixelSize(R.dimen.item_space_extra), contentLeft, contentRight, Gravity.CENTER_VERTICAL)
                // The vertical video starts at the view's top edge, behind the label and the text
                // block.
                layoutTopToBottom(videoFrame, 0, 0, viewWidth, Gravity.CENTER)
            } else {
                //CTA under video
                layoutTopToBottom(videoFrame, promotedLabel.bottom, 0, viewWidth, Gravity.CENTER)
                // The text block follows directly under the video frame's bottom edge.
                layoutTopToBottom(videoText, videoFrame.bottom, contentLeft, contentRight, Gravity.CENTER_VERTICAL)
            }
        }
    }

    /**
     * After inflation, applies the default colors, underlines the CTA and subscribes once to the
     * video view's state events for the view's lifetime.
     */
    public override fun onFinishInflate() {
        super.onFinishInflate()
        applyColors()
        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val stateEvents = videoView.videoStateObservable
        stateEvents.doOnNext { event ->
            event.message?.run {
                when (this) {
                    // On a player error the event is counted, and the poster replaces the video
                    // only if the item has a poster image.
                    FLFlippableVideoView.PlaybackState.Error -> {
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                        if (feedItem!= null && feedItem!!.posterImage != null) {
                            showPosterFallback()
                        }
                    }
                    // Once playback has started, VAST shows its footer and hides the play button;
                    // plain video does the opposite. The spinner is hidden in both cases.
                    FLFlippableVideoView.PlaybackState.Playing,
                    FLFlippableVideoView.PlaybackState.Paused,
                    FLFlippableVideoView.PlaybackState.Stopped -> {
                        if (vast) {
                            vastFooterLayout.visibility = View.VISIBLE
                            playButton.visibility = View.GONE
                        } else {
                            vastFooterLayout.visibility = View.GONE
                            playButton.visibility = View.VISIBLE
                        }
                        progressBar.visibility = View.GONE
                    }
                    // A pending resume position is applied once, as soon as the player is ready.
                    // Values of 0 or -1 are ignored.
                    FLFlippableVideoView.PlaybackState.Prepared -> {
                        if (seekPosition > 0) {
                            videoView.seekTo(seekPosition)
                            seekPosition = -1
                        }
                    }
                    // The spinner shows while the player is preparing.
                    FLFlippableVideoView.PlaybackState.Preparing -> progressBar.visibility = View.VISIBLE
                    else -> {
                    }
                }
            }
        }.subscribe(ErrorLoggingSubscriber<Any>())

    }

    /**
     * vast is decided here, before applyColors and the next measure read it. The VAST footer is
     * INVISIBLE, so it keeps its space until a playback state makes it visible. Plain video labels
     * with the reason text or the default sponsored string.
     */
    override fun bind(sect: Section, item: FeedItem) {
        this.section = sect
        this.feedItem = item
        this.videoInfo = item.videoInfo
        vast = item.VAST != null
        applyColors()
        if (vast) {
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            promotedLabel.text = item.reason?.text ?: context.getString(R.string.sponsored_title)
        }
        feedItem?.let { current ->
            if (vast) {
                // VAST video plays once rather than looping.
                videoView.setLooping(false)
                vastLabel.setTextOrHide(current.reason?.text)
                captionTextView.setTextOrHide(current.caption)
                // cta_text takes precedence over callToActionText, and the button is hidden when
                // both are null.
                vastCallToActionButton.setTextOrHide(current.cta_text ?: current.callToActionText)
                vastCallToActionButton.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        // Stores the current position for a later resume. It then tracks the click
                        // with the VAST click tracking URLs and opens the VAST click URL.
                        seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
                        AdManager.trackAdClick(feedItem?.clickValue, AdUtil.getClickTrackingUrls(feedItem?.VAST), feedItem?.flintAd)
                        AdManager.handleAdClickUrl(getActivity(), section, feedItem?.flintAd, AdUtil.getClickUrl(feedItem?.VAST))
                    }
                })
            } else {
                title.text = current.title
                description.text = current.description
                callToActionView.setTextOrHide(feedItem?.cta_text ?: feedItem?.callToActionText)
            }
        }

        // The view's tag carries the bound item.
        tag = item
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): VideoAdItemView {
        return this
    }

    override fun setActionClickListener(actionViewId: Int, onClickListener: OnClickListener) { }

    override fun isActionActive(actionViewId: Int): Boolean {
        return false
    }

    override fun isHighlighted(): Boolean {
        return false
    }

    /**
     * Defaults to true. setActive treats the view as inactive while another page is current.
     */
    private var isCurrentPage: Boolean = true

    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        this.isCurrentPage = isCurrentPage
    }

    /**
     * Recolors at once. vertical is not recomputed until a measure pass with a new size.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyColors()
    }

    /**
     * Loads the medium poster image and hides the video and spinner. The footer and play button
     * are toggled the same way as for the playback states.
     */
    fun showPosterFallback() {
        ImageManager.createBuilder(context).load(feedItem?.posterImage?.mediumURL).loadIntoMediaView(fallbackImage)
        fallbackImage.visibility = VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (vast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    private fun applyColors() {
        val textColor: Int
        val backgroundColor: Int
        // Blend uses fixed light colors unless the video is vertical. Otherwise the item's own
        // colors apply, falling back to white text on black.
        if (blend && !vertical) {
            textColor = ContextCompat.getColor(context, R.color.text_black)
            backgroundColor = ContextCompat.getColor(context, R.color.background_light)
            title.typeface = FlipboardManager.instance.boldTypeface
        } else {
            // Apply the item's own colors if present
            textColor = feedItem?.textColor?.run { ColorUtils.parseColor(this) } ?: Color.WHITE
            backgroundColor = feedItem?.backgroundColor?.run { ColorUtils.parseColor(this) } ?: Color.BLACK
            title.typeface = FlipboardManager.instance.boldSerifTypeface
        }

        // Apply the overall background color to all the views that make up the item
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * The effective state is the request AND current page. It is forwarded to the timer and
     * returned.
     */
    override fun setActive(activeState: Boolean): Boolean {
        val active = activeState && isCurrentPage
        visibilityHelper.setActive(active)
        if (isActive != active) {
            isActive = active
        }
        return active
    }

    /**
     * On the first VAST start, the ad's own impression URLs and the VAST impression URLs go out in
     * one trackImpression call, but only when the item has an ad object.
     */
    override fun onStarted() {
        if (vast && !impressionsTracked){
            impressionsTracked = true
            val flintAd = feedItem?.flintAd
            if (flintAd != null) {
                val impressionUrls = ArrayList<String>()
                flintAd.impression_tracking_urls?.let { impressionUrls.addAll(it) }
                feedItem?.VAST?.Ad?.Impression?.let { impressionUrls.addAll(it) }
                AdManager.trackImpression(flintAd.impressionValue, AdManager.AdEvent.IMPRESSION, impressionUrls)
            }
        }
        // Each visible period counts how often the ad store emits this exact ad object, compared
        // by identity.
        loopCounter.set(0)
        impressionSubscription = AdManager.adStore.observe().doOnNext { other ->
            if (other === feedItem?.flintAd)
                loopCounter.incrementAndGet()
        }.subscribe()
    }

    /**
     * The loops metric sends loopCount + 1 (for example, 2 completed loops send 3), then resets
     * the view's count. It is sent only while the video view is visible.
     */
    override fun onElapsed(totalWatchedMillis: Long) {
        if (videoInfo?.metric_values?.loops != null && videoView.visibility == View.VISIBLE){
            AdManager.trackAdMetric(videoInfo?.metric_values?.loops, (videoView.loopCount + 1).toLong(), getItem()?.flintAd)
            videoView.resetLoopCount()
        }

        if (vast && videoInfo?.metric_values?.playback_duration != null){
            val watchedTime = videoView.totalWatchedTime
            // Watched time is reported only when it is above 1.
            if (watchedTime > 1){//don't send metrics if totalWatchedTime is very low
                AdManager.trackAdMetric(videoInfo?.metric_values?.playback_duration, watchedTime, getItem()?.flintAd)
            }
        }

        // The viewed metric carries the total watched milliseconds and the loop count, with a
        // count of 0 sent as null.
        feedItem?.getAdMetricValues()?.viewed?.run {
            val count = loopCounter.get()
            AdManager.trackAdMetricWithCount(this, totalWatchedMillis, null, if (count == 0) null else count)
        }
        // Ends the counting subscription; the next onStarted creates a new one.
        impressionSubscription?.unsubscribe()
        impressionSubscription = null
    }
}
