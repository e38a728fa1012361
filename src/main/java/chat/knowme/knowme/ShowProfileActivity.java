/*
 * Shows another user's profile read-only by reusing the profile editor's layout and loading data
 * in the background. onCreate reads the chosen mini profile and clears the shared group context,
 * then flips views to read-only. It draws the mini profile at once and starts TASK_GET_PROFILE on
 * a WaitingTask. Each background run reads m_Task and writes m_Profile, m_Error and m_Message;
 * onPostExecute then reads them on the UI thread to redraw. The remember and block buttons first
 * open a confirmation dialog, and its OK callback starts the matching task, so every change goes
 * through the same background path.
 */
package chat.knowme.knowme;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

/**
 * Read-only profile of another user, on the layout SaveProfileActivity edits. It shows the user
 * in KnowMeApp.getCurrentMiniProfile, fetches the full profile in the background (in the group
 * context handed over in KnowMeApp.contextGroupSrNo/contextGroupCreatorSrNo) and offers message, read posts,
 * remember/forget and block/unblock.
 */
public class ShowProfileActivity extends ActivityWhichNeedsToWait {
    /**
     * Background task codes; the last two are also the confirmation dialog request codes.
     */
    private static final int TASK_GET_PROFILE = 0;
    /**
     * Also the request code of the remember/forget confirmation dialog, so
     * onOKClickedInConformationDialog can start this task directly.
     */
    private static final int TASK_REMEMBER_FORGET = 1;
    /**
     * Also the block/unblock dialog's request code; TASK_GET_PROFILE (0) is never used as a dialog
     * code.
     */
    private static final int TASK_BLOCK_UNBLOCK = 2;
    /**
     * Selects the branch in both doInBackground and onPostExecute, so it must be set before the
     * task runs and left unchanged until the task ends.
     */
    private int m_Task = TASK_GET_PROFILE;
    /**
     * Written in the background from NeighborRequest; when non-null, onPostExecute shows only this
     * error and skips every other result.
     */
    private String m_Error = null;
    /**
     * Success text of a remember/forget or block/unblock task; the profile task leaves it null.
     */
    private String m_Message = null;
    private HubbleV4.MiniProfile m_MiniProfile;
    /**
     * Stays null until a profile fetch succeeds; after a toggle, its mini profile is preferred
     * over m_MiniProfile for redrawing.
     */
    private HubbleV4.Profile m_Profile = null;
    private NeighborRequest m_NeighborRequest;
    /**
     * Zero when no group context was handed over; both values go to getProfile and are passed on
     * to the wall posts screen.
     */
    private long m_GroupSrNo = 0;
    private long m_GroupCreatorSrNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        m_MiniProfile = KnowMeApp.getCurrentMiniProfile();
        // With no chosen user, the screen finishes at once, and the return keeps the code below
        // from using a null profile.
        if (m_MiniProfile == null) {
            KnowMeApp.showToastOnUiThread(this, "Error: neighbor not chosen", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // The group context is read once and reset, as WallpostsActivity does.
        m_GroupSrNo = KnowMeApp.contextGroupSrNo;
        // The fields are cleared right after copying, so a later screen opened without a group
        // context does not inherit this one.
        m_GroupCreatorSrNo = KnowMeApp.contextGroupCreatorSrNo;
        KnowMeApp.contextGroupSrNo = 0;
        KnowMeApp.contextGroupCreatorSrNo = 0;
        // One request object serves every task; its error and success messages are read right
        // after each call, so they belong to the latest call.
        m_NeighborRequest = new NeighborRequest(this, m_MiniProfile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The reverse of what SaveProfileActivity shows and hides: the viewer's buttons and the
        // connection text are shown, the editor's settings, smileys and save button are hidden.
        int[] shownIds = {R.id.textview_connection_status_and_distance, R.id.cardview_gender_spinner, R.id.button_message_me,
                R.id.button_read_me, R.id.button_remember_forget_me, R.id.button_block_me, R.id.LinearLayoutProfileTopTools};
        int[] hiddenIds = {R.id.emoji_smiley_status, R.id.emoji_smiley_information, R.id.cardview_dnd, R.id.cardview_dsl,
                R.id.cardview_isvisible, R.id.cardview_isprivate, R.id.button_save_profile, R.id.radiogroup_gender,
                R.id.checkbox_play_notification_sound};
        int[] readOnlyIds = {R.id.edittext_username, R.id.edittext_status, R.id.edittext_occupation, R.id.edittext_information,
                R.id.spinner_agerange, R.id.spinner_heightrange, R.id.spinner_weightrange, R.id.spinner_haircolor, R.id.spinner_eyecolor};
        // A null check in each loop skips ids that the inflated layout does not contain.
        for (int id : shownIds) {
            View view = findViewById(id);
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
        for (int id : hiddenIds) {
            View view = findViewById(id);
            if (view != null)
                view.setVisibility(View.GONE);
        }
        // These fields are disabled rather than hidden, so their values stay visible but cannot be
        // edited.
        for (int id : readOnlyIds) {
            View view = findViewById(id);
            if (view != null)
                view.setEnabled(false);
        }
        // The layout's picture click opens the editor's photo menu, which this screen does not have.
        ImageButton imageButton = findViewById(R.id.imageview_profile);
        if (imageButton != null) {
            imageButton.setOnClickListener(null);
            imageButton.setClickable(false);
        }

        // The mini profile is drawn before the fetch so the screen is filled while the full
        // profile loads; ShowProfile later overwrites the same fields.
        ShowMiniProfile(m_MiniProfile);
        StartBackgroundTask(TASK_GET_PROFILE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the previous task's outcome so a stale error or toast is not shown again; m_Task is
     * set before execute because doInBackground reads it.
     */
    private void StartBackgroundTask(int task) {
        m_Task = task;
        m_Error = null;
        m_Message = null;
        new WaitingTask(this).execute();
    }

    private boolean IsFriend() {
        // Looked up in HubbleClient's friended list on every call, so the button texts and the
        // toggle direction follow the list's current state.
        return HubbleClient.getInstance().hasMiniProfileInList(m_MiniProfile.getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
    }

    private boolean IsBlocked() {
        return HubbleClient.getInstance().hasMiniProfileInList(m_MiniProfile.getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
    }

    private void SetText(int id, String text) {
        TextView textView = findViewById(id);
        if (textView != null)
            textView.setText(text);
    }

    /**
     * Name, status, gender, the connection and distance text (as a list row shows it) and the
     * button texts, which depend on whether the user is remembered or blocked.
     */
    private void ShowMiniProfile(HubbleV4.MiniProfile miniProfile) {
        String name = miniProfile.getUsername();
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        if (collapsingToolbarLayout != null)
            collapsingToolbarLayout.setTitle(name + "@" + miniProfile.getSrNo());
        SetText(R.id.edittext_username, name);
        SetText(R.id.edittext_status, miniProfile.getStatus());

        // The gender is the child index in the editor's radio group, so its label is shown.
        RadioGroup radioGroup = findViewById(R.id.radiogroup_gender);
        int gender = miniProfile.getGender();
        // A gender outside the radio group's child range leaves textview_gender with whatever text
        // it already had.
        if (radioGroup != null && gender >= 0 && gender < radioGroup.getChildCount())
            SetText(R.id.textview_gender, ((RadioButton) radioGroup.getChildAt(gender)).getText().toString());

        TextView textView = findViewById(R.id.textview_connection_status_and_distance);
        if (textView != null) {
            // The ProfileItem is built only to reuse the list row's activity text and colour,
            // measured against the device's current location.
            ProfileItem profileItem = new ProfileItem(this, miniProfile, LocationTracker.getInstance(this).getCurrentLocation(false), false, false, false, false);
            textView.setText(profileItem.getLastActivityText());
            textView.setTextColor(profileItem.getActivityColor());
        }

        SetText(R.id.button_message_me, String.format(getResources().getString(R.string.message_neighbor), name));
        SetText(R.id.button_read_me, String.format(getResources().getString(R.string.read_neighbor), name));
        // The button names the opposite of the current state: a remembered user gets the unfriend
        // text, and a blocked user gets the unblock text further down.
        SetText(R.id.button_remember_forget_me, String.format(getResources().getString(IsFriend() ? R.string.unfriend_neighbor : R.string.friend_neighbor), name));
        SetText(R.id.button_block_me, String.format(getResources().getString(IsBlocked() ? R.string.unblock_neighbor : R.string.block_neighbor), name));
    }

    /**
     * The fields only the full profile has, filled as SaveProfileActivity fills them from
     * preferences.
     */
    private void ShowProfile(HubbleV4.Profile profile) {
        // The full profile carries its own mini profile, so name, status and button texts are
        // redrawn from the newer data.
        ShowMiniProfile(profile.getMiniprofile());
        // Fields the profile does not carry keep the layout's existing text.
        if (profile.hasOccupation())
            SetText(R.id.edittext_occupation, profile.getOccupation());
        if (profile.hasInformation())
            SetText(R.id.edittext_information, profile.getInformation());

        int[] spinnerIds = {R.id.spinner_agerange, R.id.spinner_heightrange, R.id.spinner_weightrange, R.id.spinner_haircolor, R.id.spinner_eyecolor};
        // AgeRange is one higher than the spinner position, as in SaveProfileActivity.
        int[] positions = {profile.getAgeRange() - 1, profile.getHeightRange(), profile.getWeightRange(), profile.getHairColor(), profile.getEyeColor()};
        for (int i = 0; i < spinnerIds.length; i++) {
            Spinner spinner = findViewById(spinnerIds[i]);
            // An out-of-range position leaves that spinner at its current selection instead of
            // throwing.
            if (spinner != null && positions[i] >= 0 && positions[i] < spinner.getCount())
                spinner.setSelection(positions[i]);
        }

        ImageButton imageButton = findViewById(R.id.imageview_profile);
        // Resizing to width 1280 with height 0 keeps the aspect ratio; greyperson_wait shows while
        // loading and greyperson on failure, and an empty URL loads nothing.
        if (imageButton != null && profile.hasImageURL() && profile.getImageURL().length() != 0)
            Picasso.with(this).load(profile.getImageURL()).resize(1280, 0).placeholder(R.drawable.greyperson_wait).error(R.drawable.greyperson).into(imageButton);
    }

    public void clickMessageMe(View view) {
        // The chat screen takes its partner from the current mini profile; this screen then
        // finishes, so going back from the chat skips it.
        KnowMeApp.setCurrentMiniProfile(m_MiniProfile);
        KnowMeApp.startActivityByName(ChatActivity.class.getName(), this, false);
        finish();
    }

    public void clickReadMe(View view) {
        KnowMeApp.setCurrentMiniProfile(m_MiniProfile);
        // Hands the group context on to the wall posts screen, which reads and resets it.
        KnowMeApp.contextGroupSrNo = m_GroupSrNo;
        KnowMeApp.contextGroupCreatorSrNo = m_GroupCreatorSrNo;
        // This screen is not finished here, so going back from the wall posts returns to it.
        KnowMeApp.startActivityByName(WallpostsActivity.class.getName(), this, false);
    }

    public void clickRememberForgetMe(View view) {
        // Both branches use TASK_REMEMBER_FORGET as the request code, and the dialog text alone
        // tells the user which way it goes.
        if (IsFriend())
            KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.confirm_unfriend) + m_MiniProfile.getUsername() + " ?", TASK_REMEMBER_FORGET);
        else
            KnowMeApp.showConfirmationDialog(this, KnowMeApp.buildFriendConfirmMessage(this, m_MiniProfile), TASK_REMEMBER_FORGET);
    }

    public void clickBlockMe(View view) {
        // The confirmation reads as the chosen confirm string, then the username, then " ?".
        String confirm = getResources().getString(IsBlocked() ? R.string.confirm_unblock : R.string.confirm_block);
        KnowMeApp.showConfirmationDialog(this, confirm + m_MiniProfile.getUsername() + " ?", TASK_BLOCK_UNBLOCK);
    }

    @Override
    public void onOKClickedInConformationDialog(int taskID) {
        // Any other code, including TASK_GET_PROFILE, is ignored.
        if (taskID == TASK_REMEMBER_FORGET || taskID == TASK_BLOCK_UNBLOCK)
            StartBackgroundTask(taskID);
    }

    /**
     * There is no setup to do before the background work.
     */
    @Override
    public void onPreExecute() {
    }

    /**
     * Whether to remember or block is decided here from the current lists, so each task toggles
     * the state the buttons showed.
     */
    @Override
    public void doInBackground() {
        switch (m_Task) {
            case TASK_GET_PROFILE:
                // The group context copied in onCreate is sent with the request.
                m_Profile = m_NeighborRequest.getProfile(m_GroupSrNo, m_GroupCreatorSrNo);
                m_Error = m_NeighborRequest.getErrorMessage();
                break;
            case TASK_REMEMBER_FORGET:
                // A user not yet in the friended list is remembered, and one already in it is
                // forgotten.
                m_NeighborRequest.rememberOrForget(!IsFriend());
                m_Error = m_NeighborRequest.getErrorMessage();
                m_Message = m_NeighborRequest.getSuccessMessage();
                break;
            case TASK_BLOCK_UNBLOCK:
                // Blocks when the user is not in the blocked list, and unblocks otherwise.
                m_NeighborRequest.blockOrUnblock(!IsBlocked());
                m_Error = m_NeighborRequest.getErrorMessage();
                m_Message = m_NeighborRequest.getSuccessMessage();
                break;
        }
    }

    @Override
    public void onPostExecute() {
        // On error, nothing is redrawn, so the screen keeps what it showed before.
        if (m_Error != null) {
            KnowMeApp.showError(this, m_Error, 0);
        }
        else if (m_Task == TASK_GET_PROFILE) {
            // A null profile with no error leaves the mini profile view as it was.
            if (m_Profile != null)
                ShowProfile(m_Profile);
        }
        else {
            if (m_Message != null)
                KnowMeApp.showToastOnUiThread(this, m_Message, Toast.LENGTH_SHORT);
            // Redrawing re-reads both lists, so the buttons flip to the state just set; the loaded
            // full profile's data is used if available.
            ShowMiniProfile(m_Profile != null ? m_Profile.getMiniprofile() : m_MiniProfile);
        }
    }
}
