package chat.knowme.knowme;

import org.junit.Test;

public class LaterRunTest extends AppTest {
    /** Later run: a registered user whose profile is stored goes straight to the main screen and connects. */
    @Test
    public void registeredUserWithProfileGoesToMain() throws Exception {
        openMainAs("carol", 24680);
        PeerClient other = peer(13579);
        host.waitFor("carol online", 20000, () -> {
            other.send(HubbleV4.HubbleRequest.newBuilder().setGetuserminiprofile(
                    HubbleV4.GetUserMiniProfile.newBuilder().setSrNo(24680)).build());
            HubbleV4.HubbleResponse answer = other.await(r -> r.hasMiniprofile(), 2000);
            return answer != null && answer.getMiniprofile().getIsConnected();
        });
    }
}
