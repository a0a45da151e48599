/*
 * Shows the detail screen for a feed item: one standalone view (an image, a web page, a metering
 * roadblock or a section-loading placeholder), or a FlipContainer pager of item pages that gains
 * neighbours as the user flips. onCreate picks the mode from intent extras, saved state, section
 * contents and metering access; after that, flip events drive onFlipWillComplete and
 * loadMorePages, which move currentItem2, log usage and insert item, interstitial or roadblock
 * pages. A separate flip-event stream runs loadAdsForPage on a computation thread, creating
 * adManager under a lock, and hands ad placement to insertAdPage on the main thread. Viewing time
 * builds up in timeSpent from viewStartTime across onResume, onPause and item changes. finish
 * returns the flip count, current item id and pages_since_last_ad to the caller.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.perf.metrics.AppStartTrace;

import rx.Observable;

import flipboard.app.R;
import flipboard.app.flip.FlipContainer;
import flipboard.app.flip.FlipManager;
import flipboard.app.flip.PageSource;
import flipboard.app.flip.ViewPage;
import flipboard.base.JsonHelper;
import flipboard.gui.Interstitial;
import flipboard.gui.RefreshViewConfigFactory;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.DetailItemView;
import flipboard.gui.item.Flipmag2DetailView;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.HtmlDetailView;
import flipboard.gui.item.ImageDetailTabletView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RssDetailView;
import flipboard.gui.item.SimplePostItemList;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.gui.section.SectionItemState;
import flipboard.gui.section.SectionLoader;
import flipboard.gui.section.SectionViewTracker;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.AdManager;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedItemUtil;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.usage.UsageTracker;
import flipboard.util.CrashReporter;
import flipboard.util.DownloadCache;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.HappyUserManager;
import flipboard.util.HelpshiftHelper;
import flipboard.util.ImageManager;
import flipboard.util.ImageSaver;
import flipboard.util.MeteringHelper;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;
import flipboard.util.VideoLauncher;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads and overwrites inherited state such as section, currentItem, currentItemId, handler,
 * preferences, swipeEnabled and launchedByFlipboard; the fields below are this screen's own
 * paging, metering, timing and ad state.
 */
public class DetailActivity extends SectionActivity2 {

    /**
     * Logger for pager page counts and for the decisions about loading and removing pages.
     */
    public static final FlipLog LOG = FlipLog.getLogger("detail-tab");

    /**
     * Intent extra keys. When EXTRA_IMAGE_URL or EXTRA_OPEN_URL is present, onCreate shows one
     * standalone view built by createViewFromExtras instead of item pages; EXTRA_USE_WIDE_VIEWPORT
     * defaults to true when absent.
     */
    private static final String EXTRA_IMAGE_URL = "detail_image_url";
    private static final String EXTRA_OPEN_URL = "detail_open_url";
    private static final String EXTRA_USE_WIDE_VIEWPORT = "use_wide_viewport";

    /**
     * Set only when a standalone image comes from the extras; setupDetailToolbar reads it to offer
     * a save-image menu entry when there is no current item.
     */
    String imageUrl;
    /**
     * Finger distance recorded when the second pointer went down; 0 means no pinch is in progress.
     * dispatchTouchEvent scales the content by the current distance divided by this value.
     */
    private double pinchStartDistance;
    /**
     * Highest pointer count seen since the last ACTION_DOWN. Pinch-to-close fires only when this
     * is exactly 2, so a three-finger gesture never closes the screen.
     */
    int maxPointerCount;
    /**
     * Ordered ids of the items the user can page through. loadMorePages finds the neighbour of an
     * edge page through indexOf on this list; it is empty when the extra is missing, so no
     * neighbours are ever loaded.
     */
    private List<String> itemIds;
    /**
     * Usage origin sent with item events; onFlipWillComplete replaces it with "detail_page_flip"
     * once the user flips to another item.
     */
    String navFrom;

    /**
     * True while a section refresh must deliver the item. While set, onCreate does not exit even
     * though no detail view exists yet; the section observer clears it on END_UPDATE and sets it
     * again when it retries.
     */
    boolean loadingSection;
    /**
     * Placeholder view shown while waiting for the section; the observer hides its loading state
     * when it gives up finding the item.
     */
    SectionLoader sectionLoader;
    /**
     * Once a related-stories page has been added, insertAdPage only places ads on pages inside the
     * article's own page count.
     */
    boolean relatedStoriesAdded;

    /**
     * Flags for the first-launch pages (terms, privacy policy, account help) opened by URL;
     * onDestroy sends the exit event that matches the enter event sent in onCreate.
     */
    private boolean showingTos;
    private boolean showingPrivacyPolicy;
    private boolean showingForgotPassword;
    /**
     * With originSection and flipboardButtonTitle, makes the toolbar or social bar show a button
     * back to the origin section.
     */
    private boolean launchedBySStream;
    private String flipboardButtonTitle;
    private Section originSection;

    /**
     * elapsedRealtime at the start of the current viewing stretch; set in onResume and after each
     * item's view time is logged.
     */
    long viewStartTime;
    /**
     * Milliseconds spent on the current item. onPause and item changes add the elapsed stretch;
     * logItemViewTime clears it after logging.
     */
    long timeSpent;

    /**
     * Number of flips since the activity launch. For use in usage data.
     */
    private int flipCount;

    /**
     * Set by createViewForItem when it builds a FlipmagDetailView. It keeps onCreate in pager mode
     * and selects the orientation rule in updateOrientation.
     */
    private boolean isFlipmag;
    /**
     * When set, finish replaces the exit animation with a fade-out; image views and pinch-to-close
     * set it.
     */
    private boolean finishWithFade;

    /** The web page view, if one was created. Used to handle back press and touch input. */
    private HtmlDetailView htmlView;

    /**
     * The view to render the item page(s)
     */
    FlipContainer flipPager;

    /**
     * Item whose page is currently shown. Unlike the inherited currentItem it follows flips, and
     * it drives ads, usage logging, saved state and the result extras.
     */
    FeedItem currentItem2;

    /**
     * True when the item has metering enabled and its content service equals the section's content
     * service name; it also stops the larger page limits on big heaps.
     */
    boolean metered;

    /**
     * Whether or not meteringHelper wants to meter this item.
     */
    boolean meteringActive;

    /**
     * Number of item pages inserted into the pager. onFlipWillComplete stops loading once it
     * passes maxPagesLoaded, and FLIP_FINISHED removes a far page and lowers it again.
     */
    int pagesLoaded;

    /**
     * Read from the launching intent, refreshed from adManager after each landed page and returned
     * by finish, so ad spacing continues across detail screens.
     */
    int pagesSinceLastAd;

    /**
     * When fewer pages than this remain ahead after a NEXT flip, another page is loaded; onCreate
     * raises it from 1 to 2 on large heaps.
     */
    int pagesBeforeLoad = 1;

    /**
     * Above this count, finished flips remove the farthest page; onCreate raises it from 3 to 5 on
     * large heaps.
     */
    int maxPagesLoaded = 3;

    /** Set to true when the user moves to the last page. */
    boolean pageFlipped = false;
    /** How many times have we flipped on the current item */
    int flipsOnItem = 1;

    /** Guards the creation of adManager */
    private final Object lock = new Object();
    /**
     * Null until loadAdsForPage creates it; replaced when a flip reaches a new item. It is written
     * on computation threads and read by insertAdPage on the main thread.
     */
    AdManager adManager;

    /**
     * Lets AdManager read the pager's current size; it reports 0 by 0 when no pager exists or
     * before layout.
     */
    private final AdManager.ScreenSizeProvider pageSizeProvider = new AdManager.ScreenSizeProvider() {
        @Override
        public Point getScreenSize() {
            Point size = new Point();
            if (flipPager != null) {
                size.set(flipPager.getWidth(), flipPager.getHeight());
            }
            return size;
        }
    };
    /** Maps a page of the flipmag view to the ad placed on it */
    SparseArray<Ad> adsByPage = new SparseArray<Ad>();


    /**
     * True when the content is one view set straight into the activity with no pager. It turns off
     * tablet pinch-to-close and selects which view onBackPressed asks to go back.
     */
    private boolean singleView;
    /**
     * The sole view in single-view mode, or the first page of the pager.
     */
    private PageSource currentDetailView;

