/*
 * Runs the create-group screen. It gathers a name, a private or public type, status text, two
 * visibility options, an optional cropped photo and a member list, then sends one create-group
 * request and passes the returned group and its members to HubbleClient. Network work runs through
 * WaitingTask: StartBackgroundTask records which job to run, doInBackground dispatches on that
 * code, and onPostExecute reports through the m_Error and m_Message fields the job filled. Each
 * member validation is a separate background request whose accepted addresses accumulate, without
 * duplicate serial numbers, in the list the create request later sends. Photos go from gallery or
 * camera through a crop step, and the crop's output file becomes the bitmap that is compressed
 * only when the group is saved.
 */
package chat.knowme.knowme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The overridden doInBackground, onPreExecute and onPostExecute methods serve the WaitingTask
 * started in StartBackgroundTask. The two confirmation-dialog callbacks receive the request codes
 * passed to KnowMeApp.showConfirmationDialog.
 */
public class CreateGroupActivity extends ActivityWhichNeedsToWait {
    /**
     * Set from the name field in clickSaveProfile before the create task starts, and read by the
     * background job.
     */
    private String m_GroupName;

    /**
     * These codes select the background job and are also reused as confirmation-dialog request
     * codes, so onOKClickedInConformationDialog and onCancelClickedInConformationDialog can tell
     * the dialogs apart.
     */
    final static public int BACKGROUND_TASK_CREATE_GROUP = 1;
    final static public int BACKGROUND_TASK_VALIDATE_KNOWME_ADDRESSES = 2;
    final static public int SHARE_PUBLIC_GROUP_INVITATION = 3;

    /**
     * Chooses which job doInBackground runs and which branch onPostExecute uses to report it; it
     * stays set after the task so that onPostExecute can read it.
     */
    private int m_BackgroundActivityCode = 0;
    /**
     * Outputs of the background jobs, cleared at the start of every task. A non-null m_Error wins
     * over m_Message in onPostExecute.
     */
    private String m_Error;
    private String m_Message;
    /**
     * The two photo flags are mutually exclusive. A delete sets only m_bPhotoDeleted and a
     * successful crop sets only m_bPhotoChanged. DoCreateGroupInBackground uses them to choose
     * between sending compressed images, sending empty images, or sending none.
     */
    private boolean m_bPhotoDeleted = false;
    private boolean m_bPhotoChanged = false;
    private boolean m_bIsNewInstallation = false;
    private TopToast m_TopToast = null;
    /**
     * Holds the decoded crop result, or null when no photo is chosen or after a delete; its
     * presence also decides whether the photo menu offers a delete entry.
     */
    private Bitmap m_ProfileImageBitmap;
    private ImageButton m_ImageButton;
    private EditText m_GroupNameEditText;
    private boolean m_bIsGroupPublic = false;
    /**
     * Filled by the quality search in DoCreateGroupInBackground and cleared when the photo is
     * deleted.
     */
    private byte[] m_ImageBytesCompressed;
    /**
     * Set only for public groups, from the validated id field. For a private group it keeps its
     * previous value, 0 unless an earlier public attempt set it.
     */
    private int m_GroupSrNo;
    /**
     * The request payload for the next validation task, rebuilt either from pending items in
     * onResume or from the single address typed into the dialog.
     */
    private HubbleV4.ValidateKnowMeAddresses m_KnowMeAddressesTobeValidated;
    /**
     * Server reply for the latest validation only; reset to null by StartBackgroundTask.
     */
    private List<HubbleV4.KnowMeAddress> m_ValidatedAddresses;
    /**
     * Running member list across all validations, with no two entries sharing a serial number.
     * Entries are only ever added in this class, and the whole list is sent with the create
     * request.
     */
    private List<HubbleV4.KnowMeAddress> m_ValidatedAddressesTotal = new ArrayList<>();

    /**
     * The crop asks for a square of this side, the image view shows it at twice this size, and the
     * byte budget is split in proportion to this area squared against the icon's.
     */
    private int m_MaxProfileImageResolutionInPixels = 640;
    /**
     * Side of the square icon produced from the profile bitmap at save time.
     */
    private int m_MaxIconResolutionInPixels = 140;

