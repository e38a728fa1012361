/*
 * Gives alice a group "Runners" that bob has joined, plus messages from bob, carol and the group,
 * then deletes conversations through the chats tab's row popups. Each deletion goes through
 * deleteChat: the popup's delete_chat item, a confirmation naming the user's address or the group
 * followed by a question mark, and then a wait until no row on the tab starts with that name. In
 * between, the group's chat is opened from the groups tab.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class DeleteChatTest extends GroupScreens {
    /**
     * Chats tab, popup delete_chat, confirmed: a user's conversation and its messages are gone, and so
     * is a group's after another user's. A group row tapped after a user's popup opens the group's chat.
     */
    @Test
    public void deleteConversations() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        PeerClient carol = peerNearby("carol", 20003, LATITUDE, LONGITUDE);
        // A one-element array lets the lambda given to openMainWithFriends store the created group
        // for the rest of the test.
        HubbleV4.Result[] runners = new HubbleV4.Result[1];
        MainActivity main = openMainWithFriends("alice", 20001,
                earlier -> runners[0] = createGroup(earlier, "Runners", false, 0, "bob@20002"));
        join(bob, runners[0]);
        Chatting.peerSends(bob, 20001, 800, HubbleV4.Message.Type.ORDINARY_TEXT, "remember me", null);
        Chatting.peerSends(carol, 20001, 801, HubbleV4.Message.Type.ORDINARY_TEXT, "hi alice", null);
        groupSays(bob, runners[0], 802, "run at 7");
        main.m_ViewPager.setCurrentItem(MainActivity.TAB_CHATS);
        // Looks up the group's row on the chats tab before any deletion.
        row(main, MainActivity.TAB_CHATS, "Runners");
        deleteChat(main, "bob", "bob@20002");
        // Nothing is returned for bob's serial number once his conversation is deleted.
        assertNull(ChattersListManager.getInstance().getChatMessages(20002, 0, Integer.MAX_VALUE));

        selectTab(main, MainActivity.TAB_GROUPS);
        row(main, MainActivity.TAB_GROUPS, "Runners").performClick();
        ChatActivity chat = host.waitForActivity(ChatActivity.class, 10000);
        assertTrue(((TextView) chat.findViewById(R.id.chat_toolbar_title)).getText().toString().startsWith("Runners"));
        chat.finish();
        host.pump(300);

        selectTab(main, MainActivity.TAB_CHATS);
        deleteChat(main, "carol", "carol@20003");
        deleteChat(main, "Runners", "Runners?");
        // The group's stored messages are gone too, looked up by the group's serial number.
        assertNull(ChattersListManager.getInstance().getChatMessages(runners[0].getGroupSrNo(), 20001, Integer.MAX_VALUE));
    }

    private void deleteChat(MainActivity main, String name, String confirmation) {
        popup(row(main, MainActivity.TAB_CHATS, name), R.id.delete_chat);
        confirm(confirmation);
        // Putting a newline in front makes the search match the name only at the start of a row's
        // line, so the name appearing inside other row text does not keep the wait going.
        waitForRows(main, MainActivity.TAB_CHATS, name + "'s row gone", rows -> !("\n" + rows).contains("\n" + name));
    }
}
