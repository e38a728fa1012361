package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class FriendsListTest extends AppTest {
    /**
     * The friends tab lists the friends and then the blocked users the server holds for this user, the
     * heading counting friends, also after the screen is recreated (as on rotation); its refresh FAB fetches them
     * again (a blocked user's change of name reaches this user only so).
     */
    @Test
    public void friendsTabListsFriendsAndBlocked() throws Exception {
        peerNearby("carol", 20003, -33.86, 151.21);
        PeerClient dave = peerNearby("dave", 20004, LATITUDE, LONGITUDE);
        MainActivity main = openMainWithLists("alice", 20001, 20003, 20004);
        RecyclerView friends = showTab(main, MainActivity.TAB_REMEMBERED);
        waitForRow(friends, "dave", true);
        assertEquals(Arrays.asList("carol", "dave"), names(friends));
        assertEquals(String.format(main.getString(R.string.showing_list_of_friends), 1),
                ((TextView) ((android.view.View) friends.getParent()).findViewById(R.id.tab_information)).getText().toString());
        host.activities.get(host.activities.size() - 1).recreate();
        main = (MainActivity) host.current();
        friends = showTab(main, MainActivity.TAB_REMEMBERED);
        assertEquals(Arrays.asList("carol", "dave"), names(friends));

        dave.send(HubbleV4.HubbleRequest.newBuilder().setSetprofile(HubbleV4.SetProfile.newBuilder()
                .setUsername("david")).build());
        dave.await(HubbleV4.HubbleResponse::hasResult, 5000);
        main.findViewById(R.id.fab_refresh_list).performClick();
        waitForRow(friends, "david", true);
        assertEquals(Arrays.asList("carol", "david"), names(friends));
    }

    /** openMainAs, with a friend and a blocked user kept on the server for this user. */
    private MainActivity openMainWithLists(String username, long srNo, long friend, long blocked) throws Exception {
        return openMainAs(username, srNo, earlier -> {
            earlier.send(HubbleV4.HubbleRequest.newBuilder().setFriendunfriendneighbor(HubbleV4.FriendUnfriendNeighbor
                    .newBuilder().setKnowMeAddressToFriendUnfriend(HubbleV4.KnowMeAddress.newBuilder().setSrNo(friend)
                            .setUsername("")).setFriendOrUnfriend(true)).build());
            earlier.send(HubbleV4.HubbleRequest.newBuilder().setBlockunblockneighbor(HubbleV4.BlockUnblockNeighbor
                    .newBuilder().setSrNo(blocked).setBlockOrUnblock(true)).build());
            earlier.await(r -> r.hasResult() && r.getResult().getRequestCode() == HubbleV4.HubbleRequest.BLOCKUNBLOCKNEIGHBOR_FIELD_NUMBER, 5000);
        });
    }
}
