/*
 * Answers whether a feature kind is available by comparing the static currentState with the
 * SessionRegistry.SupportConfigBase values. For some kinds the answer also depends on whether the
 * current profile has a non-empty email or domain. storage, settings and currentState are never
 * assigned in this class. They must be set before a FIRST_KIND or FOURTH_KIND check under the
 * relaxed or strict state, because those calls use them.
 */
package com.helpshift.support;

import android.text.TextUtils;

/**
 * Utility class that tells whether various features are available
 */
public final class SupportAvailability {

    /**
     * Feature kinds whose availability can be queried
     */
    public final static class Kind {
        public final static int FIRST_KIND = 1;
        public final static int SECOND_KIND = 2;
        public final static int THIRD_KIND = 3;
        public final static int FOURTH_KIND = 4;
        public final static int FIFTH_KIND = 5;
        private final static int[] VALUES = new int[] {
                FIRST_KIND,
                SECOND_KIND,
                THIRD_KIND,
                FOURTH_KIND,
                FIFTH_KIND
        };
        public static int[] values() {
            // A clone is returned so callers cannot change the shared array.
            return VALUES.clone();
        }
        protected Kind() {
        }
    }

    static SupportSession storage;
    static ConversationConfig settings;
    static Integer currentState;

    public static boolean isFeatureAvailable(int feature) {
        switch (feature) {
            // FIFTH_KIND is unavailable whatever the current state.
            case Kind.FIFTH_KIND:
                return false;
            default:
        }

        // A null or unrecognised currentState matches none of these constants and falls through to
        // true.
        if (SessionRegistry.SupportConfigBase.ALWAYS.equals(currentState)) return true;
        else if (SessionRegistry.SupportConfigBase.NEVER.equals(currentState)) return false;
        else if (SessionRegistry.SupportConfigBase.RELAXED.equals(currentState)) {
            // Under RELAXED only FIRST_KIND needs an email or domain; every other kind breaks out
            // and returns true.
            switch (feature) {
                case Kind.SECOND_KIND:
                    break;
                case Kind.THIRD_KIND:
                    break;
                case Kind.FOURTH_KIND:
                    break;
                case Kind.FIRST_KIND:
                    String email = settings.getEmail(storage.getProfileId());
                    String domain = settings.getDomain(storage.getProfileId());
                    return !TextUtils.isEmpty(email) || !TextUtils.isEmpty(domain);
                default:
            }
            return true;
        } else if (SessionRegistry.SupportConfigBase.STRICT.equals(currentState)) {
            // Under STRICT, SECOND_KIND is refused, and THIRD_KIND breaks out to the final true.
            // FOURTH_KIND and FIRST_KIND need an email or domain, so an empty email with domain
            // "x" still returns true.
            switch (feature) {
                case Kind.SECOND_KIND:
                    return false;
                case Kind.THIRD_KIND:
                    break;
                case Kind.FOURTH_KIND:
                case Kind.FIRST_KIND:
                    String email = settings.getEmail(storage.getProfileId());
                    String domain = settings.getDomain(storage.getProfileId());
                    return !TextUtils.isEmpty(email) || !TextUtils.isEmpty(domain);
                default:
                    return true;
            }
        }
        return true;
    }

}
