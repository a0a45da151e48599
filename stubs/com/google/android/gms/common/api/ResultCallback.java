// Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback
// (play-services-basement), which no registry here serves.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
