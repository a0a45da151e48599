/*
 * After a user signs up and leaves the app, a medium home-screen widget is created and its update
 * service is run by hand to draw a story. Tapping the widget brings FlipboardActivity forward from
 * home. The test then waits for the enter/app usage event with nav_from widget, using
 * UsageUploadTest's wait.
 */
package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.widget.FlipboardWidget;
import flipboard.widget.FlipboardWidgetMedium;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * A signed-up user who left the app taps its home-screen widget: the app comes to the foreground
 * and its enter/app usage event reaches the stand-in's usage upload from the widget. A class of
 * its own: AppUsageManager is a process-wide object that keeps the first app it saw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class WidgetEnterTest {

    @Test
    public void aWidgetTapSendsTheEnterEventFromTheWidget() {
        Application app = RuntimeEnvironment.getApplication();
        FirstRunDriver driver = new FirstRunDriver(app);
        Activity home = driver.firstRun(false, "widget.reader@example.com");
        // Puts the app in the background, so the widget tap has to bring it forward again.
        driver.leave();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget starts FlipboardWidget.UpdateService; the next line builds and runs
        // that service with the intent the app started.
        int id = widgets.createWidget(FlipboardWidgetMedium.class, R.layout.appwidget_loading);
        Robolectric.buildService(FlipboardWidget.UpdateService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The widget's view gains R.id.widget only once the service has drawn a story into it.
        FirstRunDriver.idleUntil("the widget's story", () -> widgets.getViewFor(id).findViewById(R.id.widget) != null);
        widgets.getViewFor(id).findViewById(R.id.widget).performClick();
        // The tap must start FlipboardActivity on top of the home screen left by first run.
        driver.next(home, FlipboardActivity.class);

        UsageUploadTest.awaitUsageEvent("enter", "app", "nav_from", "widget");
    }
}
