// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeApiServiceUtil
// (YouTubeAndroidPlayerApi.jar), which no registry serves. The player service (part of the YouTube
// app) is a device service this build can't bind to: it is reported missing.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        // The context is ignored, where the real check looks at the installed YouTube app.
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
