// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (play-services-base),
// which no registry here serves. The error dialog tells the user that Google Play services are
// not available; there is nothing to install or update from here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Returns null for SUCCESS (nothing to report), else a dialog explaining the error.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // The requestCode is ignored: this dialog only closes, while the real dialog's button
        // starts an install or update activity for a result under that code.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
