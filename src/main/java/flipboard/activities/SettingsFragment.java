/*
 * Builds and runs the app's settings screens as a preference fragment. The section key passed to
 * newInstance picks which preference XML onCreate inflates and which items it then adds, removes
 * or fills in. Clicks arrive in onPreferenceTreeClick, which opens other activities or settings
 * sections, or shows dialogs that write the fragment's shared preferences or other managers. After
 * a change, refreshSummary/updateSummary or preferenceChangeHandler redraws the item's summary,
 * and settings that only take effect in a new process call promptRestart. Push-notification
 * choices are held in memory and sent to the current user in onDestroy, which also removes the
 * content-guide file listener registered while loading. prefsReady and fontSizeChanged stop the
 * first summary pass during setup from prompting a restart or refreshing the layout.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.format.DateUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import rx.Observable;

import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.gui.FLEditText;
import flipboard.gui.ServiceIconDrawable;
import flipboard.gui.Toaster;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.settings.FLCheckBoxPreference;
import flipboard.gui.settings.FLPreference;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigEdition;
import flipboard.model.ConfigService;
import flipboard.model.PushNotificationSettingInfo;
import flipboard.model.SectionPageTemplate;
import flipboard.model.UserState;
import flipboard.service.Account;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.HintUsageTracker;
import flipboard.service.SectionSyncer;
import flipboard.service.ServiceAlerts;
import flipboard.service.ServiceConfigs;
import flipboard.service.User;
import flipboard.service.WatchedFile;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.HappyUserManager;
import flipboard.util.HelpshiftHelper;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.widget.FlipboardWidgetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays the app settings.
 */
