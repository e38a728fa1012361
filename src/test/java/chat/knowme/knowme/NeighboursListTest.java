/*
 * Checks that the neighbours tab lists peers reported near the device, ordered by distance, and
 * follows their later changes without another fetch. The peers register their positions with the
 * server directly. Rows are read as "name | distance | status" text, and the icon is checked by
 * reading a pixel from its bitmap.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.protobuf.ByteString;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes the icon bitmap's pixels real, so isRed can read them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeighboursListTest extends AppTest {
    /**
     * fab_refresh_list lists the users near this device (not those out of range), nearest first with
     * their distance and status and icon; a neighbour's new status, icon and new location show without a new fetch.
     */
    @Test
    public void refreshListsNeighboursNearestFirstAndFollowsTheirChanges() throws Exception {
        MainActivity main = openMainAs("mona", 30001);
        selectTab(main, MainActivity.TAB_NEIGHBORS);
        // The empty first fetch happens before any peer exists, so the rows that follow come from
        // the explicit refresh.
        host.waitFor("the first fetch, empty", 40000, () -> host.describe().contains("Showing 0 neighbors"));
        PeerClient fred = peerNearby("fred", 30003, LATITUDE + 0.02, LONGITUDE);  // about 2.2 km north
        PeerClient nick = peerNearby("nick", 30002, LATITUDE + 0.005, LONGITUDE); // about 556 m north
        peerNearby("zoe", 30004, LATITUDE + 3, LONGITUDE);                        // about 334 km, out of range

        main.findViewById(R.id.fab_refresh_list).performClick();
        List<String> rows = waitForRows(main, MainActivity.TAB_NEIGHBORS, "two neighbours",
                text -> text.contains("nick") && text.contains("fred"));
        // Exactly two rows appear, so zoe, being out of range, is left out.
        assertEquals(2, rows.size());
        // 0.005 degrees of latitude is about 556 m, and "55\d" allows for rounding.
        assertTrue(rows.get(0), rows.get(0).matches("nick \\| About 55\\d m away \\| status of nick"));
        assertTrue(rows.get(1), rows.get(1).matches("fred \\| About 2\\.2 km away \\| status of fred"));

        nick.send(HubbleV4.HubbleRequest.newBuilder().setSetprofile(HubbleV4.SetProfile.newBuilder()
                .setUsername("nick").setStatus("at the cafe").setIcon(ByteString.copyFrom(jpeg(0xFF0000, 64)))).build());
        waitForRows(main, MainActivity.TAB_NEIGHBORS, "nick's new status", text -> text.contains("at the cafe"));
        // Row 0 is nick's because he is the nearer neighbour.
        ImageView icon = rowViews(main, MainActivity.TAB_NEIGHBORS).get(0).findViewById(R.id.neighborlisticon);
        // The pixel at (35, 35) lies inside the 64-pixel icon, and the wait lasts until the
        // downloaded red image replaces whatever icon was shown before.
        host.waitFor("nick's icon", 20000, () -> icon.getDrawable() instanceof BitmapDrawable
                && isRed(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(35, 35)));

        // 0.001 degrees of latitude is about 111 m, so fred moves ahead of nick and his row reads
        // "About 11…".
        fred.send(HubbleV4.HubbleRequest.newBuilder().setSetlocation(HubbleV4.SetLocation.newBuilder()
                .setLatitude(LATITUDE + 0.001).setLongitude(LONGITUDE)).build());
        rows = waitForRows(main, MainActivity.TAB_NEIGHBORS, "fred nearer, first", text -> text.startsWith("fred"));
        assertTrue(rows.get(0), rows.get(0).startsWith("fred | About 11"));
        assertTrue(rows.get(1), rows.get(1).startsWith("nick | About 55"));
    }

    /**
     * The thresholds allow for JPEG compression shifting the pure red 0xFF0000.
     */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }
}
