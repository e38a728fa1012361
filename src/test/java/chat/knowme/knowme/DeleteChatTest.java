package chat.knowme.knowme;

import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import org.junit.Test;

public class DeleteChatTest extends Chatting {
    /** Job 13: chats tab, popup delete_chat, confirmed: the conversation and its messages are gone. */
    @Test
    public void deleteConversation() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        MainActivity main = openMainAs("alice", 20001);
        peerSends(bob, 20001, 800, HubbleV4.Message.Type.ORDINARY_TEXT, "remember me", null);
        main.m_ViewPager.setCurrentItem(MainActivity.TAB_CHATS);
        popup(host.waitFor("bob's chat row", 20000, () -> row(main, "bob")), R.id.delete_chat);
        waitForDialog("bob@20002");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        host.waitFor("the row gone", 20000, () -> row(main, "bob") == null);
        assertNull(ChattersListManager.getInstance().getChatMessages(20002, 0, Integer.MAX_VALUE));
    }
}