    /**
     * Chooses the content in this order: a roadblock when metering denies access, a standalone
     * image or URL from the extras, a loader that waits for a section refresh, or the view for
     * currentItem2. It then wraps that page in a pager unless singleView, schedules loading of one
     * neighbour in each direction, and wires the ad streams.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records this activity's onCreate time for startup tracing; onStart and onResume record
        // the matching times.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.DetailActivity");
        super.onCreate(savedInstanceState);
        // The inherited onCreate may already have finished the activity, so nothing else is set
        // up.
        if (isFinishing()) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        if ((section == null && (extras == null || extras.size() <= 1))) {
            // if section == null and extras size == 1 then extras only contained the referrer info from the install
            // flow.  The section may not be restored immediately so we abort for now
            FlipLog.MAIN.debug("exiting, no section present");
            finish();
            return;
        }

        bottomSheetEnabled = true;

        // Missing key reads as 0, so ad spacing starts from zero for a fresh launch.
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");

        // Decide if the item will be metered so sections can load in the correct state before the view is populated
        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // A widget launch counts as not launched by the app, which makes the widget tap get logged
        // below and sets the toolbar navigation for an outside launch.
        launchedByFlipboard = launchedByFlipboard && !openedFromWidget;
        if (currentItem != null) {
            // Cross-service means the item's content service equals the section's: an item from
            // service "x" in a section of service "x" is metered when metering is enabled, while
            // the same item elsewhere is only meteringActive on a phone whose service config shows
            // roadblocks everywhere.
            boolean isCrossService = currentItem.getContentService() != null && currentItem.getContentService().equals(
                    section.getContentServiceName());
            metered = currentItem.getMeteringEnabled() && isCrossService;
            meteringActive = currentItem.getMeteringEnabled() && (isCrossService
                    || (FlipboardManager.getInstance().isPhone()
                    && FlipboardManager.getInstance().getConfigService(currentItem.getContentService()).meteringShowRoadblockViewsEverywhere));
        }

        // check if we need more memory
        if ((Runtime.getRuntime().maxMemory() > 300 * 1024 * 1024) && !metered) {
            pagesBeforeLoad = 2;
            maxPagesLoaded = 5;
        }

        String[] itemIdsParam = extras.getStringArray("extra_item_ids");
        // An absent extra gives an empty list, so later indexOf lookups return -1 and no neighbour
        // pages load.
        itemIds = itemIdsParam != null ? Arrays.asList(itemIdsParam) : new ArrayList<String>(0);
        final String itemId;
        // Saved state is read before the extras so the item shown before recreation, possibly
        // reached by flipping, is restored instead of the one first opened.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            itemId = savedInstanceState.getString("extra_current_item");
        } else {
            itemId = extras.getString("extra_current_item");
        }

        // Restore the current item id (used for caching pages). Try from savedInstanceState first, then use extras
        if (section != null) {
            // The section lookup result is unwrapped by FeedItemUtil before use, so currentItem2
            // holds the unwrapped item.
            currentItem2 = section.findItem(itemId);
            currentItem2 = FeedItemUtil.unwrapActivityItem(currentItem2);

            // fall back to savedInstanceState if the section does not have the item.
            if (currentItem2 == null && savedInstanceState != null) {
                final String itemJson = savedInstanceState.getString("state_item_json");
                if (itemJson != null) {
                    currentItem2 = JsonHelper.fromJson(itemJson, FeedItem.class);
                    if (section != null && currentItem2 != null) {
                        // Adding the restored item back to the section lets later findItem calls,
                        // including the toolbar lookup, find it.
                        section.items.addAll(Collections.singletonList(currentItem2));
                    }
                }
            }

            // Submit widget tap event before marking items read
            if (!launchedByFlipboard) {
                if (openedFromWidget) {
                    UsageTracker.submitWidgetTap(getIntent(), section.tocSection.getRemoteid(), itemId, currentItem2);
                }
                section.getItems();
            }
        }

        navFrom = extras.getString("flipboard_nav_from");

        //synthesize an item if intentData results in an unknown item
        FeedItem itemToRead = currentItem2;
        // A synthetic item stands in when the section lacks the id, so marking read and the enter
        // event still have an item; it carries the referring ad's id and type when the id extra is
        // above 0.
        if (itemToRead == null) {
            itemToRead = new FeedItem("synthetic-client-unknown-item-type");
            itemToRead.setId(itemId);
            int referringAdId = extras.getInt("extra_referring_ad_id");
            if (referringAdId > 0) {
                itemToRead.setFlintAd(new Ad());
                itemToRead.getFlintAd().ad_id = referringAdId;
                itemToRead.getFlintAd().ad_type = extras.getString("extra_referring_ad_type");
            }
        }

        // Mark the item as read
        markItemRead(itemToRead, section);

        // log enter event with page_num 0
        logItemEntered(itemToRead, section, navFrom);

        // Determine if metered reading for this service/item is active
        MeteringHelper.ReadAccess readAccess = MeteringHelper.checkReadAccess(this, currentItem);
        if (meteringActive && readAccess == MeteringHelper.ReadAccess.NONE) {
            // if unavailable, show message
            RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.nyt_roadblock, null);
            roadBlock.setService(currentItem.getContentService());
            currentDetailView = new ViewPage(roadBlock);
            singleView = true;
        } else {
            // This flag only changes the flow when there is also no current item, in the loader
            // branch below.
            if (extras.getBoolean("section_fetch_new", false)) {
                loadingSection = true;
            }

            launchedBySStream = extras.getBoolean("launched_by_sstream", false);
            if (launchedBySStream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");
                if (originSectionId != null) {
                    // launched from sstream with an origin section, find or create it
                    originSection = handler.getCurrentUser().findSection(originSectionId);
                    if (originSection == null) {
                        originSection = new Section(originSectionId, null, null, null, null, false);
                        handler.getCurrentUser().addSection(originSection);
                    }
                } else {
                    // we are launched by sstream, but no origin.
                    originSection = section;
                }
            }

            // Any non-null currentDetailView built here leads to single-view mode, so image and
            // URL extras never get a pager.
            if (extras.containsKey(EXTRA_IMAGE_URL)) {
                // show a single image in a new view
                currentDetailView = createViewFromExtras(extras);
                singleView = true;
            } else if (extras.containsKey(EXTRA_OPEN_URL)) {
                // show a single html url in a new view
                currentDetailView = createViewFromExtras(extras);

                // The terms and privacy URLs must match the config exactly, while the account-help
                // URL only needs to start with the configured value. htmlView was just set by
                // createViewFromExtras, so the contact button attaches to the web view being
                // shown.
                String url = getIntent().getExtras().getString(DetailActivity.EXTRA_OPEN_URL);
                if (url != null) {
                    String event = null;
                    if (url.equals(ConfigAccess.getConfigSetting().TermsOfUseURLString)) {
                        event = "tos";
                        showingTos = true;
                    } else if (url.equals(ConfigAccess.getConfigSetting().PrivacyPolicyURLString)) {
                        event = "privacy_policy";
                        showingPrivacyPolicy = true;
                    } else if (url.startsWith(ConfigAccess.getConfigSetting().AccountHelpURLString)) {
                        event = "forget_username_pwd";
                        showingForgotPassword = true;
                        if (htmlView != null) {
                            htmlView.addContactButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    HelpshiftHelper.openChat(DetailActivity.this, "detail");
                                }
                            });
                        }
                    }

                    // The enter event is sent only for the three first-launch pages; other URLs
                    // set no flag and onDestroy sends nothing for them.
                    if (event != null) {
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                            .set(UsageEvent.CommonEventData.type, event)
                            .submit();
                    }
                }
                singleView = true;
            } else if (currentItem == null && loadingSection) {
                // Without a section there is nothing to wait for: clearing loadingSection and the
                // view makes the check below report the problem and exit.
                if (section == null) {
                    AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "DetailActivity_section_null_from_sstream");
                    loadingSection = false;
                    currentDetailView = null;
                } else {
                    // no meta, wait for section load
                    section.addObserver(new Observer() {
                        private int updateCount;

                        @Override
                        public void onEvent(Object observable, Object data, Object arg) {
                            switch ((Section.UpdateMessage) data) {
                                case END_UPDATE: {
                                    updateCount += 1;
                                    // Removing the observer first means a retry must add it back
                                    // explicitly, which the retry path below does.
                                    section.removeObserver(this);
                                    loadingSection = false;

                                    // section should now exist, attempt to refind the item
                                    if (section.hasItems()) {
                                        // Looks up the inherited currentItemId, which may differ
                                        // from the id read earlier in onCreate.
                                        currentItem = section.findItem(currentItemId);
                                        currentItem = FeedItemUtil.unwrapActivityItem(currentItem);

                                        if (currentItem != null) {
                                            currentItem2 = currentItem;
                                            if (!isFinishing()) {
                                                // View work runs through runOnUiThread, and
                                                // isFinishing is checked again inside because the
                                                // activity may finish before the runnable runs.
                                                handler.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isFinishing()) {
                                                            // An album is shown by opening a new detail screen
                                                            // for it, and this one closes.
                                                            if (currentItem.isAlbum()) {
                                                                // An album was returned. Go to its detail view.
                                                                SocialActions.openDetailForResult(currentItem, DetailActivity.this, navFrom);

                                                                finish();
                                                            } else {
                                                                // For a FlipmagDetailView this also sets isFlipmag,
                                                                // which updateOrientation reads on the next line.
                                                                PageSource loaded = createViewForItem(currentItem);

                                                                // Force setting the requested orientation.
                                                                updateOrientation();

                                                                if (loaded instanceof FlipmagDetailView) {
                                                                    // Same pager overrides as the multi-page pager built
                                                                    // later: flip disabled by isFlipEnabled, 4 textures,
                                                                    // touchSlop as cancel distance and no flip-state
                                                                    // handling.
                                                                    flipPager = new FlipContainer(DetailActivity.this, RefreshViewConfigFactory.INSTANCE.createRefreshConfig()) {

                                                                        @Override
                                                                        protected boolean isFlipEnabled() {
                                                                            return false;
                                                                        }

                                                                        @Override
                                                                        protected int getDesiredNumberOfTextures() {
                                                                            return 4;
                                                                        }

                                                                        @Override
                                                                        protected int getCancelDistance() {
                                                                            return touchSlop;
                                                                        }

                                                                        @Override
                                                                        protected void onFlipStateChanged() {
                                                                            // no op
                                                                        }
                                                                    };

                                                                    // Counts each completed flip on this pager into
                                                                    // flipsOnItem for the viewed event, only while the
                                                                    // activity lifecycle is active.
                                                                    Observable flipWillComplete = FlipManager.getFlipEvents()
                                                                            .filter(new rx.functions.Func1<FlipManager.FlipEvent, Boolean>() {
                                                                                @Override
                                                                                public Boolean call(FlipManager.FlipEvent flipEvent) {
                                                                                    return flipEvent.pager == flipPager
                                                                                            && flipEvent.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE;
                                                                                }
                                                                            })
                                                                            .compose(LifecycleTransformers.<FlipManager.FlipEvent>bindActivityLifecycle(DetailActivity.this))
                                                                            .doOnNext(new rx.functions.Action1<FlipManager.FlipEvent>() {
                                                                                @Override
                                                                                public void call(FlipManager.FlipEvent event) {
                                                                                    flipsOnItem++;
                                                                                }
                                                                            });
                                                                    // Errors from the flip stream are ignored so they do
                                                                    // not reach the default error handling.
                                                                    flipWillComplete.subscribe(new ErrorLoggingSubscriber<FlipManager.FlipEvent>() {
                                                                        @Override
                                                                        public void onError(Throwable throwable) {
                                                                            // no op
                                                                        }
                                                                    });
                                                                    // The loaded page is the only page, counted once in
                                                                    // pagesLoaded, and the pager takes back presses
                                                                    // before the activity.
                                                                    flipPager.setShouldHaveFlipToRefresh(false);
                                                                    flipPager.insertFlippableView(-1, loaded);
                                                                    pagesLoaded++;
                                                                    addOnBackPressedListener(flipPager);
                                                                    setContentView(flipPager);
                                                                } else {
                                                                    // update UI
                                                                    setContentView(loaded.getView());
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // No items means the lookup is skipped, and the code below
                                        // gives up because hasItems is false.
                                        FlipLog.MAIN.warn("Section has no items in detailview");
                                    }

                                    if (currentItem == null) {
                                        // Retries only for a section that has items, is not
                                        // itemBased and has produced fewer than 40 END_UPDATEs
                                        // here; it re-registers, then normalizes the section after
                                        // 50 ms so another update arrives.
                                        if (section.hasItems() && (updateCount < 40) && !section.itemBased) {
                                            loadingSection = true;
                                            section.addObserver(this);
                                            handler.postDelayed(50, new Runnable() {
                                                @Override
                                                public void run() {
                                                    FeedUpdater.normalizeSection(section);
                                                }
                                            });
                                            return;
                                        }
                                        // if we don't have an item, and we aren't getting an update we should log and stop the loader
                                        FlipLog.MAIN.warn("DetailView is null after section load, showing no-content view instead");

                                        // Giving up hides the loader's loading state on the UI
                                        // thread; the loader stays as the screen's content.
                                        if (!isFinishing()) {
                                            handler.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (sectionLoader != null) {
                                                        sectionLoader.hideLoading();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    return;
                                }

                                case IN_PROGRESS:
                                    handler.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The loader only shows loading for IN_PROGRESS
                                            // messages whose argument is Boolean.TRUE.
                                            boolean value = Boolean.TRUE.equals(arg);
                                            if (sectionLoader != null && value) {
                                                sectionLoader.showLoading();
                                            }
                                        }
                                    });
                                    // fall through
                                default:
                            }
                        }
                    });

                    // The refresh starts only after the observer is registered, so its END_UPDATE
                    // reaches the observer.
                    FeedUpdater.refreshSectionAuto(section, false);
                    sectionLoader = new SectionLoader(this, section, navFrom);
                    sectionLoader.showLoading();
                    // The loader is the sole view until the item arrives, so singleView is true
                    // and onCreate sets up no pager or ads.
                    currentDetailView = new ViewPage(sectionLoader);
                    singleView = true;
                }
            } else if (currentItem2 != null) {
                currentDetailView = createViewForItem(currentItem2);
                // Counts this article toward the metering period, which later interstitials and
                // roadblocks compare against.
                MeteringHelper.recordArticleRead(this, currentItem2);
                // Pager mode is used when there are item ids to page through or the item is a
                // flipmag; with an empty id list and a non-flipmag item, singleView is true.
                singleView = !(!itemIds.isEmpty() || isFlipmag);
            }
        }

        // No view and nothing loading means nothing can be shown: the state is reported, and a
        // widget launch navigates up instead of just finishing.
        if (currentDetailView == null && !loadingSection) {
            FlipLog.MAIN.debug("exiting, can't find a fitting detailview");
            CrashReporter.reportNonFatal(new IllegalStateException("can't find a fitting detailview"),
                "section is " + section + ", item id is " + currentItemId + ", extras: " + extras);
            AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "DetailActivity_item_null");
            if (openedFromWidget) {
                navigateUp();
            } else {
                finish();
            }
            return;
        }

        if (!singleView) {
            // Pager for multi-page mode; its overrides disable flipping through isFlipEnabled,
            // request 4 textures, cancel at touchSlop and ignore flip-state changes.
            flipPager = new FlipContainer(DetailActivity.this, RefreshViewConfigFactory.INSTANCE.createRefreshConfig()) {

                @Override
                protected boolean isFlipEnabled() {
                    return false;
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected int getCancelDistance() {
                    return touchSlop;
                }

                @Override
                protected void onFlipStateChanged() {
                    // no op
                }
            };

            flipPager.setShouldHaveFlipToRefresh(false);
            // A single subscription on the main thread handles this pager's FLIP_WILL_COMPLETE
            // (switch items, load more) and FLIP_FINISHED (prune pages, drop stale interstitials).
            FlipManager.getFlipEvents()
                    .filter(new rx.functions.Func1<FlipManager.FlipEvent, Boolean>() {
                        @Override
                        public Boolean call(FlipManager.FlipEvent flipEvent) {
                            return flipEvent.pager == flipPager
                                    && (flipEvent.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE
                                    || flipEvent.type == FlipManager.FlipEventType.FLIP_FINISHED);
                        }
                    })
                    .compose(LifecycleTransformers.<FlipManager.FlipEvent>bindActivityLifecycle(DetailActivity.this))
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnNext(new rx.functions.Action1<FlipManager.FlipEvent>() {
                        @Override
                        public void call(FlipManager.FlipEvent event) {

                            if (event.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE) {
                                onFlipWillComplete(event.direction);
                            } else if (event.type == FlipManager.FlipEventType.FLIP_FINISHED) {
                                // remove pages that are no longer needed, depending on pagesLoaded
                                if (pagesLoaded > maxPagesLoaded) {
                                    LOG.debug("and even removing one");
                                    if (event.direction == FlipManager.Direction.NEXT && flipPager.getCurrentViewIndex() > 0) {
                                        flipPager.removeFlippableViewAt(0);
                                        pagesLoaded--;
                                    } else if (event.direction == FlipManager.Direction.PREVIOUS
                                            && (flipPager.getNumberOfPages() - flipPager.getCurrentViewIndex() - 1) > pagesBeforeLoad) {
                                        // remove the largest index, as it is farthest from the current view
                                        flipPager.removeFlippableViewAt(flipPager.getNumberOfPages() - 1);
                                        pagesLoaded--;
                                    }
                                }
                                int numPages = flipPager.getNumberOfPages();
                                LOG.debug("Number of pages: %d, current index: %d",
                                        numPages, flipPager.getCurrentViewIndex());

                                // remove any previous interstitials
                                if (metered || meteringActive) {
                                    // An Interstitial stores the read count from when it was built
                                    // in index. Once the count for its service differs, it is
                                    // marked with the readArticle exit path and removed. Removals
                                    // are collected first so the pager is not changed while it is
                                    // being indexed.
                                    List<View> remove = new ArrayList<View>(numPages);
                                    for (int i = 0; i < numPages; i++) {
                                        View cur = flipPager.getPageView(i);
                                        if (cur instanceof Interstitial) {
                                            int pagesPassed = MeteringHelper.countItemsReadThisPeriod(cur.getContext(),
                                                    ((Interstitial) cur).serviceName);
                                            if (((Interstitial) cur).index != pagesPassed) {
                                                ((Interstitial) cur).setExitPath(MeteringHelper.ExitPath.readArticle);
                                                remove.add(cur);
                                            }
                                        }
                                    }
                                    for (View view : remove) {
                                        flipPager.removeFlippableView(view);
                                    }
                                }
                            }
                        }
                    })
                    .subscribe();

            // Position -1 is the same one loadMorePages uses for NEXT, and 0 the one for PREVIOUS.
            flipPager.insertFlippableView(-1, currentDetailView);
            addOnBackPressedListener(flipPager);

            // Related stories are requested only on phones, and only when the first page is a
            // FlipmagDetailView.
            if (FlipboardManager.getInstance().isPhone() && flipPager.getCurrentView().getChild() instanceof FlipmagDetailView) {
                // request the related stories for the current item and add them as a page once loaded
                FlipmagDetailView flipmag = (FlipmagDetailView) flipPager.getCurrentView().getChild();
                FlipboardManager.getInstance().getFlapClient()
                        .requestRelatedStories(currentItem2, flipmag.getPageLoadObservable())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnNext(new rx.functions.Action1<FeedItem>() {
                            @Override
                            public void call(FeedItem relatedStoriesGroup) {
                                // Picks at most 5 items: the best cover item first, then posts
                                // that have a title and are not hidden for the user, skipping the
                                // cover item.
                                List<FeedItem> originalItems = relatedStoriesGroup.getItems();
                                List<FeedItem> items = new ArrayList<FeedItem>();
                                int maxItems = 5;
                                User user = FlipboardManager.getInstance().getCurrentUser();
                                FeedItem bestCoverItem = SectionCoverHelper.pickBestCoverItem(originalItems);
                                if (bestCoverItem != null) {
                                    items.add(bestCoverItem);
                                    maxItems--;
                                }

                                for (FeedItem item : originalItems) {
                                    if (maxItems <= 0) {
                                        break;
                                    }

                                    if (item != bestCoverItem &&
                                            item.isPost() &&
                                            !TextUtils.isEmpty(item.getTitle()) &&
                                            !user.isItemHidden(item)) {
                                        items.add(item);
                                        maxItems--;
                                    }
                                }

                                // The list page is added only with at least 3 items: a cover item
                                // plus 2 qualifying posts gives 3 and is added, a cover item plus
                                // 1 gives 2 and is dropped.
                                if (items.size() >= 3) {
                                    SimplePostItemList simplePostItemList = SimplePostItemList.create(DetailActivity.this,
                                            relatedStoriesGroup.getTitle(), items, section, currentItem2, navFrom);
                                    flipPager.addFlippableView(simplePostItemList);

                                    // The current flipmag's bridge is told its page count grew,
                                    // and relatedStoriesAdded then limits where insertAdPage
                                    // places ads.
                                    View contentView = flipPager.getCurrentView().getChild();
                                    if (contentView instanceof FlipmagDetailView) {
                                        ((FlipmagDetailView) contentView).bridge.incrementPageCount();
                                    }
                                    relatedStoriesAdded = true;
                                }
                            }
                        })
                        .compose(LifecycleTransformers.<FeedItem>bindActivityLifecycle(this))
                        .subscribe(new EmptyObserver<FeedItem>());
            }

            // Counts the first page, so pagesLoaded starts at 1 before any neighbour loads.
            pagesLoaded++;
            // After 300 ms, one neighbour is loaded in each direction, filling the pager before
            // the first flip.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loadMorePages(FlipManager.Direction.NEXT);
                    loadMorePages(FlipManager.Direction.PREVIOUS);
                }
            };
            FlipboardManager.getInstance().postDelayed(300, runnable);

            setContentView(flipPager);
        } else {
            // set page as only view
            if (currentDetailView != null) {
                // Single-view mode sets the page's view directly; with no view (loader branch
                // without a section) nothing is set.
                setContentView(currentDetailView.getView());
            }
        }

        // Ads need both an item and a pager, so the roadblock, standalone views and the loader get
        // none.
        if (currentItem != null && flipPager != null) {
            // initialize ads and call onPageLanded for first page
            final int pageIndex = flipPager.getCurrentViewIndex();
            // Ad setup runs off the main thread through the computation scheduler, with
            // forceRecreate true, so a fresh AdManager is built for the first page.
            Observable.just((Object) null)
                    .compose(LifecycleTransformers.<Object>bindActivityLifecycle(DetailActivity.this))
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .doOnNext(new rx.functions.Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            loadAdsForPage(pageIndex, true);
                        }
                    })
                    .subscribe();

            // insert an ad if there is an ad available for the current or the previous page
            // and if it is the fist ad on that page.
            FlipManager.getFlipEvents()
                    .filter(new rx.functions.Func1<FlipManager.FlipEvent, Boolean>() {
                        @Override
                        public Boolean call(FlipManager.FlipEvent flipEvent) {
                            return flipEvent.pager == flipPager
                                    && (flipEvent.type == FlipManager.FlipEventType.FLIPS_IDLE
                                    || flipEvent.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE);
                        }
                    })
                    .compose(LifecycleTransformers.<FlipManager.FlipEvent>bindActivityLifecycle(this))
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .map(new rx.functions.Func1<FlipManager.FlipEvent, FlipManager.FlipEvent>() {
                        @Override
                        public FlipManager.FlipEvent call(FlipManager.FlipEvent event) {
                                if (event.pageView != null && event.pageView.getChild() instanceof FlipmagDetailView) {
                                    FlipmagDetailView pagedView = (FlipmagDetailView) event.pageView.getChild();
                                    // The page index captured in onCreate is used here even when
                                    // the manager is created after later flips.
                                    if (adManager == null) {
                                        // load ads if needed
                                        loadAdsForPage(pageIndex, false);
                                    }
                                    if (event.type == FlipManager.FlipEventType.FLIPS_IDLE) {
                                        final int currentPage = pagedView.getCurrentPage();
                                        // pageFlipped becomes true once the last page is reached
                                        // (page 4 of a 5-page article) and stays true until
                                        // logItemViewTime resets it.
                                        pageFlipped = pageFlipped || (currentPage == pagedView.getPageCount() - 1);
                                        if (adManager != null) {
                                            Ad maybeForThis = adsByPage.get(currentPage);
                                            adManager.onPageLanded(currentPage, maybeForThis, 0,
                                                    FeedItemUtil.getTopicSectionIds(currentItem2));
                                            // Copied back so the value returned by finish reflects
                                            // the manager's spacing.
                                            pagesSinceLastAd = adManager.pagesShownSinceLastAd;
                                        }
                                }
                            }
                            return event;
                        }
                    })
                    .filter(new rx.functions.Func1<FlipManager.FlipEvent, Boolean>() {
                        @Override
                        public Boolean call(FlipManager.FlipEvent event) {
                            return event.type == FlipManager.FlipEventType.FLIPS_IDLE;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnNext(new rx.functions.Action1<FlipManager.FlipEvent>() {
                        @Override
                        public void call(FlipManager.FlipEvent event) {
                            insertAdPage();
                        }
                    })
                    .subscribe();
        }

        HappyUserManager.incrementDetailViews();
    }

    /**
     * Runs on the main thread only, and only between flips. It asks adManager where the next ad
     * goes on the current flipmag page; a placement with an asset is downloaded when it has a URL
     * and then added as an AdItemView page. Without a placement it falls back to the manager's
     * unseen video ad.
     */
    final void insertAdPage() {
        FlipboardUtils.checkUiThread("tryInsertAdPage");

        // Do nothing if we are currently flipping
        if (flipPager.getRunningFlips() != 0) {
            return;
        }
        // defensive check
        final View view = flipPager.getCurrentView().getChild();
        if (!(view instanceof FlipmagDetailView)) {
            return;
        }
        final FlipmagDetailView flipmagView = ((FlipmagDetailView) view);
        final int currentPage = flipmagView.getCurrentPage();
        // The null argument and the item's topic section ids are passed to the manager's placement
        // decision.
        final AdManager.AdPlacement placement = adManager.nextAdToPlace(currentPage, null, FeedItemUtil.getTopicSectionIds(currentItem2));
        // A placement without an asset is handled like no placement, going to the unseen-ad
        // branch.
        if (placement != null && placement.asset != null) {
            /** Declared final for use in inner class */
            final int adPage = placement.ad.getPage();
            // Only place the ad if no related stories list was added, or if the ad page is
            // before all the related stories pages.
            if (!relatedStoriesAdded || adPage < flipmagView.getPageCount()) {
                // An asset URL is fetched through DownloadCache; without one, an observable of a
                // single null completes at once, so onCompleted places the ad with no download.
                Observable loadAsset = (placement.asset.url != null
                                        ? DownloadCache.fetchBytes(placement.asset.url)
                                                       .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                                       .compose(LifecycleTransformers.<Pair<byte[],
                                        String>>bindActivityLifecycle(DetailActivity.this))
                                                       .doOnNext(new rx.functions.Action1<Pair<byte[], String>>() {
                                                           @Override
                                                           public void call(Pair<byte[], String> bitmapPair) {
                                                               // A null download result is turned into an error,
                                                               // which sends the subscriber to onError and discards
                                                               // the ad.
                                                               if (bitmapPair == null) {
                                                                   throw new RuntimeException(
                                                                                    "unsuccessful download of ad");
                                                               }
                                                           }
                                                       })
                                        : Observable.just((Object) null));
                // Asynchronously get assets and update the item page for this ad.
                loadAsset.subscribe(new ErrorLoggingSubscriber<Pair<byte[], String>>() {
                    @Override
                    public void onCompleted() {
                        // The ad is recorded for its page before it is shown, so later
                        // onPageLanded calls for that page receive it.
                        adsByPage.put(adPage, placement.ad);
                        AdItemView adView = (AdItemView) View.inflate(DetailActivity.this,
                                R.layout.item_ad, null);
                        adView.bind(section, placement);
                        adView.setVideoInfo(placement.ad);
                        adView.bind(section, currentItem2);
                        flipmagView.addAdPage(adPage, adView);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AdManager.log.warnThrowable(throwable);
                        // The ad page that failed is discarded with recycleIfFound set to true.
                        adManager.discardUnplacedAd(adPage, /*recycleIfFound*/true);
                    }
                });
            }
        } else {
            // If there is no ad placed try to create a page with the unseen ad if possible.
            // Calculate the location of this ad as it should be shown normally.
            // Take into account the unseen ad min pages before shown and the one actually seen.
            Ad unseen = adManager.unseenAd;
            // The unseen ad may only go right after the current page. Example: last ad on page 3
            // with min_pages_before_shown 4 allows page 7 at the earliest; on current page 2,
            // max(7, 3) = 7 is beyond page 3, so nothing is placed. With no ads yet (last page 0),
            // min 2 and current page 5, the ad goes on page 6 if the article has more than 6
            // pages.
            if (unseen != null) {
                final int adPage;
                int lastAdPage = 0;
                int lastAdIndex = adsByPage.size() - 1;
                if (lastAdIndex >= 0) {
                    lastAdPage = adsByPage.keyAt(lastAdIndex);
                }

                int firstAllowedPage = lastAdPage + unseen.min_pages_before_shown;
                // However if the current page is further away use that instead.
                adPage = Math.max(firstAllowedPage, currentPage + 1);
                int numPages = flipmagView.getPageCount();
                // Make sure you don't place the ad at the end of a flipper.
                if (adPage < numPages && adPage <= (currentPage + 1)) {
                    // skip any ad that is not video for the moment
                    if (unseen.item != null && unseen.item.isVideoAd()) {
                        adsByPage.put(adPage, unseen);
                        VideoAdItemView adView = (VideoAdItemView) LayoutInflater.from(this)
                                .inflate(R.layout.item_video_ad, flipmagView, false);
                        adView.bind(section, unseen.item);
                        flipmagView.addAdPage(adPage, adView);
                        // Clearing unseenAd keeps the same ad from being placed again on a later
                        // idle event.
                        adManager.unseenAd = null;
                    }
                }
            }
        }
    }

