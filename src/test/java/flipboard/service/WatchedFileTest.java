/*
 * Checks that WatchedFile fetches a config file, caches it and tells its listeners, and that a bad
 * answer or bad guide changes nothing already loaded. Before each fetch a Screen is set up so the
 * app has a started screen when the request goes out. A Recorder added as listener counts a
 * one-shot latch down on its first callback of any kind, so the test thread can wait for one
 * answer and then read what was recorded. The second test points the base URL preference at a
 * local HTTP server whose answer lacks the server's headers. The third test drives
 * ContentGuideLoadCallback by hand, with no network.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import flipboard.activities.FlipboardActivity;
import flipboard.stub.ContentServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J31: the static config files are fetched from the content API, cached and handed to listeners. */
@RunWith(RobolectricTestRunner.class)
public class WatchedFileTest {

    /** A bare screen of the app: the network works in the foreground, while a screen is started. */
    public static class Screen extends FlipboardActivity {
        @Override
        public String getScreenName() {
            return "test";
        }
    }

    /** Listens for the first answer. */
    static class Recorder implements WatchedFile.Listener {
        /**
         * Counted down by all three callbacks, so await returns on the first answer, success or
         * error; the latch stays at zero for any later answers.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on whichever thread delivers the callback and read by the test thread once await
         * returns.
         */
        volatile String data;
        volatile boolean fetched;

        @Override public void onLoadError(String errorMessage) { done.countDown(); }

        @Override public void onData(String file, byte[] bytes, boolean fetched) {
            this.data = new String(bytes, StandardCharsets.UTF_8);
            this.fetched = fetched;
            done.countDown();
        }

        @Override public void onFailure(String message) { done.countDown(); }
    }

    @Test
    public void aStaticFileIsFetchedFromTheServerCachedAndHandedToListeners() throws Exception {
        {
            // Set up before getWatchedFile and fetch, so a started screen exists when the request
            // is made.
            Robolectric.buildActivity(Screen.class).setup();
            WatchedFile file = FlipboardManager.getInstance().getWatchedFile("trendingSearches.json");
            // A fresh test run has not fetched this file yet.
            assertFalse(file.ready);
            Recorder recorder = new Recorder();
            file.addListener(recorder);
            file.fetch(true);

            // A false result here means no callback at all came within 20 seconds.
            assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
            // The first test requires the data to be reported as fetched rather than taken from an
            // earlier copy.
            assertTrue(recorder.fetched);
            assertTrue(file.ready);
            // The bytes handed to the listener must equal the copy written to the cache file.
            assertEquals(recorder.data, new String(Files.readAllBytes(file.getCacheFile().toPath()), StandardCharsets.UTF_8));
            // The trending searches file is a JSON array.
            assertTrue(recorder.data.startsWith("["));
        }
    }

    @Test
    public void anAnswerWithoutTheServersHeaderIsRefusedAsACaptivePage() throws Exception {
        // Port 0 lets the OS pick a free port, read back below to build the base URL.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>sign in to this network</html>".getBytes(StandardCharsets.UTF_8);
            // Every path gets a 200 with an HTML body and none of the headers the content server
            // adds.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            // Committed synchronously before the screen is set up and the fetch starts, so the
            // fetch uses this base URL.
            FlipboardManager.getPreferences().edit()
                    .putString("server_baseurl", "http://127.0.0.1:" + portal.getAddress().getPort()).commit();
            Robolectric.buildActivity(Screen.class).setup();
            WatchedFile file = FlipboardManager.getInstance().getWatchedFile("trendingSearches.json");
            Recorder recorder = new Recorder();
            file.addListener(recorder);
            file.fetch(true);

            // The latch must not count down within 3 seconds: the page is dropped without onData,
            // onLoadError or onFailure.
            assertFalse(recorder.done.await(3, TimeUnit.SECONDS));
            assertFalse(file.ready);
            // Nothing from the page reached the cache.
            assertFalse(new File(file.getCacheFile().getPath()).exists());
        } finally {
            // In finally so the port is released even when an assertion fails; 0 stops without
            // waiting.
            portal.stop(0);
        }
    }

    /** A content guide update that doesn't parse leaves the drawer that was loaded ready. */
    @Test
    public void aContentGuideThatDoesNotParseLeavesTheLoadedDrawerReady() {
        ContentDrawerHandler drawer = FlipboardManager.getInstance().getContentDrawerHandler();
        ContentGuideLoadCallback guide = new ContentGuideLoadCallback(drawer, false);
        // A guide with empty editions and sections arrays is already enough to mark the drawer's
        // sections loaded.
        guide.onData("contentGuide.json", "{\"editions\":[],\"sections\":[]}".getBytes(StandardCharsets.UTF_8), true);
        assertTrue(drawer.sectionsLoaded);
        // This guide lacks both arrays, and the flag set by the first guide must survive it.
        guide.onData("contentGuide.json", "{}".getBytes(StandardCharsets.UTF_8), true);
        assertTrue(drawer.sectionsLoaded);
    }
}
