/*
 * Drives group creation end to end: validation errors in CreateGroupActivity, a photo chosen
 * through a faked gallery and crop, members picked by address and from friends, and finally
 * joining a public group by its numbers. Peers stand in for other users and confirm each result
 * through the messages they receive and the server's lists. The same CreateGroupActivity instance
 * is reused across the failed and successful saves, so each field keeps what earlier steps typed.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics lets Robolectric decode the JPEG photo into a real bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupCreateTest extends GroupScreens {
    /**
     * The groups tab FAB opens CreateGroupActivity; an empty name, an overlong public id or member number
     * get the app's errors; a name, status, photo (kept when a later crop fails) and a friend picked in
     * SelectListItemsActivity create the group on the server and in the groups tab, and the friend is invited.
     * A public group's address joins the user to it from fab_refresh_list.
     * The chats tab share FAB hands an app invitation to the share chooser.
     */
    @Test
    public void createJoinAndInvite() throws Exception {
        PeerClient bob = peerNearby("bob", 20001, LATITUDE, LONGITUDE);
        PeerClient carol = peerNearby("carol", 20002, LATITUDE, LONGITUDE);
        // carol's public group Hikers, numbered 77, exists before alice opens the app so that
        // alice can join it by address later.
        HubbleV4.Result hikers = createGroup(carol, "Hikers", true, 77);
        MainActivity main = openMainWithFriends("alice", 20000, "bob@20001");

        selectTab(main, MainActivity.TAB_CHATS);
        // On the chats tab, fab_refresh_list shares an invitation whose text contains alice's own
        // address.
        main.findViewById(R.id.fab_refresh_list).performClick();
        confirm(main.getString(R.string.confirm_share_invitation_to_join_knowme));
        assertTrue(sharedText().contains("alice@20000"));

        selectTab(main, MainActivity.TAB_GROUPS);
        main.findViewById(R.id.fab_status_update).performClick();
        confirm(main.getString(R.string.confirm_create_new_group));
        CreateGroupActivity create = host.waitForActivity(CreateGroupActivity.class, 10000);
        create.clickSaveProfile(null);
        confirm(create.getString(R.string.invalid_groupname));

        type(create, R.id.edittext_groupname, "Climbers");
        RadioGroup types = create.findViewById(R.id.radiogroup_grouptype);
        types.getChildAt(1).performClick();
        type(create, R.id.edittext_groupid, "12345678901");
        create.clickSaveProfile(null);
        confirm(create.getString(R.string.invalid_groupsrno));
        types.getChildAt(0).performClick();
        type(create, R.id.edittext_status, "up we go");
        create.clickSetProfileImage(create.findViewById(R.id.imageview_profile));
        clickDialogItem(create.getString(R.string.choose_from_gallery));
        answerGalleryAndCrop(jpeg(0x3366CC, 64));
        create.clickSetProfileImage(create.findViewById(R.id.imageview_profile));
        clickDialogItem(create.getString(R.string.choose_from_gallery));
        answerGalleryAndCrop(new byte[] {1});
        create.clickEditTextMembers(create.findViewById(R.id.edittext_members));
        clickDialogItem(create.getString(R.string.add_member_using_knowme_address));
        ((EditText) AndroidHost.dialog().findViewById(R.id.input_knowmeusername)).setText("bob");
        ((EditText) AndroidHost.dialog().findViewById(R.id.input_knowmesrno)).setText("123456789012345678901");
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        waitForToast(create.getString(R.string.invalid_srno));
        create.clickEditTextMembers(create.findViewById(R.id.edittext_members));
        clickDialogItem(create.getString(R.string.add_members_from_friendslist));
        selectItems("bob");
        EditText members = create.findViewById(R.id.edittext_members);
        // The members field shows bob with his number only after the app has validated him, so the
        // save waits for the exact text.
        host.waitFor("bob validated", 30000, () -> members.getText().toString().equals("bob@20001; "));
        create.clickSaveProfile(null);
        confirm(create.getString(R.string.private_group_created_success));

        MainActivity after = host.waitForActivity(MainActivity.class, 10000);
        selectTab(after, MainActivity.TAB_GROUPS);
        row(after, MainActivity.TAB_GROUPS, "Climbers");
        HubbleV4.Message invitation = awaitGroupMessage(bob, HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED,
                m -> m.getGroupName().equals("Climbers"));
        assertEquals("up we go", invitation.getNotificationGroupProfile().getStatus());
        assertTrue(invitation.getNotificationGroupProfile().hasIconURL());
        // bob belongs to no other group, so the first group the server lists for him is Climbers.
        assertEquals("Climbers", groupsOnServer(bob).getGroupprofile(0).getName());

        after.findViewById(R.id.fab_refresh_list).performClick();
        EditText groupSrNo = AndroidHost.dialog().findViewById(R.id.input_groupsrno);
        // 77 and 20002 are the group and creator numbers of carol's Hikers.
        groupSrNo.setText("77");
        ((EditText) AndroidHost.dialog().findViewById(R.id.input_groupcreatorsrno)).setText("20002");
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        confirm(after.getString(R.string.you_joined_group) + " 'Hikers'");
        row(after, MainActivity.TAB_GROUPS, "Hikers");
        awaitGroupMessage(carol, HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED, m -> m.getSenderSrNo() == 20000);
        // Hikers now has two members, carol and alice.
        assertEquals(2, membersOnServer(carol, hikers).getMiniprofileCount());
    }
}
