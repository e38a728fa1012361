/*
 * Checks the quick status update on the neighbours tab. The dialog starts with the current status,
 * the new status is sent, and a second protocol client reads the mini profile back from the
 * server.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StatusUpdateTest extends AppTest {
    /**
     * fab_status_update on the neighbours tab sends the new status; the server holds it, the visible user
     * stays visible, and the toast shows.
     */
    @Test
    public void quickStatusUpdateReachesTheServer() throws Exception {
        MainActivity main = openMainAs("stan", 31001);
        selectTab(main, MainActivity.TAB_NEIGHBORS);

        main.findViewById(R.id.fab_status_update).performClick();
        host.pump(100);
        EditText status = AndroidHost.dialog().findViewById(R.id.quick_editstatus);
        // The dialog is prefilled with the status the account was opened with.
        assertEquals("status of stan", status.getText().toString());
        status.setText("gone fishing");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The success toast signals that the update finished, so the server is queried only after
        // it appears.
        host.waitFor("the toast", 40000, () -> main.getString(R.string.quick_status_update_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        PeerClient other = peer(31002);
        other.send(HubbleV4.HubbleRequest.newBuilder().setGetuserminiprofile(
                HubbleV4.GetUserMiniProfile.newBuilder().setSrNo(31001)).build());
        HubbleV4.MiniProfile stan = other.await(HubbleV4.HubbleResponse::hasMiniprofile, 5000).getMiniprofile();
        assertEquals("gone fishing", stan.getStatus());
        // Updating the status must not change the user's visibility.
        assertTrue("a visible user stays visible", stan.getIsVisible());
    }
}
