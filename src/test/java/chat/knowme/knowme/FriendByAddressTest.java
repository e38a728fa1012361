package chat.knowme.knowme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

public class FriendByAddressTest extends AppTest {
    /**
     * On the friends tab the FAB asks for a KnowMe address; a registered user's username and serial
     * number make them a friend, an address the server doesn't know gets the app's error, and a friend already
     * listed is refused by the app before asking the server.
     */
    @Test
    public void friendByAddress() throws Exception {
        PeerClient carol = peerNearby("carol", 20003, -33.86, 151.21);
        MainActivity main = openMainAs("alice", 20001);
        RecyclerView friends = showTab(main, MainActivity.TAB_REMEMBERED);

        enterAddress(main, "carol", "20003");
        waitForToast(main.getString(R.string.friend_success));
        waitForRow(friends, "carol", true);
        awaitNotice(carol, 20001, HubbleV4.Notification.Type.HASFRIENDEDYOU);

        enterAddress(main, "nobody", "29999");
        waitForDialog(main.getString(R.string.friend_fail));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        enterAddress(main, "carol", "20003");
        waitForToast(main.getString(R.string.member_already_exists));
    }

    private void enterAddress(MainActivity main, String username, String srNo) {
        main.findViewById(R.id.fab_status_update).performClick();
        Dialog dialog = waitForDialog(main.getString(R.string.friend_by_id));
        ((TextView) dialog.findViewById(R.id.input_knowmeusername)).setText(username);
        ((TextView) dialog.findViewById(R.id.input_knowmesrno)).setText(srNo);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }
}
