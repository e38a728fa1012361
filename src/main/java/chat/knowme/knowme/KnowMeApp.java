package chat.knowme.knowme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Application class, and the app-wide static helpers: storage folders, the hand-off slots
 * one screen fills for the next, dialogs that answer to ActivityWhichNeedsToWait, sharing,
 * notifications and small conversions. Nothing here needs an instance.
 */
public class KnowMeApp extends Application {

    // Every folder lies under the storage root on external storage; EntryActivity creates them.
    static final String PROFILE_IMAGES_DIR = getAppStorageDir() + File.separator + "ProfileImages";
    static final String DATABASE_DIR = getAppStorageDir() + File.separator + "Database";
    static final String MEDIA_DIR = getAppStorageDir() + File.separator + "Media";
    static final String TEMP_DIR = getAppStorageDir() + File.separator + "Temp";
    static final String SENT_DIR = getAppStorageDir() + File.separator + "Sent";
    static final String WALLPOSTS_DIR = getAppStorageDir() + File.separator + "Wallposts";
    static final String MEDIA_NOTIFICATIONS_DIR = getAppStorageDir() + File.separator + "MediaNotifications";
    static final String SENT_NOTIFICATIONS_DIR = getAppStorageDir() + File.separator + "SentNotifications";
    static final String MEDIA_LOCATIONS_DIR = getAppStorageDir() + File.separator + "MediaLocations";
    static final String SENT_LOCATIONS_DIR = getAppStorageDir() + File.separator + "SentLocations";
    static final String LOGS_DIR = getAppStorageDir() + File.separator + "Logs";

    /**
     * Group SrNo and group creator SrNo of the group a member was picked from, handed to the
     * next profile or wallposts screen; zero when there is no group context.
     */
    static long contextGroupSrNo = 0;
    static long contextGroupCreatorSrNo = 0;

    private static final String PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=chat.knowme.knowme";
    private static final String NOTIFICATION_CHANNEL_ID = "knowme_messages";
    private static final int NOTIFICATION_ID = 1;

    private static HubbleV4.MiniProfile m_CurrentMiniProfile = null;
    private static HubbleV4.GroupProfile m_CurrentGroupProfile = null;
    private static List<ProfileItem> m_PendingItems = null;
    private static String m_UsernameEntered = null;
    private static ArrayList<Uri> m_SharedUris = new ArrayList<Uri>();
    private static String m_SharedText = "";
    private static int m_BadgeCount = 0;
    private static final Random m_Random = new Random();

