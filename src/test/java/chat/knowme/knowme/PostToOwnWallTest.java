/*
 * Drives the own-wall screen end to end, then checks the server side. The user posts through the
 * UI. A separate protocol client then reads the wall back from the server one post at a time,
 * newest first, to confirm what was stored.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;


public class PostToOwnWallTest extends AppTest {
    /**
     * On the own wall from the main menu, an empty post is not sent; a text (its afternoon time shown with
     * PM) and a gallery image are posted.
     */
    @Test
    public void textAndImagePostsReachServerAndWall() throws Exception {
        MainActivity main = openMainAs("erin", 31415);
        shadowOf(main).clickMenuItem(R.id.action_my_wallposts);
        WallpostsActivity wall = host.waitForActivity(WallpostsActivity.class, 5000);
        // A fresh account's wall is empty, and the screen reports this with the no_wallposts toast
        // before anything is posted.
        host.waitFor("empty wall", 10000, () -> ShadowToast.showedToast(wall.getString(R.string.no_wallposts)));
        ListView posts = wall.findViewById(R.id.wallpostListView);

        wall.findViewById(R.id.submit_btn_wallpost).performClick();
        host.pump(1000);
        // Submitting with no text must neither open a dialog nor add a row.
        assertNull("empty post: " + host.describe(), AndroidHost.dialog());
        assertEquals(0, posts.getCount());

        // A time zone where the device's clock shows 15:00 now.
        long offset = (51 * 3600000L - System.currentTimeMillis() % 86400000L) % 86400000L - 12 * 3600000L;
        // Worked example: at 10:00 UTC the offset is (51h − 10h) mod 24h − 12h = 5h, so local time
        // is 15:00. In general, local time is congruent to 51h − 12h = 39h, which is 15:00, and
        // the offset ranges from −12h up to just under +12h.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "afternoon"));
        type(wall, R.id.emojicon_edit_text_wallpost, "Hello wall");
        wall.findViewById(R.id.submit_btn_wallpost).performClick();
        host.waitFor("text post on the wall", 10000, () -> posts.getCount() == 1 && host.describe().contains("Hello wall"));
        // The shown time must still read 03:00 with PM, so this holds only while the post is made
        // in the same minute the zone was set for.
        assertTrue(host.describe(), host.describe().contains(", 03:00:") && host.describe().contains(" PM]"));
        // Setting null restores the JVM's default zone, so later steps and tests don't inherit the
        // made-up one.
        TimeZone.setDefault(null);

        byte[] jpeg = jpeg(0xFF8800, 16);
        shadowOf(wall).clickMenuItem(R.id.action_attach_image);
        clickDialogItem(wall.getString(R.string.choose_from_gallery));
        // A content Uri with no file path behind it: the app can't crop it and posts it as it is.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg));
        host.answerExternal(Activity.RESULT_OK, new Intent().setData(picked));
        host.waitFor("image post on the wall", 15000, () -> posts.getCount() == 2);
        assertEquals(View.VISIBLE, posts.getAdapter().getView(1, null, posts).findViewById(R.id.wallpost_image).getVisibility());

        // A second user reads serial 31415's wall directly from the server. Each wallpost call
        // passes the previous post's UTC time, so the calls step backwards from the newest post.
        // The third call, past the oldest post, comes back with neither text nor image.
        PeerClient reader = peer(27182);
        HubbleV4.Wallpost image = wallpost(reader, 31415, Long.MAX_VALUE);
        assertArrayEquals(jpeg, image.getPostBytes().toByteArray());
        HubbleV4.Wallpost text = wallpost(reader, 31415, image.getUTCTime());
        assertEquals("Hello wall", text.getPostText());
        HubbleV4.Wallpost end = wallpost(reader, 31415, text.getUTCTime());
        assertFalse(end.hasPostText() || end.hasPostBytes());
    }
}
