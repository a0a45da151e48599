// Stand-in for the help-centre SDK's PermissionChecker (the SDK is not served by any registry),
// written from AttachmentFragment.
package com.helpshift.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
