/*
 * Displays the text of the raw licenses resource in a TextView. onCreate calls
 * LoadLicensesFromResource, which reads the whole resource into a byte buffer and converts it to a
 * string. If reading fails, it logs the error and returns an empty string.
 */
package chat.knowme.knowme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShowLicensesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_licenses);

        TextView tv = (TextView) findViewById(R.id.knowme_show_licenses_id);
        if (tv != null) {
            tv.setText(LoadLicensesFromResource());
        }
    }
    public String LoadLicensesFromResource() {
        String outputString = "";
        try {
            InputStream ins = getResources().openRawResource(R.raw.licenses);
            // The buffer size comes from available(), and a single read call fills it.
            byte[] buffer = new byte[ins.available()];
            if (ins.read(buffer) != -1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(buffer);
                baos.close();
                ins.close();
                // The conversion uses the platform default charset.
                outputString = baos.toString();
            }
        } catch (IOException e) {
            Log.e("KnowMe", "Failed to read licenses from resource. Exception: " + e.getMessage());
        }
        return outputString;
    }
}
