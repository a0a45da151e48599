// Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (twitter-core),
// which no registry here serves. Sign-in with Twitter isn't available: authorize answers failure
// with a TwitterException saying so (on the main thread), and no sign-in screen is started, so
// there is never an activity result to take.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private final TwitterCore twitterCore;

    public TwitterAuthClient() {
        twitterCore = TwitterCore.getInstance();
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(new TwitterException("Sign-in with Twitter is not available"));
            }
        });
    }

    public int getRequestCode() {
        return twitterCore.getAuthConfig().getRequestCode();
    }

    /**
     * Results of the sign-in screen. authorize never starts one, so there is none to finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
