// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig (twitter-core), which no
// registry here serves. The app's consumer key and secret, and the request code of the sign-in
// screen.
package com.twitter.sdk.android.core;

public final class TwitterAuthConfig {
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    private final String consumerKey;
    private final String consumerSecret;

    /**
     * A null key or secret is stored as given here, whereas Twitter Kit's constructor throws
     * IllegalArgumentException for either.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public int getRequestCode() {
        return DEFAULT_AUTH_REQUEST_CODE;
    }
}
