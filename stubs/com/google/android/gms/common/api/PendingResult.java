// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult
// (play-services-basement), which no registry here serves. The stand-ins' results are known at
// once; the callback is delivered on the main thread, as the real one is.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        // The callback is posted at once, where Play services posts it when the call completes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
