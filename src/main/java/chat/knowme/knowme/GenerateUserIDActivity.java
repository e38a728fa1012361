/*
 * Registration screen for a user who is not yet registered or whose last attempt failed. The user
 * either types a 32-digit hex user ID, or gives a serial number above 9999 and a username and
 * ticks the agreement; in that case a stored ID, or else the first 16 bytes of the device ID, is
 * used. clickLetsGo validates the input and asks for confirmation; a WaitingTask then hands the ID
 * to HubbleConnectionService and polls registration through EntryActivity.GetNextActivityName.
 * onPostExecute routes errors to an upgrade dialog, the location settings prompt or a plain error,
 * and on success opens the next screen.
 */
package chat.knowme.knowme;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class GenerateUserIDActivity extends ActivityWhichNeedsToWait {

    /**
     * Request codes passed to showConfirmationDialog and matched in the OK and Cancel callbacks,
     * telling the registration prompt from the upgrade prompt.
     */
    public static final int TASK_REGISTRATION = 101;
    public static final int TASK_UPGRADE_PRODUCT = 102;

    /**
     * Set to -1 when the serial field is missing or not a number, which then fails the above-9999
     * check.
     */
    private long m_SrNo;
    private byte[] m_UserIDBytes;
    /**
     * True when the ID was typed into the ID field; false when it was stored or taken from the
     * device ID.
     */
    private boolean m_bIsUserIDEnteredByUser;
    private String m_Username;
    private String m_NextActivityName = GenerateUserIDActivity.class.getName();
    private StringBuilder m_Error = new StringBuilder();
    private EditText m_UserNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_user_id);

        m_UserNameEditText = (EditText) findViewById(R.id.et_username);

        m_UserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes the listed punctuation and spaces. The setText call fires this watcher
                // again, but on that pass the cleaned text equals itself, so it stops there.
                // Example: typing "a b" becomes "ab", with the cursor moved to its end.
                String newStr = s.toString().replaceAll("[@!#$%^&*()`\"';:,.|\\~?/{} ]","");
                if(!s.toString().equals(newStr))
                {
                    m_UserNameEditText.setText(newStr);
                    m_UserNameEditText.setSelection(newStr.length());
                    KnowMeApp.showToastOnUiThread(GenerateUserIDActivity.this, getResources().getString(R.string.space_n_spl_chars_not_allowed_in_username), Toast.LENGTH_LONG);
                }
            }
        });

        TextView  textViewAgreement = (TextView)findViewById(R.id.textview_agreement);
        // LinkMovementMethod makes links in the agreement texts clickable.
        if(textViewAgreement != null)
            textViewAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox checkBoxAgreement = (CheckBox)findViewById(R.id.checkbox_agreement);
        if(checkBoxAgreement != null)
            checkBoxAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs last so the fields reflect any ID already stored in preferences or in the service.
        DisableOrEnableUserIDEditTextBasedOnExistanceOfID();
    }

    /**
     * Preferences take priority over the service's static values. When the ID comes from
     * preferences, the serial number does too, and the entered-by-user flag keeps
     * RegistrationData's default.
     */
    private RegistrationData GetStoredUserIDExistingFlagAndSrNo()
    {
        RegistrationData registrationData = new RegistrationData();
        registrationData.userId = KnowMePrefs.getGeneratedUserId(this);
        if(registrationData.userId == null) {
            registrationData.userId = HubbleConnectionService.getUserIdBytes();
            registrationData.userIdEnteredByUser = HubbleConnectionService.isUserIdEnteredByUser();
            registrationData.srNo = HubbleConnectionService.getSrNo();
        } else {
            registrationData.srNo = KnowMePrefs.getSrNoEntered(this);
        }
        return registrationData;
    }

    private void DisableOrEnableUserIDEditTextBasedOnExistanceOfID()
    {
        EditText editTextUserID = (EditText) findViewById(R.id.userid);
        EditText editTextSrNo = (EditText) findViewById(R.id.et_srno);

        RegistrationData registrationData = GetStoredUserIDExistingFlagAndSrNo();

        byte[] userIdBytes = registrationData.userId;
        boolean userIdEnteredByUser = registrationData.userIdEnteredByUser;
        long srNo = registrationData.srNo;
        // With a known ID, only one field is filled: the hex ID when the user typed it, otherwise
        // the serial number. Both fields are then locked so the same ID is reused. doInBackground
        // stores each attempted ID in the service, so after a failed attempt this locks the fields
        // to that ID.
        if(userIdBytes != null)
        {
            if(userIdEnteredByUser) {
                if(editTextUserID != null)
                    editTextUserID.setText(KnowMeApp.bytesToHex(userIdBytes));
            } else {
                if(editTextSrNo != null)
                    editTextSrNo.setText(Long.toString(srNo));
            }
            EnableEditText(editTextUserID, false);
            EnableEditText(editTextSrNo, false);
        }
        else
        {
            EnableEditText(editTextUserID, true);
            EnableEditText(editTextSrNo, true);
        }
    }

    /**
     * All five flags are switched together so a disabled field takes no focus, clicks or long
     * clicks; a null field is ignored.
     */
    public void EnableEditText(EditText editText, boolean bEnable)
    {
        if(editText != null)
        {
            editText.setFocusable(bEnable);
            editText.setEnabled(bEnable);
            editText.setClickable(bEnable);
            editText.setFocusableInTouchMode(bEnable);
            editText.setLongClickable(bEnable);
        }
    }

    public void clickLetsGo(View parentView) {
        // Cleared because ValidateInputs and GetNextActivityName only append.
        m_Error.delete(0, m_Error.length());
        ValidateInputs();
        if(m_Error.length() == 0) {
            // The confirmation text shows the username and the serial number joined by @.
            String strMessage = String.format(getResources().getString(R.string.registration_confirmation), m_Username + "@" + m_SrNo);
            KnowMeApp.showConfirmationDialog(this, strMessage, TASK_REGISTRATION);
        }
        else {
            // Validation errors go through onPostExecute so they are shown the same way as server
            // errors.
            onPostExecute();
        }
    }

    @Override
    public void onOKClickedInConformationDialog(int requestCode)
    {
        switch(requestCode)
        {
            case TASK_REGISTRATION:
                StartBackgroundTaskToRegister();
                break;
            case TASK_UPGRADE_PRODUCT:
                KnowMeApp.openPlayStore(this);
                finish();
                break;
        }
    }

    @Override
    public void onCancelClickedInConformationDialog(int requestCode)
    {
        // Cancelling the registration prompt leaves the screen open for edits; cancelling the
        // upgrade prompt closes it.
        if(requestCode == TASK_UPGRADE_PRODUCT)
            finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.e("KnowMe", "We hav not handled permission code in onRequestPermissionsResult");
    }

    void StartBackgroundTaskToRegister ()
    {
        WaitingTask waitingTask = new WaitingTask(this);
        waitingTask.execute();
    }

    /**
     * Stops at the first failure, so m_Error holds at most one message, which onPostExecute
     * compares as a whole.
     */
    private void ValidateInputs() {
        EditText editTextUserID = (EditText) findViewById(R.id.userid);
        EditText editTextSrNo = (EditText) findViewById(R.id.et_srno);
        EditText editTextUsername = (EditText) findViewById(R.id.et_username);
        String strUserID = null;
        if(editTextUserID != null)
            strUserID = editTextUserID.getText().toString();
        if(editTextUsername != null)
            m_Username = editTextUsername.getText().toString();
        else
            m_Username = null;
        try {
            if(editTextSrNo != null)
                m_SrNo = Long.parseLong(editTextSrNo.getText().toString());
            else
                m_SrNo = -1;
        } catch (NumberFormatException nfe) {
            m_SrNo = -1;
        }

        if(strUserID != null && strUserID.length() != 0) {
            // 32 hex digits make the 16-byte ID. A typed ID skips the serial, username and
            // agreement checks.
            if (!strUserID.matches("^[0-9a-fA-F]+$") || strUserID.length() != 32) {
                m_Error.append(getResources().getString(R.string.invalid_user_id));
                return;
            }
            m_UserIDBytes = KnowMeApp.hexToBytes(strUserID);
            m_bIsUserIDEnteredByUser = true;
        }
        else {
            // 10000 passes, while 9999 and the -1 failure value do not.
            if (m_SrNo <= 9999) {
                m_Error.append(getResources().getString(R.string.invalid_srno));
                return;
            }
            if (m_Username == null || m_Username.length() == 0) {
                m_Error.append(getResources().getString(R.string.invalid_username));
                return;
            }

            CheckBox checkBoxAgreement = (CheckBox)findViewById(R.id.checkbox_agreement);
            // A layout without the checkbox counts as accepted.
            if(checkBoxAgreement != null && !checkBoxAgreement.isChecked()) {
                m_Error.append(getResources().getString(R.string.user_not_checked_agreement));
                return;
            }

            RegistrationData registrationData = GetStoredUserIDExistingFlagAndSrNo();
            m_UserIDBytes = registrationData.userId;
            // An existing ID is reused. Only when there is none are the first 16 bytes of the
            // device ID copied, and a null or shorter device ID is an error.
            if(m_UserIDBytes == null)
            {
                m_UserIDBytes = new byte[16];
                byte[] generatedUserID = DeviceIdProvider.getDeviceId(this);
                if(generatedUserID == null || generatedUserID.length < 16){
                    m_Error.append(getResources().getString(R.string.error_generating_userid));
                    return;
                }
                System.arraycopy(generatedUserID, 0, m_UserIDBytes, 0, 16);
            }
            m_bIsUserIDEnteredByUser = false;
        }
    }

    @Override
    public void DoTimerActivity() {
    }

    @Override
    public void doInBackground()
    {
        // The ID must reach the service before polling, because GetNextActivityName stops at once
        // when neither preferences nor the service hold an ID.
        HubbleConnectionService.setUserIdInfo(m_UserIDBytes, m_bIsUserIDEnteredByUser, m_SrNo);
        m_NextActivityName = EntryActivity.GetNextActivityName(this, m_Error);
    }

    @Override
    public void onPostExecute()
    {
        // GetNextActivityName appends an error whenever it returns this activity's name, so an
        // empty m_Error means the next activity is MainActivity or SaveProfileActivity.
        if(m_Error.length() != 0) {
            DisableOrEnableUserIDEditTextBasedOnExistanceOfID();
            // The error kinds are told apart by comparing the whole text with string resources.
            if(m_Error.toString().equals(getResources().getString(R.string.client_version_has_expired))) {
                KnowMeApp.showConfirmationDialog(this, getResources().getString(R.string.client_version_has_expired), TASK_UPGRADE_PRODUCT);
            } else if(m_Error.toString().equals(getResources().getString(R.string.location_error))) {
                KnowMeApp.showLocationSettingsPrompt(this);
            } else {
                KnowMeApp.showError(this, m_Error.toString(), 0);
            }
        }
        else
        {
            KnowMeApp.setUsernameEntered(m_Username);
            KnowMeApp.startActivityByName(m_NextActivityName, this, true);
        }
    }

    @Override
    public void onPreExecute()
    {

    }
}
