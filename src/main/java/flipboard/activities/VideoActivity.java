/*
 * Builds its whole view in code: a black frame with a centred VideoView and a MediaController
 * anchored to it. The start position flows from the intent or the saved state into the field
 * position, which onPrepared seeks to. onPause refreshes that field from the player and
 * onSaveInstanceState stores it, so a recreated screen resumes there. Completion finishes the
 * screen, including the completion reported after an error.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one video stream (extra video_url) full screen with the standard media controls. A
 * portrait video (extra_is_portrait) keeps the screen in portrait; vast_seek_to is the position in
 * ms to start at. The screen closes when the video ends or fails.
 */
public class VideoActivity extends FlipboardActivity {

    /**
     * Stays null when onCreate finishes early for a missing URL, which is why onPause and
     * onDestroy check it.
     */
    private VideoView videoView;
    /** Where playback starts, or resumes after the screen was paused, in ms. */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra("video_url");
        if (videoUrl == null) {
            finish();
            return;
        }
        if (intent.getBooleanExtra("extra_is_portrait", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Saved state wins over the intent, so a recreated screen continues from the position
        // taken in onPause instead of the intent's start offset; both fall back to 0, meaning the
        // beginning.
        position = savedInstanceState != null ? savedInstanceState.getInt("video_position") : intent.getIntExtra("vast_seek_to", 0);

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        // Wrap-content lets the video view size itself to the video's aspect ratio, with the black
        // frame filling the rest of the screen.
        container.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(container);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Zero means play from the beginning, so no seek is issued then.
                if (position > 0) {
                    videoView.seekTo(position);
                }
                videoView.start();
            }
        });
        // After an error the video view shows its own message and then reports completion.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        // The listeners are set before the URI because setting it starts preparing the stream.
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("video_position", position);
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "video";
    }
}
