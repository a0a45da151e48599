/*
 * Shows a storyboard item either as a looping, muted, cropped video on black, or as its preview
 * image when autoplay is off or there is no customizer video URL. bind decides which of the two
 * children is visible. The carousel and activation callbacks then drive playback only while the
 * video child is the visible one. bind must run before getItem, because item is lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.section.CarouselActivatable
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.activation.Activatable
import flipboard.util.AutoPlayPolicy
import flipboard.util.ImageManager

/**
 * A video item of a storyboard whose customizer gives a video clip: the clip fills the view and
 * loops, muted, while its carousel page is the active one. The item's image stands in while
 * autoplay is off.
 */
class StoryboardVideoItemView(context: Context) : FrameLayout(context), SectionItemView, CarouselActivatable, Activatable {

    private lateinit var item: FeedItem
    private val previewImageView = FLMediaView(context)
    private val videoView = FLFlippableVideoView(context)
    /**
     * Read on every use, so a change in the autoplay policy takes effect at the next bind.
     */
    private val allowAutoPlay: Boolean
        get() = AutoPlayPolicy.isAutoplayEnabled()

    init {
        setBackgroundColor(Color.BLACK)
        addView(previewImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoView.setCropToFit(true)
        videoView.setLooping(true)
        videoView.setMuted(true)
        videoView.setMuteButtonVisible(false)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        val previewImage = item.getAvailableImage()
        // The preview is loaded whenever its URL is valid, even when the video will hide it.
        if (previewImage != null && previewImage.hasValidUrl()) {
            ImageManager.createBuilder(context)
                .load(previewImage)
                .loadIntoMediaView(previewImageView)
        }
        val videoUrl = item.getCustomizerVideoUrl()
        // The visibility set here is the flag that setCarouselPageActive and setActive check
        // later.
        if (allowAutoPlay && videoUrl != null) {
            videoView.visibility = View.VISIBLE
            previewImageView.visibility = View.GONE
            videoView.setVideoUrl(videoUrl)
        } else {
            videoView.visibility = View.GONE
            previewImageView.visibility = View.VISIBLE
        }
        tag = item
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): View {
        return this
    }

    /** The clip has no action bar, so no action has a view. */
    override fun getActionView(action: Int): View? {
        return null
    }

    override fun setActionClickListener(action: Int, clickListener: View.OnClickListener) {
        // getActionView always returns null here, so no listener is ever attached.
        getActionView(action)?.setOnClickListener(clickListener)
    }

    override fun isActionActive(action: Int): Boolean {
        return false
    }

    override fun isHighlighted(): Boolean {
        return false
    }

    override fun setCarouselPageActive(active: Boolean) {
        // The page state is always passed on. Play and pause happen only while the video is
        // showing.
        videoView.setPageActive(active)
        if (videoView.visibility == View.VISIBLE) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    override fun setActive(active: Boolean): Boolean {
        // Deactivation pauses the video, but activation starts nothing; playback waits for the
        // carousel page to become active. The requested state is returned unchanged.
        if (!active && videoView.visibility == View.VISIBLE) {
            videoView.pause()
        }
        return active
    }
}
