// Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKit (account-kit-sdk), which no
// registry here serves. Sign-in with Account Kit isn't available, so there is never a signed-in
// session.
package com.facebook.accountkit;

public final class AccountKit {
    private AccountKit() {
    }

    /** Null: nobody is signed in with Account Kit. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    /** Nobody is signed in with Account Kit, so there is no session to end. */
    public static void logOut() {
    }
}
