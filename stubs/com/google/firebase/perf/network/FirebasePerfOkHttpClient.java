// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (firebase-perf), which no
// registry here serves. The real wrappers time the call for the performance service; there is
// none here, so they hand straight on to OkHttp.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
