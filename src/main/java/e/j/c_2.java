package e.j;

import e.m;

public final class c_2 implements m {
    final e.d.d.b_2 a = new e.d.d.b_2();

    @Override
    public final boolean isUnsubscribed() {
        return this.a.isUnsubscribed();
    }

    @Override
    public final void unsubscribe() {
        this.a.unsubscribe();
    }

    /**
     * Null is rejected with an exception before anything is passed to the wrapped container.
     */
    public final void a(m subscription) {
        if (subscription != null) {
            this.a.a(subscription);
        } else {
            throw new IllegalArgumentException("Subscription can not be null");
        }
    }
}
