package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

public class CreateAccountTest extends AppTest {
    /**
     * First run: the launcher screen starts the service and, with no user id yet, asks for one. A
     * serial number below 10000 is refused by the app, a taken one by the server, and a free one registers the
     * generated id and opens the profile screen.
     */
    @Test
    public void createAccount() throws Exception {
        peer(55555).close();
        launchApp();
        GenerateUserIDActivity screen = host.waitForActivity(GenerateUserIDActivity.class, 20000);
        assertTrue(HubbleConnectionService.isInitialized());

        type(screen, R.id.et_username, "alice");
        type(screen, R.id.et_srno, "123");
        check(screen, R.id.checkbox_agreement);
        screen.clickLetsGo(null);
        waitForDialog(screen.getString(R.string.invalid_srno));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        register(screen, "alice", 55555);
        waitForDialog(screen.getString(R.string.srno_already_exists));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        register(screen, "alice", 12345);
        SaveProfileActivity profile = host.waitForActivity(SaveProfileActivity.class, 40000);
        assertNotNull(KnowMePrefs.getRegisteredUserId(profile));
        assertEquals(12345, KnowMePrefs.getSrNo(profile));
    }
}
