/*
 * Holds a set of child subscriptions and unsubscribes them together. Method a adds children and b
 * removes them while the volatile flag is false. Once unsubscribe sets the flag under the monitor,
 * the set is detached and released, and any child added later is released as it arrives. Each
 * method reads the flag first without locking and then checks it again inside synchronized(this).
 */
package e.j;

import rx.Subscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class b_2 implements Subscription {
    /**
     * Created on the first add and set back to null at unsubscribe; being a HashSet, a child added
     * twice is kept once.
     */
    private Set<Subscription> subscriptions;
    private volatile boolean unsubscribed;

    @Override
    public final boolean isUnsubscribed() {
        return this.unsubscribed;
    }

    public final void a(Subscription subscription) {
        // A child that is already unsubscribed is never stored.
        if (subscription.isUnsubscribed()) {
            return;
        }
        if (!this.unsubscribed) {
            synchronized (this) {
                if (!this.unsubscribed) {
                    if (this.subscriptions == null) {
                        this.subscriptions = new HashSet(4);
                    }
                    this.subscriptions.add(subscription);
                    return;
                }
            }
        }
        // Already unsubscribed: the added subscription is released at once
        subscription.unsubscribe();
    }

    public final void b(Subscription subscription) {
        boolean removed;
        if (this.unsubscribed) {
            return;
        }
        synchronized (this) {
            if (this.unsubscribed || this.subscriptions == null) {
                return;
            }
            removed = this.subscriptions.remove(subscription);
        }
        // The child is unsubscribed only if it was really in the set, and outside the lock, so its
        // own unsubscribe work never runs while this monitor is held.
        if (removed) {
            subscription.unsubscribe();
        }
    }

    @Override
    public final void unsubscribe() {
        Collection<Subscription> children;
        List<Throwable> errors = null;
        if (this.unsubscribed) {
            return;
        }
        synchronized (this) {
            if (this.unsubscribed) {
                return;
            }
            this.unsubscribed = true;
            children = this.subscriptions;
            this.subscriptions = null;
        }
        // Children are released after the synchronized block, so their unsubscribe calls run
        // without this monitor; null means nothing was ever added.
        if (children == null) {
            return;
        }
        // Every child is unsubscribed even if some throw. Failures are collected and passed to
        // Exceptions.throwIfAny, which gets null when none failed.
        for (Subscription subscription : children) {
            try {
                subscription.unsubscribe();
            } catch (Throwable error) {
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(error);
            }
        }
        rx.exceptions.Exceptions.throwIfAny(errors);
    }
}
