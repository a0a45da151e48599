package com.helpshift.support;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry points of the help centre session.
 */
public final class SessionRegistry {

    /**
     * The help session of this run. Handlers keep the one they were made in; nothing is asked of it.
     */
    public static final class SessionHandle {
    }

    private static final SessionHandle session = new SessionHandle();

    public static SessionHandle getSession() {
        return session;
    }

    /**
     * The config a FAQ screen is opened with: the given one without empty entries and without the
     * custom contact-us flows, which travel beside the arguments, not in them.
     */
    public static HashMap prepareConfig(HashMap config) {
        HashMap prepared = new HashMap();
        if (config != null) {
            for (Object o : config.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                if (entry.getValue() != null && !"customContactUsFlows".equals(entry.getKey())) {
                    prepared.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return prepared;
    }

    /**
     * Fragment arguments from a config map. Entries with a key that is not a string, a null value,
     * or a value a bundle cannot carry (collections such as the contact-us flows) are left out.
     */
    public static Bundle toBundle(HashMap config) {
        Bundle args = new Bundle();
        if (config == null) {
            return args;
        }
        for (Object o : config.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (!(entry.getKey() instanceof String)) {
                continue;
            }
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                args.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                args.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                args.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                args.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                args.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                args.putFloat(key, (Float) value);
            } else if (value instanceof String[]) {
                args.putStringArray(key, (String[]) value);
            } else if (value instanceof Bundle) {
                args.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                args.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Map) {
                args.putSerializable(key, new HashMap((Map) value));
            } else if (value instanceof Serializable && !(value instanceof Collection)) {
                args.putSerializable(key, (Serializable) value);
            }
        }
        return args;
    }
}
