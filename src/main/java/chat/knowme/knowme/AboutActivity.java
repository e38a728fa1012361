package chat.knowme.knowme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * About screen, opened from the main menu. It shows the app version and opens the open-source
 * licences screen.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tv = (TextView) findViewById(R.id.textview_about_version);
        if (tv != null) {
            tv.setText(KnowMeApp.getVersionName(this));
        }
    }

    public void clickShowLicenses(View view) {
        KnowMeApp.startActivityByName(ShowLicensesActivity.class.getName(), this, false);
    }
}
