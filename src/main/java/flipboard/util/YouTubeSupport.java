/*
 * Decides how YouTube videos are played and builds the embedded player fragment. getYouTubeMode
 * asks the YouTube API service once: DROID_PLAYER when it is available, otherwise EXTERNAL when
 * the YouTube app package is installed, otherwise NONE. The answer is cached for the process.
 */
package flipboard.util;

import android.content.pm.PackageManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.service.FlipboardManager;

public final class YouTubeSupport {
	public static final int NONE = 0;
	public static final int EXTERNAL = 1;
	public static final int DROID_PLAYER = 2;

	public static final FlipLog log = FlipLog.getLogger("youtube");

	/**
	 * -1 marks the mode as not yet computed; once set it is never recomputed, even if the YouTube
	 * app is installed later.
	 */
	private static int cachedMode = -1;

	public static int getYouTubeMode() {
		if (cachedMode == -1) {
			YouTubeInitializationResult playerSupport = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(FlipboardManager.getInstance().appContext);
			switch(playerSupport) {
				case SUCCESS:
					cachedMode = DROID_PLAYER;
					break;
				default:
					PackageManager pm = FlipboardManager.getInstance().appContext.getPackageManager();
					boolean youTubeInstalled = false;
					try {
						// A NameNotFoundException here means the package is absent, leaving
						// youTubeInstalled false.
						pm.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
						youTubeInstalled = true;
					} catch (PackageManager.NameNotFoundException e) {
					}
					cachedMode = youTubeInstalled ? EXTERNAL : NONE;
			}
		}
		return cachedMode;
	}

	/**
	 * Creates a YouTube player and initializes it with the developer key.
	 */
	public static YouTubePlayerSupportFragment createClient(YouTubePlayer.OnInitializedListener listener) {
		YouTubePlayerSupportFragment player = YouTubePlayerSupportFragment.newInstance();
		player.initialize("YOUR_YOUTUBE_API_KEY", listener);
		return player;
	}
}
