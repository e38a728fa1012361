/*
 * Checks an admin's chat and profile editing in a private group whose other members, bob and
 * carol, have both joined. The chat message and the profile change are each verified by what the
 * peers receive. The session ends with a leave attempt that must fail, which is confirmed by the
 * server still listing three members.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics gives the photo crop a real decoded bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupProfileTest extends GroupScreens {
    /**
     * The admin's message from the group chat reaches every joined member with the sender's name.
     * In SaveGroupProfileActivity the admin changes name, status, photo (a second crop that can't be read
     * keeps it) and only-admins-can-post, and the members get the new profile. The only admin cannot leave while members stay.
     */
    @Test
    public void adminChatsEditsProfileAndCannotLeave() throws Exception {
        PeerClient bob = peerNearby("bob", 50001, LATITUDE, LONGITUDE);
        PeerClient carol = peerNearby("carol", 50002, LATITUDE, LONGITUDE);
        // One slot so the earlierRun lambda can pass out the created group's Result.
        HubbleV4.Result[] cooks = new HubbleV4.Result[1];
        MainActivity main = openMainWithFriends("alice", 50000,
                earlier -> cooks[0] = createGroup(earlier, "Cooks", false, 0, "bob@50001", "carol@50002"));
        join(bob, cooks[0]);
        join(carol, cooks[0]);
        selectTab(main, MainActivity.TAB_GROUPS);

        popup(row(main, MainActivity.TAB_GROUPS, "Cooks"), R.id.send_message);
        ChatActivity chat = host.waitForActivity(ChatActivity.class, 10000);
        type(chat, R.id.emojicon_edit_text_chat, "dinner at 8");
        chat.clickSendMessage(null);
        // Each joined peer must receive the text with alice as the sender's name.
        for (PeerClient member : new PeerClient[]{bob, carol}) {
            HubbleV4.Message message = awaitGroupMessage(member, HubbleV4.Message.Type.ORDINARY_TEXT, m -> true);
            assertEquals("dinner at 8", message.getMessageText());
            assertEquals("alice", message.getSenderUsername());
        }
        chat.finish();
        // Pumping lets the chat's finish take effect before the groups tab is used again.
        host.pump(300);

        popup(row(main, MainActivity.TAB_GROUPS, "Cooks"), R.id.view_profile);
        SaveGroupProfileActivity profile = host.waitForActivity(SaveGroupProfileActivity.class, 10000);
        type(profile, R.id.edittext_groupname, "Chefs");
        type(profile, R.id.edittext_status, "new menu");
        check(profile, R.id.checkbox_onlyadmincanpost);
        profile.clickSetProfileImage(profile.findViewById(R.id.imageview_profile));
        clickDialogItem(profile.getString(R.string.choose_from_gallery));
        answerGalleryAndCrop(jpeg(0x3366CC, 64));
        // A second photo whose crop can't be read keeps the first.
        profile.clickSetProfileImage(profile.findViewById(R.id.imageview_profile));
        clickDialogItem(profile.getString(R.string.choose_from_gallery));
        answerGalleryAndCrop("not a photo".getBytes());
        profile.clickSaveProfile(null);
        confirm(profile.getString(R.string.group_profile_saved));
        HubbleV4.GroupProfile changed = awaitGroupMessage(bob, HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED,
                m -> true).getNotificationGroupProfile();
        assertEquals("Chefs", changed.getName());
        assertEquals("new menu", changed.getStatus());
        assertTrue(changed.getOnlyAdminCanPost());
        assertTrue(changed.hasImageURL());

        // Saving the profile returns to a MainActivity, so the main reference is fetched again.
        main = host.waitForActivity(MainActivity.class, 10000);
        // alice is the only admin while bob and carol stay, so leaving must fail with
        // leave_fail_admin.
        popup(row(main, MainActivity.TAB_GROUPS, "Chefs"), R.id.leave_group);
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        waitForDialog(main.getString(R.string.leave_fail_admin));
        assertEquals(3, membersOnServer(bob, cooks[0]).getMiniprofileCount());
    }
}
