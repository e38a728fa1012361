// Stand-in for the emojicon library's EmojiconGridView: a grid of Unicode emoji built in code,
// one TextView each, shown by EmojiconsPopup.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Grid of emoji; a click on one tells the clicked listener.
 */
public class EmojiconGridView extends GridView {

    /**
     * Told which emoji was clicked.
     */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F602, 0x1F603, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618, 0x1F60E,
            0x1F610, 0x1F622, 0x1F62D, 0x1F620, 0x1F631, 0x1F634, 0x1F914, 0x1F644,
            0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F44B, 0x2764, 0x1F525, 0x1F389 };

    private OnEmojiconClickedListener clickedListener = null;

    EmojiconGridView(Context context) {
        super(context);
        setNumColumns(8);
        setAdapter(new EmojiAdapter());
    }

    void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        clickedListener = listener;
    }

    /**
     * Makes one TextView per emoji; each handles its own click so that performClick on it works
     * as well as a touch.
     */
    private class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return CODE_POINTS.length;
        }

        @Override
        public String getItem(int position) {
            return new String(Character.toChars(CODE_POINTS[position]));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                int padding = (int) (6 * getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickedListener != null) {
                            clickedListener.onEmojiconClicked(
                                    new Emojicon(((TextView) v).getText().toString()));
                        }
                    }
                });
            }
            textView.setText(getItem(position));
            return textView;
        }
    }
}
