/*
 * Checks friending and unfriending a nearby peer on both sides: the app's dialogs and toasts,
 * which tab shows bob's row, the notices bob receives and how the server answers bob about alice's
 * friendship. Adding goes through the neighbours tab's row popup and a dialog naming bob's
 * address; removing goes through the friends tab's popup and a dialog whose text ends in bob's
 * name.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import chat.knowme.knowme.HubbleV4.Notification.Type;

public class FriendNeighbourTest extends AppTest {
    /**
     * A neighbour's popup add_friend, confirmed, makes them a friend: they move from the neighbours tab
     * to the friends tab, they are told and the server shows the friendship; remove_friend on the friends tab
     * undoes it.
     */
    @Test
    public void friendThenUnfriendNeighbour() throws Exception {
        // 0.01 degrees of latitude puts bob about 1.1 km away.
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.01, LONGITUDE);
        MainActivity main = openMainAs("alice", 20001);
        RecyclerView neighbours = showTab(main, MainActivity.TAB_NEIGHBORS);
        waitForRow(neighbours, "bob", true);

        pickFromRowPopup(neighbours, "bob", R.id.add_friend);
        waitForDialog("bob@20002");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.friend_success));
        // Once he is a friend, bob's row must leave the neighbours list.
        waitForRow(neighbours, "bob", false);
        awaitNotice(bob, 20001, Type.HASFRIENDEDYOU);
        // Bob asks the server for alice's mini profile; a successful answer with amIFriend set
        // shows the friendship is stored there.
        HubbleV4.MiniProfile alice = miniProfileSeenBy(bob, 20001);
        assertEquals(HubbleV4.Result.Type.SUCCESS, alice.getMiniProfileResult().getStatus());
        assertTrue(alice.getAmIFriend());
        RecyclerView friends = showTab(main, MainActivity.TAB_REMEMBERED);
        waitForRow(friends, "bob", true);

        pickFromRowPopup(friends, "bob", R.id.remove_friend);
        waitForDialog(main.getString(R.string.confirm_unfriend) + "bob");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.forget_success));
        awaitNotice(bob, 20001, Type.HASUNFRIENDEDYOU);
        // After unfriending, the same query answers false.
        assertFalse(miniProfileSeenBy(bob, 20001).getAmIFriend());
        waitForRow(friends, "bob", false);
    }
}
