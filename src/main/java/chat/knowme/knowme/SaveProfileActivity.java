/*
 * Lets the user edit, load and save their profile and profile photo. On create, the registration
 * state picks one of three paths: fetch the profile from the server in the background, fill the
 * form from preferences, or leave the defaults for a new user. A photo comes from the gallery or
 * the camera, passes through a crop activity and is decoded into m_ProfileImageBitmap. Saving
 * first asks the user to confirm visibility, then runs a WaitingTask whose doInBackground uses
 * m_bGetProfile to choose between fetching and saving. The background job reports only through
 * m_Error and m_Message, which onPostExecute turns into dialogs, so both buffers are cleared
 * before every run.
 */
package chat.knowme.knowme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SaveProfileActivity extends ActivityWhichNeedsToWait {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the three returning
     * activities apart by these values.
     */
    private static final int GALLERY_ACTIVITY_CODE = 7631;
    private static final int CROP_ACTIVITY_CODE = 7193;
    private static final int CAMERA_ACTIVITY_CODE = 1367;
    /**
     * Task ids passed to showConfirmationDialog and handed back to onOKClickedInConformationDialog
     * and onCancelClickedInConformationDialog, so each answer maps to the dialog that asked.
     */
    private static final int TASK_UPGRADE_PRODUCT = 101;
    private static final int TASK_SAVE_PROFILE = 102;
    /**
     * Result buffers filled by the background methods and read in onPostExecute; an empty m_Error
     * with a non-empty m_Message means a successful save.
     */
    private StringBuilder m_Message = new StringBuilder();
    private StringBuilder m_Error = new StringBuilder();
    private ImageButton m_ImageButton;
    /**
     * Compressed photo bytes: either loaded from preferences, downloaded from the profile URL, or
     * produced as JPEG while saving; stored to preferences after a successful save.
     */
    private byte[] m_ImageBytesCompressed;
    private Bitmap m_ProfileImageBitmap;
    /**
     * Exactly one way the photo is sent on save: m_bPhotoChanged sends new image and icon bytes,
     * m_bPhotoDeleted sends empty ones, and with neither set no image fields go into the request.
     */
    private boolean m_bPhotoDeleted = false;
    private boolean m_bPhotoChanged = false;
    /**
     * Chooses the background job: true fetches the existing profile, false saves the form.
     */
    private boolean m_bGetProfile = false;
    private TopToast m_TopToast = null;
    /**
     * Side length of the square crop output; also sets the 1280x1280 display size and the image
     * share of the request budget.
     */
    private int m_MaxProfileImageResolutionInPixels = 640;
    /**
     * Side length of the square icon sent alongside the photo; 140 x 140 = 19600 pixels.
     */
    private int m_MaxIconResolutionInPixels = 140;
    private EditText m_UserNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Attaches an emoji keyboard to the status field and to the information field, each with
        // its own smiley toggle inside the profile scroll view.
        SetupEmojiconKeyboard(R.id.nstdscrollview_profile, R.id.edittext_status, R.id.emoji_smiley_status);
        SetupEmojiconKeyboard(R.id.nstdscrollview_profile, R.id.edittext_information, R.id.emoji_smiley_information);

        m_UserNameEditText = findViewById(R.id.edittext_username);
        m_ImageButton = findViewById(R.id.imageview_profile);
        m_bPhotoDeleted = false;
        m_bPhotoChanged = false;

        m_UserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes spaces and the listed punctuation from the username. For example, "john
                // doe!" becomes "johndoe". Calling setText re-enters this watcher, but the second
                // pass finds nothing to remove and stops, so no loop forms.
                String resultstring = s.toString().replaceAll("[@!#$%^&*()`\"';:,.|\\~?/{} ]", "");
                if (!s.toString().equals(resultstring)) {
                    m_UserNameEditText.setText(resultstring);
                    // Moves the cursor to the end of the cleaned text, index 7 for "johndoe",
                    // because setText would otherwise reset the cursor.
                    m_UserNameEditText.setSelection(resultstring.length());
                    KnowMeApp.showToastOnUiThread(SaveProfileActivity.this, getResources().getString(R.string.space_n_spl_chars_not_allowed_in_username), Toast.LENGTH_LONG);
                }
            }
        });


        EmojiconEditText emojiconEditText = findViewById(R.id.edittext_information);
        if (emojiconEditText != null)
            emojiconEditText.setHint(R.string.default_information);

        // Both registration flags must be true for the user to count as registered; only then can
        // a server profile exist to fetch.
        boolean[] state = HubbleClient.getInstance().getRegistrationState();
        boolean profilePresentInPreferences = KnowMePrefs.isProfilePresentInPreferences(this);
        if (state[0] && state[1]) {
            if (!profilePresentInPreferences) {
                // A registered user with no profile in preferences needs a server fetch; the flag
                // makes doInBackground run DoGetProfileInBackground, and onPostExecute loads the
                // result into the form.
                m_bGetProfile = true;
                m_Error.delete(0, m_Error.length());
                m_Message.delete(0, m_Message.length());
                new WaitingTask(this).execute();
            } else {
                LoadProfileFromPrefs();
            }
        } else {
            // Not yet registered: prefill the username typed earlier, if there is one, and show
            // the note about default settings.
            String s = KnowMeApp.getUsernameEntered();
            if (s != null && s.length() != 0) {
                m_UserNameEditText.setText(KnowMeApp.getUsernameEntered());
            }
            TextView textView = findViewById(R.id.textview_default_setting_message);
            if (textView != null)
                textView.setVisibility(View.VISIBLE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView importantNoteTextView  = findViewById(R.id.textview_important_note);
        if (importantNoteTextView != null) {
            importantNoteTextView.setVisibility(View.VISIBLE);
            importantNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The shared profile layout also serves neighbour profiles, so the lines below hide the
        // controls for viewing others and show the ones that apply only when editing your own
        // profile.
        TextView textView = findViewById(R.id.textview_connection_status_and_distance);
        if (textView != null)
            textView.setVisibility(View.GONE);

        ImageView imageView = findViewById(R.id.emoji_smiley_status);
        if (imageView != null)
            imageView.setVisibility(View.VISIBLE);

        imageView = findViewById(R.id.emoji_smiley_information);
        if (imageView != null)
            imageView.setVisibility(View.VISIBLE);

        CardView cardView = findViewById(R.id.cardview_dnd);
        if (cardView != null)
            cardView.setVisibility(View.VISIBLE);

        cardView = findViewById(R.id.cardview_dsl);
        if (cardView != null)
            cardView.setVisibility(View.VISIBLE);

        cardView = findViewById(R.id.cardview_isvisible);
        if (cardView != null)
            cardView.setVisibility(View.VISIBLE);

        cardView = findViewById(R.id.cardview_isprivate);
        if (cardView != null)
            cardView.setVisibility(View.VISIBLE);

        cardView = findViewById(R.id.cardview_gender_spinner);
        if (cardView != null)
            cardView.setVisibility(View.GONE);

        Button button = findViewById(R.id.button_message_me);
        if (button != null)
            button.setVisibility(View.GONE);

        button = findViewById(R.id.button_read_me);
        if (button != null)
            button.setVisibility(View.GONE);

        button = findViewById(R.id.button_remember_forget_me);
        if (button != null)
            button.setVisibility(View.GONE);

        button = findViewById(R.id.button_block_me);
        if (button != null)
            button.setVisibility(View.GONE);

        LinearLayout linearLayout = findViewById(R.id.LinearLayoutProfileTopTools);
        if (linearLayout != null)
            linearLayout.setVisibility(View.GONE);

        button = findViewById(R.id.button_save_profile);
        if (button != null)
            button.setVisibility(View.VISIBLE);

        // The hint about tapping the picture stays visible until onPause hides it.
        m_TopToast = new TopToast(this);
        m_TopToast.show(getResources().getString(R.string.tap_for_profilepic_msg), R.color.darkgreen, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes the activity; the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_TopToast != null)
            m_TopToast.hide();
    }

    /**
     * Scales the photo to twice the crop size (1280 x 1280 pixels) before showing it; an
     * OutOfMemoryError from that allocation is logged and the view keeps its old image.
     */
    void SetProfileImageBitmapToImageView() {
        if (m_ImageButton != null && m_ProfileImageBitmap != null) {
            try {
                Bitmap bitmap = Bitmap.createScaledBitmap(m_ProfileImageBitmap, m_MaxProfileImageResolutionInPixels * 2, m_MaxProfileImageResolutionInPixels * 2, true);
                m_ImageButton.setAdjustViewBounds(true);
                m_ImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                m_ImageButton.setImageBitmap(bitmap);
            }
            catch (OutOfMemoryError e) {
                Log.e("KnowMe", "Out of memory error seting bitmap");
            }
        }
        else {
            Log.e("KnowMe", "Error loading profile image. m_ImageButton: " + m_ImageButton + ", m_ProfileImageBitmap: " + m_ProfileImageBitmap);
        }
    }

    /**
     * Fills every form field from the values that DoGetProfileInBackground or a successful save
     * stored in preferences; the keys must match the ones used there.
     */
    private void LoadProfileFromPrefs() {
        m_ImageBytesCompressed = KnowMePrefs.getBytes(SaveProfileActivity.this, "ProfileImageBytes");
        if (m_ImageBytesCompressed != null) {
            m_ProfileImageBitmap = BitmapFactory.decodeByteArray(m_ImageBytesCompressed, 0, m_ImageBytesCompressed.length);
            SetProfileImageBitmapToImageView();
        }

        String s = KnowMePrefs.getString(this, "Username");
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        if (collapsingToolbarLayout != null)
            collapsingToolbarLayout.setTitle(s + "@" + KnowMePrefs.getSrNo(this));

        EditText et = findViewById(R.id.edittext_username);
        if (et != null)
            et.setText(s);

        s = KnowMePrefs.getString(this, "Status");
        et = findViewById(R.id.edittext_status);
        if (et != null)
            et.setText(s);

        s = KnowMePrefs.getString(this, "Occupation");
        et = findViewById(R.id.edittext_occupation);
        if (et != null)
            et.setText(s);

        s = KnowMePrefs.getString(this, "Information");
        et = findViewById(R.id.edittext_information);
        if (et != null)
            et.setText(s);

        // Gender is stored as the index of the radio button inside the group, the same index
        // DoSetProfileInBackground gets from indexOfChild.
        int i = KnowMePrefs.getInt(this, "Gender");
        RadioGroup radioGroup = findViewById(R.id.radiogroup_gender);
        if (radioGroup != null) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            radioButton.setChecked(true);
        }

        Spinner spinner = findViewById(R.id.spinner_agerange);
        i = KnowMePrefs.getInt(this, "AgeRange");
        // Age range is stored as spinner position + 1, so it is shifted back here: a stored 4
        // selects position 3. The other spinners store the position unchanged.
        if (spinner != null)
            spinner.setSelection(i - 1);

        spinner = findViewById(R.id.spinner_heightrange);
        i = KnowMePrefs.getInt(this, "HeightRange");
        if (spinner != null)
            spinner.setSelection(i);

        spinner = findViewById(R.id.spinner_weightrange);
        i = KnowMePrefs.getInt(this, "WeightRange");
        if (spinner != null)
            spinner.setSelection(i);

        spinner = findViewById(R.id.spinner_haircolor);
        i = KnowMePrefs.getInt(this, "HairColor");
        if (spinner != null)
            spinner.setSelection(i);

        spinner = findViewById(R.id.spinner_eyecolor);
        i = KnowMePrefs.getInt(this, "EyeColor");
        if (spinner != null)
            spinner.setSelection(i);

        CheckBox checkBox = findViewById(R.id.checkbox_dnd);
        boolean b = KnowMePrefs.getBoolean(this, "DnD");
        if (checkBox != null)
            checkBox.setChecked(b);

        checkBox = findViewById(R.id.checkbox_private);
        b = KnowMePrefs.getBoolean(this, "IsPrivate");
        if (checkBox != null)
            checkBox.setChecked(b);

        checkBox = findViewById(R.id.checkbox_dsl);
        b = KnowMePrefs.getBoolean(this, "DSL");
        if (checkBox != null)
            checkBox.setChecked(b);

        checkBox = findViewById(R.id.checkbox_makemeinvisible);
        b = KnowMePrefs.getBoolean(this, "IsVisible");
        // The checkbox means "make me invisible", so it shows the inverse of the stored IsVisible
        // value.
        if (checkBox != null)
            checkBox.setChecked(!b);

        checkBox = findViewById(R.id.checkbox_play_notification_sound);
        b = KnowMePrefs.shouldPlayNotificationSound(this);
        if (checkBox != null)
            checkBox.setChecked(b);
    }

    /**
     * Shows a photo menu with two entries when there is no photo, or four entries when there is
     * one. Because the menu size varies, each choice is matched by its text rather than by its
     * position.
     */
    public void clickSetProfileImage(View view) {
        final CharSequence[] items;
        if (m_ProfileImageBitmap == null) {
            items = new CharSequence[]{getResources().getString(R.string.choose_from_gallery), getResources().getString(R.string.take_photo)};
        } else {
            items = new CharSequence[]{getResources().getString(R.string.view_in_gallery), getResources().getString(R.string.choose_from_gallery), getResources().getString(R.string.take_photo), getResources().getString(R.string.delete_photo)};
        }
        AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.take_photo))) {
                    // Taking a photo needs the camera permission; if it is missing, the request
                    // goes out with code 102, and onRequestPermissionsResult starts the camera
                    // once the permission is granted.
                    boolean b = ContextCompat.checkSelfPermission(SaveProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (!b) {
                        ActivityCompat.requestPermissions(SaveProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 102);
                    } else {
                        SaveProfileActivity.this.StartCameraActivity();
                    }
                } else if (items[item].equals(getResources().getString(R.string.choose_from_gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), GALLERY_ACTIVITY_CODE);
                } else if (items[item].equals(getResources().getString(R.string.delete_photo))) {
                    // Deleting clears the bitmap and bytes and sets only m_bPhotoDeleted, so the
                    // next save sends empty image and icon fields and then clears the stored
                    // bytes.
                    m_ImageBytesCompressed = null;
                    m_ProfileImageBitmap = null;
                    m_bPhotoDeleted = true;
                    m_bPhotoChanged = false;

                    Uri uri = Uri.parse("android.resource://chat.knowme.knowme/" + R.drawable.profile);
                    // Clearing the URI first makes the ImageView reload the placeholder drawable
                    // even if it already holds this URI.
                    m_ImageButton.setImageURI(null);
                    m_ImageButton.setImageURI(uri);
                } else if (items[item].equals(getResources().getString(R.string.view_in_gallery))) {
                    ShowProfileImage();
                }
            }
        });
        b.show();
    }

    /**
     * Writes the current bitmap to a file in the profile images directory and opens it in an
     * external viewer through ACTION_VIEW; it does nothing when there is no photo.
     */
    private void ShowProfileImage() {
        if (m_ProfileImageBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            m_ProfileImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            // This is the same file that the crop activity writes to, so viewing overwrites the
            // last crop output.
            String fullPathName = KnowMeApp.PROFILE_IMAGES_DIR + File.separator + "profileimage.jpeg";
            KnowMeApp.writeMessageToFile(com.google.protobuf.ByteString.copyFrom(bytes), fullPathName);
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + fullPathName), "image/*");
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code used in clickSetProfileImage; a denied or cancelled request
            // only shows a toast.
            case 102:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StartCameraActivity();
                } else {
                    KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.error_accessing_camera), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    /**
     * The camera writes its full picture to profilephoto.jpeg in the profile images directory;
     * onActivityResult reads back that same path and sends it on to the crop step.
     */
    void StartCameraActivity() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profilephoto.jpeg")));
        startActivityForResult(cameraIntent, CAMERA_ACTIVITY_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled picker, camera or crop, are ignored
        // and leave the current photo unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_ACTIVITY_CODE) {
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    performCrop(selectedImageUri);
                } else {
                    KnowMeApp.showToastOnUiThread(this, "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG);
                }
            }
            else if (requestCode == CAMERA_ACTIVITY_CODE) {
                // The camera returns no URI of its own, so the path given as EXTRA_OUTPUT in
                // StartCameraActivity is rebuilt here.
                Uri selectedImageUri = Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profilephoto.jpeg"));

                if (selectedImageUri != null) {
                    performCrop(selectedImageUri);
                } else {
                    KnowMeApp.showToastOnUiThread(this, "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG);
                }
            }
            else if (requestCode == CROP_ACTIVITY_CODE) {
                String fullPathName = new File(KnowMeApp.PROFILE_IMAGES_DIR, "profileimage.jpeg").getAbsolutePath();
                // A crop that can't be read keeps the photo and flags from before.
                Bitmap cropped = BitmapFactory.decodeFile(fullPathName);
                if (cropped != null) {
                    // A readable crop replaces the photo and marks it changed, which clears any
                    // earlier delete so the next save sends the new image.
                    m_ProfileImageBitmap = cropped;
                    m_bPhotoDeleted = false;
                    m_bPhotoChanged = true;
                    SetProfileImageBitmapToImageView();
                }
                else {
                    Log.e("KnowMe", "Cannot get cropped bitmap from uri: " + fullPathName);
                }
            }
        }
    }

    /**
     * Sends the picture through the system crop action: a 1:1 aspect at
     * m_MaxProfileImageResolutionInPixels square (640 x 640). With return-data false, the result
     * is written to profileimage.jpeg and read back under CROP_ACTIVITY_CODE. If no activity
     * handles the action, a toast is shown instead.
     */
    private void performCrop(Uri selectedImageUri) {
        try {
            // Start Crop Activity
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // Set Crop properties
            cropIntent.setDataAndType(selectedImageUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("scale", true);
            // Indicate output X and Y
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // Indicate output width and height
            cropIntent.putExtra("outputX", m_MaxProfileImageResolutionInPixels);
            cropIntent.putExtra("outputY", m_MaxProfileImageResolutionInPixels);
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra("output", Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profileimage.jpeg")));
            // Start Activity
            startActivityForResult(cropIntent, CROP_ACTIVITY_CODE);
        } catch (ActivityNotFoundException anfe) {
            KnowMeApp.showToastOnUiThread(this, "Oops! Your device doesn't support the crop action!", Toast.LENGTH_LONG);
        }
    }

    /**
     * Saving always goes through a confirmation dialog whose warning matches the invisibility
     * checkbox; the OK answer arrives as TASK_SAVE_PROFILE. The task starts directly only when
     * that checkbox is absent from the layout.
     */
    public void clickSaveProfile(View view) {
        CheckBox checkBox = findViewById(R.id.checkbox_makemeinvisible);
        if (checkBox != null) {
            if (checkBox.isChecked())
                KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.invisible_to_neighbors_warning), TASK_SAVE_PROFILE);
            else
                KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.visible_to_neighbors_warning), TASK_SAVE_PROFILE);
        }
        else {
            StartBackgroundTaskToSaveProfile();
        }
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void doInBackground() {
        // m_bGetProfile is set just before each WaitingTask starts, in onCreate or in
        // StartBackgroundTaskToSaveProfile.
        if (m_bGetProfile) {
            DoGetProfileInBackground();
        }
        else {
            DoSetProfileInBackground();
        }
    }
    /**
     * Downloads the whole response body at photoURL into a byte array, reading in chunks the size
     * of the sender's maximum request size. Connect and read each time out after 31 seconds. A bad
     * URL or any IO error is logged and returns null, which the caller treats as a failed fetch.
     */
    private byte[] GetImageBytesFromURL(String photoURL) {
        byte[] photoBytes = null;
        try {
            URL url = new URL(photoURL);
            URLConnection ucon = url.openConnection();
            ucon.setConnectTimeout(31000);
            ucon.setReadTimeout(31000);
            ucon.connect();

            InputStream is = ucon.getInputStream();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteChunk = new byte[HubbleRequestSender.getInstance().getMaxRequestSize()];
                int n;

                while ((n = is.read(byteChunk, 0, byteChunk.length)) != -1) {
                    baos.write(byteChunk, 0, n);
                }
                baos.flush();
                photoBytes = baos.toByteArray();
            } finally {
                // The stream is closed in finally, so a read failure still closes it before the
                // IOException reaches the handler below.
                is.close();
            }
        }
        catch (final MalformedURLException murl) {
            Log.e("KnowMe", "Invalid profile image URL in GetImageBytesFromURL");
        }
        catch (final IOException ioe) {
            Log.e("KnowMe", "IO exception in GetImageBytesFromURL (This can cause mostly because of http image server is not running) : " + ioe.getMessage());
            Log.e("KnowMe", "Cause: " + ioe.getCause());
        }
        return photoBytes;
    }

    /**
     * Asks the server for this user's own profile and copies each field into preferences. Any
     * failure appends exactly one message to m_Error and stops. An error from the request takes
     * precedence, then a missing or unsuccessful profile.
     */
    private void DoGetProfileInBackground() {
        NeighborRequest neighborRequest = new NeighborRequest(this, KnowMePrefs.getUsername(this), KnowMePrefs.getSrNo(this));
        HubbleV4.Profile profile = neighborRequest.getProfile(0L, 0L);
        String error = neighborRequest.getErrorMessage();
        if (error != null) {
            m_Error.append(error);
        }
        else if (profile != null && profile.getProfileResult().getStatus() == HubbleV4.Result.Type.SUCCESS) {
            if (profile.hasImageURL()) {
                // If the image download fails, the method returns before any field is written, so
                // a failed fetch leaves preferences and the profile-present flags as they were.
                m_ImageBytesCompressed = GetImageBytesFromURL(profile.getImageURL());
                if (m_ImageBytesCompressed == null) {
                    m_Error.append(getResources().getString(R.string.get_profile_data_error));
                    return;
                }
                KnowMePrefs.putBytes(this, "ProfileImageBytes", m_ImageBytesCompressed);
            }

            KnowMePrefs.putString(this, "Username", profile.getMiniprofile().getUsername());
            KnowMePrefs.putInt(this, "Gender", profile.getMiniprofile().getGender());
            KnowMePrefs.putString(this, "Status", profile.getMiniprofile().getStatus());
            KnowMePrefs.putInt(this, "AgeRange", profile.getAgeRange());
            KnowMePrefs.putInt(this, "HeightRange", profile.getHeightRange());
            KnowMePrefs.putInt(this, "WeightRange", profile.getWeightRange());
            KnowMePrefs.putInt(this, "HairColor", profile.getHairColor());
            KnowMePrefs.putInt(this, "EyeColor", profile.getEyeColor());
            KnowMePrefs.putBoolean(this, "DnD", profile.getMiniprofile().getDnd());
            KnowMePrefs.putBoolean(this, "IsPrivate", profile.getIsPrivate());
            // The server's showLocation is stored inverted as DSL, the same sense as the
            // checkbox_dsl checkbox.
            KnowMePrefs.putBoolean(this, "DSL", !profile.getShowLocation());
            KnowMePrefs.putBoolean(this, "IsVisible", profile.getMiniprofile().getIsVisible());
            // Occupation and information are written only when the server sends them, so any older
            // stored values stay in place otherwise.
            if (profile.hasOccupation())
                KnowMePrefs.putString(this, "Occupation", profile.getOccupation());

            if (profile.hasInformation())
                KnowMePrefs.putString(this, "Information", profile.getInformation());

            // Both flags are set, so the next onCreate loads from preferences instead of fetching
            // again, and onPostExecute chooses the existing-profile message.
            KnowMePrefs.setProfilePresentInPreferences(this, true);
            KnowMePrefs.setProfilePresentOnServer(this, true);
        }
        else {
            m_Error.append(getResources().getString(R.string.get_profile_error));
        }
    }

    /**
     * Validates the form, builds a SetProfile request, sends it and waits for the reply. On
     * success it mirrors the saved values into preferences and puts the address message in
     * m_Message. The first failed check appends its message to m_Error and returns, so m_Error
     * holds one message and nothing is sent.
     */
    private void DoSetProfileInBackground() {
        HubbleV4.SetProfile.Builder builder = HubbleV4.SetProfile.newBuilder();

        EditText et = findViewById(R.id.edittext_username);
        if (et != null && et.length() != 0) {
            builder.setUsername(et.getText().toString());
        }
        else {
            m_Error.append(getResources().getString(R.string.invalid_username));
            return;
        }

        RadioGroup radioGroup = findViewById(R.id.radiogroup_gender);
        int gender = 0;
        // A gender is required; the index of the checked button within the group is sent and later
        // stored, matching getChildAt in LoadProfileFromPrefs.
        if (radioGroup != null && radioGroup.getCheckedRadioButtonId() != -1) {
            int id = radioGroup.getCheckedRadioButtonId();
            View radioButton = radioGroup.findViewById(id);
            int idx = radioGroup.indexOfChild(radioButton);
            builder.setGender(idx);
            gender = idx;
        }
        else {
            m_Error.append(getResources().getString(R.string.invalid_gender));
            return;
        }

        EditText editTextStatus = findViewById(R.id.edittext_status);
        // Status, occupation and information are optional: an empty field is left unset in the
        // request, but a missing view is treated as fatal.
        if (editTextStatus != null && editTextStatus.length() != 0) {
            builder.setStatus(editTextStatus.getText().toString());
        }
        else if (editTextStatus == null) {
            m_Error.append(getResources().getString(R.string.fatal_error));
            return;
        }

        EditText editTextOccupation = findViewById(R.id.edittext_occupation);
        if (editTextOccupation != null && editTextOccupation.length() != 0) {
            builder.setOccupation(editTextOccupation.getText().toString());
        }
        else if (editTextOccupation == null) {
            m_Error.append(getResources().getString(R.string.fatal_error));
            return;
        }

        EditText information = findViewById(R.id.edittext_information);
        if (information != null && information.length() != 0) {
            builder.setInformation(information.getText().toString());
        }
        else if (information == null) {
            m_Error.append(getResources().getString(R.string.fatal_error));
            return;
        }

        Spinner spinner = findViewById(R.id.spinner_agerange);
        // Position 0 of each spinner counts as not chosen and fails the check. Age is sent as
        // position + 1, while height, weight, hair and eye colour are sent as the position itself.
        if (spinner != null && spinner.getSelectedItemPosition() != 0) {
            builder.setAgeRange(spinner.getSelectedItemPosition() + 1);
        }
        else {
            m_Error.append(getResources().getString(R.string.invalid_age));
            return;
        }

        spinner = findViewById(R.id.spinner_heightrange);
        if (spinner != null && spinner.getSelectedItemPosition() != 0) {
            builder.setHeightRange(spinner.getSelectedItemPosition());
        }
        else {
            m_Error.append(getResources().getString(R.string.invalid_height));
            return;
        }

        spinner = findViewById(R.id.spinner_weightrange);
        if (spinner != null && spinner.getSelectedItemPosition() != 0) {
            builder.setWeightRange(spinner.getSelectedItemPosition());
        }
        else {
            m_Error.append(getResources().getString(R.string.invalid_weight));
            return;
        }

        spinner = findViewById(R.id.spinner_haircolor);
        if (spinner != null && spinner.getSelectedItemPosition() != 0) {
            builder.setHairColor(spinner.getSelectedItemPosition());
        }
        else {
            m_Error.append(getResources().getString(R.string.invalid_haircolor));
            return;
        }

        spinner = findViewById(R.id.spinner_eyecolor);
        if (spinner != null && spinner.getSelectedItemPosition() != 0) {
            builder.setEyeColor(spinner.getSelectedItemPosition());
        }
        else {
            m_Error.append(getResources().getString(R.string.invalid_eyecolor));
            return;
        }

        // The four flags are set only when they differ from the default state: do-not-disturb,
        // private, hide location and invisible. Unchecked boxes leave those fields unset.
        CheckBox checkBox = findViewById(R.id.checkbox_dnd);
        if (checkBox != null && checkBox.isChecked())
            builder.setDnd(true);

        checkBox = findViewById(R.id.checkbox_private);
        if (checkBox != null && checkBox.isChecked())
            builder.setIsPrivate(true);

        checkBox = findViewById(R.id.checkbox_dsl);
        if (checkBox != null && checkBox.isChecked())
            builder.setShowLocation(false);

        checkBox = findViewById(R.id.checkbox_makemeinvisible);
        if (checkBox != null && checkBox.isChecked())
            builder.setIsVisible(false);

        checkBox = findViewById(R.id.checkbox_play_notification_sound);
        // The notification sound choice is not sent to the server; it only goes to preferences
        // after a successful save.
        boolean bPlayNotificationSound = false;
        if (checkBox != null && checkBox.isChecked())
            bPlayNotificationSound = true;

        if (m_bPhotoChanged) {
            // Builds once without the image to measure what the text fields already use. The image
            // and icon then share the rest of the maximum request size, less 64 bytes.
            HubbleV4.SetProfile setProfile = builder.build();
            int requestSize = setProfile.getSerializedSize();

            // Split the space left in the request buffer between image and icon by their pixel counts
            int maxRequestSize = HubbleRequestSender.getInstance().getMaxRequestSize() - requestSize - 64;
            int maxIconSize = m_MaxIconResolutionInPixels * m_MaxIconResolutionInPixels;
            byte[] byteIconArray = null;
            Bitmap bitmapicon = Bitmap.createScaledBitmap(m_ProfileImageBitmap, m_MaxIconResolutionInPixels, m_MaxIconResolutionInPixels, true);
            // Shares follow the pixel counts: 409600 of 429200 pixels (about 95.4%) go to the
            // photo and 19600 (about 4.6%) to the icon. If 100000 bytes remained, the photo would
            // get about 95433 bytes and the icon about 4566.
            int totalCombinedImageSize = maxIconSize + (m_MaxProfileImageResolutionInPixels*m_MaxProfileImageResolutionInPixels);
            float maxSizeUsedByProfileImage = ((float)(m_MaxProfileImageResolutionInPixels*m_MaxProfileImageResolutionInPixels) / (float)totalCombinedImageSize) * (float)maxRequestSize;
            float maxSizeUsedByIcon = ((float)maxIconSize / (float)totalCombinedImageSize) * (float)maxRequestSize;
            // Steps JPEG quality down from 100 until the photo fits its share. If even quality 1
            // is too large, the quality-1 bytes are kept anyway.
            for (int quality = 100; quality >= 1; quality--) {
                ByteArrayOutputStream streamImage = new ByteArrayOutputStream();
                m_ProfileImageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, streamImage);
                m_ImageBytesCompressed = streamImage.toByteArray();
                if (m_ImageBytesCompressed.length <= (int) maxSizeUsedByProfileImage) {
                    break;
                }
            }
            // The same step-down for the 140 x 140 icon against its smaller share.
            for (int quality = 100; quality >= 1; quality--) {
                ByteArrayOutputStream streamIcon = new ByteArrayOutputStream();
                bitmapicon.compress(Bitmap.CompressFormat.JPEG, quality, streamIcon);
                byteIconArray = streamIcon.toByteArray();
                if (byteIconArray.length <= (int) maxSizeUsedByIcon) {
                    break;
                }
            }

            if (m_ImageBytesCompressed != null && m_ImageBytesCompressed.length != 0) {
                com.google.protobuf.ByteString photoBytes = com.google.protobuf.ByteString.copyFrom(m_ImageBytesCompressed);
                builder.setImage(photoBytes);
            }

            if (byteIconArray.length != 0) {
                com.google.protobuf.ByteString iconBytes = com.google.protobuf.ByteString.copyFrom(byteIconArray);
                builder.setIcon(iconBytes);
            }
        }
        else if (m_bPhotoDeleted) {
            // An empty byte string in both image and icon is how a deleted photo is sent.
            com.google.protobuf.ByteString photoBytes = com.google.protobuf.ByteString.copyFrom(new byte[0]);
            builder.setImage(photoBytes);
            builder.setIcon(photoBytes);
        }

        HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder().setSetprofile(builder.build()).build();
        // Clears the shared last result and error before sending, so the polling below cannot pick
        // up a reply left over from an earlier request.
        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);
        HubbleRequestSender.getInstance().sendRequest(request);

        // Poll for the set-profile reply or an error
        String error = null;
        int attempt = 0;
        HubbleV4.Result reply;
        while (true) {
            // Waits at most 62 polls, 501 ms apart, about 31 seconds in total; reaching the limit
            // leaves reply null, which is reported as a time-out.
            if (attempt >= 62) {
                reply = null;
                break;
            }
            reply = HubbleClient.getInstance().getLastResult();
            error = HubbleClient.getInstance().getErrorMessage();
            // Only a result whose request code is SETPROFILE_FIELD_NUMBER ends the wait; results
            // for other requests are skipped, while any error ends it at once.
            if (error != null || reply != null && reply.getRequestCode() == HubbleV4.HubbleRequest.SETPROFILE_FIELD_NUMBER) {
                break;
            }
            KnowMeApp.sleepQuietly(501);
            attempt++;
        }

        if (error != null) {
            // On an error, and on a time-out below, the pending request is cancelled in the
            // sender.
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error.append(error);
        }
        else if (reply != null) {
            if (reply.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                if (reply.hasIconURL())
                    KnowMePrefs.putString(this, "IconURL", reply.getIconURL());

                // The stored photo bytes are the compressed JPEG that was sent, not the
                // uncompressed cropped bitmap.
                if (m_bPhotoChanged && m_ImageBytesCompressed != null) {
                    KnowMePrefs.putBytes(this, "ProfileImageBytes", m_ImageBytesCompressed);
                }
                if (m_bPhotoDeleted) {
                    KnowMePrefs.clearProfileImageBytes(this);
                }

                // The views read here are the ones checked above, so they are known to be
                // non-null; the stored values use the same encodings as DoGetProfileInBackground
                // (age as position + 1, IsVisible inverted from the checkbox).
                KnowMePrefs.putString(this, "Username", et.getText().toString());
                KnowMePrefs.putInt(this, "Gender", gender);
                KnowMePrefs.putString(this, "Status", editTextStatus.getText().toString());
                KnowMePrefs.putString(this, "Occupation", editTextOccupation.getText().toString());
                KnowMePrefs.putString(this, "Information", information.getText().toString());
                spinner = findViewById(R.id.spinner_agerange);
                KnowMePrefs.putInt(this, "AgeRange", spinner.getSelectedItemPosition() + 1);
                spinner = findViewById(R.id.spinner_heightrange);
                KnowMePrefs.putInt(this, "HeightRange", spinner.getSelectedItemPosition());
                spinner = findViewById(R.id.spinner_weightrange);
                KnowMePrefs.putInt(this, "WeightRange", spinner.getSelectedItemPosition());
                spinner = findViewById(R.id.spinner_haircolor);
                KnowMePrefs.putInt(this, "HairColor", spinner.getSelectedItemPosition());
                spinner = findViewById(R.id.spinner_eyecolor);
                KnowMePrefs.putInt(this, "EyeColor", spinner.getSelectedItemPosition());

                checkBox = findViewById(R.id.checkbox_dnd);
                KnowMePrefs.putBoolean(this, "DnD", checkBox != null && checkBox.isChecked());
                checkBox = findViewById(R.id.checkbox_private);
                KnowMePrefs.putBoolean(this, "IsPrivate", checkBox != null && checkBox.isChecked());
                checkBox = findViewById(R.id.checkbox_dsl);
                KnowMePrefs.putBoolean(this, "DSL", checkBox != null && checkBox.isChecked());
                checkBox = findViewById(R.id.checkbox_makemeinvisible);
                KnowMePrefs.putBoolean(this, "IsVisible", checkBox != null && !checkBox.isChecked());
                KnowMePrefs.setPlayNotificationSound(this, bPlayNotificationSound);

                KnowMePrefs.setProfilePresentInPreferences(this, true);
                KnowMePrefs.setProfilePresentOnServer(this, true);

                // The success message includes the full address, username@serial number, read back
                // from the value just stored.
                String s = getResources().getString(R.string.your_knowme_address) + KnowMePrefs.getString(this, "Username") + "@" + KnowMePrefs.getSrNo(this) + getResources().getString(R.string.publish_knowme_address);
                if (m_Message.length() == 0) {
                    m_Message.append(s);
                }
            }
            else {
                m_Error.append(getResources().getString(R.string.set_profile_error));
            }
        }
        else {
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error.append(getResources().getString(R.string.time_out_error));
        }
    }

    @Override
    public void onPostExecute() {
        // After a fetch, an error leads through a navigation dialog to EntryActivity. On success,
        // the form is filled from the preferences the background job wrote.
        if (m_bGetProfile) {
            if (m_Error.length() != 0) {
                KnowMeApp.showNavigationDialog(this, getResources().getString(R.string.fatal_error), m_Error.toString(), EntryActivity.class.getName(), true);
            }
            else {
                if (KnowMePrefs.isProfilePresentOnServer(this)) {
                    KnowMeApp.showMessageDialog(this, getResources().getString(R.string.message), getResources().getString(R.string.existing_profile_retrieved_message), 0);
                }
                else {
                    KnowMeApp.showMessageDialog(this, getResources().getString(R.string.message), getResources().getString(R.string.already_registered_message), 0);
                }
                LoadProfileFromPrefs();
            }
        }
        else {
            if (m_Error.length() != 0) {
                // An exact match on the expired-version text turns the error into an upgrade
                // prompt; any other error is shown as is.
                if (m_Error.toString().equals(getResources().getString(R.string.client_version_has_expired))) {
                    KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.client_version_has_expired), TASK_UPGRADE_PRODUCT);
                }
                else {
                    KnowMeApp.showError(this, m_Error.toString(), 0);
                }
            }
            else if (m_Message.length() != 0) {
                // A successful save shows the address message, then leads on to MainActivity.
                KnowMeApp.showNavigationDialog(this, getResources().getString(R.string.congratulations), m_Message.toString(), MainActivity.class.getName(), true);
            }
        }
    }

    /**
     * Clears both result buffers before starting, because onPostExecute chooses its dialog only
     * from whether they are empty.
     */
    private void StartBackgroundTaskToSaveProfile() {
        m_bGetProfile = false;
        m_Error.delete(0, m_Error.length());
        m_Message.delete(0, m_Message.length());
        new WaitingTask(this).execute();
    }

    @Override
    public void onOKClickedInConformationDialog(int taskID) {
        // Accepting the upgrade prompt opens the store page and closes this screen; accepting the
        // visibility warning starts the save.
        if (taskID == TASK_UPGRADE_PRODUCT) {
            KnowMeApp.openPlayStore(this);
            finish();
        }
        else if (taskID == TASK_SAVE_PROFILE) {
            StartBackgroundTaskToSaveProfile();
        }
    }

    @Override
    public void onCancelClickedInConformationDialog(int taskID) {
        // Declining the upgrade also closes the screen; declining the save warning just leaves the
        // form open.
        if (taskID == TASK_UPGRADE_PRODUCT) {
            finish();
        }
    }
}
