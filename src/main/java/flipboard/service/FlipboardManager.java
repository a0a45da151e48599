/*
 * Holds app-wide state in one object, which the constructor publishes as instance. The constructor
 * reads the device size, version and stored ids and counts the launch. start() must follow to
 * build the network manager, the API clients, the stored user and push handling; only then do
 * runnables queued by runWhenReady run, on the main thread. setCurrentUser, logout and logoutAll
 * swap the user and route its events to the manager's observers. Watched files are made on first
 * use and refreshed when the network returns, and read marks gather per section until flushed.
 * Work runs on the main-thread handler, a cached thread pool, or RxJava io schedulers.
 */
package flipboard.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gcm.GcmPushHandler;
import flipboard.base.JsonHelper;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigEdition;
import flipboard.model.ConfigService;
import flipboard.model.CrashInfo;
import flipboard.model.FeedItem;
import flipboard.model.FirstRunSection;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.Observables;
import flipboard.toolbox.Observer;
import rx.functions.Action1;
import flipboard.util.FlipLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Interceptor;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * The app's central object: preferences, device class, the signed-in user, the API clients, the
 * network manager, the watched config files, first-launch state and the threads work runs on.
 * FlipboardApplication creates the one instance at start-up.
 */
public class FlipboardManager {

    /** The one instance, set by the constructor. */
    public static FlipboardManager instance;
    /** Set once the app is torn down (Application.onTerminate): late callbacks then do no view work. */
    public static volatile boolean destroyed;

    /** Asset holding the sections offered and added on first launch. */
    public static final String firstLaunchSectionsFile = "firstLaunchSections.json";

    /** Preference keys (named like the intent extras that carry them) reported with usage events. */
    public static final String fromBriefingExtra = "extra_initialized_from_briefing";
    public static final String campaignExtra = "extra_referring_campaign";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; the L suffix makes the product a long.
     */
    private static final long REFETCH_INTERVAL_MS = 60 * 60 * 1000L;
    /**
     * All the PREF_ keys below live in this one private file, which getPreferences also hands to
     * other classes.
     */
    private static final String PREFS_NAME = "flipboard_settings";
    private static final String PREF_FIRST_LAUNCH_DONE = "first_launch_complete";
    private static final String PREF_INSTALL_TIME = "install_time";
    /**
     * start() rebuilds the user from this uid, using "0" when none is stored; setCurrentUser
     * writes it.
     */
    private static final String PREF_UID = "uid";
    /**
     * The constructor writes it only when it is missing; setUDID may overwrite it later.
     */
    private static final String PREF_UDID = "udid";
    private static final String PREF_TUUID = "tuuid";
    private static final String PREF_LAUNCH_COUNT = "launchCount";
    /**
     * With PREF_LAST_VERSION, counts the launches since the build number last changed; the
     * constructor resets it to 1 on a new build.
     */
    private static final String PREF_VERSION_LAUNCH_COUNT = "currentVersionLaunchCount";
    private static final String PREF_LAST_VERSION = "last_version_code";
    /**
     * Holds a HomeMode name; getHomeMode ignores a missing or unknown value and picks by device
     * class instead.
     */
    private static final String PREF_HOME_MODE = "home_mode";

    /** Installs whose clock reads earlier than this (2017-01-01 UTC) have no valid date set. */
    private static final long INSTALL_CUTOFF_MS = 1483228800000L;

    /** How the home screen is built: phones use the carousel, tablets the table of contents. */
    public enum HomeMode {
        HOME_CAROUSEL, TOC
    }

    /** Events sent to the observers of this manager. */
    public enum ObserverEvent {
        FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_LOGGED_IN, FLIPBOARD_ACCOUNT_UPDATED, RESET_SECTIONS,
        SECTIONS_CHANGED, ADD_ACCOUNT, REMOVE_ACCOUNT
    }

    /** Outcome of signing in. */
    public enum LoginStatus {
        SUCCEEDED, FAILED, WRONG_CREDENTIALS, OFFLINE, MAINTENANCE, ACCOUNT_DISABLED
    }

    /** Outcome of a request made for the user. */
    public enum RequestStatus {
        SUCCEEDED, FAILED, FAILED_WITH_MESSAGE
    }

    /** Outcome of syncing the user's accounts. */
    public enum SyncStatus {
        SUCCEEDED, FAILED, FAILED_WITH_MESSAGE
    }

    public final FlipboardApplication appContext;
    public final SharedPreferences preferences;
    private static final String TAG = "FlipboardManager";
    public final FlipLog logger = FlipLog.getLogger("flipboard");
    /** What the user was doing last, reported with a crash. */
    public final CrashInfo crashInfo = new CrashInfo();
    public final Timer sharedTimer = new Timer("flipboard-shared", true);
    /**
     * get() checks for the directory and creates it on every call, so a directory removed later is
     * made again.
     */
    public final Supplier<File> sharedDirectory;
    /**
     * Derived once in the constructor from the smallest screen width; deviceClass mirrors it as
     * "tablet" or "phone".
     */
    private final boolean isTablet;
    private final String deviceClass;
    private final float screenInches;
    public final int screenWidth;
    public final int screenHeight;
    private final String versionName;
    private final int buildNumber;
    /**
     * Not final: setUDID replaces it after construction, and tuuid likewise changes through
     * setTuuid.
     */
    public String udid;
    public String tuuid;

    /** Set when the user signs in through a partner app, which hands over its tokens. */
    public String accessToken;
    public String refreshToken;

    /** Set by the first-launch screens: the user's picks and whether the first feed can be built. */
    public final Set<FirstRunSection> firstRunSections = new LinkedHashSet<>();
    /**
     * Cleared by onFirstLaunchFinished and resetFirstLaunchState; nothing in this class sets it to
     * true.
     */
    public boolean isReady;
    /**
     * Set only at the end of start(); runWhenReady and ensureInitialized read it.
     */
    public boolean isStarted;
    public Bundle savedBundle;

