package chat.knowme.knowme;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    /** Job 0, first run: the launcher screen starts the service and, with no user id yet, asks for one. */
    @Test
    public void firstRunLeadsToGenerateUserId() {
        AndroidHost host = new AndroidHost();
        host.grantPermissions();
        host.launch(EntryActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.waitForActivity(GenerateUserIDActivity.class, 20000);
        assertTrue(HubbleConnectionService.isInitialized());
    }
}
