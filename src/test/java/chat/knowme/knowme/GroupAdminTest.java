/*
 * Runs an admin's whole session with a public group against real peers: alice creates the group
 * with bob and carol during her earlier run, bob and carol join, and alice then works through the
 * groups tab. Each UI step is checked twice, once by a message a peer receives and once by the
 * member list the server returns. The steps build on each other, so their order matters: dave is
 * added before bob is made admin, and carol is removed before the final count.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class GroupAdminTest extends GroupScreens {
    /**
     * The groups tab shows the user's group and view_members its members from the server, also after
     * action_refresh_lists. The admin adds a friend picked in SelectListItemsActivity, who is invited.
     * A member is made admin, another is removed; the members are told. The group FAB
     * hands the public group's invitation to the share chooser.
     */
    @Test
    public void adminManagesMembers() throws Exception {
        PeerClient bob = peerNearby("bob", 30001, LATITUDE, LONGITUDE);
        PeerClient carol = peerNearby("carol", 30002, LATITUDE, LONGITUDE);
        PeerClient dave = peerNearby("dave", 30003, LATITUDE, LONGITUDE);
        // A one-slot array lets the earlierRun lambda hand the group's Result back out, because a
        // local captured by a lambda must be effectively final.
        HubbleV4.Result[] runners = new HubbleV4.Result[1];
        // openMainWithFriends friends dave before earlierRun creates the group, so alice is the
        // creator and dave can be picked later.
        MainActivity main = openMainWithFriends("alice", 30000,
                earlier -> runners[0] = createGroup(earlier, "Runners", true, 88, "bob@30001", "carol@30002"), "dave@30003");
        join(bob, runners[0]);
        join(carol, runners[0]);

        selectTab(main, MainActivity.TAB_GROUPS);
        // Refreshing first means the groups list and the members shown come from the server.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_lists));
        popup(row(main, MainActivity.TAB_GROUPS, "Runners"), R.id.view_members);
        row(main, MainActivity.TAB_GROUPS, "bob");
        row(main, MainActivity.TAB_GROUPS, "carol");

        main.findViewById(R.id.fab_status_update).performClick();
        clickDialogItem(main.getString(R.string.add_members_from_friendslist));
        selectItems("dave");
        confirm(main.getString(R.string.member_added));
        // dave receives the added notice only once the server has invited him; the predicate
        // ignores notices from other groups.
        awaitGroupMessage(dave, HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED, m -> m.getGroupName().equals("Runners"));
        row(main, MainActivity.TAB_GROUPS, "dave");

        popup(row(main, MainActivity.TAB_GROUPS, "bob"), R.id.make_group_admin);
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // ShadowToast reports only the latest toast, so this polls for up to 30 s until it reads
        // addadmin_success.
        host.waitFor("admin toast", 30000, () -> main.getString(R.string.addadmin_success).equals(ShadowToast.getTextOfLatestToast()));
        awaitGroupMessage(carol, HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED, m -> true);

        popup(row(main, MainActivity.TAB_GROUPS, "carol"), R.id.remove_from_group);
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        host.waitFor("remove toast", 30000, () -> main.getString(R.string.remove_success).equals(ShadowToast.getTextOfLatestToast()));
        // The removal notice carries the removed member's address as its message bytes, so it is
        // compared with carol@30002 encoded the same way.
        awaitGroupMessage(carol, HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED,
                m -> m.getMessageBytes().equals(address("carol@30002").toByteString()));
        HubbleV4.NeighborsList members = membersOnServer(bob, runners[0]);
        assertEquals(3, members.getMiniprofileCount());
        for (HubbleV4.MiniProfile member : members.getMiniprofileList()) {
            assertFalse(member.getUsername().equals("carol"));
            // Three members remain: alice and bob should be admins, and dave should not, so the
            // admin flag equals "not dave".
            assertEquals(!member.getUsername().equals("dave"), member.getIsGroupAdmin());
        }

        main.findViewById(R.id.fab_status_update).performClick();
        clickDialogItem(main.getString(R.string.invite_other_contacts));
        confirm(main.getString(R.string.confirm_public_group_invitation));
        // The invitation joins the public number 88 given to createGroup with alice's number
        // 30000.
        assertTrue(sharedText().contains("88@30000"));
    }
}
