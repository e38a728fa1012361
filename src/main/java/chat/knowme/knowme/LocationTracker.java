/*
 * A single shared tracker is created by getInstance. It stores the context in a static field that
 * the provider subclasses also read, and then it creates a FusedLocation as its source.
 * getCurrentLocation polls that source, with retries when asked to wait. sendLocationToServer uses
 * it to build a SetLocation request for HubbleRequestSender, which is throttled by a static
 * timestamp. The static mock flag is refreshed each time isMockLocation is given a fix. While it
 * is true, sending is blocked and polling stops.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Date;

public class LocationTracker {

    private static LocationTracker instance = null;
    protected static Context appContext = null;

    protected static final int UPDATE_INTERVAL_MS = 48000;
    /**
     * 48000 − 17000 = 31000 ms, which is both the fastest update interval and, in seconds, the
     * send throttle.
     */
    protected static final int MIN_UPDATE_INTERVAL_MS = UPDATE_INTERVAL_MS - 17000;

    protected static final float WALKING_SPEED_MPS = 1.3889F;

    /**
     * The tracker polls this source in getCurrentLocation.
     */
    private FusedLocation m_FusedLocation = null;
    private GpsLocation m_GpsLocation = null;
    private NetworkLocationTracker m_FallBackNetworkLocation = null;

    protected String errorMessage = "";

    /**
     * Static, so the tracker and both provider subclasses share one verdict. It changes only when
     * a non-null fix is checked, so a mocked fix blocks sending until a later real fix clears the
     * flag.
     */
    private static boolean isMockLocation;
    /**
     * Integer division gives 31000 / 1000 = 31, so the value is 1.3889 × 31 ≈ 43.06 m. That is the
     * distance covered at walking speed in one fastest interval.
     */
    protected float smallestDisplacement = WALKING_SPEED_MPS * (MIN_UPDATE_INTERVAL_MS / 1000);


    /**
     * Static and set when the class loads, so the first send also has to wait more than 31 seconds
     * from that moment.
     */
    private static Date m_LastUpdate = new Date();  // Date of last location update sent to server

    protected LocationTracker() {
    }

    public static synchronized LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker();
            // appContext has to be assigned before FusedLocation is constructed, because its
            // constructor immediately builds a GoogleApiClient with it.
            appContext = context;
            instance.m_FusedLocation = new FusedLocation();
        }
        return instance;
    }

    synchronized String getErrorMessage() { return errorMessage; }

    /**
     * Polls up to 62 times with a 167 ms sleep between tries, about 62 × 167 = 10354 ms at most.
     * With waitForLocation false, it returns after one try. Only a waiting call clears
     * errorMessage first, so an earlier error does not cut a new wait short.
     */
    synchronized Location getCurrentLocation(boolean waitForLocation) {
        int i;

        if (waitForLocation)
            errorMessage = "";

        // Retry for a while until a location is available, unless an error occurred
        for (i = 0 ; i < 62 ; i++) {
            if (m_FusedLocation != null) {
                Location location = m_FusedLocation.getLocation();
                if (location != null) {
                    return location;
                }
            }

            // Passing null returns the cached verdict without checking a fix again.
            if (isMockLocation(null))
                break;
            else if (!errorMessage.equals(""))
                break;
            else {
                if (!waitForLocation)
                    break;
                else {
                    Log.e("KnowMe", "Could not get location. Trying again...");
                    KnowMeApp.sleepQuietly(167);
                }
            }
        }

        return null;
    }

    protected synchronized void sendLocationToServer() {

        if (isMockLocation(null)) {
            Log.e("KnowMe", "Mock location detected. Not updating location");
            return;
        }

        // This does not wait, so the call returns at once if no fix is ready.
        Location location = getCurrentLocation(false);

        if (location == null) {
            return;
        }

        // If the last update was sent too recently, return
        Date now = new Date();
        // Seconds are truncated, so 31.9 s counts as 31 and is skipped. A send needs at least 32
        // whole seconds since m_LastUpdate.
        long diffSeconds = (now.getTime() - m_LastUpdate.getTime()) / 1000;
        if (diffSeconds <= (MIN_UPDATE_INTERVAL_MS / 1000)) {
            return;
        }

        // Sends only when the first two flags from getRegistrationState are both true. Otherwise
        // m_LastUpdate stays unchanged, so the next call is not throttled.
        boolean canSendRequest[] = HubbleClient.getInstance().getRegistrationState();
        if (canSendRequest[0] && canSendRequest[1]) {
            HubbleV4.SetLocation setLocation = HubbleV4.SetLocation.newBuilder().setLatitude
                    (location.getLatitude()).setLongitude(location.getLongitude()).build();
            HubbleV4.HubbleRequest request =
                    HubbleV4.HubbleRequest.newBuilder().setSetlocation(setLocation).build();

            HubbleRequestSender.getInstance().sendRequest(request);
            m_LastUpdate = now;
        }
    }

    /**
     * From API 18 on, the fix's own mock flag is used. Before that, any ALLOW_MOCK_LOCATION
     * setting other than "0" counts as mock. The result is stored in the static flag and returned;
     * a null argument just returns the stored flag.
     */
    public boolean isMockLocation(Location location) {
        if (location != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                isMockLocation = location.isFromMockProvider();
            }
            else {
                isMockLocation = !Settings.Secure.getString(appContext
                        .getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals
                        ("0");
            }

            if (isMockLocation)
                Log.d("KnowMe", "IsMockLocation: Location IS from mock provider");
            else
                Log.d("KnowMe", "IsMockLocation: Location IS NOT from mock provider");
        }
        return isMockLocation;
    }

    /**
     * Calling isMockLocation here also refreshes the shared mock flag as a side effect of logging.
     */
    protected void logLocation(Location location) {
        // Log the location
        if (location != null)
            Log.i("KnowMe", "Location found: Lat: " + location.getLatitude() + " Long: " + location.getLongitude() + " Provider: " +
                location.getProvider() + " IsMockLocation: " + isMockLocation(location));

        else
            Log.i("KnowMe", "Location found: NULL");
    }


}
