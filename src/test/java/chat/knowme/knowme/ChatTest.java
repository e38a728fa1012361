/*
 * Runs a text chat between the app, signed in as alice with serial number 20001, and a peer bob at
 * 20002, and follows a message through every step. An empty send is refused, a typed text ending
 * in an emoji reaches bob, and bob's received and read acks move the bubble's status from sent to
 * delivered to read. A message from bob then shows as received and the app answers it with a read
 * ack, and a burst of 127 more checks that the transcript still starts at the first message.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;

/** One-to-one text chat with a user nearby, and the rules it rests on. */
public class ChatTest extends Chatting {

    @Test
    public void textChatWithMarksAndReply() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        MainActivity main = openMainAs("alice", 20001);
        ChatActivity chat = openChatFromNeighbours(main, "bob");

        chat.clickSendMessage(null);
        host.pump(300);
        // With the box empty, nothing may reach bob within 500 ms; await returns null in that
        // case.
        assertNull("an empty message is not sent", bob.await(HubbleV4.HubbleResponse::hasMessagereceived, 500));

        EditText box = chat.findViewById(R.id.emojicon_edit_text_chat);
        box.setText("hello ");
        // The cursor goes after the trailing space, so the emoji is added at the end of the text.
        box.setSelection(6);
        chat.findViewById(R.id.emoji_smiley_chat).performClick();
        PopupWindow emojis = shadowOf(host.app).getLatestPopupWindow();
        // The popup's second child is the emoji grid; its first item is built from the adapter and
        // clicked.
        GridView grid = (GridView) ((ViewGroup) emojis.getContentView()).getChildAt(1);
        View smile = grid.getAdapter().getView(0, null, grid);
        smile.performClick();
        // The expected text uses the emoji view's own text, so the test does not depend on which
        // emoji comes first.
        String text = "hello " + ((TextView) smile).getText();
        chat.clickSendMessage(null);

        HubbleV4.Message got = received(bob);
        assertEquals(text, got.getMessageText());
        // The app fills in its own serial number as the sender.
        assertEquals(20001, got.getSenderSrNo());
        waitForBubble(chat, text, chat.getString(R.string.msg_sent, ""));

        // ack() addresses the ack back to the sender and copies the message's id and sent
        // timestamp from the copy bob received.
        bob.send(ack(got, HubbleV4.MessageAck.Type.MESSAGE_RECEIVED_ACK));
        waitForBubble(chat, text, chat.getString(R.string.msg_delivered, ""));
        bob.send(ack(got, HubbleV4.MessageAck.Type.MESSAGE_READ_ACK));
        waitForBubble(chat, text, chat.getString(R.string.msg_read, ""));

        peerSends(bob, 20001, 777, HubbleV4.Message.Type.ORDINARY_TEXT, "hi alice", null);
        waitForBubble(chat, "hi alice", chat.getString(R.string.msg_received, ""));
        // Other responses are skipped until a read ack arrives, for up to 10 s.
        HubbleV4.MessageAck read = bob.await(r -> r.hasMessageackreceived() && r.getMessageackreceived()
                .getMessageAckType() == HubbleV4.MessageAck.Type.MESSAGE_READ_ACK, 10000).getMessageackreceived();
        assertEquals(777, read.getMessageID());

        // Past 128 messages the open transcript still starts with the first.
        for (int i = 0; i < 127; i++)
            peerSends(bob, 20001, 1000 + i, HubbleV4.Message.Type.ORDINARY_TEXT, "line " + i, null);
        waitForBubble(chat, "line 126", chat.getString(R.string.msg_received, ""));
        // Position 0 must still be alice's first message, shown as read, so the list is not cut
        // down to the newest messages.
        assertEquals(0, bubbleIndex(chat, text(text, chat.getString(R.string.msg_read, ""))));
    }
}
