/*
 * Reads location from the platform GPS provider through LocationManager. The constructor creates a
 * single listener and calls startGpsUpdates. That method checks that GPS is enabled, seeds the fix
 * from the last known location, and registers the listener on the main looper. Each update goes
 * through handleLocation and then sendLocationToServer. A null m_LocationManager means updates are
 * not set up. It is cleared when the provider is disabled, on a mocked fix, on a disabled or
 * unreadable provider, or on a SecurityException, and getLocation then retries startGpsUpdates.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class GpsLocation extends LocationTracker {

    // Location and location update objects
    private Location m_LastLocation = null;
    private LocationManager m_LocationManager = null;

    /**
     * Created once and reused for every registration, so removeUpdates in handleLocation targets
     * the same listener object.
     */
    LocationListener m_GpsListener = null;


    protected GpsLocation() {
        super();
        m_GpsListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Log.e("KnowMe", "In onLocationChanged (GPS). Latitude:" + location.getLatitude() + ", Longitude: " + location.getLongitude());
                handleLocation(location);
                sendLocationToServer();
            }

            public void onProviderDisabled(String provider) {
                // Clearing the manager makes the next startGpsUpdates check the provider state and
                // register again.
                m_LocationManager = null;
            }

            public void onProviderEnabled(String provider) {

            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        startGpsUpdates();
    }

    /**
     * Returns null until a fix arrives. While m_LocationManager is set, the restart call does
     * nothing.
     */
    protected synchronized Location getLocation() {
        if (m_LastLocation == null) {
            startGpsUpdates();
        }
        return m_LastLocation;
    }

    private synchronized void handleLocation(Location location) {

        logLocation(location);

        // If location based on spoof, then discard it
        if (!isMockLocation(location)) {
            m_LastLocation = location;
        } else {
            try {
                // The field is null once the provider was disabled, but the listener is still registered.
                ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(m_GpsListener);
            }
            catch (SecurityException se) {
                Log.e("KnowMe", se.getMessage());
            }
            // With the manager cleared, the next getLocation call goes through the full
            // startGpsUpdates setup again.
            m_LocationManager = null;   // Start over next time
            m_LastLocation = null;
        }
    }

    protected void startGpsUpdates() {

        if (m_LocationManager == null) {

            boolean gpsEnabled = false;

            m_LocationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

            try {
                // If this throws, gpsEnabled stays false, so the manager is cleared just below and
                // the message is kept in errorMessage.
                gpsEnabled = m_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception e) {
                Log.e("KnowMe", e.getMessage());
                errorMessage = e.getMessage();
            }

            if (!(gpsEnabled)) {
                m_LocationManager = null;
            } else {
                try {
                    Location location = m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        Log.e("KnowMe", "In StartGettingUpdates (GPS). Latitude:" + location.getLatitude() + ", Longitude: " + location.getLongitude());
                        // handleLocation clears m_LocationManager when this fix is mocked, which
                        // is why the null check below is needed before registering.
                        handleLocation(location);
                    } else {
                        Log.d("KnowMe", "Failed to get last known location");
                    }

                    if (m_LocationManager != null)
                    {
                        Log.e("KnowMe", "Calling requestLocationUpdates in GPSLocation. values: " +
                                "m_SmallestDisplacementInMeters: " +
                                smallestDisplacement + " LOCATION_UPDATE_INTERVAL_IN_MILLISECONDS: " + UPDATE_INTERVAL_MS + "Looper.getMainLooper()" + Looper
                                .getMainLooper());
                        // Updates arrive at most every 48000 ms and only after moving about 43.06
                        // m.
                        m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, smallestDisplacement, m_GpsListener, Looper.getMainLooper());
                    }

                } catch (SecurityException e) {
                    // requestLocationUpdates and getLastKnownLocation throw SecurityException when
                    // location permission is not granted. Clearing the manager lets a later call
                    // try again.
                    Log.e("KnowMe", e.getMessage());
                    m_LocationManager = null;
                    errorMessage = e.getMessage();
                }
            }
        }
    }
}
