package chat.knowme.knowme;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Base of the activities that run background work through WaitingTask. It declares the task
 * hooks, the default no-op dialog callbacks the KnowMeApp dialogs call back into, a once-a-second
 * UI-thread tick (DoTimerActivity) while the activity is resumed, and the emoji keyboard setup.
 */
public abstract class ActivityWhichNeedsToWait extends AppCompatActivity {
    private static final int TIMER_PERIOD_MS = 1000;
    private final Handler m_TimerHandler = new Handler(Looper.getMainLooper());
    private final Runnable m_TimerRunnable = new Runnable() {
        @Override
        public void run() {
            DoTimerActivity();
            m_TimerHandler.postDelayed(this, TIMER_PERIOD_MS);
        }
    };

    /**
     * Called by WaitingTask on the UI thread before doInBackground.
     */
    public abstract void onPreExecute();

    /**
     * Called by WaitingTask off the UI thread.
     */
    public abstract void doInBackground();

    /**
     * Called by WaitingTask on the UI thread after doInBackground.
     */
    public abstract void onPostExecute();

    public void onOKClickedInConformationDialog(int requestCode) {
    }

    public void onCancelClickedInConformationDialog(int requestCode) {
    }

    public void onOKClickedInMessageDialog(int msgCode) {
    }

    /**
     * Runs on the UI thread once a second while the activity is resumed.
     */
    public void DoTimerActivity() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_TimerHandler.removeCallbacks(m_TimerRunnable);
        m_TimerHandler.postDelayed(m_TimerRunnable, TIMER_PERIOD_MS);
    }

    @Override
    protected void onPause() {
        m_TimerHandler.removeCallbacks(m_TimerRunnable);
        super.onPause();
    }

    /**
     * Attaches an emoji popup, anchored to the root view, to the edit field. The smiley toggles
     * it; an emoji goes in at the cursor and backspace deletes as the keyboard's delete key does.
     */
    protected void SetupEmojiconKeyboard(int rootViewId, int emojiconEditTextId, int smileyImageViewId) {
        View rootView = findViewById(rootViewId);
        final EditText editText = findViewById(emojiconEditTextId);
        ImageView smiley = findViewById(smileyImageViewId);
        if (rootView == null || editText == null || smiley == null) {
            Log.e("KnowMe", "Emoji keyboard views not found in " + getClass().getSimpleName());
            return;
        }

        final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                int start = Math.max(editText.getSelectionStart(), 0);
                int end = Math.max(editText.getSelectionEnd(), 0);
                editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
            }
        });
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        smiley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing())
                    popup.dismiss();
                else
                    popup.showAtBottom();
            }
        });
    }
}
