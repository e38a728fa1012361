package chat.knowme.knowme;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntryActivityTest extends AppTest {
    /** Job 0, first run: the launcher screen starts the service and, with no user id yet, asks for one. */
    @Test
    public void firstRunLeadsToGenerateUserId() {
        launchApp();
        host.waitForActivity(GenerateUserIDActivity.class, 20000);
        assertTrue(HubbleConnectionService.isInitialized());
    }
}
