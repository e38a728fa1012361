/*
 * Tests drive the app through one AndroidHost: launch or waitForActivity brings up screens, and
 * pump and step move the main looper forward by the real time that has passed. Each step starts
 * every service the app asked for on one HubbleConnectionService controller and records requests
 * for results together with their caller. It brings up in-app activities as the new top, keeps
 * intents for other apps in externalIntents, and destroys finishing activities after handing their
 * result to the matching caller. The activities list, resumed and the two result lists are the
 * state step keeps in line; describe and showScreen read the top activity and dialog.
 */
package chat.knowme.knowme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The Android host's part under Robolectric, for the start command and the tests: grants the permissions the
 * app asks for, gives the device a location, starts the services and activities the app starts, hands activity
 * results back to the caller, answers as the device's media provider, runs the main looper in step with real
 * time, and shows what is on screen.
 */
class AndroidHost {
    /**
     * The single Robolectric application, whose shadow records the services and activities the app
     * starts.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** Started activities, oldest first; finished ones are destroyed and dropped. */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Intents for other apps (camera, gallery, map, share chooser, store), newest last. */
    final List<Intent> externalIntents = new ArrayList<>();
    /**
     * Kept in step with resultCallers: the caller of the request at index i is at index i, and
     * deliverResult removes both together.
     */
    private final List<ShadowActivity.IntentForResult> resultRequests = new ArrayList<>();
    private final List<Activity> resultCallers = new ArrayList<>();
    /**
     * Built on the first started service intent; every later intent is delivered to the same
     * controller.
     */
    ServiceController<HubbleConnectionService> service;
    /**
     * The controller last resumed, or null once it has finished; step compares it with the list's
     * top to decide whether to resume.
     */
    private ActivityController<? extends Activity> resumed;
    /**
     * Wall-clock time of the last step, so each step advances the looper by the real time elapsed
     * since then.
     */
    private long lastPump = System.currentTimeMillis();
    /**
     * Counts saved screens to number the image files.
     */
    private int screens;

    /** A device of its own: every host has a new Android id. */
    AndroidHost() {
        // Setting bit 62 makes the value nonzero and its hex string always 16 digits, whether the
        // random long is positive or negative.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new java.util.Random().nextLong() | 1L << 62));
        // Registers MediaProvider under MediaStore's authority, so the app's media calls reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media provider as far as the app needs it: Android scans a camera intent's file:// output
     * (MediaStore.scanFile) before the intent leaves, and the scanned file is answered with its own Uri.
     */
    static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Only "scan_file" is answered; any other method gets an empty bundle.
            if ("scan_file".equals(method))
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider as loaded; the CRUD methods below answer null or zero because
            // the app only calls call.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    void grantPermissions() {
        // Granted up front, so the app's permission checks pass without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A new fix from the device's GPS and network providers. */
    void setLocation(double latitude, double longitude) {
        setLocation(latitude, longitude, false);
    }

    /** As above, with each fix marked as from a mock-location app or not. */
    void setLocation(double latitude, double longitude, boolean mock) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Both providers are enabled and given the same fix, so the app gets it whichever provider
        // it listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            // The wall time and elapsed-realtime stamps are set to now, so the fix counts as
            // current.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setMock(mock);
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() runs create, start and resume; the new activity becomes the top and the resumed
        // one.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        resumed = controller;
        return controller.get();
    }

