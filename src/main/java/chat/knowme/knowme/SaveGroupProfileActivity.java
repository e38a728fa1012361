/*
 * Shows one group's profile (name, status, picture and the only-admin posting setting) taken from
 * KnowMeApp's current group, and lets members who may post edit it and send it to the server.
 * onCreate fills the views from the profile, then shows or hides controls according to canIPost,
 * amIAdmin and the group's privacy flags. A new picture passes through a chain of activity
 * results: camera or gallery, then a square crop written to a file, then decoding that file into
 * m_ProfileImageBitmap. Saving starts a WaitingTask. doInBackground builds a SetGroupProfile
 * request, sends it and polls HubbleClient for the matching result, and onPostExecute reports the
 * outcome left in m_Error and m_Message. The photo flags set by the picture handlers decide
 * whether the request carries new image bytes, empty ones, or none.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

public class SaveGroupProfileActivity extends ActivityWhichNeedsToWait {

    /**
     * Working copy of the group profile. It is rebuilt with toBuilder when the photo is deleted
     * and after a successful save, so later reads by the menu, the viewer and clickMessageGroup
     * see those edits.
     */
    private HubbleV4.GroupProfile m_SelectedGroupProfile;
    private EditText m_GroupNameEditText;
    private ImageButton m_ImageButton;  // for profile image

    /**
     * JPEG bytes produced at save time by the compression loop. Set to null when the photo is
     * deleted.
     */
    private byte[] m_ImageBytesCompressed;
    /**
     * Cropped picture from the crop result, and the only source for both the upload and the
     * enlarged on-screen bitmap. It is null until a crop succeeds and becomes null again after a
     * delete.
     */
    private Bitmap m_ProfileImageBitmap;
    /**
     * Request codes that tell onActivityResult which started activity is returning. Their values
     * only need to differ from each other.
     */
    private static final int GALLERY_ACTIVITY_CODE = 7631;
    private static final int CAMERA_ACTIVITY_CODE = 1367;
    private static final int CROP_ACTIVITY_CODE = 7193;

    /**
     * Load states of the Picasso image. clickSetProfileImage and ChangeGroupProfilePhoto choose
     * their actions from these states.
     */
    private final int LOADING_IMAGE = 0, NO_IMAGE = 1, ERROR_LOADING_IMAGE = 2, SUCCESS_LOADING_IMAGE = 3;
    /**
     * Starts as loading. It becomes NO_IMAGE for an empty URL, or success or error when the
     * Picasso callbacks fire.
     */
    private int m_ProfileImageStatus = LOADING_IMAGE;

    /**
     * Outcome buffers: DoSetProfileInBackground appends to them and onPostExecute reads them.
     * clickSaveProfile empties both before each save.
     */
    private StringBuilder m_Message = new StringBuilder();
    private StringBuilder m_Error = new StringBuilder();

    /**
     * The handlers never leave both flags true. A successful crop sets changed and clears deleted,
     * and a delete does the reverse. DoSetProfileInBackground tests changed first.
     */
    private boolean m_bPhotoDeleted = false, m_bPhotoChanged = false;
    private boolean m_bIsNewInstallation = false;

    /**
     * Created in onCreate and hidden in onPause.
     */
    private TopToast m_TopToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_groupprofile);

        // Without a current group there is nothing to show, so the activity closes before any view
        // reads the profile.
        m_SelectedGroupProfile = KnowMeApp.getCurrentGroupProfile();
        if (m_SelectedGroupProfile == null) {
            KnowMeApp.showToastOnUiThread(this, "Error: Group not chosen", Toast.LENGTH_SHORT);
            finish();
            return;
        }

        SetupEmojiconKeyboard(R.id.nstdscrollview_profile, R.id.edittext_status, R.id.emoji_smiley_groupstatus);

        m_GroupNameEditText = (EditText)findViewById(R.id.edittext_groupname);
        m_ImageButton = (ImageButton) findViewById(R.id.imageview_profile);

        // Load group profile details
        m_bPhotoDeleted = false; m_bPhotoChanged = false;
        // The views are filled before the permission checks below, so readers still see the stored
        // values. The admin branch further down may overwrite the checkbox loaded here.
        LoadDataFromGroupprofile(m_SelectedGroupProfile);

        // Write access is tied to canIPost for this group. Without it, the name and status
        // fields cannot take focus.
        if (AmIllowedToMakeChangesInGroupProfile()) {
            m_GroupNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        else {
            // User is allowed to read but not write
            m_GroupNameEditText.setFocusable(false);
            // The status field also loses focusability, so a reader cannot edit either text field
            // but can still read both.
            EditText editTextStatus = (EditText)findViewById(R.id.edittext_status);
            if (editTextStatus != null) editTextStatus.setFocusable(false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        ImageView emoticonsButton = (ImageView) findViewById(R.id.emoji_smiley_groupstatus);
        if (emoticonsButton != null) emoticonsButton.setVisibility(View.VISIBLE);

        Button buttonSaveProfile = (Button) findViewById(R.id.button_save_profile);
        if (buttonSaveProfile != null) {
            buttonSaveProfile.setVisibility(View.VISIBLE);
            // For readers the save button is relabelled okay, and clickSaveProfile just closes the
            // activity for them.
            if (!AmIllowedToMakeChangesInGroupProfile()) {
                buttonSaveProfile.setText(getResources().getString(R.string.okay));
            }
        }

        // These settings cards are hidden on this screen for every role.
        CardView cardViewGroupTypeRadioGroup = (CardView)findViewById(R.id.cardview_grouptype_radiogroup);
        if (cardViewGroupTypeRadioGroup != null) cardViewGroupTypeRadioGroup.setVisibility(View.GONE);
        TextView textViewPrivacy = (TextView)findViewById(R.id.textview_groupprivacy);
        if (textViewPrivacy != null) textViewPrivacy.setVisibility(View.GONE);
        CardView cardViewIsMemberPostsVisible = (CardView)findViewById(R.id.cardview_ismemberprofilepostsvisible);
        if (cardViewIsMemberPostsVisible != null) cardViewIsMemberPostsVisible.setVisibility(View.GONE);
        CardView cardViewIsMemberLocationVisible = (CardView)findViewById(R.id.cardview_ismemberlocationvisible);
        if (cardViewIsMemberLocationVisible != null) cardViewIsMemberLocationVisible.setVisibility(View.GONE);

        CardView cardiewMembers = (CardView)findViewById(R.id.cardview_members);
        if (cardiewMembers != null) cardiewMembers.setVisibility(View.GONE);

        // The address line appears only for public groups.
        if (m_SelectedGroupProfile.getIsPublic()) {
            TextView textViewGroupAddressInfo = (TextView) findViewById(R.id.textview_groupaddress_info);
            if (textViewGroupAddressInfo != null) {
                textViewGroupAddressInfo.setVisibility(View.VISIBLE);
                if (ChattersListManager.getInstance().amIAdmin(m_SelectedGroupProfile.getGroupSrNo(),
                        m_SelectedGroupProfile.getCreatorSrNo())) {
                    // The address has the form groupSrNo@creatorSrNo, for example 12@345. The
                    // publish hint is added only when amIAdmin is true.
                    textViewGroupAddressInfo.setText(getResources().getString(R.string.group_address) +
                            " " + m_SelectedGroupProfile.getGroupSrNo() + "@" + m_SelectedGroupProfile.getCreatorSrNo() +
                            ". " + getResources().getString(R.string.publish_group_address));
                }
                else {
                    // Non-admins see the same address without the publish hint.
                    textViewGroupAddressInfo.setText(getResources().getString(R.string.group_address) +
                            " " + m_SelectedGroupProfile.getGroupSrNo() + "@" + m_SelectedGroupProfile.getCreatorSrNo());
                }
            }
        }

        // When amIAdmin is false, the settings header and the only-admin card are hidden.
        // Otherwise the checkbox is set from canOnlyAdminPost, replacing the value loaded from the
        // profile.
        if (!ChattersListManager.getInstance().amIAdmin(m_SelectedGroupProfile.getGroupSrNo(), m_SelectedGroupProfile.getCreatorSrNo())) {
            TextView textViewSettings = (TextView) findViewById(R.id.textview_settings);
            if (textViewSettings != null) textViewSettings.setVisibility(View.GONE);
            CardView cardViewCanOnlyAdminPost = (CardView) findViewById(R.id.cardview_canonlyadminpost);
            if (cardViewCanOnlyAdminPost != null) {
                 cardViewCanOnlyAdminPost.setVisibility(View.GONE);
            }
        }
        else {
            boolean isOnlyAdminCanPost = ChattersListManager.getInstance().canOnlyAdminPost(m_SelectedGroupProfile.getGroupSrNo(),
                    m_SelectedGroupProfile.getCreatorSrNo());
            CheckBox checkBoxOnlyAdminBox = (CheckBox)findViewById(R.id.checkbox_onlyadmincanpost);
            if (checkBoxOnlyAdminBox != null) checkBoxOnlyAdminBox.setChecked(isOnlyAdminCanPost);
        }

        // The join-alert text uses one of three strings: both flags true, only posts visible, or
        // only location visible. With neither flag set, the info view stays hidden.
        if (m_SelectedGroupProfile.getIsMemberProfilePostsVisible() || m_SelectedGroupProfile.getIsMemberLocationVisible()) {
            TextView textViewPrivacyInfo = (TextView)findViewById(R.id.textview_groupprivacy_info);
            if (textViewPrivacyInfo != null) {
                textViewPrivacyInfo.setVisibility(View.VISIBLE);
                if (m_SelectedGroupProfile.getIsMemberProfilePostsVisible() && m_SelectedGroupProfile.getIsMemberLocationVisible()) {
                    textViewPrivacyInfo.setText(getResources().getString(R.string.group_joinalert_profilepostlocationvisible));
                }
                else if (m_SelectedGroupProfile.getIsMemberProfilePostsVisible()) {
                    textViewPrivacyInfo.setText(getResources().getString(R.string.group_joinalert_profilepostvisible));
                }
                else if (m_SelectedGroupProfile.getIsMemberLocationVisible()) {
                    textViewPrivacyInfo.setText(getResources().getString(R.string.group_joinalert_locationvisible));
                }
            }
        }

        // The top message follows the user's role in order. A poster is told to tap for a picture,
        // a reader who has not joined is told so, and any other reader is told that only the admin
        // can change the profile.
        m_TopToast = new TopToast(this);
        if (AmIllowedToMakeChangesInGroupProfile()) {
            m_TopToast.show(getResources().getString(R.string.tap_for_profilepic_msg), R.color.darkgreen,
                    true);
        }
        else if (!ChattersListManager.getInstance().haveIJoinedDiscussion(m_SelectedGroupProfile.getGroupSrNo(),
                m_SelectedGroupProfile.getCreatorSrNo())) {
            m_TopToast.show(getResources().getString(R.string.you_have_not_yet_joined), R.color.darkorange,
                    true);
        }
        else {
            m_TopToast.show(getResources().getString(R.string.only_admin_can_change), R.color.darkorange, true);
        }
    }

    // Called via XML onClick
    public void clickGroupAddressInfo(View v) {

        // Sharing is offered only for public groups and only to the admin; taps from anyone else
        // are ignored.
        if (!m_SelectedGroupProfile.getIsPublic() ||
                !ChattersListManager.getInstance().amIAdmin(m_SelectedGroupProfile.getGroupSrNo(),
                        m_SelectedGroupProfile.getCreatorSrNo())) return;
        KnowMeApp.shareGroupInvitation(this,
                m_SelectedGroupProfile.getGroupSrNo(), m_SelectedGroupProfile.getCreatorSrNo());

    }

    /**
     * Copies the name (as toolbar title and into the edit field), the status, the image and the
     * only-admin flag from the given profile into the views. Any view that is missing is skipped.
     */
    private void LoadDataFromGroupprofile(HubbleV4.GroupProfile profile) {

        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_groupprofile);
        if (toolbarLayout != null) toolbarLayout.setTitle(profile.getName());
        EditText editTextGroupName = (EditText)findViewById(R.id.edittext_groupname);
        if (editTextGroupName != null) editTextGroupName.setText(profile.getName());

        EditText editTextStatus = (EditText)findViewById(R.id.edittext_status);
        if (editTextStatus != null) editTextStatus.setText(profile.getStatus());
        // Also sets m_ProfileImageStatus: at once for an empty URL, or later through Picasso's
        // callback.
        SetProfileImageBitmapToImageView(profile.getImageURL());


        CheckBox checkBoxOnlyAdminBox = (CheckBox)findViewById(R.id.checkbox_onlyadmincanpost);
        if (checkBoxOnlyAdminBox != null) checkBoxOnlyAdminBox.setChecked(profile.getOnlyAdminCanPost());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this activity. super is still called so the base class also sees the
        // item.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_TopToast != null) m_TopToast.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows m_ProfileImageBitmap after a crop. If the button or the bitmap is missing, it logs and
     * returns.
     */
    void SetProfileImageBitmapToImageView() {
        if (m_ImageButton == null || m_ProfileImageBitmap == null) {
            Log.e("KnowMe", "Error loading profile image. m_ImageButton: " + m_ImageButton +
                    ", m_ProfileImageBitmap: " + m_ProfileImageBitmap);
            return;
        }
        // Show the full image, scaled bigger than what we stored for compression
        try {
            // With the 640 pixel limit this makes a 1280 by 1280 bitmap. If that runs out of
            // memory, the error is logged and the previous picture stays on the button.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(m_ProfileImageBitmap, m_MaxProfileImageResolutionInPixels * 2,
                    m_MaxProfileImageResolutionInPixels * 2, true);
            m_ImageButton.setAdjustViewBounds(true);
            m_ImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_ImageButton.setImageBitmap(scaledBitmap);
        }
        catch (OutOfMemoryError e) {
            Log.e("KnowMe", "Out of memory error seting bitmap");
        }
    }

    /**
     * Loads the stored image URL into the button. With a null or empty URL, the status becomes
     * NO_IMAGE and the button keeps the image from the layout.
     */
    void SetProfileImageBitmapToImageView(String url) {
        if (url == null || url.length() == 0) {
            m_ProfileImageStatus = NO_IMAGE;
            return;
        }
        Picasso p = Picasso.with(this);
        // Picasso resizes the image to 1280 pixels wide, with height 0 keeping the aspect ratio.
        // It shows a waiting placeholder meanwhile and an error drawable on failure, and the
        // callbacks record the outcome.
        p.load(url).resize(1280, 0).placeholder(R.drawable.greyperson_wait).error(R.drawable.greyperson).
                into(m_ImageButton, new Callback() {
            @Override public void onSuccess() {
                m_ProfileImageStatus = SUCCESS_LOADING_IMAGE;
            }

            @Override
            public void onError() {
                m_ProfileImageStatus = ERROR_LOADING_IMAGE;
            }
        });
    }

    // Called via XML onClick
    public void clickSetProfileImage(View v) {
        // While the image is loading, the tap is refused. No image or a failed image only warns
        // and then falls through to the photo menu. A loaded image goes straight to the menu.
        if (m_ProfileImageStatus == LOADING_IMAGE) {
            KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.loading_image),
                    Toast.LENGTH_SHORT);
            return;
        }
        else if (m_ProfileImageStatus == NO_IMAGE) {
            KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.no_profile_image),
                    Toast.LENGTH_SHORT);
        }
        else if (m_ProfileImageStatus == ERROR_LOADING_IMAGE) {
            KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.corrupt_profile_image),
                    Toast.LENGTH_LONG);
        }
        ChangeGroupProfilePhoto(v);
    }

    /**
     * Write access is whatever canIPost reports for this group's serial numbers. Callers ask again
     * each time rather than caching the answer.
     */
    private boolean AmIllowedToMakeChangesInGroupProfile() {
        return ChattersListManager.getInstance().canIPost(
                m_SelectedGroupProfile.getGroupSrNo(), m_SelectedGroupProfile.getCreatorSrNo());
    }

    private void ChangeGroupProfilePhoto(View v) {

        // Readers get no menu at all.
        if (!AmIllowedToMakeChangesInGroupProfile()) return;

        final CharSequence[] items;
        // View and Delete are offered only when the profile has a URL and the image neither failed
        // nor was absent. Otherwise the menu holds only choose and take.
        if ( m_SelectedGroupProfile.hasImageURL() && m_ProfileImageStatus != ERROR_LOADING_IMAGE &&
                m_ProfileImageStatus != NO_IMAGE) {
            items = new CharSequence[]{getResources().getString(R.string.view_in_gallery),
                    getResources().getString(R.string.choose_from_gallery),
                    getResources().getString(R.string.take_photo),
                    getResources().getString(R.string.delete_photo)};
        }
        else {
            items = new CharSequence[]{getResources().getString(R.string.choose_from_gallery),
                    getResources().getString(R.string.take_photo)};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /* The 'which' argument contains the index position
                 * of the selected item
                 */

                if (items[which].equals(getResources().getString(R.string.take_photo))) {

                    // The choice is matched by its text rather than its index, because the two
                    // menus place the items at different positions. If the camera permission is
                    // missing, it is requested with code 102, and onRequestPermissionsResult
                    // starts the camera once it is granted.
                    boolean cameraPermissionGranted = ContextCompat.
                            checkSelfPermission(SaveGroupProfileActivity.this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;
                    if (!cameraPermissionGranted) {
                        ActivityCompat.requestPermissions(SaveGroupProfileActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                102);

                    } else {
                        StartCameraActivity();
                    }
                }
                else if (items[which].equals(getResources().getString(R.string.choose_from_gallery))) {
                    // Picks an image from external media through a chooser. The result returns
                    // under GALLERY_ACTIVITY_CODE and is passed on to the crop.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"),
                            GALLERY_ACTIVITY_CODE);
                }
                else if (items[which].equals(getResources().getString(R.string.delete_photo))) {
                    // A delete only changes local state here. The server learns of it at save
                    // time, when an empty image and icon are sent.
                    m_ImageBytesCompressed = null;
                    m_ProfileImageBitmap = null;
                    m_bPhotoDeleted = true;
                    m_bPhotoChanged = false;
                    // Set the default image

                    Uri defaultImageURI = Uri.parse("android.resource://chat.knowme.knowme/" + R.drawable.ic_people_black_48dp);
                    // Clearing the URI first makes the button load the default image even if it
                    // already holds that same URI.
                    m_ImageButton.setImageURI(null);
                    m_ImageButton.setImageURI(defaultImageURI);
                    // With the URL cleared, the next menu offers only choose and take, and
                    // ShowProfileImage has no stored picture to open.
                    m_SelectedGroupProfile = m_SelectedGroupProfile.toBuilder().clearImageURL().build();

                }
                else if (items[which].equals(getResources().getString(R.string.view_in_gallery))) {
                    ShowProfileImage();
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the stored image URL in an external viewer. It returns early if there is no profile or
     * the URL is null.
     */
    private void ShowProfileImage() {
        if (m_SelectedGroupProfile == null) return;
        String imageURL = m_SelectedGroupProfile.getImageURL();
        if (imageURL == null) return;
        Intent photoIntent = new Intent();
        photoIntent.setAction(Intent.ACTION_VIEW);
        photoIntent.setDataAndType(Uri.parse(m_SelectedGroupProfile.getImageURL()), "image/*");
        startActivity(photoIntent);

    }

    // Callback from permissions request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only code 102, the camera request, is handled. A denied request shows a camera error
        // toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartCameraActivity();
            } else {
                KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.error_accessing_camera),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * The camera writes its photo to profilephoto.jpeg in the profile images folder, and
     * onActivityResult reads back that same path.
     */
    void StartCameraActivity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profilephoto.jpeg")));
        startActivityForResult(intent, CAMERA_ACTIVITY_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent result) {
        // Cancelled or failed results are ignored, so the current picture and photo flags stay as
        // they were.
        if (resultCode == RESULT_OK) {
            if(requestCode == GALLERY_ACTIVITY_CODE){
                Uri chosenImageUri = result.getData();
                if (chosenImageUri != null) {
                    performCrop(chosenImageUri);
                }
                else {
                    KnowMeApp.showToastOnUiThread(this, "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG);
                }
            } else if (requestCode == CAMERA_ACTIVITY_CODE) {
                // The camera result carries no image URI, so the file named in StartCameraActivity
                // is the one sent to the crop.
                Uri fileUri = Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profilephoto.jpeg"));
                if (fileUri != null) {
                    performCrop(fileUri);
                }
                else {
                    KnowMeApp.showToastOnUiThread(this, "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG);
                }
            } else if (requestCode == CROP_ACTIVITY_CODE) {
                // The crop output is read from the file passed as EXTRA_OUTPUT in performCrop, not
                // from the result intent. If that file cannot be decoded, only a log line is
                // written and nothing changes.
                String uri = new File(KnowMeApp.PROFILE_IMAGES_DIR, "profileimage.jpeg").getAbsolutePath();
                Bitmap cropped = BitmapFactory.decodeFile(uri);
                if (cropped != null) {
                    m_ProfileImageBitmap = cropped;
                    m_bPhotoDeleted = false;
                    // Marks a new photo so the next save compresses and uploads it; this also
                    // undoes any earlier delete.
                    m_bPhotoChanged = true;
                    SetProfileImageBitmapToImageView();
                } else {
                    Log.e("KnowMe", "Cannot get cropped bitmap from uri: " + uri);
                }
            }
        }
    }

    /**
     * Pixel limits for the icon and the image. The crop outputs 640 by 640, the icon is scaled to
     * 140 by 140, and the squares of these values weight the byte split in
     * DoSetProfileInBackground.
     */
    private int m_MaxIconResolutionInPixels = 140;
    private int m_MaxProfileImageResolutionInPixels = 640;

    /**
     * Asks the device's crop activity for a 1:1 crop of the given image at 640 by 640 pixels,
     * written to profileimage.jpeg. If no crop activity exists, only a toast appears and the
     * picture is unchanged.
     */
    private void performCrop(Uri uri){
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            //indicate image type and Uri
            cropIntent.setDataAndType(uri, "image/*");

            //set crop properties
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", m_MaxProfileImageResolutionInPixels);
            cropIntent.putExtra("outputY", m_MaxProfileImageResolutionInPixels);

            //retrieve data on return
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profileimage.jpeg")));

            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, CROP_ACTIVITY_CODE);

        }
        catch(ActivityNotFoundException anfe){
            KnowMeApp.showToastOnUiThread(this,"Oops! Your device doesn't support the crop action!",Toast.LENGTH_LONG);
        }
    }

    /**
     * Readers simply close the screen. Posters start a WaitingTask, whose doInBackground and
     * onPostExecute overrides below perform the save and report the result.
     */
    public void clickSaveProfile(View v) {

        if (!AmIllowedToMakeChangesInGroupProfile()) {
            finish();
            return;
        }

        // Emptied because the save appends to these buffers and onPostExecute decides what to show
        // by their lengths.
        m_Error.delete(0, m_Error.length());
        m_Message.delete(0, m_Message.length());


        WaitingTask task = new WaitingTask(this);
        task.execute();
    }

    @Override
    public void doInBackground() {
        // Delegates the whole save; its outcome is left in m_Error and m_Message.
        DoSetProfileInBackground();
    }

    private void DoSetProfileInBackground() {
        HubbleV4.SetGroupProfile.Builder profileBuilder = HubbleV4.SetGroupProfile.newBuilder();
        profileBuilder.setGroupSrNo(m_SelectedGroupProfile.getGroupSrNo());
        profileBuilder.setGroupCreatorSrNo(m_SelectedGroupProfile.getCreatorSrNo());

        EditText editTextGroupName = (EditText)findViewById(R.id.edittext_groupname);
        // An empty group name stops the save with an error, and no request is sent.
        if (editTextGroupName == null || editTextGroupName.length() == 0) {
            m_Error.append(getResources().getString(R.string.invalid_groupname));
            return;
        }

        profileBuilder.setGroupname(editTextGroupName.getText().toString());

        EditText editTextStatus = (EditText)findViewById(R.id.edittext_status);
        if (editTextStatus == null) {
            m_Error.append(getResources().getString(R.string.fatal_error));
            return;
        }

        profileBuilder.setStatus(editTextStatus.getText().toString());

        CheckBox checkBoxOnlyAdminCanPost = (CheckBox)findViewById(R.id.checkbox_onlyadmincanpost);
        // Must stay in step with the amIAdmin check in onCreate. The only-admin option is
        // shown and sent only when that check is true.
        if (checkBoxOnlyAdminCanPost != null &&
                ChattersListManager.getInstance().amIAdmin(m_SelectedGroupProfile.getGroupSrNo(), m_SelectedGroupProfile.getCreatorSrNo())) {
            // For non-admins, onlyAdminCanPost stays unset in the request.
            profileBuilder.setOnlyAdminCanPost(checkBoxOnlyAdminCanPost.isChecked());
        }
        if (m_bPhotoChanged) {
            // Split the space left in the request between image and icon by their pixel counts
            int bytesAlreadyUsed = profileBuilder.build().getSerializedSize();
            int bytesAvailableForUse = HubbleRequestSender.getInstance().getMaxRequestSize() - bytesAlreadyUsed - 64;
            int iconResolution = m_MaxIconResolutionInPixels * m_MaxIconResolutionInPixels, imageResolution = m_MaxProfileImageResolutionInPixels * m_MaxProfileImageResolutionInPixels;

            int bytesForIcon = (int)((iconResolution / (float)(iconResolution + imageResolution)) * bytesAvailableForUse);
            int bytesForImage = (int)((imageResolution / (float)(iconResolution + imageResolution)) * bytesAvailableForUse);
            byte[] iconData = null;
            // The quality drops one step at a time from 100 until the JPEG fits the image's share.
            // If even quality 1 is too large, that last result is kept and sent.
            for (int compression = 100; compression >= 1; compression--) {
                ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
                m_ProfileImageBitmap.compress(Bitmap.CompressFormat.JPEG, compression, byteArrOutStream);
                m_ImageBytesCompressed = byteArrOutStream.toByteArray();
                if (m_ImageBytesCompressed.length <= bytesForImage) {
                    break;
                }
            }
            // The icon is a 140 by 140 scaled copy of the cropped bitmap, compressed by the same
            // loop against its own, smaller share.
            Bitmap iconBitmap = Bitmap.createScaledBitmap(m_ProfileImageBitmap, m_MaxIconResolutionInPixels, m_MaxIconResolutionInPixels, true);
            for (int compression = 100; compression >= 1; compression--) {
                ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
                iconBitmap.compress(Bitmap.CompressFormat.JPEG, compression, byteArrOutStream);
                iconData = byteArrOutStream.toByteArray();
                if (iconData.length <= bytesForIcon) {
                    break;
                }
            }

            // The image and icon are added only when they hold bytes.
            if (m_ImageBytesCompressed != null && m_ImageBytesCompressed.length != 0) {
                profileBuilder.setImage(ByteString.copyFrom(m_ImageBytesCompressed));
            }

            if (iconData.length != 0) {
                profileBuilder.setIcon(ByteString.copyFrom(iconData));
            }
        }
        else if (m_bPhotoDeleted) {
            // After a delete, empty image and icon fields are sent. When neither photo flag is
            // set, the request has no image or icon fields at all.
            ByteString emptyByteString = ByteString.copyFrom(new byte[0]);
            profileBuilder.setImage(emptyByteString);
            profileBuilder.setIcon(emptyByteString);
        }
        HubbleV4.Result result = null;

        HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder().
                setSetgroupprofile(profileBuilder.build()).build();
        // Both values are cleared before sending, so the poll below cannot match a result or error
        // left over from an earlier request.
        HubbleClient.getInstance().setErrorMessage(null); // Clear the connection error
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(request);
        String error = null;
        // Poll for the reply to this request
        for (int ii = 0; ii < 62; ii++) {
            // 62 polls, 501 ms apart, wait about 31 seconds. A result counts only if its request
            // code equals the SetGroupProfile field number and its group serial number matches.
            // Any error message ends the wait at once.
            HubbleV4.Result lastResult = HubbleClient.getInstance().getLastResult();
            error = HubbleClient.getInstance().getErrorMessage();
            if ((error != null) || (lastResult != null && lastResult.getRequestCode() == HubbleV4.HubbleRequest.SETGROUPPROFILE_FIELD_NUMBER
                        && lastResult.getGroupSrNo() == m_SelectedGroupProfile.getGroupSrNo())) {
                result = lastResult;
                break;
            }
            KnowMeApp.sleepQuietly(501);
        }

        // On an error or a timeout, the pending request is cancelled in the sender. A connection
        // error is reported with its own text.
        if (error != null) {
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error.append(error);
        }
        else if (result != null) {
            if (result.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                String message = getResources().getString(R.string.group_profile_saved);
                // The success text is added only if no message is present yet.
                if (m_Message.length() == 0) {
                    m_Message.append(message);
                }
                // The local copy takes the values just sent, plus any icon and image URLs the
                // server returned, and is then passed to addOrUpdateGroup.
                m_SelectedGroupProfile = m_SelectedGroupProfile.toBuilder().setGroupSrNo(profileBuilder.getGroupSrNo()).
                        setCreatorSrNo(profileBuilder.getGroupCreatorSrNo()).
                        setName(profileBuilder.getGroupname()).
                        setStatus(profileBuilder.getStatus()).
                        setOnlyAdminCanPost(profileBuilder.getOnlyAdminCanPost()).
                        build();
                if (result.hasIconURL()) m_SelectedGroupProfile = m_SelectedGroupProfile.toBuilder().setIconURL(result.getIconURL()).build();
                if (result.hasImageURL()) m_SelectedGroupProfile = m_SelectedGroupProfile.toBuilder().setImageURL(result.getImageURL()).build();
                HubbleClient.getInstance().addOrUpdateGroup(m_SelectedGroupProfile);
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
        // Errors take priority over messages. An error equal to the version-expired text opens a
        // confirmation dialog with code 13, handled below by opening the Play Store or closing.
        // Any other error is shown as it is.
        if (m_Error.length() != 0) {
            if (m_Error.toString().equals(getResources().getString(R.string.client_version_has_expired))) {
                KnowMeApp.showConfirmationDialog(SaveGroupProfileActivity.this,
                        getResources().getString(R.string.client_version_has_expired), 13);
            }
            else {
                KnowMeApp.showError(this, m_Error.toString(), 0);

            }
        }
        else if (m_Message.length() != 0) {
            // Save button was clicked - go back to main activity
            KnowMeApp.showNavigationDialog(this, getResources().getString(R.string.success),
                    m_Message.toString(), MainActivity.class.getName(), true);

            // Now you can process it as notification locally
            HubbleV4.Message message = HubbleV4.Message.newBuilder()
                    .setSenderSrNo(KnowMePrefs.getSrNo(this))
                    .setSenderUsername(KnowMePrefs.getUsername(this))
                    .setReceiverSrNo(KnowMeApp.getCurrentGroupProfile().getGroupSrNo())
                    .setReceiverGroupCreatorSrNo(KnowMeApp.getCurrentGroupProfile().getCreatorSrNo())
                    .setGroupName(KnowMeApp.getCurrentGroupProfile().getName())
                    .setNotificationGroupProfile(KnowMeApp.getCurrentGroupProfile())
                    .setMessageID(KnowMeApp.randomInRange(0, Integer.MAX_VALUE - 1))
                    .setSentTimestamp(new Date().getTime())
                    .setReceivedTimestamp(new Date().getTime())
                    .setMessageType(HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED).build();
            // The GROUPPROFILE_CHANGED notification is built from KnowMeApp's current group
            // profile, not from m_SelectedGroupProfile. It gets a random id between 0 and
            // Integer.MAX_VALUE - 1 and both timestamps set to now, and is passed to
            // onMessageReceived.
            ChattersListManager.getInstance().onMessageReceived(message);
        }

    }

    // Called via XML onClick
    public void clickMessageGroup(View v) {
        // Stores the working copy, including any saved edits, as the current group, then starts
        // ChatActivity and closes this screen.
        KnowMeApp.setCurrentGroupProfile(m_SelectedGroupProfile);
        KnowMeApp.startActivityByName(ChatActivity.class.getName(), this, false);
        finish();
    }

    // Called via XML onClick
    public void clickViewMembers(View v) {
        // Leaves this group's serial numbers in static fields of MainActivity and closes. No
        // member list is opened from here.
        MainActivity.m_GroupSrNoForGroupsTabAfterSaveGroupProfile = m_SelectedGroupProfile.getGroupSrNo();
        MainActivity.m_GroupCreatorSrNoForGroupsTabAfterSaveGroupProfile = m_SelectedGroupProfile.getCreatorSrNo();
        this.finish();
    }

    // Called via XML onClick
    public void clickLeaveGroup(View v) {
        // The confirmation uses code 6. onOKClickedInConformationDialog then sets
        // MainActivity.m_bLeaveSelectedGroupOnResume and closes. This profile is made the current
        // group right after the dialog is shown.
        KnowMeApp.showConfirmationDialog(SaveGroupProfileActivity.this,
                getResources().getString(R.string.confirm_leave) + m_SelectedGroupProfile.getName() + " ?", 6);
        KnowMeApp.setCurrentGroupProfile(m_SelectedGroupProfile);
    }

    @Override
    public void onOKClickedInConformationDialog(int requestCode) {
        // Code 6 comes from clickLeaveGroup, and code 13 from the expired-version dialog in
        // onPostExecute. Other codes are ignored.
        if (requestCode == 6) {
            MainActivity.m_bLeaveSelectedGroupOnResume = true;
            finish();
        }
        else if (requestCode == 13){
            KnowMeApp.openPlayStore(this);
            finish();
        }
    }

    @Override
    public void onCancelClickedInConformationDialog(int requestCode) {
        // Cancelling the leave dialog keeps the screen open, while cancelling the expired-version
        // dialog closes it.
        if (requestCode == 13) {
            finish();
        }
    }

    /**
     * Nothing needs preparing before the save runs, because clickSaveProfile has already emptied
     * the buffers.
     */
    @Override
    public void onPreExecute() {
    }

}
