// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
// (play-services-base), which no registry here serves. Play services are not available: connect()
// never connects; each connection attempt ends in onConnectionFailed with SERVICE_MISSING and no
// resolution, delivered on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
            this(context);
            // Null listeners are stored as given here; the real builder rejects them.
            connectionCallbacks.add(connectedListener);
            failedListeners.add(connectionFailedListener);
        }

        /**
         * Ties connecting to the activity: the client is connected as soon as it is built.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener unresolvedConnectionFailedListener) {
            // The activity is ignored: the real client connects at the activity's start and
            // disconnects at its stop, but here it connects once at build and never disconnects on
            // its own.
            autoManage = true;
            if (unresolvedConnectionFailedListener != null) {
                failedListeners.add(unresolvedConnectionFailedListener);
            }
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, failedListeners, apis, scopes);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }

    private final Context context;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api<?>> apis;
    private final List<Scope> scopes;
    private boolean connecting;

    private GoogleApiClient(Context context, List<OnConnectionFailedListener> failedListeners, List<Api<?>> apis, List<Scope> scopes) {
        this.context = context;
        this.failedListeners = new ArrayList<>(failedListeners);
        this.apis = new ArrayList<>(apis);
        this.scopes = new ArrayList<>(scopes);
    }

    /** The context the client was built with (the stand-ins use it to build intents). */
    public Context getContext() {
        return context;
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
    }

    public boolean isConnected() {
        return false;
    }

    @Override
    public String toString() {
        return "GoogleApiClient{apis=" + apis + ", scopes=" + scopes + "}";
    }
}
