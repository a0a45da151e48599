/*
 * Tracks a visible app session by counting activity starts and stops from the Android lifecycle
 * callbacks. The first counted start while no session is open begins a session, and the stop that
 * brings the two counts level ends it. Both counted callbacks post their work to the runner from
 * RunnerProvider and share static counters, the SupportSession and its settings, and a
 * configuration-change flag. At session start the code refreshes review and config state, retries
 * failed calls when online, reports events and sends stored error logs. At session end it resets
 * the retry counts of stored failed calls.
 */
package com.helpshift.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.helpshift.errors.ErrorReporter;
import com.helpshift.i.info.InstallInfo;
import com.helpshift.support.storage.config.SettingsMap;
import com.helpshift.util.DateUtils;
import com.helpshift.util.HSFormat;
import com.helpshift.util.HSLogger;
import com.helpshift.threading.RunnerProvider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* package */@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private LifecycleTracker() {}

    /**
     * These counts skip starts and stops caused by configuration changes and are never reset here,
     * so a session ends whenever they become equal again; for example, starts 3 and stops 2, then
     * one more stop gives 3/3 and the session ends.
     */
    private static int startedCount = 0;
    private static int stoppedCount = 0;
    /**
     * True from the first counted start until the counts match; it gates the once-per-session work
     * in onActivityStarted.
     */
    private static boolean sessionStarted = false;

    private static LifecycleTracker instance = null;
    /**
     * Created lazily on the first counted start from the application context; onActivityStopped
     * uses it and its settings, so it relies on a start having run first.
     */
    private static SupportSession manager = null;

    private static ConversationConfig settings = null;

    /**
     * Set by a stop caused by a configuration change so that the restart of the recreated activity
     * is neither counted nor treated as a new session; for a rotation the stop sets it, the start
     * is skipped, and the counts stay at 1/0.
     */
    private static boolean changingConfig = false;

    /**
     * Lazily creates one tracker instance; the state it works on is all static.
     */
    public static LifecycleTracker getInstance() {
        if (instance == null)
            instance = new LifecycleTracker();
        return instance;
    }

    public static boolean isSessionStarted() {
        return sessionStarted;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {

        // The application context is used because the work below runs later on the runner, after
        // this activity may be gone.
        final Context context = activity.getApplicationContext();
        RunnerProvider.RunnerHolder.get().post(new Runnable() {
            @Override
            public final void run() {

                // Starts that follow a configuration-change stop skip all counting and session
                // work; changingConfig is cleared at the end either way.
                if (!changingConfig) {
                    if (manager == null) {
                        manager = new SupportSession(context);
                        settings = manager.settings;
                    }

                    startedCount++;
                    if (!sessionStarted) {

                        // Session-start work runs only when no session is open; the review counter
                        // is updated before the prompt decision is made.
                        manager.updateReviewCounter();

                        if (manager.shouldShowReviewPrompt()) {
                            Intent intent = new Intent(context, HSReview.class);
                            // Starting an activity from the application context rather than from
                            // an activity requires FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }

                        try {
                            // Both handlers are created without a looper argument, so they bind to
                            // the looper of the thread running this runnable; the first receives
                            // the fetched config as a JSONObject in msg.obj, writes it to
                            // SettingsMap, and then copies a non-empty SDK language into the
                            // settings.
                            manager.fetchConfig(new Handler() {
                                // Applies the fetched config
                                @Override
                                public void handleMessage(Message msg) {
                                    // Update the app local store with the returned config
                                    SettingsMap.update((JSONObject) msg.obj);

                                    String sdkLanguage = manager.getSdkLanguage();
                                    if (!TextUtils.isEmpty(sdkLanguage))
                                        settings.setSdkLanguage(sdkLanguage);
                                }
                            }, new Handler());
                        } catch (JSONException e) {
                            HSLogger.logError("HelpShiftDebug", "Error fetching config", e,  null);
                        }

                        // Connectivity is read once and used both to decide on retries and to gate
                        // the error-log upload below.
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());

                        // Retry failed API calls
                        if (isConnected) {
                            // Retry on a background thread with its own looper
                            Thread retryApiCallThread = new Thread(new Runnable() {

                                @Override
                                public final void run() {
                                    // prepare gives this thread a looper for handlers created
                                    // during the retries. quitSafely lets loop deliver what is
                                    // already due, then return, so the thread ends.
                                    Looper.prepare();
                                    // Failed calls are retried before pending requests.
                                    manager.retryFailedApis();
                                    manager.retryPendingRequests();
                                    Looper.myLooper().quitSafely();

                                    Looper.loop();
                                }
                            }, "RetryFailedApisThread");
                            retryApiCallThread.start();
                        }

                        manager.reportSessionConversion();

                        // Report app start event
                        JSONArray eventArray = new JSONArray();
                        JSONObject eventOne = new JSONObject();
                        try {
                            // The timestamp is in seconds with a fractional part; for example,
                            // 1500 ms becomes 1.5 before formatting. A JSON error only drops this
                            // event, and the array is still reported, empty in that case.
                            eventOne.put("ts", HSFormat.timestampFormat.format(System.currentTimeMillis() / 1000.0));
                            eventOne.put("t", "a");
                            eventArray.put(eventOne);
                        } catch (JSONException e) {
                            HSLogger.logError("Helpshift_ApiData", "Error reporting app start event",e, null);
                        }

                        manager.reportEvents(eventArray);

                        synchronized (this) {
                            if (isConnected && (ErrorReporter.enabled)) {
                                // The stored time defaults to 0 when never set, so the first check
                                // passes as soon as errors exist; now is the device time adjusted
                                // by the server delta, and 86400000 ms is 24 hours.
                                long lastErrorReportedTime = Long.valueOf(settings.preferences.getLong("lastErrorReportedTime", 0));
                                long now = DateUtils.getAdjustedTime(settings.getServerTimeDelta());
                                if (now - lastErrorReportedTime > 86400000L && HSLogger.getErrorCount() > 0) {
                                    // Send error logs at most once a day to avoid flooding requests in crash loops.
                                    List<InstallInfo> errors = null;
                                    // With no log storage, errors stays null and nothing is sent.
                                    if (null == HSLogger.getLogStorage()) {
                                        errors = null;
                                    } else {
                                        errors = HSLogger.logStorage.getAll();
                                    }
                                    if (errors != null && !errors.isEmpty()) {
                                        // Update last error reported time
                                        settings.setLastErrorReportedTime(now);
                                        manager.sendCrashLogs(errors);
                                    }
                                }
                            }
                        }
                    }

                    // Marks the session open after the once-per-session work, so later starts in
                    // the same session only increment startedCount.
                    sessionStarted = true;
                }

                changingConfig = false;
            }
        });
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {

        // isChangingConfigurations is read now, on the callback thread, because the posted
        // runnable runs later; a null activity counts as a real stop.
        final boolean changing = (activity != null && activity.isChangingConfigurations());

        RunnerProvider.RunnerHolder.get().post(new Runnable() {
            @Override
            public final void run() {

                // The flag is stored for the next start, and a configuration-change stop is not
                // counted.
                changingConfig = changing;
                if (!changingConfig) {
                    stoppedCount++;

                    // When every started activity has stopped, the user has left the app.
                    if (startedCount == stoppedCount) {

                        // Closing the session lets the next counted start run the session-start
                        // work again.
                        sessionStarted = false;
                        try {
                            // Reset the retry count of the stored failed api calls
                            String sdkLanguage = manager.getSdkLanguage();
                            // Failed calls are stored per SDK language. Each non-null entry gets
                            // retryCount 0, and the list is written back only when it was
                            // non-empty. A JSONException abandons the reset and leaves the stored
                            // list unchanged.
                            JSONArray failedCalls = settings.getFailedApiCalls(sdkLanguage);
                            JSONArray resetCalls = new JSONArray();

                            if (failedCalls != null && failedCalls.length() != 0) {
                                for (int i = 0; i < failedCalls.length(); i++) {
                                    JSONObject call = failedCalls.getJSONObject(i);
                                    if (call != null) {
                                        call.put("retryCount", 0);
                                        resetCalls.put(call);
                                    }
                                }
                                settings.setFailedApiCalls(resetCalls, sdkLanguage);
                            }
                        } catch (JSONException e) { }
                    }
                }
            }
        });
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
