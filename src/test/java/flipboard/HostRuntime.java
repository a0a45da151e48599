/*
 * Runs as a JUnit run listener: when the run starts, it installs a default uncaught-exception
 * handler that prints the stack trace. The handler is installed only if none is set yet, so an
 * existing handler is kept.
 */
package flipboard;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Part of the host, not of the app: on a device, Android's runtime installs a default
 * uncaught-exception handler before any app code runs (the app's FlipLog and CrashHandler take it
 * and pass crashes on to it). Robolectric's JVM has none, so this listener installs one that
 * prints the crash, before the tests and the start command run.
 */
public class HostRuntime extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }
}
