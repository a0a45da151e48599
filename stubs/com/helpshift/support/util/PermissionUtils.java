// Stand-in for the help-centre SDK's PermissionUtils (the SDK is not served by any registry),
// written from AttachmentFragment: asks for a permission (explained on a snackbar when the system
// says so) and opens the app's system settings.
package com.helpshift.support.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import com.helpshift.R;

public final class PermissionUtils {
    /** The snackbar shown to explain the request, or null when the system asks at once. */
    public static Snackbar requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode, View view) {
        if (fragment.shouldShowRequestPermissionRationale(permissions[0])) {
            Snackbar snackbar = Snackbar.make(view, R.string.hs__permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.hs__permission_grant, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    });
            snackbar.show();
            return snackbar;
        }
        fragment.requestPermissions(permissions, requestCode);
        return null;
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
