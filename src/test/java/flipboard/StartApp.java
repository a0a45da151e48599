/*
 * Walks the app's launch flow in Robolectric. start resolves the launcher activity, then
 * repeatedly builds the activity an intent names and hands the lifecycle over from the previous
 * screen. It then polls for the next started intent, stopping when none comes within SETTLE_MS or
 * after MAX_SCREENS screens. Whatever screen is current at that point is drawn to a PNG. phone and
 * tablet differ only in their qualifiers; the screen system property decides which one proceeds.
 */
package flipboard;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.TABLET;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import flipboard.activities.FirstRunDriver;
import flipboard.stub.ContentServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. It starts the app in Robolectric the way the launcher
 * does, against the content server stand-in: the Application from the manifest, then the
 * manifest's launcher activity with the launcher intent, following each activity it starts. It
 * prints each screen's class and saves a PNG of the last screen as target/start-SCREEN.png.
 *
 * <p>Its name matches none of surefire's default includes, so plain `mvn test` skips it; run it
 * with `mvn -B -q test -Dtest=StartApp [-Dscreen=phone|tablet] [-Dsignup=EMAIL]` (phone is the
 * default; with -Dsignup a new user first goes through the first run with that address). The
 * screen size has to be set before Robolectric creates the Application (the app decides phone or
 * tablet when it starts), so each size is its own method with its qualifiers; -Dscreen picks one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** How long a screen may stay without starting another before it counts as the last one. */
    private static final long SETTLE_MS = 3000;
    /**
     * Caps the chain, so a flow that keeps starting screens ends after ten; the tenth screen is
     * still the one saved.
     */
    private static final int MAX_SCREENS = 10;

    @Test
    @Config(qualifiers = PHONE)
    public void phone() throws Exception {
        // assumeTrue marks the method skipped, not failed, when another size is requested; the
        // property defaults to phone, so only this method runs without it.
        assumeTrue("screen is not phone", "phone".equals(System.getProperty("screen", "phone")));
        start("phone");
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tablet() throws Exception {
        assumeTrue("screen is not tablet", "tablet".equals(System.getProperty("screen", "phone")));
        start("tablet");
    }

    private void start(String screen) throws Exception {
        {
            // StubServerApplication started the stand-in and pointed the app at it.
            ContentServer server = StubServerApplication.server();
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("StartApp: " + screen + " screen, content server at " + server.baseUrl());
            String signUp = System.getProperty("signup");
            if (signUp != null) {
                // A new user's first run first (sign-up with this address), then the start below
                // runs on that same app data.
                Activity home = new FirstRunDriver(app).firstRun("tablet".equals(screen), signUp);
                System.out.println("StartApp: first run as " + signUp + " reached " + home.getClass().getName());
            }

            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The query is limited to the app's own package, and the first launcher match is taken
            // when the manifest lists several.
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
            if (launchers.isEmpty()) {
                throw new AssertionError("the manifest names no launcher activity");
            }
            // An explicit component plus the launcher's task flags reproduces the intent a home
            // screen sends.
            intent.setComponent(new ComponentName(app.getPackageName(), launchers.get(0).activityInfo.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // Null before the first screen, so the handover steps below are skipped for it.
            ActivityController<? extends Activity> controller = null;
            // The loop also ends when waitForNextActivity returns null, meaning the current screen
            // started nothing within SETTLE_MS.
            for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
                Class<? extends Activity> type = activityClass(app, intent);
                ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent);
                if (controller != null) {
                    // The handover order follows Android's: pause the old screen, create through
                    // resume the new one, then stop the old one.
                    controller.pause();
                }
                next.setup();
                if (controller != null) {
                    controller.stop();
                    // Only a screen that called finish is destroyed; others stay stopped, as
                    // activities behind the new one in a task do.
                    if (controller.get().isFinishing()) {
                        controller.destroy();
                    }
                }
                controller = next;
                System.out.println("StartApp: screen " + n + ": " + type.getName());
                intent = waitForNextActivity(app, controller.get());
            }

            // The app.outDir property overrides the target directory; for example, the tablet
            // method writes target/start-tablet.png.
            File png = new File(System.getProperty("app.outDir", "target"), "start-" + screen + ".png");
            save(controller.get(), png);
            System.out.println("StartApp: last screen " + controller.get().getClass().getName() + " saved as " + png);
        }
    }

    /** The class the intent names, or a clear failure when that class is not in the build yet. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Application app, Intent intent) {
        // An intent without a component is resolved through the manifest, as an implicit intent
        // would be on a device.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new AssertionError("no activity in the manifest handles " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            String message = "StartApp: " + component.getClassName()
                    + " is not in the build yet (still on the excludes list in pom.xml)";
            System.out.println(message);
            throw new AssertionError(message);
        }
    }

    /**
     * Runs the main looper (and lets the app's background threads and the content server work)
     * until the screen starts another activity, or starts none for SETTLE_MS.
     */
    private static Intent waitForNextActivity(Application app, Activity activity) throws InterruptedException {
        // The timeout uses wall-clock time, so with 50 ms sleeps between polls a quiet screen is
        // checked roughly sixty times before counting as settled.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < SETTLE_MS) {
            // The clock moves too, as on a device: the image loader delivers its batch after a
            // delay and fades the picture in over time.
            FirstRunDriver.idle();
            // The activity's started intents are checked first, then the application's, which
            // catches starts made through the application context; both calls consume what they
            // return.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Draws the activity's decor view with Robolectric's native graphics into a PNG. */
    private static void save(Activity activity, File png) throws Exception {
        // Runs pending main-looper work first, so layout and posted updates show in the drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // A zero width or height means no layout pass has run, and createBitmap rejects zero
        // dimensions.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            throw new AssertionError("the last screen is not laid out: " + decor.getWidth() + "x" + decor.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The absolute path guarantees a parent even when the output directory is relative.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
