/*
 * Starts two local servers before the real application initialises and writes their addresses into
 * the app's settings, so every client the app builds afterwards talks to them; tests reach the
 * servers through the static accessors.
 */
package flipboard;

import android.content.Context;
import flipboard.app.FlipboardApplication;
import flipboard.stub.ContentServer;
import flipboard.stub.HelpDeskServer;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;

/**
 * Part of the host, not of the app: the Application that the tests and the start command run
 * (robolectric.properties). Before the app starts, it starts the content server stand-in and points
 * the `server_baseurl` and `adserver_baseurl` preferences at it, as a user who chose a custom
 * server and restarted the app would have (the app reads the base URLs when it builds its clients).
 * It starts the help desk's stand-in too and points `helpdesk_domain` at it (the help-centre SDK is
 * installed with it at start). The servers stop when Robolectric ends the app.
 */
public class StubServerApplication extends FlipboardApplication {

    private ContentServer server;
    private HelpDeskServer helpDesk;

    /** The stand-in that the running app talks to. */
    public static ContentServer server() {
        // The cast works only while the running Application is this class; any other Application
        // makes it throw ClassCastException. This returns null if called before onCreate has run.
        return ((StubServerApplication) RuntimeEnvironment.getApplication()).server;
    }

    /** The help desk's stand-in, whose domain the help-centre SDK is installed with. */
    public static HelpDeskServer helpDesk() {
        return ((StubServerApplication) RuntimeEnvironment.getApplication()).helpDesk;
    }

    @Override
    public void onCreate() {
        try {
            server = ContentServer.start(null);
            helpDesk = HelpDeskServer.start();
        } catch (IOException e) {
            // A failed start aborts app creation, so no test runs without its servers.
            throw new IllegalStateException("could not start the content server stand-in", e);
        }
        // This block runs before super.onCreate() so the addresses are stored before the app first
        // reads them; commit() finishes the write before it returns.
        getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                .putString("server_baseurl", server.baseUrl())
                .putString("adserver_baseurl", server.baseUrl())
                .putString("helpdesk_domain", helpDesk.domain())
                .commit();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // The servers are closed before the app's own teardown runs.
        server.close();
        helpDesk.close();
        super.onTerminate();
    }
}
