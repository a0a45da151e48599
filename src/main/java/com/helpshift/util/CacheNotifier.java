/*
 * Sends an in-process broadcast whose action is the key, with optional extras; only receivers
 * registered with LocalBroadcastManager for that action get it.
 */
package com.helpshift.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells listeners inside the app that cached data under a key changed: a local broadcast whose
 * action is the key.
 */
public final class CacheNotifier {
    public static void notifyChanged(String key, Bundle extras) {
        Intent intent = new Intent(key);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // ContextProvider must hold a context before the first call.
        LocalBroadcastManager.getInstance(ContextProvider.getContext()).sendBroadcast(intent);
    }
}
