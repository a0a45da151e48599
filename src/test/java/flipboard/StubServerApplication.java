package flipboard;

import android.content.Context;
import flipboard.app.FlipboardApplication;
import flipboard.stub.ContentServer;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;

/**
 * Part of the host, not of the app: the Application that the tests and the start command run
 * (robolectric.properties). Before the app starts, it starts the content server stand-in and points
 * the `server_baseurl` and `adserver_baseurl` preferences at it, as a user who chose a custom
 * server and restarted the app would have (the app reads the base URLs when it builds its clients).
 * The server stops when Robolectric ends the app.
 */
public class StubServerApplication extends FlipboardApplication {

    private ContentServer server;

    /** The stand-in that the running app talks to. */
    public static ContentServer server() {
        return ((StubServerApplication) RuntimeEnvironment.getApplication()).server;
    }

    @Override
    public void onCreate() {
        try {
            server = ContentServer.start(null);
        } catch (IOException e) {
            throw new IllegalStateException("could not start the content server stand-in", e);
        }
        getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                .putString("server_baseurl", server.baseUrl())
                .putString("adserver_baseurl", server.baseUrl())
                .commit();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        server.close();
        super.onTerminate();
    }
}
