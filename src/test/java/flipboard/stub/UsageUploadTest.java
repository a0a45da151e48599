/*
 * Runs one new user's first run and waits until the server's stored usage events include the
 * sign-up's exit/firstlaunch event with method new_user. awaitUsageEvent is package-private and
 * static so that WidgetEnterTest can reuse the same wait.
 */
package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import flipboard.StubServerApplication;
import flipboard.activities.FirstRunDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The usage events of a new user's first run are grouped and uploaded as UsageManager schedules
 * them and reach the stand-in's usage upload. A class of its own: AppUsageManager is a process-wide
 * object that keeps the first app it saw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class UsageUploadTest {

    @Test
    public void theSignUpsUsageEventReachesTheUsageUpload() {
        // Only the sign-up is needed; its usage events are grouped and uploaded on their own
        // schedule, so nothing else is driven.
        new FirstRunDriver(RuntimeEnvironment.getApplication()).firstRun(false, "usage.reader@example.com");
        awaitUsageEvent("exit", "firstlaunch", "method", "new_user");
    }

    /** Waits until the stand-in's usage upload holds an event of the action and category whose data has the value. */
    static void awaitUsageEvent(String action, String category, String key, String value) {
        ContentServer server = StubServerApplication.server();
        // Polls because the upload happens later. Each pass scans the stored events under the
        // server's monitor and matches action, category and one key of event_data.
        FirstRunDriver.idleUntil(action + "/" + category + " with " + key + " " + value + " at the stand-in", () -> {
            synchronized (server) {
                for (JsonElement element : server.stored.usageEvents) {
                    JsonObject event = element.getAsJsonObject();
                    JsonObject data = event.getAsJsonObject("event_data");
                    // All three parts must match the same event; a matching key on another event
                    // does not count.
                    if (action.equals(event.get("event_action").getAsString())
                            && category.equals(event.get("event_category").getAsString())
                            && data.has(key) && value.equals(data.get(key).getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
