package flipboard.stub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import flipboard.StubServerApplication;
import flipboard.activities.FirstRunDriver;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The usage events of a new user's first run are grouped and uploaded as UsageManager schedules
 * them and reach the stand-in's usage upload; the events cached during the run go out when the
 * network comes back (AppUsageManager's networkBecameAvailable). A class of its own:
 * AppUsageManager is a process-wide object that keeps the first app it saw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class UsageUploadTest {

    @Test
    public void theFirstRunsUsageEventsAndTheCachedOnesReachTheUsageUpload() {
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
        // An earlier batch that found no usage host yet was cached; it goes out when the network comes back.
        Application app = RuntimeEnvironment.getApplication();
        File cache = new File(app.getFilesDir(), "usage-events.json");
        assertTrue(cache.exists());
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        FirstRunDriver.idle();
        connectivity.setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        int uploaded = server.stored.usageEvents.size();
        FirstRunDriver.idleUntil("the cached events at the stand-in", () -> !cache.exists() && server.stored.usageEvents.size() > uploaded);
    }
}
