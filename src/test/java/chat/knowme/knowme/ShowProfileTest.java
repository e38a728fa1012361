/*
 * Checks a neighbour's profile screen and each of its buttons against a protocol client acting as
 * that neighbour. The client sets the profile that is shown, and later observes on the server the
 * effects of being remembered and blocked.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;

public class ShowProfileTest extends AppTest {
    /**
     * A neighbour's row opens ShowProfileActivity with the profile from the server; message leads to
     * the chat; the popup's view_profile opens it again; read leads to the wall posts; remember and block reach
     * the server (the neighbour hears of the friending, and can no longer see this user once blocked).
     */
    @Test
    public void viewProfileAndItsButtons() throws Exception {
        PeerClient pia = peerNearby("pia", 34002, LATITUDE + 0.005, LONGITUDE);
        // Gender 1 is displayed as gender_male below.
        pia.send(HubbleV4.HubbleRequest.newBuilder().setSetprofile(HubbleV4.SetProfile.newBuilder().setUsername("pia")
                .setStatus("flying today").setOccupation("pilot").setAgeRange(3).setGender(1)).build());
        MainActivity main = openMainAs("vic", 34001);
        selectTab(main, MainActivity.TAB_NEIGHBORS);
        // Waits until a neighbours row shows pia's status, so the row reflects her saved profile.
        waitForRows(main, MainActivity.TAB_NEIGHBORS, "pia listed", text -> text.contains("flying today"));

        rowViews(main, MainActivity.TAB_NEIGHBORS).get(0).performClick();
        ShowProfileActivity profile = host.waitForActivity(ShowProfileActivity.class, 10000);
        // Profile details are fetched after the screen opens, so the test waits for the occupation
        // to appear.
        host.waitFor("pia's occupation", 40000, () -> "pilot".equals(text(profile, R.id.edittext_occupation)));
        assertEquals("flying today", text(profile, R.id.edittext_status));
        assertEquals(profile.getString(R.string.gender_male), text(profile, R.id.textview_gender));
        // Before friending, the toggle offers Remember followed by the name.
        assertEquals("Remember pia", text(profile, R.id.button_remember_forget_me));

        profile.findViewById(R.id.button_message_me).performClick();
        ChatActivity chat = host.waitForActivity(ChatActivity.class, 10000);
        host.waitFor("the chat with pia", 10000, () -> host.describe().contains("pia"));
        chat.finish();
        host.waitForActivity(MainActivity.class, 10000);

        // The row's popup view_profile item opens the same screen a second time.
        popup(rowViews(main, MainActivity.TAB_NEIGHBORS).get(0), R.id.view_profile);
        ShowProfileActivity again = host.waitForActivity(ShowProfileActivity.class, 10000);
        host.waitFor("pia's occupation", 40000, () -> "pilot".equals(text(again, R.id.edittext_occupation)));

        again.findViewById(R.id.button_read_me).performClick();
        // Closing the wall must return to the profile screen.
        host.waitForActivity(WallpostsActivity.class, 10000).finish();
        host.waitForActivity(ShowProfileActivity.class, 10000);

        again.findViewById(R.id.button_remember_forget_me).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming Remember sends a friending that the server passes on to pia as a
        // HASFRIENDEDYOU notification. The button then turns to Forget.
        assertNotNull("pia told of the friending", pia.await(r -> r.hasNotification()
                && r.getNotification().getType() == HubbleV4.Notification.Type.HASFRIENDEDYOU, 40000));
        host.waitFor("forget button", 20000, () -> "Forget pia".equals(text(again, R.id.button_remember_forget_me)));

        again.findViewById(R.id.button_block_me).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("unblock button", 40000, () -> "Unblock pia".equals(text(again, R.id.button_block_me)));
        // Once vic has blocked her, pia's request for vic's mini profile (serial 34001) gets a
        // FAIL status.
        pia.send(HubbleV4.HubbleRequest.newBuilder().setGetuserminiprofile(
                HubbleV4.GetUserMiniProfile.newBuilder().setSrNo(34001)).build());
        assertEquals(HubbleV4.Result.Type.FAIL, pia.await(HubbleV4.HubbleResponse::hasMiniprofile, 5000)
                .getMiniprofile().getMiniProfileResult().getStatus());
    }

    /**
     * Returns the current text of the TextView with the given id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
