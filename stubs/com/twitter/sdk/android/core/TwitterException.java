// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (twitter-core), which no
// registry here serves.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
