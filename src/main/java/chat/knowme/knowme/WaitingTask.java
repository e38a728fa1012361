/*
 * Runs the work of an ActivityWhichNeedsToWait off the UI thread behind a modal spinner. AsyncTask
 * calls onPreExecute on the UI thread, which shows the dialog and then forwards to the activity.
 * doInBackground runs the activity's doInBackground on a worker thread. onPostExecute runs back on
 * the UI thread, dismisses the dialog and forwards to the activity's final step.
 */
package chat.knowme.knowme;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

public class WaitingTask extends AsyncTask<Void, Void, Void> {
    /**
     * Starts true; a subclass can clear it before execute to skip the dialog.
     */
    protected boolean showProgress;
    private ProgressDialog progressDialog;
    private ActivityWhichNeedsToWait waitingActivity;

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            String waitString = waitingActivity.getResources().getString(R.string.please_wait);
            progressDialog.setMessage(waitString);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        if (waitingActivity != null)
            waitingActivity.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... result) {
        waitingActivity.doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // These two exceptions, raised when the dialog's window cannot be used, are logged and
        // dropped; if one is thrown by the dismiss, the activity's onPostExecute is skipped.
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (waitingActivity != null)
                waitingActivity.onPostExecute();
        } catch (WindowManager.BadTokenException e) {
            Log.e("KnowMe", "BadTokenException in onPostExecute");
        } catch (IllegalArgumentException e) {
            Log.e("KnowMe", "IllegalArgumentException in onPostExecute");
        }
    }

    public WaitingTask (ActivityWhichNeedsToWait activity) {
        showProgress = true;
        waitingActivity = activity;
        progressDialog = new ProgressDialog(activity);
    }
}