    /** Where this session was started from, reported with usage events. */
    public String launchSource;
    public String pendingNavFrom;
    public Bundle contentDrawerState;
    public Object contentDrawerSelection;
    public ConfigEdition currentEdition;
    /**
     * Empty, never null, until setEditions replaces it; currentEdition stays null until then.
     */
    public List<ConfigEdition> contentGuideEditions = Collections.emptyList();
    public long lastUsedTime;
    /**
     * Includes this launch, so the very first launch gives 1.
     */
    public final int launchCount;
    /** The resumed activity, if any, and how many are resumed (kept by lifecycle callbacks). */
    public Activity currentActivity;
    /**
     * Rises on each resume and falls on each pause, so 0 means no activity is in the foreground.
     */
    public int activeActivityCount;

    /**
     * Tied to the main looper, so everything posted through it runs on the UI thread, whichever
     * thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates new threads as needed and reuses idle ones, with no upper limit;
     * runInBackground uses it.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final Observables.Notifier<FlipboardManager, ObserverEvent, Object> notifier = new Observables.Notifier<>(this);
    /** Server-provided replacements for UI strings (dynamicStrings.json); null until loaded. */
    public Map<String, Object> cachedOverrides;
    /**
     * Caches one Typeface per name, fallbacks included; access is guarded by locking this map.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();
    /**
     * Holds runnables handed to runWhenReady before start(); access is guarded by locking this
     * list.
     */
    private final List<Runnable> whenReady = new ArrayList<>();
    private NetworkManager networkManager;
    /** The watched static files (config.json, services.json ...) by name; lock it to read it. */
    public final Map<String, WatchedFile> watchedFiles = new HashMap<>();
    private FlapNetworkService flapClient;
    private UsersDatabaseProvider.UsersDatabaseHelper usersDatabase;
    /**
     * Set by start() and replaced by setCurrentUser and logoutAll; forwardUserEvents compares
     * event sources with it.
     */
    private User user;

