/*
 * Launch screen that prepares local storage, starts HubbleConnectionService and waits for it
 * before routing to the screen that fits the user's registration state. onCreate adds a
 * home-screen shortcut once. It then starts the flow directly, or asks for write-storage
 * permission and starts the flow from the permission callback. StartEntryActivity creates the app
 * folders, starts the service and runs a WaitingTask. doInBackground waits up to about ten seconds
 * for the service, then the static GetNextActivityName polls the client's registration state;
 * GenerateUserIDActivity reuses that method. onPostExecute stores content shared into the app and
 * opens the chosen activity, or shows an error, and finishes in both cases.
 */
package chat.knowme.knowme;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
CLASS: EntryActivity
DESCRIPTION: This is the first activity of application.
             This just waits for server connection to happen and registration to take place.
             On getting these things, it will navigate to MainActivity, SaveProfileActivity or
             GenerateUserIDActivity based on the registration state of the user.
**/

public class EntryActivity extends ActivityWhichNeedsToWait {
    /**
     * Keeps the EntryActivity name unless doInBackground finds the service initialized, in which
     * case GetNextActivityName replaces it.
     */
    private String m_NextActivityName = EntryActivity.class.getName();
    /**
     * Collects error text that GetNextActivityName appends; StartEntryActivity empties it before
     * each wait.
     */
    private StringBuilder m_Error = new StringBuilder();

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int nMaxServices = Integer.MAX_VALUE;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(nMaxServices)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The preference flag set at the end makes later calls return at once. The uninstall broadcast
     * goes out before the install broadcast with the same extras, so a launcher that acts on both
     * first removes a shortcut with this intent and name, then adds one.
     */
    void CreateAppShortcut() {
        if(KnowMePrefs.isShortcutCreated(this))
            return;

        Intent shortcutIntent = new Intent(getApplicationContext(), EntryActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "KnowMe");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        KnowMePrefs.setShortcutCreated(this);
    }

    /**
        FUNCTION:   CreateFolder
        SYNOPSIS:   Creates folder.
    */
    boolean CreateFolder (String strFolderName)
    {
        // Returns true at once when the path is already a directory; mkdirs also creates missing
        // parents. If mkdirs fails, for example because a plain file already has that name, a
        // toast is posted and false tells the caller to stop.
        File file = new File(strFolderName);
        if(!file.isDirectory())
        {
            if(!file.mkdirs()) {
                KnowMeApp.showToastOnUiThread(this,getResources().getString(R.string.error_creating_folders), Toast.LENGTH_LONG);
                return false;
            }
        }
        return true;
    }

    /**
        FUNCTION:   OnCreate
        SYNOPSIS:   Standard Activity function.
                    This creates the app shortcut and checks the storage permission
                    before starting the entry flow.
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shortcut is made before the permission check, so it is created even when storage
        // access is later refused.
        CreateAppShortcut();

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(hasPermission) {
            StartEntryActivity();
        }
        else
        {
            // Request code 101 is the value onRequestPermissionsResult matches; when permission is
            // requested, the entry flow resumes there instead of here.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 101) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is treated as a refusal.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartEntryActivity();
            }
            else
            {
                // Without write access the folders cannot be made, so the folder error is shown
                // and the activity closes.
                KnowMeApp.showToastOnUiThread(this,getResources().getString(R.string.error_creating_folders), Toast.LENGTH_LONG);
                finish();
            }
        }
    }

    void StartEntryActivity()
    {
        // A version code of -1 stops the flow before any folder is made.
        if(KnowMeApp.getVersionCode(this) == -1) {
            KnowMeApp.showToastOnUiThread(this, getResources().getString(R.string.error_getting_version_code), Toast.LENGTH_LONG);
            finish();
            return;
        }

        // Folders are made in this order and the first failure ends the activity; CreateFolder has
        // already shown the toast, so each branch only finishes.
        if(!CreateFolder(KnowMeApp.getAppStorageDir())) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.PROFILE_IMAGES_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.DATABASE_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.MEDIA_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.TEMP_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.SENT_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.WALLPOSTS_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.MEDIA_NOTIFICATIONS_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.SENT_NOTIFICATIONS_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.MEDIA_LOCATIONS_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.SENT_LOCATIONS_DIR)) {
            finish();
            return;
        }
        if(!CreateFolder(KnowMeApp.LOGS_DIR)) {
            finish();
            return;
        }

        // The service is started before the task runs because doInBackground polls
        // HubbleConnectionService.isInitialized and gives up after about ten seconds.
        Intent intentStartKnowMeService = new Intent(getApplicationContext(), HubbleConnectionService.class);
        startService(intentStartKnowMeService);

        // Cleared here because GetNextActivityName only appends to the builder.
        m_Error.delete(0, m_Error.length());
        WaitingTask task = new WaitingTask(this);
        task.execute();
    }

	/**
        FUNCTION:   doInBackground
        SYNOPSIS:   This implements background task.
                    This waits for the connection service to get initialized.
                    Once it is initialized, this waits for user id to be sent to server and 
					get confirmation from server. 
                    Once we receive confirmation from server, it evaluates whether user is registered or not.
	*/
    @Override
    public void doInBackground()
    {
        // Polls in 10 ms steps; the break fires once nWaitedFor passes 10000, after 1001 sleeps,
        // roughly ten seconds.
        int nWaitedFor = 0;
        while(!HubbleConnectionService.isInitialized()) {
            KnowMeApp.sleepQuietly(10);
            nWaitedFor += 10;
            if(nWaitedFor > 10000)
                break;
        }

        // Checked again because the loop also ends on time-out; in that case m_NextActivityName
        // keeps its default.
        if(HubbleConnectionService.isInitialized()) {
            m_NextActivityName = GetNextActivityName(this, m_Error);
        }
    }