    static String getAppStorageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "KnowMe";
    }

    static HubbleV4.MiniProfile getCurrentMiniProfile() {
        return m_CurrentMiniProfile;
    }

    static void setCurrentMiniProfile(HubbleV4.MiniProfile miniProfile) {
        m_CurrentMiniProfile = miniProfile;
    }

    static HubbleV4.GroupProfile getCurrentGroupProfile() {
        return m_CurrentGroupProfile;
    }

    static void setCurrentGroupProfile(HubbleV4.GroupProfile groupProfile) {
        m_CurrentGroupProfile = groupProfile;
        if (groupProfile != null)
            m_CurrentMiniProfile = null;
    }

    static List<ProfileItem> getPendingItems() {
        return m_PendingItems;
    }

    static void setPendingItems(List<ProfileItem> items) {
        m_PendingItems = items;
    }

    /**
     * The username typed on the registration screen, offered again on the profile screen.
     */
    static String getUsernameEntered() {
        return m_UsernameEntered;
    }

    static void setUsernameEntered(String username) {
        m_UsernameEntered = username;
    }

    /**
     * Never null. The Uris point at app-owned copies under TEMP_DIR, so they may be deleted.
     */
    static synchronized ArrayList<Uri> getSharedUris() {
        return m_SharedUris;
    }

    /**
     * Never null; empty when no text was shared.
     */
    static synchronized String getSharedText() {
        return m_SharedText;
    }

    static synchronized void setSharedText(String text, Context context) {
        m_SharedText = text;
    }

    /**
     * Forgets the shared Uris and text; the copied files are left for deleteUriFiles.
     */
    static synchronized void clearSharedData() {
        m_SharedUris = new ArrayList<Uri>();
        m_SharedText = "";
    }

    /**
     * Copies the image behind the Uri into TEMP_DIR and keeps the copy's file Uri. An image that
     * cannot be read is left out.
     */
    static synchronized void addSharedImage(Uri uri, Context context) {
        File copy = new File(TEMP_DIR, "shared" + System.currentTimeMillis() + "_" + m_SharedUris.size() + ".jpeg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            m_SharedUris.add(Uri.fromFile(copy));
        } catch (Exception e) {
            Log.e("KnowMe", "Error copying shared image " + uri + ": " + e.getMessage());
            copy.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    static synchronized void addSharedImages(ArrayList<Uri> uris, Context context) {
        for (Uri uri : uris)
            addSharedImage(uri, context);
    }

    /**
     * The camera output and the crop output in TEMP_DIR.
     */
    static ArrayList<Uri> getTempImageUris() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(new File(TEMP_DIR, "clickedphoto.jpeg")));
        uris.add(Uri.fromFile(new File(TEMP_DIR, "croppedimage.jpeg")));
        return uris;
    }

    static ArrayList<Uri> appendUris(List<Uri> first, List<Uri> second) {
        ArrayList<Uri> uris = new ArrayList<Uri>(first);
        uris.addAll(second);
        return uris;
    }

    /**
     * Deletes the files behind file Uris; other Uris belong to other apps and are left alone.
     */
    static void deleteUriFiles(List<Uri> uris, Context context) {
        for (Uri uri : uris) {
            if ("file".equalsIgnoreCase(uri.getScheme()))
                new File(uri.getPath()).delete();
        }
    }

    static void writeMessageToFile(ByteString bytes, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bytes.writeTo(out);
        } catch (IOException e) {
            Log.e("KnowMe", "Error writing " + path + ": " + e.getMessage());
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * All bytes behind a content or file Uri, or null when they cannot be read.
     */
    static ByteString readMessageFromUri(Uri uri, Context context) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            return ByteString.readFrom(in);
        } catch (Exception e) {
            Log.e("KnowMe", "Error reading " + uri + ": " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e("KnowMe", "Error closing stream: " + e.getMessage());
        }
    }

    /**
     * Big-endian, as in the frame header.
     */
    static short bytesToShort(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    /**
     * Big-endian, as in the frame header.
     */
    static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * Two hex digits per byte; null for null, an odd length or a non-hex character.
     */
    static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0)
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high == -1 || low == -1)
                return null;
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Two lower-case hex digits per byte; null for null.
     */
    static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    /**
     * A random int from min to max, both included.
     */
    static int randomInRange(int min, int max) {
        return min + m_Random.nextInt(max - min + 1);
    }

    static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Polling loops simply go round again.
        }
    }

    /**
     * -1 when the version code cannot be read.
     */
    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KnowMe", "Error getting version code: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Never null; empty when the version name cannot be read.
     */
    static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KnowMe", "Error getting version name: " + e.getMessage());
            return "";
        }
    }

    /**
     * Starts the activity class by its name; finishCaller also finishes the calling activity.
     */
    static void startActivityByName(String className, Context context, boolean finishCaller) {
        try {
            Intent intent = new Intent(context, Class.forName(className));
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (finishCaller && context instanceof Activity)
                ((Activity) context).finish();
        } catch (ClassNotFoundException e) {
            Log.e("KnowMe", "No activity class " + className);
        }
    }

    /**
     * The app's page in the Play Store app, or on the web when no store app is installed.
     */
    static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=chat.knowme.knowme")));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB_URL)));
            } catch (ActivityNotFoundException e2) {
                Log.e("KnowMe", "No app can open the Play Store page");
            }
        }
    }

    static void openMap(Context context, double latitude, double longitude) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude)));
        } catch (ActivityNotFoundException e) {
            Log.e("KnowMe", "No map app installed");
        }
    }

    /**
     * Invites to KnowMe with the user's own address username@srNo.
     */
    static void shareAppInvitation(Context context) {
        String address = KnowMePrefs.getUsername(context) + "@" + KnowMePrefs.getSrNo(context);
        shareText(context, String.format(context.getResources().getString(R.string.app_invitation), address, PLAY_STORE_WEB_URL));
    }

    /**
     * Invites to the public group with the group address groupSrNo@creatorSrNo.
     */
    static void shareGroupInvitation(Context context, long groupSrNo, long creatorSrNo) {
        String address = groupSrNo + "@" + creatorSrNo;
        shareText(context, String.format(context.getResources().getString(R.string.group_invitation), address, PLAY_STORE_WEB_URL));
    }

    private static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * One status-bar notification for the app; tapping it opens EntryActivity.
     */
    static void showNotification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                // updateBadge counts this notification right after it is posted.
                .setNumber(m_BadgeCount + 1);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    static void cancelNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Counts unread-chat notifications for the launcher badge (the notification number);
     * reset clears the count.
     */
    static synchronized void updateBadge(Context context, boolean reset) {
        m_BadgeCount = reset ? 0 : m_BadgeCount + 1;
    }

    /**
     * "5 minutes", "2 days": the largest whole unit.
     */
    static String formatElapsedTime(long seconds, Context context) {
        if (seconds < 60)
            return context.getResources().getQuantityString(R.plurals.elapsed_seconds, (int) seconds, (int) seconds);
        if (seconds < 3600)
            return context.getResources().getQuantityString(R.plurals.elapsed_minutes, (int) (seconds / 60), (int) (seconds / 60));
        if (seconds < 86400)
            return context.getResources().getQuantityString(R.plurals.elapsed_hours, (int) (seconds / 3600), (int) (seconds / 3600));
        return context.getResources().getQuantityString(R.plurals.elapsed_days, (int) (seconds / 86400), (int) (seconds / 86400));
    }

    /**
     * Metres from the location to the profile, or -1 when the profile has no coordinates.
     */
    static float distanceToProfile(Location location, HubbleV4.MiniProfile miniProfile) {
        if (!miniProfile.hasLatitude() || !miniProfile.hasLongitude())
            return -1;
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                miniProfile.getLatitude(), miniProfile.getLongitude(), results);
        return results[0];
    }

    /**
     * "About 2.5 km away"; empty without a location, without the profile's coordinates, or when
     * the user hides the location (DSL).
     */
    static String describeLocation(Location location, HubbleV4.MiniProfile miniProfile, Context context) {
        if (location == null || KnowMePrefs.getBoolean(context, "DSL"))
            return "";
        float metres = distanceToProfile(location, miniProfile);
        if (metres < 0)
            return "";
        String distance = metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.getDefault(), "%.1f km", metres / 1000);
        return String.format(context.getResources().getString(R.string.distance_away), distance);
    }

    private static final Pattern MARKUP = Pattern.compile("([*_~])([^*_~\\r\\n]+)\\1");

    /**
     * *bold*, _italic_ and ~strike-through~; the marker characters are removed.
     */
    static CharSequence formatMarkup(String text, Context context) {
        SpannableStringBuilder styled = new SpannableStringBuilder();
        Matcher matcher = MARKUP.matcher(text);
        int last = 0;
        while (matcher.find()) {
            styled.append(text, last, matcher.start());
            int start = styled.length();
            styled.append(matcher.group(2));
            Object span = matcher.group(1).equals("*") ? new StyleSpan(Typeface.BOLD)
                    : matcher.group(1).equals("_") ? new StyleSpan(Typeface.ITALIC) : new StrikethroughSpan();
            styled.setSpan(span, start, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = matcher.end();
        }
        styled.append(text, last, text.length());
        return styled;
    }

    static String buildFriendConfirmMessage(Context context, HubbleV4.MiniProfile miniProfile) {
        return String.format(context.getResources().getString(R.string.confirm_friend),
                miniProfile.getUsername() + "@" + miniProfile.getSrNo());
    }

    /**
     * Safe to call from any thread.
     */
    static void showToastOnUiThread(final Activity activity, final String text, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }

    /**
     * OK and Cancel go to onOKClickedInConformationDialog / onCancelClickedInConformationDialog
     * of the ActivityWhichNeedsToWait behind the context.
     */
    static void showConfirmationDialog(final Context context, String message, final int requestCode) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context instanceof ActivityWhichNeedsToWait)
                            ((ActivityWhichNeedsToWait) context).onOKClickedInConformationDialog(requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context instanceof ActivityWhichNeedsToWait)
                            ((ActivityWhichNeedsToWait) context).onCancelClickedInConformationDialog(requestCode);
                    }
                })
                .show();
    }

    /**
     * OK goes to onOKClickedInMessageDialog(msgCode) of the ActivityWhichNeedsToWait behind the
     * context. The title may be null.
     */
    static void showMessageDialog(final Context context, String title, String message, final int msgCode) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context instanceof ActivityWhichNeedsToWait)
                            ((ActivityWhichNeedsToWait) context).onOKClickedInMessageDialog(msgCode);
                    }
                })
                .show();
    }

    static void showMessage(Context context, String message, int msgCode) {
        showMessageDialog(context, null, message, msgCode);
    }

    static void showError(Context context, String message, int msgCode) {
        showMessageDialog(context, null, message, msgCode);
    }

    /**
     * OK starts the named activity (see startActivityByName).
     */
    static void showNavigationDialog(final Context context, String title, String message,
                                     final String activityClassName, final boolean finishCaller) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityByName(activityClassName, context, finishCaller);
                    }
                })
                .show();
    }

    /**
     * Offers to open the system location settings.
     */
    static void showLocationSettingsPrompt(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.enable_location_prompt))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            Log.e("KnowMe", "No location settings screen");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
