/*
 * Shares one fused-location client process-wide and fans its updates out to registered
 * LocationListeners. getInstance creates the single instance on first use and keeps the first
 * Context it was given. connect() starts an asynchronous connection, and onConnected then asks for
 * high-accuracy updates, but only when CompatUtils.isEnabled allows it. Each update goes to every
 * registered listener unless the location's extras flag it as mocked. disconnect() removes the
 * update request and closes the client, and only does so while connected.
 */
package lt.telnolor.telcoqsdk.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.signal.CompatUtils;
import lt.telnolor.telcoqsdk.signal.SilentLogger;

public final class LocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public enum ConnectionState {
        LOCATION_SERVICE_CONNECTED,
        LOCATION_SERVICE_CONNECTING,
        LOCATION_SERVICE_DISCONNECTED,
    }

    private static final String logTag = LocationProvider.class.getSimpleName();

    private static LocationProvider instance;
    /**
     * Set to LOCATION_SERVICE_DISCONNECTED in the constructor.
     */
    private ConnectionState connectionState;
    private ArrayList<LocationListener> listeners;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Context context;

    private LocationProvider(Context context) {
        if (instance == null) {
            // The constructor stores itself as the singleton, so later getInstance calls return
            // this object and ignore their Context argument.
            instance = this;
            this.context = context;
            this.connectionState = ConnectionState.LOCATION_SERVICE_DISCONNECTED;
            this.apiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Asks for updates about every 30 seconds and accepts them as often as every 20
            // seconds.
            this.locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(30000)
                    .setFastestInterval(20000);
            this.listeners = new ArrayList<>();
        }
    }

    /**
     * Return a Location Provider. If one has already been created, it will be return instead of a new Instance
     *
     * @param context Context in which the provider should run
     * @return The existing or new LocationProvider
     */
    public static LocationProvider getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            return new LocationProvider(context);
        }
    }

    public void connect() {
        // Returns at once. Updates start only after onConnected fires, and that needs a listener
        // registered to be useful.
        this.apiClient.connect();
    }

    public void addListener(LocationListener listener) {
        if (this.listeners != null) {
            this.listeners.add(listener);
        }
    }

    public void disconnect() {
        // Skips both calls unless the client is connected. Calling disconnect before onConnected
        // therefore leaves the connection attempt running.
        if (this.apiClient != null && this.apiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);

                this.apiClient.disconnect();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeListener(LocationListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        try {

            if (CompatUtils.isEnabled(this.context)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient,
                        this.locationRequest, this);
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.getInstance().log(logTag, "message:" + e.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.getInstance().log(logTag, "connectionResult failed:" + connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        SilentLogger.verbose(logTag, location.toString());
        // Iterates over a copy, so a listener can add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (LocationListener listener : new ArrayList<>(this.listeners)) {

            // Mocked locations are not passed on to listeners
            if (!(location.getExtras() != null && location.getExtras().getBoolean("mockLocation", false))) {
                listener.onLocationChanged(location);
                continue;
            }
            AppLogger.getInstance().log(logTag, "error, mocked location");
        }
    }

}
