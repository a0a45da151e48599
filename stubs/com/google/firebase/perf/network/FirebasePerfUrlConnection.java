// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (firebase-perf), which no
// registry here serves. The real one wraps the connection to time it for the performance service;
// there is none here, so the connection is handed back as it is.
package com.google.firebase.perf.network;

import java.io.IOException;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
