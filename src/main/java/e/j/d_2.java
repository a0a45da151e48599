package e.j;

import e.m;

public final class d_2 {
    /**
     * One shared instance serves every caller, since it holds no state.
     */
    private static final a_2 a = new a_2();

    // Subscription that is always unsubscribed
    static final class a_2 implements m {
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

    public static m a() {
        return a;
    }

    /**
     * Each call wraps the action in a new e.j.a_2.
     */
    public static m a(e.c.a_2 action) {
        return e.j.a_2.a(action);
    }
}
