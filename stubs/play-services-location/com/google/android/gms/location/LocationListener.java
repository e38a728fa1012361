// Stand-in for Play services' LocationListener: receives the fixes that the stand-in
// FusedLocationProviderApi forwards from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location updates requested through FusedLocationProviderApi.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
