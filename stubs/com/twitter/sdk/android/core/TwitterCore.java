// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore (twitter-core), which no registry
// here serves. The Fabric kit that holds the auth config; Fabric.with starts it.
package com.twitter.sdk.android.core;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private static volatile TwitterCore instance;

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /**
     * The started kit; Fabric.with must have started one first.
     */
    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    @Override
    protected void onStart(Context context) {
        instance = this;
    }
}
