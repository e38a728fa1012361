package chat.knowme.knowme;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.hubble.HubbleServer;

/**
 * One app process against the stand-in server on the port the app's resources name, with the host granting
 * the app's permissions and the device at a fixed place. Helpers drive screens the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final double LATITUDE = 48.8584, LONGITUDE = 2.2945;
    AndroidHost host;
    HubbleServer server;
    int port;

    @Before
    public void startHostAndServer() throws Exception {
        host = new AndroidHost();
        port = Integer.parseInt(host.app.getString(R.string.know_me_server_port));
        server = new HubbleServer(port);
        server.start();
        host.grantPermissions();
        host.setLocation(LATITUDE, LONGITUDE);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Opens the app from the launcher. */
    void launchApp() {
        host.launch(EntryActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A peer user registered on the stand-in with a new id. */
    PeerClient peer(long srNo) throws Exception {
        PeerClient peer = new PeerClient(port);
        peer.registerNew(PeerClient.newUserId(), srNo);
        return peer;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void check(Activity activity, int id) {
        ((CheckBox) activity.findViewById(id)).setChecked(true);
    }

    /** Waits for a dialog whose text contains the given text. */
    Dialog waitForDialog(String text) {
        return host.waitFor("dialog \"" + text + "\"", 40000, () -> {
            Dialog dialog = AndroidHost.dialog();
            return dialog != null && host.describe().contains(text) ? dialog : null;
        });
    }

    void clickDialogButton(int which) {
        Dialog dialog = AndroidHost.dialog();
        assertNotNull("no dialog shown", dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        host.pump(100);
    }

    /** Job 1 on GenerateUserIDActivity: username, serial number, agreement, Let's go, confirm. */
    void register(GenerateUserIDActivity screen, String username, long srNo) {
        type(screen, R.id.et_username, username);
        type(screen, R.id.et_srno, Long.toString(srNo));
        check(screen, R.id.checkbox_agreement);
        screen.clickLetsGo(null);
        host.pump(100);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }
}
