package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BlockNeighbourTest extends AppTest {
    /**
     * A neighbour's popup block_neighbor, confirmed, blocks them: they leave the neighbours tab and are
     * listed as blocked on the friends tab, are told, and no longer see this user; unblock from their popup on
     * the friends tab brings them back to the neighbours tab. Blocked by them in turn, this user sees them
     * leave the neighbours tab at once (HASBLOCKEDYOU).
     */
    @Test
    public void blockThenUnblockNeighbour() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.01, LONGITUDE);
        MainActivity main = openMainAs("alice", 20001);
        RecyclerView neighbours = showTab(main, MainActivity.TAB_NEIGHBORS);
        waitForRow(neighbours, "bob", true);

        pickFromRowPopup(neighbours, "bob", R.id.block_neighbor);
        waitForDialog(main.getString(R.string.confirm_block) + "bob");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The list task that follows shows its spinner over this dialog and dismisses it.
        String blocked = main.getString(R.string.block_success);
        AlertDialog told = host.waitFor("dialog " + blocked, 40000, () -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d instanceof AlertDialog && blocked.equals(
                        ((TextView) d.findViewById(android.R.id.message)).getText().toString()))
                .map(d -> (AlertDialog) d).findFirst().orElse(null));
        told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRow(neighbours, "bob", false);
        awaitNotice(bob, 20001, HubbleV4.Notification.Type.HASBLOCKEDYOU);
        assertEquals(HubbleV4.Result.Type.FAIL, miniProfileSeenBy(bob, 20001).getMiniProfileResult().getStatus());
        RecyclerView friends = showTab(main, MainActivity.TAB_REMEMBERED);
        waitForRow(friends, "bob", true);

        pickFromRowPopup(friends, "bob", R.id.unblock);
        waitForDialog(main.getString(R.string.confirm_unblock) + "bob");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.unblock_success));
        waitForRow(friends, "bob", false);
        awaitNotice(bob, 20001, HubbleV4.Notification.Type.HASUNBLOCKEDYOU);
        assertEquals(HubbleV4.Result.Type.SUCCESS, miniProfileSeenBy(bob, 20001).getMiniProfileResult().getStatus());
        neighbours = showTab(main, MainActivity.TAB_NEIGHBORS);
        waitForRow(neighbours, "bob", true);

        bob.send(HubbleV4.HubbleRequest.newBuilder().setBlockunblockneighbor(
                HubbleV4.BlockUnblockNeighbor.newBuilder().setSrNo(20001).setBlockOrUnblock(true)).build());
        waitForRow(neighbours, "bob", false);
    }
}
