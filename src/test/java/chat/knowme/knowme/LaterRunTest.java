package chat.knowme.knowme;

import org.junit.Test;

public class LaterRunTest extends AppTest {
    /** Job 0, later run: a registered user whose profile is stored goes straight to the main screen. */
    @Test
    public void registeredUserWithProfileGoesToMain() throws Exception {
        byte[] userId = PeerClient.newUserId();
        PeerClient earlier = new PeerClient(port);
        earlier.registerNew(userId, 24680);
        earlier.send(HubbleV4.HubbleRequest.newBuilder().setSetprofile(
                HubbleV4.SetProfile.newBuilder().setUsername("carol").setStatus("hi")).build());
        earlier.close();
        KnowMePrefs.setRegisteredUserId(host.app, userId);
        KnowMePrefs.setSrNo(host.app, 24680);
        KnowMePrefs.setUsername(host.app, "carol");
        KnowMePrefs.setProfilePresentOnServer(host.app, true);
        KnowMePrefs.setProfilePresentInPreferences(host.app, true);

        launchApp();
        host.waitForActivity(MainActivity.class, 20000);
        PeerClient other = peer(13579);
        host.waitFor("carol online", 20000, () -> {
            other.send(HubbleV4.HubbleRequest.newBuilder().setGetuserminiprofile(
                    HubbleV4.GetUserMiniProfile.newBuilder().setSrNo(24680)).build());
            HubbleV4.HubbleResponse answer = other.await(r -> r.hasMiniprofile(), 2000);
            return answer != null && answer.getMiniprofile().getIsConnected();
        });
    }
}
