package e.j;

import rx.Subscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds child subscriptions in a set created on the first add. The volatile flag allows early
 * exits without the lock and is checked again under it.
 */
public final class b_2 implements Subscription {
    private Set<Subscription> a;
    private volatile boolean b;

    @Override
    public final boolean isUnsubscribed() {
        return this.b;
    }

    public final void a(Subscription subscription) {
        if (subscription.isUnsubscribed()) {
            return;
        }
        if (!this.b) {
            synchronized (this) {
                if (!this.b) {
                    if (this.a == null) {
                        this.a = new HashSet(4);
                    }
                    this.a.add(subscription);
                    return;
                }
            }
        }
        // Already unsubscribed: the added subscription is released at once
        subscription.unsubscribe();
    }

    public final void b(Subscription subscription) {
        boolean removed;
        if (this.b) {
            return;
        }
        synchronized (this) {
            // A null set means nothing was ever added, so there is nothing to remove.
            if (this.b || this.a == null) {
                return;
            }
            removed = this.a.remove(subscription);
        }
        // The child is unsubscribed outside the lock, so its code never runs while this object is
        // locked.
        if (removed) {
            subscription.unsubscribe();
        }
    }

    @Override
    public final void unsubscribe() {
        Collection<Subscription> collection;
        List<Throwable> list = null;
        if (this.b) {
            return;
        }
        synchronized (this) {
            if (this.b) {
                return;
            }
            this.b = true;
            collection = this.a;
            // The set is detached under the lock, so later add or remove calls see the flag and
            // never touch it.
            this.a = null;
        }
        if (collection == null) {
            return;
        }
        // Every child is unsubscribed even if some throw. Failures are collected and passed to
        // Exceptions.throwIfAny, which gets null when none failed.
        for (Subscription subscription : collection) {
            try {
                subscription.unsubscribe();
            } catch (Throwable th) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(th);
            }
        }
        rx.exceptions.Exceptions.throwIfAny(list);
    }
}
