/*
 * Drives the user's own wall screen in Robolectric. Two text posts are sent before the app starts,
 * and the wall is opened from the main menu. The test then long-presses the post shown and goes
 * through the copy and delete items of the dialog. Copy is checked by the clipboard and a toast,
 * and delete by what a second client later reads from the server.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WallpostLongPressTest extends AppTest {
    /** Long-press a post on the own wall: copy puts its text on the clipboard; delete, confirmed, removes it from the server. */
    @Test
    public void copyAndDeleteOwnPost() throws Exception {
        MainActivity main = openMainWithPosts("hana", 64646, "keep me", "remove me");
        shadowOf(main).clickMenuItem(R.id.action_my_wallposts);
        WallpostsActivity wall = host.waitForActivity(WallpostsActivity.class, 5000);
        ListView posts = wall.findViewById(R.id.wallpostListView);
        // "remove me" is sent last, so it is the newest post and the one at position 0 once the
        // list holds one item.
        host.waitFor("newest post", 10000, () -> posts.getCount() == 1 && host.describe().contains("remove me"));

        longPress(posts, 0);
        clickDialogItem(wall.getString(R.string.copy_wallpost));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("remove me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast(wall.getString(R.string.post_copied_to_clipboard)));

        longPress(posts, 0);
        clickDialogItem(wall.getString(R.string.delete_wallpost));
        waitForDialog(wall.getString(R.string.confirm_delete_wallpost));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("post removed", 10000, () -> posts.getCount() == 0);
        // Read through another client, the newest post before Long.MAX_VALUE is now the older one,
        // so the server has dropped "remove me".
        assertEquals("keep me", wallpost(peer(75757), 64646, Long.MAX_VALUE).getPostText());
    }

    private static void longPress(ListView list, int position) {
        // Calls the list's long-click listener directly with a freshly built row view and the
        // adapter's id, in place of a touch gesture.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, list.getAdapter().getItemId(position));
    }

    /** As openMainAs, with these text posts (oldest first) on the user's wall before the app starts. */
    private MainActivity openMainWithPosts(String username, long srNo, String... texts) throws Exception {
        return openMainAs(username, srNo, earlier -> {
            for (String text : texts) {
                earlier.send(HubbleV4.HubbleRequest.newBuilder().setAddwallpost(
                        HubbleV4.AddWallpost.newBuilder().setPostText(text)).build());
                // Each post waits for its result before the next is sent, so the posts are stored
                // oldest first.
                earlier.await(HubbleV4.HubbleResponse::hasResult, 5000);
            }
        });
    }
}
