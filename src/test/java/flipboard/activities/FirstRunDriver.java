/*
 * Walks a new user through the app's first screens on real Robolectric activities. launch and next
 * build each activity that the previous screen asked for and return the first one of an expected
 * class. signUp fills the email form step by step, and returnResult hands a finished screen's
 * result back to the screen that started it. Every activity built by next is kept in started until
 * leave pauses and stops it. Waiting is done by idleUntil, which advances the main looper in small
 * steps until a condition holds or 15 seconds of wall-clock time pass.
 */
package flipboard.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.model.FirstRunSection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the first run on the real views, as a new user would (FirstRunTest, and StartApp with
 * -Dsignup): LaunchActivity to the cover (phone) or the topic choice (tablet), sign-up by email,
 * and the activities each screen starts, idling the main looper while the app talks to the
 * content server stand-in.
 */
public final class FirstRunDriver {

    /** The screen sizes the tests run at, as Robolectric qualifiers. */
    public static final String PHONE = "w411dp-h731dp-port-xhdpi";
    public static final String TABLET = "sw800dp-w1280dp-h800dp-land-xhdpi";

    /**
     * This is a wall-clock limit for idleUntil, not looper time; looper time advances 50 ms on
     * each poll.
     */
    private static final long TIMEOUT_MS = 15000;

    private final Application app;
    /**
     * Holds the controllers of activities built by next, in start order, so leave can pause and
     * stop them. The LaunchActivity that launch builds directly is not added here.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public FirstRunDriver(Application app) {
        this.app = app;
    }

    /** The whole first run from LaunchActivity to home, signing up with the given address. */
    public Activity firstRun(boolean tablet, String address) {
        Activity first;
        // The tablet path picks the first view tagged with a FirstRunSection before pressing
        // continue; the phone path only presses continue on the cover.
        if (tablet) {
            first = launch(FirstLaunchCategoryPickerActivity.class);
            View root = first.getWindow().getDecorView();
            find(root, v -> v.getTag() instanceof FirstRunSection).performClick();
            ((FirstRunView) find(root, v -> v instanceof FirstRunView)).continueButton.performClick();
        } else {
            first = launch(FirstLaunchCoverActivity.class);
            first.findViewById(R.id.first_launch_cover_continue).performClick();
        }
        // Both paths lead to the same sign-up screen, started from the first-launch screen.
        Activity login = next(first, AccountLoginActivity.class);
        signUp(login, address);
        Class<? extends Activity> home = tablet ? TOCActivity.class : HomeCarouselActivity.class;
        // The sign-up screen was started for a result, so that result must be delivered to the
        // first-launch screen before it moves on to home.
        return returnResult(login, first, home);
    }

    /** Starts LaunchActivity as the launcher does and follows it to the first-launch screen. */
    public <T extends Activity> Activity launch(Class<T> expected) {
        // The intent mirrors a launcher tap: MAIN with the LAUNCHER category and NEW_TASK.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist and it may already have asked for the next screen.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        return next(launcher, expected);
    }

    /** Leaves the app as the home button does: the screens followed here are paused and stopped. */
    public void leave() {
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop();
        }
        // Cleared so that a second leave does not pause the same controllers again.
        started.clear();
    }


    /** Signs up on the email path: address, password, then name and username. */
    public void signUp(Activity login, String address) {
        // Each step reveals its next field only after the app has handled the previous one, so
        // every click is followed by waiting for that field instead of a fixed delay.
        login.findViewById(R.id.account_login_email_button).performClick();
        EditText email = login.findViewById(R.id.account_login_username_or_email);
        EditText password = login.findViewById(R.id.account_login_password);
        email.setText(address);
        login.findViewById(R.id.account_login_email_next_button).performClick();
        idleUntil("the password step", password::isShown);
        password.setText("first-run-password");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        View name = login.findViewById(R.id.account_login_full_name);
        idleUntil("the details step", name::isShown);
        ((EditText) name).setText("First Reader");
        ((EditText) login.findViewById(R.id.account_login_username)).setText(address.substring(0, address.indexOf('@')).replace('.', '_'));
        View details = login.findViewById(R.id.account_login_details_next_button);
        // The button is clicked only once it is enabled, since clicking it earlier would have no
        // effect.
        idleUntil("the details to be accepted", details::isEnabled);
        details.performClick();
        // Finishing marks the end of sign-up; returnResult then reads this activity's result code
        // and intent.
        idleUntil("the sign-up screen to finish", login::isFinishing);
    }


    /** Hands the finished screen's result to the one that started it and follows what that starts. */
    public <T extends Activity> Activity returnResult(Activity finished, Activity caller, Class<T> expected) {
        // If the caller recorded a start-for-result, that intent is consumed and passed on so
        // receiveResult can match it to the pending request; otherwise the finished activity's own
        // intent is used.
        Intent started = shadowOf(caller).peekNextStartedActivityForResult() != null
                ? shadowOf(caller).getNextStartedActivityForResult().intent : finished.getIntent();
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return next(caller, expected);
    }


    /**
     * Waits for the screen to start another activity, starts each one it leads through (the
     * launch router) and returns the first of the expected class.
     */
    public <T extends Activity> Activity next(Activity from, Class<T> expected) {
        Activity current = from;
        // At most three started screens are followed, so up to two screens in between are passed
        // through; if none of the three is the expected class, the method fails.
        for (int hops = 0; hops < 3; hops++) {
            Activity source = current;
            // A one-element array lets the lambda hand the found intent out.
            Intent[] next = new Intent[1];
            idleUntil("a screen after " + source.getClass().getSimpleName(), () -> {
                // The screen's own starts are checked first, then starts made through the
                // application context; both calls remove the intent they return.
                next[0] = shadowOf(source).getNextStartedActivity();
                if (next[0] == null) {
                    next[0] = shadowOf(app).getNextStartedActivity();
                }
                return next[0] != null;
            });
            String name = next[0].getComponent().getClassName();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next[0]).setup();
                // The class to build is loaded by name from the intent's component.
                started.add(controller);
                current = controller.get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (expected.isInstance(current)) {
                return current;
            }
        }
        throw new AssertionError("never reached " + expected.getSimpleName() + ", last " + current);
    }


    public interface ViewTest {
        boolean matches(View view);
    }

    /**
     * Searches depth-first, parent before children, and returns the first match or null. The tests
     * also use it to visit every view, by passing a test that always returns false.
     */
    public static View find(View root, ViewTest test) {
        if (test.matches(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    public static void idle() {
        // idleFor moves the looper clock forward by 50 ms and runs everything due in that time, so
        // delayed posts make progress too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (its clock too) while the app's background threads talk to the stand-in. */
    public static void idleUntil(String what, BooleanSupplier done) {
        // The deadline uses real time because the app's background threads run in real time; the
        // 20 ms sleep on each round gives them that time. fail throws AssertionError.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
