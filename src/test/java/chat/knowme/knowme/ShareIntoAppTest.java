/*
 * Checks sharing into the app from another app. Each neighbour's protocol client first starts a
 * conversation with alice. ACTION_SEND intents delivered to EntryActivity then carry text and an
 * image into those conversations, and the neighbours' clients check what they receive.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class ShareIntoAppTest extends Chatting {
    /**
     * Text shared from another app (ACTION_SEND to EntryActivity) is offered for a conversation; the
     * one chosen receives it and its chat opens. One image shared into two conversations is cropped, reaches
     * both, and the toast tells that the image was shared.
     */
    @Test
    public void sharedContentIsSentToChosenConversations() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        PeerClient carol = peerNearby("carol", 20003, LATITUDE, LONGITUDE);
        MainActivity main = openMainAs("alice", 20001);
        // Each neighbour writes first so alice has a conversation with each. The message-ack wait
        // below shows alice's app has received both messages before sharing starts.
        peerSends(bob, 20001, 810, HubbleV4.Message.Type.ORDINARY_TEXT, "send me the link", null);
        peerSends(carol, 20001, 811, HubbleV4.Message.Type.ORDINARY_TEXT, "me too", null);
        for (PeerClient peer : new PeerClient[]{bob, carol})
            assertNotNull("conversation not stored", peer.await(HubbleV4.HubbleResponse::hasMessageackreceived, 15000));

        host.launch(EntryActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/x"));
        waitForDialog(host.app.getString(R.string.share_in_conversation));
        // Item 0 of the share dialog is the choice that leads to picking conversations.
        shadowOf((AlertDialog) AndroidHost.dialog()).clickOnItem(0);
        selectItems("bob");

        // bob's client gets the shared link as message text, and alice's chat with bob opens
        // showing it.
        HubbleV4.Message got = received(bob);
        assertEquals("https://example.org/x", got.getMessageText());
        ChatActivity chat = host.waitForActivity(ChatActivity.class, 20000);
        waitForBubble(chat, "https://example.org/x", "");
        chat.finish();

        byte[] image = jpeg(0x00AA00, 32);
        Uri shared = Uri.parse("content://media/external/images/media/9");
        // The shadow content resolver serves the JPEG bytes for this content Uri.
        shadowOf(host.app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(image));
        host.launch(EntryActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, shared));
        waitForDialog(host.app.getString(R.string.share_in_conversation));
        shadowOf((AlertDialog) AndroidHost.dialog()).clickOnItem(0);
        // The crop answer returns the same bytes, so each peer must receive exactly the original
        // image.
        answerCrop(image);
        selectItems("bob", "carol");

        waitForToast(main.getString(R.string.image_shared_success));
        for (PeerClient peer : new PeerClient[]{bob, carol})
            assertArrayEquals(image, received(peer).getMessageBytes().toByteArray());
    }
}
