package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

public class ShareIntoAppTest extends Chatting {
    /**
     * Job 32: text shared from another app (ACTION_SEND to EntryActivity) is offered for a conversation; the
     * one chosen receives it and its chat opens.
     */
    @Test
    public void sharedTextIsSentToChosenConversation() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        openMainAs("alice", 20001);
        peerSends(bob, 20001, 810, HubbleV4.Message.Type.ORDINARY_TEXT, "send me the link", null);
        assertNotNull("conversation not stored", bob.await(HubbleV4.HubbleResponse::hasMessageackreceived, 15000));

        host.launch(EntryActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/x"));
        waitForDialog(host.app.getString(R.string.share_in_conversation));
        shadowOf((AlertDialog) AndroidHost.dialog()).clickOnItem(0);
        SelectListItemsActivity select = host.waitForActivity(SelectListItemsActivity.class, 10000);
        host.waitFor("bob's row", 20000, () -> row(select.getWindow().getDecorView(), "bob"))
                .findViewById(R.id.checkbox_selectrow).performClick();
        select.clickStoreSelectedItems(null);

        HubbleV4.Message got = received(bob);
        assertEquals("https://example.org/x", got.getMessageText());
        ChatActivity chat = host.waitForActivity(ChatActivity.class, 20000);
        waitForBubble(chat, "https://example.org/x", "");
    }
}
