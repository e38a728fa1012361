package chat.knowme.knowme;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A coloured hint banner laid over the top of an activity's content. It stays until hide(),
 * which the activities call in onPause. show() may be called from onCreate: the banner is added
 * once the decor view runs its posted work, when the window is attached.
 */
public class TopToast {

    private final Activity m_Activity;
    private TextView m_Banner = null;
    private Runnable m_PendingShow = null;

    public TopToast(Activity activity) {
        m_Activity = activity;
    }

    /**
     * Shows text on the colour resource colorResId; dismissOnTap lets a tap on the banner hide it.
     */
    public void show(final String text, final int colorResId, final boolean dismissOnTap) {
        hide();
        m_PendingShow = new Runnable() {
            @Override
            public void run() {
                m_PendingShow = null;
                ViewGroup content = (ViewGroup) m_Activity.findViewById(android.R.id.content);
                if (content == null || m_Activity.isFinishing())
                    return;
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                        m_Activity.getResources().getDisplayMetrics());
                TextView banner = new TextView(m_Activity);
                banner.setText(text);
                banner.setTextColor(Color.WHITE);
                banner.setGravity(Gravity.CENTER);
                banner.setPadding(padding, padding, padding, padding);
                banner.setBackgroundColor(ContextCompat.getColor(m_Activity, colorResId));
                if (dismissOnTap) {
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hide();
                        }
                    });
                }
                content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                m_Banner = banner;
            }
        };
        m_Activity.getWindow().getDecorView().post(m_PendingShow);
    }

    /**
     * Removes the banner, or cancels it when it is not shown yet.
     */
    public void hide() {
        if (m_PendingShow != null) {
            m_Activity.getWindow().getDecorView().removeCallbacks(m_PendingShow);
            m_PendingShow = null;
        }
        if (m_Banner != null) {
            ViewGroup parent = (ViewGroup) m_Banner.getParent();
            if (parent != null)
                parent.removeView(m_Banner);
            m_Banner = null;
        }
    }
}
