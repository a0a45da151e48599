/*
 * Device helpers. Screen, activity, keyboard, link, file and parent lookups pass straight to
 * ScreenUtil; locale, visibility and free-space checks are computed here.
 */
package flipboard.toolbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.StatFs;
import android.view.View;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers around the device: screen, locale, storage, views. Screen and view helpers shared
 * with {@link ScreenUtil} are its.
 */
public final class AndroidUtil {

    private AndroidUtil() {
    }

    public static int getScreenWidth() {
        return ScreenUtil.getScreenWidth();
    }

    public static int getScreenHeight() {
        return ScreenUtil.getScreenHeight();
    }

    public static Activity getActivity(Context context) {
        return ScreenUtil.findActivity(context);
    }

    public static void hideKeyboard(Activity activity) {
        ScreenUtil.hideKeyboard(activity);
    }

    public static Set<String> extractLinks(String text, int minLength) {
        return ScreenUtil.findUrls(text, minLength);
    }

    public static File getFile(Activity activity, String dirName, String name) {
        return ScreenUtil.createCacheFile(activity, dirName, name);
    }

    public static <T> T findParent(View view, Class<T> type) {
        return ScreenUtil.findParentOfType(view, type);
    }

    /** Whether the device's language setting is US English. */
    public static boolean isUsLocale() {
        // An exact match with en_US. A default locale with another country, or with a script or
        // variant, gives false.
        return Locale.US.equals(Locale.getDefault());
    }

    /** Whether any part of the view is on screen. */
    public static boolean isViewVisible(View view) {
        // isShown requires the view and all its ancestors to be visible and attached;
        // getGlobalVisibleRect is false when the view is clipped away entirely.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The bytes free for the app on the storage holding the directory. */
    public static long getFreeSpace(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // getAvailableBytes counts only the blocks available to apps, not blocks the system keeps
        // reserved.
        return stat.getAvailableBytes();
    }
}
