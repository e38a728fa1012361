/*
 * Screen for editing the user-list filters held by the FilterPreferences singleton. Each spinner's
 * selected position is the stored int for its filter: onCreate loads the six values into the
 * spinners, and clickSaveFilter copies the positions back, saves them and closes. The toolbar's up
 * arrow closes without saving. The distance card is hidden when the boolean preference DSL is set.
 */
package chat.knowme.knowme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

public class FilterActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate and written by clickSaveFilter. Positions are stored as they are, so
     * reordering a spinner's entries changes what saved values mean.
     */
    private FilterPreferences m_Filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        // Each view lookup is null-checked, so a layout without a given control skips that filter
        // instead of failing.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_filter);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // Up navigation finishes without calling saveFilters, so spinner changes are
                // dropped.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FilterActivity.this.finish();
                    }
                });
            }
        }

        m_Filter = FilterPreferences.getInstance(this);

        Spinner spinnerOnline = (Spinner) findViewById(R.id.spinner_onlinestatusfilter);
        if(spinnerOnline != null)
            spinnerOnline.setSelection(m_Filter.onlineStatusFilter);

        Spinner spinnerGender = (Spinner) findViewById(R.id.spinner_genderfilter);
        if(spinnerGender != null)
            spinnerGender.setSelection(m_Filter.genderFilter);

        Spinner spinnerDistance = (Spinner) findViewById(R.id.spinner_distancefilter);
        if(spinnerDistance != null)
            spinnerDistance.setSelection(m_Filter.distanceFilter);

        CardView cardViewDistance = (CardView) findViewById(R.id.cardview_distancefilter);
        // Hiding the card does not stop clickSaveFilter from reading the distance spinner, so its
        // loaded value is written back unless it was changed.
        if(cardViewDistance != null && KnowMePrefs.getBoolean(this, "DSL"))
            cardViewDistance.setVisibility(View.GONE);

        Spinner spinnerPicFilter = (Spinner) findViewById(R.id.spinner_profilepicpresentfilter);
        if(spinnerPicFilter != null)
            spinnerPicFilter.setSelection(m_Filter.profilePicFilter);

        Spinner spinnerLastOnlineTimeFilter = (Spinner) findViewById(R.id.spinner_lastonlinetimefilter);
        if(spinnerLastOnlineTimeFilter != null)
            spinnerLastOnlineTimeFilter.setSelection(m_Filter.lastOnlineTimeFilter);

        Spinner spinnerSortOrderFilter = (Spinner) findViewById(R.id.spinner_sortorderfilter);
        if(spinnerSortOrderFilter != null)
            spinnerSortOrderFilter.setSelection(m_Filter.sortOrderFilter);
    }

    /**
     * Public with a single View parameter, the shape of an onClick handler. It copies the position
     * of each spinner that is present into m_Filter, and saveFilters then persists all values
     * before the screen closes.
     */
    public void clickSaveFilter(View view)
    {
        Spinner spinnerOnline = (Spinner) findViewById(R.id.spinner_onlinestatusfilter);
        if(spinnerOnline != null)
            m_Filter.onlineStatusFilter = spinnerOnline.getSelectedItemPosition();

        Spinner spinnerGender = (Spinner) findViewById(R.id.spinner_genderfilter);
        if(spinnerGender != null)
            m_Filter.genderFilter = spinnerGender.getSelectedItemPosition();

        Spinner spinnerDistance = (Spinner) findViewById(R.id.spinner_distancefilter);
        if(spinnerDistance != null)
            m_Filter.distanceFilter = spinnerDistance.getSelectedItemPosition();

        Spinner spinnerPicFilter = (Spinner) findViewById(R.id.spinner_profilepicpresentfilter);
        if(spinnerPicFilter != null)
            m_Filter.profilePicFilter = spinnerPicFilter.getSelectedItemPosition();

        Spinner spinnerLastOnlineTimeFilter = (Spinner) findViewById(R.id.spinner_lastonlinetimefilter);
        if(spinnerLastOnlineTimeFilter != null)
            m_Filter.lastOnlineTimeFilter = spinnerLastOnlineTimeFilter.getSelectedItemPosition();

        Spinner spinnerSortOrderFilter = (Spinner) findViewById(R.id.spinner_sortorderfilter);
        if(spinnerSortOrderFilter != null)
            m_Filter.sortOrderFilter = spinnerSortOrderFilter.getSelectedItemPosition();

        m_Filter.saveFilters();
        FilterActivity.this.finish();
    }
}