    public FlipboardManager(final FlipboardApplication app) {
        // Published before anything else, so getInstance and getPreferences return this object
        // from here on.
        instance = this;
        destroyed = false;
        appContext = app;
        preferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Diagonal from the physical width and height. Example: 1080 × 1920 px at 420 dpi on both
        // axes gives 2.57 and 4.57 inches, so sqrt(6.61 + 20.90) ≈ 5.2 inches.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        screenInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        // Example: a smallest width of 411 dp is below 600, so the device counts as a phone; a
        // smallest width of 600 dp or more counts as a tablet.
        isTablet = app.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        deviceClass = isTablet ? "tablet" : "phone";

        // Kept if the package lookup fails: an empty version name and build number 0.
        String name = "";
        int code = 0;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            name = info.versionName != null ? info.versionName : "";
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        versionName = name;
        buildNumber = code;

        // All of the constructor's preference changes go through this one editor and are applied
        // together below.
        SharedPreferences.Editor editor = preferences.edit();
        String storedUdid = preferences.getString(PREF_UDID, null);
        if (storedUdid == null) {
            // A random UUID is 36 characters with four dashes, so the stored id is 32 hex digits;
            // it is made only when none is stored.
            storedUdid = UUID.randomUUID().toString().replace("-", "");
            editor.putString(PREF_UDID, storedUdid);
        }
        udid = storedUdid;
        tuuid = preferences.getString(PREF_TUUID, null);
        // Written only on the first launch, so it keeps that launch's time.
        if (!preferences.contains(PREF_INSTALL_TIME)) {
            editor.putLong(PREF_INSTALL_TIME, System.currentTimeMillis());
        }
        // Example: a stored count of 4 makes this launch 5, and 5 is written back.
        launchCount = preferences.getInt(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putInt(PREF_LAUNCH_COUNT, launchCount);
        // The default -1 never equals a real build number, so the first launch also counts as a
        // new build. Example: last 400, current 401 → last becomes 401 and the version count 1;
        // the next launch of 401 makes the count 2.
        if (preferences.getInt(PREF_LAST_VERSION, -1) != buildNumber) {
            editor.putInt(PREF_LAST_VERSION, buildNumber);
            editor.putInt(PREF_VERSION_LAUNCH_COUNT, 1);
        } else {
            editor.putInt(PREF_VERSION_LAUNCH_COUNT, preferences.getInt(PREF_VERSION_LAUNCH_COUNT, 0) + 1);
        }
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so later reads already see the new values.
        editor.apply();

        // Registered in the constructor, so currentActivity and activeActivityCount track every
        // activity from the first one on.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The platform calls these on the main thread, so the fields are written without
                // locking.
                currentActivity = activity;
                activeActivityCount++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activeActivityCount--;
                // Cleared only when the pausing activity is the current one, so a pause that
                // arrives after another activity's resume does not clear that newer activity.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        sharedDirectory = new Supplier<File>() {
            @Override
            public File get() {
                // The path is the app's files directory plus "shared"; a failed mkdirs is only
                // logged, and the File is returned anyway.
                File dir = new File(app.getFilesDir(), "shared");
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.w(TAG, "could not create " + dir);
                }
                return dir;
            }
        };
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        // Reads the static instance, so it throws a NullPointerException before the constructor
        // has run.
        return instance.preferences;
    }

    /**
     * Creates the network manager and the stored (or anonymous) user. Called by the application
     * once the manager exists.
     */
    public void start() {
        // Made first, because the activity-event subscription below and startServiceJobs both use
        // networkManager.
        networkManager = new NetworkClientFactory(this).invoke();
        // The network runs in the foreground while a screen of the app is started; untracked
        // requests pause when the last one stops. Coming to the foreground sends the enter/app event.
        ActivityTracker.INSTANCE.observeEvents().subscribe(new Action1<ActivityTracker.ActivityEvent>() {
            @Override
            public void call(ActivityTracker.ActivityEvent event) {
                // Each start resumes the network. Only when getStartedCount() is 1, meaning this
                // is the first started screen, does AdvertisingIdTask run on the background pool
                // with the current launchSource.
                if (event instanceof ActivityTracker.ActivityEvent.ActivityStarted) {
                    networkManager.resumeNetwork();
                    if (ActivityTracker.INSTANCE.getStartedCount() == 1) {
                        runInBackground(new AdvertisingIdTask(FlipboardManager.this, launchSource));
                    }
                } else {
                    // Every event other than a start goes to pauseNetwork.
                    networkManager.pauseNetwork();
                }
            }
        });
        // Two API clients: flapClient wraps the Retrofit interface, and flapClientCore sends the
        // callback-style requests.
        flapClient = new FlapNetworkService();
        flapClientCore = new FlapService(appContext);
        usersDatabase = new UsersDatabaseProvider(this).invoke();
        // The stored uid, or "0" when none is stored, picks the user; load() runs on the calling
        // thread.
        user = new User(preferences.getString(PREF_UID, "0"));
        user.load();
        // Set up before any later user change, so the manager's observers hear this user's section
        // and account events.
        forwardUserEvents(user);
        // Created only here; setCurrentUser checks it for null, so a user change before start()
        // skips the push calls.
        gcmManager = new GcmPushHandler(appContext);
        gcmManager.process(user);
        watchFile("trendingSearches.json", new TrendingSearchesLoader(this));
        startServiceJobs();
        // Set before the queue is drained. A runWhenReady call either sees isStarted false and
        // adds to the list copied below, or sees it true and posts directly, so no runnable is
        // lost.
        isStarted = true;
        List<Runnable> pending;
        synchronized (whenReady) {
            pending = new ArrayList<>(whenReady);
            whenReady.clear();
        }
        // Posted rather than run inline, so queued work always runs on the main thread, in the
        // order it was queued.
        for (Runnable r : pending) {
            post(r);
        }
    }

    // ---- context and resources

    public FlipboardApplication getApp() {
        return appContext;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public AssetManager getAssets() {
        return appContext.getAssets();
    }

    /** Reads a JSON asset; null when it is missing or unreadable. */
    public <T> T loadFromAssets(Context context, String path, Class<T> type) {
        // try-with-resources closes the stream on every path; only an IOException is caught and
        // turned into null.
        try (InputStream in = context.getAssets().open(path)) {
            return JsonHelper.parse(in, type);
        } catch (IOException e) {
            Log.w(TAG, "could not read asset " + path, e);
            return null;
        }
    }

    // ---- device

    public boolean isTablet() {
        return isTablet;
    }

    public boolean isPhone() {
        return !isTablet;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public float getScreenInches() {
        return screenInches;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Phones show sections in portrait unless the user allows rotation. */
    public boolean shouldUseLandscape() {
        // Always true on tablets; true on phones only when the always_allow_rotation preference is
        // set.
        return isTablet || preferences.getBoolean("always_allow_rotation", false);
    }

    public HomeMode getHomeMode() {
        // Example: "TOC" stored on a phone gives TOC. An unknown name such as "GRID" is logged,
        // and then a phone gets HOME_CAROUSEL and a tablet TOC.
        String stored = preferences.getString(PREF_HOME_MODE, null);
        if (stored != null) {
            try {
                return HomeMode.valueOf(stored);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unknown home mode " + stored);
            }
        }
        return isTablet ? HomeMode.TOC : HomeMode.HOME_CAROUSEL;
    }

    // ---- typefaces (fonts/ in the assets; the system faces when a file is missing)

    public Typeface getTypefaceByName(String name) {
        // Loads and caches under one lock, so two threads asking for the same name create the face
        // only once.
        synchronized (typefaces) {
            Typeface face = typefaces.get(name);
            if (face == null) {
                try {
                    // Looks for fonts/<name>.ttf, for example fonts/serif-bold.ttf;
                    // createFromAsset throws a RuntimeException when the file is missing or
                    // unreadable.
                    face = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + name + ".ttf");
                } catch (RuntimeException e) {
                    face = fallbackTypeface(name);
                }
                // The fallback is cached too, so a missing file is tried only once per name.
                typefaces.put(name, face);
            }
            return face;
        }
    }

    /**
     * Picks a system face from words in the name. Example: "serif-bold" gives SERIF in BOLD,
     * "bold" gives SANS_SERIF in BOLD, and "light" gives sans-serif-light in NORMAL.
     */
    private static Typeface fallbackTypeface(String name) {
        String lower = name.toLowerCase(Locale.US);
        Typeface family = lower.contains("serif") ? Typeface.SERIF : Typeface.SANS_SERIF;
        int style = lower.contains("bold") ? Typeface.BOLD : Typeface.NORMAL;
        // Checked after the family and style are chosen, so light and medium replace the family
        // but keep a bold style.
        if (lower.contains("light")) {
            return Typeface.create("sans-serif-light", style);
        }
        if (lower.contains("medium")) {
            return Typeface.create("sans-serif-medium", style);
        }
        return Typeface.create(family, style);
    }

    public Typeface getNormalTypeface() {
        return getTypefaceByName("normal");
    }

    public Typeface getBoldTypeface() {
        return getTypefaceByName("bold");
    }

    public Typeface getMediumTypeface() {
        return getTypefaceByName("medium");
    }

    public Typeface getLightTypeface() {
        return getTypefaceByName("light");
    }

    public Typeface getNormalSerifTypeface() {
        return getTypefaceByName("serif");
    }

    public Typeface getBoldSerifTypeface() {
        return getTypefaceByName("serif-bold");
    }

    // ---- threads

    public boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Always queued, even when called on the main thread; runOnUiThread runs the runnable inline
     * there instead.
     */
    public void post(Runnable r) {
        handler.post(r);
    }

    /**
     * Same as the overload below, with the delay as the first argument.
     */
    public void postDelayed(long delayMs, Runnable r) {
        handler.postDelayed(r, delayMs);
    }

    public void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    /** Runs at once on the main thread, or posts there from any other thread. */
    public void runOnUiThread(Runnable r) {
        if (isOnUiThread()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public void runInBackground(Runnable r) {
        background.execute(r);
    }

    /** Runs when start() has loaded the user; at once if it already has. */
    public void runWhenReady(Runnable r) {
        // The check and the add share the lock that start() drains under, so a runnable added here
        // is picked up by start().
        synchronized (whenReady) {
            if (!isStarted) {
                whenReady.add(r);
                return;
            }
        }
        // Runs outside the lock; once the manager has started, runnables are posted, never run
        // inline.
        post(r);
    }

    // ---- observers

    public void addObserver(Observer<FlipboardManager, ObserverEvent, Object> observer) {
        notifier.addObserver(observer);
    }

    public void removeObserver(Observer<FlipboardManager, ObserverEvent, Object> observer) {
        notifier.removeObserver(observer);
    }

    /**
     * Delivers to every observer added with addObserver; what the value holds depends on the
     * event, such as the user or an account.
     */
    public void notifyObservers(ObserverEvent event, Object value) {
        notifier.notifyObservers(event, value);
    }

    /** Tells observers that the signed-in account changed (e.g. its e-mail was confirmed). */
    public void notifyAccountUpdated() {
        // Observers get the current user as the value.
        notifyObservers(ObserverEvent.FLIPBOARD_ACCOUNT_UPDATED, user);
    }

    // ---- activities

    public boolean isRunningInBackground() {
        // Derived from activeActivityCount, so it is also true in the gap between one activity's
        // pause and the next one's resume.
        return activeActivityCount == 0;
    }

    // ---- clients

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    /** The Retrofit client (FlapNetwork) with its wrappers. */
    public FlapNetworkService getFlapClient() {
        return flapClient;
    }

    UsersDatabaseProvider.UsersDatabaseHelper getUsersDatabase() {
        return usersDatabase;
    }

    // ---- user

    public User getCurrentUser() {
        return user;
    }

    /** The sections the current user follows. */
    public List<Section> getUserSections() {
        return user.sections;
    }

    /** Remembers what the user is reading (section, item), for crash reports and usage events. */
    public void setCurrentSectionItem(Section section, FeedItem item) {
        // A null section or item clears the matching fields instead of keeping the old values.
        crashInfo.lastSectionId = section != null ? section.getRemoteId() : null;
        crashInfo.lastItemId = item != null ? item.getId() : null;
        crashInfo.lastItemSourceUrl = item != null ? item.getSourceURL() : null;
    }

    /** Makes the given user the signed-in one, remembers its uid and syncs a signed-in user. */
    public void setCurrentUser(User newUser) {
        // Clears the previous user's push state first, while that user is still current; skipped
        // before start() or when there is no user yet.
        if (gcmManager != null && user != null) {
            gcmManager.dismiss(user);
        }
        user = newUser;
        // The old user's forwarding observer removes itself on its next event, because its source
        // then no longer matches user.
        forwardUserEvents(newUser);
        // Persisted, so the next start() loads this user.
        preferences.edit().putString(PREF_UID, newUser.uid).apply();
        // RESET_SECTIONS goes out before UpdateAction and the sync, with the new user as its
        // value.
        notifyObservers(ObserverEvent.RESET_SECTIONS, newUser);
        new UpdateAction(this).call(newUser);
        if (newUser.hasValidUid()) {
            // A signed-in user's accounts, magazines and state come from the server; whoever
            // waits for the sign-in to finish listens for the end of this sync.
            newUser.sync();
        }
        if (gcmManager != null) {
            // Push handling is redone for the new user after the switch.
            gcmManager.process(newUser);
        }
    }

    /**
     * Signs the user out: tells the server, forgets the user's rows and cookies and continues
     * with the anonymous user. The activity (may be null) is the screen that asked for it.
     */
    public void logout(FlipboardActivity activity) {
        // Captured so that the log line names the signed-out user even after the current user
        // changes.
        final User old = user;
        // Only a signed-in user is reported to the server; the anonymous user skips the request.
        if (old.hasValidUid()) {
            // The request runs on the io scheduler; its result is ignored, and a failure is only
            // logged.
            flapClient.getClient().logout().subscribeOn(Schedulers.io()).subscribe(new Subscriber<Object>() {
                @Override
                public void onNext(Object result) {
                }

                @Override
                public void onError(Throwable e) {
                    logger.warn("logout failed: %s", e);
                }

                @Override
                public void onCompleted() {
                    logger.info("logged out %s", old.uid);
                }
            });
        }
        // Runs at once, without waiting for the server request above.
        new PostLogoutAction(this).call();
    }

    public void setTuuid(String uid, String newTuuid) {
        // Kept in memory and stored, so the next constructor reads it back.
        tuuid = newTuuid;
        preferences.edit().putString(PREF_TUUID, newTuuid).apply();
    }

    // ---- config

    /** The server's text for a key of dynamicStrings.json; the key itself when there is none. */
    public String resolveApiValue(String key) {
        // Read once into a local, so a concurrent replacement of cachedOverrides cannot swap the
        // map between the null check and get.
        Map<String, Object> overrides = cachedOverrides;
        Object value = overrides != null && key != null ? overrides.get(key) : null;
        // Example: with overrides {"share": "Share it"}, the key "share" gives "Share it". A
        // missing key, a non-string value, or overrides not yet loaded give the key back. A null
        // key gives null.
        return value instanceof String ? (String) value : key;
    }

    /** How long a watched file stays fresh before it is fetched again. */
    public long getRefetchInterval() {
        return REFETCH_INTERVAL_MS;
    }

    /** The watched file for a static file name (config.json, services.json ...), made on first use. */
    public WatchedFile getWatchedFile(String name) {
        // Made and stored under the map's lock, so each name maps to one WatchedFile for the app's
        // lifetime.
        synchronized (watchedFiles) {
            WatchedFile file = watchedFiles.get(name);
            if (file == null) {
                file = new WatchedFile(name);
                watchedFiles.put(name, file);
            }
            return file;
        }
    }

    public boolean isConfigServiceKnown(String serviceId) {
        // Looks the id up in the ServiceConfigs services-by-id map.
        return ServiceConfigs.INSTANCE.getServicesById().containsKey(serviceId);
    }

    /** The watched file of that name with the listener added; the listener hears each load. */
    public WatchedFile watchFile(String name, WatchedFile.Listener listener) {
        // Listeners accumulate: calling watchFile twice for one name leaves both listeners on the
        // same file.
        WatchedFile file = getWatchedFile(name);
        file.addListener(listener);
        return file;
    }

    /**
     * A version name ("4.1.2") as a number that grows with the version: each of the first three
     * parts takes three digits; parts that are not numbers count as 0.
     */
    public int parseVersionCode(String versionName) {
        // Splits on runs of non-digits and keeps empty parts. "4.1.2" gives ["4","1","2"], and
        // "4.1.2-beta3" gives ["4","1","2","3"], whose fourth part is ignored.
        String[] parts = versionName.split("[^0-9]+", -1);
        int code = 0;
        for (int i = 0; i < 3; i++) {
            int part = 0;
            if (i < parts.length && !parts[i].isEmpty()) {
                try {
                    // Each part is capped at 999 so it fits its three digits; the total is at most
                    // 999,999,999, below the int limit.
                    part = Math.min(999, Integer.parseInt(parts[i]));
                } catch (NumberFormatException e) {
                    // Reached when the digits do not fit an int, for example "99999999999"; such a
                    // part counts as 999.
                    part = 999;
                }
            }
            // Example: for "4.1.2" the code goes 4, then 4001, then 4001002. "4.10" gives 4010000,
            // with the missing third part counted as 0.
            code = code * 1000 + part;
        }
        return code;
    }

    /** The service of services.json with that id; a bare one carrying only the id when unknown. */
    public ConfigService getConfigService(String serviceId) {
        // An unknown id gets a new bare ConfigService on every call; it is not stored.
        ConfigService service = ServiceConfigs.INSTANCE.getServicesById().get(serviceId);
        if (service == null) {
            service = new ConfigService();
            service.id = serviceId;
        }
        return service;
    }

    public List<ConfigService> getConfigServices() {
        // Returns a copy, so callers may change the list freely.
        return new ArrayList<>(ServiceConfigs.INSTANCE.getServicesById().values());
    }

    public void setEditions(List<ConfigEdition> editions) {
        contentGuideEditions = editions;
        currentEdition = null;
        // Every edition is checked, so if several are flagged current the last one wins; if none
        // is flagged, currentEdition stays null.
        for (ConfigEdition edition : editions) {
            if (edition.currentEdition) {
                currentEdition = edition;
            }
        }
    }

    // ---- first launch

    /** True until the first feed was built or a signed-in account was restored. */
    public boolean isFirstLaunch() {
        // The flag defaults to false, so a fresh install counts as a first launch.
        return !preferences.getBoolean(PREF_FIRST_LAUNCH_DONE, false);
    }

    public void completeFirstLaunch() {
        // Also empties the first-run picks.
        preferences.edit().putBoolean(PREF_FIRST_LAUNCH_DONE, true).apply();
        firstRunSections.clear();
    }

    public void onFirstLaunchFinished() {
        completeFirstLaunch();
        // Does what completeFirstLaunch does and also clears isReady.
        isReady = false;
    }

    public void resetFirstLaunchState() {
        // Undoes completeFirstLaunch: the next isFirstLaunch call returns true again.
        preferences.edit().putBoolean(PREF_FIRST_LAUNCH_DONE, false).apply();
        firstRunSections.clear();
        isReady = false;
    }

    /** False when the device clock is set before the cutoff, so dated requests would fail. */
    public boolean isAfterInstallCutoff() {
        // Compares the current clock with INSTALL_CUTOFF_MS; a time equal to the cutoff counts as
        // after it.
        return System.currentTimeMillis() >= INSTALL_CUTOFF_MS;
    }

    /** The account details of a sign-up that was not finished, or null. */
    public String getPendingAccount() {
        return preferences.getString("pref_pending_account_details", null);
    }

    // ---- app

    public void sendQuitBroadcast() {
        Intent intent = new Intent("flipboard.app.QUIT");
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    /** Restarts the app at the given intent, clearing the task. */
    public void restartApp(Activity activity, Intent intent) {
        // With NEW_TASK and CLEAR_TASK, the started activity becomes the root of a fresh task;
        // finish() then ends the calling activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The app's drawable with this resource id, for the current theme. */
    public android.graphics.drawable.Drawable getDrawable(int id) {
        return android.support.v4.content.ContextCompat.getDrawable(appContext, id);
    }

    // ---- analytics

    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    /** The analytics client that gets the sign-up, sign-in and first-launch events. */
    public com.google.firebase.analytics.FirebaseAnalytics getAnalytics() {
        // Made on first use; later calls return the same client.
        if (analytics == null) {
            analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(appContext);
        }
        return analytics;
    }

    /**
     * Asks the server for the user's info again and takes its linked accounts and magazines;
     * observers then hear FLIPBOARD_ACCOUNT_UPDATED.
     */
    public void refreshAccounts() {
        User current = getCurrentUser();
        // Sends the revision of the user's state when there is one, and INITIAL_REVISION
        // otherwise.
        int revision = current.hasUserState() ? current.state.getRevision() : flipboard.model.UserState.INITIAL_REVISION;
        // Subscribing starts the request on the io scheduler. AccountUpdateAction handles each
        // result as it arrives, and the EmptyObserver only makes the chain run.
        getFlapClient().getClient().userInfo(revision)
                .subscribeOn(Schedulers.io())
                .doOnNext(new AccountUpdateAction(this))
                .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.UserInfo>());
    }

    // ---- audio

    private flipboard.service.audio.AudioPlayer audioManager;

    /** The app's audio player, created on first use. */
    public synchronized flipboard.service.audio.AudioPlayer getAudioManager() {
        // synchronized, so concurrent first calls still create only one player.
        if (audioManager == null) {
            audioManager = new flipboard.service.audio.AudioPlayer(appContext);
        }
        return audioManager;
    }

    // ---- k-act2: content drawer state, UI thread posting
    /** The content drawer's top-level items, kept across a recreation of the drawer screen. */
    public List<flipboard.model.ContentDrawerListItem> contentDrawerItems;
    private ContentDrawerHandler contentDrawerHandler;
    private final AppState appState = new AppState();

    /** State of this app session that screens share. */
    public static final class AppState {
        /** Whether the content drawer was opened in this session. */
        public boolean contentDrawerOpened;
    }

    public AppState getAppState() {
        return appState;
    }

    /** The content drawer's items and their listeners, created on first use. */
    public synchronized ContentDrawerHandler getContentDrawerHandler() {
        // Made once, under the manager's lock, like getAudioManager.
        if (contentDrawerHandler == null) {
            contentDrawerHandler = new ContentDrawerHandler(appContext);
        }
        return contentDrawerHandler;
    }

    /**
     * Same as post: always queued on the main thread.
     */
    public void postOnUiThread(Runnable r) {
        post(r);
    }

    /**
     * Whether the first-run cover is the category cover (tablets, which pick from the config's
     * categories) rather than the topic cover of phones.
     */
    public boolean showsCategoryCover() {
        return isTablet();
    }

    // ---- k-act2: profile update, service sign-in, font size
    /** Scales the app's text by the font size setting (pref_font_size, a percentage). */
    public void applyFontScale() {
        // The preference holds the percentage as text, defaulting to "100"; a value that is not an
        // integer makes parseInt throw.
        int percent = Integer.parseInt(preferences.getString("pref_font_size", "100"));
        Resources resources = appContext.getResources();
        android.content.res.Configuration configuration = resources.getConfiguration();
        // Example: "120" gives 1.2, so text is drawn 20% larger.
        configuration.fontScale = percent / 100f;
        // Pushes the changed configuration into the app's resources, so views created afterwards
        // use the new scale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Sends the user's new profile values (v1/flipboard/updateAccountProfile); the observer hears
     * SUCCEEDED with the user info, or FAILED / FAILED_WITH_MESSAGE with the server's message.
     */
    public void updateAccount(String realName, String description, String username, String image, final Observer<FlipboardManager, SyncStatus, Object> observer) {
        // UpdateProfileRequest is an inner class of FlapService, so it is created on the
        // flapClientCore instance.
        FlapService.UpdateProfileRequest request = flapClientCore.new UpdateProfileRequest(getCurrentUser());
        request.realName = realName;
        request.description = description;
        request.username = username;
        request.image = image;
        request.callback = new AccountUpdateCallback(this, observer);
        // Enqueued only after all fields and the callback are set.
        request.enqueue();
    }

    /**
     * Takes the user info that signing in to a service returned: the user's linked accounts become
     * the info's, and the observer gets the section of that service to show - the followed one,
     * else the service account's own - or null when there is none.
     */
    public void processServiceLogin(String service, flipboard.model.UserInfo userInfo, String navFrom, Observer<FlipboardManager, Section, Object> observer) {
        User user = getCurrentUser();
        // Runs before the lookups below, which read the updated user.
        user.updateAccounts(userInfo.myServices, userInfo.myReadLaterServices);
        notifyObservers(ObserverEvent.FLIPBOARD_ACCOUNT_UPDATED, user);
        Section section = null;
        // The first followed section whose content service matches wins.
        for (Section followed : user.sections) {
            if (service.equals(followed.getContentServiceName())) {
                section = followed;
                break;
            }
        }
        // Used only when no followed section matched: the profile section of that service's
        // account is found or made through getOrCreateSection, provided it has a remote id.
        if (section == null) {
            Account account = user.getAccountForService(service);
            flipboard.model.FeedSection profile = account != null ? account.userService.getProfileSection() : null;
            if (profile != null && profile.remoteid != null) {
                section = user.getOrCreateSection(profile.remoteid, profile.feedType, profile.title, service, null);
            }
        }
        // Called synchronously on the calling thread, with null when neither path found a section.
        observer.onEvent(this, section, null);
    }


    // ---- the request-based API client (FlapService)

    /** The client whose requests call back with the server's answer (login, magazines, lists ...). */
    public FlapService flapClientCore;

    /**
     * Asks the server for API tokens of the current user for partner apps and keeps them
     * (accessToken, refreshToken) before the callback hears the answer.
     */
    public void fetchApiAccessToken(final FlapService.ResultCallback<Map<String, Object>> callback) {
        // Uses the core client's own clientId.
        flapClientCore.getApiToken(getCurrentUser(), flapClientCore.clientId, new FlapService.ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // Stored before the callback runs, so the callback already sees the new tokens on
                // the manager.
                accessToken = flipboard.toolbox.StringUtil.getString(result, "access_token");
                refreshToken = flipboard.toolbox.StringUtil.getString(result, "refresh_token");
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorMessage) {
                // On failure the stored tokens are left as they were.
                callback.onError(errorMessage);
            }
        });
    }

    // ---- relogin guard, device and snackbar timing

    /** Set while the user is asked to log in to a service again; one prompt at a time. */
    public boolean isReloggingIn;

    /** True on the bookseller's e-reader devices, whose app store is opened instead of the web. */
    public static final boolean isBarnes = "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);

    /** How long (ms) the snackbar offering the article picked before signing up stays. */
    public static final int firstLaunchTimeout = 10000;

    // ---- crash report details

    /** The device and OS, for crash reports: "Google Pixel, Android 8.0 (API 26)". */
    public String getSystemInfo() {
        return getDeviceModel() + ", Android " + getOsVersion() + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** The screen, for crash reports: size in pixels, density, diagonal and device class. */
    public String getScreenInfo() {
        // Example: "1080x1920 px, 420 dpi, 5.2 in, phone". The diagonal is rounded to one decimal
        // with a US locale, so the decimal separator is always a dot.
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return screenWidth + "x" + screenHeight + " px, " + metrics.densityDpi + " dpi, "
                + String.format(Locale.US, "%.1f", screenInches) + " in, " + deviceClass;
    }

    // ---- item activity

    /**
     * Fetches the activity (likes, comments, shares) of the items with these ids
     * through ActivityCache (v1/social/commentary; cached answers when offline or off Wi-Fi); with
     * no ids to fetch the callback hears an empty result at once.
     */
    public void fetchActivities(List<String> itemIds, FlapService.CommentaryCallback callback) {
        // Goes through the lazily made ActivityCache, not through flapClientCore directly.
        getActivityCache().fetchActivity(itemIds, callback);
    }

    /** Fetches the commentary (comments, likes, metrics) of the items with these ids (v1/social/commentary). */
    public void fetchCommentary(List<String> itemIds, FlapService.CommentaryCallback callback) {
        flapClientCore.getCommentary(getCurrentUser(), itemIds, callback);
    }

    // ---- linked services

    /**
     * Unlinks the service from the user (v1/flipboard/removeService): its account and the private
     * sections the user followed there go; observers hear REMOVE_ACCOUNT.
     */
    public void logoutService(String service) {
        User current = getCurrentUser();
        flapClientCore.removeService(current, service);
        // The local account and sections are removed right after removeService is called, not in a
        // callback.
        current.removeAccount(service);
        current.removePrivateSections(service);
    }

    // ---- read marks and reserved urls

    /** Items read since the last flush, by section. */
    private final Map<Section, List<FeedItem>> pendingReads = new HashMap<>();

    /**
     * Marks the item of the section as read, locally at once; a call with a null item sends the
     * section's pending read marks to the server (v1/social/read).
     */
    public void markItemRead(final Section section, FeedItem item) {
        if (item != null) {
            // Marked read locally at once; the server hears of it only at the next flush for its
            // section.
            item.setRead(true);
            synchronized (pendingReads) {
                List<FeedItem> pending = pendingReads.get(section);
                if (pending == null) {
                    pending = new ArrayList<>();
                    pendingReads.put(section, pending);
                }
                pending.add(item);
            }
            return;
        }
        List<FeedItem> pending;
        synchronized (pendingReads) {
            // Removing the list under the lock gives this call the whole list; marks added in the
            // meantime start a new list for the next flush.
            pending = pendingReads.remove(section);
        }
        // Nothing is pending for this section, so no request is made.
        if (pending == null) {
            return;
        }
        // On error the removed marks are only logged; they are not queued again.
        flapClientCore.markItemsRead(getCurrentUser(), section.getRemoteId(), section.getService(), pending, new FlapService.ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                logger.debug("marked read in %s", section.getRemoteId());
            }

            @Override
            public void onError(String errorMessage) {
                logger.warn("mark read failed: %s", errorMessage);
            }
        });
    }

    /** Asks the server to reserve a short url for a post that is being written (v1/social/reserveURL). */
    public void reserveUrl(FlapService.ResultCallback<Map<String, Object>> callback) {
        flapClientCore.reserveUrl(getCurrentUser(), callback);
    }

    // ---- push

    /** The push service's handler of this build (GCM), created at start. */
    public PushNotificationHandler gcmManager;

    /**
     * The observers of this manager hear the current user's changes: SECTIONS_CHANGED when a
     * section is followed, unfollowed or moved, ADD_ACCOUNT and REMOVE_ACCOUNT for linked accounts.
     */
    private void forwardUserEvents(final User forUser) {
        forUser.addObserver(new Observer<User, User.UserEventType, Object>() {
            @Override
            public void onEvent(User source, User.UserEventType event, Object value) {
                // Observers are removed lazily. One added for an earlier user removes itself the
                // first time that user sends an event after being replaced, and it forwards
                // nothing.
                if (source != user) {
                    source.removeObserver(this);
                    return;
                }
                // The three section events become SECTIONS_CHANGED with the user as value; account
                // events pass their value on.
                switch (event) {
                    case SECTION_ADDED:
                    case SECTION_REMOVED:
                    case SECTIONS_CHANGED:
                        notifyObservers(ObserverEvent.SECTIONS_CHANGED, source);
                        break;
                    case ACCOUNT_ADDED:
                        notifyObservers(ObserverEvent.ADD_ACCOUNT, value);
                        break;
                    case ACCOUNT_REMOVED:
                        notifyObservers(ObserverEvent.REMOVE_ACCOUNT, value);
                        break;
                    // Other user events are not forwarded.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * True when topics are offered where the device is: the config lists its locale (TopicLocales),
     * its country (TopicCountryCodes) or its language (TopicLanguageCodes).
     */
    public boolean isTopicLocale() {
        // Reads the config from ConfigSettingStore, which must already hold one.
        flipboard.model.ConfigSetting config = ConfigSettingStore.INSTANCE.getConfig();
        java.util.Locale locale = java.util.Locale.getDefault();
        // Example for a device in en_US: "en_US" in TopicLocales, "US" in TopicCountryCodes, or
        // "en" in TopicLanguageCodes each suffice; a missing list counts as no match.
        return (config.TopicLocales != null && config.TopicLocales.contains(locale.toString()))
                || (config.TopicCountryCodes != null && config.TopicCountryCodes.contains(locale.getCountry()))
                || (config.TopicLanguageCodes != null && config.TopicLanguageCodes.contains(locale.getLanguage()));
    }


    // ---- section page templates

    /** The section page templates that fit this device's screen, measured in dp. */
    public List<flipboard.model.SectionPageTemplate> getAvailableTemplates() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Pixels divided by density give dp, truncated to whole numbers. Example: 1080 px at
        // density 2.625 gives 411 dp.
        return flipboard.gui.section.SectionPageTemplates.findTemplates((int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density));
    }

    /** The section page template with that name, or null. */
    public flipboard.model.SectionPageTemplate findTemplateByName(String name) {
        // Searches all templates, not only the ones that fit; the first with an equal name wins.
        for (flipboard.model.SectionPageTemplate template : flipboard.gui.section.SectionPageTemplates.getAllTemplates()) {
            if (template.getName().equals(name)) {
                return template;
            }
        }
        return null;
    }

    // ---- search suggestions

    /** The trending searches (trendingSearches.json), offered under the recent ones; empty until loaded. */
    public List<String> trendingSearches = Collections.emptyList();

    // ---- item prefetch

    /** Devices where the partner subscription offers may be shown (not the Barnes & Noble builds). */
    public static final boolean isStandardDevice = !isBarnes;

    /**
     * Fetches the activity (likes, comments, shares) of the items whose activity is due, and puts
     * each result on its item, so views observing the items' commentary update.
     */
    public void prefetchItems(List<FeedItem> items) {
        long now = System.currentTimeMillis();
        HashMap<String, FeedItem> itemsById = new HashMap<>();
        for (FeedItem item : items) {
            // Skips null entries and items whose activity is not due at now.
            if (item != null && item.shouldFetchActivity(now)) {
                // Keyed by activity id, so items that share an id send it once, and the last such
                // item gets the result.
                itemsById.put(item.getActivityId(), item);
            }
        }
        // When nothing is due, no request is made.
        if (!itemsById.isEmpty()) {
            // The same now value goes to CommentaryCallback.
            fetchActivities(new ArrayList<>(itemsById.keySet()), new CommentaryCallback(this, itemsById, now));
        }
    }

    // ---- clicks (lead)

    /** Set while item clicks must be ignored; nothing in this build sets it. */
    private boolean clicksDisabled;

    public boolean clicksDisabled() {
        return clicksDisabled;
    }


    // ---- screen flags (nothing in this build sets them; they stay false)

    private boolean uiLocked;
    private boolean readOnly;
    private boolean markedRead;

    /** While true, settings clicks are not stored. */
    public boolean isUiLocked() {
        return uiLocked;
    }

    /** While true, profile updates are not sent. */
    public boolean isReadOnly() {
        return readOnly;
    }

    /** While true, back leaves the login screen at once instead of stepping through its web history. */
    public boolean isMarkedRead() {
        return markedRead;
    }


    /** The current user's linked accounts of the services that allow composing (sharing to them). */
    public List<Account> getComposeAccounts() {
        List<Account> composeAccounts = new ArrayList<>();
        User user = getCurrentUser();
        for (ConfigService service : getConfigServices()) {
            // Only services with canCompose are checked, and a null user gives an empty list. The
            // result follows the order of getConfigServices, which copies a map's values.
            Account account = service.canCompose && user != null ? user.getAccountForService(service.id) : null;
            if (account != null) {
                composeAccounts.add(account);
            }
        }
        return composeAccounts;
    }

    // ---- notifications

    /**
     * Remembers the creation time of the newest of the fetched notifications of the section as
     * the last seen one ("notifications_last_seen"), so only later ones count as new.
     */
    public void processNotifications(Section section, List<FeedItem> items) {
        // Finds the largest creation time among the items; an empty list leaves 0, which never
        // exceeds a stored value.
        long newest = 0;
        for (FeedItem item : items) {
            newest = Math.max(newest, item.getDateCreated());
        }
        SharedPreferences prefs = getPreferences();
        // Only moves forward: an older batch never lowers the stored time.
        if (newest > prefs.getLong("notifications_last_seen", 0)) {
            prefs.edit().putLong("notifications_last_seen", newest).apply();
        }
    }

    // ---- PIN screen

    /**
     * The PIN check of PinFragment. This build carries no PIN (jobs.md section 5: the check stays
     * in force), so no text passes it.
     */
    public static boolean isPinValid(String pin) {
        return false;
    }


    // ---- service jobs: locale, dynamic strings, refresh, read marks, sign-out

    /** Set when the advertising id could not be read (Play services missing or needing repair). */
    public boolean advertisingIdUnavailable;

    /** Emits once the device's locale changed and the watched files are being reloaded. */
    public final flipboard.toolbox.rx.EventSubject<Object> localeChangeNotifier = new flipboard.toolbox.rx.EventSubject<>();

    /** The touch followed last (each new TouchTracker puts itself here). */
    public flipboard.util.TouchTracker currentTouch;

    /** Where the footer of shared e-mails says to get the app: the config's AppDownloadURL. */
    public String emailFooterLink;

    private ActivityCache activityCache;

    /** The item activity fetcher (ComponentFactory makes it), created on first use. */
    private synchronized ActivityCache getActivityCache() {
        // Made once through ComponentFactory, under the manager's lock.
        if (activityCache == null) {
            activityCache = ComponentFactory.INSTANCE.invoke();
        }
        return activityCache;
    }

    /**
     * Started with the manager: the locale receiver, the dynamic strings, the e-mail footer link
     * from the config, and a refresh of the user state and watched files whenever the network
     * becomes usable (connectivity back, or the app back in the foreground).
     */
    private void startServiceJobs() {
        // Listens for locale changes for the whole lifetime of the app.
        appContext.registerReceiver(new LocaleChangeReceiver(this), new android.content.IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        watchFile("dynamicStrings.json", new DynamicStringsLoader(this));
        ConfigSettingStore.getConfigUpdates().observe().subscribe(new Action1<flipboard.model.ConfigSetting>() {
            @Override
            public void call(flipboard.model.ConfigSetting config) {
                // Each config update replaces the link, even when the new value is null.
                emailFooterLink = config.AppDownloadURL;
            }
        });
        // Only NetworkAvailable states pass the filter, and each one runs RefreshAction.
        networkManager.getNetworkState().observe().ofType(flipboard.io.NetworkAvailable.class).subscribe(new RefreshAction(this));
    }

    /** Sends the pending read marks of every section to the server. */
    public void flushReadState() {
        List<Section> sections;
        synchronized (pendingReads) {
            // The keys are copied under the lock. Each markItemRead call then takes the lock
            // itself, so the lock is never held across a request.
            sections = new ArrayList<>(pendingReads.keySet());
        }
        for (Section section : sections) {
            markItemRead(section, null);
        }
    }

    /** Fetches again each watched file (config.json, services.json ...) that is out of date. */
    public void refreshWatchedFiles() {
        List<WatchedFile> files;
        synchronized (watchedFiles) {
            // Copied under the lock so that refreshIfNeeded runs without it; a file added in the
            // meantime waits for the next refresh.
            files = new ArrayList<>(watchedFiles.values());
        }
        for (WatchedFile file : files) {
            file.refreshIfNeeded();
        }
    }

    /** The server reset the user: when it is the current one, it is signed out (on the main thread). */
    public static void resetUser(User resetUser) {
        final FlipboardManager manager = instance;
        // Compared by identity with the current user; a reset for any other user does nothing.
        if (resetUser != manager.user) {
            return;
        }
        manager.logger.info("User reset: %s", resetUser.uid);
        // Posted so that logout always runs on the main thread, whichever thread reported the
        // reset; logout acts on whoever is current by then.
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.logout(null);
            }
        });
    }

    /** Adds the listener to the named watched file and fetches the file again. */
    public void loadWatchedFile(String name, WatchedFile.Listener listener) {
        // The listener is added before reload, so it hears the load that this call starts.
        watchFile(name, listener).reload();
    }

    /** Forgets the signed-in user's rows and continues with the anonymous user; the activity may be null. */
    public void logoutAll(FlipboardActivity activity) {
        // The old user is deleted before the anonymous user "0" is loaded and made current through
        // setCurrentUser.
        user.delete();
        User anonymous = new User("0");
        anonymous.load();
        setCurrentUser(anonymous);
    }

    // ---- partner app sign-in (SstreamBroadcastReceiver)

    /** Makes sure the manager has started (network, clients, the stored user); starts it if not. */
    public static void ensureInitialized() {
        // Starts only when start() has not run yet; the constructor must already have set
        // instance.
        if (!instance.isStarted) {
            instance.start();
        }
    }

    /** Takes the device id a partner app (source) handed over, and keeps it. */
    public void setUDID(String source, String newUdid) {
        // Kept in memory and stored, replacing the id that the constructor made or read.
        udid = newUdid;
        preferences.edit().putString(PREF_UDID, newUdid).apply();
    }
}
