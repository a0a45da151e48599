/*
 * onCreate sets up logging, the usage-event hook and FlipboardManager in that order, then releases
 * a one-shot latch that waitUntilReady blocks on.
 */
package flipboard.app;

import android.app.Application;

import flipboard.service.FlipboardManager;
import flipboard.usage.AppUsageManager;
import flipboard.util.FlipLog;

import java.util.concurrent.CountDownLatch;

/**
 * The application (named in the manifest). Creates FlipboardManager and starts it: the users
 * database, the signed-in user and the network clients. Content providers may be queried before
 * that is done; they wait through waitUntilReady().
 */
public class FlipboardApplication extends Application {

    /**
     * Null until onCreate runs; it is set before anything else there, so code started from
     * onCreate can already reach it.
     */
    public static FlipboardApplication instance;

    /**
     * Count of one: onCreate counts it down once, after which every await returns at once.
     */
    private static final CountDownLatch ready = new CountDownLatch(1);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FlipLog.init(this);
        // Usage events reach the app's usage manager through this hook.
        flipboard.toolbox.usage.UsageEvent.getUsageManager = new rx.functions.Func0<flipboard.toolbox.usage.UsageManager>() {
            @Override
            public flipboard.toolbox.usage.UsageManager call() {
                return AppUsageManager.INSTANCE;
            }
        };
        // Created after the usage hook is installed, so events raised while the manager starts
        // already find the usage manager.
        FlipboardManager manager = new FlipboardManager(this);
        manager.start();
        flipboard.util.HelpshiftHelper.init(this);
        // Counted down last, so a thread returning from waitUntilReady sees the manager started
        // and the help helper initialised too.
        ready.countDown();
    }

    @Override
    public void onTerminate() {
        FlipboardManager.destroyed = true;
        super.onTerminate();
    }

    /**
     * Called when a screen part (a fragment) is destroyed. When no screen of the app is visible
     * any more, the usage events cached so far are sent.
     */
    public static void shutdownTracker() {
        FlipboardManager manager = FlipboardManager.instance;
        // Nothing happens when there is no manager or while the app is still in the foreground.
        if (manager != null && manager.isRunningInBackground()) {
            AppUsageManager.INSTANCE.networkBecameAvailable();
        }
    }

    /** Blocks until the application has created and started FlipboardManager. */
    public static void waitUntilReady() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns before the app is ready, so an interrupted
            // caller may go on early.
            Thread.currentThread().interrupt();
        }
    }
}
