/*
 * Base for the handler of whichever push service a build uses. Subclasses decide how the device
 * token is registered, moved or dropped on the server. The base supplies the shared "push" logger,
 * the context and the rule that only users with a valid uid get pushes. onServiceMessageOpened
 * passes the manager's current user back into process, so opening a service message rechecks the
 * registration.
 */
package flipboard.service;

import android.content.Context;

import flipboard.util.FlipLog;

/**
 * Registration of this device with a push service for the user: the push token is registered on
 * the server for the user who should get pushes and unregistered for the one who leaves. The
 * manager's gcmManager holds the handler of the build's push service.
 */
public abstract class PushNotificationHandler {
    protected static final FlipLog log = FlipLog.getLogger("push");

    protected final Context context;

    protected PushNotificationHandler(Context context) {
        this.context = context;
    }

    /** Registers (or moves) the push token for the user, or unregisters it when the user gets no pushes. */
    public abstract void process(User user);

    /** The user signs out: the token is unregistered on the server for that user. */
    public abstract void dismiss(User user);

    /** Stops what the handler has pending. */
    public abstract void cancel();

    /** Whether the push service works on this device. */
    public abstract boolean isSupported(Context context);

    /** Only users the server knows (signed in, a valid uid) can be sent pushes. */
    protected boolean shouldNotify(User user) {
        // A null user, meaning no one is signed in, is refused before hasValidUid is called on it.
        return user != null && user.hasValidUid();
    }

    /**
     * A message of the service itself was opened, so pushes reach this device: the registration
     * for the current user is checked again.
     */
    public void onServiceMessageOpened() {
        process(FlipboardManager.getInstance().getCurrentUser());
    }
}
