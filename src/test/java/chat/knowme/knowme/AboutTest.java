/*
 * Robolectric test of the About screen and the licence text it leads to. It is driven through
 * AppTest's openMainAs and the shared AndroidHost, which starts the activities the app launches.
 */
package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AboutTest extends AppTest {
    /** Menu action_about opens About with the version; its button shows raw/licenses, naming the libraries used. */
    @Test
    public void aboutOpensTheLicencesOfTheLibraries() throws Exception {
        // Opens MainActivity through AppTest's openMainAs with the name "dora" and the number
        // 11223.
        MainActivity main = openMainAs("dora", 11223);
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The host starts the activity that the menu item launched, and the test waits up to five
        // seconds for it to come on top.
        AboutActivity about = host.waitForActivity(AboutActivity.class, 5000);
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.textview_about_version)).getText().toString());

        Button showLicenses = null;
        // The button is found by its visible show_licenses text among the touchable views, not by
        // an id.
        for (android.view.View v : about.getWindow().getDecorView().getTouchables())
            if (v instanceof Button && ((Button) v).getText().toString().equals(about.getString(R.string.show_licenses)))
                showLicenses = (Button) v;
        showLicenses.performClick();
        ShowLicensesActivity licences = host.waitForActivity(ShowLicensesActivity.class, 5000);

        String shown = ((TextView) licences.findViewById(R.id.knowme_show_licenses_id)).getText().toString();
        // The whole raw resource, decoded as UTF-8, must equal the shown text, so the screen must
        // show the file unchanged.
        try (InputStream raw = host.app.getResources().openRawResource(R.raw.licenses)) {
            assertEquals(new String(raw.readAllBytes(), StandardCharsets.UTF_8), shown);
        }
        // Each named library must appear somewhere in the shown text.
        for (String library : new String[]{"Android Support Library", "Picasso", "Protocol Buffers", "Emojicon"})
            assertTrue(library + " missing from the licences", shown.contains(library));
    }
}
