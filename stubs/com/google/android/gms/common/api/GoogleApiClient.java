/*
 * A plain stand-in for the GoogleApiClient of the Play services common library, written for this
 * project, with only the members the app calls, under the names it calls them. There is no Play
 * services app to bind to: connect() (and b()) connects at once and reports onConnected(null) to
 * the callbacks on the main thread; the connection never fails or is suspended.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // Connecting never fails here, so the listener is never called.
            return this;
        }

        public Builder addApi(Api api) {
            // The only API used is LocationServices.API, which needs no setup.
            return this;
        }

        public GoogleApiClient build() {
            // build() is given no check that an API was added, unlike the library's Builder, which
            // throws when addApi was never called.
            return new GoogleApiClient(context, connectionCallbacks);
        }

        public GoogleApiClient b() {
            return build();
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // The flag is set before the callbacks run, so isConnected() is true straight after
        // connect(), unlike the library's client, which reports false until the connection
        // completes.
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the report.
                if (!connected) {
                    return;
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void b() {
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean d() {
        return isConnected();
    }

    public void disconnect() {
        connected = false;
    }

    public void c() {
        disconnect();
    }
}
