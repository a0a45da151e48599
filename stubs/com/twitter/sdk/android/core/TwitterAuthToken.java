// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthToken (twitter-core), which no
// registry here serves. An OAuth 1.0a access token and its secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
