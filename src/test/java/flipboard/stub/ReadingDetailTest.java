package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.TABLET;
import static flipboard.activities.FirstRunDriver.find;
import static flipboard.activities.FirstRunDriver.idleUntil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import flipboard.StubServerApplication;
import flipboard.activities.DetailActivity;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.ImagePopupActivity;
import flipboard.app.R;
import flipboard.app.flip.FlipContainer;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The detail view, reached from home: the next item by a flip, a magazine page's image in the popup or full screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadingDetailTest {

    private ContentServer server;
    private FirstRunDriver driver;

    @Before
    public void start() {
        server = StubServerApplication.server();
        driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
    }

    /** On a tablet, a swipe on an article's detail page flips to the section's next item, which is marked read. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletDetailFlipsToTheNextItem() {
        // On a tablet the detail view flips by default, so no setting is changed.
        flipToNextItem(ReadingTest.openSectionFromTile(driver, driver.firstRun(true, "tablet.detail@example.com")));
    }

    /** On a phone with detail_to_detail_on_phone, an article opens in the flipping detail view too. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneDetailToDetailFlipsToTheNextItem() {
        Activity section = openNewsOnPhone();
        // Set before flipToNextItem taps the article, so the setting is in place when the detail
        // view opens.
        FlipboardManager.getInstance().getPreferences().edit().putBoolean("detail_to_detail_on_phone", true).apply();
        flipToNextItem(section);
    }

    /** An image of a magazine page, shown by the page's bridge (flipmag://showImage with its rect), pops up with its picture. */
    @Test
    @Config(qualifiers = PHONE)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics read a whole stream for its bounds, past Picasso's mark
    public void magazinePageImageOpensInThePopup() {
        // The image's rect on the page as JSON; it is URL-encoded so the bridge reads it as a
        // single query parameter.
        String rect = "{\"left\":16,\"top\":120,\"width\":300,\"height\":200}";
        Activity detail = showMagazinePageImage("&clientRect=" + Uri.encode(rect));
        // With a rect, the image opens in ImagePopupActivity, started from the detail activity.
        Activity popup = driver.next(detail, ImagePopupActivity.class);
        idleUntil("the popup's picture", () -> find(popup.getWindow().getDecorView(),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null) != null);
    }

    /** Without its rect, a magazine page's image opens full screen, where its toolbar's menu saves it to the gallery. */
    @Test
    @Config(qualifiers = PHONE)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void magazinePageImageSavesFromTheFullScreenView() {
        Activity detail = showMagazinePageImage("");
        Activity image = driver.next(detail, DetailActivity.class);
        // Granted before the save action, since saving writes to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View[] toolbar = new View[1];
        // The toolbar must be shown and already hold the save item; the poll allows for the menu
        // being filled later.
        idleUntil("the save-image menu", () -> (toolbar[0] = find(image.getWindow().getDecorView(), v -> v instanceof FLToolbar
                && v.isShown() && ((FLToolbar) v).getMenu().findItem(R.id.menu_save_image) != null)) != null);
        ((FLToolbar) toolbar[0]).getMenu().performIdentifierAction(R.id.menu_save_image, 0);
        // A save shows up as an insert into the external images URI, recorded by the resolver's
        // shadow.
        idleUntil("the image in the gallery", () -> shadowOf(image.getContentResolver()).getInsertStatements().stream()
                .anyMatch(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        // The toast's text is searched for inside its view and compared with the image_saved
        // string.
        idleUntil("the saved message", () -> ShadowToast.getLatestToast() != null
                && find(ShadowToast.getLatestToast().getView(), v -> v instanceof TextView
                        && image.getString(R.string.image_saved).equals(((TextView) v).getText().toString())) != null);
    }

    /** Opens a magazine page from the News section and has its bridge show the page's image (flipmag://showImage). */
    private Activity showMagazinePageImage(String query) {
        Activity section = openNewsOnPhone();
        ReadingTest.tapItem(section, FeedItem::isFlipmagItem);
        // tapItem flips until a magazine item shows and taps it; the detail activity it starts is
        // taken here.
        Activity detail = driver.next(section, DetailActivity.class);
        View[] page = new View[1];
        idleUntil("the magazine view", () -> (page[0] = find(detail.getWindow().getDecorView(), v -> v instanceof FlipmagDetailView)) != null);
        WebView web = (WebView) find(page[0], v -> v instanceof WebView);
        // Uses the item's own largest image URL, so the test does not depend on the page's markup.
        String image = ((FlipmagDetailView) page[0]).getItem().getImage().getLargestAvailableUrl();
        // Calling the WebView client directly has the same effect as the page loading this flipmag
        // URL: it carries the image URL and any extra query.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "flipmag://showImage?url=" + Uri.encode(image) + query);
        return detail;
    }

    private Activity openNewsOnPhone() {
        return ReadingTest.openNews(driver, driver.firstRun(false, "phone.detail@example.com"));
    }

    /** Opens an article of the section and swipes its detail page on to the next item, marked read at the stand-in. */
    private void flipToNextItem(Activity section) {
        View[] item = new View[1];
        // Magazine items are excluded so the tap opens the article pager checked below.
        idleUntil("an article", () -> (item[0] = find(section.getWindow().getDecorView(), v -> v.isShown() && v.hasOnClickListeners()
                && v.getTag() instanceof FeedItem && ((FeedItem) v.getTag()).isPost() && !((FeedItem) v.getTag()).isFlipmagItem())) != null);
        item[0].performClick();
        Activity detail = driver.next(section, DetailActivity.class);
        List<String> ids = Arrays.asList(detail.getIntent().getStringArrayExtra("extra_item_ids"));
        // The next id is the one after the current id in extra_item_ids. If the current item were
        // the last, index + 1 would run past the list and get would throw.
        String next = ids.get(ids.indexOf(detail.getIntent().getStringExtra("extra_current_item")) + 1);
        FlipContainer pager = (FlipContainer) find(detail.getWindow().getDecorView(), v -> v instanceof FlipContainer);
        // Waits until the pager holds a page after the current one, so a swipe has somewhere to
        // go.
        idleUntil("the next item's page", () -> pager.getNumberOfPages() > pager.getCurrentViewIndex() + 1);
        ContentServer.Account account = server.findAccount(FlipboardManager.getInstance().getCurrentUser().uid);
        int[] turns = new int[1];
        idleUntil("the read mark of " + next, () -> {
            // turns counts polls. A swipe goes out on the first poll and then on every 25th, which
            // gives the flip and the read report time between swipes.
            if (turns[0]++ % 25 == 0) {
                swipe(pager);
            }
            return account.readItems.contains(next);
        });
    }

    /** A finger drawn across the pager towards its start (left, or up when it flips vertically). */
    static void swipe(FlipContainer view) {
        // The finger starts at 80% along the flip axis, halfway across the other axis, and moves
        // 60% of the axis towards the start. It takes five moves 10 ms apart and lifts at 60 ms.
        // Example: on a horizontal pager 1000 pixels wide, x goes 800, 680, 560, 440, 320, 200.
        long t = SystemClock.uptimeMillis();
        boolean up = view.isVertical();
        float x = view.getWidth() * (up ? 0.5f : 0.8f);
        float y = view.getHeight() * (up ? 0.8f : 0.5f);
        float dx = up ? 0 : -view.getWidth() * 0.6f;
        float dy = up ? -view.getHeight() * 0.6f : 0;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
