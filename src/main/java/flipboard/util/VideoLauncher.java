/*
 * Routes media links and ads to the right player. openUrl and openItem resolve a URL and pass it
 * to openMedia. openMedia picks the YouTube path, an in-app H.264 player, or a generic view
 * intent. The play methods start the video activity directly for ads with impression metrics. Each
 * in-app player launch uses request code 101.
 */
package flipboard.util;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VideoActivity;
import flipboard.activities.YouTubePlayerActivity;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.Section;

public final class VideoLauncher {
	/**
	 * Opens the given media URL in a suitable player or viewer.
	 */
	public static void openUrl(final FlipboardActivity activity, String sid, String videoUrl, String referringUrl) {
		// No feed item is given, so the choice of player rests on the URL alone, and usage logging
		// is off.
		openMedia(activity, sid, null, videoUrl, null, referringUrl, false);
	}

	public static void openItem(final FlipboardActivity activity, String sid, FeedItem item, String referringUrl, String navFrom, boolean logUsage) {
		String mediaUrl;
		// A dedicated video site URL wins over the item's source URL.
		if (item.getVideoSiteURL() != null) {
			mediaUrl = item.getVideoSiteURL();
		} else {
			mediaUrl = item.getSourceURL();
		}
		openMedia(activity, sid, item, mediaUrl, referringUrl, navFrom, logUsage);
	}

	private static void openMedia(final FlipboardActivity activity, String sid, final FeedItem item, String mediaUrl, String referringUrl, String navFrom, boolean logUsage) {
		Uri uri = Uri.parse(mediaUrl);
		boolean isYouTubeVideo = (item != null && item.getService() != null && item.getService().equals("youtube"))
				|| (mediaUrl != null && Uri.parse(mediaUrl).getHost() != null && Uri.parse(mediaUrl).getHost().contains("youtube.com"));

		if (isYouTubeVideo) {
			final String videoId = uri.getQueryParameter("v");
			// Links without a "v" parameter, such as a bare channel page, launch nothing.
			if (videoId != null) {
				switch (YouTubeSupport.getYouTubeMode()) {
				case YouTubeSupport.EXTERNAL: {
					try {
						// Hands the id to the installed YouTube app; if no app takes the
						// vnd.youtube scheme, the error is only printed and the fade transition
						// still runs.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
				case YouTubeSupport.DROID_PLAYER: {
					final Intent intent = new Intent(activity, YouTubePlayerActivity.class);
					intent.putExtra("youtube_video_id", videoId);
					intent.putExtra("sid", sid);
					if (item != null) {
						intent.putExtra("extra_current_item", item.getIdString());
					}
					intent.putExtra("flipboard_nav_from", navFrom);
					intent.putExtra("log_usage", logUsage);
					// The launched-by flag is forwarded only for preselected items.
					if (item != null && item.getPreselected()) {
						intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard);
					}
					YouTubeSupport.log.debug("starting youtube player activity");
					activity.startActivityForResult(intent, 101);
					break;
				}
				default: {
					// Mode NONE opens the original link with whatever app handles it.
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
					break;
				}
				}
				activity.overridePendingTransition(R.anim.fade_in, 0);
			}
		} else if ((item != null && item.getH264URL() != null) || (mediaUrl != null && mediaUrl.endsWith(".mp4"))) {
			if (mediaUrl != null && mediaUrl.contains("player.vimeo.com")) {
				int i = mediaUrl.indexOf("video/");
				if (i != -1) {
					mediaUrl = mediaUrl.substring(i + "video/".length());
					i = mediaUrl.indexOf('?');
					mediaUrl = "http://vimeo.com/" + (i != -1 ? mediaUrl.substring(0, i) : mediaUrl);
				}
			}

			String videoURL = mediaUrl;
			// An item's H.264 URL replaces mediaUrl, including any Vimeo rewrite above.
			if (item != null && item.getH264URL() != null) {
				videoURL = item.getH264URL();
			}
			Intent intent = new Intent(activity, VideoActivity.class);
			intent.putExtra("video_url", videoURL);
			intent.putExtra("extra_section_id", sid);
			if (item != null) {
				intent.putExtra("video_item_id", item.getIdString());
			}
			intent.putExtra("article_url", referringUrl);
			intent.putExtra("video_type", "type_h264");
			intent.putExtra("flipboard_nav_from", navFrom);
			intent.putExtra("log_usage", logUsage);
			activity.startActivityForResult(intent, 101);
		} else {
			// Anything neither YouTube nor direct video goes to an outside viewer.
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}

	/**
	 * Unpacks the ad's video info into playVideo; no item id or nav source is attached.
	 */
	public static void playAdVideo(Context context, Ad.VideoInfo videoInfo, Section section) {
		VideoLauncher.playVideo(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section);
	}

	public static void playVideo(Context context, String videoUrl, AdMetricValues metricValues, boolean isVerticalVideo, Section section) {
		Intent intent = new Intent(context, VideoActivity.class);
		intent.putExtra("video_url", videoUrl);
		intent.putExtra("impressionValues", metricValues);
		intent.putExtra("extra_is_portrait", isVerticalVideo);
		if (section != null) {
			intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
		}
		context.startActivity(intent);
	}

	/**
	 * Resumes a VAST ad video: the seek position and the fired-impression flags go to the player
	 * so it continues where it was. The player's result is delivered to listener. item must be
	 * non-null because its id is read.
	 */
	public static void playVideoWithTransition(FlipboardActivity activity, FlipboardActivity.ActivityResultListener listener, View fromView, final FeedItem item, String videoUrl, AdMetricValues metricValues, boolean isVerticalVideo, int vastSeekTo, final boolean[] vastFiredImpressions, Section section) {
		Intent intent = new Intent(activity, VideoActivity.class);
		intent.putExtra("video_url", videoUrl);
		intent.putExtra("impressionValues", metricValues);
		intent.putExtra("vast_seek_to", vastSeekTo);
		intent.putExtra("video_fired_imp", vastFiredImpressions);
		intent.putExtra("extra_is_portrait", isVerticalVideo);
		intent.putExtra("video_item_id", item.getId());
		if (section != null) {
			intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
		}

		// The player grows out of fromView's full bounds.
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(fromView, 0, 0, fromView.getWidth(), fromView.getHeight());
		activity.startActivityForResultWithListener(intent, 101, listener, options.toBundle());
	}
}
