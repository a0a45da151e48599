/*
 * Wraps an optional Action0 in a subscription that runs it at most once: unsubscribe swaps the
 * sentinel b into the reference and calls whatever it displaced, and isUnsubscribed only checks
 * for that sentinel. The no-argument constructor starts with null, so unsubscribing it runs
 * nothing.
 */
package e.j;

import rx.Subscription;

import java.util.concurrent.atomic.AtomicReference;

public final class a_2 implements Subscription {
    // Stored in place of the action once this subscription is unsubscribed
    static final rx.functions.Action0 b = new rx.functions.Action0() {
        @Override
        public final void call() {
        }
    };
    final AtomicReference<rx.functions.Action0> a;

    public a_2() {
        this.a = new AtomicReference<>();
    }

    private a_2(rx.functions.Action0 action) {
        this.a = new AtomicReference<>(action);
    }

    public static a_2 a(rx.functions.Action0 action) {
        return new a_2(action);
    }

    @Override
    public final boolean isUnsubscribed() {
        return this.a.get() == b;
    }

    @Override
    public final void unsubscribe() {
        rx.functions.Action0 previous;
        // getAndSet hands the action to only one of several racing callers; the others get null or
        // the sentinel and return.
        if (this.a.get() == b || (previous = this.a.getAndSet(b)) == null || previous == b) {
            return;
        }
        previous.call();
    }
}
