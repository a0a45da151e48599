/*
 * Sends the app's calls to the flap server API and hands each outcome back through callback
 * interfaces. A public facade method, or the caller directly, creates a request object and stores
 * its arguments in fields. Then enqueue runs performRequest on RxJava's io scheduler, so the
 * network call and every callback happen off the caller's thread. Each request builds its URL with
 * buildApiUrl, which joins the shared baseUrl, the endpoint path, the user id, device and locale
 * query parameters and any extra key/value pairs. Most responses follow one contract: HTTP 200,
 * then a JSON map whose success flag picks onSuccess or onError with the server's errormessage.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import rx.Observable;

import flipboard.experiments.ExperimentTracker;
import flipboard.json.ItemBundle;
import flipboard.base.JsonHelper;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlapService {
    /**
     * Logger shared by every request class, including the static ones, for URL traces and caught
     * exceptions.
     */
    public static final FlipLog log = FlipLog.getLogger("flap");

    /**
     * Device class taken from the manager once at construction; it is not refreshed afterwards.
     */
    public final String clientId;
    final Context context;
    final flipboard.service.FlipboardManager flipboardManager = flipboard.service.FlipboardManager.getInstance();
    /**
     * Server root that buildApiUrl puts in front of every endpoint path. The preference listener
     * below can replace it, so URLs built after a change go to the new server without recreating
     * this service.
     */
    String baseUrl;

    FlapService(Context context) {
        this.context = context;
        clientId = flipboard.service.FlipboardManager.getInstance().getDeviceClass();

        // Reads the same preferences file that the listener below watches, so a custom base URL
        // stored there takes effect both now and on later edits.
        SharedPreferences prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        String prodBase = "https://fbprod.flipboard.com";
        baseUrl = prefs.getString("server_baseurl", prodBase);
        // HttpUrl.parse returns null for a string that is not a well-formed http or https URL,
        // such as one without a scheme. In that case the user sees a toast and the production root
        // is used instead.
        if (okhttp3.HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(flipboard.service.FlipboardManager.getInstance().appContext, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
            baseUrl = prodBase;
        }

        // Keeps baseUrl in step with the preference while this service lives, so changing the
        // setting does not need an app restart.
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // Other keys in the same preferences file are ignored, so unrelated settings
                // changes leave baseUrl alone.
                if (key.equals("server_baseurl")) {
                    baseUrl = sp.getString("server_baseurl", "https://fbprod.flipboard.com");
                }
            }
        });
    }

    /**
     * rememberMe is always true here, which makes LoginRequest's Boolean-guarded pair add
     * forgetCurrentAccount=true to the URL. The callback gets onSuccess or onFailure on the io
     * thread, not on the caller's thread.
     */
    public void login(User account, final String username, final String password, LoginCallback callback) {
        LoginRequest request = new LoginRequest(account);
        request.callback = callback;
        request.username = username;
        request.password = password;
        request.rememberMe = true;
        request.enqueue();
    }

    /**
     * Builds the request for the current user rather than a passed account, and returns it already
     * enqueued.
     */
    public LoginWithTokenRequest loginWithServiceToken(String serviceName, String token, ResultCallback<UserInfo> callback) {
        return new LoginWithTokenRequest(flipboardManager.getCurrentUser()).login(serviceName, token, "/v1/flipboard/loginWithToken", callback);
    }

    /**
     * No callback is given; RemoveServiceRequest checks for null before every callback use, so the
     * server call still runs and its result is dropped.
     */
    public void removeService(User account, String serviceName) {
        RemoveServiceRequest removeServiceRequest = new RemoveServiceRequest(account);
        removeServiceRequest.service = serviceName;
        removeServiceRequest.callback = null;
        removeServiceRequest.enqueue();
    }

    /**
     * The id list becomes repeated oid= parameters in the URL, one per id, through appendParams.
     */
    public void getCommentary(User account, List<String> itemIds, CommentaryCallback callback) {
        new CommentaryRequest(account).fetch(itemIds, "/v1/social/commentary", callback);
    }

    /**
     * Always acts as the current user. A null itemId makes ComposeRequest post to the compose
     * endpoint instead of shareWithComment.
     */
    public void shareWithComment(String itemId, String comment, String serviceName, List<String> targets, String url, Section section, ReloginCallback callback) {
        new ComposeRequest(flipboard.service.FlipboardManager.getInstance().getCurrentUser(), itemId, section).compose(comment, serviceName, targets, url, callback);
    }

    public void reserveUrl(User account, ResultCallback<Map<String, Object>> callback) {
        new ReserveUrlRequest(account).reserve(callback);
    }

    /**
     * The endpoint path comes from the service config's subsectionMethodName, which
     * SectionListsRequest prefixes with a slash.
     */
    public void getSectionLists(User account, ConfigService service, String paginationKey, SectionListCallback callback) {
        new SectionListsRequest(account).fetch(service.subsectionMethodName, paginationKey, callback);
    }

    public ShareListsRequest getShareLists(User account, ConfigService service, SectionListCallback callback) {
        return new ShareListsRequest(account).fetch(service, callback);
    }

    public void markItemsRead(User account, String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
        // An empty collection sends nothing at all, and the callback is never invoked in that
        // case, so callers must not wait for a reply.
        if (items.size() > 0) {
            new MarkReadRequest(account).markRead(sectionId, service, items, callback);
        }
    }

    /**
     * Uses the current user, not an explicitly passed account.
     */
    public void removeContributor(String sectionId, String contributorUserId, ResultCallback<Map<String, Object>> callback) {
        new RemoveContributorRequest(flipboard.service.FlipboardManager.getInstance().getCurrentUser()).removeContributor(sectionId, contributorUserId, callback);
    }

    /**
     * A null feedItem makes SetCoverRequest send an empty coverItemId value instead of an item id.
     */
    public void setMagazineCover(User account, String sectionId, FeedItem feedItem, ResultCallback<Map<String, Object>> callback) {
        new SetCoverRequest(account).setCover(sectionId, feedItem, callback);
    }

    public void getApiToken(User account, String clientId, ResultCallback<Map<String, Object>> callback) {
        new ApiTokenRequest(account).requestApiToken(clientId, callback);
    }

    /**
     * Appends the same device and locale query string as buildApiUrl to a caller-supplied URL, but
     * without baseUrl, the user id path segment, locale_cg or jobid. The url argument must not
     * already contain a query string, since '?' is added unconditionally.
     */
    public String buildUrl(String url, User account) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(url);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // For en-US, language is "en" and country starts out as "en_US"; the normalized form goes
        // into lang while locale keeps the raw Locale string.
        String country = locale.toString();

        country = normalizeLocale(language, country);

        sb.append(Formatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                flipboardManager.udid,
                flipboardManager.tuuid,
                flipboard.service.FlipboardManager.getInstance().getFlapClient().getVersion(),
                WebUtils.urlEncode(flipboard.service.FlipboardManager.getInstance().getFlapClient().getDevice()),
                WebUtils.urlEncode(country),
                WebUtils.urlEncode(locale.toString()),
                flipboard.service.FlipboardManager.getInstance().getScreenInches()
        ));
        // The account is dereferenced here, so it must be non-null, unlike in buildApiUrl. The
        // userid pair is only added when the account is a real signed-in one.
        if (!account.hasNoFlipboardAccount()) {
            sb.append("&userid=");
            sb.append(account.uid);
        }
        return sb.toString();
    }

    /**
     * Delegates to WatchedFile so locale strings are normalized the same way in both places.
     */
    public static String normalizeLocale(String language, String localeString) {
        return WatchedFile.normalizeLocale(language, localeString);
    }

    /**
     * Whether the name is one of the static files the API serves (see WatchedFile).
     */
    public static boolean isStaticFileName(String fileName) {
        return WatchedFile.isStaticFileName(fileName);
    }

    /**
     * Result shape: baseUrl + url + "/" + uid +
     * "?userid=uid&udid=...&screensize=...&locale_cg=...&jobid=..." followed by appendParams
     * output. For uid 123 and url "/v1/social/like" the path ends in "/v1/social/like/123"; a null
     * account puts 0 in both the path and userid.
     */
    public String buildApiUrl(String url, User account, Object... params) {
        android.content.SharedPreferences prefs = FlipboardManager.getPreferences();
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.toString();
        // The content-guide locale falls back to the raw Locale string when the preference was
        // never set, and is sent as locale_cg.
        String contentGuideLocale = prefs.getString("content_guide_locale", country);
        // generateJobId is called once per URL built, so retries in RetryingRequest reuse the
        // jobid of the URL they were given.
        String jobid = flipboard.service.FlipboardManager.getInstance().getNetworkManager().generateJobId();

        country = normalizeLocale(language, country);

        StringBuilder sb = new StringBuilder(128)
                .append(baseUrl).append(url).append("/")
                .append(String.valueOf(account == null ? 0 : account.uid))
                .append(Formatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s",
                        String.valueOf(account == null ? 0 : account.uid),
                        flipboardManager.udid,
                        flipboardManager.tuuid,
                        flipboard.service.FlipboardManager.getInstance().getFlapClient().getVersion(),
                        WebUtils.urlEncode(flipboard.service.FlipboardManager.getInstance().getFlapClient().getDevice()),
                        WebUtils.urlEncode(country),
                        WebUtils.urlEncode(locale.toString()),
                        flipboard.service.FlipboardManager.getInstance().getScreenInches(),
                        WebUtils.urlEncode(contentGuideLocale)))
                .append(String.format("&jobid=%s", jobid));
        // Extra parameters come after jobid, so every caller-supplied pair follows the fixed query
        // fields.
        return appendParams(sb, params);
    }

    // Params are key/value pairs; a Boolean before a pair decides whether that pair is appended.
    private static String appendParams(StringBuilder sb, Object... params) {
        // The index is advanced inside the body because a Boolean guard takes one slot. For
        // example, ("q","cats", false,"x","y", "oid", List["a","b"]) gives "&q=cats&oid=a&oid=b".
        // The list must end on a complete pair, or params[i++] reads past the end.
        for (int i = 0; i < params.length; ) {
            Object key = params[i++];
            // Only a Boolean in key position acts as a guard; a Boolean in value position, such as
            // showStaffPicks, is appended as "true" or "false".
            if (key instanceof Boolean) {
                boolean include = (Boolean) key;
                if (!include) {
                    // A false guard skips both the key and its value, so i moves two more slots
                    // past the guard already consumed.
                    i += 2;
                    continue;
                } else {
                    key = params[i++];
                }
            }
            Object val = params[i++];
            // A null value drops the whole pair, so callers can list optional parameters
            // unconditionally and only the non-null ones reach the URL.
            if (val != null) {
                // Arrays and Lists repeat the key once per element, in iteration order; an empty
                // collection adds nothing.
                if (val instanceof Object[]) {
                    for (Object o : (Object[]) val) {
                        sb.append("&").append(key).append('=').append(WebUtils.urlEncode(o.toString()));
                    }
                } else if (val instanceof List) {
                    for (Object o : (List<?>) val) {
                        sb.append("&").append(key).append('=').append(WebUtils.urlEncode(o.toString()));
                    }
                } else {
                    // Values are URL-encoded but keys are appended as given, which is why
                    // UsernameLoginRequest encodes its configurable key before passing it in.
                    sb.append("&").append(key).append('=').append(WebUtils.urlEncode(val.toString()));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Blocking call that shares the map-with-success-flag contract; it must run on a worker
     * thread, which is where performRequest calls it. Every path ends in exactly one onSuccess or
     * onError call.
     */
    static void executeRequest(ResultCallback<Map<String, Object>> callback, String url) {
        try {
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                    flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
            ));
            // Only an exact 200 is parsed; any other status, including other 2xx codes, reports
            // the HTTP reason phrase.
            if (response.code() != 200) {
                callback.onError("Unexpected response from flap: " + response.message());
            } else {
                Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                if (result != null) {
                    // A missing success field counts as false, so a 200 without the flag goes to
                    // onError with whatever errormessage holds, possibly null.
                    boolean success = StringUtil.getBoolean(result, "success", false);
                    if (success) {
                        callback.onSuccess(result);
                    } else {
                        String errormessage = StringUtil.getString(result, "errormessage");
                        callback.onError(errormessage);
                    }
                } else {
                    // The error text includes the full URL, query string and all.
                    callback.onError("Unexpected null response for: " + url);
                }
            }
        } catch (IOException e) {
            log.errorThrowable(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * Base of every request. Subclasses store their arguments in fields, enqueue schedules the
     * work, and performRequest later reads those fields on an io thread. After enqueue, nothing
     * else should change those fields.
     */
    public static abstract class FlapRequest implements rx.functions.Action1 {
        final User account;

        /**
         * Receives the object emitted by enqueue, which is this request itself, and ignores it;
         * the emission only serves to start performRequest on the scheduler.
         */
        @Override
        public void call(Object it) {
            performRequest();
        }

        protected FlapRequest(User account) {
            this.account = account;
        }

        /**
         * Runs on an RxJava io thread and may block; implementations deliver their own outcome
         * through their callback field.
         */
        protected abstract void performRequest();

        /**
         * Observable.just emits this request once; subscribeOn moves that emission, and so call
         * and performRequest, onto the io scheduler, and the caller returns at once.
         */
        public final void enqueue() {
            Observable.just((Object) this).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(this);
        }
    }

    /**
     * Sends a prebuilt URL through RetryingRequest's retry loop; the URL is used as given, with no
     * baseUrl or device parameters added.
     */
    public final class DirectUrlRequest extends RetryingRequest {
        String url;

        DirectUrlRequest(User account) {
            super(account);
        }

        /**
         * Setting the URL also enqueues the request, so this call is what starts the network work;
         * call it once per instance.
         */
        public DirectUrlRequest setUrl(String url) {
            this.url = url;
            super.enqueue();
            return this;
        }

        @Override
        protected final String getUrl() {
            return url;
        }
    }

    /**
     * Request that retries server errors with a doubling delay.
     */
    public abstract class RetryingRequest extends FlapRequest {

        private final boolean parseBody;
        /**
         * When true, the request goes out as a plain GET without the form Content-Type header or
         * any ab_test fields.
         */
        public boolean skipAbTests = false;

        RetryingRequest(User account) {
            super(account);
            parseBody = false;
        }

        protected abstract String getUrl();

        /**
         * Each attempt rebuilds the request, so experiment ids and the user agent are read again
         * on every retry. No callback exists here; outcomes are only logged.
         */
        @Override
        protected final void performRequest() {
            final String url = getUrl();
            // attempt counts requests already sent plus one after each execute. timeout is the
            // delay in milliseconds before the next retry and doubles after each sleep.
            int attempt = 1;
            int timeout = 1000;
            try {
                while (true) {
                    log.debug("URL %s", url);
                    okhttp3.Request.Builder requestBuilder = flipboard.io.NetworkManager.newRequestBuilder().url(url);
                    if (!skipAbTests) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        okhttp3.FormBody.Builder bodyBuilder = new okhttp3.FormBody.Builder();
                        // A blank id string leaves the request as a GET even though the form
                        // Content-Type header was set just above.
                        String abTests = ExperimentTracker.getExperimentIds();
                        if (!StringUtil.isBlank(abTests)) {
                            // "a,b" becomes two ab_test form fields, and adding a body switches
                            // the method to POST.
                            String[] tests = abTests.split(",");
                            for (String test : tests) {
                                bodyBuilder.add("ab_test", test);
                            }
                            requestBuilder.method("POST", bodyBuilder.build());
                        }
                    }

                    // The pair holds the agent string and a flag that the default agent was
                    // modified; both the modified case and the null case are counted as unwanted
                    // usage events.
                    Pair<String, Boolean> result = ScreenUtil.getUserAgent(context);
                    if (result.second) {
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified");
                    }
                    String userAgent = result.first;
                    if (userAgent != null) {
                        // Without a usable agent the header is not set and OkHttp's default agent
                        // goes out.
                        requestBuilder.header("User-Agent", FlipboardUtils.buildUserAgent(userAgent));
                    } else {
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "defaultUserAgent_null");
                    }

                    final okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(requestBuilder.build()));
                    attempt++;
                    try {
                        // Trace with every response 503: after send 1 attempt=2, sleep 1000 ms;
                        // after send 2 attempt=3, sleep 2000 ms; after send 3 attempt=4, so the
                        // loop stops. That makes at most three requests with 3 seconds of waiting
                        // in total.
                        if (response.code() >= 500 &&
                                response.code() < 600 &&
                                attempt <= 3) {
                            try {
                                log.info("RETRY attempt %s after %s ms: %s", attempt, timeout, url);
                                // If the sleep is interrupted, the Throwable is caught before
                                // timeout doubles, and the loop still retries right away.
                                Thread.sleep(timeout);
                                timeout *= 2;
                            } catch (Throwable t) {
                                FlipLog.MAIN.warnThrowable(t);
                            }
                            // The finally block still runs on continue, so each retried response
                            // is closed before the next call.
                            continue;
                        }
                        if (response.code() != 200) {
                            new StringBuilder("Unexpected response: ").append(response.message());
                        } else {
                            if (parseBody) {
                                JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), FlintObject.class);
                            }
                        }
                        // Any non-5xx status, or a 5xx on the last allowed attempt, ends the loop;
                        // the finally block closes the response.
                        break;
                    } finally {
                        response.close();
                    }
                }
            } catch (Exception e) {
                // An IOException from execute ends the loop with no retry, unlike a 5xx status,
                // and only leaves a log entry.
                log.errorThrowable(e);
                new StringBuilder("unexpected exception: ").append(e);
            }
        }
    }

    /**
     * searchType values read by SectionSearchRequest. A value it does not match, such as
     * TYPE_SECTIONS, sends the query with no categories parameter.
     */
    public static final class SearchCategory {
        public static final int TYPE_SECTIONS = 1;
        public static final int TYPE_MEDIUM = 2;
        public static final int TYPE_MEDIUM2 = 3;
        public static final int TYPE_MEDIUM2_MORE = 4;
        private static final int[] VALUES = new int[]{
                TYPE_SECTIONS,
                TYPE_MEDIUM,
                TYPE_MEDIUM2,
                TYPE_MEDIUM2_MORE
        };

        protected SearchCategory() {
        }
    }

    /**
     * Has no setter method: the caller assigns the public fields, including endpoint, which must
     * be non-null, and then calls enqueue.
     */
    public final class FollowListRequest extends FlapRequest {
        public FollowListType endpoint;
        /**
         * Defaults to "flipboard" unless the caller replaces it before enqueue.
         */
        public String service = "flipboard";
        public String serviceUserId;
        public String pageKey;
        public List<String> emails;
        public boolean showStaffPicks;
        public ResultCallback<Map<String, Object>> callback;

        public FollowListRequest(User account) {
            super(account);
        }

        @Override
        protected void performRequest() {
            List<String> emailsHash = null;
            // Addresses are only sent as hashes: each is lower-cased and suffixed before hashing,
            // so "Ann" is hashed as "annfriend". A null list omits the email parameter entirely.
            if (emails != null) {
                emailsHash = new ArrayList<>();
                for (String email : emails) {
                    emailsHash.add(StringUtil.hashEmail(email.toLowerCase() + "friend"));
                }
            }
            // Null pageKey or serviceUserId drop their pairs, hashed emails become repeated email=
            // parameters, and the key is spelled serviceUserid as it goes out.
            final String url = buildApiUrl(endpoint.endpoint, account, "pageKey", pageKey, "service", service, "serviceUserid", serviceUserId, "email", emailsHash, "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", url);
            executeRequest(callback, url);
        }
    }

    /**
     * Each constant carries the endpoint path that FollowListRequest passes to buildApiUrl.
     */
    public enum FollowListType {
        FOLLOWERS("/v1/social/followers"),
        FOLLOWING("/v1/social/follows"),
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");
        public String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Builds one editMagazine call that sends several settings as repeated key= and value=
     * parameters.
     */
    final class EditMagazineRequest extends FlapRequest {
        private String targetId;
        private String title;
        private String description;
        private String category;
        private MagazineVisibility visibility;
        private boolean contributorsCanInvite;
        ResultCallback<Map<String, Object>> callback;

        EditMagazineRequest(User account) {
            super(account);
        }

        /**
         * Stores every field before enqueue, so performRequest on the io thread sees all of them.
         */
        public EditMagazineRequest editMagazine(final String targetId, MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInvite, ResultCallback<Map<String, Object>> callback) {
            log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", targetId, title, description, visibility, category);
            this.targetId = targetId;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            // Each Boolean guard covers the following pair, so a null description or category
            // drops both its key= entry and its value= entry. The visibility, title and
            // contributor keys are always sent, and their values are appended as long as they are
            // non-null.
            final String url = buildApiUrl("/v1/curator/editMagazine", account,
                    "target", targetId, "key", "magazineVisibility", "key", "title", description != null, "key", "description", "key", "magazineContributorsCanInviteOthers", category != null, "key", "magazineCategory",
                    "value", visibility, "value", title, description != null, "value", description, category != null, "value", category, "value", contributorsCanInvite);
            log.debug("flap.editMagazine: url=%s", url);
            executeRequest(callback, url);
        }
    }

    public final class CreateMagazineRequest extends FlapRequest {
        private String title;
        private String description;
        private MagazineVisibility visibility;
        private String category;
        private String link;
        ResultCallback<Map<String, Object>> callback;

        public CreateMagazineRequest(User account) {
            super(account);
        }

        /**
         * Only title, visibility and link come from the caller; the returned request is already
         * enqueued.
         */
        public CreateMagazineRequest createMagazine(final String title, MagazineVisibility visibility, String link, ResultCallback<Map<String, Object>> callback) {
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, null, visibility);
            this.title = title;
            // description and category are null, so appendParams leaves both out of the
            // createMagazine URL.
            this.description = null;
            this.visibility = visibility;
            this.callback = callback;
            this.category = null;
            this.link = link;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/curator/createMagazine", account, "magazineVisibility", visibility, "title", title, "description", description, "magazineCategory", category, "link", link);
            log.debug("flap.createMagazine: url=%s", url);
            executeRequest(callback, url);
        }
    }

    /**
     * Sends the magazine id as target to destroyMagazine and reports through executeRequest's
     * success-flag contract.
     */
    public final class DeleteMagazineRequest extends FlapRequest {
        private String magazineId;
        ResultCallback<Map<String, Object>> callback;

        public DeleteMagazineRequest(User account) {
            super(account);
        }

        public DeleteMagazineRequest deleteMagazine(String id, ResultCallback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", id);
            this.magazineId = id;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/curator/destroyMagazine", account, "target", magazineId);
            log.debug("flap.deleteMagazine: url=%s", url);
            executeRequest(callback, url);
        }
    }

    /**
     * Sends the item's source URL, id and magazine id; appendParams omits any of them that is
     * null.
     */
    public final class RemoveItemRequest extends FlapRequest {
        private String magazineId;
        private String itemId;
        private String itemUrl;
        ResultCallback<Map<String, Object>> callback;

        public RemoveItemRequest(User account) {
            super(account);
        }

        public RemoveItemRequest removeItem(String magazineId, FeedItem feedItem, ResultCallback<Map<String, Object>> callback) {
            // feedItem is dereferenced here on the caller's thread, so it must be non-null.
            log.debug("Removin item %s from magazine %s", feedItem.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = feedItem.getId();
            this.itemUrl = feedItem.getSourceURL();
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/social/destroy", account, "url", itemUrl, "oid", itemId, "target", magazineId);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            executeRequest(callback, url);
        }
    }

    /**
     * Exchanges a token with the server; the token only travels in the URL query and is kept out
     * of the log.
     */
    public final class ConvertTokenRequest extends FlapRequest {
        private String token;
        ResultCallback<Map<String, Object>> callback;

        public ConvertTokenRequest(User account) {
            super(account);
        }

        public ConvertTokenRequest convertToken(String token, ResultCallback<Map<String, Object>> callback) {
            // Logs a placeholder instead of the token value.
            log.debug("converting oauth token %s", "***");
            this.token = token;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/users/convertToken", account, "token", token);
            // Logging only the part before '?' keeps the token out of the log; a URL without '?'
            // (index -1) is logged whole.
            int queryStart = url.indexOf('?');
            log.debug("flap.convertToken: url=%s", queryStart >= 0 ? url.substring(0, queryStart) : url);
            executeRequest(callback, url);
        }
    }

    /**
     * Sends the given client id, which shadows the service-level clientId field, to getApiToken.
     */
    private final class ApiTokenRequest extends FlapRequest {
        String clientId;
        ResultCallback<Map<String, Object>> callback;

        ApiTokenRequest(User account) {
            super(account);
        }

        public ApiTokenRequest requestApiToken(String clientId, ResultCallback<Map<String, Object>> callback) {
            log.debug("requesting api token");
            this.clientId = clientId;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/users/getApiToken", account, "client_id", clientId);
            log.debug("flap.geAPIToken: url=%s", url);
            executeRequest(callback, url);
        }
    }

    private final class SetCoverRequest extends FlapRequest {
        private String sectionId;
        private FeedItem item;
        ResultCallback<Map<String, Object>> callback;

        SetCoverRequest(User account) {
            super(account);
        }

        public SetCoverRequest setCover(String sectionId, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            // The log line is skipped for a null item or title, but the request is still enqueued.
            if (item != null && item.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", item.getTitle(), sectionId);
            }
            this.sectionId = sectionId;
            this.item = item;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            String url;
            // A null item sends coverItemId with an empty value, since "" is non-null and
            // appendParams keeps it.
            if (item == null) {
                url = buildApiUrl("/v1/curator/editMagazine", account, "target", sectionId, "key", "coverItemId", "value", "");
            } else {
                String imageUrl = item.getImageUrl();
                // With an image, the URL gets
                // "&key=coverItemId&key=imageURL&value=<id>&value=<imageUrl>". Without one, both
                // guarded pieces drop out and only coverItemId with the item id remains.
                url = buildApiUrl("/v1/curator/editMagazine", account, "target", sectionId, "key", "coverItemId", imageUrl != null, "key", "imageURL", "value", item.getId(), imageUrl != null, "value", imageUrl);
            }
            log.debug("flap.editMagazine: url=%s", url);
            executeRequest(callback, url);
        }
    }

    /**
     * Sends the section as target and the contributor id as contributorid.
     */
    private final class RemoveContributorRequest extends FlapRequest {
        private String sectionId;
        private String contributorId;
        ResultCallback<Map<String, Object>> callback;

        RemoveContributorRequest(User account) {
            super(account);
        }

        public RemoveContributorRequest removeContributor(String sectionId, String contributorId, ResultCallback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", contributorId, sectionId);
            this.sectionId = sectionId;
            this.callback = callback;
            this.contributorId = contributorId;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/curator/removeContributor", account, "target", sectionId, "contributorid", contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            executeRequest(callback, url);
        }
    }

    /**
     * Same success-flag handling as executeRequest, but issued as an explicit GET with no body and
     * no Content-Type header.
     */
    public final class SourceMagazineUrlRequest extends FlapRequest {
        private String sourceMagazineUrl = null;
        ResultCallback<Map<String, Object>> callback;

        public SourceMagazineUrlRequest(User account) {
            super(account);
        }

        public SourceMagazineUrlRequest requestSourceMagazineUrl(String sourceMagazineUrl, ResultCallback<Map<String, Object>> callback) {
            log.debug("Constructor request sourceMagazineURL for %s", sourceMagazineUrl);
            this.sourceMagazineUrl = sourceMagazineUrl;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/users/sourceMagazineURL", account, "url", sourceMagazineUrl);
            log.debug("request sourceMagazinURL url: flapurl=%s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).method("GET", (okhttp3.RequestBody) null).build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            String errormessage = StringUtil.getString(result, "errormessage");
                            callback.onError(errormessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Clearing the callback in finally drops the reference after the single delivery;
                // a second run would find it null.
                callback = null;
            }
        }
    }


    /**
     * The only request here whose callback may be null: every callback use is guarded, so the call
     * to the server still happens without a listener.
     */
    private final class RemoveServiceRequest extends FlapRequest {
        String service;
        ResultCallback<Map<String, Object>> callback;

        RemoveServiceRequest(User account) {
            super(account);
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/flipboard/removeService", account, "service", service);
            log.debug("Flap removeService: %s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                // With a null callback the response is neither parsed nor reported.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                        if (result != null) {
                            boolean success = StringUtil.getBoolean(result, "success", false);
                            if (success) {
                                callback.onSuccess(result);
                            } else {
                                String errormessage = StringUtil.getString(result, "errormessage");
                                callback.onError(errormessage);
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }

                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Posts the raw image bytes as the request body, typed with the given MIME type, while the
     * query marks the upload as type Avatar.
     */
    public final class UploadImageRequest extends FlapRequest {
        private byte[] imageBytes;
        private String mimeType;
        ResultCallback<Map<String, Object>> callback;

        public UploadImageRequest(User account) {
            super(account);
        }

        public UploadImageRequest uploadImage(byte[] imageBytes, String mimeType, ResultCallback<Map<String, Object>> callback) {
            log.debug("Upload image with mimetype %s ", mimeType);
            this.imageBytes = imageBytes;
            this.mimeType = mimeType;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/flipboard/uploadImage", account, "type", "Avatar");
            log.debug("upload image: url=%s", url);
            try {
                // MIME type and bytes come from uploadImage and must both be set before enqueue.
                okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse(mimeType), imageBytes);
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).method("POST", requestBody).build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            String errormessage = StringUtil.getString(result, "errormessage");
                            callback.onError(errormessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * The caller sets query, searchType, seeMore, requestId and callback directly and then calls
     * enqueue. requestId is handed back unchanged in onSearchDone and onSearchError.
     */
    final class SectionSearchRequest extends FlapRequest {
        long requestId;
        String query;
        String seeMore;
        int searchType;
        SearchCallback callback;

        SectionSearchRequest(User account) {
            super(account);
        }

        @Override
        protected void performRequest() {
            // streamed picks the response parser: one SearchResultStream object for the medium2
            // modes, or item-by-item parsing for the rest.
            boolean streamed = false;
            String url;
            // TYPE_MEDIUM and the default case are not streamed; TYPE_MEDIUM2_MORE also passes
            // seeMore back to the server as see_more.
            if (searchType == SearchCategory.TYPE_MEDIUM) {
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query, "categories", "medium");
            } else if (searchType == SearchCategory.TYPE_MEDIUM2) {
                streamed = true;
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query, "categories", "medium2", "nostream", "true");
            } else if (searchType == SearchCategory.TYPE_MEDIUM2_MORE) {
                streamed = true;
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query, "categories", "medium2", "nostream", "true", "see_more", seeMore);
            } else {
                url = buildApiUrl("/v1/social/sectionSearch", account, "q", query);
            }
            log.debug("Flap search: url=%s", url);

            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                // An error status reports and returns without onSearchDone; the finally block
                // still clears the callback.
                if (response.code() != 200) {
                    callback.onSearchError(new IOException("Unexpected response from flap: " + response.message()), query, requestId);
                    return;
                }
                if (streamed) {
                    SearchResultStream streamHolder = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), SearchResultStream.class);
                    if (streamHolder == null) {
                        callback.onSearchError(new IOException("Error parsing response"), query, requestId);
                        return;
                    }
                    List<SearchResultCategory> categoryList = streamHolder.stream;
                    // Only the two streamed types reach this point, so exactly one of the two
                    // category callbacks fires.
                    if (searchType == SearchCategory.TYPE_MEDIUM2) {
                        log.debug("search category results size: " + categoryList.size());
                        callback.onSearchCategories(query, categoryList);
                    } else if (searchType == SearchCategory.TYPE_MEDIUM2_MORE) {
                        // seeMore is returned to the callback as the lastPosition argument.
                        callback.onSearchCategoriesMore(query, categoryList, seeMore);
                    }
                } else {
                    ItemBundle<SearchResultItem> itemBundle = JsonHelper.parseItems(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), SearchResultItem.class);
                    try {
                        while (itemBundle.hasNext()) {
                            SearchResultItem srItem = itemBundle.next();
                            // Items that failed to parse or have no category are skipped silently
                            // rather than reported.
                            if (srItem == null || srItem.category == null) {
                                continue;
                            }
                            // An exception thrown by the listener for one item is logged and the
                            // remaining items are still delivered.
                            try {
                                callback.onSearchItem(query, srItem);
                            } catch (Throwable t) {
                                FlipLog.MAIN.warn("error in flap notify: %s", t);
                            }
                        }
                    } finally {
                        // The bundle wraps the response stream and is closed even when iteration
                        // throws.
                        itemBundle.close();
                    }
                }
                // Reached only after a successful status and parse, and after all item or category
                // callbacks.
                callback.onSearchDone(query, requestId);

            } catch (IOException e) {
                // Only IOExceptions are reported as search errors; other exceptions leave this
                // method without onSearchError or onSearchDone.
                callback.onSearchError(e, query, requestId);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches commentary for a list of item ids; paginationKey stays null, so no pageKey is sent.
     */
    private final class CommentaryRequest extends FlapRequest {
        List<String> itemIds;
        CommentaryCallback callback;
        private String paginationKey;
        private String endpoint = "/v1/social/commentary";

        CommentaryRequest(User account) {
            super(account);
        }

        public CommentaryRequest fetch(List<String> itemIds, String endpoint, CommentaryCallback callback) {
            this.itemIds = itemIds;
            this.callback = callback;
            // The endpoint passed here replaces the field's default path.
            this.endpoint = endpoint;
            this.paginationKey = null;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            // The id list expands to one oid= parameter per id.
            final String url = buildApiUrl(endpoint, account, "oid", itemIds, "pageKey", paginationKey);
            log.debug("flap.commentary: url=%s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    CommentaryResult result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), CommentaryResult.class);
                    // The parsed result goes to onSuccess without a null check, unlike
                    // ActivityRequest.
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Same request flow as CommentaryRequest against the activity endpoint; a null parse result
     * becomes onError.
     */
    final class ActivityRequest extends FlapRequest {
        List<String> itemIds;
        CommentaryCallback callback;

        ActivityRequest(User account) {
            super(account);
        }

        public ActivityRequest fetchActivity(List<String> itemIds, CommentaryCallback callback) {
            this.itemIds = itemIds;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/social/activity", account, "oid", itemIds);
            log.debug("flap.activity: url=%s", url);

            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    CommentaryResult result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), CommentaryResult.class);
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError("CommentaryResult is null");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Sends no extra parameters; the reply map reaches onSuccess when its success flag is true.
     */
    private final class ReserveUrlRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;

        ReserveUrlRequest(User account) {
            super(account);
        }

        public ReserveUrlRequest reserve(ResultCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            final String url = buildApiUrl("/v1/social/reserveURL", account);
            log.debug("reserve url: flapurl=%s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).method("GET", (okhttp3.RequestBody) null).build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            String errormessage = StringUtil.getString(result, "errormessage");
                            callback.onError(errormessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * oid and section are fixed at construction and the message fields by compose. A relogin hint
     * in the reply goes to showReloginDialog instead of onError.
     */
    private final class ComposeRequest extends FlapRequest {
        private final String oid;
        private final Section section;
        String message;
        private String service;
        private List<String> targets;
        /**
         * The link being shared; performRequest's local url variable is the request URL, so this
         * field is always read as this.url.
         */
        private String url = null;
        ReloginCallback callback;

        ComposeRequest(User account, String oid, Section section) {
            super(account);
            this.oid = oid;
            this.section = section;
        }

        public ComposeRequest compose(String message, String service, List<String> targets, String url, ReloginCallback callback) {
            log.debug("Compose message: \"%s\" to be sent on %s", message, service);
            this.message = message;
            this.service = service;
            this.targets = targets;
            this.url = url;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            String sectionIdentifier = null;
            // sectionid is only sent when a section exists and its remote id is not blank;
            // otherwise the null value drops the pair.
            if (!(section == null || StringUtil.isBlank(section.tocSection.getRemoteid()))) {
                sectionIdentifier = section.tocSection.getRemoteid();
            }
            String url;
            // Without an item id this is a fresh post with the text under message; with one it
            // shares that item and sends the text under text plus its oid.
            if (oid == null) {
                url = buildApiUrl("/v1/social/compose", account, "message", message, "service", service,
                        "url", this.url, "sectionid", sectionIdentifier, "target", targets);
            } else {
                url = buildApiUrl("/v1/social/shareWithComment", account, "text", message, "service", service,
                        "oid", oid, "url", this.url, "sectionid", sectionIdentifier, "target", targets);
            }
            log.debug("flap.shareWithComment: url=%s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            // On failure each target's reply is scanned. The first one with action
                            // "relogin" and a service name triggers a single showReloginDialog and
                            // stops the scan, for example
                            // {"t1":{"action":"relogin","service":"x"}} gives
                            // showReloginDialog("x", errormessage).
                            Map<String, Object> targetResponses = StringUtil.getMap(result, "targetResponses");
                            boolean showReloginDialog = false;
                            String errormessage = StringUtil.getString(result, "errormessage");
                            if (targetResponses != null) {
                                for (String targetKey : targetResponses.keySet()) {
                                    Map<String, Object> target = StringUtil.getMap(targetResponses, targetKey);
                                    String action = StringUtil.getString(target, "action");
                                    String service = StringUtil.getString(target, "service");
                                    if (service != null && action != null && action.equals("relogin")) {
                                        showReloginDialog = true;
                                        callback.showReloginDialog(service, errormessage);
                                        break;
                                    }
                                }
                            }
                            // onError fires only when no target asked for relogin, so each run
                            // reports exactly one outcome.
                            if (!showReloginDialog) {
                                callback.onError(errormessage);
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches a paged section list from a config-supplied endpoint, with the page key from the
     * caller.
     */
    private final class SectionListsRequest extends FlapRequest {
        String endpoint;
        SectionListCallback callback;
        String pageKey;

        SectionListsRequest(User account) {
            super(account);
        }

        public SectionListsRequest fetch(String endpoint, String pageKey, SectionListCallback callback) {
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            // endpoint has no leading slash of its own, so one is added before buildApiUrl appends
            // the uid segment.
            final String url = buildApiUrl("/" + endpoint, account, "pageKey", pageKey);
            log.debug("flap.lists: url=%s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    SectionListResult result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), SectionListResult.class);
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches the current user's share lists for one configured service, always from the first
     * page since pageKey is null.
     */
    public final class ShareListsRequest extends FlapRequest {
        ConfigService service;
        SectionListCallback callback;
        String pageKey;

        ShareListsRequest(User account) {
            super(account);
        }

        public ShareListsRequest fetch(ConfigService service, SectionListCallback callback) {
            this.service = service;
            this.pageKey = null;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            // service must be non-null; its id is dereferenced when the URL is built.
            final String url = buildApiUrl("/v1/social/getMyShareLists", account, "service", service.id, "pageKey", pageKey);
            log.debug("flap.shareLists: url=%s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    SectionListResult result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), SectionListResult.class);
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Sends a like or unlike for one item, with optional extra query parameters and relogin
     * handling.
     */
    public final class LikeRequest extends FlapRequest {
        final FeedItem item;
        boolean like;
        ReloginCallback callback;
        private Bundle extras;

        public LikeRequest(User account, FeedItem item) {
            super(account);
            this.item = item;
        }

        public LikeRequest likeItem(boolean like, Bundle extras, ReloginCallback callback) {
            this.like = like;
            this.callback = callback;
            this.extras = extras;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            // The boolean chooses the endpoint: like=true posts to /v1/social/like, false to
            // /v1/social/unlike.
            final String type = like ? "like" : "unlike";
            String url = buildApiUrl("/v1/social/" + type, account, "oid", item.getItemActivityId());
            // Extras are appended after buildApiUrl's output with both key and value encoded, so
            // they follow all other parameters.
            if (extras != null) {
                for (String key : extras.keySet()) {
                    url += "&" + WebUtils.urlEncode(key) + "=" + WebUtils.urlEncode(extras.getString(key));
                }
            }
            log.debug("flap.%s: url=%s", type, url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            String errorAction = StringUtil.getString(result, "action");
                            String errormessage = StringUtil.getString(result, "errormessage");
                            if (errormessage != null) {
                                // A relogin action uses the reply's own service field for the
                                // dialog, not the item's service.
                                if (errorAction != null && errorAction.equals("relogin")) {
                                    callback.showReloginDialog(StringUtil.getString(result, "service"), errormessage);
                                } else {
                                    callback.onError(StringUtil.getString(result, "errormessage"));
                                }
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Marks items read or unread; the item ids travel in the POST body rather than the URL.
     */
    public final class MarkReadRequest extends FlapRequest {
        Collection<FeedItem> items;
        String service;
        String sectionId;
        String action;
        ResultCallback<Map<String, Object>> callback;

        public MarkReadRequest(User account) {
            super(account);
        }

        /**
         * service is not set here; on a fresh instance it is null and appendParams leaves it out
         * of the URL.
         */
        public void markUnread(String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.enqueue();
        }

        public void markRead(String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.enqueue();
        }

        @Override
        protected void performRequest() {
            // action, set by markRead or markUnread, selects /v1/social/read or /v1/social/unread,
            // so one of those must run first.
            String url = buildApiUrl("/v1/social/" + action, account, "sectionid", sectionId, "service", service);
            StringBuilder postDataBuilder = new StringBuilder();
            // Builds "oid=a&oid=b" for two items: '&' is added only before the second and later
            // entries.
            if (items != null) {
                for (FeedItem item : items) {
                    if (postDataBuilder.length() > 0) {
                        postDataBuilder.append("&");
                    }
                    postDataBuilder.append("oid=");
                    postDataBuilder.append(WebUtils.urlEncode(item.getId()));
                }
            }
            String postData = postDataBuilder.toString();
            log.debug("flap.%s: url=%s?%s", action, url, postData);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).method("POST", okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), postData.getBytes())).build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            String errormessage = StringUtil.getString(result, "errormessage");
                            callback.onError(errormessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                // Unlike the other requests, an IOException is not logged and only its message,
                // possibly null, is passed on.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Shares an item through its own service and social id; a successful share also records an ad
     * share metric.
     */
    public final class ShareItemRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        final FeedItem item;

        public ShareItemRequest(User account, FeedItem item) {
            super(account);
            this.item = item;
        }

        public ShareItemRequest share(ResultCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            String url = buildApiUrl("/v1/social/share", account, "oid", item.getSocialId(), "service", item.getService());
            log.debug("flap.share: url=%s", url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            // The ad share metric is recorded before onSuccess, and only for items
                            // that carry ad metric values.
                            AdMetricValues adMetricValues = item.getAdMetricValues();
                            if (adMetricValues != null) {
                                AdManager.trackAdView(adMetricValues.share, null, false);
                            }

                            callback.onSuccess(result);
                        } else {
                            String errormessage = StringUtil.getString(result, "errormessage");
                            callback.onError(errormessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Saves an item to the given service with its source URL, title and id.
     */
    public final class SaveItemRequest extends FlapRequest {
        String service;
        FeedItem item;
        ResultCallback<Map<String, Object>> callback;

        public SaveItemRequest(User account) {
            super(account);
        }

        public SaveItemRequest saveItem(String service, FeedItem feedItem, ResultCallback<Map<String, Object>> callback) {
            this.service = service;
            this.item = feedItem;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            // item must be non-null; null fields among url, title and oid simply drop out of the
            // URL.
            String url = buildApiUrl("/v1/social/save", account, "url", item.getSourceURL(), "service", service, "title", item.getTitle(), "oid", item.getId());
            log.debug("flap.save: service=%s url=%s", service, url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));
                if (response.code() != 200) {
                    log.warn("Unexpected response from flap: " + response.message());
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> result = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), Map.class);
                    if (result != null) {
                        boolean success = StringUtil.getBoolean(result, "success", false);
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            String errormessage = StringUtil.getString(result, "errormessage");
                            callback.onError(errormessage);
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Only non-null profile fields reach the URL, so a caller can update a subset of them; the
     * reply goes through UserInfoRequest's handling.
     */
    public final class UpdateProfileRequest extends UserInfoRequest {
        public String realName;
        public String image;
        public String description;
        public String username;

        public UpdateProfileRequest(User account) {
            super(account);
        }

        @Override
        protected final String getUrl() {
            return buildApiUrl("/v1/flipboard/updateAccountProfile", account, "realName", realName, "image", image, "description", description, "username", username);
        }
    }

    /**
     * Username and password login against a configured service, which may supply its own endpoint
     * and username key.
     */
    public final class UsernameLoginRequest extends UserInfoRequest {
        public String username;
        public String password;
        ConfigService service;

        public UsernameLoginRequest(User account, ConfigService service) {
            super(account);
            this.service = service;
        }

        @Override
        protected final String getUrl() {
            String usernameKey = "username";
            if (service.authenticationUserNameKey != null) {
                // Keys are not encoded by appendParams, so the configured key is encoded here
                // before use.
                usernameKey = WebUtils.urlEncode(service.authenticationUserNameKey);
            }
            // A configured endpoint replaces xauthLogin, and in that case no loginService
            // parameter is sent.
            if (service.authenticationEndPoint != null) {
                return buildApiUrl("/" + WebUtils.urlEncode(service.authenticationEndPoint), account, usernameKey, this.username, "password", this.password);
            } else {
                return buildApiUrl("/v1/users/xauthLogin", account, usernameKey, this.username, "password", this.password, "loginService", service.id);
            }
        }
    }

    private final class LoginRequest extends UserInfoRequest {
        String username;
        String password;
        boolean rememberMe;

        LoginRequest(User account) {
            super(account);
        }

        @Override
        protected final String getUrl() {
            // The Boolean rememberMe guards the following pair: true adds
            // forgetCurrentAccount=true, false omits it.
            return buildApiUrl("/v1/flipboard/login", account, "username", username, "password", password, rememberMe, "forgetCurrentAccount", true);
        }
    }

    /**
     * Logs in with a service name and access token, reporting a UserInfo through ResultCallback
     * rather than LoginCallback.
     */
    public final class LoginWithTokenRequest extends FlapRequest {
        private String token;
        private String service;
        private String apiServerUrl;
        ResultCallback<UserInfo> callback;
        private String endpoint;

        LoginWithTokenRequest(User account) {
            super(account);
        }

        public LoginWithTokenRequest login(String service, String token, String endpoint, ResultCallback<UserInfo> callback) {
            log.debug("Attempt login with service \"%s\" with token \"%s\"", service, "***");
            this.service = service;
            this.token = token;
            this.callback = callback;
            // apiServerUrl is reset to null, so the api_server_url pair is left out of the URL.
            this.apiServerUrl = null;
            this.endpoint = endpoint;
            super.enqueue();
            return this;
        }

        @Override
        protected void performRequest() {
            String url = buildApiUrl(endpoint, account, "service", service, "access_token", token, "api_server_url", apiServerUrl);

            // Only the path is logged, so the access token in the query stays out of the log.
            int queryStart = url.indexOf('?');
            log.debug("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", queryStart >= 0 ? url.substring(0, queryStart) : url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));

                if (response.code() != 200) {
                    // The error text is just the numeric status, for example "401".
                    callback.onError(Integer.toString(response.code()));
                } else {
                    UserInfo userInfo = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), UserInfo.class);
                    if (userInfo != null) {
                        // Server experiments are stored before onSuccess, so the callback already
                        // sees them in effect.
                        ExperimentTracker.setServerExperiments(userInfo.experiments);
                        callback.onSuccess(userInfo);
                    }
                }

            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Shared flow for requests that reply with UserInfo: subclasses only supply getUrl, and
     * callback must be set before enqueue.
     */
    public abstract class UserInfoRequest extends FlapRequest {
        public LoginCallback callback;

        UserInfoRequest(User account) {
            super(account);
        }

        protected abstract String getUrl();

        @Override
        protected final void performRequest() {
            // The assert only checks when assertions are enabled; otherwise a null callback fails
            // at the first callback use.
            assert callback != null;
            String url = getUrl();
            int queryStart = url.indexOf('?');
            // Only the path is logged, since these URLs can carry passwords in the query.
            log.debug("flap: %s", queryStart >= 0 ? url.substring(0, queryStart) : url);
            try {
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(flipboard.service.FlipboardManager.getInstance().getNetworkManager().httpClient.newCall(
                        flipboard.io.NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
                ));

                // Status 200 is parsed, 418 means maintenance, and every other code becomes
                // onError with the reason phrase.
                switch (response.code()) {
                    case 200:
                        UserInfo userInfo = JsonHelper.parse(flipboard.service.FlipboardManager.getInstance().getNetworkManager().decodeResponse(response), UserInfo.class);
                        if (userInfo == null) {
                            callback.onError("Unexpected null response from flap");
                        } else if (!userInfo.success) {
                            // A failed login reports the request error code, the login detail
                            // error or -1, and the message or an empty string.
                            callback.onFailure(userInfo.errorcode, userInfo.loginDetails != null ? userInfo.loginDetails.error : -1, userInfo.errormessage != null ? userInfo.errormessage : "");
                        } else {
                            ExperimentTracker.setServerExperiments(userInfo.experiments);
                            // A nested userInfo object is delivered when present; otherwise the
                            // outer parsed object itself is passed to onSuccess.
                            callback.onSuccess(userInfo.userInfo != null ? userInfo.userInfo : userInfo);
                        }
                        break;
                    case 418:
                        // Flap can request client to display maintenance message with a Http 418 status code
                        callback.onMaintenance();
                        // Returning early still runs the finally block below, which clears the
                        // callback.
                        return;
                    default:
                        callback.onError("Unexpected response from flap: " + response.message());
                        break;
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Routes every error into onFailure, so a subclass only implements onSuccess and onFailure.
     */
    public static abstract class LoginCallback implements ResultCallback<UserInfo> {
        public abstract void onFailure(int requestErrorCode, int responseErrorCode, String message);


        @Override
        public final void onError(String error) {
            // final, so plain errors always reach onFailure with request code 1100 and response
            // code -1.
            onFailure(1100, -1, error);
        }

        /**
         * Overridable; by default a maintenance reply becomes the same onFailure shape with a
         * fixed message.
         */
        public void onMaintenance() {
            onFailure(1100, -1, "Down for maintenance");
        }
    }

    /**
     * Requests here call these methods on the io thread that ran performRequest, so UI work has to
     * be moved to the main thread by the implementer.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(String errorMessage);
    }

    public interface CommentaryCallback extends ResultCallback<CommentaryResult> {
    }

    /**
     * For one search run, item or category callbacks arrive first and onSearchDone last; on
     * failure onSearchError replaces onSearchDone.
     */
    public interface SearchCallback {
        void onSearchDone(String query, long requestId);

        void onSearchItem(String query, SearchResultItem result);

        void onSearchCategories(String query, List<SearchResultCategory> result);

        void onSearchCategoriesMore(String query, List<SearchResultCategory> result, String lastPosition);

        void onSearchError(Throwable e, String query, long requestId);
    }

    /**
     * Used for both paged section lists and share lists; onSuccess receives the parsed
     * SectionListResult.
     */
    public interface SectionListCallback extends ResultCallback<SectionListResult> {
    }
}
