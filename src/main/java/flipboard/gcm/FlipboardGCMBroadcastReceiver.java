package flipboard.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * {@link android.content.BroadcastReceiver} for receiving GCM messages. Just tells Android to use the right intent
 * service for handling the message.
 */
public class FlipboardGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected final String getGCMIntentServiceClassName(Context context) {
        return FlipboardGCMIntentService.class.getName();
    }
}
