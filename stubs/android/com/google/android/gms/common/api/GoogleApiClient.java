// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: Play services
// are not rebuilt here. The client connects to Android's LocationManager; the fused location calls
// (LocationServices.FusedLocationApi) hand on to it. Callbacks are posted on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Nothing in this stub ever calls onConnectionSuspended, while Play services calls it when
         * its service connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Play services' build throws when no API was added; this one never checks, and the added
         * APIs are never read, since connecting always means the LocationManager.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The Android listeners registered for each fused listener of this client. */
    private final Map<LocationListener, android.location.LocationListener> locationListeners =
            new IdentityHashMap<LocationListener, android.location.LocationListener>();
    private LocationManager locationManager;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public synchronized void connect() {
        if (locationManager != null || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    locationManager = manager;
                }
                if (manager == null) {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    }
                } else {
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    /** Disconnecting also removes every location request made through this client. */
    public synchronized void disconnect() {
        connecting = false;
        if (locationManager != null) {
            for (android.location.LocationListener listener : locationListeners.values()) {
                locationManager.removeUpdates(listener);
            }
        }
        locationListeners.clear();
        locationManager = null;
    }

    public synchronized boolean isConnected() {
        return locationManager != null;
    }

    // The three members below link the client to LocationServices.FusedLocationApi.

    /** The location manager of a connected client; throws if the client is not connected. */
    public synchronized LocationManager getLocationManager() {
        // None of these three members exists on Play services' GoogleApiClient, so code built
        // against that library cannot call them.
        if (locationManager == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return locationManager;
    }

    /** Used by the fused location calls to keep the Android listener of each fused listener. */
    public synchronized android.location.LocationListener putLocationListener(LocationListener listener,
            android.location.LocationListener androidListener) {
        return locationListeners.put(listener, androidListener);
    }

    public synchronized android.location.LocationListener removeLocationListener(LocationListener listener) {
        return locationListeners.remove(listener);
    }
}
