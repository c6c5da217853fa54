// Stand-in for Google Play services' com.google.android.gms.location.LocationListener: Play services
// are not rebuilt here (see LocationServices). Receives fused location updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
