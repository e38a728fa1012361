/*
 * Wraps one private preferences file with static getters, setters and clear methods for the
 * account identity (generated and registered user ids, serial numbers), profile-presence flags,
 * the shortcut flag and the notification-sound flag. Each named accessor forwards to one of the
 * generic typed helpers at the bottom, which open the file by name on every call and keep no state
 * of their own. Byte arrays are stored as hex text through KnowMeApp, and user ids are read back
 * through parseUserId, so a malformed stored value reads as null rather than as a wrong-length
 * array. Package-visible key constants let other code pass the same keys to the generic getString,
 * getBoolean, getInt, getStringSet and contains helpers.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * All keys live in one private preferences file. Missing keys read as null for strings and sets,
 * false for booleans and 0 for numbers, so a stored 0 or false cannot be told apart from an absent
 * key without contains. Writes use apply(), which updates the in-memory values at once and saves
 * to disk in the background.
 */
@SuppressWarnings("SameParameterValue")
public class KnowMePrefs {
    /**
     * Every helper opens the preferences under this name, so changing it would open a different
     * file and every value stored under the old name would read as absent.
     */
    private static final String prefsFileName = "KnowMePrefs";
    private static final String generatedUserIdKey = "UserIDGenerated";
    private static final String srNoEnteredKey = "SrNoEntered";
    private static final String userIdRegisteredKey = "UserIDRegistered";
    private static final String userIdEnteredByUserKey = "IsUserIDEnteredByUser";
    private static final String profilePresentInPreferencesKey = "IsProfilePresentInPreferences";
    private static final String profilePresentOnServerKey = "IsProfilePresentOnServer";
    private static final String srNoKey = "SrNo";
    /**
     * These keys are package-visible so code outside this class can pass them to the generic
     * helpers; within this class only the username, icon URL and profile image keys are used, by
     * named accessors.
     */
    static final String usernameKey = "Username";
    static final String iconUrlKey = "IconURL";
    static final String profileImageBytesKey = "ProfileImageBytes";
    static final String genderKey = "Gender";
    static final String statusKey = "Status";
    static final String informationKey = "Information";
    static final String dslKey = "DSL";
    static final String isPrivateKey = "IsPrivate";
    static final String dndKey = "DnD";
    static final String ageRangeKey = "AgeRange";
    static final String heightRangeKey = "HeightRange";
    static final String weightRangeKey = "WeightRange";
    static final String hairColorKey = "HairColor";
    static final String eyeColorKey = "EyeColor";
    static final String occupationKey = "Occupation";
    static final String isVisibleKey = "IsVisible";
    static final String filterOnlineStatusKey = "Filter_OnlineStatus";
    static final String filterGenderKey = "Filter_Gender";
    static final String filterSortOrderKey = "Filter_SortOrder";
    static final String filterDistanceKey = "Filter_Distance";
    static final String filterProfilePicPresentKey = "Filter_ProfilePicPresent";
    static final String filterLastOnlineTimeKey = "Filter_LastOnlineTime";
    static final String groupsSrNoRefreshKey = "Groups_SrNo_Tobe_Refreshed";
    static final String groupsCreatorSrNoRefreshKey = "Groups_CreatorSrNo_Tobe_Refreshed";
    private static final String isShortcutCreatedKey = "IsShortcutCreated";
    private static final String doNotPlaySoundKey = "DoNotPlayNotificationSound";

    //static methods that get stuff from the shared preferences

    static byte[] getGeneratedUserId(final Context context) {
        // Returns null when nothing was stored or the stored text does not decode to a 16-byte id,
        // so callers must treat null as no generated id.
        return parseUserId(getString(context, generatedUserIdKey));
    }

    /**
     * Returns 0 both when the key was never written and after clearSrNoEntered, so 0 serves as the
     * no-value marker.
     */
    static long getSrNoEntered(final Context context) {
        return getLong(context, srNoEnteredKey);
    }

    /**
     * Same decoding and null result as getGeneratedUserId, but read from its own key, so the
     * registered id and the generated id are stored and cleared independently.
     */
    static byte[] getRegisteredUserId(final Context context) {
        return parseUserId(getString(context, userIdRegisteredKey));
    }

    static boolean isProfilePresentInPreferences(final Context context) {
        return getBoolean(context, profilePresentInPreferencesKey);
    }

    static boolean isProfilePresentOnServer(final Context context) {
        return getBoolean(context, profilePresentOnServerKey);
    }

    static boolean isShortcutCreated(final Context context) {
        return getBoolean(context, isShortcutCreatedKey);
    }

    static boolean isUserIdEnteredByUser(final Context context) {
        return getBoolean(context, userIdEnteredByUserKey);
    }

    static String getUsername(final Context context) {
        return getString(context, usernameKey);
    }

    static String getIconUrl(final Context context) {
        return getString(context, iconUrlKey);
    }

