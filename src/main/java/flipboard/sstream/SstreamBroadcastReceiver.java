/*
 * Receives a broadcast from a partner app carrying either an OAuth token or a uid and tuuid pair,
 * and brings the current User in line with that identity. With a token, onReceive asks FlapService
 * to convert it into a userid, udid and tuuid tuple and calls syncUser from the success callback.
 * With a bare uid and tuuid it calls syncUser directly, using the manager's own udid. syncUser
 * then adds a service account section when the ids match, pushes the app's ids outward when they
 * differ, or installs the new ids and seeds sections from the category list.
 */
package flipboard.sstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.launch.FirstLaunchHolder;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.Account;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.StringUtil;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SstreamBroadcastReceiver extends BroadcastReceiver {
    /**
     * Shared logger under the "sstream" tag; syncUser uses it for its down-sync debug message.
     */
    public static final FlipLog log = FlipLog.getLogger("sstream");

    /**
     * Overwritten on every broadcast before any branch runs; syncUser reads it later and treats
     * null as meaning the ids came straight from the intent rather than from a token conversion.
     */
    private String oauthToken = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String uid = intent.getStringExtra("uid");
        String tuuid = intent.getStringExtra("tuuid");
        final String serviceName = intent.getStringExtra("logged_in_to_service");
        this.oauthToken = intent.getStringExtra("oauth_token");

        final List<String> categories = new ArrayList<>();
        // Categories are collected only when sync_categories is true; otherwise the list stays
        // empty and syncUser creates no category sections. Lowercasing with Locale.US mirrors the
        // lowercased titles compared in syncUser, so "Tech" and "tech" match.
        if (intent.getBooleanExtra("sync_categories", false)) {
            ArrayList<String> cats = intent.getStringArrayListExtra("news_stream_categories");
            if (cats != null)
                for (String value : cats)
                    categories.add(value.toLowerCase(Locale.US));
        }
        // Only masked forms of the tuuid and the token go into the log line below.
        String maskedTuuid = FlipLog.maskTail(6, tuuid);
        String maskedAuthToken = FlipLog.maskTail(6, oauthToken);
        FlipLog.log(FlipLog.Level.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s", uid, maskedTuuid, serviceName, maskedAuthToken);

        final User user = FlipboardManager.getInstance().getCurrentUser();
        // The token path is taken whenever a token is present, even if uid and tuuid were also
        // sent.
        if (this.oauthToken != null) {
            // If the intent contained a auth token, we need to convert it to user id and session id tuple
            FlipLog.log(FlipLog.Level.DEBUG, "Converting token to userid, session id tuple ...");
            FlapService service = FlipboardManager.getInstance().flapClientCore;
            // A partner app's broadcast finds the app in the background, where only tracked requests go out.
            FlipboardManager.getInstance().getNetworkManager().requestNetwork();
            service.new ConvertTokenRequest(user).convertToken(oauthToken, new FlapService.ResultCallback() {
                @Override
                public final void onSuccess(Object result) {
                    Map<String, Object> map = (Map<String, Object>) result;
                    // Only the keys are logged, the values hold the session tuple
                    FlipLog.MAIN.debug("ConvertToken success %s", map != null ? map.keySet() : null);
                    // The three ids are read from the result map and passed unchanged to syncUser,
                    // together with the user captured when the broadcast arrived.
                    final String uid = StringUtil.getValue(map, "userid");
                    final String udid = StringUtil.getValue(map, "udid");
                    String tuuid = StringUtil.getValue(map, "tuuid");
                    FlipLog.log(FlipLog.Level.DEBUG, "ConvertToken success. Userid is %s", uid);
                    syncUser(user, uid, udid, tuuid, serviceName, categories);
                    FlipboardManager.getInstance().getNetworkManager().releaseNetwork();
                }

                @Override
                public final void onError(String message) {
                    final String errorString = "ConvertToken failure %s";
                    FlipLog.MAIN.error(errorString, message);
                    FlipLog.log(FlipLog.Level.ERROR, errorString, message);
                    FlipboardManager.getInstance().getNetworkManager().releaseNetwork();
                }
            });
        } else if (uid != null && tuuid != null) {
            FlipLog.log(FlipLog.Level.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...");
            String tempUdid = FlipboardManager.getInstance().udid;
            syncUser(user, uid, tempUdid, tuuid, serviceName, categories);
        } else {
            FlipLog.log(FlipLog.Level.ERROR, "no user info found to sync user state");
        }
    }

    /**
     * Branches on whether the current user already has a valid uid: if so, it either adds the
     * service section or pushes the app's own ids outward; if not, it adopts the incoming ids and
     * builds first-run sections.
     */
    final void syncUser(final User user, String uid, String udid, String tuuid, final String serviceName, final List<String> categories) {
        if (user.hasValidUid()) {
            // A matching uid means nothing needs re-identifying, so only the logged-in service's
            // account section is added.
            if (uid != null && user.uid.equals(uid)) {
                // No need to sync, just add the new service and that's it
                addAccountSection(user, serviceName, "sstream_default");
                FlipLog.log(FlipLog.Level.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName);
            } else {
                // Something went wrong, app already have user id but different from the uid from SStream app
                // To get out of this situation, fire the SStream intent to sync the app user id.
                String maskedUid = FlipLog.maskTail(3, uid);
                FlipLog.log(FlipLog.Level.DEBUG, "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s", maskedUid, user.uid,
                        user.uid);
                // On a mismatch the incoming uid is not applied; the app's own uid and tuuid are
                // sent out through syncUserChange instead.
                FlipboardUtils.syncUserChange(user.uid, FlipboardManager.getInstance().tuuid, null, false);
            }
        } else {
            // App does not have uid. Fire the normal user sync logic here
            FlipLog.log(FlipLog.Level.DEBUG, "App does not have userid yet. Setting it up ...");
            // A null token means the ids arrived directly in the intent, so the manager is
            // initialized here; the token path skips this step.
            if (oauthToken == null) {
                // not SStream first run, need to init Flipboard.
                FlipboardManager.getInstance();
                FlipboardManager.ensureInitialized();
            }

            // Put the returned user id and session id tuple into app
            if (uid != null && !(uid.equals("0"))) {
                user.setUid(uid);
                FlipboardManager.getInstance().setCurrentUser(user);
                // The tuuid and udid are written both to the uid-prefs preferences and to the
                // manager through setTuuid and setUDID, each tagged "Sstream".
                FlipboardManager.getInstance().appContext.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)
                        .edit().putString("tuuid", tuuid)
                        .putString("udid", udid).apply();
                FlipboardManager.getInstance().setTuuid("Sstream", tuuid);
                FlipboardManager.getInstance().setUDID("Sstream", udid);

                // The service section waits for SYNC_SUCCEEDED, so it is added after the down sync
                // completes rather than before.
                user.addObserver(new Observer<User, User.UserEventType, Object>() {
                    @Override
                    public final void onEvent(User observed, User.UserEventType eventType, Object arg) {
                        if (eventType == User.UserEventType.SYNC_SUCCEEDED) {
                            FlipLog.log(FlipLog.Level.DEBUG, "App down sync succeeded");

                            // Once the sync succeeds, add the service from SStream and then we are done :)
                            addAccountSection(user, serviceName, "sstream_default");
                        }
                    }
                });
                log.debug("SstreamBroadcastReceiver: Down sync");
            }

            // We have user ids now, we can start magazine creation here
            if (categories != null && categories.size() > 0) {
                ConfigFirstLaunch configFirstLaunch = FirstLaunchHolder.loadFirstLaunch();
                if (configFirstLaunch != null) {
                    // Auto create magazines according to the categories set in SStream app
                    int createdCount = 0;
                    if (!categories.isEmpty()) {
                        // Each first-launch section whose lowercased title appears in the category
                        // list is added to the user, marked ended and counted.
                        for (FirstRunSection section : configFirstLaunch.SectionsToChooseFrom) {
                            if (categories.contains(section.title.toLowerCase(Locale.US))) {
                                Section createdSection = new Section(section, section.title);
                                user.addSection(createdSection, true, true, "sstream_default", null);
                                createdSection.ended = true;
                                createdCount += 1;
                            }
                        }
                        // For example, three or more matches return at once; a single match calls
                        // addSectionFromLaunch with createdCount 1 alongside the launch config.
                        if (createdCount >= 3) {
                            return;
                        } else {
                            user.addSectionFromLaunch(configFirstLaunch, createdCount, "sstream_default");
                            return;
                        }
                    }
                    user.addSectionFromLaunch(configFirstLaunch, createdCount, "sstream_default");
                }
            }
        }
    }

    /**
     * Refreshes the user's accounts with fetchAccount, then adds a section built from the named
     * service's account; a null serviceName does nothing.
     */
    final void addAccountSection(final User user, final String serviceName, final String source) {
        if (serviceName != null) {
            user.fetchAccount(new FlapService.ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The account is looked up only after fetchAccount succeeds, so a service with
                    // no account yields no section, and a fetch error adds nothing and is not
                    // retried.
                    Account account = user.getAccountForService(serviceName);
                    if (account != null) {
                        Section section = new Section(account);
                        section.ended = true;
                        user.addSection(section, true, true, source, null);
                    }
                }

                @Override
                public void onError(String message) {
                    // ignore
                }
            });
        }
    }
}
