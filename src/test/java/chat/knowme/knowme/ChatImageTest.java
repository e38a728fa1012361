package chat.knowme.knowme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatImageTest extends Chatting {
    /**
     * Attach image, take photo, the photo cropped: it reaches the other user and shows as an image
     * bubble; a photo from the other user shows as an image bubble too, and the chat still draws once its
     * file is gone.
     */
    @Test
    public void takenPhotoIsSentAndShown() throws Exception {
        PeerClient bob = peerNearby("bob", 20002, LATITUDE + 0.001, LONGITUDE);
        ChatActivity chat = openChatFromNeighbours(openMainAs("alice", 20001), "bob");

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_attach_image));
        host.pump(100);
        clickDialogItem(chat.getString(R.string.take_photo));
        // The camera app writes its photo where the app asked.
        Intent camera = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg(0xFF0000, 40));
        host.answerExternal(Activity.RESULT_OK, new Intent());

        byte[] cropped = jpeg(0xFF0000, 30);
        assertEquals(Uri.fromFile(photo), answerCrop(cropped).getData());

        HubbleV4.Message got = received(bob);
        assertEquals(HubbleV4.Message.Type.MESSAGEBYTES_IMAGE, got.getMessageType());
        assertArrayEquals(cropped, got.getMessageBytes().toByteArray());
        waitForBubble(chat, "image sent", image(chat.getString(R.string.msg_sent, "")));

        peerSends(bob, 20001, 778, HubbleV4.Message.Type.MESSAGEBYTES_IMAGE, null, jpeg(0xFF0000, 20));
        waitForBubble(chat, "image received", image(chat.getString(R.string.msg_received, "")));

        // A stored image that is gone leaves its row without the image when the chat redraws.
        for (File stored : new File(KnowMeApp.MEDIA_DIR).listFiles())
            stored.delete();
        peerSends(bob, 20001, 779, HubbleV4.Message.Type.ORDINARY_TEXT, "still here", null);
        waitForBubble(chat, "still here", chat.getString(R.string.msg_received, ""));
    }
}
