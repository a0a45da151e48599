/*
 * Plays a single YouTube video inside a section item screen built on SectionActivity2. onCreate
 * checks the intent, takes the video id from the youtube_video_id extra and adds the fragment from
 * YouTubeSupport.createClient to the video container. The player then reports to the
 * initialization listener methods, and on success the activity keeps the player and loads the
 * video. Fullscreen changes toggle the toolbar and the window's fullscreen mode, onPause and
 * onResume pause and restart playback, and onDestroy releases the player. finish reports active
 * time to SectionViewTracker before returning a result.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionItemState;
import flipboard.gui.section.SectionViewTracker;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FlipLog;
import flipboard.util.YouTubeSupport;

public class YouTubePlayerActivity extends SectionActivity2 implements com.google.android.youtube.player.YouTubePlayer.OnInitializedListener, com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener {
    private static FlipLog log = YouTubeSupport.log;

    /**
     * Holds the last value reported to onFullscreen; onVideoStarted applies it to the window
     * again.
     */
    boolean fullscreen = false;
    private com.google.android.youtube.player.YouTubePlayer player;
    // Set when onPause paused a playing video, so onResume plays it on.
    private boolean resumePlayback;
    private FLToolbar toolbar;
    private String videoId;
    private com.google.android.youtube.player.YouTubePlayerSupportFragment playerFragment;
    private Dialog errorDialog;
    /**
     * The distance between the first two touch points when the second finger landed. A value of 0
     * means no pinch is being tracked.
     */
    private double pinchStartDistance;
    /**
     * The latest distance between the first two touch points, updated on every event that has at
     * least two pointers.
     */
    private double pinchDistance;
    /**
     * Taken from the log_usage extra. When true, entry is logged in onCreate and the view is
     * logged in onDestroy.
     */
    private boolean logUsage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.YouTubePlayerActivity");
        super.onCreate(savedInstanceState);
        log.debug("creating YouTubePlayerActivity", new Object[0]);
        // With neither a current item nor intent extras there is nothing to play, so the activity
        // finishes without building any views.
        if (this.currentItem != null || getIntent().getExtras() != null) {
            this.bottomSheetEnabled = true;
            setContentView(R.layout.youtube_player);
            this.toolbar = (FLToolbar) findViewById(R.id.toolbar);
            this.toolbar = getToolbar();
            if (this.toolbar != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // The second setNavigation argument is the negation of
                    // launched_by_flipboard_activity, which counts as true when the extra is
                    // absent.
                    this.toolbar.setNavigation(true, !extras.getBoolean("launched_by_flipboard_activity", true), null);
                }
                Menu menu = this.toolbar.getMenu();
                // Social actions and the item menu are set up only for a current item. A bare
                // video id gets a toolbar without them.
                if (this.currentItem != null) {
                    FeedItem primaryItem = this.currentItem.getPrimaryItem();
                    this.toolbar.setUpSocialActions(this.section, primaryItem, true, this.currentItem, "detail");
                    populateFeedItemMenu(this.toolbar, primaryItem.findOriginal(), this.section, this);
                    super.onCreateOptionsMenu(menu);
                }
            }
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("youtube_video_id")) {
                this.videoId = extras.getString("youtube_video_id");
            }
            if (this.videoId != null) {
                // Cuts the id at the first character with code 63, keeping only the part before
                // it. An id without that character is kept whole.
                int queryStart = this.videoId.indexOf(63);
                if (queryStart >= 0) {
                    this.videoId = this.videoId.substring(0, queryStart);
                }
            }
            if (this.videoId == null && this.currentItem == null) {
                finish();
            }
            if (this.playerFragment == null) {
                this.playerFragment = YouTubeSupport.createClient(this);
            }
            if (extras != null) {
                String navFrom = extras.getString("flipboard_nav_from");
                this.logUsage = extras.getBoolean("log_usage", false);
                if (this.logUsage) {
                    DetailActivity.logItemEntered(this.currentItem, this.section, navFrom);
                }
            }
            // The fragment is added once the toolbar and logging are set up. commit schedules the
            // transaction rather than running it at once.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.video_container, this.playerFragment);
            transaction.commit();
            return;
        }
        finish();
    }

    @Override
    public final void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult errorReason) {
        // A recoverable error shows the player library's error dialog with request code 1, unless
        // one is already showing; onActivityResult handles that code. Any other error shows a long
        // toast with the reason filled into the error_player string.
        if (errorReason.isUserRecoverableError()) {
            if (this.errorDialog == null || !this.errorDialog.isShowing()) {
                this.errorDialog = errorReason.getErrorDialog(this, 1);
                this.errorDialog.show();
                return;
            }
            return;
        }
        Toast.makeText(this, String.format(getString(R.string.error_player), errorReason.toString()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the recovery flow the dialog is cleared and the fragment is initialized again with
        // this activity as listener. onInitializationSuccess or onInitializationFailure then runs
        // anew.
        if (requestCode == 1) {
            FlipLog.MAIN.debug("recovery", new Object[0]);
            if (this.errorDialog != null && this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
            this.errorDialog = null;
            if (this.playerFragment != null) {
                this.playerFragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved.
    }

    @Override
    public final void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        player.addFullscreenControlFlag(8);
        player.addFullscreenControlFlag(4);
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(new com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public final void onVideoStarted() {
                if (YouTubePlayerActivity.this.fullscreen) {
                    ScreenUtil.enterFullscreen(YouTubePlayerActivity.this);
                } else {
                    ScreenUtil.exitFullscreen(YouTubePlayerActivity.this);
                }
            }

            // Only the start of playback re-applies the fullscreen state; the other player states
            // need nothing here.
            @Override
            public final void onLoading() {
            }

            @Override
            public final void onLoaded(String videoId) {
            }

            @Override
            public final void onAdStarted() {
            }

            @Override
            public final void onVideoEnded() {
            }

            @Override
            public final void onError(com.google.android.youtube.player.YouTubePlayer.ErrorReason errorReason) {
            }
        });
        // A restored player already holds its video, so the video is loaded only on a fresh
        // initialization.
        if (!wasRestored) {
            player.loadVideo(this.videoId);
        }
    }

    @Override
    public final void onFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // The toolbar is hidden before the window enters fullscreen and shown only after it
        // leaves. toolbar is null when getToolbar found none.
        if (fullscreen) {
            if (this.toolbar != null) {
                ScreenUtil.setVisibilityAnimated(this.toolbar, View.GONE);
            }
            ScreenUtil.enterFullscreen(this);
        } else {
            ScreenUtil.exitFullscreen(this);
            if (this.toolbar != null) {
                ScreenUtil.setVisibilityAnimated(this.toolbar, View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        try {
            // resumePlayback is set only when a video was actually playing, so a video the user
            // paused stays paused after onResume. An IllegalStateException from the player is
            // logged, and super.onPause still runs.
            if (this.player != null && this.player.isPlaying()) {
                this.resumePlayback = true;
                this.player.pause();
            }
        } catch (IllegalStateException e) {
            FlipLog.MAIN.errorThrowable(e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing the player and setting it to null makes the later pause and resume checks skip
        // it.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        if (this.logUsage) {
            DetailActivity.logItemViewed(this.currentItem, this.section, false, 1, 1, this.activeTime, null);
        }
        super.onDestroy();
    }

    @Override
    protected final void onBackNavigated() {
        overridePendingTransition(0, R.anim.fade_out);
    }

    // On tablets, pinching two fingers together closes the player.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (FlipboardManager.getInstance().isTablet()) {
            int action = event.getAction();
            if (event.getPointerCount() >= 2) {
                float dx = Math.abs(event.getX(0) - event.getX(1));
                float dy = Math.abs(event.getY(0) - event.getY(1));
                double dxSquared = Math.pow(dx, 2.0);
                // The straight-line distance between the first two pointers: dx 30 and dy 40 give
                // 50.
                this.pinchDistance = Math.sqrt(Math.pow(dy, 2.0) + dxSquared);
            }
            // The distance at the moment a second finger lands becomes the pinch start.
            if (event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                this.pinchStartDistance = this.pinchDistance;
            }
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                // Lifting a finger closes the player when the end distance is at most 1.1 times
                // the start. From a start of 200 the limit is 220, so end distances of 150 or 215
                // close it, while 250 only resets the start to 0.
                if (this.pinchStartDistance > 0.0 && this.pinchDistance <= this.pinchStartDistance * 1.1) {
                    finish();
                    return handled;
                }
                this.pinchStartDistance = 0.0;
            }
            // Events with more than one pointer are kept from the player and reported as
            // unhandled. An IllegalArgumentException from normal dispatch is logged and also
            // reported as unhandled.
            if (event.getPointerCount() > 1) {
                handled = false;
            } else {
                try {
                    handled = super.dispatchTouchEvent(event);
                } catch (IllegalArgumentException e) {
                    FlipLog.MAIN.errorThrowable(e);
                    handled = false;
                }
            }
        } else {
            handled = super.dispatchTouchEvent(event);
        }
        return handled;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        long activeTime = this.activeTime;
        // Adds the time since the last resume, when one is recorded. For example, 5000 ms stored
        // plus 2000 ms since resume emits 7000.
        if (this.resumeTime > 0L) {
            activeTime += System.currentTimeMillis() - this.resumeTime;
        }
        if (this.section != null) {
            SectionViewTracker.trackers.emit(new SectionItemState(this.section, activeTime));
        }
        // The result intent carries a flip count of 1, returned with result code 3.
        intent.putExtra("usage_intent_extra_flipcount", 1);
        setResult(3, intent);
        super.finish();
    }

    @Override
    public final String getScreenName() {
        return "item_youtube";
    }

    public final View getContentView() {
        return getContentContainer().findViewById(R.id.video_container);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.YouTubePlayerActivity");
        super.onResume();
        try {
            if (this.resumePlayback && this.player != null) {
                this.player.play();
            }
        } catch (IllegalStateException e) {
            FlipLog.MAIN.errorThrowable(e);
        }
        // Cleared after every resume, even when play throws, so the flag applies only to the pause
        // just before it.
        this.resumePlayback = false;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.YouTubePlayerActivity");
        super.onStart();
    }
}