    /**
     * Reuses the group-profile layout. It retitles the toolbar and save button, hides the top
     * tools, the settings label and the admin-only-post card, and preselects the private type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupprofile);
        SetupEmojiconKeyboard(R.id.nstdscrollview_profile, R.id.edittext_status, R.id.emoji_smiley_groupstatus);

        m_GroupNameEditText = (EditText) findViewById(R.id.edittext_groupname);
        m_ImageButton = (ImageButton) findViewById(R.id.imageview_profile);

        m_bPhotoDeleted = false;
        m_bPhotoChanged = false;

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_groupprofile);
        if(collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(getResources().getString(R.string.title_activity_create_group));
        }
        Button save_button = (Button) findViewById(R.id.button_save_profile);
        if(save_button != null) {
            save_button.setText(getResources().getString(R.string.submit_create_group));
        }

        m_GroupNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ImageView status_smiley = (ImageView) findViewById(R.id.emoji_smiley_groupstatus);
        if(status_smiley != null) {
            status_smiley.setVisibility(View.VISIBLE);
        }
        if(save_button != null) {
            save_button.setVisibility(View.VISIBLE);
        }
        LinearLayout layout_toptools = (LinearLayout) findViewById(R.id.LinearLayoutGroupProfileTopTools);
        if(layout_toptools != null) {
            layout_toptools.setVisibility(View.GONE);
        }
        TextView textView_Settings = (TextView) findViewById(R.id.textview_settings);
        if(textView_Settings != null) {
            textView_Settings.setVisibility(View.GONE);
        }
        CardView cardView_CanOnlyAdminPost = (CardView) findViewById(R.id.cardview_canonlyadminpost);
        if(cardView_CanOnlyAdminPost != null) {
            cardView_CanOnlyAdminPost.setVisibility(View.GONE);
        }
        // Index 0 of the radio group is the private type; clickSaveProfile treats index 1 as
        // public.
        RadioGroup group = (RadioGroup) findViewById(R.id.radiogroup_grouptype);
        if(group != null) {
            RadioButton radioButton = (RadioButton) group.getChildAt(0);
            radioButton.setChecked(true);
        }
        // Checking the button here does not run its click handler, so the handler is called
        // directly with a null view. This keeps the description text and the hidden group id field
        // in step with the preselected private type.
        clickRadiobuttonPrivateGroup(null);

        // The hint stays up until onPause hides it.
        m_TopToast = new TopToast(this);
        m_TopToast.show(getResources().getString(R.string.tap_for_profilepic_msg), R.color.darkgreen, true);
    }

    /**
     * Clears the previous task's outputs before recording the job code, so onPostExecute never
     * reports a stale error or message. The code must be set before execute, because
     * doInBackground reads it.
     */
    void StartBackgroundTask(int iBackgroundTaskCode) {
        m_Error = null;
        m_Message = null;
        m_ValidatedAddresses = null;
        m_BackgroundActivityCode = iBackgroundTaskCode;
        WaitingTask waitingTask = new WaitingTask(this);
        waitingTask.execute();
    }

    /**
     * Home finishes the activity, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(m_TopToast != null) {
            m_TopToast.hide();
        }
    }

    /**
     * Picks up any items KnowMeApp holds as pending, for example after returning from another
     * screen. It turns them into one validation request and starts the validation task.
     */
    @Override
    protected void onResume() {
        super.onResume();

        List<ProfileItem> profileItems = KnowMeApp.getPendingItems();
        if((profileItems != null) && (profileItems.size() != 0)) {
            // The protobuf messages are immutable, so each address is appended by copying to a
            // builder and rebuilding the whole message.
            m_KnowMeAddressesTobeValidated = HubbleV4.ValidateKnowMeAddresses.newBuilder().build();
            for(int i = 0; i < profileItems.size(); ++i) {
                long srno = profileItems.get(i).getSrNo();
                String username = profileItems.get(i).getName();
                m_KnowMeAddressesTobeValidated = m_KnowMeAddressesTobeValidated.toBuilder()
                        .addKnowmeaddresses(HubbleV4.KnowMeAddress.newBuilder().setSrNo(srno).setUsername(username).build())
                        .build();
            }

            // The pending items are cleared before the task starts, so a later resume does not
            // validate the same items again.
            KnowMeApp.setPendingItems(null);
            StartBackgroundTask(BACKGROUND_TASK_VALIDATE_KNOWME_ADDRESSES);
        }
    }

    /**
     * Scales the bitmap to a square of twice the crop size, 1280 by 1280 with the defaults, and
     * shows it centered inside the button. If the scaled copy cannot be allocated, the error is
     * logged and the button keeps its old image.
     */
    void SetProfileImageBitmapToImageView() {
        if((m_ImageButton != null) && (m_ProfileImageBitmap != null)) {
            try {
                Bitmap profileImage = Bitmap.createScaledBitmap(m_ProfileImageBitmap, m_MaxProfileImageResolutionInPixels*2, m_MaxProfileImageResolutionInPixels*2, true);
                m_ImageButton.setAdjustViewBounds(true);
                m_ImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                m_ImageButton.setImageBitmap(profileImage);
            }
            catch(OutOfMemoryError outOfMemoryEx) {
                Log.e("KnowMe", "Out of memory error seting bitmap");
            }
        }
        else {
            Log.e("KnowMe", "Error loading profile image. m_ImageButton: " + m_ImageButton + ", m_ProfileImageBitmap: " + m_ProfileImageBitmap);
        }
    }

