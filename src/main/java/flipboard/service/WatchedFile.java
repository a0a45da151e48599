/*
 * Keeps a local cached copy of one remote file, either one of the named static API files or an
 * http URL, and tells registered listeners when its bytes can be read. The cache file name is a
 * hash of a tag built in initialize. fetch decides from network state, readiness and cache age
 * whether to download, sending conditional headers. handleResponse writes the body and stores ETag
 * and Last-Modified in shared preferences. A successful fetch calls notifyListeners and then
 * markReady; failures schedule a single retry on the shared timer. The ready flag, guarded by this
 * object's monitor, lets awaitReady block until the file is usable.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import rx.Observable;
import rx.functions.Func1;

import flipboard.toolbox.ToolboxExtensionsKt;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.rx.EventSubject;
import flipboard.util.FlipLog;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import retrofit2.Response;

public final class WatchedFile {
    /**
     * Membership in this list alone decides whether a path counts as a static API file; any other
     * path must be an http URL.
     */
    public static final List<String> STATIC_FILE_NAMES = Arrays.asList(
            "contentGuide.json", "services.json", "config.json", "dynamicStrings.json", "trendingSearches.json",
            "externalLibraryFeeds.json", "apiClients.json", "firstLaunchFeedDirect.json"
    );
    /**
     * Built from FlipboardManager during class initialization, so that manager must exist before
     * this class is first used.
     */
    static final FlipLog LOG = FlipboardManager.getInstance().logger;

    /**
     * The locale name the static files and the API use: Chinese locales map to a script tag, all
     * others fall back to the bare language. (FlapService hands its callers on to this.)
     */
    public static String normalizeLocale(String language, String localeString) {
        // Examples: "zh_TW" and "zh_HK" give "zh-Hant", any other "zh" locale such as "zh_CN"
        // gives "zh-Hans", and "en_US" with language "en" gives "en".
        if (localeString.startsWith("zh")) {
            localeString = localeString.equals("zh_TW") || localeString.equals("zh_HK") ? "zh-Hant" : "zh-Hans";
        } else {
            localeString = language;
        }
        return localeString;
    }

    /**
     * Whether the name is one of the static files the API serves.
     */
    public static boolean isStaticFileName(String fileName) {
        return STATIC_FILE_NAMES.contains(fileName);
    }
    /**
     * Files with a copy in the app assets. These are ready from construction, and readBytes falls
     * back to the asset until a download exists.
     */
    static final Map<String, String> BUNDLED_PATHS = new ArrayMap<>();

    static {
        BUNDLED_PATHS.put("config.json", "config/config.json");
        BUNDLED_PATHS.put("dynamicStrings.json", "config/dynamicStrings.json");
        BUNDLED_PATHS.put("services.json", "config/services.json");
    }

    /**
     * Lets one fetch run while the network manager reports background state; fetch clears it at
     * its end whatever the outcome.
     */
    public boolean refreshRequested;
    final String remotePath;
    boolean isFlapStatic;
    public boolean ready;
    /**
     * Emits this object from markReady, after the listeners have been called.
     */
    public EventSubject<WatchedFile> observers = new EventSubject<>();
    final List<Listener> listeners = new ArrayList<>();
    /**
     * At most one retry is pending: scheduleRefresh skips while this is set, and the task clears
     * it after its fetch.
     */
    TimerTask refreshTask;
    private File cacheFile;

    WatchedFile(String remotePath) {
        this.remotePath = remotePath;
        initialize();
    }

    /**
     * Also rerun by reload, so the cache file follows the current locale, preferences and client
     * version. For a static file the tag is, for example, "config.json-en-en_US-" followed by the
     * client version, so each locale and version gets its own cache file. For a URL the tag is the
     * URL itself.
     */
    private void initialize() {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();

        String tag = remotePath;
        isFlapStatic = isStaticFileName(remotePath);
        if (isFlapStatic) {
            if (!isStaticFileName(remotePath)) {
                throw new IllegalArgumentException("flap static files must be one of Flap." + STATIC_FILE_NAMES);
            }
            SharedPreferences prefs = FlipboardManager.getPreferences();
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String localeString = locale.toString();
            String normalizedLocale = normalizeLocale(language, localeString);
            // The content guide can use a language chosen in preferences instead of the device
            // locale, so both locale parts of its tag come from there when set.
            if (remotePath.equals("contentGuide.json")) {
                normalizedLocale = prefs.getString("content_guide_language", normalizedLocale);
                localeString = prefs.getString("content_guide_locale", localeString);
            }
            tag = remotePath + '-' + normalizedLocale + '-' + localeString + '-' + FlipboardManager.getInstance().getFlapClient().getVersion();
        } else if (!tag.startsWith("http")) {
            throw new IllegalArgumentException("Remote watched files must be either static flap files or valid urls. " +
                    "This is neither: " + tag);
        }
        cacheFile = new File(flipboardManager.sharedDirectory.get(), StringUtil.hash(tag) + "_1");
        // Ready at once if an earlier download exists or a bundled asset can stand in, so
        // awaitReady returns without waiting for the network.
        setReady(cacheFile.exists() || BUNDLED_PATHS.containsKey(remotePath));
    }

    public File getCacheFile() {
        return cacheFile;
    }

    /**
     * Adding the same listener twice keeps one entry. If the file is already ready, the listener
     * gets the current bytes at once with fetched false, or an error message when none can be
     * read. An IOException from its onData drops the cached copy and schedules a refetch.
     */
    final void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (ready) {
            try {
                byte[] bytes = readBytes();
                if (bytes != null) {
                    setReady(true);
                    listener.onData(remotePath, bytes, false);
                } else {
                    listener.onLoadError("missing local file for: " + remotePath);
                }
            } catch (IOException e) {
                discardLocalCopy(e);
            }
        }
    }

    public final void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Recomputes the tag and cache file first, then fetches and notifies listeners even if nothing
     * new is downloaded.
     */
    public final void reload() {
        initialize();
        fetch(true);
    }

    /**
     * Clearing ready makes fetch download whenever the network allows, because only a ready file
     * can be skipped as fresh.
     */
    public final void invalidate() {
        setReady(false);
        fetch(true);
    }

    public final void requestRefresh() {
        refreshRequested = true;
    }

    public final void refreshIfNeeded() {
        // Passes false, so a fetch skipped as unnecessary notifies no one.
        fetch(false);
    }

    /**
     * Waits at most 20 seconds in total. elapsed is recomputed after every wake, so an early or
     * unrelated notify only shortens the rest of the wait; a wake at 7000 ms waits again for 13000
     * ms. On timeout it returns quietly, so callers must check ready themselves.
     */
    public final synchronized void awaitReady() throws InterruptedException {
        long start = System.currentTimeMillis();
        long elapsed = 0;
        while (elapsed < 20000 && !ready) {
            wait(20000 - elapsed);
            elapsed = System.currentTimeMillis() - start;
        }
    }

    /**
     * Notifies only on an actual change, which wakes awaitReady. It holds the same monitor that
     * awaitReady waits on.
     */
    private synchronized void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    /**
     * Skips the network when it is disabled, when the app is in the background without a requested
     * refresh, or when the file is ready and younger than the refetch interval. Listeners hear of
     * a skip only when notifyReady is true.
     */
    public final void fetch(final boolean notifyReady) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        boolean networkAvailable = FlipboardManager.getInstance().getNetworkManager().isEnabled();
        boolean networkBlocked = FlipboardManager.getInstance().getNetworkManager().isBackground() && !refreshRequested;
        long interval = flipboardManager.getRefetchInterval();
        // On-demand mobile data stretches the interval to at least one day (86400000 ms).
        if (FlipboardManager.getInstance().getNetworkManager().isOndemandMobile()) {
            interval = Math.max(interval, 86400000L);
        }
        // A missing cache file reports lastModified 0, so it always counts as out of date.
        boolean outOfDate = System.currentTimeMillis() - cacheFile.lastModified() >= interval;
        if (!networkAvailable || networkBlocked || (ready && !outOfDate)) {
            if (notifyReady) {
                LOG.debug("not fetching %s: ready=%s", remotePath, ready, true);
                notifyListeners(false);
                markReady();
            }
        } else {
            boolean valid = true;
            if (isFlapStatic) {
                if (!STATIC_FILE_NAMES.contains(remotePath)) {
                    LOG.error("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON");
                    valid = false;
                }
            } else if (!remotePath.startsWith("http")) {
                LOG.error("Remote watched files must be either static flap files or valid urls. " +
                        "This is neither: " + remotePath);
                valid = false;
            }
            if (!valid) {
                throw new IllegalArgumentException("Illegal static file: " + remotePath);
            }
            // Both values are null unless a cache file exists; see getCacheHeaders.
            Pair<String, String> headers = getCacheHeaders();
            String eTag = headers.first, lastModified = headers.second;

            if (isFlapStatic) {
                // handleResponse runs inside map, so an Error it throws reaches onError below.
                Observable<Boolean> fetch = FlipboardManager.getInstance().getFlapClient().fetchStaticFile(remotePath, eTag, lastModified).map(new Func1<Response<ResponseBody>, Boolean>() {
                    @Override
                    public Boolean call(Response<ResponseBody> response) {
                        return handleResponse(response.code(), response.body(), response.headers(), WatchedFile.this);
                    }
                });
                fetch.subscribe(new ErrorLoggingSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean downloaded) {
                        LOG.info("%s: ready", remotePath);
                        notifyListeners(true);
                        markReady();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A service-down failure goes to every listener's onFailure and is retried
                        // in one minute. Other failures retry in one minute when an older copy is
                        // ready, otherwise in five seconds.
                        if (e instanceof ServiceDownException) {
                            for (Listener listener : listeners) {
                                listener.onFailure(e.getMessage());
                            }
                            scheduleRefresh(60000L);
                        } else {
                            LOG.debug("failed to load %s: %s", remotePath, e.getMessage());
                            scheduleRefresh(ready ? 60000L : 5000L);
                        }
                    }
                });
            } else { // This is a remote URL.
                FlapNetworkService flapClient = FlipboardManager.getInstance().getFlapClient();
                final String filePath = remotePath;
                Request.Builder requestBuilder = new Request.Builder();
                if (eTag != null) {
                    requestBuilder.addHeader("If-None-Match", eTag);
                }
                if (lastModified != null) {
                    requestBuilder.addHeader("If-Modified-Since", lastModified);
                }
                requestBuilder.url(filePath);
                // A derived client is built so the common-params interceptor applies to this
                // request without changing the shared client.
                OkHttpClient.Builder clientBuilder = FlipboardManager.getInstance().getNetworkManager().httpClient.newBuilder();
                clientBuilder.interceptors().add(flapClient.getCommonParamsInterceptor());
                // The blocking call runs inside map on the IO scheduler. Its IOException is
                // wrapped because Func1 cannot throw checked exceptions, and it arrives at
                // onError.
                Observable<okhttp3.Response> responses = ToolboxExtensionsKt.subscribeOnIo(Observable.just(clientBuilder.build().newCall(requestBuilder.build())))
                        .map(new Func1<Call, okhttp3.Response>() {
                            @Override
                            public okhttp3.Response call(Call call) {
                                try {
                                    return call.execute();
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                Observable<Boolean> fetch = responses.map(new Func1<okhttp3.Response, Boolean>() {
                    @Override
                    public Boolean call(okhttp3.Response response) {
                        return handleResponse(response.code(), response.body(), response.headers(), WatchedFile.this);
                    }
                });

                fetch.subscribe(new ErrorLoggingSubscriber<Boolean>() {

                    @Override
                    public void onNext(Boolean downloaded) {
                        LOG.info("%s: ready", remotePath);
                        notifyListeners(true);
                        markReady();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.debug("failed to load %s: %s", remotePath, e.getMessage());
                        scheduleRefresh(ready ? 60000L : 5000L);
                    }
                });
            }
        }

        // Cleared after either branch, so a requested refresh covers exactly one fetch call.
        refreshRequested = false;
    }

    /**
     * Prefers the downloaded cache file over the bundled asset, and returns null when neither
     * exists or reading fails. The buffer is sized from available() and filled with readFully, and
     * the stream is closed even if the read throws.
     */
    public final byte[] readBytes() {
        byte[] bytes = null;
        try {
            InputStream inputStream = null;
            if (cacheFile.exists()) {
                LOG.debug("Reading from downloaded version for " + remotePath);
                inputStream = new FileInputStream(cacheFile);
            } else if (BUNDLED_PATHS.containsKey(remotePath)) {
                LOG.debug("Reading bundled version for " + remotePath);
                inputStream = FlipboardManager.getInstance().getAssets().open(BUNDLED_PATHS.get(remotePath));
            }

            if (inputStream != null) {
                bytes = new byte[inputStream.available()];
                try {
                    new DataInputStream(inputStream).readFully(bytes);
                } finally {
                    inputStream.close();
                }
            } else {
                LOG.error("failed to load %s", remotePath);
            }
        } catch (IOException e) {
            bytes = null;
            LOG.error("failed to load %s", remotePath);
        }
        return bytes;
    }

    /**
     * Sets ready before emitting, so subscribers to the observable see a ready file.
     */
    final void markReady() {
        setReady(true);
        observers.emit(this);
    }

    /**
     * Reads the bytes once and hands the same array to every listener, or a load error to each
     * when they are null. Iterating from the end lets a listener remove itself during its callback
     * without making the loop skip another. An IOException from onData stops the loop, deletes the
     * cache and schedules a refetch.
     */
    final void notifyListeners(boolean fetched) {
        byte[] data = readBytes();
        String errorMsg = data == null ? "failed to load file: " + remotePath : null;

        try {
            setReady(true);
            for (int i = listeners.size(); i-- > 0; ) {
                Listener listener = listeners.get(i);
                if (errorMsg != null) {
                    listener.onLoadError(errorMsg);
                } else {
                    listener.onData(remotePath, data, fetched);
                }
            }
        } catch (IOException e) {
            discardLocalCopy(e);
        }
    }

    /**
     * No timer is started in the background or while another retry is pending. The task runs
     * fetch(false) and then clears refreshTask under the same lock that guards scheduling.
     */
    final synchronized void scheduleRefresh(long delay) {
        if (!FlipboardManager.getInstance().getNetworkManager().isBackground() && refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    fetch(false);
                    synchronized (WatchedFile.this) {
                        refreshTask = null;
                    }
                }
            };
            FlipboardManager.getInstance().sharedTimer.schedule(refreshTask, delay);
        }
    }

    /**
     * Marks the file not ready, deletes it and retries after two seconds. With the file gone, that
     * retry sends no conditional headers and so downloads a full copy.
     */
    private void discardLocalCopy(IOException e) {
        FlipLog.MAIN.error("Removing local copy of remote %s: exception=%E", remotePath, e);
        setReady(false);
        cacheFile.delete();
        scheduleRefresh(2000L);
    }

    public final Observable<WatchedFile> getObservable() {
        return observers.observe();
    }

    private String etagKey() {
        return "ETag-" + this.remotePath;
    }

    private String lastModifiedKey() {
        return "LastModified-" + this.remotePath;
    }

    /**
     * Returns the stored ETag and Last-Modified only when a cache file exists, so a server cannot
     * answer 304 for content that is no longer on disk.
     */
    public final Pair<String, String> getCacheHeaders() {
        String etag = null;
        String lastModified = null;
        String eTagKey = etagKey(), lastModifiedKey = lastModifiedKey();
        if (cacheFile.exists()) {
            SharedPreferences prefs = FlipboardManager.getPreferences();
            etag = prefs.getString(eTagKey, null);
            lastModified = prefs.getString(lastModifiedKey, null);
        }
        return new Pair<>(etag, lastModified);
    }

    /**
     * A 304 only touches the cache file's modification time, which restarts the age check in
     * fetch. A 200 with a body is written to a ".new" file and then renamed over the old copy, and
     * the validators are saved or removed to match this response. A 418 or any other code throws
     * an Error. Returns true only for a stored 200, and always closes the body.
     */
    public static boolean handleResponse(int responseCode, ResponseBody body, Headers headers, WatchedFile watchedFile) {
        File destFile = watchedFile.cacheFile;
        File tempFile = new File(destFile.toString() + ".new");
        boolean downloaded = false;
        try {
            if (responseCode == 304) {
                destFile.setLastModified(System.currentTimeMillis());
            } else {
                if (responseCode == 418) { // the service is down for maintenance
                    // The maintenance reason from the response header becomes the Error message,
                    // with a fixed message when the header is absent.
                    String reason = headers.get("X-Flipboard-Reason");
                    if (reason == null) {
                        reason = "service down for maintenance";
                    }
                    throw new Error(reason);
                } else if (responseCode == 200 && body != null) {
                    Sink destBody = Okio.sink(tempFile);
                    try {
                        body.source().readAll(destBody);
                    } finally {
                        destBody.close();
                    }

                    // The old copy is deleted only after the new body has been fully written, so a
                    // failed write leaves it in place.
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    if (!tempFile.renameTo(destFile)) {
                        throw new Error("couldn't rename " + tempFile + " to " + destFile);
                    }
                    // Stored under keys built from remotePath, so each watched file keeps its own
                    // validators.
                    SharedPreferences.Editor prefs = FlipboardManager.getPreferences().edit();
                    String lastModified = headers.get("Last-Modified");
                    if (lastModified != null) {
                        prefs.putString(watchedFile.lastModifiedKey(), lastModified);
                    } else {
                        prefs.remove(watchedFile.lastModifiedKey());
                    }
                    String eTag = headers.get("Etag");
                    if (eTag != null) {
                        prefs.putString(watchedFile.etagKey(), eTag);
                    } else {
                        prefs.remove(watchedFile.etagKey());
                    }
                    prefs.apply();

                    downloaded = true;
                } else {
                    String description = "unexpected http response";
                    if (body != null) {
                        description += ": " + body.toString();
                    }
                    throw new Error(description);
                }
            }
        } catch (IOException e) {
            // An IOException is only printed and the method returns false, which the fetch
            // subscribers still treat as ready.
            e.printStackTrace();
        } finally {
            if (body != null) {
                body.close();
            }
        }

        return downloaded;
    }

    /**
     * Callbacks for a watched file. onData may throw IOException, and both addListener and
     * notifyListeners then discard the cached copy. onFailure is called only for service-down
     * errors on static files.
     */
    public interface Listener {
        void onLoadError(String errorMessage);

        void onData(String file, byte[] data, boolean fetched) throws IOException;

        void onFailure(String message);
    }
}
