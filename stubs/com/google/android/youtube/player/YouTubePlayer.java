// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer
// (YouTubeAndroidPlayerApi.jar), which no registry serves. The stand-in provider never
// initializes a player (the service is missing), so no implementation is handed out.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void release();

    void loadVideo(String videoId);

    void pause();

    void play();

    boolean isPlaying();

    void addFullscreenControlFlag(int controlFlag);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason errorReason);
    }

    /**
     * Empty here; the real enum lists reasons such as NETWORK_ERROR.
     */
    enum ErrorReason {
    }
}
