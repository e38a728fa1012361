/*
 * Exercises the long-press menu and the tap on a received image in a chat opened with a nearby
 * peer. Bob sends a text and an image, and both must show as received bubbles before any menu is
 * used. Copy is checked on the clipboard and the toast, the image tap on the last recorded
 * external intent, and delete both in the list and in the stored messages for bob's serial number.
 * The longPress helper finds a bubble by its text, calls the list's long-click listener directly
 * and picks an item from the dialog that listener shows.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class ChatMessageMenuTest extends Chatting {
    /**
     * Long-press a message: copy puts its text on the clipboard, delete takes it out of the transcript
     * and the database; a tap on a received image opens it in a viewer.
     */
    @Test
    public void copyDeleteAndViewImage() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        ChatActivity chat = openChatFromNeighbours(openMainAs("alice", 20001), "bob");
        peerSends(bob, 20001, 780, HubbleV4.Message.Type.ORDINARY_TEXT, "copy me", null);
        peerSends(bob, 20001, 781, HubbleV4.Message.Type.MESSAGEBYTES_IMAGE, null, jpeg(0xFF0000, 20));
        String received = chat.getString(R.string.msg_received, "");
        waitForBubble(chat, "copy me", received);
        // The image bubble's position is kept for the tap further down.
        int image = waitForBubble(chat, "image", image(received));
        ListView list = chat.findViewById(R.id.msgListView);

        longPress(chat, "copy me", 0);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.post_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // performItemClick passes a freshly built row view to the list's click listener; the pump
        // gives the app time to raise its intent, which then appears last in host.externalIntents.
        list.performItemClick(bubble(chat, image), image, image);
        host.pump(100);
        Intent viewer = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // The viewer must get a path to a file that exists, not only the image type.
        assertTrue(new File(viewer.getData().getPath()).isFile());

        // After delete, no bubble may show the text under any status, since the empty prefix
        // matches every status line.
        longPress(chat, "copy me", 1);
        assertEquals(-1, bubbleIndex(chat, text("copy me", "")));
        // The stored messages for bob's serial number must no longer include the deleted text.
        assertTrue(Arrays.stream(ChattersListManager.getInstance().getChatMessages(20002, 0, Integer.MAX_VALUE))
                .noneMatch(m -> "copy me".equals(m.message)));
    }

    /** Long-presses the bubble with the text and picks the dialog's item (0 copy, 1 delete). */
    void longPress(ChatActivity chat, String text, int item) {
        // The empty status prefix matches a bubble with this text whatever its status.
        int at = bubbleIndex(chat, text(text, ""));
        ListView list = chat.findViewById(R.id.msgListView);
        // Both position and id are passed as the row index.
        list.getOnItemLongClickListener().onItemLongClick(list, bubble(chat, at), at, at);
        // clickOnItem picks the dialog's list item by index, and the pump lets the app act on that
        // choice before the caller checks.
        shadowOf((AlertDialog) AndroidHost.dialog()).clickOnItem(item);
        host.pump(100);
    }
}