public final class SettingsFragment extends LifecycleEmitterFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Full version name, read once when the class loads; it may carry suffixes after the numeric
     * part, which the app-version dialog keeps when it writes an override.
     */
    public static final String appVersion;
    /**
     * Numeric prefix of appVersion (group 1 of appVersionPattern); the app-version dialog compares
     * typed input against it to decide between restoring appVersion and saving an override.
     */
    static final String appVersionNumber;
    /**
     * Group 1 is the leading digits and dots, group 2 an optional "-override" marker and group 3
     * any remaining dash suffix; e.g. "5.3.2-override-beta" yields "5.3.2", "-override" and
     * "-beta".
     */
    private static final Pattern appVersionPattern;
    /**
     * Built-in API server choices; showServerDialog merges them with the custom URLs saved under
     * server_base_urls, so they stay in the picker even after a reset clears the custom set.
     */
    public static final HashSet<String> serverBaseUrls;
    /**
     * Locale picker entries: index 0 means no override and the last entry opens free-text entry;
     * showLocaleDialog matches both by their exact text, so those two strings must stay in step
     * with it.
     */
    public static final String[] localeOptions;
    /**
     * True when the VM heap ceiling is above 63 MiB (66,060,288 bytes); the advanced section uses
     * it as the default for the animated-GIF item and hides that item entirely when it is false.
     */
    public static final boolean hasLargeHeap = Runtime.getRuntime().maxMemory() > 63 * 1024 * 1024;
    /**
     * findPreference and the switches in onPreferenceTreeClick, onPreferenceChange and
     * updateSummary look items up by these strings, so each one must equal the key an item in the
     * inflated XML carries.
     */
    public static final String PREFERENCE_SCREEN = "preference_screen_general";
    public static final String PREFERENCE_ADVANCED = "pref_advanced";
    public static final String PREFERENCE_WIDGET_UPDATES = "pref_widget_updates";
    public static final String PREFERENCE_BLOCKED_USERS = "pref_blocked_users";
    public static final String PREFERENCE_REDUCE_DATA = "pref_reduce_data";
    public static final String PREFERENCE_CONTENT_CACHE_CLEAR = "pref_content_cache_clear";
    public static final String PREFERENCE_CONTENT_CACHE_STATUS = "pref_content_cache_status";
    public static final String PREFERENCE_CONTENT_CACHE = "pref_content_cache";
    public static final String PREFERENCE_MUTED_SOURCES = "pref_muted_sources";
    public static final String PREFERENCE_ABOUT = "pref_about";
    public static final String PREFERENCE_AUTOPLAY_VIDEO = "pref_key_autoplay_video_in_feeds";
    public static final String PREFERENCE_NOTIFICATION_SETTINGS = "pref_notification_settings";
    public static final String PREFERENCE_FETCH_FOR_OFFLINE = "pref_fetch_for_offline";
    public static final String PREFERENCE_INTERNATIONAL_CONTENT_GUIDES = "pref_international_content_guides";
    public static final String PREFERENCE_EDIT_PROFILE = "pref_edit_profile";
    public static final String PREFERENCE_ACCOUNTS = "pref_accounts";
    public static final String PREFERENCE_SIGN_IN = "pref_sign_in";
    public static final String PREFERENCE_SIGN_UP = "pref_sign_up";
    public static final String PREFERENCE_SIGN_OUT = "pref_sign_out";
    public static final String PREFERENCE_READ_LATER = "pref_read_later";
    public static final String PREFERENCE_AUTHORIZE_ACCOUNT = "pref_authorize_web_login";
    /**
     * Argument key whose value is the key of a preference that onCreate clicks on the user's
     * behalf right after setup, so a caller can jump straight to one item's dialog.
     */
    public static final String PREFERENCE_SECTION_FRAGMENT = "pref_dialog";
    /**
     * Argument key for the int that selects the section in onCreate's switch.
     */
    public static final String PREFERENCE_SECTION_KEY = "pref_section_key";
    public static final String PREFERENCE_ENABLE_PERSISTENT_HINT = "pref_key_wipe_persistent_hints_usage";

    /**
     * Keys for the internal tools, labs, experiments and ads sections and the items inside them;
     * several are also the keys of values stored in the fragment's shared preferences.
     */
    public static final String PREFERENCE_TOOLS = "pref_tools";
    public static final String PREFERENCE_LABS = "pref_key_labs";
    public static final String PREFERENCE_ADS = "pref_key_ads";
    public static final String PREFERENCE_REQUEST_LOG = "pref_key_requests_log";
    public static final String PREFERENCE_CHANGELOG = "pref_key_changelog";
    public static final String PREFERENCE_SERVER_BASEURL = "server_baseurl";
    public static final String PREFERENCE_APP_VERSION = "app_version_value";
    public static final String PREFERENCE_MAGAZINE_URL = "flipmag_proxy_server";
    public static final String PREFERENCE_ADSERVER_BASEURL = "adserver_baseurl";
    public static final String PREFERENCE_AD_OVERRIDE = "ad_override";
    public static final String PREFERENCE_ORDER_OVERRIDE = "order_override";
    public static final String PREFERENCE_LOCALE_OVERRIDE = "locale_override";
    public static final String PREFERENCE_RSS_HTML_OVERRIDE = "override_rss_html";
    public static final String PREFERENCE_FORCE_CRASH = "pref_key_crash";
    public static final String PREFERENCE_CONFIGURE_LOG = "pref_key_configure_logs";
    public static final String PREFERENCE_APP_MODE = "pref_app_mode";
    public static final String PREFERENCE_UPDATE_PROMPT = "pref_key_update_prompt";
    public static final String PREFERENCE_RATE_ME = "pref_key_rate_me";
    public static final String PREFERENCE_FORCE_SECTION_TEMPLATE = "pref_key_force_section_template";
    public static final String PREFERENCE_WIPE_40_ONBOARDING_STATE = "pref_key_wipe_40_onboarding_state";
    public static final String PREFERENCE_ENABLE_MAGAZINE2 = "flipmag2_url";
    public static final String PREFERENCE_ORIENTATION = "pref_key_flip_orientation";
    public static final String PREFERENCE_EXPERIMENTS = "pref_key_experiments";
    public static final String PREFERENCE_FIRST_LAUNCH_EXPERIMENT_OVERRIDE = "pref_key_first_launch_experiment_override";
    public static final String PREFERENCE_ARTICLES_IN_HOME_EXPERIMENT_OVERRIDE = "pref_articles_in_home_experiment_override";
    public static final String PREFERENCE_SHOW_HIDDEN_COMMENTS = "pref_key_hidden_comments_test";
    private static final String[] testPreferenceKeys = {"always_allow_rotation",
            "detail_to_detail_on_phone", "pref_key_test_activity_lab", PREFERENCE_SHOW_HIDDEN_COMMENTS};
    private static final String[] experimentOverrideKeys = {
            PREFERENCE_FIRST_LAUNCH_EXPERIMENT_OVERRIDE,
            PREFERENCE_ENABLE_PERSISTENT_HINT,
            PREFERENCE_ARTICLES_IN_HOME_EXPERIMENT_OVERRIDE,
    };
    /**
     * Ad server choices that showAdServerDialog always merges into its picker alongside custom
     * URLs saved under ad_server_base_urls.
     */
    public static final HashSet<String> defaultAdServerUrls = new HashSet<>(
            Arrays.asList("https://ad-beta.flipboard.com", "https://ad.flipboard.com"));

    /**
     * Template picked in showSectionTemplateDialog. Because it is static it outlives this fragment
     * and is shared by every instance in the process, and since it is never written to preferences
     * it resets when the process ends.
     */
    public static SectionPageTemplate forcedSectionTemplate;

    static {
        // Reads the version name when the class first loads; every static field derived below
        // depends on it.
        FlipboardManager.getInstance();
        appVersion = FlipboardManager.getInstance().getVersionName();
        appVersionPattern = Pattern.compile("([0-9\\.]+)(-override)*(-.*)*");
        Matcher matcher = appVersionPattern.matcher(appVersion);
        // matches() has to run before group() can be read; group(1) then holds the numeric prefix,
        // e.g. "4.9" for "4.9-release".
        matcher.matches();
        appVersionNumber = matcher.group(1);

        serverBaseUrls = new HashSet<>(Arrays.asList("https://fbprod.flipboard.com", "https://bogus.flipboard.com",
                "https://gumby.flipboard.com", "https://fbchina.flipboard.com", "https://staging.flipboard.com"));

        localeOptions = new String[] { "System Provided", "en_US", "en_UK", "en_AU", "en_CA", "fr_FR", "de_DE", "es_ES", "it_IT", "nl_NL", "ja_JP", "zh_CN", "zh_TW", "zh_HK", "ko_KR", "pt_BR", "pt_PT", "Custom..."};
    }

    /**
     * Manager singleton that supplies the current user, config services, editions, watched files
     * and restart support for every section.
     */
    final FlipboardManager service = FlipboardManager.getInstance();
    /**
     * Stays false while onCreate binds preferences, so the immediate handler calls made by
     * bindPreference don't open the restart prompt; set to true once setup finishes.
     */
    boolean prefsReady = false;
    /**
     * Set when onCreate was given a preference key to open; the widget, mobile-data and
     * content-guide dialogs then finish the host with RESULT_OK as soon as a choice is made.
     */
    boolean openedFromDialog = false;
    /**
     * Section selector read from the arguments: 0 general, 1 notifications, 2 advanced, 3 content
     * cache, 4 tools, 5 labs, 6 logs, 7 experiments, 8 ads; any other value inflates nothing.
     */
    int sectionKey = -1;
    /**
     * Opened on the same file name that onCreate gives the PreferenceManager, so values written
     * directly here and values written by XML-backed items live in one store.
     */
    SharedPreferences prefs;
    Activity activity;
    /**
     * The activity cast to FlipboardActivity; onCreate throws ClassCastException for any other
     * host, and the content-cache section also casts it to SettingsActivity.
     */
    FlipboardActivity host;

    /**
     * False until the first font-size handler call, which comes from bindPreference during setup;
     * only later calls, caused by real changes, refresh the host's layout.
     */
    boolean fontSizeChanged = false;

    /**
     * Watched-file handle returned by watchFile for the content guide; kept so its listener can be
     * removed before a new load and in onDestroy.
     */
    WatchedFile contentGuideRequest;
    WatchedFile.Listener contentGuideCallback;
    /**
     * Last guide parsed successfully, with the system-default edition at index 0; a click on the
     * content-guide item reuses it instead of loading the file again.
     */
    ConfigContentGuide contentGuide;
    /**
     * Set by any notification checkbox click; onDestroy only sends settings to the user when it is
     * true.
     */
    boolean notificationSettingsChanged;
    /**
     * Setting key to enabled flag, loaded from the current user in the notifications section and
     * edited in memory by the checkbox clicks.
     */
    Map<String, Boolean> notificationSettings;

    /**
     * The fragment must be created here, or given the same two arguments, because onCreate reads
     * both back; a null preference key just shows the section without opening anything.
     */
    public static SettingsFragment newInstance(int settings_section_key, String dialogPreferenceKey) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle(1);
        args.putInt(PREFERENCE_SECTION_KEY, settings_section_key);
        args.putString(PREFERENCE_SECTION_FRAGMENT, dialogPreferenceKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        host = ((FlipboardActivity) activity);
        // Both this handle and the PreferenceManager name the same file, so values seeded or
        // edited through prefs are the ones XML-backed items display and change.
        prefs = activity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        getPreferenceManager().setSharedPreferencesName("flipboard_settings");

        Bundle args = getArguments();
        // getInt returns 0 when the key is missing, which would select the general section.
        sectionKey = args.getInt(PREFERENCE_SECTION_KEY);
        String dialogPreferenceKey = args.getString(PREFERENCE_SECTION_FRAGMENT);

        // Add any new preferences within any section to this switch
        switch (sectionKey) {
            case 0: { // general
                addPreferencesFromResource(R.xml.prefs_general);

                // Account items are removed from this category below depending on whether the user
                // has an account of the app's own service.
                PreferenceCategory generalPreferences = (PreferenceCategory) findPreference("pref_cat_general");

                // Account section
                Preference aboutPreference = findPreference(PREFERENCE_ABOUT);
                updateSummary(aboutPreference);
                aboutPreference.setIntent(new Intent(activity, AboutActivity.class));
                Preference editProfilePreference = findPreference(PREFERENCE_EDIT_PROFILE);
                Preference accountsPreference = findPreference(PREFERENCE_ACCOUNTS);
                Preference signUpPreference = findPreference(PREFERENCE_SIGN_UP);
                Preference signInPreference = findPreference(PREFERENCE_SIGN_IN);
                Preference signOutPreference = findPreference(PREFERENCE_SIGN_OUT);

                User user = service.getCurrentUser();
                // Users without such an account see only sign-up and sign-in; users with one see
                // edit profile, accounts and sign-out instead.
                if (user.hasNoFlipboardAccount()) {
                    generalPreferences.removePreference(editProfilePreference);
                    generalPreferences.removePreference(signOutPreference);
                    generalPreferences.removePreference(accountsPreference);
                } else {
                    generalPreferences.removePreference(signUpPreference);
                    generalPreferences.removePreference(signInPreference);
                }

                // Options section
                PreferenceCategory optionsPreferences = (PreferenceCategory) findPreference("pref_cat_options");

                Preference readLaterPreference = findPreference(PREFERENCE_READ_LATER);
                updateSummary(readLaterPreference);
                readLaterPreference.setIntent(new Intent(activity, ReadLaterActivity.class));
                Preference blockedUsersPreference = findPreference(PREFERENCE_BLOCKED_USERS);
                blockedUsersPreference.setIntent(new Intent(activity, ManageBlockedUsersActivity.class));
                // Subscribing without subscribeOn registers the watchFile listener right here, so
                // contentGuide is usually filled before the user taps the item; load failures are
                // only logged by ErrorLoggingSubscriber.
                Observable<ConfigContentGuide> contentGuideObservable = loadContentGuide();
                contentGuideObservable.subscribe(new ErrorLoggingSubscriber());

                // Shows service.currentEdition, which may still be unset at this point, in which
                // case the "none" text appears until an edition is picked.
                refreshSummary(PREFERENCE_INTERNATIONAL_CONTENT_GUIDES);

                Preference fontsizePreference = findPreference("pref_font_size");
                // bindPreference calls the handler at once, which applies the font scale and sets
                // fontSizeChanged without refreshing the layout.
                bindPreference(fontsizePreference);
                Preference mutedPreference = findPreference(PREFERENCE_MUTED_SOURCES);
                updateSummary(mutedPreference);
                Preference widgetUpdatesPreference = findPreference(PREFERENCE_WIDGET_UPDATES);
                updateSummary(widgetUpdatesPreference);

                Preference reduceDataPreference = findPreference(PREFERENCE_REDUCE_DATA);
                updateSummary(reduceDataPreference);

                // content cache
                Preference contentCachePreference = findPreference(PREFERENCE_CONTENT_CACHE);
                updateSummary(contentCachePreference);

                // Adds per-service entries to the account settings category, or removes the
                // category if none qualify.
                addAccountPreferences();

                // Internal section
                PreferenceCategory internalPreferences = (PreferenceCategory) findPreference("pref_cat_internal");

                PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCE_SCREEN);
                // The internal category is always removed from the general screen; internal
                // sections are reached through their own section keys.
                preferenceScreen.removePreference(internalPreferences);
            } break;

            case 2: { // advanced
                addPreferencesFromResource(R.xml.prefs_advanced);

                PreferenceCategory advancedPreferences = (PreferenceCategory) findPreference("pref_cat_advanced");
                Preference hqGifPreference = findPreference("animate_gifs");
                // The default follows heap size, and on small heaps the item is also removed, so
                // it can only be switched on when there is room for it.
                hqGifPreference.setDefaultValue(hasLargeHeap);
                if (!hasLargeHeap) {
                    advancedPreferences.removePreference(hqGifPreference);
                }
                Preference fullscreenPreference = findPreference("fullscreen");
                // Routed to this fragment's onPreferenceChange, which applies or clears the
                // window's fullscreen flag immediately.
                fullscreenPreference.setOnPreferenceChangeListener(this);
                Preference fetchPreference = findPreference(PREFERENCE_FETCH_FOR_OFFLINE);
                // The offline-fetch item is always removed from the advanced screen.
                advancedPreferences.removePreference(fetchPreference);
                Preference autoplayVideoPreference = findPreference(PREFERENCE_AUTOPLAY_VIDEO);
                // Also routed to onPreferenceChange, which logs a usage event for each toggle.
                autoplayVideoPreference.setOnPreferenceChangeListener(this);
            } break;

            case 1: { // notifications
                addPreferencesFromResource(R.xml.prefs_notifications);
                addNotificationPreferences();
            } break;

            case 3: { // content cache
                addPreferencesFromResource(R.xml.prefs_content_cache);
                Preference cacheStatusPreference = findPreference(PREFERENCE_CONTENT_CACHE_STATUS);
                // When no size info is available the status item keeps the summary from its XML.
                Pair usage = ImageManager.getCacheSizeInfo();
                if (usage != null) {
                    cacheStatusPreference.setSummary(Formatter.format(getString(R.string.settings_content_cache_header_format), usage.first, usage.second));
                }
                bindPreference(findPreference("cache_location"));
                bindPreference(findPreference("cache_size"));

                ((SettingsActivity) host).resultRequestCode = 2;
                ((SettingsActivity) host).resultCode = Activity.RESULT_OK;
                ((SettingsActivity) host).pendingResult = true;
            } break;

            case 4: { // internal tools
                addPreferencesFromResource(R.xml.prefs_tools);
                Preference serverPreference = findPreference(PREFERENCE_SERVER_BASEURL);
                // Seeding a missing value before bindPreference makes the summary show the default
                // URL, since bindPreference falls back to an empty string.
                if (!prefs.contains(PREFERENCE_SERVER_BASEURL)) {
                    prefs.edit().putString(PREFERENCE_SERVER_BASEURL, "https://fbprod.flipboard.com").apply();
                }
                bindPreference(serverPreference);
                Preference appVersionPreference = findPreference(PREFERENCE_APP_VERSION);
                if (!prefs.contains(PREFERENCE_APP_VERSION)) {
                    // Seeds the real version so the summary and the app-version dialog start from
                    // the unmodified value.
                    prefs.edit().putString(PREFERENCE_APP_VERSION, appVersion).apply();
                }
                bindPreference(appVersionPreference);
                Preference magazinePreference = findPreference(PREFERENCE_MAGAZINE_URL);
                if (!prefs.contains(PREFERENCE_MAGAZINE_URL)) {
                    prefs.edit().putString(PREFERENCE_MAGAZINE_URL, "http://cdn.flipboard.com/flipmag-beta/flipmag").apply();
                }
                bindPreference(magazinePreference);
                // These items are edited through custom dialogs rather than bound, so their
                // summaries come from updateSummary instead of the change handler.
                updateSummary(findPreference(PREFERENCE_LOCALE_OVERRIDE));
                updateSummary(findPreference(PREFERENCE_RSS_HTML_OVERRIDE));
                // App mode changes later call promptRestart through the handler; the initial call
                // during setup does not, because prefsReady is still false.
                bindPreference(findPreference(PREFERENCE_APP_MODE));
                bindPreference(findPreference(PREFERENCE_ORIENTATION));
                // Shows the name of the process-wide forced template, or "Not forced".
                updateSummary(findPreference(PREFERENCE_FORCE_SECTION_TEMPLATE));
            } break;

            case 7: { // experiments
                addPreferencesFromResource(R.xml.prefs_experiments);
                // Both experiment overrides prompt a restart when changed after setup, via
                // preferenceChangeHandler.
                bindPreference(findPreference(PREFERENCE_FIRST_LAUNCH_EXPERIMENT_OVERRIDE));
                bindPreference(findPreference(PREFERENCE_ARTICLES_IN_HOME_EXPERIMENT_OVERRIDE));
            } break;

            case 5: { // labs
                addPreferencesFromResource(R.xml.prefs_labs);
                // This key has no case in onPreferenceTreeClick, so the click returns false and
                // the Intent set here is started.
                findPreference("pref_key_test_activity_lab").setIntent(new Intent(host, TestActivity.class));
            } break;

            case 6: { // configure logs
                addPreferencesFromResource(R.xml.prefs_configure_logs);
                // Adds one checkbox per registered logger to the log category.
                addLogPreferences();
            } break;

            case 8: { // ads
                addPreferencesFromResource(R.xml.prefs_ads);
                Preference adServerPreference = findPreference(PREFERENCE_ADSERVER_BASEURL);
                // Seeds the same default that defaultAdServerUrl returns, so the bound summary
                // isn't empty on first open.
                if (!prefs.contains(PREFERENCE_ADSERVER_BASEURL)) {
                    prefs.edit().putString(PREFERENCE_ADSERVER_BASEURL, "https://ad.flipboard.com").apply();
                }
                bindPreference(adServerPreference);
                // The two override items show their stored text or "Not overridden".
                refreshSummary(PREFERENCE_AD_OVERRIDE);
                refreshSummary(PREFERENCE_ORDER_OVERRIDE);
            } break;
        }
        // From here on, handler calls come from user changes and may prompt a restart.
        prefsReady = true;

        if (dialogPreferenceKey != null) {
            openedFromDialog = true;
            // The key may name an item this section removed or never inflated; then findPreference
            // returns null and nothing opens.
            Preference preference = findPreference(dialogPreferenceKey);
            if (preference != null) {
                // Reuses the click path, so the item opens exactly as if it had been tapped.
                onPreferenceTreeClick(getPreferenceScreen(), preference);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // keep the about summary up to date
        Preference aboutPreference = findPreference(PREFERENCE_ABOUT);
        // Only the general section has the about item; elsewhere findPreference returns null.
        // Refreshing on resume keeps the version text current after returning from other screens.
        if (aboutPreference != null) {
            updateSummary(aboutPreference);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the content guide listener so a later load result can't reach this destroyed
        // fragment; both fields are cleared as a pair.
        if (contentGuideRequest != null && contentGuideCallback != null) {
            contentGuideRequest.removeListener(contentGuideCallback);
            contentGuideRequest = null;
            contentGuideCallback = null;
        }

        // Notification edits are sent to the user in a single call here, and only when a checkbox
        // was actually clicked.
        if (notificationSettingsChanged) {
            service.getCurrentUser().setPushNotificationSettings(notificationSettings);
        }
    }

    private void addNotificationPreferences() {
        // Records a usage event each time the notifications section is built.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_settings")
                .submit();

        notificationSettings = service.getCurrentUser().getPushNotificationSettings();
        // A user without saved settings gets an empty map, so every checkbox starts unchecked and
        // clicks have somewhere to be stored.
        if (notificationSettings == null) {
            notificationSettings = new android.support.v4.util.ArrayMap<>();
        }

        // Without grouped info from config, both categories stay as inflated and get no
        // checkboxes.
        PushNotificationSettingInfo info = ConfigAccess.getConfigSetting().PushNotificationSettingsGrouped;
        if (info != null) {
            PreferenceCategory contentCategory = (PreferenceCategory) findPreference("pref_cat_notifications_content");
            List<String> contentSettings = info.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT");
            // A group that is missing or empty has its whole category removed from the screen
            // instead of being left as an empty header.
            if (contentSettings != null && !contentSettings.isEmpty()) {
                for (String setting : contentSettings) {
                    contentCategory.addPreference(createNotificationPreference(setting));
                }
            } else {
                getPreferenceScreen().removePreference(contentCategory);
            }

            PreferenceCategory socialCategory = (PreferenceCategory) findPreference("pref_cat_notifications_social");
            List<String> socialSettings = info.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL");
            if (socialSettings != null && !socialSettings.isEmpty()) {
                for (String setting : socialSettings) {
                    socialCategory.addPreference(createNotificationPreference(setting));
                }
            } else {
                getPreferenceScreen().removePreference(socialCategory);
            }
        }
    }

    private Preference createNotificationPreference(String setting) {
        FLCheckBoxPreference notificationPreference = new FLCheckBoxPreference(activity);
        // Not persistent: the checked state lives in notificationSettings and reaches the server
        // through the user object, not through the fragment's shared preferences.
        notificationPreference.setPersistent(false);
        notificationPreference.setKey(setting);
        notificationPreference.setTitle(service.resolveApiValue(setting));
        // Starts from the stored flag, or unchecked when the key isn't in the map.
        notificationPreference.setChecked(StringUtil.getBoolean(notificationSettings, setting, false));
        notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                // The new value is the inverse of the stored value. If the key is missing, the
                // checkbox state from before this click is used as the fallback.
                boolean value = !StringUtil.getBoolean(notificationSettings, checkBoxPreference.getKey(), !checkBoxPreference.isChecked());
                notificationSettings.put(checkBoxPreference.getKey(), value);
                notificationSettingsChanged = true;

                // Derives the event type from the visible title, lowercased with spaces turned to
                // underscores; e.g. a title "New Followers" gives "new_followers".
                String type = checkBoxPreference.getTitle().toString()
                        .toLowerCase()
                        .replaceAll(" ", "_");
                // Sends subscribe when the box reads checked at this point and unsubscribe
                // otherwise.
                UsageEvent.EventAction action = checkBoxPreference.isChecked() ?
                        UsageEvent.EventAction.subscribe : UsageEvent.EventAction.unsubscribe;
                UsageEvent.create(action, UsageEvent.EventCategory.push_message)
                        .set(UsageEvent.CommonEventData.type, type)
                        .submit();

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
        return notificationPreference;
    }

    private void addAccountPreferences() {
        PreferenceCategory accountsPreferences = (PreferenceCategory) findPreference("pref_cat_account_settings");

        // check if there are any service-specific settings to show
        List<ConfigService> activeConfigServices = null;
        for (final ConfigService configService : service.getConfigServices()) {
            // Turns the service id into a class name by capitalising its first letter; e.g. id
            // "abc" gives "flipboard.settings.Abc". An id whose class is absent is skipped.
            String classFromID = Formatter.format("flipboard.settings.%s%s",
                    configService.id.substring(0, 1).toUpperCase(), configService.id.substring(1));
            try {
                // Only tests whether the class can be loaded; a successful load is what marks the
                // service as having settings.
                Class.forName(classFromID);
                if (activeConfigServices == null) {
                    activeConfigServices = new ArrayList<>();
                }
                activeConfigServices.add(configService);
            } catch (ClassNotFoundException e) {
                // Not present, leave all options inactive
            }
        }

        // If no service has a settings class, the whole account settings category is removed.
        if (activeConfigServices == null || activeConfigServices.isEmpty()) {
            // none of the active accounts has sync options
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(PREFERENCE_SCREEN);
            preferenceScreen.removePreference(accountsPreferences);
        } else {
            // populate active account preference screens
            for (final ConfigService configService : activeConfigServices) {
                // The app's own service is never listed, and services the user hasn't connected
                // are skipped, so the category can end up present but empty.
                if (!"flipboard".equals(configService.id)) {
                    final Account account = service.getCurrentUser().getAccountForService(configService.id);
                    if (account == null) {
                        continue;
                    }
                    final FLPreference accountNext = new FLPreference(activity);
                    accountNext.setPersistent(false);
                    accountNext.setTitle(configService.getName());
                    accountNext.setSummary(account.userService.getScreenname());
                    accountNext.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(host, ServiceSettingsActivity.class);
                            intent.putExtra("account_name", configService.getName());
                            intent.putExtra("account_image", account.userService.getProfileImageUrl());
                            intent.putExtra("account_username", account.userService.getScreenname());
                            intent.putExtra("account_id", configService.id);
                            // Request code 5: onActivityResult refreshes the host layout when this
                            // activity returns RESULT_OK.
                            startActivityForResult(intent, 5);
                            return true;
                        }
                    });
                    accountNext.setIcon(new ServiceIconDrawable(configService.getIcon()));
                    accountsPreferences.addPreference(accountNext);
                }
            }
        }
    }

    private void addLogPreferences() {
        PreferenceCategory logPreferences = (PreferenceCategory) findPreference("pref_cat_key_configure_logs");
        // Creates one checkbox per logger name, checked according to that logger's current enabled
        // flag.
        for (String loggerName : FlipLog.getLoggerNames()) {
            FLCheckBoxPreference logCheckedPreference = new FLCheckBoxPreference(activity);
            logCheckedPreference.setKey(loggerName);
            logCheckedPreference.setTitle(loggerName);
            logCheckedPreference.setChecked(FlipLog.getLogger(loggerName).enabled);
            logCheckedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FlipLog logger = FlipLog.getLogger(loggerName);
                    // Flips the logger's live flag rather than trusting the checkbox state, then
                    // forces the checkbox to match.
                    boolean value = !logger.enabled;
                    logCheckedPreference.setChecked(value);
                    // Writes only when the state really changes, which it always does here because
                    // value was just negated from enabled.
                    if (logger.enabled != value) {
                        logger.enabled = value;
                        SharedPreferences.Editor editor = FlipLog.Companion.getLogPrefs().edit();
                        // Enabled loggers are stored as true and disabled ones have their key
                        // removed, so the log prefs only list enabled loggers.
                        if (value) {
                            editor.putBoolean(logger.loggerName, true);
                        } else {
                            editor.remove(logger.loggerName);
                        }
                        editor.apply();
                        // Logs the change at debug level so it shows in the log output itself.
                        FlipLog.log(FlipLog.Level.DEBUG, Formatter.format("%s: logging %s", logger.loggerName, logger.enabled ? "on" : "off"));
                    }
                    return true;
                }
            });
            logPreferences.addPreference(logCheckedPreference);
        }
    }

    /**
     * Handles clicks on preference items.
     *
     * @param pref the clicked preference
     * @return whether the click action is handled
     */
    @Override
    @SuppressWarnings("all")
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference pref) {
        // Cases that return true have fully handled the click; cases that break fall through to
        // the final return false.
        switch (pref.getKey()) {
            case "pref_help":
                HelpshiftHelper.showHelpCenter(host);
                return true;

            case PREFERENCE_AUTHORIZE_ACCOUNT:
                Navigator.openAuthorize(host, null, "settings");
                return true;

            case PREFERENCE_EDIT_PROFILE:
                startActivityForResult(new Intent(activity, UpdateAccountActivity.class), 7747);
                return true;

            case PREFERENCE_ACCOUNTS:
                // Opens the accounts screen as a generic fragment activity, with 2 as the screen
                // selector passed to createIntent.
                startActivity(GenericFragmentActivity.createIntent(activity, getString(R.string.your_accounts),
                        2, "settings"));
                return true;

            case PREFERENCE_SIGN_IN:
                // Sign-in and sign-up differ only in the first flag; both use request code 6,
                // which onActivityResult answers on RESULT_OK by restarting at LaunchActivity.
                startActivityForResult(AccountLoginActivity.Companion.createIntent(activity, true, false, "settings", false), 6);
                return true;

            case PREFERENCE_SIGN_UP:
                startActivityForResult(AccountLoginActivity.Companion.createIntent(activity, false, false, "settings", false), 6);
                return true;

            case PREFERENCE_SIGN_OUT: {
                FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity)
                        .setTitle(Formatter.format(getString(R.string.confirm_sign_out_title_format), "Flipboard"))
                        .setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logs out first and then recreates the host so the screen is
                                // rebuilt for the signed-out user.
                                service.logout(host);
                                host.recreate();
                            }
                        })
                        .setNeutralButton(R.string.cancel_button, null)
                        .setMessage(R.string.confirm_sign_out_msg_flipboard);
                builder.showDialog();
            }
            return true;
            case PREFERENCE_INTERNATIONAL_CONTENT_GUIDES:
                if (contentGuide != null) {
                    // Uses the guide cached by the load started in onCreate when it has arrived.
                    showContentGuideDialog(contentGuide.editions);
                } else {
                    // Otherwise loads it again, registering on the io scheduler and delivering to
                    // the main thread, so the dialog is built on the UI thread; errors are only
                    // logged.
                    Observable<ConfigContentGuide> contentObserable = loadContentGuide()
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                    contentObserable.subscribe(new ErrorLoggingSubscriber<ConfigContentGuide>() {
                        @Override
                        public void onNext(ConfigContentGuide configContentGuide) {
                            showContentGuideDialog(configContentGuide.editions);
                        }
                    });
                }
                return true;

            case PREFERENCE_NOTIFICATION_SETTINGS:
                // Section numbers passed to openSettings match the section keys of onCreate's
                // switch, e.g. 1 for notifications and 2 for advanced.
                Navigator.openSettings(activity, 1, null);
                return true;

            case PREFERENCE_MUTED_SOURCES:
                // Request code 4: onActivityResult refreshes the muted-sources count when this
                // returns.
                startActivityForResult(new Intent(activity, MuteActivity.class), 4);
                return true;

            case PREFERENCE_ADVANCED:
                Navigator.openSettings(activity, 2, null);
                return true;

            case PREFERENCE_CONTENT_CACHE:
                Navigator.openSettings(activity, 3, null);
                return true;

            case PREFERENCE_CONTENT_CACHE_CLEAR: {
                FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity)
                        .setTitle(R.string.settings_content_cache)
                        .setMessage(R.string.settings_content_cache_confirm)
                        .setNeutralButton(R.string.cancel_button, null)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FlipboardUtils.resetAppState();
                                // The app state is reset first, then the user is offered a
                                // restart.
                                promptRestart();
                            }
                        });
                builder.showDialog();
            }
            return true;

            case PREFERENCE_FETCH_FOR_OFFLINE:
                // Starts syncing every section of the current user, then falls through to return
                // false.
                new SectionSyncer(host, service.getCurrentUser().sections).start();
                break;

            case PREFERENCE_WIDGET_UPDATES: {
                final FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance();
                long updatePeriod = widgetManager.getUpdateInterval();
                final SharedPreferences preferences = FlipboardWidgetManager.getPrefs(activity);
                // An interval of -1 means widget updates were never configured, so 0 ("never") is
                // stored first.
                if (updatePeriod == -1) { // initializing for the first time!
                    preferences.edit().putInt("widget_updates", 0).apply();
                }
                int current;
                // Maps the interval to a dialog index: 0 or less is never, under two hours is
                // hourly, anything else daily; e.g. 3,600,000 ms selects index 1.
                if (updatePeriod <= 0) {
                    current = 0; // never
                } else if (updatePeriod > 0 && updatePeriod < 2 * 60 * 60 * 1000) {
                    current = 1; // hourly
                } else {
                    current = 2; // daily
                }
                FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity)
                        .setTitle(R.string.widget_config_title);
                final long UPDATE_HOUR = 60 * 60 * 1000;
                // UPDATE_DAY is 12 × 3,600,000 = 43,200,000 ms, which updateSummary still reads as
                // daily since it is above ten hours.
                final long UPDATE_DAY = 12 * UPDATE_HOUR;
                builder.setSingleChoiceItems(builder.context.getResources().getTextArray(R.array.pref_widget_updates), current, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int newSetting;
                                switch (which) {
                                    case 1: // hourly
                                        // Both values fit in an int: 3,600,000 and 43,200,000 are
                                        // far below Integer.MAX_VALUE.
                                        newSetting = (int) UPDATE_HOUR;
                                        break;
                                    case 2: // daily
                                        newSetting = (int) UPDATE_DAY;
                                        break;
                                    default: // never
                                        newSetting = 0;
                                        break;
                                }
                                preferences.edit().putInt("widget_updates", newSetting).apply();
                                // The alarm is only reset for positive intervals; choosing never
                                // just stores 0.
                                if (newSetting > 0) {
                                    widgetManager.resetAlarm(newSetting);
                                }
                                refreshSummary(PREFERENCE_WIDGET_UPDATES);
                                // When the screen was opened only for this item, making a choice
                                // also finishes the host with RESULT_OK.
                                if (openedFromDialog) {
                                    host.setResult(Activity.RESULT_OK);
                                    host.finish();
                                }
                            }
                        }
                );
                builder.showDialog();
            }
            break;

            case PREFERENCE_REDUCE_DATA: {
                final String[] keys = getResources().getStringArray(R.array.pref_data_usage);
                int checkedItem;
                final String reduceDataSetting = FlipboardManager.getInstance().getNetworkManager().getMobileDataSetting();
                // Maps the stored mode to a list index; an unknown string gives -1, so no row is
                // preselected.
                switch (reduceDataSetting) {
                    case "enabled":
                        checkedItem = 0;
                        break;
                    case "ondemand_video_only":
                        checkedItem = 1;
                        break;
                    case "ondemand":
                        checkedItem = 2;
                        break;
                    case "disabled":
                        checkedItem = 3;
                        break;
                    default:
                        checkedItem = -1;
                }
                FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity)
                        .setTitle(R.string.settings_mobile_data)
                        .setSingleChoiceItems(keys, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each row writes its mode string; a row beyond index 3 writes
                                // nothing but the summary is still refreshed.
                                switch (which) {
                                    case 0:
                                        FlipboardManager.getInstance().getNetworkManager()
                                                .setMobileDataSetting("enabled");
                                        break;
                                    case 1:
                                        FlipboardManager.getInstance().getNetworkManager()
                                                .setMobileDataSetting("ondemand_video_only");
                                        break;
                                    case 2:
                                        FlipboardManager.getInstance().getNetworkManager()
                                                .setMobileDataSetting("ondemand");
                                        break;
                                    case 3:
                                        FlipboardManager.getInstance().getNetworkManager()
                                                .setMobileDataSetting("disabled");
                                        break;
                                }
                                refreshSummary(PREFERENCE_REDUCE_DATA);
                                if (openedFromDialog) {
                                    host.setResult(Activity.RESULT_OK);
                                    host.finish();
                                }
                            }
                        });
                builder.showDialog();
            }
            break;

            case PREFERENCE_TOOLS:
                Navigator.openSettings(activity, 4, null);
                break;

            case PREFERENCE_LABS:
                Navigator.openSettings(activity, 5, null);
                break;

            case PREFERENCE_EXPERIMENTS:
                Navigator.openSettings(activity, 7, null);
                break;

            case PREFERENCE_ADS:
                Navigator.openSettings(activity, 8, null);
                break;

            case PREFERENCE_REQUEST_LOG:
                startActivity(GenericFragmentActivity.createIntent(activity, "Request Log",
                        3, "settings"));
                break;

            case PREFERENCE_CONFIGURE_LOG:
                Navigator.openSettings(activity, 6, null);
                break;

            case PREFERENCE_CHANGELOG: {
                // The changelog comes from a bundled asset and is shown in a WebView inside a
                // dialog.
                WebView webView = new WebView(host);
                webView.loadUrl("file:///android_asset/changelog.html");

                new FLAlertDialog.AlertBuilder(host)
                        .setTitle("Changelog")
                        .setView(webView)
                        .setPositiveButton("Done", null)
                        .showDialog();
            }
            break;

            case PREFERENCE_SERVER_BASEURL:
                showServerDialog();
                break;

            case PREFERENCE_APP_VERSION: {
                View dialogView = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText text = (FLEditText) dialogView.findViewById(R.id.edit_text);
                text.setHint(R.string.enter_app_version);
                text.setRawInputType(InputType.TYPE_CLASS_PHONE);
                text.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                // Prefills the numeric part of the stored version and keeps any trailing suffix;
                // e.g. a stored "5.3.2-override-beta" shows "5.3.2" with extraText "-beta".
                String originalAppVersion = prefs.getString(PREFERENCE_APP_VERSION, appVersion);
                Matcher matcher = appVersionPattern.matcher(originalAppVersion);
                final String extraText;
                if (matcher.matches()) {
                    String versionNumber = matcher.group(1);
                    text.setText(versionNumber);
                    text.setSelection(versionNumber.length());
                    // Group 3 is null when there is no suffix, so an empty string is used instead.
                    extraText = matcher.group(3) != null ? matcher.group(3) : "";
                } else {
                    extraText = "";
                }
                new FLAlertDialog.AlertBuilder(activity).setTitle(R.string.pref_app_version_value)
                        .setView(dialogView)
                        .setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Typing the real build number restores the plain version; any
                                // other value is saved as override, e.g. "5.4" with extraText
                                // "-beta" becomes "5.4-override-beta".
                                String newValue = text.getText().toString().trim().replace(" ", "");
                                if (appVersionNumber.equals(newValue)) {
                                    saveAppVersion(appVersion);
                                } else {
                                    saveAppVersion(newValue + "-override" + extraText);
                                }
                            }
                        })
                        .setNeutralButton(R.string.cancel_button, null)
                        .setNegativeButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The default button always restores the real version and prompts
                                // a restart.
                                saveAppVersion(appVersion);
                            }
                        })
                        .useBrandColor()
                        .showDialog();
            }
            break;

            case PREFERENCE_MAGAZINE_URL: {
                View dialogView = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText text = (FLEditText) dialogView.findViewById(R.id.edit_text);
                text.setHint(R.string.enter_url);
                text.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                text.setText(prefs.getString(PREFERENCE_MAGAZINE_URL, "http://cdn.flipboard.com/flipmag-beta/flipmag"));
                new FLAlertDialog.AlertBuilder(activity).setTitle(R.string.pref_flipmag_proxy_host)
                        .setView(dialogView)
                        .setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                String newValue = text.getText().toString().trim().replace(" ", "");
                                // Saves the trimmed URL and then calls the handler directly,
                                // because writing prefs here does not fire the item's change
                                // listener.
                                prefs.edit().putString(PREFERENCE_MAGAZINE_URL, newValue).apply();
                                preferenceChangeHandler.onPreferenceChange(findPreference(PREFERENCE_MAGAZINE_URL), newValue);
                            }
                        })
                        .setNeutralButton(R.string.cancel_button, null)
                        .setNegativeButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The default button writes the same URL used as the seed in
                                // onCreate and as the fallback in the field above.
                                prefs.edit().putString(PREFERENCE_MAGAZINE_URL, "http://cdn.flipboard.com/flipmag-beta/flipmag").apply();
                                preferenceChangeHandler.onPreferenceChange(findPreference(PREFERENCE_MAGAZINE_URL), "http://cdn.flipboard.com/flipmag-beta/flipmag");
                            }
                        })
                        .useBrandColor()
                        .showDialog();
            }
            break;

            case PREFERENCE_ADSERVER_BASEURL:
                showAdServerDialog();
                break;

            case PREFERENCE_AD_OVERRIDE: {
                View dialogView = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText text = (FLEditText) dialogView.findViewById(R.id.edit_text);
                text.setHint(R.string.internal_ad_override);
                text.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                // Prefills with the stored override, or an empty field when there is none.
                text.setText(prefs.getString(PREFERENCE_AD_OVERRIDE, null));

                new FLAlertDialog.AlertBuilder(activity)
                        .setTitle(R.string.internal_ad_override)
                        .setView(dialogView)
                        .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves whatever is typed, including an empty string, which
                                // updateSummary shows as blank rather than "Not overridden"
                                // because the key now exists.
                                prefs.edit().putString(PREFERENCE_AD_OVERRIDE, String.valueOf(text.getText())).apply();
                                refreshSummary(PREFERENCE_AD_OVERRIDE);
                            }
                        })
                        .setNeutralButton(R.string.cancel_button, null)
                        .setNegativeButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing the key is what makes the summary read "Not
                                // overridden".
                                prefs.edit().remove(PREFERENCE_AD_OVERRIDE).apply();
                                refreshSummary(PREFERENCE_AD_OVERRIDE);
                            }
                        })
                        .showDialog();
            }
            break;

            case PREFERENCE_ORDER_OVERRIDE: {
                View dialogView = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText text = (FLEditText) dialogView.findViewById(R.id.edit_text);
                text.setHint(R.string.internal_order_override);
                text.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                text.setText(prefs.getString(PREFERENCE_ORDER_OVERRIDE, null));

                new FLAlertDialog.AlertBuilder(activity)
                        .setTitle(R.string.internal_order_override)
                        .setView(dialogView)
                        .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same save-or-remove pattern as the ad override, under the order
                                // override key.
                                prefs.edit().putString(PREFERENCE_ORDER_OVERRIDE, String.valueOf(text.getText())).apply();
                                refreshSummary(PREFERENCE_ORDER_OVERRIDE);
                            }
                        })
                        .setNeutralButton(R.string.cancel_button, null)
                        .setNegativeButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove(PREFERENCE_ORDER_OVERRIDE).apply();
                                refreshSummary(PREFERENCE_ORDER_OVERRIDE);
                            }
                        })
                        .showDialog();
            }
            break;

            case PREFERENCE_ENABLE_MAGAZINE2: {
                View dialogView = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText text = (FLEditText) dialogView.findViewById(R.id.edit_text);
                text.setHint(R.string.pref_flipmag_2_url);
                text.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                text.setText(prefs.getString(PREFERENCE_ENABLE_MAGAZINE2, "http://cdn.flipboard.com/flipmag2"));
                new FLAlertDialog.AlertBuilder(activity)
                        .setTitle(R.string.pref_flipmag_2_url)
                        .setView(dialogView)
                        .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the typed URL; the default button below removes the key
                                // so readers fall back to their own default.
                                prefs.edit().putString(PREFERENCE_ENABLE_MAGAZINE2, String.valueOf(text.getText())).apply();
                                refreshSummary(PREFERENCE_ENABLE_MAGAZINE2);
                            }
                        })
                        .setNeutralButton(R.string.cancel_button, null)
                        .setNegativeButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().remove(PREFERENCE_ENABLE_MAGAZINE2).apply();
                                refreshSummary(PREFERENCE_ENABLE_MAGAZINE2);
                            }
                        })
                        .showDialog();
            }
            break;

            case PREFERENCE_LOCALE_OVERRIDE:
                showLocaleDialog();
                break;

            case PREFERENCE_RSS_HTML_OVERRIDE: {
                View dialogView = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText text = (FLEditText) dialogView.findViewById(R.id.edit_text);
                text.setHint(R.string.enter_url);
                text.setText(prefs.getString(PREFERENCE_RSS_HTML_OVERRIDE, ""));
                // This hint replaces the resource hint set a few lines above.
                text.setHint("http://localhost/template.html");
                new FLAlertDialog.AlertBuilder(activity).setTitle(R.string.pref_rss_html_location)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                String newValue = text.getText().toString().trim().replace(" ", "");
                                // An empty entry removes the override, so the summary falls back
                                // to the config's feed template URL.
                                if (newValue.isEmpty()) {
                                    prefs.edit().remove(PREFERENCE_RSS_HTML_OVERRIDE).apply();
                                } else {
                                    text.setText(newValue);
                                    prefs.edit().putString(PREFERENCE_RSS_HTML_OVERRIDE, newValue).apply();
                                }
                                refreshSummary(PREFERENCE_RSS_HTML_OVERRIDE);
                            }
                        })
                        .setNegativeButton(R.string.default_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shows the config URL in the field and removes the override,
                                // making the config value the active one.
                                text.setText(ConfigAccess.getConfigSetting().FeedTemplateHTMLURLString);
                                prefs.edit().remove(PREFERENCE_RSS_HTML_OVERRIDE).apply();
                                refreshSummary(PREFERENCE_RSS_HTML_OVERRIDE);
                            }
                        })
                        .setNeutralButton(R.string.cancel_button, null)
                        .showDialog();
            }
            break;

            case PREFERENCE_ENABLE_PERSISTENT_HINT: {
                // Clears recorded hint usage and confirms it with a status banner.
                HintUsageTracker.getInstance().clearHints();
                host.getStatusBanner().showWithIcon(R.drawable.progress_check, Formatter.format("Persistent Hints usage cleared!"));
            }
            break;

            case PREFERENCE_FORCE_CRASH:
                // Throws on purpose so crash handling can be exercised from the tools screen.
                throw new RuntimeException("Test crash");

            case PREFERENCE_UPDATE_PROMPT:
                ServiceAlerts.INSTANCE.showUpdateDialog(host);
                break;

            case PREFERENCE_RATE_ME:
                // Marks the rating prompt as pending and tells the user through the banner.
                HappyUserManager.INSTANCE.markRatePending();
                host.getStatusBanner().showWithIcon(0, getResources().getString(R.string.show_rate_me_message));
                break;

            case PREFERENCE_FORCE_SECTION_TEMPLATE:
                showSectionTemplateDialog();
                break;

            case PREFERENCE_WIPE_40_ONBOARDING_STATE: {
                // Removes the stored onboarding state from FlipboardManager's preferences.
                FlipboardManager.getPreferences().edit().remove("flipboard.app.PREF_KEY_ONBOARDING_STATE").apply();
            }
            break;
        }
        // Keys that break, or match no case, end here; returning false leaves the framework's
        // default handling in place, which starts the Intent set on items such as about, read
        // later and blocked users.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Stays false for keys with no case, which rejects the change so the new value isn't
        // stored.
        boolean result = false;
        switch (preference.getKey()) {
            case PREFERENCE_AUTOPLAY_VIDEO: {
                // Logs toggle_on whatever the new value is; only the type text differs, taken from
                // the always/never strings.
                String autoplayVideoOption = ((Boolean) newValue) ? getResources().getString(R.string.autoplay_video_always) : getResources().getString(R.string.autoplay_video_never);
                UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.type, autoplayVideoOption).submit();
                result = true;
            }
            break;

            case "fullscreen": {
                // Applies or clears fullscreen on the host window at once, before the value is
                // saved.
                if ((Boolean) newValue) {
                    host.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                result = true;
            }
            break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches are tested in order, so request code 5 is handled first and any other request
        // with result code 10 only refreshes read later; e.g. request 4 with result 10 leaves the
        // muted count as it was.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                host.refreshLayout();
            }
        } else if (resultCode == 10) {
            // Result code 10 is matched regardless of which request returned it.
            refreshSummary(PREFERENCE_READ_LATER);
        } else if (requestCode == 2) {
            refreshSummary(PREFERENCE_CONTENT_CACHE);
        } else if (requestCode == 4) {
            refreshSummary(PREFERENCE_MUTED_SOURCES);
        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
                Intent homeIntent = LaunchActivity.createIntent(activity);
                // NEW_TASK plus CLEAR_TASK drops the whole back stack, so the app restarts from
                // LaunchActivity after sign-in or sign-up.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(homeIntent);
        }
    }

    final void refreshSummary(String prefKey) {
        // The key must name an item on the current screen, since updateSummary reads the key of
        // the preference it is given.
        updateSummary(findPreference(prefKey));
    }

    /**
     * Explicitly sets the Preference item summary.
     * @param pref Preference whose summary will be updated
     * @see #bindPreference(Preference)
     */
    private void updateSummary(Preference pref) {
        // Most cases fill newSummary and share the setSummary call at the end; a few set the
        // summary themselves and return early.
        String newSummary = null;
        switch (pref.getKey()) {
            case PREFERENCE_ABOUT:
                // Produces "<app title> <version name>, <build number>", e.g. "App 5.3.2, 4210"
                // for those values.
                newSummary = Formatter.format("%s %s, %d",
                        getString(R.string.flipboard_app_title),
                        FlipboardManager.getInstance().getVersionName(),
                        FlipboardManager.getInstance().getBuildNumber());
                break;

            case PREFERENCE_READ_LATER: {
                User user = service.getCurrentUser();
                StringBuilder readLaterStatus = new StringBuilder();
                // Lists the connected read-later services, comma-separated, e.g. "A, B" when two
                // are connected; falls back to the "none" text when none are.
                for (ConfigService configService : ServiceConfigs.INSTANCE.getReadLaterServices()) {
                    if (user.getAccountForService(configService.id) != null) {
                        if (readLaterStatus.length() > 0) {
                            readLaterStatus.append(", ");
                        }
                        readLaterStatus.append(configService.getName());
                    }
                }
                if (readLaterStatus.length() == 0) {
                    // no read later service connected, show 'none' message
                    readLaterStatus.append(getResources().getString(R.string.settings_read_later_none));
                }
                newSummary = readLaterStatus.toString();
            }
            break;

            case PREFERENCE_INTERNATIONAL_CONTENT_GUIDES:
                if (service.currentEdition != null) {
                    newSummary = service.currentEdition.displayName;
                } else {
                    newSummary = getResources().getString(R.string.settings_content_guide_none);
                }
                break;

            case PREFERENCE_MUTED_SOURCES: {
                // Adds muted authors and muted domains from a copy of the user state; when data is
                // null the count stays 0 and the "none" text is shown.
                UserState.State userState = service.getCurrentUser().copyUserState().state;
                int muteCount = 0;
                if (userState.data != null) {
                    if (userState.data.mutedAuthors != null) {
                        muteCount += userState.data.mutedAuthors.size();
                    }
                    muteCount += userState.data.mutedSourceDomains.size();
                }

                if (muteCount > 0) {
                    // Exactly 1 uses the singular format and anything higher the plural, e.g. 3
                    // gives the plural text formatted with 3.
                    String formatString = getResources().getString(muteCount == 1 ? R.string.settings_muted_authors_singular_format : R.string.settings_muted_authors_plural_format);
                    newSummary = Formatter.format(formatString, muteCount);
                } else {
                    newSummary = getResources().getString(R.string.settings_muted_authors_none);
                }
            }
            break;

            case PREFERENCE_CONTENT_CACHE: {
                // With nothing stored, the summary is the external-storage text followed by ",
                // 128MB".
                String cacheLocation = prefs.getString("cache_location", "external");
                String cacheSize = prefs.getString("cache_size", "128MB");
                if ("external".equals(cacheLocation)) {
                    newSummary = getResources().getString(R.string.settings_content_cache_external);
                } else {
                    newSummary = getResources().getString(R.string.settings_content_cache_internal);
                }
                newSummary += ", " + cacheSize;
            }
            break;

            case PREFERENCE_WIDGET_UPDATES: {
                FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance();
                long updateSetting = widgetManager.getUpdateInterval();
                // Above ten hours reads as daily, any other positive interval as hourly, and 0 or
                // -1 as never.
                if (updateSetting > DateUtils.HOUR_IN_MILLIS * 10) {
                    newSummary = getResources().getString(R.string.widget_config_daily);
                } else if (updateSetting > 0) {
                    newSummary = getResources().getString(R.string.widget_config_hourly);
                } else {
                    newSummary = getResources().getString(R.string.widget_config_never);
                }
            }
            break;

            case PREFERENCE_REDUCE_DATA:
                final String reduceDataSetting = FlipboardManager.getInstance().getNetworkManager().getMobileDataSetting();
                int settingIndex = -1;
                // An unknown mode leaves the index at -1, so newSummary stays null and the summary
                // is cleared.
                switch (reduceDataSetting) {
                    case "enabled":
                        settingIndex = 0;
                        break;
                    case "ondemand_video_only":
                        settingIndex = 1;
                        break;
                    case "ondemand":
                        settingIndex = 2;
                        break;
                    case "disabled":
                        settingIndex = 3;
                        break;
                }
                switch (settingIndex) {
                    case 0:
                        newSummary = getString(R.string.settings_mobile_data_enabled);
                        break;
                    case 1:
                        newSummary = getString(R.string.settings_mobile_data_not_load_video_but_load_image);
                        break;
                    case 2:
                        newSummary = getString(R.string.settings_mobile_data_not_load_video_and_image);

                        break;
                    case 3:
                        newSummary = getString(R.string.settings_mobile_data_disabled);
                        break;
                }
                break;
            case PREFERENCE_LOCALE_OVERRIDE:
                // With no override stored, "System Provided" is shown.
                newSummary = prefs.getString(PREFERENCE_LOCALE_OVERRIDE, "System Provided");
                break;
            case PREFERENCE_RSS_HTML_OVERRIDE:
                // Shows the override when set, else the config's feed template URL, else the
                // placeholder URL when config has none.
                newSummary = prefs.getString(PREFERENCE_RSS_HTML_OVERRIDE, ConfigAccess.getConfigSetting().FeedTemplateHTMLURLString != null ? ConfigAccess.getConfigSetting().FeedTemplateHTMLURLString : "http://localhost/template.html");
                break;
            case PREFERENCE_FORCE_SECTION_TEMPLATE:
                // Sets the summary and returns directly, skipping the shared setSummary call.
                pref.setSummary(forcedSectionTemplate == null ? "Not forced" : forcedSectionTemplate.getName());
                return;
            case PREFERENCE_AD_OVERRIDE:
                String adOverride = prefs.getString(PREFERENCE_AD_OVERRIDE, null);
                // A null lookup means no override is stored, shown as "Not overridden".
                pref.setSummary(adOverride == null ? "Not overridden" : adOverride);
                return;
            case PREFERENCE_ORDER_OVERRIDE:
                newSummary = prefs.getString(PREFERENCE_ORDER_OVERRIDE, null);
                if (newSummary == null) {
                    newSummary = "Not overridden";
                }
                break;
            default:
                // Keys without a case return here and keep whatever summary they already have.
                return;
        }
        pref.setSummary(newSummary);
    }

    /**
     * Assigns the change listener that keeps the summary in sync with the value
     * stored in {@link SharedPreferences}, and applies the stored value once.
     *
     * @param pref Preference to change
     */
    private void bindPreference(Preference pref) {
        // The listener keeps the summary in step with later changes; the direct call below fills
        // it once from the stored string, with an empty string when nothing is stored.
        pref.setOnPreferenceChangeListener(preferenceChangeHandler);
        preferenceChangeHandler.onPreferenceChange(pref,
                prefs.getString(pref.getKey(), ""));
    }

    /**
     * Set summary text according to the current preference value.
     */
    final Preference.OnPreferenceChangeListener preferenceChangeHandler = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // For list items the summary is the visible entry whose value matches; a value not in
            // the list, including the empty string from bindPreference, gives index -1 and clears
            // the summary.
            String stringValue = newValue.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0
                        ? listPreference.getEntries()[index]
                        : null);
            } else {
                preference.setSummary(stringValue);
            }
            // Side effects by key run after the summary is set, on the first call from
            // bindPreference as well as on later changes.
            switch (preference.getKey()) {
                case PREFERENCE_FIRST_LAUNCH_EXPERIMENT_OVERRIDE:
                case PREFERENCE_ARTICLES_IN_HOME_EXPERIMENT_OVERRIDE:
                    // Guarded by prefsReady so binding during onCreate doesn't prompt a restart.
                    if (prefsReady) {
                        promptRestart();
                    }
                    break;
                case "pref_font_size":
                    // The font scale is applied on every call, but the layout is refreshed only
                    // from the second call on, i.e. after the initial bind.
                    FlipboardManager.getInstance().applyFontScale();
                    if (fontSizeChanged) {
                        host.refreshLayout();
                    }
                    fontSizeChanged = true;
                    break;
                case PREFERENCE_APP_MODE:
                    if (prefsReady) {
                        promptRestart();
                    }
                    break;
            }
            // Always accepts the change so the framework saves the new value.
            return true;
        }
    };

    final void showContentGuideDialog(final List<ConfigEdition> editions) {
        // Builds the display names and preselects the edition flagged current; with none flagged
        // it stays at index 0, the system-default entry added by loadContentGuide, and if several
        // are flagged the last one wins.
        CharSequence[] editionNames = new CharSequence[editions.size()];
        int i = 0;
        int currentIndex = 0;
        for (ConfigEdition edition : editions) {
            // A missing display name becomes an empty row so the array has no nulls.
            editionNames[i] = (edition.displayName != null ? edition.displayName : "");
            if (edition.currentEdition) {
                currentIndex = i;
            }
            i++;
        }
        // Holds the edition that was current when the dialog opened, so its flag can be cleared on
        // a pick.
        final ConfigEdition selected = editions.get(currentIndex);
        FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity)
                .setTitle(R.string.settings_content_guide_title)
                .setSingleChoiceItems(editionNames, currentIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConfigEdition edition = editions.get(which);
                                // Moves the current flag from the previous edition to the clicked
                                // one, which may be the same edition.
                                selected.currentEdition = false;
                                edition.currentEdition = true;
                                service.getContentDrawerHandler().loadContentGuide();

                                // store the chosen edition, or clear it for the system default
                                String language = edition.language;
                                String locale = edition.locale;
                                SharedPreferences.Editor editor = FlipboardManager.getPreferences().edit();
                                // The system-default entry removes both stored keys; any other
                                // edition stores its language and locale.
                                if ("language_system".equals(language) && "locale_system".equals(locale)) {
                                    editor.remove("content_guide_language").remove("content_guide_locale");
                                } else {
                                    editor.putString("content_guide_language", language).putString("content_guide_locale", locale);
                                }
                                editor.apply();
                                // Locks on the watchedFiles map while looking up and reloading the
                                // guide file, so the new edition choice is fetched.
                                synchronized (service.watchedFiles) {
                                    WatchedFile contentGuideFile = service.watchedFiles.get("contentGuide.json");
                                    if (contentGuideFile != null) {
                                        contentGuideFile.reload();
                                    }
                                }

                                // Hands the updated list, system-default entry included, back to
                                // the manager before refreshing the summary.
                                service.setEditions(editions);
                                refreshSummary(PREFERENCE_INTERNATIONAL_CONTENT_GUIDES);
                                // If the screen was opened only for this item, the host finishes
                                // with RESULT_OK once an edition is picked.
                                if (openedFromDialog) {
                                    host.setResult(Activity.RESULT_OK);
                                    host.finish();
                                }
                            }
                        }
                );
        builder.showDialog();
    }

    /**
     * Loads contentGuide.json and puts a system-default edition in front of its editions.
     */
    private Observable<ConfigContentGuide> loadContentGuide() {
        return Observable.create(new rx.functions.Action1<rx.Emitter<ConfigContentGuide>>() {
            @Override
            public void call(final rx.Emitter<ConfigContentGuide> emitter) {
                // Each subscription replaces the previous listener, so only one content guide
                // callback is registered at a time.
                if (contentGuideRequest != null) {
                    contentGuideRequest.removeListener(contentGuideCallback);
                }

                contentGuideCallback = new WatchedFile.Listener() {
                    @Override
                    public void onData(String url, byte[] data, boolean skipCache) {
                        ConfigContentGuide contentGuideData = JsonHelper.fromJson(data, ConfigContentGuide.class);
                        // Parse failures and a guide without editions both lead to the error
                        // below.
                        if (contentGuideData != null && contentGuideData.editions != null) {
                            // The manager receives the parsed list before the system-default entry
                            // is put at index 0.
                            service.setEditions(contentGuideData.editions);
                            ConfigEdition systemDefault = new ConfigEdition();
                            systemDefault.displayName = getString(R.string.settings_content_guide_system_default);
                            systemDefault.language = "language_system";
                            systemDefault.locale = "locale_system";
                            // Inserting at 0 makes the system default the first choice in
                            // showContentGuideDialog.
                            contentGuideData.editions.add(0, systemDefault);
                            contentGuide = contentGuideData;
                            // Emits one value then completes; this is why BackpressureMode.NONE is
                            // used.
                            emitter.onNext(contentGuideData);
                            emitter.onCompleted();
                            return;

                        }
                        emitter.onError(new IOException("Couldn't fetch content guide (empty json or parsing error)"));
                    }

                    @Override
                    public void onLoadError(String url) {
                        FlipboardActivity.log.warn("fail loading sections.json, failure: %s", url);
                        emitter.onError(new IOException("Couldn't fetch content guide"));
                    }

                    @Override
                    public void onFailure(String url) {
                        FlipboardActivity.log.warn("fail loading sections.json, maintenance: %s", url);
                        // On a server maintenance failure the user sees a toast before the error
                        // is emitted.
                        Toaster.show(host, host.getString(R.string.under_construction_msg));
                        emitter.onError(new IOException("Couldn't fetch content guide (server maintenance)"));
                    }
                };
                // The returned handle is kept so the listener can be removed later.
                contentGuideRequest = service.watchFile("contentGuide.json", contentGuideCallback);
            }
        }, rx.Emitter.BackpressureMode.NONE);

    }

    final void showServerDialog() {
        // Starts from the saved custom URLs and adds the built-in ones, so the picker shows both.
        final HashSet<String> existingUrls = (HashSet<String>) prefs.getStringSet("server_base_urls", new HashSet<String>());
        existingUrls.addAll(serverBaseUrls);
        final String current = prefs.getString(PREFERENCE_SERVER_BASEURL, "https://fbprod.flipboard.com");
        // Sized one larger than the set, so the final slot can hold the "custom" label before
        // sorting; e.g. the five built-ins alone give six rows.
        final String[] keys = existingUrls.toArray(new String[existingUrls.size() + 1]);
        keys[keys.length - 1] = getString(R.string.custom);
        Arrays.sort(keys);
        // If the current URL isn't in the list, index is -1 and no row is preselected.
        final int index = Arrays.asList(keys).indexOf(current);
        FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity).setTitle(R.string.pref_server_host)
                .setSingleChoiceItems(keys, index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Row 0 of the sorted list opens the custom-URL editor instead of
                                // selecting a server.
                                if (which == 0) {
                                    dialog.dismiss();
                                    final SettingsFragment fragment = SettingsFragment.this;
                                    View dialogView = View.inflate(fragment.getActivity(), R.layout.basic_edittext_dialog, null);
                                    final FLEditText serverText = (FLEditText) dialogView.findViewById(R.id.edit_text);
                                    serverText.setHint(R.string.enter_url);
                                    serverText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                                    serverText.setText("https://.flipboard.com");
                                    // Places the cursor right after the 8-character scheme so only
                                    // the host part needs typing.
                                    serverText.setSelection(8);
                                    new FLAlertDialog.AlertBuilder(fragment.activity).setTitle(R.string.settings_server_baseurl_title)
                                            .setView(dialogView)
                                            .setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    HashSet<String> urls = (HashSet<String>) fragment.prefs.getStringSet("server_base_urls", new HashSet<String>());
                                                    urls.add(serverText.getText().toString().trim().replace(" ", ""));
                                                    // Removes the set before putting it back and stores
                                                    // its size as well, so the updated set is actually
                                                    // written.
                                                    fragment.prefs.edit().remove("server_base_urls").putStringSet("server_base_urls", urls).putInt("server_base_urls_size", urls.size()).apply();
                                                }
                                            })
                                            .setNeutralButton(R.string.cancel_button, null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // Closing the editor in any way reopens the server
                                                    // list, which then includes the new URL.
                                                    fragment.showServerDialog();
                                                }
                                            })
                                            .showDialog();
                                }
                            }
                        })
                .setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the checked row when Done is pressed; nothing is saved unless it
                        // differs from the current URL.
                        final int newIndex = ((FLAlertDialog) dialog).getSelectedIndex();
                        final String newValue = keys[newIndex];
                        if (!newValue.equals(current)) {
                            // Saves the chosen URL with the merged set, updates the summary, then
                            // offers a restart.
                            prefs.edit().putString(PREFERENCE_SERVER_BASEURL, newValue).putStringSet("server_base_urls", existingUrls).putInt("server_base_urls_size", existingUrls.size()).apply();
                            preferenceChangeHandler.onPreferenceChange(findPreference(PREFERENCE_SERVER_BASEURL), newValue);
                            promptRestart();
                        }
                    }
                })
                .setNeutralButton(R.string.cancel_button, null);
        builder.setNegativeButton(R.string.reset_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Resets to the default server, empties the custom list and offers a restart.
                prefs.edit().putString(PREFERENCE_SERVER_BASEURL, "https://fbprod.flipboard.com").putStringSet("server_base_urls", new HashSet<String>()).putInt("server_base_urls_size", 0).apply();
                preferenceChangeHandler.onPreferenceChange(findPreference(PREFERENCE_SERVER_BASEURL), "https://fbprod.flipboard.com");
                promptRestart();
            }
        });
        builder.useBrandColor().showDialog();
    }

    /**
     * Every version change is saved, shown in the summary and followed by a restart prompt.
     */
    final void saveAppVersion(String newValue) {
        prefs.edit().putString(PREFERENCE_APP_VERSION, newValue).apply();
        preferenceChangeHandler.onPreferenceChange(findPreference(PREFERENCE_APP_VERSION), newValue);
        promptRestart();
    }

    final void showAdServerDialog() {
        // Works like showServerDialog but with the ad server key, the ad URL set and
        // defaultAdServerUrl as the fallback.
        final HashSet<String> existingUrls = (HashSet<String>) prefs.getStringSet("ad_server_base_urls", new HashSet<String>());
        existingUrls.addAll(defaultAdServerUrls);
        final String current = prefs.getString(PREFERENCE_ADSERVER_BASEURL, defaultAdServerUrl());
        final String[] keys = existingUrls.toArray(new String[existingUrls.size() + 1]);
        keys[keys.length - 1] = getString(R.string.custom);
        Arrays.sort(keys);
        final int index = Arrays.asList(keys).indexOf(current);
        FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity).setTitle(R.string.pref_ad_server)
                .setSingleChoiceItems(keys, index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                if (which == 0) {
                                    dialog.dismiss();
                                    final SettingsFragment fragment = SettingsFragment.this;
                                    View dialogView = View.inflate(fragment.getActivity(), R.layout.basic_edittext_dialog, null);
                                    final FLEditText serverText = (FLEditText) dialogView.findViewById(R.id.edit_text);
                                    serverText.setHint(R.string.enter_url);
                                    serverText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
                                    serverText.setText("http://.flipboard.com");
                                    // Places the cursor after the 7-character scheme, leaving the
                                    // host to be typed.
                                    serverText.setSelection(7);
                                    new FLAlertDialog.AlertBuilder(fragment.activity).setTitle(R.string.settings_server_baseurl_title)
                                            .setView(dialogView)
                                            .setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    HashSet<String> urls = (HashSet<String>) fragment.prefs.getStringSet("ad_server_base_urls", new HashSet<String>());
                                                    urls.add(serverText.getText().toString().trim().replace(" ", ""));
                                                    fragment.prefs.edit().remove("ad_server_base_urls").putStringSet("ad_server_base_urls", urls).putInt("ad_server_base_urls_size", urls.size()).apply();
                                                }
                                            })
                                            .setNeutralButton(R.string.cancel_button, null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    fragment.showAdServerDialog();
                                                }
                                            })
                                            .showDialog();
                                }
                            }
                        })
                .setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int newIndex = ((FLAlertDialog) dialog).getSelectedIndex();
                        final String newValue = keys[newIndex];
                        if (!newValue.equals(current)) {
                            prefs.edit().putString(PREFERENCE_ADSERVER_BASEURL, newValue).putStringSet("ad_server_base_urls", existingUrls).putInt("ad_server_base_urls_size", existingUrls.size()).apply();
                            preferenceChangeHandler.onPreferenceChange(findPreference(PREFERENCE_ADSERVER_BASEURL), newValue);
                            promptRestart();
                        }
                    }
                })
                .setNeutralButton(R.string.cancel_button, null);
        builder.setNegativeButton(R.string.reset_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                prefs.edit().putString(PREFERENCE_ADSERVER_BASEURL, defaultAdServerUrl()).putStringSet("ad_server_base_urls", new HashSet<String>()).putInt("ad_server_base_urls_size", 0).apply();
                preferenceChangeHandler.onPreferenceChange(findPreference(PREFERENCE_ADSERVER_BASEURL), defaultAdServerUrl());
                promptRestart();
            }
        });
        builder.useBrandColor().showDialog();
    }

    public static String defaultAdServerUrl() {
        // Also the value seeded in onCreate's ads section and restored by the reset button.
        return "https://ad.flipboard.com";
    }

    final void showLocaleDialog() {
        // Null when no override is stored, which keeps "System Provided" preselected.
        final String previouslySetOption = prefs.getString(PREFERENCE_LOCALE_OVERRIDE, null);
        int preSelected = 0;
        // Starts at 1 because index 0 is the default entry, which is also the starting
        // preselection.
        for (int i = 1; i < localeOptions.length; i++) {
            if (localeOptions[i].equals(previouslySetOption)) {
                preSelected = i;
            }
        }
        // a saved option that isn't in the list and isn't the default is shown first
        String[] options;
        // A saved custom locale is placed at index 0 and preselected; e.g. a stored "sv_SE" gives
        // 19 rows with "sv_SE" at 0 and "System Provided" at 1, while a stored "fr_FR" just
        // preselects index 5.
        if (preSelected == 0 && previouslySetOption != null && !previouslySetOption.equals(localeOptions[0])) {
            String[] newLocaleOptions = new String[localeOptions.length + 1];
            newLocaleOptions[0] = previouslySetOption;
            System.arraycopy(localeOptions, 0, newLocaleOptions, 1, localeOptions.length);
            options = newLocaleOptions;
        } else {
            options = localeOptions;
        }
        final String[] items = options;
        new FLAlertDialog.AlertBuilder(activity).setTitle(R.string.pref_locale_override)
                .setSingleChoiceItems(options, preSelected, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String result = items[which];
                        // Choosing "Custom..." swaps this list for a text entry prefilled with the
                        // saved value.
                        if ("Custom...".equals(result)) {
                            dialogInterface.dismiss();
                            View dialogView = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                            final FLEditText text = (FLEditText) dialogView.findViewById(R.id.edit_text);
                            text.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            text.setHint("en_US");
                            text.setText(previouslySetOption);
                            new FLAlertDialog.AlertBuilder(activity).setTitle("Enter a locale:")
                                    .setView(dialogView)
                                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            String newValue = text.getText().toString().trim().replace(" ", "");
                                            // An empty entry removes the override, which is the
                                            // same as picking "System Provided".
                                            if (newValue.isEmpty()) {
                                                prefs.edit().remove(PREFERENCE_LOCALE_OVERRIDE).apply();
                                            } else {
                                                prefs.edit().putString(PREFERENCE_LOCALE_OVERRIDE, newValue).apply();
                                            }
                                            text.setText(newValue);
                                            refreshSummary(PREFERENCE_LOCALE_OVERRIDE);
                                            promptRestart();
                                        }
                                    })
                                    .setNeutralButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // Cancelling the text entry reopens the locale list.
                                            showLocaleDialog();
                                        }
                                    })
                                    .showDialog();
                        } else {
                            // "System Provided" removes the override; any other entry stores its
                            // text as the locale, and every pick prompts a restart.
                            if ("System Provided".equals(result)) {
                                prefs.edit().remove(PREFERENCE_LOCALE_OVERRIDE).apply();
                            } else {
                                prefs.edit().putString(PREFERENCE_LOCALE_OVERRIDE, result).apply();
                            }
                            refreshSummary(PREFERENCE_LOCALE_OVERRIDE);
                            promptRestart();
                        }
                    }
                })
                .showDialog();
    }

    private void showSectionTemplateDialog() {
        // Slot 0 is "Not forced" and each template sits one position after its list index.
        final String[] templateNames = new String[FlipboardManager.getInstance().getAvailableTemplates().size() + 1];
        templateNames[0] = "Not forced";
        List<SectionPageTemplate> templates = FlipboardManager.getInstance().
                getAvailableTemplates();
        final int count = templates.size();
        for (int i = 0; i < count; i++) {
            templateNames[i + 1] = templates.get(i).getName();
        }
        new FLAlertDialog.AlertBuilder(activity)
                .setTitle(R.string.pref_force_section_template)
                .setItems(templateNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Row 0 clears the forced template; row n selects template n-1, e.g. row 2
                        // selects the template at index 1.
                        if (which == 0) {
                            forcedSectionTemplate = null;
                        } else {
                            forcedSectionTemplate = FlipboardManager.getInstance()
                                    .getAvailableTemplates().get(which - 1);
                        }
                        refreshSummary(PREFERENCE_FORCE_SECTION_TEMPLATE);
                    }
                }).showDialog();
    }

    final void promptRestart() {
        // "Later" simply closes the dialog; the new values stay stored and take effect on the next
        // start.
        new FLAlertDialog.AlertBuilder(activity).setMessage(R.string.restart_dialog_text)
                .setNeutralButton(R.string.restart_dialog_button_later, null)
                .setPositiveButton(R.string.restart_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts the app through the manager, opening LaunchActivity.
                        FlipboardManager.getInstance().restartApp(activity, new Intent(activity, LaunchActivity.class));
                    }
                })
                .showDialog();
    }
}
