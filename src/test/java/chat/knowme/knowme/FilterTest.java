package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

@Config(qualifiers = "h1000dp")  // a tall screen, so the list shows all four rows
public class FilterTest extends AppTest {
    /**
     * The filters saved in FilterActivity (only online users, within 5 km, sorted by name) change which
     * neighbours the list shows and in what order.
     */
    @Test
    public void savedFiltersAndSortOrderChangeTheList() throws Exception {
        peerNearby("ann", 33002, LATITUDE + 0.018, LONGITUDE);  // 2 km
        peerNearby("bob", 33003, LATITUDE + 0.0045, LONGITUDE); // 500 m
        peerNearby("cid", 33004, LATITUDE + 0.0027, LONGITUDE).close(); // 300 m, gone offline
        peerNearby("dan", 33005, LATITUDE + 0.072, LONGITUDE);  // 8 km
        MainActivity main = openMainAs("fay", 33001);
        selectTab(main, MainActivity.TAB_NEIGHBORS);
        List<String> rows = waitForRows(main, MainActivity.TAB_NEIGHBORS, "four neighbours", text -> text.contains("dan"));
        assertEquals("[cid, bob, ann, dan]", names(rows));

        shadowOf(main).clickMenuItem(R.id.action_my_filters);
        FilterActivity filters = host.waitForActivity(FilterActivity.class, 10000);
        ((Spinner) filters.findViewById(R.id.spinner_onlinestatusfilter)).setSelection(2);  // only online users
        ((Spinner) filters.findViewById(R.id.spinner_distancefilter)).setSelection(7);      // within 5 km
        ((Spinner) filters.findViewById(R.id.spinner_sortorderfilter)).setSelection(1);     // by name
        filters.clickSaveFilter(null);
        host.waitForActivity(MainActivity.class, 10000);
        rows = waitForRows(main, MainActivity.TAB_NEIGHBORS, "the filtered list", text -> !text.contains("dan"));
        assertEquals("[ann, bob]", names(rows));
    }

    private static String names(List<String> rows) {
        return rows.stream().map(row -> row.substring(0, row.indexOf(' '))).toList().toString();
    }
}