    /** The activity on top, or null. */
    Activity current() {
        // The newest entry in activities is the top.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Runs the main looper and the host's work for the given real time. */
    void pump(long millis) {
        // The do-while runs at least one step even for zero millis, then one step every 15 ms
        // until the deadline and a final one after it; for example, pump(50) runs about four
        // steps.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Pumps until the supplier gives a non-null, non-false value, or fails after the timeout. */
    <T> T waitFor(String what, long timeoutMillis, Supplier<T> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // The condition is checked after every 50 ms of pumping.
            pump(50);
            T value = condition.get();
            // Boolean.FALSE counts as not yet, so a supplier can return a boolean; any other
            // non-null value is returned.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
        }
        // The failure message includes the screen description, to show what was on screen instead.
        throw new AssertionError("Timed out waiting for " + what + "; on screen: " + describe());
    }

    <T extends Activity> T waitForActivity(Class<T> activityClass, long timeoutMillis) {
        return waitFor(activityClass.getSimpleName(), timeoutMillis,
                () -> activityClass.isInstance(current()) ? activityClass.cast(current()) : null);
    }

    private void step() {
        long now = System.currentTimeMillis();
        // idleFor moves the looper's clock by the real gap, so delayed posts that are due now run;
        // Math.max(0, …) guards against the clock going backwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        Intent serviceIntent;
        // Each started service intent is delivered with startCommand (flags 0, start id 1); only
        // the first one creates the controller.
        while ((serviceIntent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(HubbleConnectionService.class, serviceIntent).create();
            service.withIntent(serviceIntent).startCommand(0, 1);
        }
        ShadowActivity.IntentForResult forResult;
        // Only the current activity's requests are collected; a negative request code marks a
        // plain startActivity, which expects no result.
        while (!activities.isEmpty() && (forResult = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0) {
                resultRequests.add(forResult);
                resultCallers.add(current());
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            start(next);
        // Iterates over a copy because finished controllers are removed from the list during the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                activities.remove(controller);
                // The result goes to the caller before the finished activity is destroyed.
                deliverResult(activity);
                // Only the resumed controller still needs pause and stop; covered activities were
                // already stopped in start.
                if (controller == resumed) {
                    controller.pause().stop();
                    resumed = null;
                }
                controller.destroy();
            }
        }
        // After the top finishes, the one below comes back with restart and resume; for example,
        // if A starts B and B finishes, A is resumed.
        if (!activities.isEmpty() && resumed != activities.get(activities.size() - 1)) {
            resumed = activities.get(activities.size() - 1);
            resumed.restart().resume();
        }
        // A final idle runs whatever the lifecycle calls and results have posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // An intent with no component, or one aimed at another package, is recorded for
        // answerExternal instead of being started.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            externalIntents.add(intent);
            return;
        }
        try {
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The covered activity is paused and stopped before the new one is set up, matching
            // the order on a device.
            if (resumed != null)
                resumed.pause().stop();
            resumed = Robolectric.buildActivity(activityClass, intent).setup();
            activities.add(resumed);
        } catch (ClassNotFoundException e) {
            // A component class that cannot be found fails the test.
            throw new AssertionError(e);
        }
    }

    private void deliverResult(Activity finished) {
        // Only the first request whose target class matches the finished activity is answered, and
        // it is consumed, so each finish delivers at most one result.
        for (int i = 0; i < resultRequests.size(); i++) {
            ShadowActivity.IntentForResult request = resultRequests.get(i);
            if (request.intent.getComponent() != null &&
                    request.intent.getComponent().getClassName().equals(finished.getClass().getName())) {
                Activity caller = resultCallers.get(i);
                resultRequests.remove(i);
                resultCallers.remove(i);
                // The finished activity's result code and data go to the caller's
                // onActivityResult.
                shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
                return;
            }
        }
    }

    /** Answers the newest request to another app (gallery, camera) of the current activity with a result. */
    void answerExternal(int resultCode, Intent data) {
        // Takes the newest external intent and answers it to the current activity; externalIntents
        // must not be empty.
        Intent request = externalIntents.remove(externalIntents.size() - 1);
        shadowOf(current()).receiveResult(request, resultCode, data);
        // The pump lets the work started by onActivityResult run.
        pump(100);
    }

    /** The shown dialog on top, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, and only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Activity, title and the texts shown (and the dialog's), one line. */
    String describe() {
        Activity activity = current();
        // For example: MainActivity "Title": [Hello] [Send] | dialog: [OK].
        StringBuilder text = new StringBuilder(activity == null ? "(no activity)" :
                activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\":");
        if (activity != null)
            texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append(" | dialog:");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Prints the screen and saves it as target/screens/NN-Name.png (needs @GraphicsMode(NATIVE)). */
    void showScreen() throws Exception {
        System.out.println("SCREEN " + describe());
        Activity activity = current();
        if (activity == null)
            return;
        View root = activity.getWindow().getDecorView();
        // Views that have not been laid out measure zero, and Math.max(1, …) keeps the bitmap size
        // positive.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = dialog();
        // The dialog is drawn over the activity's image, starting at the top-left corner.
        if (dialog != null)
            dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        // The counter numbers files in order; for example, the third screen showing MainActivity
        // is saved as 03-MainActivity.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens,
                activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SAVED " + file);
    }
}
