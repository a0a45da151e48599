// Stand-in for Google Play services' com.google.android.gms.plus.Plus (play-services-plus), which no
// registry here serves. The Google+ API and scopes a GoogleApiClient is built with, and its
// account API (see Account).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api<Void> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
