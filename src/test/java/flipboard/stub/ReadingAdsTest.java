/*
 * Follows a full-page ad from first run to its reports. After the ad_override setting is stored,
 * the News section is flipped until its current page holds a laid-out AdItemView. A tap at the
 * ad's centre, and then a swipe away, must each leave a record on the content server, in adTokens
 * or in adMetrics.
 */
package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.find;
import static flipboard.activities.FirstRunDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import flipboard.StubServerApplication;
import flipboard.activities.FirstRunDriver;
import flipboard.flip.FlipView;
import flipboard.gui.section.item.AdItemView;
import flipboard.service.FlipboardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Full-page ads from the stand-in's ad server in a section's feed. A class of its own: the app's ad
 * client is built once per process, for the ad server of the first app that asks for an ad.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingAdsTest {

    /**
     * A full-page ad from the stand-in's ad server (previewed through the ad_override setting) gets a
     * page of its own in the feed; its impression, the click on its hot spot and its viewed time reach the stand-in.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void fullPageAdShowsInTheFeedAndReportsImpressionClickAndViewTime() {
        ContentServer server = StubServerApplication.server();
        FirstRunDriver driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
        Activity home = driver.firstRun(false, "phone.detail@example.com");
        // Stored before the section opens, so the setting is already in the preferences when the
        // section's feed asks for ads.
        FlipboardManager.getInstance().getPreferences().edit().putString("ad_override", "503").apply();
        Activity section = ReadingTest.openNews(driver, home);
        View root = section.getWindow().getDecorView();
        FlipView pages = (FlipView) find(root, v -> v instanceof FlipView);
        View[] ad = new View[1];
        idleUntil("the full-page ad's page", () -> {
            // A width above zero rules out an ad view that has not been laid out yet, which could
            // not take the tap at its centre below.
            ad[0] = find(pages.getCurrentView(), v -> v instanceof AdItemView && v.getWidth() > 0);
            if (ad[0] == null) {
                // The feed is flipped on only while the current page has no ad, so once the ad is
                // found it stays on the current page.
                ReadingTest.swipeUp(pages);
            }
            return ad[0] != null;
        });
        idleUntil("the ad's impression at the stand-in", () -> server.adTokens.containsValue("impression"));
        long t = SystemClock.uptimeMillis();
        float x = ad[0].getWidth() / 2f;
        float y = ad[0].getHeight() / 2f;
        // A down and an up at the same point, 50 ms apart, make a tap at the ad's centre, where
        // the test expects the hot spot.
        ad[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ad[0].dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleUntil("the ad's click at the stand-in", () -> server.adTokens.containsValue("click"));
        // The click opens a detail activity whose detail_open_url is the ad's target URL.
        assertEquals("https://trail-outfitters.example/autumn", shadowOf(section).getNextStartedActivity().getStringExtra("detail_open_url"));
        // Flipping away from the ad ends its view time; the report then appears as an adMetrics
        // key ending in -viewed.
        ReadingTest.swipeUp(pages);
        idleUntil("the ad's viewed time at the stand-in", () -> server.adMetrics.keySet().stream().anyMatch(k -> k.endsWith("-viewed")));
    }
}
