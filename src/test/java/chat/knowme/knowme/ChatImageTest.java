package chat.knowme.knowme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

public class ChatImageTest extends Chatting {
    /**
     * Job 10: attach image, choose from gallery, one photo picked and cropped: it reaches the other user and
     * shows as an image bubble; a photo from the other user shows as an image bubble too.
     */
    @Test
    public void pickedPhotoIsSentAndShown() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        ChatActivity chat = openChatFromNeighbours(openMainAs("alice", 20001), "bob");

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_attach_image));
        host.pump(100);
        shadowOf((AlertDialog) AndroidHost.dialog()).clickOnItem(0);
        host.pump(100);
        File picked = write(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpeg"), jpeg(0xFF0000, 40));
        host.answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        byte[] cropped = jpeg(0xFF0000, 30);
        write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), cropped);
        host.answerExternal(Activity.RESULT_OK, new Intent());

        HubbleV4.Message got = received(bob);
        assertEquals(HubbleV4.Message.Type.MESSAGEBYTES_IMAGE, got.getMessageType());
        assertArrayEquals(cropped, got.getMessageBytes().toByteArray());
        waitForBubble(chat, "image sent", image(chat.getString(R.string.msg_sent, "")));

        peerSends(bob, 20001, 778, HubbleV4.Message.Type.MESSAGEBYTES_IMAGE, null, jpeg(0xFF0000, 20));
        waitForBubble(chat, "image received", image(chat.getString(R.string.msg_received, "")));
    }
}
