// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: Play services
// are not rebuilt here. The fused location calls hand on to Android's LocationManager: a request
// listens to the enabled providers the priority allows (GPS and network for high accuracy, network
// otherwise) and passes each fix on, no more often than the request's fastest interval.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        private FusedLocationProviderApi() {
        }

        /**
         * Play services returns a PendingResult here and delivers on the calling thread's looper;
         * this stub returns nothing and always delivers on the main looper.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            final LocationManager manager = client.getLocationManager();
            final long fastestInterval = request.getFastestInterval();
            List<String> providers = new ArrayList<String>();
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            providers.add(LocationManager.NETWORK_PROVIDER);

            android.location.LocationListener androidListener = new android.location.LocationListener() {
                private long lastDelivery = -1;

                @Override
                public void onLocationChanged(Location location) {
                    long now = SystemClock.elapsedRealtime();
                    if (lastDelivery >= 0 && now - lastDelivery < fastestInterval) {
                        return;
                    }
                    lastDelivery = now;
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // A listener registered again replaces its earlier request.
            android.location.LocationListener previous = client.putLocationListener(listener, androidListener);
            if (previous != null) {
                manager.removeUpdates(previous);
            }
            for (String provider : providers) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0, androidListener,
                            Looper.getMainLooper());
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager manager = client.getLocationManager();
            android.location.LocationListener androidListener = client.removeLocationListener(listener);
            if (androidListener != null) {
                manager.removeUpdates(androidListener);
            }
        }
    }
}
