package chat.knowme.knowme;


import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.ByteString;

import java.util.function.Predicate;


/** Helpers for the chat tests: opening a chat the way the app does, reading its transcript, peers' messages. */
abstract class Chatting extends AppTest {

    static HubbleV4.HubbleRequest ack(HubbleV4.Message m, HubbleV4.MessageAck.Type type) {
        return HubbleV4.HubbleRequest.newBuilder().setSendmessageack(HubbleV4.MessageAck.newBuilder()
                .setMessageAckType(type).setReceiverSrNo(m.getSenderSrNo()).setMessageID(m.getMessageID())
                .setMessageSentTimestamp(m.getSentTimestamp())).build();
    }

    /** A one-to-one message from the peer: text, or bytes of the given type. */
    static void peerSends(PeerClient peer, long to, long id, HubbleV4.Message.Type type, String text, byte[] bytes) {
        HubbleV4.Message.Builder m = HubbleV4.Message.newBuilder().setReceiverSrNo(to).setMessageID(id)
                .setMessageType(type);
        if (text != null)
            m.setMessageText(text);
        if (bytes != null)
            m.setMessageBytes(ByteString.copyFrom(bytes));
        peer.send(HubbleV4.HubbleRequest.newBuilder().setSendmessage(m).build());
    }

    /** The next message the peer receives (the app runs meanwhile). */
    HubbleV4.Message received(PeerClient peer) {
        return host.waitFor("a message to the peer", 20000,
                () -> peer.await(HubbleV4.HubbleResponse::hasMessagereceived, 0)).getMessagereceived();
    }

    /** Neighbours tab: the user's row, its overflow popup, send_message. */
    ChatActivity openChatFromNeighbours(MainActivity main, String name) {
        main.m_ViewPager.setCurrentItem(MainActivity.TAB_NEIGHBORS);
        popup(host.waitFor(name + "'s row", 30000, () -> row(main, name)), R.id.send_message);
        return host.waitForActivity(ChatActivity.class, 10000);
    }

    /** The shown list row whose name starts with the given name, or null. */
    static View row(MainActivity main, String name) {
        return row(main.m_ViewPager, name);
    }

    static View row(View root, String name) {
        return find(root, v -> v.getId() == R.id.list_row && v.isShown()
                && ((TextView) v.findViewById(R.id.nameinlist)).getText().toString().startsWith(name));
    }

    static View find(View view, Predicate<View> match) {
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The transcript's row views, as the list draws them. */
    static View bubble(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.msgListView);
        return list.getAdapter().getView(position, null, list);
    }

    /** The position of the first bubble that matches, or -1. */
    static int bubbleIndex(ChatActivity chat, Predicate<View> match) {
        ListView list = chat.findViewById(R.id.msgListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (match.test(bubble(chat, i)))
                return i;
        return -1;
    }

    static Predicate<View> text(String text, String statusPrefix) {
        return v -> text.equals(((TextView) v.findViewById(R.id.message_text)).getText().toString())
                && ((TextView) v.findViewById(R.id.message_time)).getText().toString().startsWith(statusPrefix);
    }

    /** A bubble showing a picture, with a status line starting with the prefix. */
    static Predicate<View> image(String statusPrefix) {
        return v -> v.findViewById(R.id.message_image).getVisibility() == View.VISIBLE
                && ((android.widget.ImageView) v.findViewById(R.id.message_image)).getDrawable() != null
                && ((TextView) v.findViewById(R.id.message_time)).getText().toString().startsWith(statusPrefix);
    }

    /** Waits for a bubble that matches; returns its position. */
    int waitForBubble(ChatActivity chat, String what, Predicate<View> match) {
        return host.waitFor("bubble " + what, 20000, () -> {
            int i = bubbleIndex(chat, match);
            return i < 0 ? null : i;
        });
    }

    void waitForBubble(ChatActivity chat, String text, String statusPrefix) {
        waitForBubble(chat, "\"" + text + "\" " + statusPrefix, text(text, statusPrefix));
    }
}
