/*
 * Tracks the device location from the network provider and, after each new fix, calls
 * sendLocationToServer. The constructor builds the listener and then starts updates; a non-null
 * locationManager marks updates as running, and it is cleared when the provider is off or
 * disabled, a permission error occurs or a mock fix arrives, so the next startLocationUpdates
 * tries again. updateLocation keeps only non-mock fixes, and getLastLocation restarts updates
 * whenever no fix is held.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class NetworkLocationTracker extends LocationTracker {
    /**
     * Null until a non-mock fix arrives, and reset to null when a mock fix is seen.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    LocationListener locationListener = null;

    protected NetworkLocationTracker() {
        // The listener must exist before startLocationUpdates runs, because that call registers
        // it.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.e("KnowMe", "In onLocationChanged (Network)." +
                        " Latitude:" + location.getLatitude()
                        + ", Longitude: " + location.getLongitude());
                updateLocation(location);
                sendLocationToServer();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Clearing the field lets the next getLastLocation or startLocationUpdates call
                // check the provider again.
                locationManager = null;
            }
        };
        startLocationUpdates();
    }



    /**
     * Synchronized with updateLocation; with no fix held it tries to start updates first, and can
     * still return null when no fix is available yet.
     */
    protected synchronized Location getLastLocation() {
        if (lastLocation == null)
            startLocationUpdates();
        return lastLocation;
    }

    private synchronized void updateLocation(final Location location) {
        logLocation(location);
        if (!isMockLocation(location))
            lastLocation = location;
        else {
            // mock locations are rejected and updates are stopped
            try {
                // The field is null once the provider was disabled, but the listener is still registered.
                ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            } catch (SecurityException ex) {
                Log.e("KnowMe", ex.getMessage());
            }
            locationManager = null;
            lastLocation = null;
        }
    }

    protected void startLocationUpdates() {
        // Returns early while updates are running, so repeated calls from getLastLocation do not
        // register the listener twice.
        if (locationManager != null)
            return;

        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isLocationEnabled = false;
        try {
            isLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e("KnowMe", ex.getMessage());
        }

        // A disabled provider or a failed check leaves the flag false and clears the manager, so a
        // later call starts again from the beginning.
        if (!isLocationEnabled) {
            locationManager = null;
            return;
        }

        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                Log.e("KnowMe", "In StartGettingUpdates (Network)." +
                        " Latitude:" + location.getLatitude()
                        + ", Longitude: " + location.getLongitude());
                updateLocation(location);
            } else {
                Log.e("KnowMe", "Failed to get last known location");
            }
            // updateLocation clears locationManager when the last known fix is a mock, so it is
            // checked again before the listener is registered.
            if (locationManager != null) {
                Log.e("KnowMe", "Calling requestLocationUpdates in NetworkLocation. values: " +
                        "m_SmallestDisplacementInMeters: " + smallestDisplacement
                        + " LOCATION_UPDATE_INTERVAL_IN_MILLISECONDS: 48000Looper.getMainLooper()"
                        + Looper.getMainLooper());

                // updates every 48 seconds, delivered on the main looper
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        UPDATE_INTERVAL_MS,
                        smallestDisplacement, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException ex) {
            Log.e("KnowMe", ex.getMessage());
            locationManager = null;
        }
    }
}
