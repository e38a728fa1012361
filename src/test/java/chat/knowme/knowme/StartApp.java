package chat.knowme.knowme;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.hubble.HubbleServer;

/**
 * The start command (see README): runs the app the way Android would, under Robolectric, against the stand-in
 * server, and prints and saves each screen it reaches. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        HubbleServer server = new HubbleServer(Integer.parseInt(host.app.getString(R.string.know_me_server_port)));
        server.start();
        try {
            host.grantPermissions();
            host.setLocation(Double.parseDouble(System.getProperty("latitude", "48.8584")),
                    Double.parseDouble(System.getProperty("longitude", "2.2945")));
            host.launch(EntryActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            host.showScreen();
            String shown = null;
            long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
            while (System.currentTimeMillis() < end) {
                host.pump(250);
                String now = host.describe();
                if (!now.equals(shown)) {
                    host.showScreen();
                    shown = now;
                }
            }
        } finally {
            server.close();
        }
    }
}
