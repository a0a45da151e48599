/*
 * Decides whether feed videos may autoplay and which player path a feed item's video uses.
 * isAutoplayEnabled combines network manager state with a stored preference, getVideoType picks a
 * VideoType from the item's URLs and embed data, and getVideoTypeName maps each type to a fixed
 * label string.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager

object AutoPlayPolicy {
    var AUTOPLAY_PREF_KEY: String = "pref_key_autoplay_video_in_feeds"
    var autoplayDefault: Boolean = true

    @JvmStatic
    fun isAutoplayEnabled(): Boolean {
        // True only when mobile data is not on-demand, the connection is not an enabled non-Wi-Fi
        // network set to on-demand video only, and the preference (default true) is on; any one
        // failing check disables autoplay.
        return (!FlipboardManager.instance.networkManager.isOndemandMobile()
                && !(FlipboardManager.instance.networkManager.isEnabled() && !FlipboardManager.instance.networkManager.isWifi() &&
                NetworkManager.ONDEMAND_VIDEO_ONLY_MODE == FlipboardManager.instance.networkManager.mobileDataSetting)
                && FlipboardManager.instance.preferences.getBoolean(AUTOPLAY_PREF_KEY, autoplayDefault))
    }

    /**
     * Checks run in priority order: embed HTML, then H.264, then a youtube.com URL by YouTube
     * mode, then plain webview. Example: no embed HTML, no h264URL and a URL ending in .mp4 gives
     * NATIVE. Throws if both videoSiteURL and sourceURL are null.
     */
    fun getVideoType(item: FeedItem): VideoType {
        val videoType: VideoType
        val url = item.videoSiteURL ?: item.sourceURL!!
        val format = if (null != item.h264URL || url.endsWith(".mp4")) "h264" else "video"
        if (null != item.videoEmbedHTML) {
            videoType = VideoType.EMBEDDED_WEBVIEW
        } else if ("h264" == format) {
            videoType = VideoType.NATIVE
        } else {
            if (url.contains("youtube.com")) {
                videoType = when (YouTubeSupport.getYouTubeMode()) {
                    YouTubeSupport.EXTERNAL -> VideoType.YOUTUBE_APP
                    YouTubeSupport.DROID_PLAYER -> VideoType.YOUTUBE_API
                    else -> VideoType.YOUTUBE_WEBVIEW
                }
            } else {
                videoType = VideoType.WEBVIEW
            }
        }
        return videoType
    }

    fun getVideoTypeName(videoType: VideoType): String {
        when (videoType) {
            VideoType.EMBEDDED_WEBVIEW -> return "embedded_webview"
            VideoType.NATIVE -> return "native"
            VideoType.YOUTUBE_API -> return "youtubeApi"
            VideoType.YOUTUBE_APP -> return "youtubeApp"
            VideoType.YOUTUBE_WEBVIEW -> return "youtubeWebview"
            VideoType.WEBVIEW -> return "webview"
            else -> return "unknown"
        }
    }

    enum class VideoType { EMBEDDED_WEBVIEW, NATIVE, YOUTUBE_API, YOUTUBE_APP, YOUTUBE_WEBVIEW, WEBVIEW }
}
