// Stand-in for Facebook Account Kit's com.facebook.accountkit.AccessToken (account-kit-sdk), which no
// registry here serves. The stand-in sign-in never yields one.
package com.facebook.accountkit;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
