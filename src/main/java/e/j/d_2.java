/*
 * Factory for subscriptions: a() returns one shared instance that always reports unsubscribed, and
 * a(action) builds an e.j.a_2 that runs the action once on unsubscribe.
 */
package e.j;

import rx.Subscription;

public final class d_2 {
    private static final a_2 UNSUBSCRIBED = new a_2();

    // Subscription that is always unsubscribed
    static final class a_2 implements Subscription {
        a_2() {
        }

        @Override
        public final void unsubscribe() {
        }

        @Override
        public final boolean isUnsubscribed() {
            return true;
        }
    }

    public static Subscription a() {
        return UNSUBSCRIBED;
    }

    public static Subscription a(rx.functions.Action0 action) {
        // Fully qualified because the nested a_2 hides the top-level class of that name.
        return e.j.a_2.a(action);
    }
}
