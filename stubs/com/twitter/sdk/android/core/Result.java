// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Result (twitter-core), which no registry here
// serves. The data a successful call returned.
package com.twitter.sdk.android.core;

/**
 * Only the data is kept here, whereas Twitter Kit's Result also carries the HTTP response.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