    /**
     * Offers gallery, camera and, only when a photo is already set, delete. The chosen row is
     * matched by comparing its text with the string resources.
     */
    public void clickSetProfileImage(final View v) {
        final CharSequence[] items;
        if(m_ProfileImageBitmap == null) {
            items = new CharSequence[] {getResources().getString(R.string.choose_from_gallery), getResources().getString(R.string.take_photo)};
        }
        else {
            items = new CharSequence[] {getResources().getString(R.string.choose_from_gallery), getResources().getString(R.string.take_photo), getResources().getString(R.string.delete_photo)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The camera needs the runtime CAMERA permission; when it is missing, the request
                // result arrives in onRequestPermissionsResult, which starts the camera once it is
                // granted.
                if (items[item].equals(getResources().getString(R.string.take_photo))) {

                    boolean result = ContextCompat.checkSelfPermission(CreateGroupActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (!result) {
                        // 102 is the camera permission request code
                        ActivityCompat.requestPermissions(CreateGroupActivity.this, new String[]{Manifest.permission.CAMERA}, 102);
                    } else {
                        StartCameraActivity();
                    }
                }
                else if (items[item].equals(getResources().getString(R.string.choose_from_gallery))) {
                    // The chooser's result comes back to onActivityResult under
                    // GALLERY_ACTIVITY_CODE.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), GALLERY_ACTIVITY_CODE);
                }
                else if(items[item].equals(getResources().getString(R.string.delete_photo))) {
                    // Deleting clears the compressed bytes and the bitmap and marks the photo
                    // deleted, not changed, so saving sends empty image and icon fields.
                    m_ImageBytesCompressed = null;
                    m_ProfileImageBitmap = null;
                    m_bPhotoDeleted = true;
                    m_bPhotoChanged = false;
                    // Points the button back at the default group drawable, loaded through an
                    // android.resource URI built from the package name and resource id.
                    Uri path = Uri.parse("android.resource://chat.knowme.knowme/" + R.drawable.ic_people_black_48dp);
                    m_ImageButton.setImageURI(null);
                    m_ImageButton.setImageURI(path);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request, code 102, is handled here; a denial shows the camera error
        // toast.
        if(requestCode == 102) {
            // since grantResults will only contain one entry
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartCameraActivity();
            }
            else{
                KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.error_accessing_camera), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Request codes that route results in onActivityResult; any other code, or a result that is
     * not RESULT_OK, is ignored.
     */
    final private static int CAMERA_ACTIVITY_CODE = 1367;
    final private static int GALLERY_ACTIVITY_CODE = 7631;
    final private static int CROP_ACTIVITY_CODE = 7193;

    /**
     * The camera writes its full photo to profilephoto.jpeg in the profile images directory, and
     * onActivityResult reopens the same file.
     */
    void StartCameraActivity() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profilephoto.jpeg")));
        startActivityForResult(cameraIntent, CAMERA_ACTIVITY_CODE);
    }

    /**
     * Gallery and camera results both lead to performCrop, and only the crop result changes the
     * bitmap and photo flags.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_ACTIVITY_CODE) {
                Uri selectedImage = data.getData();
                if(selectedImage != null) {
                    performCrop(selectedImage);
                }
                else {
                    KnowMeApp.showToastOnUiThread(this, "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG);
                }
            }
            //From Camera
            else if (requestCode == CAMERA_ACTIVITY_CODE) {
                // The camera result carries no image itself, so the file named in
                // StartCameraActivity is read back instead.
                File out = new File(KnowMeApp.PROFILE_IMAGES_DIR, "profilephoto.jpeg");
                Uri outputFileUri = Uri.fromFile(out);
                if(outputFileUri != null) {
                    performCrop(outputFileUri);
                }
                else {
                    KnowMeApp.showToastOnUiThread(this, "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG);
                }
            }
            else if(requestCode == CROP_ACTIVITY_CODE) {
                // The crop writes profileimage.jpeg as EXTRA_OUTPUT in performCrop. A failed
                // decode leaves both photo flags and the earlier bitmap unchanged.
                String croppedfilename = (new File(KnowMeApp.PROFILE_IMAGES_DIR, "profileimage.jpeg")).getAbsolutePath();
                Bitmap croppedBitmap = BitmapFactory.decodeFile(croppedfilename);
                if (croppedBitmap != null) {
                    m_ProfileImageBitmap = croppedBitmap;
                    m_bPhotoDeleted = false;
                    m_bPhotoChanged = true;
                    SetProfileImageBitmapToImageView();
                } else {
                    Log.e("KnowMe", "Cannot get cropped bitmap from uri: " + croppedfilename);
                }
            }
        }
    }

    /**
     * Starts the system crop activity on the given image, asking for a 1:1 square of
     * m_MaxProfileImageResolutionInPixels per side. Its result returns under CROP_ACTIVITY_CODE.
     * If no activity handles the crop action, a toast is shown and the photo stays unchanged.
     */
    private void performCrop(Uri fileUri) {

        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(fileUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", m_MaxProfileImageResolutionInPixels);
            cropIntent.putExtra("outputY", m_MaxProfileImageResolutionInPixels);
            //retrieve data on return
            cropIntent.putExtra("return-data", false);
            //write the cropped image to a file, which onActivityResult reads back
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(KnowMeApp.PROFILE_IMAGES_DIR, "profileimage.jpeg")));

            // The crop result is read from the EXTRA_OUTPUT file, not from the returned intent,
            // because return-data is false.
            startActivityForResult(cropIntent, CROP_ACTIVITY_CODE);
        }
        catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Oops! Your device doesn't support the crop action!";
            KnowMeApp.showToastOnUiThread(this, errorMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Validates the form on the UI thread and then starts the create task, either directly or
     * after a confirmation when no members were added. Each validation failure shows an error and
     * returns without starting anything.
     */
    public void clickSaveProfile(View btnSaveProfile) {
        EditText editText = (EditText) findViewById(R.id.edittext_groupname);
        if((editText == null) || editText.length() == 0) {
            KnowMeApp.showError(this, getResources().getString(R.string.invalid_groupname), Toast.LENGTH_SHORT);
            return;
        }

        m_GroupName =  editText.getText().toString();

        RadioGroup group = (RadioGroup) findViewById(R.id.radiogroup_grouptype);
        // A group with no checked button has getCheckedRadioButtonId of -1 and is rejected.
        if((group == null) || (group.getCheckedRadioButtonId() == -1)) {
            KnowMeApp.showError(this, getResources().getString(R.string.invalid_grouptype), Toast.LENGTH_SHORT);
            return;
        }

        // The type comes from the position of the checked button within the group, not from its
        // id: index 1 means public.
        View checkedRadioButton = group.findViewById(group.getCheckedRadioButtonId());
        int checkedIndex = group.indexOfChild(checkedRadioButton);
        m_bIsGroupPublic = checkedIndex == 1;
        if(checkedIndex == 1) {
            editText = (EditText) findViewById(R.id.edittext_groupid);
            int groupID = 0;
            if((editText != null) && (editText.getText().toString().length() != 0)) {
                try {
                    groupID = Integer.parseInt(editText.getText().toString());
                } catch (NumberFormatException nfe) {
                    groupID = 0;
                }
            }

            // An empty or overlong group id counts as 0, so it is rejected together with negative
            // ids.
            if(groupID <= 0) {
                KnowMeApp.showError(this, getResources().getString(R.string.invalid_groupsrno), Toast.LENGTH_SHORT);
                return;
            }

            // A non-null profile for this id is taken to mean the id is already taken, and the
            // group is refused. The lookup uses the user's own serial number from KnowMePrefs.
            HubbleV4.GroupProfile groupProfile = HubbleClient.getInstance().getGroupProfile(groupID, KnowMePrefs.getSrNo(this));
            if(groupProfile != null) {
                KnowMeApp.showError(this, getResources().getString(R.string.existing_groupsrno), Toast.LENGTH_SHORT);
                return;
            }

            m_GroupSrNo = groupID;
        }

        // With no members, the confirmation dialog reuses BACKGROUND_TASK_CREATE_GROUP as its
        // request code, so pressing OK starts the same task.
        if(m_ValidatedAddressesTotal.size() != 0) {
            StartBackgroundTask(BACKGROUND_TASK_CREATE_GROUP);
        }
        else {
            KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.confirm_group_create_with_no_member), BACKGROUND_TASK_CREATE_GROUP);
        }
    }

    /**
     * Builds the CreateGroup message from the saved fields and views, sends it, waits for the
     * matching reply, and on success records the group and its members with HubbleClient. The
     * outcome is reported only through m_Error and m_Message.
     */
    private void DoCreateGroupInBackground() {
        HubbleV4.CreateGroup.Builder createGroupBuilder = HubbleV4.CreateGroup.newBuilder();
        createGroupBuilder.setGroupname(m_GroupName);
        createGroupBuilder.setIsPublic(m_bIsGroupPublic);
        createGroupBuilder.setGroupSrNo(m_GroupSrNo);

        // Without the status field the request is not sent and a fatal error is reported.
        EditText editText = (EditText) findViewById(R.id.edittext_status);
        if(editText == null) {
            m_Error = getResources().getString(R.string.fatal_error);
            return;
        }
        createGroupBuilder.setStatus(editText.getText().toString());

        // The two visibility flags are set only when their box is checked; otherwise they keep the
        // message default.
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_ismemberprofilepostsvisible);
        if(checkBox != null) {
            if(checkBox.isChecked()) {
                createGroupBuilder.setIsMemberProfilePostsVisible(true);
            }
        }

        checkBox = (CheckBox) findViewById(R.id.checkbox_ismemberlocationvisible);
        if(checkBox != null) {
            if(checkBox.isChecked()) {
                createGroupBuilder.setIsMemberLocationVisible(true);
            }
        }

        // The serialized size of the request built so far, plus 64 bytes for other overhead, is
        // subtracted from the sender's maximum. The rest is split between image and icon in
        // proportion to their pixel counts.
        if(m_bPhotoChanged) {
            int nCurrentGroupProfileSize = createGroupBuilder.build().getSerializedSize();
            int nMaxRequestSize = HubbleRequestSender.getInstance().getMaxRequestSize();

            int OtherStuffSize = 64;
            // remaining space for two images
            int nRemainingSize = (nMaxRequestSize - nCurrentGroupProfileSize - OtherStuffSize);

            byte[] IconBytesCompressed = null;

            Bitmap IconBitmap = Bitmap.createScaledBitmap(m_ProfileImageBitmap, m_MaxIconResolutionInPixels, m_MaxIconResolutionInPixels, true);
            int IconImagePixels = m_MaxIconResolutionInPixels*m_MaxIconResolutionInPixels;

            int ProfileImageBytesSize = 0;
            int ProfileImagePixels = m_MaxProfileImageResolutionInPixels*m_MaxProfileImageResolutionInPixels;
            int MaxProfileImageAndIconPixels = ProfileImagePixels + IconImagePixels;

            // With the defaults the split is 409600 to 19600 pixels out of 429200. For example, a
            // 100000-byte maximum and a 2000-byte group message leave 97936 bytes: 93463 for the
            // image and 4472 for the icon.
            ProfileImageBytesSize = (int) (nRemainingSize*((float)ProfileImagePixels/(float)MaxProfileImageAndIconPixels));
            int IconBytesSize = (int) (nRemainingSize*((float)IconImagePixels/(float)MaxProfileImageAndIconPixels));

            int bitmap_quality;
            // Tries JPEG qualities from 100 down to 1 and keeps the first result within the
            // budget. If even quality 1 is too large, that last, over-budget output is what
            // remains in the field.
            for (bitmap_quality = 100; bitmap_quality >= 1; --bitmap_quality) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                m_ProfileImageBitmap.compress(Bitmap.CompressFormat.JPEG, bitmap_quality, stream);
                m_ImageBytesCompressed = stream.toByteArray();
                if(m_ImageBytesCompressed.length <= ProfileImageBytesSize) {
                    break;
                }
            }

            // The icon is searched the same way, starting again at quality 100 with its own
            // budget.
            for (bitmap_quality = 100; bitmap_quality >= 1; --bitmap_quality) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                IconBitmap.compress(Bitmap.CompressFormat.JPEG, bitmap_quality, stream);
                IconBytesCompressed = stream.toByteArray();
                if(IconBytesCompressed.length <= IconBytesSize) {
                    break;
                }
            }

            // An image or icon is attached only when compression produced at least one byte.
            if((m_ImageBytesCompressed != null) && (m_ImageBytesCompressed.length != 0)) {
                com.google.protobuf.ByteString bytedata = com.google.protobuf.ByteString.copyFrom(m_ImageBytesCompressed);
                createGroupBuilder.setImage(bytedata);
            }

            if(IconBytesCompressed.length != 0) {
                com.google.protobuf.ByteString bytedata = com.google.protobuf.ByteString.copyFrom(IconBytesCompressed);
                createGroupBuilder.setIcon(bytedata);
            }
        }
        else if(m_bPhotoDeleted) {
            // One empty ByteString is used for both fields when the photo was deleted; when the
            // photo was neither changed nor deleted, neither field is set.
            com.google.protobuf.ByteString bytedata = com.google.protobuf.ByteString.copyFrom(new byte[0]);
            createGroupBuilder.setImage(bytedata);
            createGroupBuilder.setIcon(bytedata);
        }

