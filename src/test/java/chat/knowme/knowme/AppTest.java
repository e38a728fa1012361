package chat.knowme.knowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.hubble.HubbleServer;

/**
 * One app process against the stand-in server on the port the app's resources name, with the host granting
 * the app's permissions and the device at a fixed place. Helpers drive screens the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final double LATITUDE = 48.8584, LONGITUDE = 2.2945;
    AndroidHost host;
    HubbleServer server;
    int port;

    @Before
    public void startHostAndServer() throws Exception {
        host = new AndroidHost();
        port = Integer.parseInt(host.app.getString(R.string.know_me_server_port));
        server = new HubbleServer(port);
        server.start();
        host.grantPermissions();
        host.setLocation(LATITUDE, LONGITUDE);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Opens the app from the launcher. */
    void launchApp() {
        host.launch(EntryActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The app as left by an earlier run: this user registered, with a profile on the server and in the prefs;
     * then opened from the launcher. Returns the main screen.
     */
    MainActivity openMainAs(String username, long srNo) throws Exception {
        return openMainAs(username, srNo, earlier -> { });
    }

    /** As above; earlierRun does more as this user (a client of the stand-in) before the app opens. */
    MainActivity openMainAs(String username, long srNo, ThrowingConsumer<PeerClient> earlierRun) throws Exception {
        byte[] userId = PeerClient.newUserId();
        PeerClient earlier = new PeerClient(port);
        earlier.registerNew(userId, srNo);
        earlier.send(HubbleV4.HubbleRequest.newBuilder().setSetprofile(HubbleV4.SetProfile.newBuilder()
                .setUsername(username).setStatus("status of " + username).setIsVisible(true)).build());
        earlier.await(HubbleV4.HubbleResponse::hasResult, 5000);
        earlierRun.accept(earlier);
        earlier.close();
        KnowMePrefs.setRegisteredUserId(host.app, userId);
        KnowMePrefs.setSrNo(host.app, srNo);
        KnowMePrefs.setUsername(host.app, username);
        KnowMePrefs.putString(host.app, KnowMePrefs.statusKey, "status of " + username);
        KnowMePrefs.putBoolean(host.app, KnowMePrefs.isVisibleKey, true);
        KnowMePrefs.setProfilePresentOnServer(host.app, true);
        KnowMePrefs.setProfilePresentInPreferences(host.app, true);
        // The profile's setting "no notification sound": Robolectric's media player opens no device ringtone.
        KnowMePrefs.setPlayNotificationSound(host.app, false);
        launchApp();
        return host.waitForActivity(MainActivity.class, 20000);
    }

    interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    /** Another user near this device: registered, with a profile and a location. */
    PeerClient peerNearby(String username, long srNo, double latitude, double longitude) throws Exception {
        PeerClient peer = peer(srNo);
        peer.send(HubbleV4.HubbleRequest.newBuilder().setSetprofile(HubbleV4.SetProfile.newBuilder()
                .setUsername(username).setStatus("status of " + username).setIsVisible(true)).build());
        peer.await(HubbleV4.HubbleResponse::hasResult, 5000);
        peer.send(HubbleV4.HubbleRequest.newBuilder().setSetlocation(HubbleV4.SetLocation.newBuilder()
                .setLatitude(latitude).setLongitude(longitude)).build());
        return peer;
    }

    /** A peer user registered on the stand-in with a new id. */
    PeerClient peer(long srNo) throws Exception {
        PeerClient peer = new PeerClient(port);
        peer.registerNew(PeerClient.newUserId(), srNo);
        return peer;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void check(Activity activity, int id) {
        ((CheckBox) activity.findViewById(id)).setChecked(true);
    }

    /** Waits for a dialog whose text contains the given text. */
    Dialog waitForDialog(String text) {
        return host.waitFor("dialog \"" + text + "\"", 40000, () -> {
            Dialog dialog = AndroidHost.dialog();
            return dialog != null && host.describe().contains(text) ? dialog : null;
        });
    }

    void clickDialogButton(int which) {
        Dialog dialog = AndroidHost.dialog();
        assertNotNull("no dialog shown", dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        host.pump(100);
    }

    /** Registering on GenerateUserIDActivity: username, serial number, agreement, Let's go, confirm. */
    void register(GenerateUserIDActivity screen, String username, long srNo) {
        type(screen, R.id.et_username, username);
        type(screen, R.id.et_srno, Long.toString(srNo));
        check(screen, R.id.checkbox_agreement);
        screen.clickLetsGo(null);
        host.pump(100);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Ticks the rows of SelectListItemsActivity with the names and stores the selection. */
    void selectItems(String... names) {
        SelectListItemsActivity select = host.waitForActivity(SelectListItemsActivity.class, 10000);
        RecyclerView list = select.findViewById(R.id.itemsListView);
        host.pump(200);
        for (String name : names) {
            View row = host.waitFor("selectable " + name, 10000, () -> {
                for (int i = 0; i < list.getChildCount(); i++)
                    if (((TextView) list.getChildAt(i).findViewById(R.id.nameinlist)).getText().toString().startsWith(name))
                        return list.getChildAt(i);
                return null;
            });
            row.findViewById(R.id.checkbox_selectrow).performClick();
        }
        select.clickStoreSelectedItems(null);
        host.pump(300);
    }

    /** The crop app writes the JPEG where the app's crop intent asks and answers OK; returns that intent. */
    Intent answerCrop(byte[] jpeg) throws IOException {
        Intent crop = host.waitFor("crop intent", 10000, () -> host.externalIntents.isEmpty() ? null
                : host.externalIntents.get(host.externalIntents.size() - 1));
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg);
        host.answerExternal(Activity.RESULT_OK, new Intent());
        return crop;
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Clicks the item with this label in the list dialog on screen. */
    void clickDialogItem(String label) {
        ListView items = ((AlertDialog) host.waitFor("list dialog", 10000, AndroidHost::dialog)).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(label)) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                host.pump(200);
                return;
            }
        }
        throw new AssertionError("no item \"" + label + "\" in " + host.describe());
    }

    /** The server's answer to a reader asking for a user's newest wall post older than the time. */
    static HubbleV4.Wallpost wallpost(PeerClient reader, long srNo, long before) {
        reader.send(HubbleV4.HubbleRequest.newBuilder().setGetuserwallpost(HubbleV4.GetUserWallpost.newBuilder()
                .setSrNo(srNo).setUTCTimeLessThan(before)).build());
        HubbleV4.HubbleResponse answer = reader.await(HubbleV4.HubbleResponse::hasWallpost, 5000);
        assertNotNull("no wall post answer", answer);
        return answer.getWallpost();
    }

    /** Selects the main screen's tab (MainActivity.TAB_...) and returns its list. */
    RecyclerView showTab(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        host.pump(200);
        Fragment page = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
        return page.getView().findViewById(R.id.recycler_view_main);
    }

    /** The names the list shows, top to bottom. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameinlist)).getText().toString());
        return names;
    }

    /** Waits until the list shows (or, with shown false, no longer shows) a row named name. */
    void waitForRow(RecyclerView list, String name, boolean shown) {
        host.waitFor((shown ? "row " : "no row ") + name, 40000, () -> names(list).contains(name) == shown);
    }

    /** Opens the popup of the list's row named name with its overflow button and picks the menu item. */
    void pickFromRowPopup(RecyclerView list, String name, int itemId) {
        int row = names(list).indexOf(name);
        assertTrue("no row " + name, row >= 0);
        popup(list.getChildAt(row), itemId);
    }

    /** Opens the row's popup menu (the app's support PopupMenu, a list in a PopupWindow) and clicks the item. */
    void popup(View row, int itemId) {
        row.findViewById(R.id.item_overflow).performClick();
        host.pump(100);
        PopupWindow window = shadowOf(host.app).getLatestPopupWindow();
        assertNotNull("no popup menu shown", window);
        ListView list = findListView(window.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                assertTrue(item.getTitle() + " is disabled", item.isEnabled());
                list.performItemClick(list.getChildAt(i), i, itemId);
                host.pump(200);
                return;
            }
        }
        throw new AssertionError("no popup item " + host.app.getResources().getResourceEntryName(itemId));
    }

    static ListView findListView(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    void waitForToast(String text) {
        host.waitFor("toast " + text, 40000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the peer to be told of the user from's action; fails without it. */
    static void awaitNotice(PeerClient peer, long from, HubbleV4.Notification.Type type) {
        assertNotNull(type + " from " + from + " not received", peer.await(r -> r.hasNotification()
                && r.getNotification().getSrNo() == from && r.getNotification().getType() == type, 5000));
    }

    /** The server's answer to the peer asking for the mini profile of srNo. */
    static HubbleV4.MiniProfile miniProfileSeenBy(PeerClient peer, long srNo) {
        peer.send(HubbleV4.HubbleRequest.newBuilder().setGetuserminiprofile(
                HubbleV4.GetUserMiniProfile.newBuilder().setSrNo(srNo)).build());
        HubbleV4.HubbleResponse answer = peer.await(HubbleV4.HubbleResponse::hasMiniprofile, 5000);
        assertNotNull("no mini profile of " + srNo, answer);
        return answer.getMiniprofile();
    }

    /** Taps the main screen's tab. */
    void selectTab(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        host.pump(200);
    }

    /** The list rows of the main screen's tab, top to bottom, each "name | middle line | last line". */
    static List<String> rows(MainActivity main, int tab) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(main, tab)) {
            rows.add(((TextView) row.findViewById(R.id.nameinlist)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.middleline)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.lastline)).getText());
        }
        return rows;
    }

    static List<View> rowViews(MainActivity main, int tab) {
        List<View> rows = new ArrayList<>();
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
        if (page == null || page.getView() == null)
            return rows;
        RecyclerView list = page.getView().findViewById(R.id.recycler_view_main);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null)
                rows.add(holder.itemView);
        }
        return rows;
    }

    /** Waits until the tab's rows, joined by newlines, satisfy the check; returns them. */
    List<String> waitForRows(MainActivity main, int tab, String what, java.util.function.Predicate<String> check) {
        return host.waitFor(what, 40000, () -> {
            List<String> rows = rows(main, tab);
            return check.test(String.join("\n", rows)) ? rows : null;
        });
    }

    /** A one-colour square JPEG, as a camera, gallery or crop app gives. */
    static byte[] jpeg(int rgb, int size) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                image.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
