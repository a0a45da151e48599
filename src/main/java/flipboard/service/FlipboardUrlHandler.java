package flipboard.service;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ContentDrawerActivity;
import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.NotificationHelper;
import flipboard.remoteservice.FeedLibrary;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.LengthenedUrlOpener;
import flipboard.util.Navigator;

/**
 * Has no screen of its own: onCreate always calls finish after routing, so the activity lives only
 * long enough to start another one.
 */
public class FlipboardUrlHandler extends Activity {
    /**
     * Logger for info and debug messages from dispatch and addSection; warnings go to FlipLog.MAIN
     * instead.
     */
    private static FlipLog log = FlipLog.getLogger("urlhandler");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override records its timing before calling super, and all of them pass
        // the same class name string.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.service.FlipboardUrlHandler");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to false and is read only here; dispatchUrl forwards it to the section intent
        // in the showsection case.
        boolean openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);

        Uri data = intent.getData();
        String navFrom;
        Bundle pushUsageBundle = intent.getBundleExtra("extra_notification_usage");
        if (pushUsageBundle != null) {
            navFrom = "pushNotification";
            UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            usage.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key in the bundle is copied into the usage event unchanged, so extra keys the
            // sender adds reach analytics without any change here.
            for (String key : pushUsageBundle.keySet()) {
                usage.set(key, pushUsageBundle.get(key));
            }
            // A missing timeReceived reads as 0 and skips time_spent; received at 1000 ms and
            // clicked at 4500 ms gives a time_spent of 3500.
            long clientReceivedTime = pushUsageBundle.getLong("timeReceived", 0);
            if (clientReceivedTime > 0) {
                long clickTime = System.currentTimeMillis();
                usage.set(UsageEvent.CommonEventData.time_spent, clickTime - clientReceivedTime);
            }
            // Only the presence of service_msg_id matters; its value is never used.
            if (pushUsageBundle.getString("service_msg_id") != null) {
                FlipboardManager.getInstance().gcmManager.onServiceMessageOpened();
            }
            usage.submit();
            FlipboardManager.getInstance().launchSource = "push_notification";
            // The extra falls back to -1 when it is absent, and that value is passed to
            // dismissNotification as it is.
            NotificationHelper.dismissNotification(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (data != null && data.getScheme() != null && data.getScheme().equals("sstream")) {
            navFrom = "sstream";
            FlipboardManager.getInstance().launchSource = "sstream";
        } else if (data != null && data.getQueryParameter("from") != null) {
            navFrom = data.getQueryParameter("from");
            FlipboardManager.getInstance().launchSource = "flipboard_data_lib";
        } else if (data != null && "email".equals(data.getQueryParameter("utm_source"))) {
            navFrom = "email";
            FlipboardManager.getInstance().launchSource = "email";
        } else {
            // Lets an internal caller name the source through the flipboard_nav_from extra; a null
            // value falls back to "external_link".
            navFrom = intent.getStringExtra("flipboard_nav_from");
            if (navFrom == null) {
                navFrom = "external_link";
            }
            FlipboardManager.getInstance().launchSource = navFrom;
        }
        // dispatchUrl returns false for links it cannot route (another scheme, a bad path, an
        // unknown host, a missing parameter), so the launcher opens rather than nothing. finish
        // runs in both cases.
        if (!dispatchUrl(this, data, navFrom, intent, openedFromSeneca)) {
            Intent i = LaunchActivity.createIntent(this);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        finish();
    }

    /**
     * Shared routing for callers that already hold a URI. It always passes false for
     * openedFromSeneca, and the intent may be null because every intent check in dispatchUrl is
     * guarded.
     */
    public static boolean handleUrl(Context context, Uri data, String navFrom, Intent intent) {
        return dispatchUrl(context, data, navFrom, intent, false);
    }

    /**
     * Returns true once an activity has been started or a request queued. The loop repeats only
     * through the continue in the email link branch; every other path returns. Intent actions are
     * checked before the URI, so a search or settings action wins even when data is present.
     */
    private static boolean dispatchUrl(final Context context, Uri uri, final String navFrom, final Intent intent, boolean openedFromSeneca) {
        // Email links that wrap a flipboard:// url are handled again from the top
        while (true) {
            // Masks the last 5 characters of the user id, so the log never holds the whole id.
            FlipLog.log(FlipLog.Level.DEBUG, "Handle url, app user id is %s, url is %s", FlipLog.maskTail(5, FlipboardManager.getInstance().getCurrentUser().uid), uri);

            if (intent != null) {
                // Assistant search action. During first launch the user gets a toast and
                // LaunchActivity instead of search; otherwise the SearchManager.QUERY extra
                // becomes the search term.
                if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        Toaster.makeText(context, Formatter.format(context.getString(R.string.login_alert_generic_action_msg), context.getString(R.string.flipboard_app_title)), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(context, LaunchActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear any other activities in the history stack
                        // SINGLE_TOP, together with CLEAR_TOP, reuses an existing LaunchActivity
                        // at the top of the stack rather than creating a second one.
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(i);
                    } else {
                        String query = intent.getStringExtra(SearchManager.QUERY);
                        Navigator.openSearch((FlipboardUrlHandler) context, query);
                    }
                    return true;
                }

                if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction())) {
                    // The network usage action goes straight to settings with the
                    // "pref_reduce_data" key.
                    Navigator.openSettings(context, 0, "pref_reduce_data");
                    return true;
                }

                // Only MAIN combined with the notification preferences category counts here; a
                // MAIN intent without that category falls through to the URI checks.
                if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                    Navigator.openSettings(context, 1, null);
                    return true;
                }
            }

            // A null URI, or one with a null or empty host, is treated as a plain app open.
            // uriHost is therefore never null further down.
            if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
                // Launcher
                Intent launchIntent = LaunchActivity.createIntent(context);
                // NEW_TASK is required because handleUrl callers may pass a Context that is not an
                // Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Set when a confirmedEmailAddress is forwarded to the launcher; the notifications
                // refresh below is then skipped, so the launcher handles only the confirmation.
                final boolean[] handledLaunch = new boolean[] { false };
                if (uri != null) {
                    String confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress");
                    if (!StringUtil.isEmpty(confirmedEmailAddress)) {
                        launchIntent.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                        handledLaunch[0] = true;
                    }
                }

                // The launcher starts before the posted runnable runs, so the notifications screen
                // opens on top of it.
                context.startActivity(launchIntent);

                // Handling content notification in notification tab
                // Refresh the notification tab here if no other events were handled by launcher
                if (!handledLaunch[0] && context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    // Posted rather than run inline, so this work runs after dispatchUrl has
                    // returned and the launcher start has been requested.
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // Open notification tab. If this section has not been populated, populate it.
                            Section section = FlipboardManager.getInstance().getCurrentUser().getNotificationsSection();
                            // With no notifications section the refresh is skipped, but navigation
                            // still happens.
                            if (section != null) {
                                FeedUpdater.refreshSectionAuto(section, false);
                            }
                            // Tablets open the notifications category of the content drawer;
                            // phones open the home carousel at the notifications target. Both
                            // carry navFrom.
                            if (FlipboardManager.getInstance().isTablet()) {
                                ContentDrawerTabletActivity.launch(activity, "content_drawer_category_notifications", navFrom);
                            } else {
                                HomeCarouselActivity.NavTarget navTarget = new HomeCarouselActivity.NavTarget.NotificationsNavTarget();
                                activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, navTarget));
                            }
                        }
                    });
                }
                return true;
            }

            // If it's sstream://storyitem/###, pass it on for internal sstream handling
            if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
                FlipLog.log(FlipLog.Level.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());
                String encodedId = uri.getLastPathSegment();
                String sourceURL = uri.getQueryParameter("source");
                String itemSectionId = uri.getQueryParameter("item_section_id");
                if (itemSectionId == null) {
                    // Fall back to the source url as the section id
                    itemSectionId = sourceURL;
                }

                // If the user has no section with this id, one is built from the title, imageURL
                // and private parameters and added, so the detail screen can resolve it. private
                // is true only for the exact lowercase string "true".
                Section section = FlipboardManager.getInstance().getCurrentUser().findSection(itemSectionId);
                if (section == null) {
                    String title = uri.getQueryParameter("title");
                    String imageURL = uri.getQueryParameter("imageURL");
                    boolean isPrivate = "true".equals(uri.getQueryParameter("private"));
                    section = new Section(itemSectionId, null, title, "twitter", imageURL, isPrivate);
                    FlipboardManager.getInstance().getCurrentUser().addSection(section);
                }

                // The three extras tell the detail screen to fetch new items and that it was
                // opened through this sstream path.
                Intent i = Navigator.createDetailIntent(context, encodedId, itemSectionId, false, false, navFrom);
                i.putExtra("section_fetch_new", true);
                i.putExtra("launched_by_sstream", true);
                i.putExtra("launched_by_flipboard_activity", true);

                // If sourceURL differs from itemSectionId, pass it along as the origin section
                // and make sure that section exists.
                if (!itemSectionId.equals(sourceURL)) {
                    // When itemSectionId came from the source fallback, both values are equal and
                    // this block is skipped entirely.
                    i.putExtra("extra_origin_section_id", sourceURL);
                    String sectionTitle = uri.getQueryParameter("section_title");
                    String buttonTitle = uri.getQueryParameter("title");
                    if (buttonTitle != null) {
                        i.putExtra("extra_flipboard_button_title", buttonTitle);
                    }
                    if (sectionTitle == null) {
                        // The section title falls back in order: section_title, then title, then
                        // the content guide string resource.
                        sectionTitle = buttonTitle != null ? buttonTitle : context.getString(R.string.content_guide_title);
                    }
                    section = FlipboardManager.getInstance().getCurrentUser().findSection(sourceURL);
                    if (section == null) {
                        String imageURL = uri.getQueryParameter("imageURL");
                        boolean isPrivate = "true".equals(uri.getQueryParameter("private"));
                        section = new Section(sourceURL, null, sectionTitle, "flipboard", imageURL, isPrivate);
                        FlipboardManager.getInstance().getCurrentUser().addSection(section);
                    }
                }

                context.startActivity(i);
                // launchSource is set to "sstream" here even if onCreate set something else for
                // the same launch.
                FlipboardManager.getInstance().launchSource = "sstream";
                return true;
            }

            String uriHost = uri.getHost();

            // Handle share urls by opening the share activity
            if (uriHost != null && uriHost.endsWith("flipboard.com")) {
                // Share links are matched by a path prefix held in a string resource. The url
                // query parameter goes to ShareActivity as EXTRA_TEXT and may be null.
                String path = uri.getPath();
                if (path.startsWith(context.getString(R.string.share_link_path_prefix))) {
                    Intent shareIntent = new Intent(context, ShareActivity.class);

                    String shareUrl = uri.getQueryParameter("url");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    shareIntent.putExtra("flipboard.extra.navigating.from", "detail");
                    context.startActivity(shareIntent);
                    return true;
                }
            }

            // Any flipboard.com link that is not an email campaign link goes to section
            // resolution, with the whole URI url-encoded after "resolve/flipboard/url/".
            if (uriHost != null && uriHost.endsWith("flipboard.com")) { // Launch Section!
                String path = uri.getPath();
                boolean isEmailLink = path.startsWith(context.getString(R.string.email_campaign_path_prefix))
                        || path.startsWith(context.getString(R.string.flemail_campaign_path_prefix));

                if (!isEmailLink) {
                    context.startActivity(Navigator.createSectionIntent(context, "resolve/flipboard/url/" +
                            WebUtils.urlEncode(uri.toString()), navFrom));
                    return true;
                }

                // An email link without section_url falls through the remaining checks; with an
                // http or https scheme it ends at the scheme test and returns false.
                if (uri.getQueryParameter("section_url") != null) {
                    String sectionUrl = uri.getQueryParameter("section_url");
                    log.debug("section_url: %s", sectionUrl);

                    String utmMedium = uri.getQueryParameter("utm_medium");
                    String part = uri.getQueryParameter("part");
                    String position = uri.getQueryParameter("position");
                    String subPart = uri.getQueryParameter("sub_part");
                    // target_id joins part, position and sub_part with slashes. part=top,
                    // position=3, sub_part=a gives "top/3/a"; with no part and position 3 it gives
                    // "/3".
                    StringBuilder sb = new StringBuilder();
                    if (part != null) {
                        sb.append(part);
                    }
                    if (position != null) {
                        sb.append("/").append(position);
                    }
                    if (subPart != null) {
                        sb.append("/").append(subPart);
                    }

                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                            .set(UsageEvent.CommonEventData.type, utmMedium)
                            .set(UsageEvent.CommonEventData.target_id, sb.toString())
                            .set(UsageEvent.CommonEventData.url, sectionUrl)
                            .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                            .submit();

                    if (sectionUrl.startsWith("flipboard://")) {
                        uri = Uri.parse(sectionUrl);
                        // handle the wrapped flipboard:// link from the top
                        continue;
                    }
                }
            }

            if (uriHost != null && uriHost.equalsIgnoreCase("flip.it")) {
                // Short links are lengthened over the network on the io scheduler, and the result
                // is handled on the main thread. The method returns true at once, so onCreate's
                // launcher fallback never runs for flip.it links; any failure shows a toast
                // instead.
                FlipboardManager.getInstance().getFlapClient().lengthenUrl(uri.toString())
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .compose(FlipboardManager.getInstance().getNetworkManager().<LengthenURLResponse>trackRequest("lengthen url"))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new EmptyObserver<LengthenURLResponse>() {
                            @Override public void onNext(LengthenURLResponse response) {
                                if (LengthenedUrlOpener.isValidResponse(response)) {
                                    LengthenedUrlOpener.openLengthenedUrl(context, response.result, navFrom, intent);
                                } else {
                                    // An invalid response goes through the same onError path, so
                                    // the user sees the same toast as for a network failure.
                                    onError(new RuntimeException());
                                }
                            }
                            @Override public void onError(Throwable e) {
                                Toaster toaster = new Toaster(context);
                                toaster.setText(R.string.compose_url_shorten_error);
                                toaster.show();
                            }
                        });
                return true;
            }

            // Anything still here with another scheme is not routed; onCreate then falls back to
            // the launcher.
            if (!"flipboard".equalsIgnoreCase(uri.getScheme())) {
                FlipLog.MAIN.warn("not a flipboard:// scheme; %s", uri);
                return false;
            }

            switch (uriHost.toLowerCase()) {
            case "showsection": {
                log.info("Launching section from flipboard:// link: " + uri);
                FlipLog.log(FlipLog.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri);

                String path = uri.getPath();
                // An empty path or a bare "/" is rejected. substring(1) only drops the leading
                // slash, so "/abc" gives the id "abc".
                if (path.length() <= 1) {
                    FlipLog.MAIN.warn("Bad flipboard URI: uri=%s", uri);
                    return false;
                }

                String returnSectionId = uri.getQueryParameter("back");
                String sectionId = path.substring(1, path.length());
                String remoteId = null;
                // A '?' inside the decoded path splits the id. For "/topic?x=1", the lookup uses
                // "topic" and the full "topic?x=1" becomes the remote id override, with fetchTime
                // set to 0.
                int queryIndex = sectionId.indexOf('?');
                if (queryIndex != -1) {
                    // Strip the query from the section id and keep the full id as the remote id override
                    remoteId = sectionId;
                    sectionId = sectionId.substring(0, queryIndex);
                }
                Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
                // For a new section, a section_title intent extra is preferred over the title
                // query parameter.
                if (section == null) {
                    String title = null;
                    if (intent != null) {
                        title = intent.getStringExtra("section_title");
                    }
                    if (title == null) {
                        title = uri.getQueryParameter("title");
                    }
                    String imageURL = uri.getQueryParameter("imageURL");
                    boolean isPrivate = "true".equals(uri.getQueryParameter("private"));
                    section = new Section(sectionId, null, title, "flipboard", imageURL, isPrivate);
                    FlipboardManager.getInstance().getCurrentUser().addSection(section);
                }
                if (remoteId != null) {
                    section.overrideRemoteId = remoteId;
                    section.fetchTime = 0;
                }

                // The intent is built from section.tocSection's remote id, not directly from
                // sectionId.
                Intent i = Navigator.createSectionIntent(context, section.tocSection.getRemoteid(), navFrom);
                i.putExtra("opened_from_seneca", openedFromSeneca);
                String apiPartner = null;
                if (intent != null) {
                    // With an apiPartner extra, launchSource becomes "flipboard_data_lib", and the
                    // launched-from flag is set only for one partner name at apiVersion 2. Without
                    // apiPartner, a section id containing "sstreamitem" sets the same flag.
                    // version defaults to 0.
                    apiPartner = intent.getStringExtra("apiPartner");
                    int version = intent.getIntExtra("apiVersion", 0);
                    if (apiPartner != null) {
                        if (apiPartner.equalsIgnoreCase("samsung")) {
                            if (version == 2) {
                                i.putExtra("extra_launched_from_samsung", true);
                            }
                        }
                        FlipboardManager.getInstance().launchSource = "flipboard_data_lib";
                    } else {
                        if (sectionId.contains("sstreamitem")) {
                            i.putExtra("extra_launched_from_samsung", true);
                        }
                    }
                    FlipLog.log(FlipLog.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", version, apiPartner);
                }

                if (apiPartner == null) { // Samsung links may name their source in the from parameter
                    // The from check also runs when the intent is null, because apiPartner stays
                    // null in that case.
                    String from = uri.getQueryParameter("from");
                    if (from != null && from.equals("samsung_my_magazine")) {
                        FlipboardManager.getInstance().launchSource = "flipboard_data_lib";
                        i.putExtra("extra_launched_from_samsung", true);
                    }
                }


                // A back parameter builds a two-entry task stack, so pressing Back from the opened
                // section lands on the named section rather than leaving the app.
                if (returnSectionId != null) {
                    i.putExtra("launched_by_flipboard_activity", true);
                    Intent backIntent = Navigator.createSectionIntent(context, returnSectionId, "single_item_back");

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(backIntent);
                    stackBuilder.addNextIntent(i);
                    stackBuilder.startActivities();
                } else {
                    context.startActivity(i);
                }

                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    FlipLog.log(FlipLog.Level.DEBUG, "Handle url: opened section but still in first launch mode");
                    // commit writes the flag synchronously; it is set only when the section opens
                    // during first launch.
                    FlipboardManager.getInstance().getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                return true;
            }

            case "showprofile": {
                // During first launch, the first launch flow is brought to the front instead of
                // favorites. The else branch casts context to Activity.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    Intent i = Navigator.getFirstLaunchIntent(context);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(i);
                } else {
                    Navigator.openFavorites((Activity) context, navFrom);
                }
                return true;
            }

            case "showsignin": {
                    // service is required. from defaults to "usageSocialLoginOriginUrl", and
                    // subscribe is set only when the parameter equals "true", ignoring case.
                    String service = uri.getQueryParameter("service");
                    if (service == null) {
                        FlipLog.MAIN.warn("No service launching sign in activity: uri=%s", uri);
                        return false;
                    }

                    boolean isSubscribing = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                    Intent loginIntent = new Intent(context, ServiceLoginActivity.class);
                    loginIntent.putExtra("service", service);
                    String fromParam = uri.getQueryParameter("from");
                    if (fromParam == null) {
                        fromParam = "usageSocialLoginOriginUrl";
                    }
                    loginIntent.putExtra("extra_usage_login_opened_from", fromParam);
                    if (isSubscribing) {
                        loginIntent.putExtra("subscribe", true);
                    }

                    // The current screen is closed only when context is a DetailActivity and both
                    // the service and the from value match these exact strings.
                    if ("nytimes".equalsIgnoreCase(service)
                            && "flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from"))
                            && (context instanceof DetailActivity)) {
                        // Close the article before signing in
                        ((Activity) context).finish();
                    }
                    String token = uri.getQueryParameter("token");
                    if (token != null) {
                        // The token is forwarded only when present; there is no default.
                        loginIntent.putExtra("extra_query_parameter_token", token);
                    }
                    context.startActivity(loginIntent);
                    return true;
            }

            case "showcontentguide":
                // Phones get a fragment sheet. On other devices, a TOC or Section activity shows
                // the content drawer on top of itself; anything else relaunches with a cleared
                // task and passes selection_path to the launcher.
                if (FlipboardManager.getInstance().isPhone()) {
                    Navigator.openFragmentSheet((Activity) context, navFrom);
                } else {
                    String selectionPath = uri.getQueryParameter("selectionPath");
                    if (context instanceof TOCActivity || context instanceof SectionActivity) {
                        // Open the content guide on top of the current activity
                        ContentDrawerActivity.launch((Activity) context, selectionPath);
                    } else {
                        Intent i = LaunchActivity.createIntent(context);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("selection_path", selectionPath);
                        context.startActivity(i);
                    }
                }
                return true;
            case "showhomefeed":
                if (FlipboardManager.getInstance().isTablet()) {
                    // Tablets open the cover stories section by its remote id; phones open the
                    // carousel at its default target.
                    String remoteId = FlipboardManager.getInstance().getCurrentUser().coverStoriesSection.tocSection.getRemoteid();
                    context.startActivity(Navigator.createSectionIntent(context, remoteId, navFrom));
                } else {
                    HomeCarouselActivity.NavTarget navTarget = new HomeCarouselActivity.NavTarget.DefaultSectionNavTarget();
                    context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, navTarget));
                }
                return true;
            case "showtopicpicker":
            case "showfindpassion":
                // Both hosts share this handling. Only phones are routed; elsewhere the method
                // returns false, so onCreate falls back to the launcher.
                if (FlipboardManager.getInstance().isPhone()) {
                    HomeCarouselActivity.NavTarget navTarget = new HomeCarouselActivity.NavTarget.BoardCreationNavTarget();
                    context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, navTarget));
                    return true;
                }
                return false;
            case "showsignup": {
                // Three outcomes: first launch brings the first launch flow forward, a user with
                // no account goes to login with "push_notification" as the source whatever navFrom
                // is, and everyone else goes to the launcher.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    Intent i = Navigator.getFirstLaunchIntent(context);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(i);
                } else if (FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount()) {
                    AccountLoginActivity.launchFromContext(context, false, "push_notification");
                } else {
                    Intent launchIntent = LaunchActivity.createIntent(context);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(launchIntent);
                }
                return true;
            }

            case "showverifyemail":
                // Runs before favorites opens, so the prompt change is already in place when that
                // screen appears.
                ConfirmEmailHeaderView.bypassConfirmEmailPromptDelay();
                Navigator.openFavorites((Activity) context, navFrom);
                return true;

            case "authorize":
                Navigator.openAuthorize(context, uri, "app_link");
                return true;

            case "shownotificationsettings":
                // Settings are opened twice, first with 0 and then with 1, in that order.
                Navigator.openSettings(context, 0, null);
                Navigator.openSettings(context, 1, null);
                return true;

            case "addsection":
                // addSection ignores navFrom and the intent and returns its own result.
                return addSection(context, uri);

            case "openurl": {
                // The url parameter is handed to a generic VIEW intent, so any app that handles
                // that URL may open it.
                String url = uri.getQueryParameter("url");
                if (url == null) {
                    FlipLog.MAIN.warn("No url to open: uri=%s", uri);
                    return false;
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            case "showconnectsocial":
            case "showtoc":
                // Both hosts open the categories screen; the cast means context must be an
                // Activity.
                Navigator.openCategories((Activity) context, navFrom);
                return true;

            case "showfriendfinder":
                // The people finder opens for the current user's uid, with "app_link" as the
                // source.
                Navigator.openFindPeople(context, FlipboardManager.getInstance().getCurrentUser().uid, "app_link");
                return true;

            case "showsearch":
                // A context that is not an Activity (possible through handleUrl) returns false and
                // is not routed.
                if (context instanceof Activity) {
                    String term = uri.getQueryParameter("term");
                    Navigator.openSearch((Activity) context, term);
                    return true;
                }
                return false;

            case "showlibraryitem":
                // Missing parameters are passed on as null; whether the item opens is decided by
                // FeedLibrary, and its result is returned as it is.
                String category = uri.getQueryParameter("category");
                String locale = uri.getQueryParameter("locale");
                String contentType = uri.getQueryParameter("contentType");
                String itemId = uri.getQueryParameter("itemId");
                return FeedLibrary.openLibraryItem(context, category, locale, contentType, itemId);

            default:
                // Unknown hosts return false, so the onCreate caller falls back to the launcher.
                return false;
            }
        }
    }

    /**
     * Uses the same path rule as showsection, but does not split on '?'. It subscribes only when
     * the section is not found; an existing section still gets the toast, and any valid path
     * returns true.
     */
    public static boolean addSection(Context context, Uri uri) {
        log.info("Add section from flipboard:// link: " + uri);
        String sectionId;

        String path = uri.getPath();
        if (path.length() <= 1) {
            FlipLog.MAIN.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }
        sectionId = path.substring(1, path.length());

        Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);

        if (section == null) {
            // private is true only for the exact lowercase string "true", as in the other branches
            // that create a Section.
            section = new Section(sectionId, null, uri.getQueryParameter("title"), "flipboard",
                    uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
            String fromParam = uri.getQueryParameter("from");
            if (fromParam == null) {
                fromParam = "app_link";
            }
            // Subscribes with "app_link" as the source unless a from parameter names another.
            FlipboardManager.getInstance().getCurrentUser().subscribeToSection(section, true, true, fromParam, null, null);
        }

        // The check toast appears only for FlipboardActivity contexts; other contexts get no
        // feedback.
        if (context instanceof FlipboardActivity) {
            Toaster.showCheckToast((FlipboardActivity) context, context.getResources().getString(R.string.following_title));
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Records the resume time before super.onResume, using the same class name string as
        // onCreate.
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.service.FlipboardUrlHandler");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the start time before super.onStart, completing the three timings for this entry
        // activity.
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.service.FlipboardUrlHandler");
        super.onStart();
    }
}
