/*
 * Drives a chat between the app, signed in as alice, and a nearby peer bob through the
 * attach-location menu, and checks the location message in both directions. The sent payload is
 * read as two doubles, latitude then longitude, and the received one is built the same way, so
 * both sides use sixteen bytes of big-endian doubles. The received bubble is then laid out by hand
 * to check that its label fits, and tapped to check the map intent.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.ByteBuffer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatLocationTest extends Chatting {
    /**
     * Attach location, confirmed: this device's location reaches the other user; a location from the
     * other user shows as a location bubble with its whole label, and a tap on it opens the map.
     */
    @Test
    public void ownLocationSentAndReceivedOneOpensMap() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        ChatActivity chat = openChatFromNeighbours(openMainAs("alice", 20001), "bob");

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_attach_location));
        // The confirmation dialog names the peer; its positive button sends this device's
        // location, which the asserts below expect to equal LATITUDE and LONGITUDE.
        waitForDialog("bob");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        HubbleV4.Message got = received(bob);
        assertEquals(HubbleV4.Message.Type.MESSAGEBYTES_LOCATION, got.getMessageType());
        ByteBuffer place = ByteBuffer.wrap(got.getMessageBytes().toByteArray());
        assertEquals(LATITUDE, place.getDouble(), 1e-6);
        assertEquals(LONGITUDE, place.getDouble(), 1e-6);

        // Message id 779 from bob to serial number 20001, with 51.5 and -0.125 packed into 16
        // bytes in the same order as read above.
        peerSends(bob, 20001, 779, HubbleV4.Message.Type.MESSAGEBYTES_LOCATION, null,
                ByteBuffer.allocate(16).putDouble(51.5).putDouble(-0.125).array());
        String tap = chat.getString(R.string.tap_to_see_my_location);
        int at = waitForBubble(chat, "location received", text(tap, chat.getString(R.string.msg_received, "")));
        ListView list = chat.findViewById(R.id.msgListView);
        View row = bubble(chat, at);
        // A row built by getView has not been laid out, so it is measured at the list's exact
        // width with unbounded height; without this the label's height would not match what the
        // list really draws.
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        TextView label = row.findViewById(R.id.message_text);
        // The text layout must be no taller than the view, so a label that wraps over several
        // lines is not clipped.
        assertTrue("the label is cut", label.getLayout().getHeight() <= label.getHeight());
        list.performItemClick(bubble(chat, at), at, at);
        host.pump(100);
        Intent map = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The expected URI repeats the received coordinates both in the geo path and in its q
        // parameter.
        assertEquals("geo:51.5,-0.125?q=51.5,-0.125", map.getDataString());
    }
}
