package chat.knowme.knowme;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class BootTest extends AppTest {
    /** After boot the receiver starts the background service (the app's folders exist from its first run). */
    @Test
    public void bootStartsTheService() {
        assertTrue(new File(KnowMeApp.DATABASE_DIR).mkdirs());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.waitFor("the service", 10000, HubbleConnectionService::isInitialized);
    }
}
