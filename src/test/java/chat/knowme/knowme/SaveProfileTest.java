/*
 * Runs first-time profile setup after registration through the real screens, answering the gallery
 * and crop steps. It then reads the profile back through a second protocol client and downloads
 * the photo, to check both what the server stored and what the app's prefs kept.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Native graphics give real pixel data, which the decode and getPixel checks at the end rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveProfileTest extends AppTest {
    /**
     * First run after registering: a profile without an age is refused with invalid_age; with the age
     * chosen and a photo picked from the gallery (and cropped; a second crop that can't be read keeps it),
     * saving stores the profile and the photo on the server, fills the prefs, and the congratulations dialog
     * leads to the main screen.
     */
    @Test
    public void saveProfileWithPhoto() throws Exception {
        launchApp();
        register(host.waitForActivity(GenerateUserIDActivity.class, 20000), "sara", 32001);
        SaveProfileActivity screen = host.waitForActivity(SaveProfileActivity.class, 40000);
        // The username field starts with the name given at registration.
        assertEquals("sara", screen.<android.widget.EditText>findViewById(R.id.edittext_username).getText().toString());
        type(screen, R.id.edittext_status, "new in town");
        type(screen, R.id.edittext_occupation, "baker");
        RadioGroup gender = screen.findViewById(R.id.radiogroup_gender);
        // The second radio button is sent as gender 1, which is checked later against the server's
        // copy.
        gender.check(gender.getChildAt(1).getId());
        int[] spinners = {R.id.spinner_heightrange, R.id.spinner_weightrange, R.id.spinner_haircolor, R.id.spinner_eyecolor};
        // Each of these spinners is set to position 2. Eye colour reaches the server as 2, unlike
        // the age range, which gains one.
        for (int id : spinners)
            ((Spinner) screen.findViewById(id)).setSelection(2);

        screen.clickSaveProfile(null);
        waitForDialog(screen.getString(R.string.visible_to_neighbors_warning));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Without an age range, the save stops at invalid_age right after the visibility warning.
        waitForDialog(screen.getString(R.string.invalid_age));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        ((Spinner) screen.findViewById(R.id.spinner_agerange)).setSelection(3);
        screen.findViewById(R.id.imageview_profile).performClick();
        host.pump(100);
        shadowOf((AlertDialog) AndroidHost.dialog()).clickOnItem(0);  // choose from gallery
        host.pump(100);
        // The gallery answer is a file Uri pointing to a 64-pixel blue JPEG in the cache
        // directory.
        File picked = new File(host.app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(0x0000FF, 64));
        host.answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop app writes the cropped photo where the crop intent asks.
        Intent crop = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The cropped file is written at the EXTRA_OUTPUT path from the crop intent and sized by
        // its outputX extra (0 if missing). The parent directory is created in case it does not
        // exist.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        cropped.getParentFile().mkdirs();
        Files.write(cropped.toPath(), jpeg(0x0000FF, crop.getIntExtra("outputX", 0)));
        host.answerExternal(Activity.RESULT_OK, new Intent());
        // A second photo whose crop can't be read keeps the first.
        screen.findViewById(R.id.imageview_profile).performClick();
        clickDialogItem(screen.getString(R.string.choose_from_gallery));
        host.answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // These bytes are not an image, so this crop must leave the first photo in place.
        answerCrop("not a photo".getBytes());

        screen.clickSaveProfile(null);
        waitForDialog(screen.getString(R.string.visible_to_neighbors_warning));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The success dialog names the user as username@serial.
        waitForDialog("sara@32001");
        assertTrue(host.describe(), host.describe().contains(screen.getString(R.string.congratulations)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitForActivity(MainActivity.class, 20000);

        PeerClient other = peer(32002);
        other.send(HubbleV4.HubbleRequest.newBuilder().setGetuserprofile(
                HubbleV4.GetUserProfile.newBuilder().setSrNo(32001)).build());
        // A different user fetches serial 32001's profile from the server, to compare it with what
        // was entered.
        HubbleV4.Profile profile = other.await(HubbleV4.HubbleResponse::hasProfile, 5000).getProfile();
        assertEquals("sara", profile.getMiniprofile().getUsername());
        assertEquals("new in town", profile.getMiniprofile().getStatus());
        assertEquals("baker", profile.getOccupation());
        assertEquals(1, profile.getMiniprofile().getGender());
        assertEquals(4, profile.getAgeRange());  // the app sends the age position plus one
        assertEquals(2, profile.getEyeColor());
        byte[] photo;
        try (InputStream in = new URL(profile.getImageURL()).openStream()) {
            photo = in.readAllBytes();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // A 640-pixel-wide photo whose centre pixel (320, 320) is strongly blue must come from the
        // first, blue crop, not from the unreadable second one.
        assertEquals(640, bitmap.getWidth());
        assertTrue(Integer.toHexString(bitmap.getPixel(320, 320)), Color.blue(bitmap.getPixel(320, 320)) > 200);
        // The app keeps the same photo bytes the server serves, along with the icon URL and
        // status, and records that the profile is on the server.
        assertArrayEquals(photo, KnowMePrefs.getBytes(host.app, KnowMePrefs.profileImageBytesKey));
        assertEquals(profile.getMiniprofile().getIconURL(), KnowMePrefs.getIconUrl(host.app));
        assertEquals("new in town", KnowMePrefs.getString(host.app, KnowMePrefs.statusKey));
        assertTrue(KnowMePrefs.isProfilePresentOnServer(host.app));
    }
}
