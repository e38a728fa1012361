/*
 * Checks restoring an account by its user id. A protocol client first registers the id and saves a
 * profile. The app, given that id in hex, must then register with it and show the profile it
 * fetches.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;

public class RestoreAccountTest extends AppTest {
    /** A registered account's 32-hex user id restores it, and the profile screen shows its saved profile. */
    @Test
    public void restoreAccountFetchesProfile() throws Exception {
        byte[] userId = PeerClient.newUserId();
        PeerClient earlier = new PeerClient(port);
        earlier.registerNew(userId, 31415);
        earlier.send(HubbleV4.HubbleRequest.newBuilder().setSetprofile(HubbleV4.SetProfile.newBuilder()
                .setUsername("bob").setStatus("hello there").setOccupation("baker").setAgeRange(3)).build());
        // Waiting for the Result before closing ensures the server holds the profile by the time
        // the app asks for it.
        earlier.await(HubbleV4.HubbleResponse::hasResult, 5000);
        earlier.close();

        launchApp();
        GenerateUserIDActivity screen = host.waitForActivity(GenerateUserIDActivity.class, 20000);
        type(screen, R.id.userid, KnowMeApp.bytesToHex(userId));
        screen.clickLetsGo(null);
        host.pump(100);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        SaveProfileActivity profile = host.waitForActivity(SaveProfileActivity.class, 40000);
        EditText status = profile.findViewById(R.id.edittext_status);
        // The profile arrives after the screen opens, so the test waits for the status field to be
        // filled.
        host.waitFor("the fetched profile", 30000, () -> "hello there".equals(status.getText().toString()));
        assertEquals("bob", ((EditText) profile.findViewById(R.id.edittext_username)).getText().toString());
        assertEquals("baker", ((EditText) profile.findViewById(R.id.edittext_occupation)).getText().toString());
        // The prefs keep both the restored id and serial 31415.
        assertArrayEquals(userId, KnowMePrefs.getRegisteredUserId(profile));
        assertEquals(31415, KnowMePrefs.getSrNo(profile));
    }
}