    /**
     * Builds a standalone page from the extras. An image disables swiping, closes on a single tap
     * and fades out; an HTML string loads into a web view; a URL loads with a close button unless
     * it came from an ad, using wide-viewport settings that default to true.
     */
    private PageSource createViewFromExtras(Bundle extras) {
        FrameLayout view = null;
        if (extras.containsKey(EXTRA_IMAGE_URL)) {
            swipeEnabled = false;
            imageUrl = extras.getString(EXTRA_IMAGE_URL);
            ImageDetailView child = new ImageDetailView(this, imageUrl);
            view = child;
            child.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }

            });

            finishWithFade = true;
        } else if (extras.containsKey("flipmag_show_html")) {
            htmlView = new HtmlDetailView(this, true);
            view = htmlView;
            String html = extras.getString("flipmag_show_html");
            // The HTML string is loaded as data with a "text/html" MIME type and UTF-8 encoding,
            // not as a URL.
            htmlView.webView.loadData(html, "text/html", "utf-8");
        } else if (extras.containsKey(EXTRA_OPEN_URL)) {
            // Pages opened from an ad (the referring ad id extra is present) get no close button.
            boolean closeButton = !extras.containsKey("extra_referring_ad_id");
            htmlView = new HtmlDetailView(this, closeButton);
            view = htmlView;
            String url = extras.getString(EXTRA_OPEN_URL);
            // Wide viewport and overview mode both follow the same extra, so a page either fits
            // the screen in overview or uses the device width.
            boolean wideViewport = extras.getBoolean(EXTRA_USE_WIDE_VIEWPORT, true);
            htmlView.webView.getSettings().setUseWideViewPort(wideViewport);
            htmlView.webView.getSettings().setLoadWithOverviewMode(wideViewport);
            htmlView.loadUrl(url);
        }

        return new ViewPage(view);
    }

    /**
     * Marks only items that can be read and are not yet read, so re-entering an item sends no
     * second mark.
     */
    private static void markItemRead(FeedItem item, Section section) {
        if (item != null && item.getCanRead() && !item.isRead()) {
            // mark the item as read
            FlipboardManager.getInstance().markItemRead(section, item);
            FlipboardManager.getInstance().markItemRead(section, (FeedItem) null);
        }
    }

    /** Log the item entrance, giving some common value */
    public static void logItemEntered(FeedItem item, Section section, String navFrom) {
        if (item != null) {
            UsageEvent event = UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, null);
            if (item.isPost()) {
                // Posts also record their video caption style as the event's method.
                event.set(UsageEvent.CommonEventData.method, UsageTracker.getVideoCaptionStyle(item));
            }
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                 .submit();
        }
    }

    /** Log time spent on the item, giving some common values and the given item spent time and page number */
    public static void logItemViewed(FeedItem item, Section section, boolean pageFlipped, int flipsOnItem,
            int pageNumber, long timeSpent, String navFrom) {
        if (item != null) {
            UsageEvent event = UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, null);
            if (item.isPost()) {
                event.set(UsageEvent.CommonEventData.method, UsageTracker.getVideoCaptionStyle(item));
            }
            // success is set to 1 only when the user reached the last page of the item; otherwise
            // the field is left out.
            if (pageFlipped) {
                event.set(UsageEvent.CommonEventData.success, 1);
            }
            event.set(UsageEvent.CommonEventData.flip_count, flipsOnItem)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom);
            // Zero time and page 0 are left out of the event instead of being sent as zero.
            if (timeSpent > 0) {
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            if (pageNumber > 0) {
                event.set(UsageEvent.CommonEventData.page_num, pageNumber);
            }
            event.submit();
        }
    }

    /** Log time spent on the item, giving some common values and the given item spent time and page number */
    private void logItemViewTime(FeedItem item, View view) {
        if (item != null) {
            int pageNumber = 0;
            // For a flipmag, the page number logged is its page count; other views log 0, which
            // logItemViewed leaves out.
            if (view instanceof FlipmagDetailView) {
                pageNumber = ((FlipmagDetailView) view).getPageCount();
            }
            long timeSpent = this.timeSpent;
            // Anything above 12 hours (43,200,000 ms) or below zero is logged as 0 and counted as
            // an unwanted event.
            if (this.timeSpent > 1000 * 60 * 60 * 12 || this.timeSpent < 0) {
                // log unrealistic timeSpent as 0 and report the incident
                FlipLog.MAIN.warn("time_spent on item_viewed event is too high/low to be accurate");
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted,
                        "invalid_time_spent_on_item_viewed");
                timeSpent = 0;
            }

            logItemViewed(item, section, pageFlipped, flipsOnItem, pageNumber, timeSpent, navFrom);
            
            // reset for the next item
            pageFlipped = false;
            flipsOnItem = 1;
            this.timeSpent = 0;
            // Restarts the clock, so the next item's time starts when this one is logged.
            viewStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Fills one of two layouts. If the view has a social bar and the item has an id, the tablet
     * social bar is bound to the item or its album. Otherwise, if it has a toolbar, it gets item
     * actions, or a save-image entry for a standalone image, plus navigation and origin-section
     * buttons.
     */
    public static void setupDetailToolbar(View view, FeedItem currentItem, final DetailActivity activity) {
        if (currentItem != null && currentItem.getId() != null && view.findViewById(R.id.social_bar) != null) {
            final SocialBarTablet socialBar = (SocialBarTablet) view.findViewById(R.id.social_bar);
            socialBar.setVisibility(View.VISIBLE);

            Section section = activity.section;
            // look the item up among the section's items and their sub-items, use it if it is an album
            FeedItem albumItemAtPosition = section.findItemIncludingSubItems(currentItem.getId());
            // The section lookup is used only when it is an album; otherwise the given item is
            // bound.
            if (albumItemAtPosition == null || !albumItemAtPosition.isAlbum()) {
                albumItemAtPosition = currentItem;
            }

            socialBar.initWithSectionAndItem(activity.section, albumItemAtPosition);
            if (activity.launchedBySStream && activity.originSection != null) {
                socialBar.showBackToFlipboardButton(activity.originSection, activity.navFrom,
                        activity.flipboardButtonTitle);
            }
        } else if (view.findViewById(R.id.toolbar) != null) {
            FLToolbar toolbar = (FLToolbar) view.findViewById(R.id.toolbar);
            Menu menu = toolbar.getMenu();
            // With an item, the toolbar gets the item's actions; a save-image entry is added only
            // when there is no item and a standalone image URL.
            if (activity.currentItem != null) {
                bindToolbar(toolbar, activity);
            } else if (activity.imageUrl != null) {
                menu.add(Menu.NONE, R.id.menu_save_image, Menu.NONE, R.string.save_image_to_device);
                toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.menu_save_image) {
                            // ImageSaver takes a FeedItem, so a synthetic item wraps the image URL
                            // as both its image and source URL.
                            FeedItem item = new FeedItem("synthetic-client-unknown-item-type");
                            item.setImage(new Image(null, null, activity.imageUrl, null, null, null));
                            item.setSourceURL(activity.imageUrl);
                            ImageSaver.saveImage(activity, item, activity.section);
                            return true;
                        }
                        return false;
                    }
                });
            }

            // The origin passed to the navigation is navFrom only for screens opened from an ad,
            // otherwise null.
            String fromAd = activity.getIntent().hasExtra("extra_referring_ad_id") ? activity.navFrom : null;
            toolbar.setNavigation(true, !activity.launchedByFlipboard, fromAd);

            if (activity.launchedBySStream && activity.originSection != null) {
                toolbar.addHomeButton(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }
    }

    /**
     * Always returns true. Item actions are added only when the activity has a current item; icon
     * tinting runs either way.
     */
    public static boolean bindToolbar(FLToolbar toolbar, DetailActivity activity) {
        // bind the toolbar to the model
        if (activity.currentItem != null) {
            // Whether reply is offered comes from the primary item, while the actions themselves
            // are bound to the current item.
            FeedItem primaryItem = activity.currentItem.getPrimaryItem();
            toolbar.setUpSocialActions(activity.section, activity.currentItem, primaryItem.getCanReply(),
                    activity.currentItem, "detail");
            populateFeedItemMenu(toolbar, activity.currentItem, activity.section, activity);
        }
        toolbar.tintMenuIcons();

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved count is the flips already counted plus the pager's flip count.
        // onRestoreInstanceState adds 1 to it when reading it back.
        int displayIndex = flipCount;
        if (flipPager != null) {
            if (currentItem2 != null && currentItem2.getId() != null) {
                // The item id is saved only in pager mode; the item JSON is saved whenever an item
                // is set, so onCreate can rebuild the item when the section lacks it.
                outState.putString("extra_current_item", currentItem2.getId());
            }
            // Example: flipCount 2 and pager flipCount 3 save 5, which onRestoreInstanceState
            // restores as 6.
            displayIndex += flipPager.flipCount;
        }
        if (currentItem2 != null) {
            outState.putString("state_item_json", JsonHelper.toJson(currentItem2));
        }
        outState.putInt("extra_flipcount", displayIndex);
    }

    /**
     * Factory method to create a view for an item.<br><br>
     * <p/>
     * <b>Warning:</b> this method may call finish() when the item is opened outside of this activity.
     */
    final PageSource createViewForItem(FeedItem item) {
        if (item == null) {
            return null;
        }

        // Check both metering rules to see if this FeedItem is readable
        MeteringHelper.ReadAccess readAccess = MeteringHelper.checkReadAccess(this, item);

        // A magazine URL with any access other than NONE gives a flipmag view. The
        // flipmag2_enabled preference, off by default, selects Flipmag2DetailView, which leaves
        // isFlipmag unset and so does not get the flipmag orientation rule.
        if (item.getSourceMagazineURL() != null && readAccess != MeteringHelper.ReadAccess.NONE) {
            String authenticationCacheKey = null;
            if (section != null) {
                // The section's partner id serves as the authentication cache key; without a
                // section the key is null.
                authenticationCacheKey = section.getMeta().getPartnerId();
            }

            if (!FlipboardManager.getPreferences().getBoolean("flipmag2_enabled", false)) {
                FlipmagDetailView view = new FlipmagDetailView(this, item, authenticationCacheKey);
                isFlipmag = true;
                return view;
            } else {
                Flipmag2DetailView view = new Flipmag2DetailView(this, item);
                return view;
            }

        } else if (item.isImage()) {
            // Images disable swiping. On tablets with item ids to page through they use the tablet
            // layout; otherwise a full image view closes on single tap with a fade.
            swipeEnabled = false;
            PageSource view;
            if (FlipboardManager.getInstance().isTablet() && itemIds != null && !itemIds.isEmpty()) {
                ImageDetailTabletView child = (ImageDetailTabletView) View.inflate(this,
                        R.layout.detail_item_image_tablet, null);
                child.setItem(item);
                view = new ViewPage(child);
            } else {
                ImageDetailView child = new ImageDetailView(this, section, item);
                child.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        finish();
                    }

                });
                view = new ViewPage(child);
                finishWithFade = true;
            }

            return view;
        } else if (item.isVideo()) {
            VideoDetailView child = (VideoDetailView) View.inflate(this, R.layout.detail_item_video,
                    null);
            child.setItem(item);

            return new ViewPage(child);
        } else if (item.isAMP()) {
            htmlView = new HtmlDetailView(this, item);
            return new ViewPage(htmlView);
        } else if (item.getRssText() != null && item.getRssBaseURL() != null) {
            // If the application bundle doesn't provide an rss template, open in external browser.
            String templateRSSHTML = preferences.getString("override_rss_html", ConfigAccess.getConfigSetting().FeedTemplateHTMLURLString);
            if (templateRSSHTML == null) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getSourceURL()));
                if (ScreenUtil.canResolveIntent(this, viewIntent)) {
                    startActivity(viewIntent);
                } else {
                    // We can't resolve the intent. Reopen it as WebView.
                    FlipboardUtils.openDetail(this, item.getSourceURL(), item.getSectionID());
                }
                finish();
                return null;
            }

            RssDetailView view = new RssDetailView(this, item);
            return new ViewPage(view);
        } else {
            // Items matching none of the above are shown as a web page.
            htmlView = new HtmlDetailView(this, item);
            return new ViewPage(htmlView);
        }
    }

    /** Return the {@link View} of the current page. */
    private View getCurrentPageView() {
        // The index check returns null on an empty pager and after pages were removed below the
        // current index.
        if (flipPager != null && flipPager.getCurrentViewIndex() < flipPager.getNumberOfPages()) {
            return flipPager.getPageView(flipPager.getCurrentViewIndex());
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discard unseen ads
        if (adManager != null) {
            // Unplaced ads are discarded with recycling off, the flag that the onError path sets
            // to true.
            adManager.discardUnplacedAd(-1, false);
        }

        View currentPageView = null;
        if (flipPager != null) {
            int width = flipPager.getWidth();
            int height = flipPager.getHeight();
            // The ad screen size event is sent only when the pager has been laid out with a
            // nonzero size.
            if (width > 0 && height > 0) {
                UsageEvent adScreenSizeEvent = UsageTracker.adScreenSizeEvent(width, height, "detail");
                if (adScreenSizeEvent != null) {
                    adScreenSizeEvent.submit();
                }
            }

            int currentIndex = flipPager.getCurrentViewIndex();
            // The current page view goes to logItemViewTime so a flipmag's page count is logged;
            // onPause has already added the last stretch to timeSpent.
            if (flipPager.getNumberOfPages() > currentIndex) {
                currentPageView = flipPager.getPageView(currentIndex);
            }
        }

        logItemViewTime(this.currentItem2, currentPageView);

        // Sends the exit event matching the first-launch enter event sent in onCreate.
        if (showingTos || showingPrivacyPolicy || showingForgotPassword) {
            String event = null;
            if (showingTos) {
                event = "tos";
            } else if (showingPrivacyPolicy) {
                event = "privacy_policy";
            } else if (showingForgotPassword) {
                event = "forget_username_pwd";
            }

            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, event)
                .submit();
        }

        // Unload the page of the web view
        if (htmlView != null && htmlView.getWebView() != null) {
            // Loading about:blank replaces the page in the web view when the screen is destroyed.
            htmlView.getWebView().loadUrl("about:blank");
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // The result flip count is the flips from child activities, plus 1 for this screen, plus
        // the pager's flip count. The parent adds this to its own count in onActivityResult.
        data.putExtra("usage_intent_extra_flipcount", flipCount + 1 + (flipPager != null ? flipPager.flipCount : 0));
        // The result item id is returned only when the screen pages through a list, letting the
        // caller find where the user stopped.
        if (itemIds != null && !itemIds.isEmpty()) {
            if (currentItem2 != null && currentItem2.getId() != null) {
                data.putExtra("extra_result_item_id", currentItem2.getId());
            }
        }
        if (section != null) {
            // The section's active time includes the current resumed stretch when resumeTime is
            // set.
            long activeTime = this.activeTime;
            if (resumeTime > 0) {
                activeTime += System.currentTimeMillis() - resumeTime;
            }
            SectionViewTracker.trackers.emit(new SectionItemState(section, activeTime));
        }
        if (getCurrentPageView() instanceof FlipmagDetailView) {
            data.putExtra("extra_result_is_flipmag", true);
        }
        data.putExtra("pages_since_last_ad", pagesSinceLastAd);
        setResult(Activity.RESULT_FIRST_USER + 2, data);
        super.finish();
        // The transition override comes after super.finish, which is where it applies to the
        // closing animation.
        if (finishWithFade) {
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    /**
     * Adds up the flip counts returned by the activities started from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // A result without the extra adds 0.
                int flipCounts = extras.getInt("usage_intent_extra_flipcount", 0);
                flipCount += flipCounts;
            }
        }
    }

    /**
     * Returns the article URL, or null when the item, its article or the URL is missing.
     */
    protected final String getAmlUrl() {
        if (currentItem2 != null && currentItem2.getArticle() != null && currentItem2.getArticle().url != null) {
            return currentItem2.getArticle().url;
        } else {
            return null;
        }
    }

    // MARK: trackball

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Consumes every trackball event, so trackball input never reaches the views.
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return true;
    }

    // MARK: touch input

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pinch-to-close is on only for tablets in pager mode; otherwise, when a web view exists,
        // swiping follows its horizontal scroll.
        if (FlipboardManager.getInstance().isTablet() && !singleView) {
            // store pointers
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // ACTION_DOWN starts a new gesture, so the pointer maximum resets there.
                maxPointerCount = ev.getPointerCount();
            } else {
                maxPointerCount = Math.max(ev.getPointerCount(), maxPointerCount);
            }
            // pinch in to close
            int action = ev.getAction();
            // All pinch handling needs exactly two pointers at this event.
            if (ev.getPointerCount() == 2) {
                float dx = Math.abs(ev.getX(0) - ev.getX(1));
                float dy = Math.abs(ev.getY(0) - ev.getY(1));

                // Plain finger distance: dx 30 and dy 40 give 50.
                double distance = Math.sqrt(Math.pow(dy, 2.0) + Math.pow(dx, 2.0));
                ViewGroup contentContainer = getContentContainer();
                // No content means the event is reported unhandled without reaching the views.
                if (contentContainer == null || contentContainer.getChildCount() == 0)
                    return false;

                View child = contentContainer.getChildAt(0);

                // calculate scale to shrink view, as soon as a first distance has been calculated
                if (pinchStartDistance > 0) {
                    // Scale is distance over start, capped at 1: start 200 and now 100 shrink the
                    // content to 0.5, while spreading wider keeps it at full size.
                    float scale = Math.min(1, (float) (distance / pinchStartDistance));
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }

                // record the first distance in a pinch
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    pinchStartDistance = distance;
                }

                // close when the pinch ends shrunk, otherwise reset
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    // Closes when the pinch ends at most 10% wider than it started and with no
                    // more than two fingers: start 200, end 210 closes, since 210 is at most 220.
                    // Otherwise the start distance resets so the next pinch measures again.
                    if (pinchStartDistance > 0 && distance <= pinchStartDistance * 1.1 && maxPointerCount == 2) {
                        // Screens launched from within the app fade out; others navigate up.
                        if (launchedByFlipboard) {
                            finishWithFade = true;
                            finish();
                        } else {
                            navigateUp();
                        }
                        return true;
                    } else {
                        pinchStartDistance = 0;
                    }
                }
            }
        } else if (htmlView != null) {
            // only allow swiping when the web view is not scrolled horizontally or for multi-touch
            swipeEnabled = false;
            // Swiping is allowed when there is no web view, the page is at its left edge, or more
            // than one finger is down.
            if (htmlView.getWebView() == null || htmlView.getWebView().getScrollX() == 0 || ev.getPointerCount() > 1) {
                swipeEnabled = true;
            }
        }
        boolean result = false;
        try {
            // An IllegalArgumentException thrown while dispatching is logged, and the event is
            // reported unhandled instead of crashing.
            result = super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            FlipLog.MAIN.warnThrowable(exception);
        }
        return result;
    }

    @Override
    public void startActivity(Intent intent) {
        // don't follow browsable flipmag:// links
        if (intent.getAction() == null ||
                !intent.getAction().equals(Intent.ACTION_VIEW) ||
                intent.getCategories() == null ||
                !intent.getCategories().contains(Intent.CATEGORY_BROWSABLE) ||
                intent.getDataString() == null ||
                !intent.getDataString().contains("flipmag://")) {
            super.startActivity(intent);
        }
    }

    // called when a flip of the view will complete
    public final void onFlipWillComplete(final FlipManager.Direction direction) {
        if (flipPager != null) {
            View pageView = getCurrentPageView();
            FeedItem pageItem = null;
            if (pageView != null) {
                // Only DetailItemView pages carry an item; on other pages pageItem stays null and
                // sameItem false, so only the page-loading check below runs.
                if (pageView instanceof DetailItemView) {
                    pageItem = ((DetailItemView) pageView).getItem();
                }
            }
            boolean sameItem = false;
            if (pageItem != null) {
                // A flip within the same item, such as between its pages, only raises flipsOnItem.
                if (pageItem.equals(currentItem2)) {
                    flipsOnItem += 1;
                    sameItem = true;
                } else {
                    // store old item and update reference
                    FeedItem oldItem = currentItem2;
                    currentItem2 = FeedItemUtil.unwrapActivityItem(pageItem);
                    final int pageIndex = flipPager.getCurrentViewIndex();

                    // The page just left lies one before the new index for NEXT and one after for
                    // PREVIOUS: landing on index 3 by NEXT means page 2 held oldItem.
                    int pageAdvancedTo = -1;
                    if (direction == FlipManager.Direction.NEXT) {
                        pageAdvancedTo = pageIndex - 1;
                    } else {
                        pageAdvancedTo = pageIndex + 1;
                    }

                    View pageAdvancedView = null;
                    // An out-of-range index leaves the view null, so the old item is logged with
                    // page 0.
                    if (flipPager != null && flipPager.getNumberOfPages() > pageAdvancedTo && pageAdvancedTo >= 0) {
                        pageAdvancedView = flipPager.getPageView(pageAdvancedTo);
                    }
                    markItemRead(currentItem2, section);
                    // save timeSpentOnItem for previous item
                    timeSpent += SystemClock.elapsedRealtime() - viewStartTime;
                    logItemViewTime(oldItem, pageAdvancedView);

                    navFrom = "detail_page_flip";
                    logItemEntered(pageItem, section, navFrom);
                    MeteringHelper.recordArticleRead(this, pageItem);
                    // load ads if needed
                    Observable.just((Object) null)
                            .compose(LifecycleTransformers.<Object>bindActivityLifecycle(DetailActivity.this))
                            .observeOn(rx.schedulers.Schedulers.computation())
                            .doOnNext(new rx.functions.Action1<Object>() {
                                @Override
                                public void call(Object view) {
                                    loadAdsForPage(pageIndex, true);
                                }
                            })
                            .subscribe();
                }
            }

            if (!sameItem) {
                int pageIndex = flipPager.getCurrentViewIndex();
                int numPages = flipPager.getNumberOfPages();
                LOG.debug("Number of pages: %d, current index: %d", numPages, pageIndex);

                // calculate pages to num
                int pagesToEdge = direction == FlipManager.Direction.NEXT ? (numPages - pageIndex - 1) : pageIndex;
                LOG.debug("Direction: %s, pagesToEdge: %d", direction, pagesToEdge);
                final boolean shouldLoadMore = (direction == FlipManager.Direction.NEXT && pagesToEdge < pagesBeforeLoad && flipPager.getNumberOfPages() > 0)
                        || (direction == FlipManager.Direction.PREVIOUS && pagesToEdge <= 0);
                // Loading continues while pagesLoaded is at most maxPagesLoaded; with a limit of
                // 3, a fourth page still loads, and FLIP_FINISHED pruning then lowers the count.
                if (shouldLoadMore && pagesLoaded <= maxPagesLoaded) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            loadMorePages(direction);
                        }
                    };
                    handler.runOnUiThread(runnable);
                } else {
                    LOG.debug("Not loading more");
                }
            }
        }
    }

    /**
     * Walks from the pager's edge in the given direction toward the middle to the nearest
     * DetailItemView, takes its item's position in itemIds plus or minus one, and inserts that
     * neighbour at the edge. A metering interstitial or roadblock may replace it, and a RoadBlock
     * at the edge stops the walk.
     */
    final void loadMorePages(FlipManager.Direction direction) {
        int numPages = flipPager.getNumberOfPages();
        int lastPosNum = direction == FlipManager.Direction.PREVIOUS ? 0 : numPages - 1;
        int lastPosItemId = -1;
        boolean found = false;
        // find the last FeedItem in that direction
        while (!found && lastPosNum >= 0 && lastPosNum < numPages) {
            View pageView = flipPager.getPageView(lastPosNum);
            if (pageView instanceof RoadBlock) {
                // Don't load anything else we need a subscription for the user to continue
                break;
            } else if (pageView instanceof DetailItemView) {
                FeedItem lastPosItem = ((DetailItemView) pageView).getItem();
                // An id missing from itemIds gives -1, so NEXT picks the first id (0) while
                // PREVIOUS gives -2 and loads nothing.
                int currentItemIndex = itemIds.indexOf(lastPosItem.getId());
                lastPosItemId = currentItemIndex + (direction == FlipManager.Direction.NEXT ? 1 : -1);
                found = true;
            } else {
                // could be the "more stories from this author" page or an ad
                lastPosNum += direction == FlipManager.Direction.NEXT ? -1 : 1;
            }
        }

        // An index outside itemIds, or an id the section cannot find, leaves nextItem null and
        // inserts nothing.
        FeedItem nextItem = (lastPosItemId >= 0 && lastPosItemId < itemIds.size()) ? section.findItem(itemIds.get(lastPosItemId)) : null;
        View nextPage = null;
        // -1 puts the page at the end for NEXT, 0 at the front for PREVIOUS.
        int nextPagePosition = direction == FlipManager.Direction.NEXT ? -1 : 0;

        // check for metering interstitial
        if (nextItem != null && (metered || meteringActive)) {
            // Checks the current page, not the edge, so no interstitial or roadblock is added
            // while one is already showing.
            View pageBefore = flipPager.getPageView(flipPager.getCurrentViewIndex());
            if (!(pageBefore instanceof Interstitial || pageBefore instanceof RoadBlock)) { // never add interstitial if already pending purchase
                MeteringHelper.ReadAccess access = MeteringHelper.checkReadAccess(this, nextItem);
                // create meter interstitial
                if (access == MeteringHelper.ReadAccess.COUNTED) {
                    nextPage = View.inflate(this, R.layout.nyt_interstitial, null);
                    String sectionTitle = section.getDisplayTitle();
                    ((Interstitial) nextPage).titleTextView.setText(nextItem.getTitle());
                    ((Interstitial) nextPage).sectionTextView.setText(sectionTitle);
                    ((Interstitial) nextPage).serviceName = nextItem.getContentService();
                    // dateCreated is multiplied by 1000 for formatDateTime, which takes
                    // milliseconds.
                    String pubDate = String.valueOf(DateUtils.formatDateTime(((Interstitial) nextPage).getContext(),
                            (nextItem.getDateCreated() * 1000),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                    ConfigService service = FlipboardManager.getInstance().getConfigService(
                            ((Interstitial) nextPage).serviceName);
                    ImageManager.createBuilder(nextPage.getContext())
                            .load(service.meteringInterstitialBackgroundUrl)
                            .loadIntoMediaView(((Interstitial) nextPage).backgroundImageView);
                    String statusText = MeteringHelper.getStatusText(service);
                    ((Interstitial) nextPage).index = MeteringHelper.countItemsReadThisPeriod(nextPage.getContext(),
                            ((Interstitial) nextPage).serviceName);
                    ((Interstitial) nextPage).readCountTextView.setText(
                            Formatter.format(statusText,
                                    ((Interstitial) nextPage).index,
                                    service.meteringMaxArticleCountPerSession,
                                    service.displayName()));
                    String formatString = ((Interstitial) nextPage).getResources().getString(
                            R.string.sign_in_link_format);
                    ((Interstitial) nextPage).signInLinkView.setText(Formatter.format(formatString,
                            service.displayName()));
                    String author = nextItem.getAuthorDisplayName();
                    if (author != null) {
                        ((Interstitial) nextPage).bylineTextView.setText(
                                author + " | " + pubDate.toUpperCase());
                    } else {
                        ((Interstitial) nextPage).bylineTextView.setText(pubDate.toUpperCase());
                    }
                    ImageManager.createBuilder(nextPage.getContext()).load(
                            service.meteringPartnerLogo).loadIntoMediaView(
                            ((Interstitial) nextPage).serviceLogo);
                    ((Interstitial) nextPage).serviceLogo.setTag(
                            ((Interstitial) nextPage).serviceName);
                    flipPager.insertFlippableView(nextPagePosition, new ViewPage(nextPage));
                    nextItem = null;
                } else if (access == MeteringHelper.ReadAccess.NONE) {
                    // if unavailable, show message
                    RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.nyt_roadblock, null);
                    roadBlock.setService(nextItem.getContentService());
                    flipPager.insertFlippableView(nextPagePosition, new ViewPage(roadBlock));
                    nextItem = null;
                }
            }
        }
        // Only item pages raise pagesLoaded; interstitials and roadblocks do not count toward the
        // page limit.
        if (nextItem != null) {
            flipPager.insertFlippableView(nextPagePosition, createViewForItem(nextItem));
            pagesLoaded++;
            LOG.debug("Number of pages: %d, current index: %d", flipPager.getNumberOfPages(), flipPager.getCurrentViewIndex());
        } else {
            LOG.debug("No next item");
        }
    }

    @Override
    protected final void updateOrientation() {
        // Flipmag screens use the inherited orientation rule, except one specific manufacturer and
        // model pair that is held in portrait; other content follows the user's orientation
        // setting.
        if (isFlipmag) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.updateOrientation();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public void onCloseCornerPressed(View view) {
        // Close button handler; it navigates up instead of only finishing.
        navigateUp();
    }

    public void onDetailImageClicked(View view) {
        // Reacts only when clicksDisabled and isRunningInBackground are both false.
        if (!FlipboardManager.getInstance().clicksDisabled() && !FlipboardManager.getInstance().isRunningInBackground()) {
            if (view.getTag() instanceof FeedItem) {
                FeedItem item = (FeedItem) view.getTag();
                // Images open another detail screen for result with request code 101, so its flip
                // count comes back through onActivityResult; videos go to VideoLauncher. Other
                // item types and untagged views do nothing.
                if (item.isImage()) {
                    startActivityForResult(Navigator.createDetailIntent(this,
                            item.getId(),
                            section.tocSection.getRemoteid(),
                            true,
                            false, "detail"),
                            101);
                } else if (item.isVideo()) {
                    VideoLauncher.openItem(this, section.tocSection.getRemoteid(), item, null, "detail", false);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the current viewing stretch; onResume starts the next one.
        timeSpent += SystemClock.elapsedRealtime() - viewStartTime;
        // finish on pause if the user is not currently viewing the article
        if (flipPager != null && flipPager.getNumberOfPages() > 0 && (metered || meteringActive)) {
            View pageBefore = flipPager.getPageView(flipPager.getCurrentViewIndex());
            // Leaving while an interstitial or roadblock is the current page ends the screen, so
            // returning does not show it again.
            if (pageBefore instanceof RoadBlock || pageBefore instanceof Interstitial) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.DetailActivity");
        super.onResume();
        // Starts a new viewing stretch.
        viewStartTime = SystemClock.elapsedRealtime();
        // Without a pager the index is 0, and loadAdsForPage then returns early anyway.
        final int pageIndex = flipPager != null ? flipPager.getCurrentViewIndex() : 0;
        Observable.just((Object) null)
                .compose(LifecycleTransformers.<Object>bindActivityLifecycle(DetailActivity.this))
                .observeOn(rx.schedulers.Schedulers.computation())
                .doOnNext(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Not forced, so an existing manager is kept and only the landed page is
                        // reported again.
                        loadAdsForPage(pageIndex, false);
                    }
                })
                .subscribe();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already run, so a pager built there receives the restored count, and
        // flipCount is used otherwise.
        if (flipPager != null) {
            // Adds 1 to the saved count before storing it in the pager's flipCount or in flipCount.
            flipPager.flipCount = savedInstanceState.getInt("extra_flipcount") + 1;
        } else {
            flipCount = savedInstanceState.getInt("extra_flipcount") + 1;
        }
    }

    /**
     * Back presses first go to a web view, ending here when canGoBack returns true, then to the
     * top back-stack fragment, and only then to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (singleView && currentDetailView != null && currentDetailView.getView() instanceof HtmlDetailView) {
            // if we have a webview, handle back press in it.
            if (((HtmlDetailView) currentDetailView.getView()).canGoBack()) {
                return;
            }
        } else {
            View pageView = getCurrentPageView();
            if (pageView instanceof HtmlDetailView && ((HtmlDetailView) pageView).canGoBack()) {
                return;
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The top entry's name is used as the fragment tag. When that fragment exists it is
            // removed and the stack popped; otherwise the default back handling runs.
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(entry.getName());
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    public void onShareClicked(View view) {
        // The view's tag must hold the FeedItem to share; other views are ignored.
        if (view.getTag() != null && view.getTag() instanceof FeedItem) {
            FeedItem item = (FeedItem) view.getTag();
            SocialActions.shareWithLogin(this, section, item, "detail");
        }
    }

    /**
     * Runs on computation threads. It returns early without an item or pager, creates the
     * AdManager under lock or replaces it when forceRecreate is set, reinitializes a new manager
     * with the page index, pagesSinceLastAd and topic ids, and then reports the landed flipmag
     * page.
     */
    final void loadAdsForPage(int pageIndex, boolean forceRecreate) {
        boolean isNewAd = false;
        FeedItem item = currentItem2;
        if (item == null) {
            return;
        }
        if (flipPager == null) {
            return;
        }
        if (adManager != null) {
            // Replacing the manager first discards the old manager's unplaced ads without
            // recycling them.
            if (forceRecreate) {
                synchronized (lock) {
                    adManager.discardUnplacedAd(-1, false);
                    adManager = AdManager.createForItem(section.tocSection.getRemoteid(), item,
                            pageSizeProvider, adListener);
                    isNewAd = true;
                }
            }
        } else {
            synchronized (lock) {
                // another thread may have created the ad manager while we waited for the lock
                if (adManager == null) {
                    adManager = AdManager.createForItem(section.tocSection.getRemoteid(), item,
                            pageSizeProvider, adListener);
                    isNewAd = true;
                }
            }
        }
        if (isNewAd) {
            adManager.reinit(pageIndex, pagesSinceLastAd, FeedItemUtil.getTopicSectionIds(item));
        }
        // Call onPageLanded for the current page
        View flipperPage = flipPager.getCurrentView().getChild();
        if (flipperPage instanceof FlipmagDetailView) {
            int index = ((FlipmagDetailView) flipperPage).getCurrentPage();
            Ad maybeForThis = adsByPage.get(index);
            adManager.onPageLanded(index, maybeForThis, 0, FeedItemUtil.getTopicSectionIds(item));
            pagesSinceLastAd = adManager.pagesShownSinceLastAd;
        }
    }

    /**
     * Called by AdManager when an ad arrives; it moves to the UI thread and tries placing the ad
     * through insertAdPage. The null return satisfies the Function1 interface.
     */
    private kotlin.jvm.functions.Function1<Ad, Object> adListener = new kotlin.jvm.functions.Function1<Ad, Object>() {
        @Override
        public Object invoke(Ad ad) {
            AdManager.log.debug("AD_RECEIVED callback with offset %s", ad.min_pages_before_shown);
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertAdPage();
                }
            });
            return null;
        }
    };

    @Override
    public final String getScreenName() {
        // Screen name used for this screen, the same string for every kind of detail content.
        return "item";
    }

    public final List<FeedItem> getFeedItems() {
        // A one-element list, holding null when no item is set.
        return Collections.singletonList(currentItem2);
    }

    @Override
    protected void onStart() {
        // Records this activity's onStart time for startup tracing before the inherited onStart
        // runs.
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.DetailActivity");
        super.onStart();
    }
}
