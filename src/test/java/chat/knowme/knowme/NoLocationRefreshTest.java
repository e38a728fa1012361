package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;

public class NoLocationRefreshTest extends AppTest {
    /**
     * The neighbours list without a location (location turned off on the device): the tab says the location is missing,
     * fab_refresh_list shows the location-settings prompt instead of fetching, and OK opens the settings. Once
     * location is turned on there, a refresh lists the neighbours.
     */
    @Test
    public void refreshWithoutLocationPromptsForSettings() throws Exception {
        LocationManager locations = (LocationManager) host.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        peerNearby("nora", 36002, LATITUDE, LONGITUDE);
        MainActivity main = openMainAs("otto", 36001);
        selectTab(main, MainActivity.TAB_NEIGHBORS);
        host.waitFor("the missing-location text", 40000,
                () -> host.describe().contains(main.getString(R.string.no_neighbors_location_text)));

        main.findViewById(R.id.fab_refresh_list).performClick();
        waitForDialog(main.getString(R.string.enable_location_prompt));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.externalIntents.get(host.externalIntents.size() - 1).getAction());
        assertEquals(0, rows(main, MainActivity.TAB_NEIGHBORS).size());

        host.setLocation(LATITUDE, LONGITUDE);
        host.pump(500);
        main.findViewById(R.id.fab_refresh_list).performClick();
        waitForRows(main, MainActivity.TAB_NEIGHBORS, "nora listed", rows -> rows.startsWith("nora"));
    }
}