	/**
        FUNCTION:   onPostExecute
        SYNOPSIS:   Standard function of Background Task
                    <br>If the connection service could not be started, an error is displayed.
                    <br>Otherwise content shared with the app is stored and the next activity
                    (MainActivity, SaveProfileActivity or GenerateUserIDActivity) is started.
                    <br>This activity is finished in both cases.
	*/
    @Override
    public void onPostExecute()
    {
        // On failure only a toast is shown, and the activity then finishes, so the user must
        // relaunch to retry.
        if(!HubbleConnectionService.isInitialized())
        {
            KnowMeApp.showToastOnUiThread(this,getResources().getString(R.string.error_starting_service), Toast.LENGTH_LONG);
        }
        else
        {
            // Shared content is stored first, so it is in place when the next activity starts.
            StoreIncomingContent();
            KnowMeApp.startActivityByName(m_NextActivityName, this, true);
        }
        finish();
    }

    private void StoreIncomingContent()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Shared data from an earlier launch is cleared first, so a plain launch leaves nothing
        // shared.
        KnowMeApp.clearSharedData();

        if(Intent.ACTION_SEND.equals(action) && type != null)
        {
            if(type.equals("text/plain")) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if(sharedText != null)
                    KnowMeApp.setSharedText(sharedText, this);
            }
            else if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(imageUri != null)
                    KnowMeApp.addSharedImage(imageUri, this);
            }
        }
        else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // For ACTION_SEND_MULTIPLE the MIME type is not checked; every URI in the stream list
            // is passed on as a shared image.
            ArrayList<Uri> arrayListImages = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(arrayListImages != null)
                KnowMeApp.addSharedImages(arrayListImages, this);
        }
    }

    // Polls the registration state; falls back to GenerateUserIDActivity on error or time-out
    public static String GetNextActivityName(Context context, StringBuilder error)
    {
        // The client's error message is reset first, so a message left from an earlier attempt
        // does not end the loop on its first pass.
        HubbleClient.getInstance().setErrorMessage(null);
        String strError = null;
        // At most 186 passes with 167 ms sleeps, about 31 seconds in total (186 × 167 = 31062 ms),
        // before the time-out text is reported.
        for(int i = 0; i < 186; i++) {
            boolean[] registrationState = HubbleClient.getInstance().getRegistrationState();
            // A set registrationState[0] leads to MainActivity only when registrationState[1] is
            // also set and a profile is stored in preferences; otherwise it leads to
            // SaveProfileActivity. These returns append nothing to error.
            if(registrationState[0]) {
                if(registrationState[1] && KnowMePrefs.isProfilePresentInPreferences(context)) {
                    return MainActivity.class.getName();
                } else {
                    return SaveProfileActivity.class.getName();
                }
            }
            else
            {
                // The loop stops early when neither preferences nor the service hold a user ID, or
                // when the client has reported an error. With no ID and no error, strError is
                // still null, so the time-out text is appended.
                byte[] userIDBytes = KnowMePrefs.getGeneratedUserId(context);
                if(userIDBytes == null)
                    userIDBytes = HubbleConnectionService.getUserIdBytes();

                strError = HubbleClient.getInstance().getErrorMessage();
                if(userIDBytes == null || strError != null) {
                    break;
                }
            }
            KnowMeApp.sleepQuietly(167);
        }
        // Every path that reaches here appends to error, so a non-empty builder goes with the
        // GenerateUserIDActivity result.
        if(strError != null)
            error.append(strError);
        else
            error.append(context.getResources().getString(R.string.time_out_error));

        return GenerateUserIDActivity.class.getName();
    }

    @Override
    public void onPreExecute() {}
}
