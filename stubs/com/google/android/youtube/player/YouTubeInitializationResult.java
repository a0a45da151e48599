// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeInitializationResult
// (YouTubeAndroidPlayerApi.jar), which no registry serves. The stand-in player service is always
// missing (SERVICE_MISSING), and nothing the user does here can bring it back.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    /**
     * False: the player service of this build can't be installed or updated by the user.
     */
    public boolean isUserRecoverableError() {
        // The real API counts SERVICE_MISSING as recoverable.
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // A notice only; the real dialog offers to install YouTube.
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube player is not available (" + name() + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
