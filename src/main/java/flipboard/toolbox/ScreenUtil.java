/*
 * A grab bag of static helpers for Android UI code: screen and display sizes, dp conversion, color
 * blending, paint flags, view state, touch and location math, activity lookup, the soft keyboard,
 * intents and packages, cache files, the build date, the user agent, link extraction and
 * main-thread posting. Many methods are plain aliases that call a single implementation, so
 * changing that implementation changes every alias. The shared main-thread handler backs
 * runOnMainThread and postDelayed.
 */
package flipboard.toolbox;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers around the screen, views, text paint, keyboard, intents and the main thread.
 * Screen sizes without a context are the device's (system resources).
 */
public final class ScreenUtil {

    /** Set by the app in debug builds: problems are then printed instead of dropped. */
    public static boolean debugEnabled;

    /** The main thread's handler. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** The device's display metrics. */
    public static final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    /**
     * The log tag for the warnings written here.
     */
    private static final String TRACE_TAG = "trace";

    private ScreenUtil() {
    }

    // ---- screen

    public static int getScreenWidth() {
        // System resources give the whole device's metrics, not those of a particular context; the
        // overloads that take a Context read that context's own resources.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * screenWidth, getWidth, getHeight, getDisplayWidth and getDisplayHeight without arguments all
     * read the same system metrics.
     */
    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int getWidth() {
        return getScreenWidth();
    }

    public static int getHeight() {
        return getScreenHeight();
    }

    public static int getDisplayWidth() {
        return getScreenWidth();
    }

    public static int getDisplayHeight() {
        return getScreenHeight();
    }

    /** The full size of the activity's display, including system decorations. */
    public static int getDisplayWidth(Activity activity) {
        return realDisplayMetrics(activity).widthPixels;
    }

    public static int getDisplayHeight(Activity activity) {
        return realDisplayMetrics(activity).heightPixels;
    }

    /**
     * getRealMetrics fills a new object on each call, including the area covered by the status and
     * navigation bars.
     */
    private static DisplayMetrics realDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(metrics);
        return metrics;
    }

    public static boolean isTablet() {
        // Based on the smallest width in dp, so the answer does not change with rotation.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getStatusBarHeight(Context context) {
        return dimenByName(context.getResources(), "status_bar_height");
    }

    /** The navigation bar's height in the given orientation ({@link Configuration#ORIENTATION_PORTRAIT} or landscape). */
    public static int getNavBarHeight(Activity activity, int orientation) {
        // Any value other than ORIENTATION_PORTRAIT reads the landscape dimension.
        String name = orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape";
        return dimenByName(activity.getResources(), name);
    }

