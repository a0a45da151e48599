/*
 * Adapts the package-private GooglePlusSignInClient constructor to an RxJava Func1 that maps an
 * activity to a new client, using the stored scope type and callback.
 */
package flipboard.util;

import flipboard.activities.FlipboardActivity;

public final class GooglePlusSignInClientFactory implements rx.functions.Func1 {
    final int authScopeType;
    final GooglePlusSignInClient.SignInCallback callback;

    public GooglePlusSignInClientFactory(int authScopeType, GooglePlusSignInClient.SignInCallback callback) {
        this.authScopeType = authScopeType;
        this.callback = callback;
    }

    @Override
    public final Object call(Object o) {
        // The input must be a FlipboardActivity; any other object throws ClassCastException.
        FlipboardActivity activity = (FlipboardActivity) o;
        return new GooglePlusSignInClient(activity, authScopeType, callback);
    }
}