        // All accumulated, validated members go with the request, and the list may be empty if the
        // user confirmed creation without members.
        createGroupBuilder.addAllKnowmeaddresses(m_ValidatedAddressesTotal);

        HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder().setCreategroup(createGroupBuilder.build()).build();

        // The shared result and error slots are cleared before sending, so the poll below cannot
        // pick up a reply or error left by an earlier request.
        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(request);

        HubbleV4.Result result = null;
        String errorMessage = null;
        // poll for the reply to the create group request (request code 23)
        for(int i = 0; i < 62; ++i) {
            HubbleV4.Result lastResult = HubbleClient.getInstance().getLastResult();
            errorMessage = HubbleClient.getInstance().getErrorMessage();

            // Polling stops on any reported error, or on a result whose request code matches the
            // create-group field. A result for another request is ignored, and polling goes on.
            if ((errorMessage != null) || ((lastResult != null) && (lastResult.getRequestCode() == HubbleV4.HubbleRequest.CREATEGROUP_FIELD_NUMBER))) {
                result = lastResult;
                break;
            }

            // 62 polls of 501 ms give about 31 seconds before this counts as a timeout.
            KnowMeApp.sleepQuietly(501);
        }

        // On an error or a timeout the request is cancelled with the sender; a reply with any
        // status other than SUCCESS reports the generic create-group error instead.
        if (errorMessage != null) {
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error = errorMessage;
        }
        else if (result != null){
            if (result.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                String successMessage;
                if(createGroupBuilder.getIsPublic()) {
                    // For a public group the message shows the group address as group number, "@",
                    // creator number, for example 123@456, then a blank line and the publish hint.
                    // onPostExecute later finds the success text inside this message.
                    successMessage = getResources().getString(R.string.public_group_created_success) + result.getGroupSrNo() + "@" + result.getGroupCreatorSrNo();
                    successMessage += "\r\n\r\n";
                    successMessage += getResources().getString(R.string.publish_group_address);
                }
                else {
                    successMessage = getResources().getString(R.string.private_group_created_success);
                }

                // With more than one address in the reply, a note is added that members receive
                // messages only after approval.
                if(result.getKnowMeAddressesCount() > 1) {
                    successMessage += " " + getResources().getString(R.string.members_will_start_receive_msgs_only_after_approval);
                }

                // m_Message is null here, because StartBackgroundTask cleared it before this job.
                if(m_Message == null) {
                    m_Message = successMessage;
                }

                // The local group profile is built from the server's numbers and the values that
                // were sent. The member count is the number of addresses in the reply.
                HubbleV4.GroupProfile.Builder groupProfileBuilder = HubbleV4.GroupProfile.newBuilder();
                groupProfileBuilder.setGroupSrNo(result.getGroupSrNo());
                groupProfileBuilder.setCreatorSrNo(result.getGroupCreatorSrNo());
                groupProfileBuilder.setName(createGroupBuilder.getGroupname());
                groupProfileBuilder.setStatus(createGroupBuilder.getStatus());
                groupProfileBuilder.setMembersCount(result.getKnowMeAddressesCount());
                groupProfileBuilder.setIsPublic(createGroupBuilder.getIsPublic());
                groupProfileBuilder.setIsMemberProfilePostsVisible(createGroupBuilder.getIsMemberProfilePostsVisible());
                groupProfileBuilder.setIsMemberLocationVisible(createGroupBuilder.getIsMemberLocationVisible());

                HubbleV4.GroupProfile GroupProfile = groupProfileBuilder.build();

                // The URLs are copied only when the reply carries them.
                if(result.hasIconURL()) {
                    GroupProfile = GroupProfile.toBuilder().setIconURL(result.getIconURL()).build();
                }

                if(result.hasImageURL()) {
                    GroupProfile = GroupProfile.toBuilder().setImageURL(result.getImageURL()).build();
                }

                HubbleClient.getInstance().addOrUpdateGroup(GroupProfile);

                // Each member is first looked up among friended neighbors. If it is not there, a
                // NeighborRequest fetches it, and a member still not found is skipped.
                for(int i = 0; i < result.getKnowMeAddressesCount(); ++i) {
                    HubbleV4.MiniProfile miniProfile = HubbleClient.getInstance().getMiniProfileFromList(result.getKnowMeAddresses(i).getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0L, 0L);
                    if(miniProfile == null) {
                        NeighborRequest neighborRequest = new NeighborRequest(this, result.getKnowMeAddresses(i).getUsername(), result.getKnowMeAddresses(i).getSrNo());
                        miniProfile = neighborRequest.getMiniProfile();
                    }
                    if(miniProfile != null) {
                        // The current user is marked as admin and already joined; every other
                        // member starts as neither.
                        if(miniProfile.getSrNo() == KnowMePrefs.getSrNo(this)) {
                            miniProfile = miniProfile.toBuilder().setIsGroupAdmin(true).setHasJoinedGroup(true).build();
                        }
                        else {
                            miniProfile = miniProfile.toBuilder().setIsGroupAdmin(false).setHasJoinedGroup(false).build();
                        }

                        HubbleClient.getInstance().addOrUpdateMiniProfile(miniProfile, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, GroupProfile.getGroupSrNo(), GroupProfile.getCreatorSrNo());
                    }
                }
            }
            else {
                m_Error = getResources().getString(R.string.create_group_error);
            }
        }
        else {
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }

    /**
     * Members are added either from the friends list screen or by typing a single address into a
     * dialog.
     */
    public void clickEditTextMembers(View view) {
        final CharSequence[] items = {getResources().getString(R.string.add_member_using_knowme_address), getResources().getString(R.string.add_members_from_friendslist)};

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.add_members_from_friendslist))) {
                    // ListType is set before the start, so the selection screen opens the friends list.
                    SelectListItemsActivity.ListType = SelectListItemsActivity.FRIENDS_LIST;
                    KnowMeApp.startActivityByName(SelectListItemsActivity.class.getName(), CreateGroupActivity.this, false);
                }
                else if (items[item].equals(getResources().getString(R.string.add_member_using_knowme_address))) {
                    GetKnowMeIDAndStartBackgroundActivityToValidate();
                }
                else {
                    Log.e("KnowMe", "Unknown menu option chosen in clickEditTextMembers");
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for one username and serial number, builds a single-address validation request from
     * them, and starts the validation task. Empty or non-numeric input shows a toast and starts
     * nothing.
     */
    void GetKnowMeIDAndStartBackgroundActivityToValidate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.add_to_group_by_id));
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.get_knowmeid_from_user, (ViewGroup) findViewById(android.R.id.content), false);
        final EditText knowMeUsername = (EditText) dialogView.findViewById(R.id.input_knowmeusername);
        final EditText knowMeSrNo = (EditText) dialogView.findViewById(R.id.input_knowmesrno);

        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // If the dialog layout lacks either field, OK does nothing.
                if((knowMeUsername == null) || (knowMeSrNo == null)) {
                    return;
                }

                String username = knowMeUsername.getText().toString();
                String srnostring = knowMeSrNo.getText().toString();

                if((username.length() == 0) || (srnostring.length() == 0)) {
                    KnowMeApp.showToastOnUiThread(CreateGroupActivity.this, getResources().getString(R.string.incomplete_address), Toast.LENGTH_SHORT);
                    dialog.dismiss();
                    return;
                }

                long srno;
                try {
                    srno = Long.parseLong(srnostring);
                } catch (NumberFormatException nfe) {
                    KnowMeApp.showToastOnUiThread(CreateGroupActivity.this, getResources().getString(R.string.invalid_srno), Toast.LENGTH_SHORT);
                    dialog.dismiss();
                    return;
                }

                // Replaces any earlier request, so each typed address is validated on its own.
                m_KnowMeAddressesTobeValidated = HubbleV4.ValidateKnowMeAddresses.newBuilder().build();
                m_KnowMeAddressesTobeValidated = m_KnowMeAddressesTobeValidated.toBuilder()
                        .addKnowmeaddresses(HubbleV4.KnowMeAddress.newBuilder().setSrNo(srno).setUsername(username).build())
                        .build();

                StartBackgroundTask(BACKGROUND_TASK_VALIDATE_KNOWME_ADDRESSES);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Any other code, such as the share code, runs no job here.
     */
    @Override
    public void doInBackground() {
        switch (m_BackgroundActivityCode) {
            case BACKGROUND_TASK_CREATE_GROUP:
                DoCreateGroupInBackground();
                break;
            case BACKGROUND_TASK_VALIDATE_KNOWME_ADDRESSES:
                DoValidateKnowMeAddress();
                break;
        }
    }

    @Override
    public void onPreExecute() {

    }

    /**
     * Sends m_KnowMeAddressesTobeValidated and polls for the matching reply. Accepted addresses
     * are merged into m_ValidatedAddressesTotal, and the result is reported through m_Error or
     * m_Message.
     */
    void DoValidateKnowMeAddress() {
        HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder().setValidateknowmeaddresses(m_KnowMeAddressesTobeValidated).build();

        // Clearing the shared slots first keeps the poll from matching a stale reply.
        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(request);

        HubbleV4.Result result = null;
        String errorMessage = null;
        // poll for the reply to the validate addresses request (request code 32)
        for (int i = 0; i < 186; ++i) {
            HubbleV4.Result lastResult = HubbleClient.getInstance().getLastResult();
            errorMessage = HubbleClient.getInstance().getErrorMessage();

            // As in the create job, only an error or a result carrying the validate-addresses
            // request code ends the wait.
            if ((errorMessage != null) || ((lastResult != null) && (lastResult.getRequestCode() == HubbleV4.HubbleRequest.VALIDATEKNOWMEADDRESSES_FIELD_NUMBER))) {
                result = lastResult;
                break;
            }

            // 186 polls of 167 ms also give about 31 seconds.
            KnowMeApp.sleepQuietly(167);
        }

        // Errors and timeouts cancel the request; a status that is neither SUCCESS nor FAIL sets
        // no error and no message, so onPostExecute shows nothing.
        if (errorMessage != null) {
            HubbleRequestSender.getInstance().cancelRequest(request);
            m_Error = errorMessage;
        }
        else if (result == null) {
            HubbleRequestSender.getInstance().cancelRequest(request);
            Log.e("KnowMe", "Timed out in DoValidateAndAddKnowMeAddressAsMember");
            m_Error = getResources().getString(R.string.time_out_error);
        }
        else if (result.getStatus() == HubbleV4.Result.Type.SUCCESS) {
            // The reply lists only the accepted addresses.
            m_ValidatedAddresses = result.getKnowMeAddressesList();
            // A count mismatch means some address was rejected: for example, 3 sent and 2 returned
            // gives the plural cannot-be-verified message. The singular strings are used only when
            // exactly one address was sent.
            if(m_ValidatedAddresses.size() != m_KnowMeAddressesTobeValidated.getKnowmeaddressesCount()) {
                m_Message = getResources().getString(m_KnowMeAddressesTobeValidated.getKnowmeaddressesCount() == 1 ? R.string.address_cannot_be_verified : R.string.addresses_cannot_be_verified);
            }
            else {
                m_Message = getResources().getString(m_KnowMeAddressesTobeValidated.getKnowmeaddressesCount() == 1 ? R.string.address_verified : R.string.addresses_verified);
            }

            if(m_ValidatedAddresses.size() > 0) {
                for(int i = 0; i < m_ValidatedAddresses.size(); ++i) {
                    HubbleV4.KnowMeAddress knowMeAddress = m_ValidatedAddresses.get(i);
                    boolean bAddressAlreadyExists = false;
                    for(int j = 0; j < m_ValidatedAddressesTotal.size(); ++j) {
                        // Duplicates are detected by serial number alone, so the same number with
                        // another username is not added again.
                        if(knowMeAddress.getSrNo() == m_ValidatedAddressesTotal.get(j).getSrNo()) {
                            bAddressAlreadyExists = true;
                            break;
                        }
                    }

                    if(!bAddressAlreadyExists) {
                        m_ValidatedAddressesTotal.add(knowMeAddress);
                    }
                }
            }
        }
        else if (result.getStatus() == HubbleV4.Result.Type.FAIL) {
            // A FAIL status leaves m_ValidatedAddresses set but adds nothing to the total list.
            m_Error = getResources().getString(R.string.address_verification_fail);
        }
    }

    /**
     * Runs after either job. An error is shown first and ends the report, and a task that left no
     * message reports nothing.
     */
    @Override
    public void onPostExecute() {
        if(m_Error != null) {
            // The expired-version error is found by comparing text. It opens a confirmation with
            // code 13, whose OK opens the store and whose buttons both close the screen.
            if(m_Error.equals(getResources().getString(R.string.client_version_has_expired))) {
                KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.client_version_has_expired), 13);
            }
            else {
                KnowMeApp.showError(this, m_Error, Toast.LENGTH_SHORT);
            }

            return;
        }

        if(m_Message == null) {
            return;
        }

        switch (m_BackgroundActivityCode) {
            case BACKGROUND_TASK_CREATE_GROUP:
                // A public success, recognised by its success text, asks whether to share an
                // invitation. Any other success opens the navigation dialog to MainActivity.
                if(m_Message.contains(getResources().getString(R.string.public_group_created_success))) {
                    m_Message += ("\n\n" + getResources().getString(R.string.ask_to_send_invite_to_publish_group));
                    KnowMeApp.showConfirmationDialog(this, m_Message, SHARE_PUBLIC_GROUP_INVITATION);
                }
                else {
                    KnowMeApp.showNavigationDialog(this, getResources().getString(R.string.success), m_Message, MainActivity.class.getName(), true);
                }
                break;
            // The members field is rewritten from the whole accumulated list, not just this reply,
            // as entries like u1@42; u2@7; .
            case BACKGROUND_TASK_VALIDATE_KNOWME_ADDRESSES: {
                EditText editText = (EditText) findViewById(R.id.edittext_members);

                if(editText != null) {
                    editText.getText().clear();
                    for (int i = 0; i < m_ValidatedAddressesTotal.size(); ++i) {
                        editText.append(m_ValidatedAddressesTotal.get(i).getUsername() + "@" + m_ValidatedAddressesTotal.get(i).getSrNo() + "; ");
                    }
                }

                // The fully verified messages are not shown; only partial or failed verification
                // produces a toast.
                if(!m_Message.equals(getResources().getString(R.string.address_verified)) && !m_Message.equals(getResources().getString(R.string.addresses_verified))) {
                    KnowMeApp.showToastOnUiThread(this, m_Message, Toast.LENGTH_SHORT);
                }
            }
            break;
        }
    }

    /**
     * Dispatches on the request code the dialog was opened with. Other codes are ignored.
     */
    @Override
    public void onOKClickedInConformationDialog(int requestCodeForWhichOKClicked) {
        switch (requestCodeForWhichOKClicked) {
            case BACKGROUND_TASK_CREATE_GROUP:
                StartBackgroundTask(requestCodeForWhichOKClicked);
                break;
            // Shares the public group's id with the user's own serial number, then closes the
            // screen.
            case SHARE_PUBLIC_GROUP_INVITATION:
                KnowMeApp.shareGroupInvitation(this, m_GroupSrNo, KnowMePrefs.getSrNo(this));
                finish();
                break;
            // expired client version: open the store and close
            case 13:
                KnowMeApp.openPlayStore(this);
                finish();
                break;
        }
    }

    /**
     * Cancelling the share or the expired-version dialog closes the screen, while cancelling the
     * no-member confirmation only leaves the form open.
     */
    @Override
    public void onCancelClickedInConformationDialog(int requestCodeForWhichCancelClicked) {
        switch (requestCodeForWhichCancelClicked) {
            case SHARE_PUBLIC_GROUP_INVITATION:
                finish();
                break;
            case 13:
                finish();
                break;
        }
    }

    /**
     * Private groups need no id, so the id field is hidden and the private description is shown;
     * clickSaveProfile reads the id only for the public type.
     */
    public void clickRadiobuttonPrivateGroup(View view) {
        TextView groupdescription = (TextView) findViewById(R.id.textview_groupdescription);
        if(groupdescription != null) {
            groupdescription.setText(getResources().getString(R.string.groupdescription_private));
        }
        EditText groupid = (EditText) findViewById(R.id.edittext_groupid);
        if(groupid != null) {
            groupid.setVisibility(View.GONE);
        }
    }

    /**
     * Public groups need a chosen numeric id, so the field is shown, and clickSaveProfile checks
     * it before creating the group.
     */
    public void clickRadiobuttonPublicGroup(View view) {
        TextView groupdescription = (TextView) findViewById(R.id.textview_groupdescription);
        if(groupdescription != null) {
            groupdescription.setText(getResources().getString(R.string.groupdescription_public));
        }
        EditText groupid = (EditText) findViewById(R.id.edittext_groupid);
        if(groupid != null) {
            groupid.setVisibility(View.VISIBLE);
        }
    }
}
