/*
 * Wraps a SequentialSubscription that holds one current inner subscription; a passes a new one to
 * its update, and both Subscription methods delegate to it.
 */
package e.j;

import rx.Subscription;

public final class c_2 implements Subscription {
    final rx.internal.subscriptions.SequentialSubscription a = new rx.internal.subscriptions.SequentialSubscription();

    @Override
    public final boolean isUnsubscribed() {
        return this.a.isUnsubscribed();
    }

    @Override
    public final void unsubscribe() {
        this.a.unsubscribe();
    }

    public final void a(Subscription subscription) {
        // Null is refused with IllegalArgumentException before it reaches the sequential holder.
        if (subscription != null) {
            this.a.update(subscription);
        } else {
            throw new IllegalArgumentException("Subscription can not be null");
        }
    }
}
