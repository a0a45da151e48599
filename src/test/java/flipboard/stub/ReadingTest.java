/*
 * Exercises reading on the phone and tablet layouts. Each test runs a first run and reaches a
 * SectionActivity through openNews or openSectionFromTile. It then finds views by predicate and
 * drives them with clicks and synthetic swipes until an expected activity starts or the content
 * server records the effect. The static helpers openNews, openSectionFromTile, tapItem and swipeUp
 * are shared with ReadingDetailTest and ReadingAdsTest. When a wanted view may be on a later page,
 * the poll itself swipes the FlipView on while it searches.
 */
package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.TABLET;
import static flipboard.activities.FirstRunDriver.find;
import static flipboard.activities.FirstRunDriver.idleUntil;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import flipboard.StubServerApplication;
import flipboard.activities.AudioPlayerActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.FirstRunDriver.ViewTest;
import flipboard.activities.SectionActivity;
import flipboard.activities.VideoActivity;
import flipboard.flip.FlipView;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.section.item.AudioView;
import flipboard.gui.item.ImageDetailView;
import flipboard.app.R;
import flipboard.gui.FollowButton;
import flipboard.gui.TopicTagView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.toc.CoverStoryTile;
import flipboard.gui.toc.TocTileContainer;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.AudioPlayer;
import flipboard.service.audio.MediaPlayerService;
import java.util.function.Predicate;
import org.junit.Before;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Reading from home on the real views against the content server stand-in: a section opened
 * from home, paged and loaded further, its items opened in their own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private ContentServer server;
    private FirstRunDriver driver;

    @Before
    public void start() {
        server = StubServerApplication.server();
        driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
    }

    /** On a phone, an item's topic tag on home opens its section, with its menu and follow button. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneTopicTagOpensSectionWithItsOptions() {
        Activity activity = openNewsOnPhone();
        // The follow button is searched for only inside the toolbar that has the prominence item,
        // so a button on another toolbar does not count.
        idleUntil("the section's menu and follow button", () -> {
            View root = activity.getWindow().getDecorView();
            View toolbar = find(root, v -> v instanceof FLToolbar && v.isShown()
                    && ((FLToolbar) v).getMenu().findItem(R.id.section_item_prominence_override) != null);
            return toolbar != null && find(toolbar, v -> v instanceof FollowButton && v.isShown()) != null;
        });
    }

    /** The kinds of item in a phone section open in their own views: image, video, album, magazine page. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneItemKindsOpenInTheirOwnViews() {
        Activity section = openNewsOnPhone();
        // Every tapItem searches the same section activity, and each driver.next returns the
        // activity that this tap started from it.
        tapItem(section, FeedItem::isImage);
        Activity image = driver.next(section, DetailActivity.class);
        idleUntil("the image view with the item's actions", () -> find(image.getWindow().getDecorView(), v -> v instanceof ImageDetailView
                && find(v, t -> t instanceof FLToolbar && t.isShown() && ((FLToolbar) t).getMenu().findItem(R.id.menu_item_view_on_web) != null) != null) != null);
        tapItem(section, FeedItem::isVideo);
        Activity video = driver.next(section, VideoActivity.class);
        // The video activity receives the item's URL as an extra; only its file name is checked.
        assertTrue(video.getIntent().getStringExtra("video_url").endsWith("bridge-lift.mp4"));
        tapItem(section, FeedItem::isAlbum);
        Activity album = driver.next(section, DetailActivity.class);
        // The album activity must still be running when its picture is found.
        idleUntil("the album's picture", () -> !album.isFinishing() && find(album.getWindow().getDecorView(),
                v -> v instanceof ImageViewTouch && ((ImageViewTouch) v).getDrawable() != null) != null);
        tapItem(section, FeedItem::isFlipmagItem);
        Activity magazine = driver.next(section, DetailActivity.class);
        idleUntil("the magazine view", () -> find(magazine.getWindow().getDecorView(), v -> v instanceof FlipmagDetailView) != null);
    }

    /** An audio item's play button plays it (through the media service); a second tap pauses it. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneAudioItemPlaysAndPauses() {
        AudioView audio = playAudioItem(openNewsOnPhone());
        // A second tap on the same overlay pauses; the audio manager holds the shared playback
        // state.
        audio.playOverlay.performClick();
        idleUntil("the audio paused", () -> !FlipboardManager.getInstance().getAudioManager().isPlaying());
    }

    /** While audio plays, the section toolbar's audio control opens the player, whose buttons pause and go to the next item. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneAudioControlOpensPlayerThatPausesAndGoesToNext() {
        Activity home = driver.firstRun(false, "phone.reader@example.com");
        playAudioItem(openNews(driver, home));
        // A section opened while audio plays shows the audio control in its toolbar.
        Activity section = openNews(driver, home);
        View root = section.getWindow().getDecorView();
        View[] control = new View[1];
        // The audio item must be visible in the menu, not only present in it.
        idleUntil("the toolbar's audio control", () -> (control[0] = find(root, v -> v instanceof FLToolbar && v.isShown()
                && ((FLToolbar) v).getMenu().findItem(R.id.audio_controls) != null
                && ((FLToolbar) v).getMenu().findItem(R.id.audio_controls).isVisible())) != null);
        ((FLToolbar) control[0]).getMenu().findItem(R.id.audio_controls).getActionView().performClick();
        Activity player = driver.next(section, AudioPlayerActivity.class);
        AudioPlayer audio = FlipboardManager.getInstance().getAudioManager();
        player.findViewById(R.id.playPauseButton).performClick();
        // The pause is awaited before next, so the next button's effect shows as playback resuming
        // on news-audio-2.
        idleUntil("the audio paused", () -> !audio.isPlaying());
        player.findViewById(R.id.nextButton).performClick();
        idleUntil("the next audio item playing", () -> audio.isPlaying() && "news-audio-2".equals(audio.getCurrentItem().getId()));
    }

    /** Binds the media service, swipes to the section's audio item and plays it by its play button. */
    private static AudioView playAudioItem(Activity section) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MediaPlayerService.class);
        // The service is created and bound by hand. Robolectric then hands its binder to any
        // bindService call for this component, which is how the app reaches it.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(bind));
        // Registers each audio URL with the shadow player, with a duration of 1260000 ms and no
        // preparation delay, so that the shadow player can prepare and play them.
        for (String url : new String[] {"week-in-news.mp3", "city-council.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://radio.daily-courier.example/" + url),
                    new ShadowMediaPlayer.MediaInfo(1260000, 0));
        }
        View root = section.getWindow().getDecorView();
        AudioView[] audio = new AudioView[1];
        idleUntil("the audio item", () -> {
            audio[0] = (AudioView) find(root, v -> v instanceof AudioView && v.isShown());
            if (audio[0] == null) {
                // Flips on only while no audio item is shown, so the item found stays on screen
                // for the tap.
                swipeUp(find(root, v -> v instanceof FlipView));
            }
            return audio[0] != null;
        });
        audio[0].playOverlay.performClick();
        // The audio manager's isPlaying serves as the poll's condition through a method reference.
        idleUntil("the audio playing", FlipboardManager.getInstance().getAudioManager()::isPlaying);
        return audio[0];
    }

    /** An ad from the stand-in's ad server shows in the feed; its impression and click reach the stand-in. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneFeedShowsAnAdAndReportsItsImpressionAndClick() {
        Activity section = openNewsOnPhone();
        View root = section.getWindow().getDecorView();
        // An item view counts as an ad when it is shown and clickable and its FeedItem tag has a
        // non-null getFlintAd.
        ViewTest ad = v -> v.isShown() && v.hasOnClickListeners() && v.getTag() instanceof FeedItem
                && ((FeedItem) v.getTag()).getFlintAd() != null;
        // The reader flips on until a page shows the ad (it lands on a later page when it comes late),
        // then on and back until the ad's page is landed on.
        int[] turns = new int[1];
        idleUntil("an ad in the feed", () -> {
            // Polls 0 through 8 only look; every tenth poll (9, 19, 29 and so on) swipes on,
            // giving a late ad time to arrive before its page is flipped past.
            if (turns[0]++ % 10 == 9) {
                swipe(find(root, v -> v instanceof FlipView), true);
            }
            return find(root, ad) != null;
        });
        // The counter is reset so the next loop's swipes start on its first poll.
        turns[0] = 0;
        idleUntil("the ad's impression at the stand-in", () -> {
            // Swipes on polls 0, 10, 20 and so on. turns has already been incremented when the
            // direction is picked, so poll 0 sees 1 and swipes up, poll 10 sees 11 and swipes
            // down, and poll 20 sees 21 and swipes up. The feed moves forward and back until the
            // impression is recorded.
            if (turns[0]++ % 10 == 0) {
                swipe(find(root, v -> v instanceof FlipView), turns[0] % 20 == 1);
            }
            return server.adTokens.containsValue("impression");
        });
        // The ad is searched for again because the flips may have replaced the view found earlier.
        find(root, ad).performClick();
        idleUntil("the ad's click at the stand-in", () -> server.adTokens.containsValue("click"));
    }

    private Activity openNewsOnPhone() {
        return openNews(driver, driver.firstRun(false, "phone.reader@example.com"));
    }

    /** The News section, opened from its topic tag on the phone's home. */
    static Activity openNews(FirstRunDriver driver, Activity home) {
        View[] tag = new View[1];
        // Matches any shown topic tag whose text contains news, in any case.
        idleUntil("the News topic tag", () -> (tag[0] = find(home.getWindow().getDecorView(), v -> v instanceof TopicTagView
                && v.isShown() && ((TopicTagView) v).getText().toString().toLowerCase().contains("news"))) != null);
        tag[0].performClick();
        return driver.next(home, SectionActivity.class);
    }

    /** A section opened by a tap on a section tile (not the cover stories) of the tablet's home. */
    static Activity openSectionFromTile(FirstRunDriver driver, Activity home) {
        View[] tile = new View[1];
        // CoverStoryTile is itself a TocTileContainer, so it has to be excluded by type.
        idleUntil("a section tile", () -> (tile[0] = find(home.getWindow().getDecorView(),
                v -> v instanceof TocTileContainer && !(v instanceof CoverStoryTile) && v.isShown())) != null);
        tile[0].performClick();
        return driver.next(home, SectionActivity.class);
    }

    /** Swipes the section's pages on until an item of the kind shows, and taps it. */
    static void tapItem(Activity section, Predicate<FeedItem> kind) {
        View root = section.getWindow().getDecorView();
        View[] item = new View[1];
        idleUntil("an item of the kind", () -> {
            // Only shown, clickable views tagged with a FeedItem are tested, so views on other
            // pages are skipped.
            item[0] = find(root, v -> v.isShown() && v.hasOnClickListeners() && v.getTag() instanceof FeedItem
                    && kind.test((FeedItem) v.getTag()));
            if (item[0] == null) {
                swipeUp(find(root, v -> v instanceof FlipView));
            }
            return item[0] != null;
        });
        item[0].performClick();
    }

    static void swipeUp(View view) {
        swipe(view, true);
    }

    private static void swipe(View view, boolean up) {
        long t = SystemClock.uptimeMillis();
        // Swipes down the horizontal centre. Up goes from 80% to 20% of the height, otherwise from
        // 20% to 80%, in five moves 10 ms apart with the lift at 60 ms. Example: on a view 800
        // pixels high an up swipe passes y 640, 544, 448, 352, 256, 160.
        float x = view.getWidth() / 2f;
        float from = view.getHeight() * (up ? 0.8f : 0.2f);
        float to = view.getHeight() * (up ? 0.2f : 0.8f);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** A tablet TOC tile opens its section; the scrubber's last-page label pages on and loads more. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletTileOpensSectionThatPagesAndLoadsMore() {
        Activity activity = openSectionFromTile(driver, driver.firstRun(true, "tablet.reader@example.com"));
        // The section is looked up by the sid in the activity's intent, so its item list is the
        // one the app pages through.
        Section section = FlipboardManager.getInstance().getCurrentUser().findSection(activity.getIntent().getStringExtra("sid"));
        View last = activity.findViewById(R.id.section_scrubber_right_label);
        // Every poll taps the last-page label again, until the section holds more items than one
        // default feed page. That needs a load beyond the first fetch.
        idleUntil("more items of " + section.getRemoteId(), () -> {
            last.performClick();
            return section.getItems().size() > ContentServer.DEFAULT_FEED_LIMIT;
        });
        // An item on the page opens in the detail view, which marks it read at the stand-in.
        View item = find(activity.getWindow().getDecorView(), v -> v.isShown() && v.hasOnClickListeners()
                && v.getTag() instanceof FeedItem && ((FeedItem) v.getTag()).isPost() && !((FeedItem) v.getTag()).isFlipmagItem());
        item.performClick();
        driver.next(activity, DetailActivity.class);
        // The id comes from the tapped view's tag, which is the item the detail view marks read.
        String id = ((FeedItem) item.getTag()).getId();
        ContentServer.Account account = server.findAccount(FlipboardManager.getInstance().getCurrentUser().uid);
        idleUntil("the read mark of " + id, () -> account.readItems.contains(id));
    }
}
