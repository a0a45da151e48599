package flipboard.stub;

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
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class UsageUploadTest {

    @Test
    public void theSignUpsUsageEventReachesTheUsageUpload() {
        ContentServer server = StubServerApplication.server();
        new FirstRunDriver(RuntimeEnvironment.getApplication()).firstRun(false, "usage.reader@example.com");
        FirstRunDriver.idleUntil("the sign-up's usage event at the stand-in", () -> {
            synchronized (server) {
                for (JsonElement element : server.stored.usageEvents) {
                    JsonObject event = element.getAsJsonObject();
                    JsonObject data = event.getAsJsonObject("event_data");
                    if ("exit".equals(event.get("event_action").getAsString())
                            && "firstlaunch".equals(event.get("event_category").getAsString())
                            && data.has("method") && "new_user".equals(data.get("method").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
