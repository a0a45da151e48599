/*
 * Holds server-sent app settings as public fields. Fields with initializers start at those values
 * until the data overrides them; the rest start null, zero or false. Several defaults are written
 * as arithmetic in seconds, and PauseNetworkAfterBackgroundedDelayWifi is seeded from another
 * field when the object is built. getWebViewRefererString is the only method, and it converts one
 * value before returning it.
 */
package flipboard.model;

import flipboard.base.BaseModel;
import flipboard.toolbox.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Configuration settings from the server.
 */
public class ConfigSetting extends BaseModel {
    public boolean InvalidateSessionWhenUserLogsOut = true;

    public int FeedFetchInitialItemCount = 10;

    public int FeedFetchLoadMoreItemCount = 20;

    public boolean LogUpdateFeedFailuresCausedByNetworkErrors = false;

    public int MaxFavoritesCount = 10;

    public int MaxSavedItemCount = 30;

    public int maxNumberWidgetItems = 30;

    /**
     * 18*60*60 gives 64800 seconds, that is 18 hours.
     */
    public long MaxStateRestoreAgeSeconds = 18 * 60 * 60;

    public String FeedTemplateHTMLURLString;

    public String WebViewRefererString;

    public String AccountHelpURLString;

    public String TermsOfUseURLString = "";

    public String PrivacyPolicyURLString = "";

    public List<String> UserSupportBlackList = StringUtil.asList(new String[]{"1506401209"});

    public int confirmEmailPromptDelayDays = 7;

    /**
     * List and map fields without initializers, like this one, start null and need null checks
     * before use.
     */
    public List<String> SystemFontLanguages;

    public long NotificationIdRefreshOnServerInterval;

    public float UsageSessionRefreshInterval;

    public List<PinWrapper> Pins;

    public List<String> PushNotificationSettings;

    public Map<String, Object> PushNotificationSettingsDefaults;

    public PushNotificationSettingInfo PushNotificationSettingsGrouped;

    public int ShortenedURLCharacterCount;

    /**
     * TimeUnit.HOURS.toSeconds(24) gives 86400.
     */
    public long FollowDiscoveryInjectionMinimumRefreshInterval = TimeUnit.HOURS.toSeconds(24);

    /**
     * Starts as a list built from an empty array, not null.
     */
    public List<String> FollowDiscoveryTopicWhiteList = StringUtil.asList(new String[] {});

    public String FacebookSingleSignOnReadPermissions = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email";

    public String FacebookSingleSignOnPublishPermissions = "publish_stream,manage_pages";

    /**
     * Built from a one-entry literal array through StringUtil.asList.
     */
    public List<String> PhotoSaveDomainBlacklist = StringUtil.asList(new String[]{"www.500px.com"});

    public List<String> WebViewAppIntentBlacklist;

    public String UsageV2Host = "https://ue.example/usage";

    public String BetaUsageV2Host = "https://ue-test.example/usage";

    public int NotificationFetchLimitOverride = 50;

    public long MagazineFetchInterval = 0;

    /**
     * String.valueOf on a String literal returns that same string.
     */
    public String GoogleNotificationSenderID = String.valueOf("YOUR_SENDER_ID");

    public int DaydreamFeedFetchInterval = 10 * 60; // 10 minutes
    public int DaydreamFeedFetchIntervalMax = 2 * 60 * 60; // 2 hours

    public boolean EnableSuggestedFollows;

    public int FeedFetchLibraryTimeoutInterval = 100;

    public float PerformanceUsageSample = 0.01f;

    /**
     * Time to wait after app is backgrounded to pause network activity.
     */
    public long PauseNetworkAfterBackgroundedDelay = 60;
    /**
     * Initializers run in declaration order, so this copies 60 when the object is built; a later
     * change to PauseNetworkAfterBackgroundedDelay does not carry over.
     */
    public long PauseNetworkAfterBackgroundedDelayWifi = PauseNetworkAfterBackgroundedDelay;
    public int HappyUserMinimumDaysSinceLastCrash = 7;
    public int HappyUserMinimumFlipsSinceLastCrash = 70;
    public int HappyUserMinimumDetailViewsSinceLastCrash = 2;
    public boolean HappyUserHasOwnLocale = true;
    public int HappyUserMinimumConnectedServices = 0;
    public int ActiveUserMinimumAppUsesPeriod = 7;
    public int ActiveUserMinimumAppUsesLastPeriod = 4;
    public int ActiveUserMinimumMagazineCount = 1;
    public boolean ActiveUserHasAccount = true;
    /**
     * 24*60*60 gives 86400 for the first notification and 4*24*60*60 gives 345600 between repeats.
     */
    public long FirstRunNotificationInitialDelay = 24 * 60 * 60;
    public long FirstRunNotificationRepeatDelay = 4 * 24 * 60 * 60;
    public int FirstRunNotificationMaxTimes = 3;
    public boolean EnableFlipHint = true;
    public int ArticlesOpenedBeforeDisplayingFlipHint = 2;
    public boolean ModifyUserAgentForTabletServiceLogin = true;
    public int MaxNumberEmailsPerLookupRequest = 100;
    /**
     * These rate-me and update thresholds have no initializer, so they start at 0 or null unless
     * set.
     */
    public float MinTimeToDisplayRateMe;
    public float MinTimeToDisplayRateMeAfterRateLater;
    public int MinLaunchesToDisplayRateMe;
    public int MaxTimesToDisplayRateMe = 2;
    public int MinLaunchesToDisplayUpdate;
    public String AppMinimumVersion;
    public String AppLatestVersion;
    public String AppDownloadURL;
    public String AppRatingURL;
    public int MaxUpdateAlerts;

    /**
     * 30*60 gives 1800.
     */
    public long AutomaticReloadMinimumTimeIntervalAway = 30 * 60;
    public String DefaultMagazineImageURLString = "http://cdn.example/assets/invite-contributor/empty-page-background.jpg";

    public boolean AllowUsingPreloadedArticleContent = true;
    public boolean AllowSharingImageData = true;

    public List<String> TopicCountryCodes;
    public List<String> TopicLanguageCodes;
    public List<String> TopicLocales;

    public boolean DisableNetworkUsageLogging;

    public boolean EnforceNetworkPaused = true;
    public boolean EnableWebViewJavascript = true;
    public boolean BlockAdsInWebViews = true;
    public String AdBlockListUrl = "https://cdn.example/dev_O/blocklist/domains.txt";

    public boolean EnableFirebasePerformanceTracking = true;

    public boolean DisableFacebookAdImageTopLayout = false;
    public boolean DisableFacebookMediaView = true;

    /**
     * No initializer, so it starts at 0 unless set.
     */
    public int RefetchSectionsAndConfigJSONBackgroundDuration;

    public String getWebViewRefererString() {
        // Converts every %@ placeholder to Java's %s format specifier; e.g. "App %@" becomes "App
        // %s". A null field gives an empty string rather than null, so callers need no null check.
        return WebViewRefererString != null ? WebViewRefererString.replace("%@", "%s") : "";
    }
}
