/*
 * Drives one flow from the user's side: a nearby peer on the test server messages this user while
 * the main screen is paused and stopped. The test then checks that the peer gets a delivery ack
 * and that a notification is posted. After the screen resumes, the chats tab must show the
 * conversation as unread. Opening it must send the peer a read ack for the same message id.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BackgroundMessageTest extends Chatting {
    /**
     * With the app in the background a message from another user is stored and acknowledged, and
     * notified; the chats tab shows the conversation as unread; opening it sends the read ack.
     */
    @Test
    public void messageInBackgroundIsNotifiedAndReadAcked() throws Exception {
        // Bob is registered with a profile and a location before the app opens, so he exists when
        // the main screen loads.
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        MainActivity main = openMainAs("alice", 20001);
        host.pump(1000);
        // The last controller the host holds is the screen just launched; pausing then stopping it
        // puts the app in the background.
        ActivityController<? extends Activity> screen = host.activities.get(host.activities.size() - 1);
        screen.pause().stop();

        // Message id 790 is the one the read ack must carry at the end.
        peerSends(bob, 20001, 790, HubbleV4.Message.Type.ORDINARY_TEXT, "are you there?", null);
        assertNotNull("no delivery ack", bob.await(r -> r.hasMessageackreceived() && r.getMessageackreceived()
                .getMessageAckType() == HubbleV4.MessageAck.Type.MESSAGE_RECEIVED_ACK, 15000));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken; its text must match the new-message string.
        Notification notification = host.waitFor("the notification", 10000,
                () -> shadowOf(notifications).getAllNotifications().isEmpty() ? null
                        : shadowOf(notifications).getAllNotifications().get(0));
        assertEquals(main.getString(R.string.new_message_notification),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Restart then resume follows the lifecycle order back to the foreground.
        screen.restart().resume();
        main.m_ViewPager.setCurrentItem(MainActivity.TAB_CHATS);
        View row = host.waitFor("bob's chat row", 20000, () -> row(main, "bob"));
        TextView unread = row.findViewById(R.id.rednotification);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals(main.getString(R.string.red_yellow_notification_new_messages), unread.getText().toString());

        row.performClick();
        ChatActivity chat = host.waitForActivity(ChatActivity.class, 10000);
        waitForBubble(chat, "are you there?", chat.getString(R.string.msg_received, ""));
        // The read ack is awaited only after the received bubble is on screen.
        HubbleV4.HubbleResponse read = bob.await(r -> r.hasMessageackreceived() && r.getMessageackreceived()
                .getMessageAckType() == HubbleV4.MessageAck.Type.MESSAGE_READ_ACK, 15000);
        assertNotNull("no read ack", read);
        assertEquals(790, read.getMessageackreceived().getMessageID());
    }
}
