/*
 * Manages this app's GCM registration for a user and keeps the Flipboard server's record of the
 * token in step with it. process() registers or unregisters depending on shouldNotify(user): an
 * existing token is sent to the server, while a missing one starts an asynchronous GCM
 * registration. The result of that registration reaches FlipboardGCMIntentService.onRegistered,
 * which calls registerTokenOnServer through getInstance. dismiss() removes the token from the
 * server for a departing user. GCMRegistrar's registered-on-server flag is the shared state: it is
 * set only when a server call succeeds for the still-current token, and it is cleared before each
 * server unregistration.
 */
package flipboard.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gcm.GCMRegistrar;

import flipboard.model.ConfigSetting;
import flipboard.model.FlapObjectResult;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.PushNotificationHandler;
import flipboard.service.User;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.FlipLog;
import flipboard.toolbox.ScreenUtil;
import rx.schedulers.Schedulers;

public final class GcmPushHandler extends PushNotificationHandler {
    /**
     * Cached token, filled lazily by getRegistrationId and not cleared anywhere in this class.
     */
    private String registrationId = null;

    public GcmPushHandler(Context context) {
        super(context);
    }

    @Override
    public final void process(User user) {
        // An empty value means the device has no GCM registration yet.
        String newRegistrationId = getRegistrationId();

        if (shouldNotify(user)) {
            // With a token present, the server is told about it for this user, which also covers
            // switching users on one device.
            if (!TextUtils.isEmpty(newRegistrationId)) { // have registration ID already
                log.info("switching registration id on server to new user [%s]: %s", user, newRegistrationId);
                registerTokenOnServer(newRegistrationId, user);
            } else { // no registration ID yet
                ConfigSetting setting = ConfigAccess.getConfigSetting();
                if (shouldNotify(user)) { // should register
                    try {
                        // The device and manifest checks throw when GCM can't be used here; either
                        // failure logs and stops without registering.
                        GCMRegistrar.checkDevice(this.context);
                    } catch (UnsupportedOperationException e) {
                        FlipLog.MAIN.warnThrowable(e);
                        return;
                    }

                    try {
                        GCMRegistrar.checkManifest(this.context);
                    } catch (IllegalStateException e) {
                        // not supported
                        FlipLog.MAIN.warnThrowable(e);
                        return;
                    }
                    // start registering...
                    if (!ScreenUtil.hasPermission(this.context, "com.google.android.c2dm.permission.RECEIVE")) {
                        FlipLog.MAIN.warn("GCM not supported. Device does not have GCM receive permission");
                    } else if (TextUtils.isEmpty(newRegistrationId)) {
                        log.error("registering");
                        Context context = this.context;
                        String[] senderIds = {setting.GoogleNotificationSenderID};
                        // The backoff is reset before the registration request, which carries the
                        // sender ID from config.
                        GCMRegistrar.resetBackoff(context);
                        GCMRegistrar.internalRegister(context, senderIds);
                        // it’s asynchronous. Later, onRegistered() will be called with the ID.
                    } else {
                        log.error("already registered %s", newRegistrationId);
                        boolean isRegisteredOnServer = GCMRegistrar.isRegisteredOnServer(this.context);
                        if (!isRegisteredOnServer) {
                            log.error("finish registering on server: %s", user);
                            registerTokenOnServer(newRegistrationId, user);
                        }
                    }
                }
            }
        } else { // shouldn't register
            // When notifications are off for the user, an existing token is unregistered from GCM
            // only if the device and manifest checks pass. It is removed from the server only if
            // the flag says it was registered there.
            if (!TextUtils.isEmpty(newRegistrationId)) { // have registration ID already
                if (isGcmSupported()) {
                    log.error("unregistering: %s", newRegistrationId);
                    GCMRegistrar.unregister(context);
                    // Later, onUnregistered() will be called
                }

                if (GCMRegistrar.isRegisteredOnServer(this.context)) {
                    unregisterFromServer(newRegistrationId, user);
                }
            }
        }
    }

    @Override
    public final void dismiss(User user) {
        String newRegistrationId = getRegistrationId();
        // Acts only when the user would get notifications and a token exists, mirroring the
        // register path in process.
        if (shouldNotify(user) && !TextUtils.isEmpty(newRegistrationId)) {
            log.info("switching registration id on server from old user [%s]: %s", user, newRegistrationId);
            unregisterFromServer(newRegistrationId, user);
        }
    }

