/*
 * Wraps a GoogleApiClient as a LocationTracker subclass. The constructor and getLocation call
 * connectGoogleApi, which builds and connects a client only when none exists. When it connects,
 * onConnected seeds the fix from getLastLocation and then registers for updates on the main
 * looper. Every fix passes through handleLocation. onLocationChanged also asks the singleton
 * tracker to send the position. Failures null the client and record errorMessage on this object,
 * so the next getLocation call starts a fresh connection.
 */
package chat.knowme.knowme;

import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Location source backed by the Play services fused provider. It keeps only the latest non-mock
 * fix. A mock fix or a connection error disconnects and drops the client, so the next getLocation
 * builds a new one.
 */
public class FusedLocation extends LocationTracker
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    // Google API objects
    private Location m_LastLocation = null;

    /**
     * Null means no client exists. connectGoogleApi builds a new client only in that case, so
     * setting this field to null is how each failure path forces a rebuild.
     */
    private GoogleApiClient m_GoogleApiClient = null;

    /**
     * Relies on the static appContext already being set. LocationTracker.getInstance assigns it
     * before it constructs this object.
     */
    protected FusedLocation() {
        super();
        connectGoogleApi();
    }

    /**
     * Returns null until the first fix arrives, and callers poll again. Holding this object's lock
     * keeps the read consistent with the writes made in handleLocation.
     */
    protected synchronized Location getLocation() {
        if (m_LastLocation == null) {
            connectGoogleApi();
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
                LocationServices.FusedLocationApi.removeLocationUpdates(m_GoogleApiClient, this);
            }
            catch (SecurityException se) {
                Log.e("KnowMe", se.getMessage());
            }
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;   // Start over next time
            m_LastLocation = null;
        }
    }

    /**
     * The null check stops a second client from being built while one is still connecting.
     */
    protected void connectGoogleApi() {
        if (m_GoogleApiClient == null) {
            Log.e("KnowMe", "Initializing m_GoogleApiClient");
            m_GoogleApiClient= new GoogleApiClient.Builder(appContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            m_GoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {

            // The interval is 48000 ms. The fastest interval is 48000 − 17000 = 31000 ms.
            LocationRequest locationRequest = new LocationRequest();

            locationRequest.setInterval(UPDATE_INTERVAL_MS);
            locationRequest.setFastestInterval(MIN_UPDATE_INTERVAL_MS);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);


            // Seeding from the last known fix lets getLocation return a position before the first
            // periodic update arrives.
            Location location = LocationServices.FusedLocationApi.getLastLocation(m_GoogleApiClient);

            if (location != null) {
                Log.e("KnowMe", "In onConnected (Fused). Latitude:" + location.getLatitude() + ", Longitude: " + location.getLongitude());
                handleLocation(location);
            }
            else {
                Log.e("KnowMe", "getLastLocation returned NULL value");
            }

            // smallestDisplacement comes from LocationTracker: 1.3889 m/s × 31 s ≈ 43.06 m.
            locationRequest.setSmallestDisplacement(smallestDisplacement);
            // handleLocation may have dropped the client just above if the seeded fix was mocked,
            // so updates are requested only when a client still exists.
            if (m_GoogleApiClient != null) {
                Log.e("KnowMe", "Calling requestLocationUpdates in FusedLocation. values: " +
                        "m_SmallestDisplacementInMeters: " +
                        smallestDisplacement + " LOCATION_UPDATE_INTERVAL_IN_MILLISECONDS: " + UPDATE_INTERVAL_MS + "Looper.getMainLooper()" + Looper.getMainLooper());
                LocationServices.FusedLocationApi.requestLocationUpdates(m_GoogleApiClient, locationRequest, this, Looper.getMainLooper());
            }
        }
        catch (SecurityException e) {
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;  // Start over next time
            Log.e("KnowMe", "getLastLocation failed because of security exception (permission issue?)");
            // Recording the message on this object keeps the reason for the failed connection.
            errorMessage = e.getMessage();
        }
        catch (IllegalArgumentException e) {
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;  // Start over next time
            Log.e("KnowMe", "getLastLocation failed because of illegal argument exception");
            errorMessage = e.getMessage();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("KnowMe", "GoogleApiClient connection failed. Reason: " + connectionResult.toString());
        // Clearing the client lets the next getLocation build and connect a new one.
        m_GoogleApiClient = null;
        errorMessage = connectionResult.toString();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; the client and the last fix are left as they are.
        Log.e("KnowMe", "GoogleApiClient connection suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("KnowMe", "In onLocationChanged (Fused). Latitude:" + location.getLatitude() + ", Longitude: " + location.getLongitude());
        handleLocation(location);
        // sendLocationToServer applies its own 31 s throttle. The singleton sends: only it holds this
        // provider, so only its getCurrentLocation finds the fix.
        getInstance(appContext).sendLocationToServer();

    }

}
