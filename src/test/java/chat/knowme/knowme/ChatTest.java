package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;

/** Job 8 and the rules it rests on: one-to-one text chat with a user nearby. */
public class ChatTest extends AppTest {

    @Test
    public void textChatWithMarksAndReply() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        MainActivity main = openMainAs("alice", 20001);
        ChatActivity chat = openChatFromNeighbours(main, "bob");

        chat.clickSendMessage(null);
        host.pump(300);
        assertNull("an empty message is not sent", bob.await(HubbleV4.HubbleResponse::hasMessagereceived, 500));

        EditText box = chat.findViewById(R.id.emojicon_edit_text_chat);
        box.setText("hello ");
        box.setSelection(6);
        chat.findViewById(R.id.emoji_smiley_chat).performClick();
        PopupWindow emojis = shadowOf(host.app).getLatestPopupWindow();
        GridView grid = (GridView) ((ViewGroup) emojis.getContentView()).getChildAt(1);
        View smile = grid.getAdapter().getView(0, null, grid);
        smile.performClick();
        String text = "hello " + ((TextView) smile).getText();
        chat.clickSendMessage(null);

        HubbleV4.Message got = bob.await(HubbleV4.HubbleResponse::hasMessagereceived, 10000).getMessagereceived();
        assertEquals(text, got.getMessageText());
        assertEquals(20001, got.getSenderSrNo());
        waitForBubble(chat, text, chat.getString(R.string.msg_sent, ""));

        bob.send(ack(got, HubbleV4.MessageAck.Type.MESSAGE_RECEIVED_ACK));
        waitForBubble(chat, text, chat.getString(R.string.msg_delivered, ""));
        bob.send(ack(got, HubbleV4.MessageAck.Type.MESSAGE_READ_ACK));
        waitForBubble(chat, text, chat.getString(R.string.msg_read, ""));

        bob.send(HubbleV4.HubbleRequest.newBuilder().setSendmessage(HubbleV4.Message.newBuilder()
                .setReceiverSrNo(20001).setMessageID(777).setMessageType(HubbleV4.Message.Type.ORDINARY_TEXT)
                .setMessageText("hi alice")).build());
        waitForBubble(chat, "hi alice", chat.getString(R.string.msg_received, ""));
        HubbleV4.MessageAck read = bob.await(r -> r.hasMessageackreceived() && r.getMessageackreceived()
                .getMessageAckType() == HubbleV4.MessageAck.Type.MESSAGE_READ_ACK, 10000).getMessageackreceived();
        assertEquals(777, read.getMessageID());
    }

    static HubbleV4.HubbleRequest ack(HubbleV4.Message m, HubbleV4.MessageAck.Type type) {
        return HubbleV4.HubbleRequest.newBuilder().setSendmessageack(HubbleV4.MessageAck.newBuilder()
                .setMessageAckType(type).setReceiverSrNo(m.getSenderSrNo()).setMessageID(m.getMessageID())
                .setMessageSentTimestamp(m.getSentTimestamp())).build();
    }

    /** Neighbours tab: the user's row, its overflow popup, send_message. */
    ChatActivity openChatFromNeighbours(MainActivity main, String name) {
        main.m_ViewPager.setCurrentItem(MainActivity.TAB_NEIGHBORS);
        View row = host.waitFor(name + "'s row", 30000, () -> row(main, name));
        row.findViewById(R.id.item_overflow).performClick();
        host.pump(100);
        clickPopupItem(main.getString(R.string.menu_send_message));
        return host.waitForActivity(ChatActivity.class, 10000);
    }

    /** The list row on the current tab whose name starts with the given name. */
    static View row(MainActivity main, String name) {
        View page = main.m_ViewPager.getChildAt(0) == null ? null : find(main.m_ViewPager, name);
        return page;
    }

    private static View find(View view, String name) {
        if (view.getId() == R.id.list_row && view.getVisibility() == View.VISIBLE
                && ((TextView) view.findViewById(R.id.nameinlist)).getText().toString().startsWith(name))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the item with the given title in the popup menu shown last. */
    void clickPopupItem(String title) {
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertNotNull("no popup shown", popup);
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? popup.getContentView().findViewById(android.R.id.list) : findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.pump(100);
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits for a bubble with the text whose status line starts with the given prefix. */
    void waitForBubble(ChatActivity chat, String text, String status) {
        ListView list = chat.findViewById(R.id.msgListView);
        host.waitFor("bubble \"" + text + "\" " + status, 20000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View bubble = list.getAdapter().getView(i, null, list);
                if (text.equals(((TextView) bubble.findViewById(R.id.message_text)).getText().toString())
                        && ((TextView) bubble.findViewById(R.id.message_time)).getText().toString().startsWith(status))
                    return true;
            }
            return false;
        });
    }
}
