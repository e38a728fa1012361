package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;

import java.net.Socket;

public class ExpiredClientTest extends AppTest {
    /**
     * A registered user's client is told it expired: the upgrade dialog opens the store, and the
     * client does not reconnect although it still holds its registered id.
     */
    @Test
    public void expiredClientIsOfferedTheUpgrade() throws Exception {
        byte[] userId = PeerClient.newUserId();
        new PeerClient(port).registerNew(userId, 27182);
        KnowMePrefs.setRegisteredUserId(host.app, userId);
        KnowMePrefs.setSrNo(host.app, 27182);
        KnowMePrefs.setProfilePresentOnServer(host.app, true);
        KnowMePrefs.setProfilePresentInPreferences(host.app, true);
        System.setProperty("standin.expired", "true");

        launchApp();
        Activity main = host.waitForActivity(MainActivity.class, 20000);
        waitForDialog(main.getString(R.string.client_version_has_expired));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=chat.knowme.knowme",
                host.externalIntents.get(host.externalIntents.size() - 1).getDataString());
        assertTrue(main.isFinishing());

        // A list fetch still running may clear the error for its request once more, and so bring one more
        // expired answer; after that the client stays off.
        host.pump(10000);
        Socket socket = HubbleClient.getInstance().getSocket();
        host.pump(10000);
        assertSame(socket, HubbleClient.getInstance().getSocket());
        assertTrue(socket.isClosed());
    }
}
