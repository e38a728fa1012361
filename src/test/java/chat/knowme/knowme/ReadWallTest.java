/*
 * Checks the neighbours tab and a neighbour's wall against a protocol client that posts as that
 * neighbour. New posts mark his row, and his counter opens a read-only wall that first loads only
 * the newest post. Each pull-to-refresh adds the next older post at the top, and going back clears
 * the mark.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class ReadWallTest extends AppTest {
    /** A neighbour's new posts mark his row; his counter opens his wall, newest first; pulling loads older ones. */
    @Test
    public void neighboursWallNewestFirstPullForOlderMarkClears() throws Exception {
        // frank sits 0.001 degrees of latitude north of the device, so he shows up as a neighbour.
        PeerClient frank = peerNearby("frank", 42424, LATITUDE + 0.001, LONGITUDE);
        post(frank, "first");
        MainActivity main = openMainAs("gina", 53535);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(MainActivity.TAB_NEIGHBORS).select();
        host.waitFor("frank listed", 20000, () -> row(main, "frank"));
        // These two posts arrive after gina has already seen frank, so they are what raises the
        // red notification mark. The counter still counts all three posts.
        post(frank, "second");
        post(frank, "third");
        View marked = host.waitFor("frank's new posts marked", 20000, () -> {
            View row = row(main, "frank");
            return row != null && row.findViewById(R.id.rednotification).isShown() ? row : null;
        });
        assertEquals("3 posts", ((TextView) marked.findViewById(R.id.counterbelowicon)).getText().toString());

        marked.findViewById(R.id.counterbelowicon).performClick();
        WallpostsActivity wall = host.waitForActivity(WallpostsActivity.class, 5000);
        assertTrue(host.describe(), host.describe().contains("Posts by frank"));
        // Another user's wall hides the post editor.
        assertEquals(View.GONE, wall.findViewById(R.id.emojicon_edit_text_wallpost).getVisibility());
        ListView posts = wall.findViewById(R.id.wallpostListView);
        host.waitFor("newest post", 10000, () -> posts.getCount() == 1);
        assertEquals("third", text(posts, 0));
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, standing in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull =
                (SwipeRefreshLayout.OnRefreshListener) listener.get(wall.findViewById(R.id.swipeRefreshLayout));
        pull.onRefresh();
        host.waitFor("older post", 10000, () -> posts.getCount() == 2);
        // Position 0 is the top row, so each older post is inserted above the newer ones.
        assertEquals("second", text(posts, 0));
        pull.onRefresh();
        host.waitFor("oldest post", 10000, () -> posts.getCount() == 3);
        assertEquals("first", text(posts, 0));
        pull.onRefresh();
        // A pull past the oldest post adds nothing and shows the no_more_wallposts toast.
        host.waitFor("end of the wall", 10000, () -> ShadowToast.showedToast(wall.getString(R.string.no_more_wallposts)));
        assertEquals(3, posts.getCount());

        wall.onBackPressed();
        host.waitForActivity(MainActivity.class, 5000);
        host.waitFor("mark cleared", 10000, () -> {
            View row = row(main, "frank");
            return row != null && !row.findViewById(R.id.rednotification).isShown();
        });
    }

    /**
     * Posts as the peer, then waits up to 5 seconds for the Result whose request code equals the
     * AddWallpost field number. This ensures the post is stored before the test goes on.
     */
    private static void post(PeerClient peer, String text) {
        peer.send(HubbleV4.HubbleRequest.newBuilder().setAddwallpost(HubbleV4.AddWallpost.newBuilder().setPostText(text)).build());
        assertNotNull(peer.await(r -> r.hasResult() && r.getResult().getRequestCode() == HubbleV4.HubbleRequest.ADDWALLPOST_FIELD_NUMBER, 5000));
    }

    private static String text(ListView posts, int position) {
        return ((TextView) posts.getAdapter().getView(position, null, posts).findViewById(R.id.wallpost_text)).getText().toString();
    }

    /** The shown list row whose name contains the text, or null. */
    private static View row(View view, String name) {
        // Searches depth first in child order and returns the first shown list_row whose name
        // contains the text. Rows that are not shown are skipped.
        if (view.getId() == R.id.list_row && view.isShown()
                && ((TextView) view.findViewById(R.id.nameinlist)).getText().toString().contains(name))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View row(MainActivity main, String name) {
        return row(main.getWindow().getDecorView(), name);
    }
}