    @Override
    public final void cancel() {
        // nothing here
    }

    @Override
    public final boolean isSupported(Context context) {
        // Support is reported from GCMRegistrar's registered-on-server flag for the given context.
        return GCMRegistrar.isRegisteredOnServer(context);
    }

	static GcmPushHandler getInstance() {
        // Returns null when the manager's handler is some other PushNotificationHandler, so
        // callers must null-check the result.
        PushNotificationHandler gcmHandler = FlipboardManager.getInstance().gcmManager;
        if (gcmHandler instanceof GcmPushHandler) {
            return (GcmPushHandler) gcmHandler;
        }
        log.debug("GCMPushServiceManager not available");
        return null;
    }

	private String getRegistrationId() {
		// Only a non-empty token is kept; an empty result is re-read from GCMRegistrar on the next
		// call.
		if (TextUtils.isEmpty(registrationId)) {
            registrationId = GCMRegistrar.getRegistrationId(context);
        }
		return registrationId;
	}
	
	private boolean isGcmSupported() {
		// Returns false if either check throws, and true only when both pass.
		boolean isSupported = false;
		try {
			GCMRegistrar.checkDevice(context);
		} catch (UnsupportedOperationException e) {
			return isSupported;
		}

		try {
			GCMRegistrar.checkManifest(context);
			isSupported = true;
		} catch (IllegalStateException e) {
			// not supported
		}
		return isSupported;
	}

    final void registerTokenOnServer(final String token, final User user) {
        if (shouldNotify(user)) {
            ConfigSetting setting = ConfigAccess.getConfigSetting();
            // The config interval is in seconds; for example, 86400 becomes 86,400,000 ms. Zero or
            // a negative value falls back to seven days, which is 604,800,000 ms.
            if (setting.NotificationIdRefreshOnServerInterval > 0) {
                GCMRegistrar.setRegisterOnServerLifespan(context, setting.NotificationIdRefreshOnServerInterval * 1000L);
            } else {
                GCMRegistrar.setRegisterOnServerLifespan(context, DateUtils.DAY_IN_MILLIS * 7); // one week
            }

            // register on flipboard server
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            // The request runs on the io scheduler and is tracked by the network manager under
            // "register gcm token".
            flipboardManager.getFlapClient().getClient().registerNotificationToken(token)
                    .subscribeOn(Schedulers.io())
                    .compose(flipboardManager.getNetworkManager().<FlapObjectResult>trackRequest("register gcm token"))
                    .subscribe(new EmptyObserver<FlapObjectResult>() {
                        @Override
                        public void onCompleted() {
                            // The token is compared with the currently stored one, so a reply for
                            // an older token does not mark the newer token as registered.
                            if (token.equals(GCMRegistrar.getRegistrationId(context))) { // ignore stale registrationId
                                log.info("Device registered on server: %s, %s", user, token);
                                GCMRegistrar.setRegisteredOnServer(context, true);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            FlipLog.MAIN.warn("registerNotification failed: %s", e);

                            if (token.equals(GCMRegistrar.getRegistrationId(context))) { // ignore stale registrationId
                                // If there is an error when registering with the server,
                                // unregister so the registration can be done again.
                                GCMRegistrar.unregister(context);
                            }
                        }
                    });
        }
	}

	private void unregisterFromServer(final String newRegistrationId, final User user) {
		// The flag is cleared locally first, even when shouldNotify is false and no server call is
		// made.
		GCMRegistrar.setRegisteredOnServer(context, false);
        if (shouldNotify(user)) {
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            // The result is only logged; a failed server unregistration is not retried here.
            flipboardManager.getFlapClient().getClient().unregisterNotificationToken(newRegistrationId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new EmptyObserver<FlapObjectResult>() {
                        @Override
                        public void onCompleted() {
                            log.info("Device unregistered on server: %s, %s", user, newRegistrationId);
                        }

                        @Override
                        public void onError(Throwable e) {
                            FlipLog.MAIN.warn("unregisterNotification failed: %s", e);
                        }
                    });
        }
	}
}
