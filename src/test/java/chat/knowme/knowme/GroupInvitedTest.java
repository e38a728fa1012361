package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GroupInvitedTest extends GroupScreens {
    /**
     * A user invited by a peer admin opens the group's chat and accepts in its dialog. The
     * admin's message shows with the sender's name, and the user's reaches the admin; a member's read
     * receipt marks that member alone. A member who is not an admin sees the admin's change and, once
     * only admins can post, can only view. clickLeaveGroup leaves the group chosen, even after another
     * group's members were viewed; it goes from the lists, and the admin is told.
     */
    @Test
    public void invitedMemberJoinsChatsAndLeaves() throws Exception {
        PeerClient erin = peerNearby("erin", 40001, LATITUDE, LONGITUDE);
        PeerClient frank = peerNearby("frank", 40002, LATITUDE, LONGITUDE);
        MainActivity main = openMainWithFriends("alice", 40000);
        selectTab(main, MainActivity.TAB_GROUPS);
        HubbleV4.Result readers = createGroup(erin, "Readers", false, 0, "alice@40000", "frank@40002");
        join(frank, readers);

        row(main, MainActivity.TAB_GROUPS, "Readers").performClick();
        ChatActivity chat = host.waitForActivity(ChatActivity.class, 10000);
        confirm(chat.getString(R.string.group_join_confirmation));
        awaitGroupMessage(erin, HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED, m -> m.getSenderSrNo() == 40000);
        assertTrue(membersOnServer(erin, readers).getMiniprofileList().stream().allMatch(m -> m.getHasJoinedGroup()));

        groupSays(erin, readers, 7, "hello readers");
        host.waitFor("erin's message with her name", 30000,
                () -> host.describe().contains("[erin] [hello readers]"));
        type(chat, R.id.emojicon_edit_text_chat, "hi erin");
        chat.clickSendMessage(null);
        HubbleV4.Message reply = awaitGroupMessage(erin, HubbleV4.Message.Type.ORDINARY_TEXT, m -> true);
        assertEquals("hi erin", reply.getMessageText());
        assertEquals("alice", reply.getSenderUsername());
        // A member's read receipt marks that member's acknowledgement alone.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(KnowMeApp.DATABASE_DIR + "/KnowMeDB", null, SQLiteDatabase.OPEN_READONLY);
        frank.send(Chatting.ack(reply, HubbleV4.MessageAck.Type.MESSAGE_RECEIVED_ACK));
        host.waitFor("frank's receipt", 20000, () -> DatabaseUtils.queryNumEntries(db, "GroupsAcknowledgements") == 1);
        erin.send(Chatting.ack(reply, HubbleV4.MessageAck.Type.MESSAGE_READ_ACK));
        host.waitFor("erin's read", 20000, () -> DatabaseUtils.queryNumEntries(db, "GroupsAcknowledgements", "msgreadtime > 0") > 0);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "GroupsAcknowledgements", "msgreadtime > 0"));

        erin.send(HubbleV4.HubbleRequest.newBuilder().setSetgroupprofile(HubbleV4.SetGroupProfile.newBuilder()
                .setGroupSrNo(readers.getGroupSrNo()).setGroupCreatorSrNo(readers.getGroupCreatorSrNo())
                .setGroupname("Book Club").setStatus("chapter two").setOnlyAdminCanPost(true)).build());
        host.waitFor("sending closed to members", 30000,
                () -> host.describe().contains(chat.getString(R.string.no_message_onlyadmincanpost)));
        chat.finish();
        host.pump(300);
        popup(row(main, MainActivity.TAB_GROUPS, "Book Club"), R.id.view_profile);
        SaveGroupProfileActivity profile = host.waitForActivity(SaveGroupProfileActivity.class, 10000);
        assertEquals("chapter two", ((EditText) profile.findViewById(R.id.edittext_status)).getText().toString());
        assertEquals(profile.getString(R.string.okay), ((Button) profile.findViewById(R.id.button_save_profile)).getText());
        assertFalse(profile.findViewById(R.id.edittext_groupname).isFocusable());
        profile.clickSaveProfile(null);
        host.pump(300);
        assertTrue(profile.isDestroyed());

        // Another group's members looked at first; the group left is the one chosen, from the chats tab.
        HubbleV4.Result walkers = createGroup(erin, "Walkers", false, 0, "alice@40000");
        popup(row(main, MainActivity.TAB_GROUPS, "Walkers"), R.id.view_members);
        selectTab(main, MainActivity.TAB_CHATS);
        popup(row(main, MainActivity.TAB_CHATS, "Book Club"), R.id.view_profile);
        profile = host.waitForActivity(SaveGroupProfileActivity.class, 10000);
        profile.clickLeaveGroup(null);
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        host.waitFor("leave toast", 30000, () -> main.getString(R.string.leave_success).equals(ShadowToast.getTextOfLatestToast()));
        awaitGroupMessage(erin, HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED, m -> m.getSenderSrNo() == 40000);
        assertEquals(2, membersOnServer(erin, readers).getMiniprofileCount());
        assertEquals(2, membersOnServer(erin, walkers).getMiniprofileCount());
        selectTab(main, MainActivity.TAB_GROUPS);
        main.findViewById(R.id.fab_refresh_list).performClick();
        waitForRows(main, MainActivity.TAB_GROUPS, "Walkers alone", rows -> rows.startsWith("Walkers") && !rows.contains("Book Club"));
    }
}