    private static int dimenByName(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no resource of that name, and 0 pixels is
        // returned then.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    // ---- units

    public static int dpToPx(float dp, Context context) {
        // Rounds to whole pixels. For example, 10 dp at density 2.625 is 26.25, which rounds to
        // 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPx(dp, context);
    }

    public static float dpToPixels(float dp, Context context) {
        // Not rounded, for callers that need fractional pixels.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPixelSize(int dp, Context context) {
        return dpToPx((float) dp, context);
    }

    public static int pxToDp(int px, Context context) {
        // The int is divided by a float density, so the division is not truncated before rounding;
        // for example, 26 px at 2.625 is 9.9, which rounds to 10 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    // ---- colors

    /** The color {@code fraction} of the way from {@code from} to {@code to} (0 gives from, 1 gives to). */
    public static int blendColors(int from, int to, float fraction) {
        // Each channel, alpha included, is blended separately. For example, fraction 0.25 from
        // black to white gives a red channel of round(0 * 0.75 + 255 * 0.25), which is
        // round(63.75), or 64.
        float inverse = 1f - fraction;
        int a = Math.round(Color.alpha(from) * inverse + Color.alpha(to) * fraction);
        int r = Math.round(Color.red(from) * inverse + Color.red(to) * fraction);
        int g = Math.round(Color.green(from) * inverse + Color.green(to) * fraction);
        int b = Math.round(Color.blue(from) * inverse + Color.blue(to) * fraction);
        return Color.argb(a, r, g, b);
    }

    public static int blendColor(int from, int to, float fraction) {
        return blendColors(from, to, fraction);
    }

    // ---- text paint

    /** Text paint as the app draws it: antialiased, subpixel positioned. */
    public static void adjustPaint(Paint paint) {
        // The flags are ORed in, so flags the paint already has are kept.
        paint.setFlags(paint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * configurePaint, setupPaint and scalePaint are all the same as adjustPaint.
     */
    public static void configurePaint(Paint paint) {
        adjustPaint(paint);
    }

    public static void setupPaint(Paint paint) {
        adjustPaint(paint);
    }

    public static void scalePaint(Paint paint) {
        adjustPaint(paint);
    }

    /** The text as shown in a single-line title: whitespace runs collapsed, ends trimmed. */
    public static String prepareText(String text) {
        // For example, " a\n\tb " becomes "a b". A null input stays null.
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }

    // ---- views

    public static void setVisibility(View view, int visibility) {
        // Null views are skipped, and the visibility is set only when it changes.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void setViewFlag(View view, int visibility) {
        setVisibility(view, visibility);
    }

    /** Fades the view in (VISIBLE) or out (then sets the given visibility). */
    public static void setVisibilityAnimated(final View view, final int visibility) {
        // Canceling first keeps an earlier fade-out's end action from hiding the view after this
        // fade-in; ViewPropertyAnimator does not run end actions for canceled animations.
        view.animate().cancel();
        if (visibility == View.VISIBLE) {
            if (view.getVisibility() != View.VISIBLE) {
                // Alpha is reset only for a hidden view; a view that is already visible fades in
                // from its current alpha, for example partway through a fade-out.
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            // Clears any listener left on the view's animator by earlier code.
            view.animate().alpha(1f).setListener(null);
        } else {
            view.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                    // Alpha is restored after hiding, so a later plain setVisibility(VISIBLE)
                    // shows the view fully opaque.
                    view.setAlpha(1f);
                }
            });
        }
    }

    public static void setLayerType(View view, int layerType) {
        // No paint is passed, and the call is skipped when the layer type is unchanged.
        if (view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }

    public static void setImportantForAccessibility(View view, int mode) {
        if (view.getImportantForAccessibility() != mode) {
            view.setImportantForAccessibility(mode);
        }
    }

    public static void setText(TextView textView, CharSequence text) {
        // TextUtils.equals compares content, so setting text equal to the current text does
        // nothing.
        if (!TextUtils.equals(textView.getText(), text)) {
            textView.setText(text);
        }
    }

    public static void setTextResource(TextView textView, int resId) {
        setText(textView, textView.getResources().getText(resId));
    }

    /** Shows the text, or hides the view when there is none. */
    public static void setTextOrHide(TextView textView, CharSequence text) {
        // Both null and empty text hide the view with GONE, which also frees its space in the
        // layout.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /** A horizontal shake of the view, e.g. for an invalid entry. */
    public static ObjectAnimator shake(View view) {
        // The amplitude is 10 dp in pixels, for example 20 px at density 2. The view swings back
        // and forth with a smaller last swing and ends at 0 after 400 ms. The caller has to start
        // the returned animator.
        float d = 10 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, d / 2, -d / 2, 0);
        animator.setDuration(400);
        return animator;
    }

    /** Shows the image through the matrix; false if it was already showing it. */
    public static boolean applyMatrix(ImageView imageView, Matrix matrix) {
        // The matrix is applied only when the scale type or the matrix differs, which saves an
        // image invalidation on repeated calls.
        if (imageView.getScaleType() == ImageView.ScaleType.MATRIX && matrix.equals(imageView.getImageMatrix())) {
            return false;
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
        return true;
    }

    /** Whether the view is a direct child of the group. */
    public static boolean containsView(ViewGroup group, View view) {
        // Only direct children count; a view deeper in the tree gives false.
        return view.getParent() == group;
    }

    /** The nearest ancestor of the view of the given type, or null. */
    public static <T> T findParentOfType(View view, Class<T> type) {
        // The search starts at the parent, so the view itself never matches.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    /** The view's location on screen, {x, y}. */
    public static int[] getLocation(View view) {
        int[] location = new int[2];
        // Screen coordinates include the status bar and any window offset.
        view.getLocationOnScreen(location);
        return location;
    }

    public static int[] getViewLocation(View view) {
        return getLocation(view);
    }

    public static int[] locationOnScreen(View view) {
        return getLocation(view);
    }

    /** Puts the location of {@code view} in {@code relativeTo}'s coordinates into {@code out}. */
    public static void getLocationRelativeTo(View view, View relativeTo, int[] out) {
        int[] viewLocation = getLocation(view);
        int[] origin = getLocation(relativeTo);
        // Subtracts the two screen positions. For example, a view at (300, 500) with an origin at
        // (100, 200) gives (200, 300).
        out[0] = viewLocation[0] - origin[0];
        out[1] = viewLocation[1] - origin[1];
    }

    public static void getRelativeLocation(View view, View relativeTo, int[] out) {
        getLocationRelativeTo(view, relativeTo, out);
    }

    /** Whether the touch (in the coordinates of the view receiving it) is inside the rect. */
    public static boolean isTouchInside(MotionEvent event, Rect rect) {
        // Coordinates are truncated to int before the check.
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    /** Whether the touch (in the parent's coordinates) is inside the child view's bounds. */
    public static boolean isTouchInside(MotionEvent event, View child) {
        float x = event.getX();
        float y = event.getY();
        // Left and top are inclusive and right and bottom exclusive, as with Rect.contains.
        return x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
    }

    // ---- activities, keyboard

    /** The activity the context is or wraps, or null. */
    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears. A context that is not a wrapper
        // ends the search with null.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would otherwise loop forever.
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }

    /**
     * getActivityFromContext and unwrapContext are aliases of findActivity.
     */
    public static Activity getActivityFromContext(Context context) {
        return findActivity(context);
    }

    public static Activity unwrapContext(Context context) {
        return findActivity(context);
    }

    /** After finishing one activity and starting another: switch without a transition. */
    public static void onActivitySwitch(Activity activity) {
        if (activity != null) {
            // Zero for both animations disables the transition; call this right after
            // startActivity or finish.
            activity.overridePendingTransition(0, 0);
        }
    }

    public static void enterFullscreen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The layout flags keep the content laid out behind the hidden bars, and immersive sticky
        // lets a swipe reveal the bars briefly without leaving this mode.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void exitFullscreen(Activity activity) {
        // Resets every system UI flag, including those set by other code.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Shows the soft keyboard for the view; flags as for {@link InputMethodManager#showSoftInput}. */
    public static void showSoftKeyboard(Context context, View view, int flags) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view takes focus first, since the keyboard is shown for the focused view.
        if (imm != null) {
            view.requestFocus();
            imm.showSoftInput(view, flags);
        }
    }

    public static void showKeyboard(Context context, View view, int flags) {
        showSoftKeyboard(context, view, flags);
    }

    /** Hides the soft keyboard the view's window shows; flags as for {@link InputMethodManager#hideSoftInputFromWindow}. */
    public static void hideKeyboard(Context context, View view, int flags) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens without an input method manager or a view.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
        }
    }

    /** Hides the soft keyboard over the activity, whichever view has focus. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view still supplies the window token.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view, 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    // ---- intents, packages

    public static boolean canResolveIntent(Context context, Intent intent) {
        // Any match counts here, while canHandleIntent asks for the single activity that
        // resolution would choose; neither limits the match to default-category activities.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Also true when the process calling in over IPC holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the URI in whatever app handles it; does nothing if none does. */
    public static void openExternalUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an Activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TRACE_TAG, "no app for " + uri);
        }
    }

    /**
     * An intent that views the URL in another app: null when no app other than this one (and
     * those on the blacklist) handles it; a chooser with the title when several do.
     */
    public static Intent createViewIntent(Context context, String url, String chooserTitle, List<String> blacklist) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = context.getPackageManager();
        List<Intent> targets = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            String packageName = info.activityInfo.packageName;
            // This app and blacklisted packages are skipped, so a link cannot come back into this
            // app.
            if (packageName.equals(context.getPackageName()) || (blacklist != null && blacklist.contains(packageName))) {
                continue;
            }
            // Each target is an explicit copy of the view intent, bound to one activity.
            Intent target = new Intent(view);
            target.setClassName(packageName, info.activityInfo.name);
            targets.add(target);
        }
        if (targets.isEmpty()) {
            return null;
        }
        if (targets.size() == 1) {
            return targets.get(0);
        }
        // The first target becomes the chooser's base intent and the rest are added as initial
        // intents, so every app appears only once.
        Intent chooser = Intent.createChooser(targets.remove(0), chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Intent[targets.size()]));
        return chooser;
    }

    /** Lets the user send the text with any app that takes plain text. */
    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title shows the system's default chooser title.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** A new file {@code name} in the directory {@code dirName} of the cache, or null if it can't be made. */
    public static File createCacheFile(Context context, String dirName, String name) {
        File dir = new File(context.getCacheDir(), dirName);
        // Missing parent directories are created; null is returned if that fails.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, name);
        try {
            // An existing file is returned as it is, not emptied.
            if (file.exists() || file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            Log.w(TRACE_TAG, "can't create " + file, e);
        }
        return null;
    }

    /** When the installed build was made (the time of its code in the package), as a date. */
    public static String getBuildDate(Context context) {
        // Uses the modification time of classes.dex inside the installed APK. When that cannot be
        // read, or is 0, the package's lastUpdateTime is used instead.
        long time = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zip = new ZipFile(info.sourceDir);
            try {
                ZipEntry entry = zip.getEntry("classes.dex");
                if (entry != null) {
                    time = entry.getTime();
                }
            } finally {
                // The zip file is closed whether or not the entry was found.
                zip.close();
            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            Log.w(TRACE_TAG, "no build date", e);
        }
        if (time <= 0) {
            try {
                time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        // Formatted in the default locale's date-time style.
        return DateFormat.getDateTimeInstance().format(new Date(time));
    }

    /**
     * The device's default user agent, and whether it had to be taken from the system because
     * the web view's could not be read.
     */
    public static Pair<String, Boolean> getUserAgent(Context context) {
        try {
            // A RuntimeException from WebSettings is caught, and the system http.agent property is
            // returned instead, with the flag set to true.
            return new Pair<>(WebSettings.getDefaultUserAgent(context), false);
        } catch (RuntimeException e) {
            return new Pair<>(System.getProperty("http.agent"), true);
        }
    }

    public static Pair<String, Boolean> getUserAgentPair(Context context) {
        return getUserAgent(context);
    }

    // ---- text

    public static String concat(String a, String b) {
        // Java string concatenation turns a null argument into "null".
        return a + b;
    }

    /** The web links in the text, in order, longer than {@code minLength} characters. */
    public static Set<String> findUrls(String text, int minLength) {
        // The LinkedHashSet keeps matches in the order they were found and drops repeats. Null
        // text gives an empty set.
        Set<String> urls = new LinkedHashSet<>();
        if (text != null) {
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            while (matcher.find()) {
                String url = matcher.group();
                // Strictly longer: with minLength 10, a 10-character link is skipped.
                if (url.length() > minLength) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    public static Set<String> findLinks(String text, int minLength) {
        return findUrls(text, minLength);
    }

    public static void runJavascript(WebView webView, String script) {
        // The script's result is discarded. Like other WebView methods, this must be called on the
        // UI thread.
        webView.evaluateJavascript(script, null);
    }

    // ---- threads, tracing

    public static boolean isOnUiThread() {
        // Compares loopers, so a background thread without a looper gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Whether the caller runs on the UI thread; logs {@code method} when it doesn't. */
    public static boolean isUiThread(String method) {
        boolean ui = isOnUiThread();
        if (!ui) {
            // Only logs; the caller decides what to do when the answer is false.
            Log.w(TRACE_TAG, method + " called off the UI thread");
        }
        return ui;
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; from other
        // threads it is posted.
        if (isOnUiThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void postDelayed(int delayMillis, Runnable runnable) {
        // The delay comes first here, unlike Handler.postDelayed; the runnable runs on the main
        // thread.
        handler.postDelayed(runnable, delayMillis);
    }

    /** Marks the start of a section in the system trace; it ends when the current frame's work does. */
    public static void beginSection(String name) {
        Trace.beginSection(name);
        Trace.endSection();
    }

    public static void trace(String name) {
        beginSection(name);
    }

    public static void logTrace(String name) {
        // The name is logged only when debugEnabled is set; the trace call always runs.
        if (debugEnabled) {
            Log.d(TRACE_TAG, name);
        }
        beginSection(name);
    }
}
