/*
 * Wraps a MediaPlayerControl in a horizontal bar with a play/pause button, a seek bar and
 * remaining-time text. show() fades the bar in, starts a 100 ms ticker that refreshes the seek bar
 * and time, and schedules hide() after a timeout; hide() stops the ticker and fades out.
 * seekListener pauses the ticker during drags and seeks the player, and the play button toggles
 * playback before calling show() again. The ticker is a single Rx subscription that startUpdating
 * replaces and stopUpdating clears, including on detach.
 */
package flipboard.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Playback controls for a video: play/pause button, seek bar and remaining time.
 */
public class MediaController(context: Context, val mediaPlayerController: MediaController.MediaPlayerControl): LinearLayout(context) {

    /**
     * Millisecond-based units; player positions and durations are divided by SEC to get whole
     * seconds.
     */
    val MSEC = 1L
    val SEC = 1000L * MSEC
    val MIN = SEC * 60
    val HOUR = MIN * 60

    public interface MediaPlayerControl {
        fun start()
        fun seekTo(position: Int)
        fun pause()
        fun restart()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun isPlaying(): Boolean
        fun getBufferPercentage(): Int
    }
    /**
     * Milliseconds before show() hides the bar, and the fade length in both directions.
     */
    val defaultTimeout = 3000L
    val animationTime = 300L
    public val playButton: ImageButton
    private val timeView: TextView
    public val seekBar: SeekBar
    /**
     * Kept as a single instance so removeCallbacks can cancel a pending hide.
     */
    private val hideRunnable = Runnable(this::hide)
    private var subscription : Subscription? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        timeView = findViewById<View>(R.id.media_controller_time) as TextView
        seekBar = findViewById<View>(R.id.media_controller_seek_bar) as SeekBar
        playButton = findViewById<View>(R.id.media_controller_play) as ImageButton
        orientation = LinearLayout.HORIZONTAL
        // Starts hidden; show() makes it visible only once the fade-in ends.
        visibility = View.GONE
    }

    override fun onDetachedFromWindow() {
        // Stops the ticker so it does not keep updating a detached view.
        stopUpdating()
        super.onDetachedFromWindow()
    }

    public fun show() {
        updatePlayButton()
        startUpdating()
        animate()
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(animationTime)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // isShowing stays false until this runs, so a hide() during the fade-in
                        // does nothing.
                        visibility = View.VISIBLE
                    }
                })
        // Cancelling the earlier hide first means the bar hides defaultTimeout after the last
        // show() call, not the first.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, defaultTimeout)
    }

    public val isShowing: Boolean
        get() = visibility == View.VISIBLE

    public fun hide() {
        if (isShowing) {
            try {
                stopUpdating()
                animate()
                        .alpha(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(animationTime)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                visibility = View.INVISIBLE
                            }
                        })
            } catch (ex: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }
    val seekListener = object : SeekBar.OnSeekBarChangeListener {
        private var lastProgress = 0

        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            stopUpdating()
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Maps bar progress to a player position: with max 1000, progress 250 and a 120000
                // ms duration, this seeks to 30000.
                val newPosition = (mediaPlayerController.getDuration() * progress) / seekBar.max
                mediaPlayerController.seekTo(newPosition)
            }
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Dragging back past where the drag started calls restart() before updates resume.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.restart()
            }
            lastProgress = seekBar.progress
            updateTime()
            updatePlayButton()
            startUpdating()
        }
    }

    class PlayClickListener(val controller: MediaController): OnClickListener {
        override public fun onClick(view: View) {
            val mediaPlayerController = controller.mediaPlayerController
            if (mediaPlayerController.isPlaying()) {
                controller.stopUpdating()
                mediaPlayerController.pause()
            } else {
                controller.startUpdating()
                mediaPlayerController.start()
            }
            controller.updatePlayButton()
            controller.show()
        }
    }

    public fun updatePlayButton() {
        playButton.setImageResource(if (mediaPlayerController.isPlaying())
            R.drawable.ic_vast_pause
        else
            R.drawable.ic_vast_play)
    }

    private fun startUpdating() {
        // Clearing first keeps at most one ticker alive even if show() is called repeatedly.
        stopUpdating()
        subscription = Observable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateTime()
                })
    }

    private fun stopUpdating() {
        subscription?.let {
            it.unsubscribe()
            subscription = null
        }
    }

    private fun updateTime() {
        val mediaPlayer = mediaPlayerController
        if (mediaPlayer.isPlaying()) {
            val currentPosition = mediaPlayer.getCurrentPosition()
            val duration = mediaPlayer.getDuration()
            // Skips the update unless the buffered share reaches the played share: at 30000 of
            // 120000 ms, the buffer must be at least 25 percent.
            if (duration > 0 && mediaPlayer.getBufferPercentage() >= currentPosition * 100 / duration) {
                // update the seek bar
                if (duration > 0) {
                    seekBar.setProgress(currentPosition * seekBar.max / duration)
                }
                seekBar.setSecondaryProgress(mediaPlayer.getBufferPercentage() * seekBar.max / 100)
                // At a 125000 ms duration and 5000 ms position, 120 seconds are left: 0 seconds, 2
                // minutes and 0 hours, shown as "-02:00". An hour or more adds the hours field.
                var totalSeconds = (duration - currentPosition) / SEC
                val seconds = totalSeconds % 60
                totalSeconds /= 60;
                val minutes = totalSeconds % 60
                val hours = totalSeconds / 60;
                var timeString: String = if (hours > 0)
                        Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
                    else
                        Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
                // Prefix '-' to show this is the time remaining
                if (duration - currentPosition > 0) {
                    timeString = "-" + timeString
                }
                timeView.setText(timeString)
            }
        }
    }
}
