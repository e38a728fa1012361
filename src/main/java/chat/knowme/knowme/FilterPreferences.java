/*
 * A single shared instance holds the list filter settings. getInstance stores the context it is
 * given before it builds the instance, so the constructor's loadFilters reads KnowMePrefs with the
 * context from the first call. Later calls only replace that stored context, which saveFilters
 * then uses. loadFilters and saveFilters use the same six keys, so values written by saveFilters
 * are read back on the next load, except that the last-online value is capped.
 */
package chat.knowme.knowme;

import android.content.Context;

/**
 * Process-wide holder of the list filter settings. They are read from KnowMePrefs once, when
 * first created, and written back only by saveFilters.
 */
class FilterPreferences {

    static final int ONLINE_FILTER_ANY = 0;
    static final int ONLINE_FILTER_ONLINE = 1;
    static final int ONLINE_FILTER_RECENT = 2;

    static final int GENDER_FILTER_ANY = 0;
    static final int GENDER_FILTER_MALE = 1;
    static final int GENDER_FILTER_FEMALE = 2;

    static final int DISTANCE_FILTER_ANY = 0;
    static final int DISTANCE_FILTER_NEAR = 1;
    static final int DISTANCE_FILTER_MEDIUM = 2;
    static final int DISTANCE_FILTER_FAR = 3;

    /**
     * loadFilters caps the stored last-online value at 4, the value of LAST_ONLINE_TODAY, so 5 to
     * 8 are never kept after a reload.
     */
    static final int LAST_ONLINE_TODAY = 4;
    static final int LAST_ONLINE_WEEK = 5;
    static final int LAST_ONLINE_MONTH = 6;
    static final int LAST_ONLINE_YEAR = 7;
    static final int LAST_ONLINE_NEVER = 8;

    static final int PROFILE_PIC_ANY = 1;
    static final int PROFILE_PIC_REQUIRED = 2;

    static final int SORT_BY_ONLINE = 1;
    static final int SORT_BY_DISTANCE = 2;
    static final int SORT_BY_ACTIVITY = 3;
    static final int SORT_BY_NAME = 4;

    static final int VISIBLE_ONLY = 1;
    static final int CONNECTED_ONLY = 2;

    static FilterPreferences instance = null;
    private static Context     appContext = null;

    int onlineStatusFilter;
    int genderFilter;
    int distanceFilter;
    /**
     * This initializer is the fallback when Filter_LastOnlineTime has never been saved, because
     * loadFilters keeps the field's current value in that case.
     */
    int lastOnlineTimeFilter = 1;
    int profilePicFilter;
    int sortOrderFilter;

    private FilterPreferences() {
        loadFilters();
    }

    /**
     * The context is replaced on every call, even when the instance already exists, so saveFilters
     * writes with the most recently passed context.
     */
    public static FilterPreferences getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new FilterPreferences();
        return instance;
    }

    private void loadFilters() {
        onlineStatusFilter = KnowMePrefs.getInt(appContext, "Filter_OnlineStatus");
        genderFilter = KnowMePrefs.getInt(appContext, "Filter_Gender");
        distanceFilter = KnowMePrefs.getInt(appContext, "Filter_Distance");
        profilePicFilter = KnowMePrefs.getInt(appContext, "Filter_ProfilePicPresent");
        // Only this key is checked with contains first, so a missing key keeps 1 rather than
        // taking whatever getInt returns. For example, a missing key gives 1, and a stored 7 is
        // capped to 4 on the next line.
        lastOnlineTimeFilter = KnowMePrefs.contains(appContext, "Filter_LastOnlineTime") ?  KnowMePrefs.getInt(appContext, "Filter_LastOnlineTime") :
                lastOnlineTimeFilter;
        // Values above 4 are capped to 4
        lastOnlineTimeFilter = lastOnlineTimeFilter < 4 ? lastOnlineTimeFilter : 4;
        sortOrderFilter = KnowMePrefs.getInt(appContext, "Filter_SortOrder");
    }

    /**
     * Writes all six fields, so every field changed since the last save is persisted at once.
     */
    void saveFilters() {
        KnowMePrefs.putInt(appContext, "Filter_OnlineStatus", onlineStatusFilter);
        KnowMePrefs.putInt(appContext, "Filter_Gender", genderFilter);
        KnowMePrefs.putInt(appContext, "Filter_Distance", distanceFilter);
        KnowMePrefs.putInt(appContext, "Filter_ProfilePicPresent", profilePicFilter);
        KnowMePrefs.putInt(appContext, "Filter_LastOnlineTime", lastOnlineTimeFilter);
        KnowMePrefs.putInt(appContext, "Filter_SortOrder", sortOrderFilter);
    }
}
