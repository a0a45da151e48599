// Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKitLoginResult (account-kit-sdk),
// which no registry here serves. What the Account Kit screen hands back in its result Intent.
package com.facebook.accountkit;

import android.os.Parcelable;

public interface AccountKitLoginResult extends Parcelable {
    AccessToken getAccessToken();

    AccountKitError getError();

    boolean wasCancelled();
}
