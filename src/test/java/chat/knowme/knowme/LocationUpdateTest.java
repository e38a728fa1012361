package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocationUpdateTest extends AppTest {
    /**
     * A new fix from the device reaches the fused-location listener of the service, which sends it as
     * SetLocation (at most every 31 s); a neighbour who lists this user gets the new location and sees the
     * new distance. A later mock fix on both providers is dropped and not sent, and throws nothing. One app
     * process runs per test class, so the mock case follows in the same test.
     */
    @Test
    public void newDeviceFixReachesOtherUsers() throws Exception {
        openMainAs("leo", 35001);
        long started = System.currentTimeMillis();  // the service's location tracker started before this
        PeerClient wes = peerNearby("wes", 35002, LATITUDE, LONGITUDE);
        assertEquals(0, distanceToLeo(wes), 0.05);

        host.pump(Math.max(0, started + 32000 - System.currentTimeMillis()));  // the app's 31 s between sends
        host.setLocation(LATITUDE + 0.02, LONGITUDE);  // 2.2 km north
        HubbleV4.HubbleResponse pushed = host.waitFor("the location push", 40000, () -> wes.await(r ->
                r.hasLocation() && r.getLocation().getSrNo() == 35001, 0));
        assertEquals(LATITUDE + 0.02, pushed.getLocation().getLatitude(), 1e-9);
        assertEquals(2.22, distanceToLeo(wes), 0.05);

        host.pump(49000);  // the 48 s interval of the app's location request
        host.setLocation(LATITUDE + 0.04, LONGITUDE, true);
        host.pump(5000);
        assertNull(wes.await(r -> r.hasLocation() && r.getLocation().getSrNo() == 35001, 0));
        assertEquals(2.22, distanceToLeo(wes), 0.05);
    }

    /** Leo's distance in km in wes's neighbours list. */
    private static double distanceToLeo(PeerClient wes) {
        wes.send(HubbleV4.HubbleRequest.newBuilder().setGetneighborslist(HubbleV4.GetNeighborsList.newBuilder()
                .setLatitude(LATITUDE).setLongitude(LONGITUDE)).build());
        HubbleV4.HubbleResponse list = wes.await(HubbleV4.HubbleResponse::hasNeighborslist, 5000);
        assertNotNull(list);
        for (HubbleV4.MiniProfile m : list.getNeighborslist().getMiniprofileList())
            if (m.getSrNo() == 35001) {
                float[] metres = new float[1];
                android.location.Location.distanceBetween(LATITUDE, LONGITUDE, m.getLatitude(), m.getLongitude(), metres);
                return metres[0] / 1000;
            }
        throw new AssertionError("leo not listed: " + list);
    }
}
