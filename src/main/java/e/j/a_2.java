package e.j;

import e.m;

import java.util.concurrent.atomic.AtomicReference;

public final class a_2 implements m {
    // Stored in place of the action once this subscription is unsubscribed
    static final e.c.a_2 b = new e.c.a_2() {
        @Override
        public final void a() {
        }
    };
    final AtomicReference<e.c.a_2> a;

    public a_2() {
        this.a = new AtomicReference<>();
    }

    private a_2(e.c.a_2 action) {
        this.a = new AtomicReference<>(action);
    }

    public static a_2 a(e.c.a_2 action) {
        return new a_2(action);
    }

    @Override
    public final boolean isUnsubscribed() {
        return this.a.get() == b;
    }

    @Override
    public final void unsubscribe() {
        e.c.a_2 andSet;
        // Only the caller whose getAndSet swaps out a real action runs it, so the action runs at
        // most once; a null or sentinel result means there is nothing to run.
        if (this.a.get() == b || (andSet = this.a.getAndSet(b)) == null || andSet == b) {
            return;
        }
        andSet.a();
    }
}
