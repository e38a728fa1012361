package chat.knowme.knowme;

import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import org.junit.Test;

public class RestoreUnknownAccountTest extends AppTest {
    /** Restoring, error path: an id the server doesn't know fails registration and no registration is kept. */
    @Test
    public void unknownUserIdFails() {
        launchApp();
        GenerateUserIDActivity screen = host.waitForActivity(GenerateUserIDActivity.class, 20000);
        type(screen, R.id.userid, KnowMeApp.bytesToHex(PeerClient.newUserId()));
        screen.clickLetsGo(null);
        host.pump(100);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitForDialog(screen.getString(R.string.registration_failed));
        assertNull(KnowMePrefs.getRegisteredUserId(screen));
        assertNull(KnowMePrefs.getGeneratedUserId(screen));
    }
}