    /**
     * Public, unlike the other named accessors, so it can also be called from outside this
     * package; an unset serial number reads as 0.
     */
    public static long getSrNo(final Context context) {
        return getLong(context, srNoKey);
    }

    /**
     * The stored flag is inverted: on a fresh install the key is absent, getBoolean returns false
     * and this returns true, so sound is on by default; setPlayNotificationSound(false) stores
     * true and turns it off.
     */
    static boolean shouldPlayNotificationSound(final Context context) {
        return !getBoolean(context, doNotPlaySoundKey);
    }

    static void setPlayNotificationSound(final Context context, final boolean doPlay) {
        putBoolean(context, doNotPlaySoundKey, !doPlay);
    }

    // static methods that put stuff in the shared preferences

    static void setGeneratedUserId(final Context context, final byte[] userId) {
        // Stored as hex text via putBytes; getGeneratedUserId decodes it only when the text is
        // exactly 32 characters, so an id of another length is written but reads back as null.
        putBytes(context, generatedUserIdKey, userId);
    }

    static void setShortcutCreated(final Context context) {
        putBoolean(context, isShortcutCreatedKey, true);
    }

    static void setSrNoEntered(final Context context, final long srNo) {
        putLong(context, srNoEnteredKey, srNo);
    }

    static void setRegisteredUserId(final Context context, final byte[] userId) {
        putBytes(context, userIdRegisteredKey, userId);
    }

    static void setSrNo(final Context context, final long srNo) {
        putLong(context, srNoKey, srNo);
    }

    static void setUsername(final Context context, final String username) {
        putString(context, usernameKey, username);
    }

    static void setProfilePresentOnServer(Context context, boolean value) {
        putBoolean(context, profilePresentOnServerKey, value);
    }

    static void setProfilePresentInPreferences(Context context, boolean value) {
        putBoolean(context, profilePresentInPreferencesKey, value);
    }

    static void setUserIdEnteredByUser(final Context context, final boolean value) {
        putBoolean(context, userIdEnteredByUserKey, value);
    }

    /**
     * Removing the key, rather than storing an empty value, makes getBytes read a missing string
     * and contains return false.
     */
    static void clearProfileImageBytes(final Context context) {
        remove(context, profileImageBytesKey);
    }

    static void clearGeneratedUserId(final Context context) {
        remove(context, generatedUserIdKey);
    }

    static void clearSrNoEntered(final Context context) {
        remove(context, srNoEnteredKey);
    }

    static void clearRegisteredUserId(final Context context) {
        remove(context, userIdRegisteredKey);
    }

    static void clearProfilePresence(final Context context) {
        // Each remove applies its own edit; right after this call both presence checks return
        // false, the same as on a fresh install.
        remove(context, profilePresentInPreferencesKey);
        remove(context, profilePresentOnServerKey);
    }

    static void clearUserIdEnteredByUser(final Context context) {
        remove(context, userIdEnteredByUserKey);
    }

    static void clearSrNo(final Context context) {
        remove(context, srNoKey);
    }

    // functions used to unpack and pack stuff into the shared preferences

    // a user id is 16 bytes, stored as 32 hex characters
    private static byte[] parseUserId(final String string) {
        // Rejecting a null or wrong-length string first means hexToBytes is only given
        // 32-character input here.
        if (string == null || string.length() != 32)
            return null;
        final byte[] userId = KnowMeApp.hexToBytes(string);
        // The decoded result is checked as well, so any string that does not come out as exactly
        // 16 bytes still yields null.
        if (userId == null || userId.length != 16)
            return null;
        return userId;
    }

    static String getString(final Context context, final String key) {
        // getSharedPreferences returns the same process-wide instance for a given file name, so
        // opening it on every call still reads the same in-memory values.
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    static void putString(final Context context, final String key, final String value) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key, so setUsername(null) makes getUsername return null again.
        editor.putString(key, value);
        editor.apply();
    }

    static void putStringSet(final Context context, final String key, final Set<String> set){
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // A null set likewise removes the key.
        editor.putStringSet(key, set);
        editor.apply();
    }

    static Set<String> getStringSet(final Context context, final String key){
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return prefs.getStringSet(key, null);
    }

    public static boolean getBoolean(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    private static long getLong(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    static boolean contains(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    static int getInt(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    static byte[] getBytes(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        // Unlike the user-id getters, no length check is made: whatever hexToBytes returns for the
        // stored string is passed straight through, and a missing key hands it null.
        return KnowMeApp.hexToBytes(prefs.getString(key, null));
    }

    private static void remove(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    static void putBoolean(final Context context, final String key, final boolean value) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    static void putInt(final Context context, final String key, final int val) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    private static void putLong(final Context context, final String key, final long value) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    static void putBytes(final Context context, final String key, final byte[] input) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Pairs with getBytes and parseUserId, which decode this same hex form; bytes written
        // under these keys in any other form would not read back.
        editor.putString(key, KnowMeApp.bytesToHex(input));
        editor.apply();
    }
}
