/*
 * Runs the app's main four-tab screen (chats, remembered, groups, neighbors) on a ViewPager, with
 * two floating buttons and menu items whose actions depend on the current tab. User actions gather
 * input in dialogs or pickers and store it in fields. StartBackgroundTask then records a task code
 * and runs a WaitingTask; doInBackground dispatches on that code, sends Hubble requests and polls
 * HubbleClient until a reply, an error or a timeout, and writes m_Message or m_Error.
 * onPostExecute shows that outcome, posts local group notifications into the chats list and
 * redraws the current tab. Static fields carry the tab position, the selected group and one-shot
 * flags across activity instances and into onResume.
 */
package chat.knowme.knowme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainActivity extends CameraAndGallaryActivity
{
    /**
     * Task codes. StartBackgroundTask stores one in m_BackgroundActivityCode, and doInBackground
     * and onPostExecute switch on it. The same numbers are passed as confirmation-dialog request
     * codes: onOKClickedInConformationDialog handles TASK_UPGRADE_PRODUCT, CREATE_NEW_GROUP and
     * the two SHARE_INVITATION codes itself and starts any other code as a background task. Every
     * value therefore has to stay distinct.
     */
    public static final int BACKGROUND_TASK_GET_ALL_LISTS = 1;
    public static final int BACKGROUND_TASK_REMEMBER_USER_BY_ID = 2;
    public static final int BACKGROUND_TASK_REMEMBER_NEIGHBOR = 3;
    public static final int BACKGROUND_TASK_FORGET_NEIGHBOR = 4;
    public static final int BACKGROUND_TASK_BLOCK_NEIGHBOR = 5;
    public static final int BACKGROUND_TASK_LEAVE_GROUP = 6;
    public static final int BACKGROUND_TASK_UNBLOCK_NEIGHBOR = 7;
    public static final int BACKGROUND_TASK_DELETE_NEIGHBOR_CHAT = 8;
    public static final int BACKGROUND_TASK_GET_REMEMBERED_NEIGHBORS_LIST = 9;
    public static final int BACKGROUND_TASK_GET_BLOCKED_NEIGHBORS_LIST = 10;
    public static final int BACKGROUND_TASK_GET_GROUP_MEMBERS_LIST = 11;
    public static final int BACKGROUND_TASK_QUICK_STATUS_UPDATE = 12;
    public static final int TASK_UPGRADE_PRODUCT = 13;
    public static final int BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS = 14;
    public static final int BACKGROUND_TASK_REMOVE_FROM_GROUP = 15;
    public static final int BACKGROUND_TASK_MAKE_GROUP_ADMIN = 16;
    public static final int CREATE_NEW_GROUP = 17;
    public static final int BACKGROUND_TASK_SEND_INCOMING_CONTENTS_TO_SELECTED_CONVERSATIONS = 18;
    public static final int SHARE_INVITATION_TO_JOIN_KNOWME = 19;
    public static final int SHARE_INVITATION_TO_JOIN_PUBLIC_GROUP = 20;

    /**
     * Tab indices equal the ViewPager page positions, so they must stay within the adapter's
     * getCount of 4. GetTabTitle, ShowHideFabs and the button handlers all switch on these values.
     */
    public static final int TAB_CHATS = 0;
    public static final int TAB_REMEMBERED = 1;
    public static final int TAB_GROUPS = 2;
    public static final int TAB_NEIGHBORS = 3;

    /**
     * Static, so the selected tab outlives the activity instance: onCreate moves the pager back to
     * it, and GetCurrentTab exposes it to other classes. onTabSelected and ShowGroupMembers keep
     * it in step with the pager.
     */
    private static int m_TabPosition;

    /**
     * Written by StartBackgroundTask before the WaitingTask runs and read by doInBackground and
     * onPostExecute. The fields hold one task's state at a time, so a task started from
     * onPostExecute replaces the previous code and result text.
     */
    private int m_BackgroundActivityCode = 0;
    /**
     * Result text for the task that is running. StartBackgroundTask resets both to null. A
     * non-null m_Error is a failure, except that onPostExecute treats location_error as non-fatal
     * and takes the success path.
     */
    private String m_Message = null;
    private String m_Error = null;
    private TabLayout m_tabLayout;
    ViewPager m_ViewPager;
    private FloatingActionButton m_FabFirst;
    private FloatingActionButton m_FabSecond;
    private Menu m_MainMenu;
    /**
     * Static address typed into the friend-by-id dialog. doInBackground reads it for
     * BACKGROUND_TASK_REMEMBER_USER_BY_ID.
     */
    private static HubbleV4.KnowMeAddress m_UserEnteredKnowMeAddress;

    /**
     * True while the activity is paused. It starts true, so the first onResume also runs its
     * refresh block. onPause sets it and onResume clears it, and IsActivityInForeground returns
     * its negation.
     */
    private static boolean m_bActivityWentBack = true;

    /**
     * Static handler bound to the latest MainActivity. onCreate replaces it, and
     * DoNeighborsListLiveRefresh posts through it while it is non-null.
     */
    private static NeighborsListHandler neighborsListLiveRefresher;

    /**
     * Declared static and holding the activity only through a WeakReference, so a queued message
     * does not keep a destroyed activity reachable. It is built with the no-argument Handler
     * constructor during onCreate, so it is tied to that thread's looper and handleMessage runs
     * there.
     */
    private static class NeighborsListHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        private NeighborsListHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected. In that case the message is dropped.
            MainActivity activity = this.activityRef.get();
            if(activity != null) {
                Log.i("KnowMe", "Got update for SrNo " + msg.getData().getLong("SrNo"));
                // Only a flag is set. DoTimerActivity performs the redraw on its next tick, so
                // several updates that arrive between ticks cost a single redraw.
                activity.m_bIsListUpdated = true;
            }
        }
    }

    /**
     * Static entry point for notifying the screen of a neighbors-list change. It does nothing
     * until onCreate has created the handler. The SrNo is carried only into the log line.
     */
    public static void DoNeighborsListLiveRefresh(long SrNo){
        if (neighborsListLiveRefresher != null){
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putLong("SrNo", SrNo);
            msg.setData(bundle);
            neighborsListLiveRefresher.sendMessage(msg);
        }
    }

    /**
     * Built once per activity instance when the instance is constructed and used for the whole
     * life of the activity. It keeps the per-page fragments that DisplayList redraws.
     */
    final ListsAndChatsAdapter m_ListsAndChatsAdapter = new ListsAndChatsAdapter(getSupportFragmentManager(), this);

    /**
     * Set by NeighborsListHandler and consumed and cleared by DoTimerActivity.
     */
    private boolean m_bIsListUpdated = false;
    /**
     * One-shot public flags. onResume starts BACKGROUND_TASK_LEAVE_GROUP when
     * m_bLeaveSelectedGroupOnResume is set and clears it. onCreate opens the chats tab when
     * m_bShowChatsTabOnResume is set and clears it.
     */
    public static boolean m_bLeaveSelectedGroupOnResume;
    public static boolean m_bShowChatsTabOnResume;
    /**
     * Key of the group whose members the groups tab shows, as group SrNo plus creator SrNo. A
     * group SrNo of 0 means the tab shows the list of groups. GetTabTitle, ShowHideFabs, the
     * dialogs and several tasks read this pair.
     */
    public static long m_GroupSrNoForGroupsTab = 0;
    public static long m_GroupCreatorSrNoForGroupsTab = 0;
    /**
     * When nonzero at onResume, ShowGroupMembers opens this group and the pair is reset to 0. A
     * zero value is ignored.
     */
    public static long m_GroupSrNoForGroupsTabAfterSaveGroupProfile = 0;
    public static long m_GroupCreatorSrNoForGroupsTabAfterSaveGroupProfile = 0;
    /**
     * Set by AddKnowMeAddressesAsGroupMembers when the reply is for a group with no cached
     * profile, which is a join. onPostExecute uses this key for the join notification because the
     * tab key is still 0 at that point.
     */
    public static long m_JoinedPublicGroupSrNo = 0;
    public static long m_JoinedPublicGroupCreatorSrNo = 0;
    /**
     * Add-members request payload, filled by the id dialogs or by
     * StartBackgroundTaskToAddSelectedMembersToGroup and sent by AddKnowMeAddressesAsGroupMembers.
     * m_KnowMeMembersAddedToGroup holds the addresses the server reported as added, and
     * onPostExecute posts one notification for each of them.
     */
    private HubbleV4.AddMembersToGroup m_KnowMeMembersTobeAddedToGroup;
    private List<HubbleV4.KnowMeAddress> m_KnowMeMembersAddedToGroup;
    private String m_QuickStatus;
    /**
     * Pending conversations taken by the share task in doInBackground. onPostExecute reads them to
     * decide which screen to show.
     */
    private List<ProfileItem> m_SelectedConversations;

    public static int GetCurrentTab(){
        return m_TabPosition;
    }

    /**
     * Builds the title for one tab. The groups tab shows the selected group's name when its
     * profile is cached. Otherwise the selection is cleared and the generic title is used; for
     * example, key (5, 9) with no cached profile resets both fields to 0 and returns
     * groups_tab_title. Positions outside 0 to 3 give null.
     */
    private String GetTabTitle(int position) {
        String tabTitle;
        switch (position) {
            case TAB_CHATS:
                tabTitle = getResources().getString(R.string.chats_tab_title);
                break;
            case TAB_REMEMBERED:
                tabTitle = getResources().getString(R.string.friended_tab_title);
                break;
            case TAB_GROUPS:
                if(m_GroupSrNoForGroupsTab != 0){
                    HubbleV4.GroupProfile groupProfile = HubbleClient.getInstance().getGroupProfile(m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab);
                    if(groupProfile != null){
                        tabTitle = groupProfile.getName();
                        break;
                    }
                    else{
                        // Clearing the selection here also affects the buttons, the dialogs and
                        // DisplayList, which from then on treat the groups tab as showing the list
                        // of groups.
                        m_GroupSrNoForGroupsTab = 0;
                        m_GroupCreatorSrNoForGroupsTab = 0;
                    }
                }
                tabTitle = getResources().getString(R.string.groups_tab_title);
                break;
            case TAB_NEIGHBORS:
                tabTitle = getResources().getString(R.string.neighbors_tab_title);
                break;
            default:
                tabTitle = null;
                break;
        }
        return tabTitle;
    }

    /**
     * A null title makes the tab fall back to GetTabTitle. A position with no tab is ignored.
     */
    public void SetTabTitle(int position, String title) {
        TabLayout.Tab tabLayoutTab = m_tabLayout.getTabAt(position);
        if(tabLayoutTab!= null){
            if(title != null){
                tabLayoutTab.setText(title);
            }
            else{
                tabLayoutTab.setText(GetTabTitle(position));
            }
        }
    }

    /**
     * Runs on every tab selection, so the groups tab title follows the selected group and drops it
     * when its profile has gone.
     */
    private void SetTabTitles() {
        for (int i = 0; i<m_tabLayout.getTabCount(); i++){
            SetTabTitle(i, GetTabTitle(i));
        }
    }

    /**
     * The filters item is visible only on the neighbors tab, and the refresh-lists item only on
     * the groups tab. It dereferences m_MainMenu, so onCreateOptionsMenu has to have run first.
     */
    private void ShowHideMainMenuItems(){
        if(m_TabPosition == MainActivity.TAB_NEIGHBORS){
            m_MainMenu.findItem(R.id.action_my_filters).setVisible(true);
        }
        else{
            m_MainMenu.findItem(R.id.action_my_filters).setVisible(false);
        }
        if(m_TabPosition == MainActivity.TAB_GROUPS){
            m_MainMenu.findItem(R.id.action_refresh_lists).setVisible(true);
        }
        else{
            m_MainMenu.findItem(R.id.action_refresh_lists).setVisible(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("KnowMe", "Start of onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        if(toolbar != null){
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
        TextView toolbarTitle = (TextView) findViewById(R.id.main_toolbar_title);
        if(toolbarTitle != null){
            // The title shows the app name followed by username@SrNo, both read from KnowMePrefs.
            toolbarTitle.setText(getResources().getString(R.string.knowme) + ": " +
                    KnowMePrefs.getUsername(MainActivity.this) +
                    "@" + KnowMePrefs.getSrNo(MainActivity.this));
        }

        // On API 22 and later, the stable and fullscreen layout flags let the content lay out
        // behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Set up the ViewPager with the sections adapter.
        m_ViewPager = (ViewPager) findViewById(R.id.container);
        if (m_ViewPager != null) {
            m_ViewPager.setAdapter(m_ListsAndChatsAdapter);

            // One-shot request to open the chats tab. It is cleared immediately, so a later
            // recreation restores the saved tab instead.
            if (m_bShowChatsTabOnResume){
                m_TabPosition = TAB_CHATS;
                m_bShowChatsTabOnResume = false;
            }
            // Restores the static tab position, which defaults to TAB_CHATS on the first launch.
            m_ViewPager.setCurrentItem(m_TabPosition);
        }

        m_FabFirst = (FloatingActionButton) findViewById(R.id.fab_status_update);
        m_FabSecond = (FloatingActionButton) findViewById(R.id.fab_refresh_list);

        if(m_FabFirst != null){
            // What the first button does depends on the tab. Neighbors opens the quick status
            // dialog and remembered opens the friend-by-id dialog. On the groups tab it asks to
            // confirm creating a group when the list is shown, and otherwise offers ways to add
            // members to the selected group.
            m_FabFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(m_TabPosition == TAB_NEIGHBORS){
                        ChangeStatus();
                    }
                    else if(m_TabPosition == TAB_REMEMBERED){
                        GetKnowMeIDAndStartBackgroundActivity(BACKGROUND_TASK_REMEMBER_USER_BY_ID);
                    }
                    else if(m_TabPosition == TAB_GROUPS){
                        if(m_GroupSrNoForGroupsTab == 0) {
                            KnowMeApp.showConfirmationDialog(MainActivity.this,
                                    getResources().getString(R.string.confirm_create_new_group),
                                    CREATE_NEW_GROUP);
                        }
                        else{
                            final CharSequence options[];
                            // Public groups get a third option for inviting other contacts. This
                            // reads the selected group's cached profile, which GetTabTitle keeps
                            // in place by clearing the selection when the profile is absent.
                            if(HubbleClient.getInstance().getGroupProfile(m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab).getIsPublic()){
                                options = new CharSequence[] {
                                        getResources().getString(R.string.add_member_using_knowme_address),
                                        getResources().getString(R.string.add_members_from_friendslist),
                                        getResources().getString(R.string.invite_other_contacts)};
                            }
                            else{
                                options = new CharSequence[] {
                                        getResources().getString(R.string.add_member_using_knowme_address),
                                        getResources().getString(R.string.add_members_from_friendslist)};
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The choice is matched by comparing its text with the same
                                    // string resources instead of by index, because the option
                                    // array has two or three entries depending on whether the
                                    // group is public.
                                    if (options[which].equals(getResources().getString(R.string.add_members_from_friendslist))) {
                                        StartSelectListItemActivity(SelectListItemsActivity.FRIENDS_LIST);
                                    }
                                    else if (options[which].equals(getResources().getString(R.string.add_member_using_knowme_address))) {
                                        GetKnowMeIDAndStartBackgroundActivity(BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS);
                                    }
                                    else if (options[which].equals(getResources().getString(R.string.invite_other_contacts))) {
                                        KnowMeApp.showConfirmationDialog(MainActivity.this,
                                                getResources().getString(R.string.confirm_public_group_invitation),
                                                SHARE_INVITATION_TO_JOIN_PUBLIC_GROUP);
                                    }
                                    else{
                                        Log.e("KnowMe", "Unknown menu option chosen in clickEditTextMembers");
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                }
            });
            ShowHideFabs();
        }

        if(m_FabSecond != null){
            // What the second button does depends on the tab. On groups it goes back to the list
            // when a group is selected, and otherwise asks for a public group address to join.
            // Remembered refreshes all lists, neighbors checks permission and location before
            // refreshing, and chats asks to confirm sharing an app invitation.
            m_FabSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_TabPosition == TAB_GROUPS) {
                        if(m_GroupSrNoForGroupsTab != 0){
                            m_GroupSrNoForGroupsTab = 0;
                            m_GroupCreatorSrNoForGroupsTab = 0;
                            m_ListsAndChatsAdapter.DisplayList(true);
                        }
                        else {
                            GetPublicGroupAddressAndStartBackgroundActivityToJoinTheGroup();
                        }
                    }
                    else if (m_TabPosition == TAB_REMEMBERED) {
                        StartBackgroundTask(BACKGROUND_TASK_GET_ALL_LISTS);
                    }
                    else if (m_TabPosition == TAB_NEIGHBORS) {
                        AskForLocationPermissionAndStartBackgroundTaskToGetLists();
                    }
                    else if (m_TabPosition == TAB_CHATS) {
                        KnowMeApp.showConfirmationDialog(MainActivity.this,
                                getResources().getString(R.string.confirm_share_invitation_to_join_knowme),
                                SHARE_INVITATION_TO_JOIN_KNOWME);
                    }
                }

            });
            ShowHideFabs();
        }

        m_tabLayout = (TabLayout) findViewById(R.id.tabs);
        if(m_tabLayout != null){
            // setupWithViewPager creates one tab per adapter page, so the titles can be set only
            // after this call.
            m_tabLayout.setupWithViewPager(m_ViewPager);
            SetTabTitles();

            // Selecting a tab stores its position first, because GetTabTitle,
            // ShowHideMainMenuItems, ShowHideFabs and DisplayList all read m_TabPosition.
            m_tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    m_TabPosition = tab.getPosition();
                    SetTabTitles();
                    ShowHideMainMenuItems();

                    if (m_FabSecond != null) {
                        ShowHideFabs();
                    }
                    if (m_ViewPager != null) {
                        m_ViewPager.setCurrentItem(m_TabPosition);
                    }
                    m_ListsAndChatsAdapter.DisplayList(true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        }

        // Checks whether the cached lists exist. The loop over groups stops at the first group
        // with no cached member list, so groupedNeighborsList ends null if any group lacks one.
        // With zero groups it also stays null, which the group count test below excuses.
        HubbleV4.NeighborsList neighborsList = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
        HubbleV4.NeighborsList friendedNeighborsList = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
        HubbleV4.GroupsList groupsList = HubbleClient.getInstance().getGroupsList();
        HubbleV4.NeighborsList groupedNeighborsList = null;
        if(groupsList != null){
            for (int i = 0; i < groupsList.getGroupprofileCount(); i++) {
                groupedNeighborsList = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, groupsList.getGroupprofile(i).getGroupSrNo(), groupsList.getGroupprofile(i).getCreatorSrNo());
                if(groupedNeighborsList == null){
                    break;
                }
            }
        }

        // Marker file that onPostExecute creates after a full list fetch. Without it a full fetch
        // runs even when every list is cached.
        String fileName = KnowMeApp.LOGS_DIR + File.separator + "gotlists";
        File gotListsFile = new File(fileName);

        // Any missing list, or the missing marker, starts a full fetch. For example, three groups
        // where the second has no cached members leaves groupedNeighborsList null and triggers the
        // fetch.
        if (neighborsList == null||
                friendedNeighborsList == null||
                groupsList == null||
                (groupsList.getGroupprofileCount() != 0 && groupedNeighborsList == null) ||
                !gotListsFile.exists())
        {
            StartBackgroundTask(BACKGROUND_TASK_GET_ALL_LISTS);
        }

        // Each new instance replaces the static handler, so live updates reach the newest
        // activity.
        neighborsListLiveRefresher = new NeighborsListHandler(this);
        // Content shared from other apps. From 1 to 10 shared URIs open the share dialog. More
        // than 10, for example 11 images, are deleted together with their temporary copies and an
        // error is shown. Shared text is offered only when there are no URIs.
        if(KnowMeApp.getSharedUris().size() != 0){
            if(KnowMeApp.getSharedUris().size() <= 10) {
                ProcessArrivedContents();
            }
            else {
                List<Uri> allUris = KnowMeApp.appendUris(KnowMeApp.getSharedUris(), KnowMeApp.getTempImageUris());
                KnowMeApp.deleteUriFiles(allUris, MainActivity.this);
                KnowMeApp.showError(MainActivity.this, getResources().getString(R.string.please_select_less_images), 0);
            }
        }
        else if(KnowMeApp.getSharedText().length() != 0){
            ProcessArrivedContents();
        }
        Log.i("KnowMe", "End of onCreate ");
    }

    @Override
    protected  void ProcessUrisAndSendImageBitmapsInBackground(){
        KnowMeApp.clearSharedData();
        KnowMeApp.addSharedImage(m_UrisOfFilesToSend[0], this);
        StartSelectListItemActivity(SelectListItemsActivity.CONVERSATIONS_LIST);
    }

    /**
     * The static ListType is set before the launch and also used as the request code, so
     * onActivityResult can tell which picker has returned.
     */
    void StartSelectListItemActivity(int listType){
        Intent intent = new Intent(MainActivity.this, SelectListItemsActivity.class);
        SelectListItemsActivity.ListType = listType;
        startActivityForResult(intent, SelectListItemsActivity.ListType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        switch (requestCode){
            case SelectListItemsActivity.FRIENDS_LIST: {
                StartBackgroundTaskToAddSelectedMembersToGroup();
                break;
            }
            case SelectListItemsActivity.CONVERSATIONS_LIST: {
                StartBackgroundTaskToShareIncomingContentsWithSelectedConversations();
                break;
            }
            default:{
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    /**
     * Offers two destinations for shared content. Choosing an option keeps the shared data for the
     * next step. Cancelling the dialog deletes the shared and temporary files and clears the
     * shared data.
     */
    void ProcessArrivedContents() {
        final CharSequence options[] = new CharSequence[] {
                getResources().getString(R.string.share_in_conversation),
                getResources().getString(R.string.share_on_my_wall)};

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals(getResources().getString(R.string.share_in_conversation))) {
                    if(KnowMeApp.getSharedUris().size() == 1){
                        // A single shared URI is offered for cropping first. Only when performCrop
                        // returns false does the picker open here.
                        if(!performCrop(KnowMeApp.getSharedUris().get(0)))
                            StartSelectListItemActivity(SelectListItemsActivity.CONVERSATIONS_LIST);
                    }
                    else{
                        StartSelectListItemActivity(SelectListItemsActivity.CONVERSATIONS_LIST);
                    }
                }
                else if (options[which].equals(getResources().getString(R.string.share_on_my_wall))) {
                    StartWallpostsActivityForMyPosts();
                }
                else{
                    Log.e("KnowMe", "Unknown menu option chosen in handling shared content");
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                List<Uri> allUris = KnowMeApp.appendUris(KnowMeApp.getSharedUris(), KnowMeApp.getTempImageUris());
                KnowMeApp.deleteUriFiles(allUris, MainActivity.this);
                KnowMeApp.clearSharedData();
            }
        });
        builder.show();
    }

    void ShowChatsTab(){
        m_ViewPager.setCurrentItem(TAB_CHATS);
    }

    /**
     * Selects the group and switches to the groups tab. If the group is marked for refresh, its
     * members are fetched in the background and onPostExecute redraws. Otherwise the cached list
     * is drawn at once.
     */
    void ShowGroupMembers(long GroupSrNo, long GroupCreatorSrNo, boolean bAllowCannedAnim){
        m_GroupSrNoForGroupsTab = GroupSrNo;
        m_GroupCreatorSrNoForGroupsTab = GroupCreatorSrNo;

        m_ViewPager.setCurrentItem(TAB_GROUPS);
        m_TabPosition = TAB_GROUPS;
        if(HubbleClient.getInstance().isGroupMarkedForRefresh(m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab )){
            StartBackgroundTask(BACKGROUND_TASK_GET_GROUP_MEMBERS_LIST);
        }
        else{
            m_ListsAndChatsAdapter.DisplayList(bAllowCannedAnim);
        }
    }

    /**
     * Sets the button icons and visibility for the current tab, and returns early if either button
     * is missing. On the groups tab the add button shows on the list and for admins of the
     * selected group, and the second button shows join on the list and back inside a group. The
     * chats tab hides add and also clears notifications and the badge.
     */
    void ShowHideFabs(){
        if(m_FabFirst == null || m_FabSecond == null){
            return;
        }
        if(m_TabPosition == TAB_GROUPS){
            m_FabFirst.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_add_white_48dp));
            if(m_GroupSrNoForGroupsTab == 0 || HubbleClient.getInstance().isGroupAdmin(m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab)){
                m_FabFirst.show();
            }
            else{
                m_FabFirst.hide();
            }
            if(m_GroupSrNoForGroupsTab == 0){
                m_FabSecond.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_group_add_white_48dp));
            }
            else {
                m_FabSecond.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_48dp));
            }
            m_FabSecond.show();
        }
        else if (m_TabPosition == TAB_NEIGHBORS){
            m_FabFirst.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_short_text_white_48dp));
            m_FabFirst.show();
            m_FabSecond.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sync_white_48dp));
            m_FabSecond.show();
        }
        else if (m_TabPosition == TAB_REMEMBERED){
            m_FabFirst.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_add_white_48dp));
            m_FabFirst.show();
            m_FabSecond.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sync_white_48dp));
            m_FabSecond.show();
        }
        else if (m_TabPosition == TAB_CHATS){
            m_FabFirst.hide();
            m_FabSecond.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_white_48dp));
            m_FabSecond.show();

            KnowMeApp.cancelNotifications(this);
            KnowMeApp.updateBadge(this, true);
        }
    }

    void AskForLocationPermissionAndStartBackgroundTaskToGetLists(){
        // Without fine location permission an explanation dialog is shown. Yes requests the
        // permission with request code 103, which onRequestPermissionsResult handles, and No does
        // nothing.
        boolean bHasPermission = (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (!bHasPermission) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getResources().getString(R.string.location_permission_message_title))
                    .setMessage(getResources().getString(R.string.location_permission_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    103);
                        }})
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }}).show();
        }
        else {
            CheckIfLocationHasTurnedOnAndStartBackgroundTaskToGetAllLists();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 103 is handled. A grant continues the same flow as an already granted
        // permission, and a denial does nothing.
        switch (requestCode) {
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    CheckIfLocationHasTurnedOnAndStartBackgroundTaskToGetAllLists();
                }
            }
        }
    }

    @Override
    public void DoTimerActivity(){
        if(m_bIsListUpdated){
            m_ListsAndChatsAdapter.DisplayList(false);
        }
        m_bIsListUpdated = false;
    }

    void CheckIfLocationHasTurnedOnAndStartBackgroundTaskToGetAllLists(){
        // A null location here shows the location settings prompt instead of fetching. The fetch
        // itself asks LocationTracker again with getCurrentLocation(true).
        Location currentLocation = LocationTracker.getInstance(this).getCurrentLocation(false);
        if (currentLocation == null) {
            KnowMeApp.showLocationSettingsPrompt(this);
        }
        else{
            StartBackgroundTask(BACKGROUND_TASK_GET_ALL_LISTS);
        }
    }

    /**
     * Every task goes through this method. It clears the previous result and stores the code
     * before the WaitingTask runs, so doInBackground and onPostExecute act on this task.
     */
    void StartBackgroundTask(int BackgroundActivityCode){
        m_Message = null;
        m_Error = null;
        m_BackgroundActivityCode = BackgroundActivityCode;
        WaitingTask waitingTask = new WaitingTask(this);
        waitingTask.execute();
    }

    /**
     * Asks for a username and a SrNo. The same input builds both m_UserEnteredKnowMeAddress and
     * the add-members payload for the selected group, so either task code finds its data. An empty
     * field just closes the dialog. An address already in the friended list, or in the selected
     * group's cached member list, shows member_already_exists instead of starting the task.
     */
    void GetKnowMeIDAndStartBackgroundActivity(final int activityCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only these two codes set a title; any other code leaves the dialog untitled.
        if(activityCode == BACKGROUND_TASK_REMEMBER_USER_BY_ID){
            builder.setTitle(getResources().getString(R.string.friend_by_id));
        }
        else if (activityCode == BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS){
            builder.setTitle(getResources().getString(R.string.add_to_group_by_id));
        }
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View content = inflater.inflate(R.layout.get_knowmeid_from_user, (ViewGroup)findViewById(android.R.id.content),false);

        final EditText usernameInput = (EditText) content.findViewById(R.id.input_knowmeusername);
        final EditText srnoInput = (EditText) content.findViewById(R.id.input_knowmesrno);

        builder.setView(content);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            if(usernameInput != null && srnoInput != null) {
                String username = usernameInput.getText().toString();
                String srnoString = srnoInput.getText().toString();

                if (username.length() != 0 && srnoString.length() != 0) {
                    long SrNo;
                    try {
                        // For example, "42" parses to 42, while "12a" throws and shows
                        // invalid_srno without starting anything.
                        SrNo = Long.parseLong(srnoString);
                    } catch (NumberFormatException nfe) {
                        KnowMeApp.showToastOnUiThread(MainActivity.this, getResources().getString(R.string.invalid_srno), Toast.LENGTH_SHORT);
                        dialog.dismiss();
                        return;
                    }
                    HubbleV4.KnowMeAddress.Builder userEnteredKnowMeAddressBuilder;
                    userEnteredKnowMeAddressBuilder = HubbleV4.KnowMeAddress.newBuilder()
                            .setSrNo(SrNo)
                            .setUsername(username);
                    m_UserEnteredKnowMeAddress = userEnteredKnowMeAddressBuilder.build();

                    HubbleV4.AddMembersToGroup.Builder knownMeMembersBuilder;
                    knownMeMembersBuilder = HubbleV4.AddMembersToGroup.newBuilder()
                            .setGroupSrNo(m_GroupSrNoForGroupsTab)
                            .setGroupCreatorSrNo(m_GroupCreatorSrNoForGroupsTab)
                            .addKnowmeaddresses(userEnteredKnowMeAddressBuilder);
                    m_KnowMeMembersTobeAddedToGroup = knownMeMembersBuilder.build();

                    // Codes other than the two handled below skip the existence check and always
                    // start.
                    boolean bEntityAlreadyExists = true;
                    switch (activityCode){
                        case BACKGROUND_TASK_REMEMBER_USER_BY_ID:{
                            bEntityAlreadyExists = HubbleClient.getInstance().hasMiniProfileInList(SrNo, HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab);
                            break;
                        }
                        case BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS:{
                            bEntityAlreadyExists = HubbleClient.getInstance().hasMiniProfileInList(SrNo, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab);
                            break;
                        }
                        default:{
                            bEntityAlreadyExists = false;
                            break;
                        }
                    }
                    if(!bEntityAlreadyExists){
                        StartBackgroundTask(activityCode);
                    }
                    else{
                        KnowMeApp.showToastOnUiThread(MainActivity.this, getResources().getString(R.string.member_already_exists), Toast.LENGTH_SHORT);
                    }
                }
                dialog.dismiss();
            }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
     }

    /**
     * Joins a public group by its group SrNo and creator SrNo. The payload names that group with
     * the user's own address as its only member, and it reuses the add-members task.
     * AddKnowMeAddressesAsGroupMembers recognizes a join because the group has no cached profile,
     * which is also why an already cached group counts as joined here.
     */
    void GetPublicGroupAddressAndStartBackgroundActivityToJoinTheGroup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.join_group_using_group_address));

        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View content = inflater.inflate(R.layout.get_public_group_address_from_user, (ViewGroup)findViewById(android.R.id.content),false);

        final EditText groupSrnoInput = (EditText) content.findViewById(R.id.input_groupsrno);
        final EditText groupCreatorSrnoInput = (EditText) content.findViewById(R.id.input_groupcreatorsrno);

        builder.setView(content);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(groupSrnoInput != null && groupCreatorSrnoInput != null) {
                    String groupSrnoString = groupSrnoInput.getText().toString();
                    String groupCreatorSrnoString = groupCreatorSrnoInput.getText().toString();

                    // Both numbers are required. A value that does not parse shows
                    // invalid_groupsrno.
                    if (groupSrnoString.length() != 0 && groupCreatorSrnoString.length() != 0) {
                        long groupSrNo, groupCreatorSrNo;
                        try {
                            groupSrNo = Long.parseLong(groupSrnoString);
                            groupCreatorSrNo = Long.parseLong(groupCreatorSrnoString);
                        } catch (NumberFormatException nfe) {
                            KnowMeApp.showToastOnUiThread(MainActivity.this, getResources().getString(R.string.invalid_groupsrno), Toast.LENGTH_SHORT);
                            dialog.dismiss();
                            return;
                        }

                        HubbleV4.AddMembersToGroup.Builder knownMeMembersBuilder;
                        knownMeMembersBuilder = HubbleV4.AddMembersToGroup.newBuilder()
                                .setGroupSrNo(groupSrNo)
                                .setGroupCreatorSrNo(groupCreatorSrNo)
                                .addKnowmeaddresses(HubbleV4.KnowMeAddress.newBuilder()
                                                .setSrNo(KnowMePrefs.getSrNo(MainActivity.this))
                                                .setUsername(KnowMePrefs.getUsername(MainActivity.this)));
                        m_KnowMeMembersTobeAddedToGroup = knownMeMembersBuilder.build();

                        boolean bGroupAlreadyJoined = HubbleClient.getInstance().getGroupProfile(groupSrNo, groupCreatorSrNo) != null;
                        if(!bGroupAlreadyJoined){
                            StartBackgroundTask(BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS);
                        }
                        else{
                            KnowMeApp.showToastOnUiThread(MainActivity.this, getResources().getString(R.string.group_already_joined), Toast.LENGTH_SHORT);
                        }
                    }
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Quick status dialog, prefilled with the saved Status when that is not empty. OK stores the
     * text, which may be empty, in m_QuickStatus and starts the update. The saved Status changes
     * only after the server reports success.
     */
    void ChangeStatus(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.quick_status_update));

        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View content = inflater.inflate(R.layout.update_status, (ViewGroup)findViewById(android.R.id.content),false);

        final EditText statusInput = (EditText) content.findViewById(R.id.quick_editstatus);

        String status = KnowMePrefs.getString(MainActivity.this, "Status");
        if(status.length() != 0){
            statusInput.setText(status);
        }
        builder.setView(content);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(statusInput != null) {
                    m_QuickStatus = statusInput.getText().toString();
                    StartBackgroundTask(BACKGROUND_TASK_QUICK_STATUS_UPDATE);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(m_bActivityWentBack){
            boolean bRefreshList = true;
            if(m_bLeaveSelectedGroupOnResume){
                m_bLeaveSelectedGroupOnResume = false;
                StartBackgroundTask(BACKGROUND_TASK_LEAVE_GROUP);
                bRefreshList = false;
            }
            // The chats tab is visible, so its notifications and the badge are cleared.
            if(m_TabPosition == TAB_CHATS) {
                KnowMeApp.cancelNotifications(this);
                KnowMeApp.updateBadge(this, true);
            }
            if(m_GroupSrNoForGroupsTabAfterSaveGroupProfile != 0){
                ShowGroupMembers(m_GroupSrNoForGroupsTabAfterSaveGroupProfile, m_GroupCreatorSrNoForGroupsTabAfterSaveGroupProfile, true);
                m_GroupSrNoForGroupsTabAfterSaveGroupProfile = 0;
                m_GroupCreatorSrNoForGroupsTabAfterSaveGroupProfile = 0;
                bRefreshList = false;
            }

            m_bActivityWentBack = false;
            if(bRefreshList) {
                m_ListsAndChatsAdapter.DisplayList(true);
            }

            // A standing HubbleClient error that matches the expired-client text asks to upgrade,
            // and one that matches the banned text is shown as an error.
            if(HubbleClient.getInstance().getErrorMessage() != null && HubbleClient.getInstance().getErrorMessage().equals(getResources().getString(R.string.client_version_has_expired))){
                KnowMeApp.showConfirmationDialog(MainActivity.this, getResources().getString(R.string.client_version_has_expired), TASK_UPGRADE_PRODUCT);
            }
            else if(HubbleClient.getInstance().getErrorMessage() != null && HubbleClient.getInstance().getErrorMessage().equals(getResources().getString(R.string.user_banned_on_knowme))){
                KnowMeApp.showError(MainActivity.this, getResources().getString(R.string.user_banned_on_knowme), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * No pending conversations means the picker produced no selection. In that case the shared and
     * temporary files are deleted and the shared data and pending items are cleared. Otherwise the
     * send task takes both the shared data and the pending items itself.
     */
    void StartBackgroundTaskToShareIncomingContentsWithSelectedConversations(){
        if(KnowMeApp.getPendingItems() == null || KnowMeApp.getPendingItems().size() == 0){
            List<Uri> allUris = KnowMeApp.appendUris(KnowMeApp.getSharedUris(), KnowMeApp.getTempImageUris());
            KnowMeApp.deleteUriFiles(allUris, MainActivity.this);
            KnowMeApp.clearSharedData();
            KnowMeApp.setPendingItems(null);
        }
        else{
            StartBackgroundTask(BACKGROUND_TASK_SEND_INCOMING_CONTENTS_TO_SELECTED_CONVERSATIONS);
        }
    }

    /**
     * Builds the add-members payload for the selected group from the picked items, skipping those
     * already in its cached member list, and clears the pending items. It returns true only when a
     * task was started. For example, 3 picked with 1 already a member sends 2 and shows
     * some_members_already_exist; 2 picked and both already members sends nothing, shows
     * members_already_exist and returns false.
     */
    boolean StartBackgroundTaskToAddSelectedMembersToGroup(){
        boolean membersProcessed = false;
        List<ProfileItem> selectedItems = KnowMeApp.getPendingItems();
        if (selectedItems != null && selectedItems.size() != 0) {
            membersProcessed = true;
            m_KnowMeMembersTobeAddedToGroup = HubbleV4.AddMembersToGroup.newBuilder()
                    .setGroupSrNo(m_GroupSrNoForGroupsTab)
                    .setGroupCreatorSrNo(m_GroupCreatorSrNoForGroupsTab)
                    .build();
            boolean bSomeSelectedMembersAlreadyExist = false;
            for (int i = 0; i < selectedItems.size(); i++) {
                long selectedMemberSrNo = selectedItems.get(i).getSrNo();
                String selectedMemberUsername = selectedItems.get(i).getName();

                boolean bNeighborAlreadyExists = HubbleClient.getInstance().hasMiniProfileInList(selectedMemberSrNo,
                        HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab);
                if(!bNeighborAlreadyExists) {
                    // Protobuf messages are immutable, so each new address is added by rebuilding
                    // through toBuilder.
                    m_KnowMeMembersTobeAddedToGroup = m_KnowMeMembersTobeAddedToGroup.toBuilder()
                            .addKnowmeaddresses(HubbleV4.KnowMeAddress.newBuilder()
                                            .setSrNo(selectedMemberSrNo)
                                            .setUsername(selectedMemberUsername)).build();
                } else {
                    bSomeSelectedMembersAlreadyExist = true;
                }
            }
            KnowMeApp.setPendingItems(null);
            if(m_KnowMeMembersTobeAddedToGroup.getKnowmeaddressesCount() != 0) {
                StartBackgroundTask(BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS);
            }
            else{
                membersProcessed = false;
            }

            if (bSomeSelectedMembersAlreadyExist){
                KnowMeApp.showToastOnUiThread(this,
                        (selectedItems.size() == 1 ? getResources().getString(R.string.member_already_exists) :
                                (m_KnowMeMembersTobeAddedToGroup.getKnowmeaddressesCount()==0 ? getResources().getString(R.string.members_already_exist) :
                                getResources().getString(R.string.some_members_already_exist))),
                        Toast.LENGTH_SHORT);
            }
        }
        return membersProcessed;
    }

    @Override
    protected void onPause(){
        super.onPause();
        m_bActivityWentBack = true;
    }

    public static boolean IsActivityInForeground(){
        return !m_bActivityWentBack;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onPreExecute(){
    }

    @Override
    public void doInBackground(){
        switch (m_BackgroundActivityCode) {
            // Fetches groups first, because GetAllGroupsMembersList reads the groups list. Each
            // later fetch runs only when there is no error or the error is location_error, so a
            // failed location still lets blocked, remembered and member lists load. The chatting
            // list is prepared whatever the outcome.
            case BACKGROUND_TASK_GET_ALL_LISTS: {
                GetGroupsList();
                if (m_Error == null) {
                    GetOrdinaryNeighborsList();
                    if (m_Error == null || m_Error.equals(getResources().getString(R.string.location_error))) {
                        GetBlockedNeighborsList();
                        if (m_Error == null || m_Error.equals(getResources().getString(R.string.location_error))) {
                            GetRememberedNeighborsList();
                            if (m_Error == null || m_Error.equals(getResources().getString(R.string.location_error))) {
                                GetAllGroupsMembersList();
                            }
                        }
                    }
                }
                // Any error, including location_error, wipes the cached lists so the next onCreate
                // fetches again. The grouped lists are cleared before the groups list, because the
                // groups list supplies their keys.
                if(m_Error != null){
                    HubbleClient.getInstance().setNeighborsList(HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, null, 0, 0);
                    HubbleClient.getInstance().setNeighborsList(HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, null, 0, 0);
                    HubbleClient.getInstance().setNeighborsList(HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, null, 0, 0);
                    HubbleV4.GroupsList groupsList = HubbleClient.getInstance().getGroupsList();
                    if(groupsList != null){
                        for (int i = 0; i < groupsList.getGroupprofileCount(); i++) {
                            HubbleClient.getInstance().setNeighborsList(HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, null, groupsList.getGroupprofile(i).getGroupSrNo(), groupsList.getGroupprofile(i).getCreatorSrNo());
                        }
                    }
                    HubbleClient.getInstance().setGroupsList(null);
                }
                GetChattingNeighborsList();
                break;
            }
            case BACKGROUND_TASK_REMEMBER_USER_BY_ID: {
                // Uses the address that the friend-by-id dialog stored.
                RememberUserByID(m_UserEnteredKnowMeAddress.getUsername(), m_UserEnteredKnowMeAddress.getSrNo());
                break;
            }
            case BACKGROUND_TASK_REMEMBER_NEIGHBOR: {
                RememberForgetSelectedMiniprofile(true);
                break;
            }
            case BACKGROUND_TASK_FORGET_NEIGHBOR: {
                RememberForgetSelectedMiniprofile(false);
                break;
            }
            case BACKGROUND_TASK_BLOCK_NEIGHBOR: {
                BlockUnblockSelectedMiniprofile(true);
                break;
            }
            case BACKGROUND_TASK_UNBLOCK_NEIGHBOR: {
                BlockUnblockSelectedMiniprofile(false);
                break;
            }
            case BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS: {
                AddKnowMeAddressesAsGroupMembers();
                break;
            }
            case BACKGROUND_TASK_REMOVE_FROM_GROUP:{
                // The member removed or made admin is KnowMeApp's current mini profile.
                RemoveMemberFromGroup(KnowMeApp.getCurrentMiniProfile().getSrNo());
                break;
            }
            case BACKGROUND_TASK_LEAVE_GROUP:{
                // Leaving is a removal of the user's own SrNo, which RemoveMemberFromGroup detects
                // by comparing against the preferences.
                RemoveMemberFromGroup(KnowMePrefs.getSrNo(this));
                break;
            }
            case BACKGROUND_TASK_MAKE_GROUP_ADMIN: {
                MakeGroupAdmin(KnowMeApp.getCurrentMiniProfile().getSrNo());
                break;
            }
            case BACKGROUND_TASK_DELETE_NEIGHBOR_CHAT:{
                DeleteChatWithSelectedBuddy();
                break;
            }
            case BACKGROUND_TASK_GET_REMEMBERED_NEIGHBORS_LIST: {
                GetRememberedNeighborsList();
                break;
            }
            case BACKGROUND_TASK_GET_BLOCKED_NEIGHBORS_LIST: {
                GetBlockedNeighborsList();
                break;
            }
            case BACKGROUND_TASK_GET_GROUP_MEMBERS_LIST: {
                GetGroupMembersList(m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab);
                break;
            }
            case BACKGROUND_TASK_QUICK_STATUS_UPDATE: {
                QuickStatusUpdate();
                break;
            }
            case BACKGROUND_TASK_SEND_INCOMING_CONTENTS_TO_SELECTED_CONVERSATIONS: {
                // Shared images are set as files to send, and the shared data and pending items
                // are cleared before sending. Images go to each conversation in order and stop at
                // the first error. The success text is singular for one file and plural otherwise.
                // The URIs and temporary copies are deleted whether or not sending succeeded.
                if (KnowMeApp.getSharedUris().size() != 0){
                    SetUrisOfFilesToSend(KnowMeApp.getSharedUris(),true);
                    KnowMeApp.clearSharedData();
                    m_SelectedConversations = KnowMeApp.getPendingItems();
                    KnowMeApp.setPendingItems(null);
                    for (ProfileItem i : m_SelectedConversations) {
                        // Conversations are looked up by SrNo plus creator SrNo, with 0 as the
                        // creator for a person.
                        HubbleV4.MiniProfile receiver = ChattersListManager.getInstance().getMiniProfile(i.getSrNo(), i.getGroupProfile() != null ? i.getGroupProfile().getCreatorSrNo() : 0);
                        m_Error = ProcessAndSendImages(receiver);
                        if(m_Error != null){
                            break;
                        }
                    }
                    if(m_Error == null) {
                        m_Message = getResources().getString(GetUriCountOfFilesToSend() == 1? R.string.image_shared_success : R.string.images_shared_success);
                    }
                    List<Uri> allUris = KnowMeApp.appendUris(new ArrayList<Uri>(Arrays.asList(m_UrisOfFilesToSend)), KnowMeApp.getTempImageUris());
                    KnowMeApp.deleteUriFiles(allUris, this);
                }
                else if(KnowMeApp.getSharedText().length() != 0) {
                    String messageToSend = KnowMeApp.getSharedText();
                    KnowMeApp.clearSharedData();
                    m_SelectedConversations = KnowMeApp.getPendingItems();
                    KnowMeApp.setPendingItems(null);
                    for (ProfileItem i : m_SelectedConversations) {
                        HubbleV4.MiniProfile receiver = ChattersListManager.getInstance().getMiniProfile(i.getSrNo(), i.getGroupProfile() != null ? i.getGroupProfile().getCreatorSrNo() : 0);
                        m_Error = SendMessageAndUpdateChatActivity(messageToSend, null, HubbleV4.Message.Type.ORDINARY_TEXT, receiver);
                        if (m_Error != null) {
                            break;
                        }
                    }
                    if (m_Error == null) {
                        m_Message = getResources().getString(R.string.text_shared_success);
                    }
                }
                break;
            }
            default: {
                Log.e("KnowMe", "Background activity started with UNKNOWN code: " + m_BackgroundActivityCode);
                break;
            }
        }
    }

    /**
     * NeighborRequest performs the block or unblock for the current mini profile, and its result
     * texts become this task's result.
     */
    private void BlockUnblockSelectedMiniprofile(boolean bBlock){
        NeighborRequest neighborActionHelper = new NeighborRequest(this, KnowMeApp.getCurrentMiniProfile());
        neighborActionHelper.blockOrUnblock(bBlock);
        m_Error = neighborActionHelper.getErrorMessage();
        m_Message = neighborActionHelper.getSuccessMessage();
    }

    /**
     * Clears the chat of the current mini profile when there is one, and otherwise the chat of the
     * current group, keyed by group SrNo and creator SrNo. The chatting list is then prepared
     * again.
     */
    private void DeleteChatWithSelectedBuddy(){
        long srNo;
        long GroupCreatorSrNo = 0;
        if(KnowMeApp.getCurrentMiniProfile() != null){
            srNo = KnowMeApp.getCurrentMiniProfile().getSrNo();
        }
        else{
            srNo = KnowMeApp.getCurrentGroupProfile().getGroupSrNo();
            GroupCreatorSrNo = KnowMeApp.getCurrentGroupProfile().getCreatorSrNo();
        }
        ChattersListManager.getInstance().clearChatHistory(srNo, GroupCreatorSrNo);
        GetChattingNeighborsList();
    }

    private void RememberForgetSelectedMiniprofile(boolean bRemember){
        NeighborRequest neighborActionHelper = new NeighborRequest(this, KnowMeApp.getCurrentMiniProfile());
        neighborActionHelper.rememberOrForget(bRemember);
        m_Error = neighborActionHelper.getErrorMessage();
        m_Message = neighborActionHelper.getSuccessMessage();
    }

    private void RememberUserByID(String username, long SrNo) {
        NeighborRequest neighborActionHelper = new NeighborRequest(this, username, SrNo);
        neighborActionHelper.rememberOrForget(true);
        m_Error = neighborActionHelper.getErrorMessage();
        m_Message = neighborActionHelper.getSuccessMessage();
    }

    /**
     * Same request-and-wait pattern as the other group calls. HubbleClient's error and last result
     * are cleared, the request is sent, and the loop polls up to 186 times with 167 ms sleeps,
     * about 31 seconds. It stops on an error or on a result whose request code, added admin SrNo
     * and group SrNo match.
     */
    private void MakeGroupAdmin(long MemberSrNo){
        // Create request
        HubbleV4.AddAdminToGroup.Builder makeGroupAdminBuilder = HubbleV4.AddAdminToGroup.newBuilder()
                .setGroupSrNo(m_GroupSrNoForGroupsTab)
                .setGroupCreatorSrNo(m_GroupCreatorSrNoForGroupsTab)
                .setMemberSrNo(MemberSrNo);

        HubbleV4.HubbleRequest addSpecificAdminRequest = HubbleV4.HubbleRequest.newBuilder()
                .setAddadmintogroup(makeGroupAdminBuilder)
                .build();

        // Cleared before sending so a result or error left over from an earlier request is not
        // taken as this reply.
        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(addSpecificAdminRequest);

        HubbleV4.Result result = null;
        String errorMessage = null;
        for (int i = 0; i < 186; i++) {
            result = HubbleClient.getInstance().getLastResult();
            errorMessage = HubbleClient.getInstance().getErrorMessage();
            if(errorMessage != null){
                break;
            }
            else if(result != null && result.getRequestCode() == HubbleV4.HubbleRequest.ADDADMINTOGROUP_FIELD_NUMBER &&result.getAddedAdminSrNo() == MemberSrNo && result.getGroupSrNo() == m_GroupSrNoForGroupsTab){
                break;
            }
            // Reset on each miss, so when the loop runs out result is null and the timeout branch
            // below is taken.
            result = null;
            KnowMeApp.sleepQuietly(167);
        }

        // An error cancels the request and becomes m_Error. SUCCESS sets the success text, while
        // NOCHANGE and FAIL set error texts.
        if(errorMessage != null){
            HubbleRequestSender.getInstance().cancelRequest(addSpecificAdminRequest);
            m_Error = errorMessage;
        }
        else if (result != null) {
            if (result.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                m_Message = getResources().getString(R.string.addadmin_success);
                // The cached member entry is marked as admin only when the member is in the
                // group's cached list.
                HubbleV4.MiniProfile miniProfile = HubbleClient.getInstance().getMiniProfileFromList(result.getAddedAdminSrNo(), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, result.getGroupSrNo(), result.getGroupCreatorSrNo());
                if(miniProfile != null){
                    HubbleV4.MiniProfile.Builder miniProfileBuilder = miniProfile.toBuilder();
                    miniProfileBuilder.setIsGroupAdmin(true);
                    HubbleClient.getInstance().addOrUpdateMiniProfile(miniProfileBuilder.build(), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, result.getGroupSrNo(), result.getGroupCreatorSrNo());
                }
            } else if (result.getStatus() == HubbleV4.Result.Type.NOCHANGE) {
                m_Error = getResources().getString(R.string.addadmin_nochange);
            } else if (result.getStatus() == HubbleV4.Result.Type.FAIL) {
                m_Error = getResources().getString(R.string.addadmin_fail);
            }
        }
        else {
            HubbleRequestSender.getInstance().cancelRequest(addSpecificAdminRequest);
            Log.e("KnowMe", "Timed out in RemoveMemberFromGroup");
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }

    private void RemoveMemberFromGroup(long MemberSrNo){
        // When leaving, or when the groups tab shows the list (keys are zero), the group comes from
        // KnowMeApp.getCurrentGroupProfile, or is zero if there is none. The tab's keys can still
        // name a group whose members were looked at earlier.
        boolean bLeavingGroup = MemberSrNo == KnowMePrefs.getSrNo(this);
        // For example, tab key (0, 0) with current group (7, 3) sends the request for group (7,
        // 3). Leaving with tab key (4, 2) also uses the current group.
        long GroupSrNo = (m_GroupSrNoForGroupsTab == 0 || bLeavingGroup) ? (KnowMeApp.getCurrentGroupProfile() == null ? 0 : KnowMeApp.getCurrentGroupProfile().getGroupSrNo()) : m_GroupSrNoForGroupsTab;
        long GroupCreatorSrNo = (m_GroupCreatorSrNoForGroupsTab == 0 || bLeavingGroup) ? (KnowMeApp.getCurrentGroupProfile() == null ? 0 : KnowMeApp.getCurrentGroupProfile().getCreatorSrNo()) : m_GroupCreatorSrNoForGroupsTab;
        // Create request
        HubbleV4.RemoveMemberFromGroup.Builder removeFromGroupBuilder = HubbleV4.RemoveMemberFromGroup.newBuilder()
                .setGroupSrNo(GroupSrNo)
                .setGroupCreatorSrNo(GroupCreatorSrNo)
                .setMemberSrNo(MemberSrNo);

        HubbleV4.HubbleRequest removeFromGroupRequest = HubbleV4.HubbleRequest.newBuilder()
                .setRemovememberfromgroup(removeFromGroupBuilder)
                .build();

        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(removeFromGroupRequest);

        HubbleV4.Result result = null;
        String errorMessage = null;
        for (int i = 0; i < 186; i++) {
            result = HubbleClient.getInstance().getLastResult();
            errorMessage = HubbleClient.getInstance().getErrorMessage();
            if(errorMessage != null){
                break;
            }
            else if(result != null && result.getRequestCode() == HubbleV4.HubbleRequest.REMOVEMEMBERFROMGROUP_FIELD_NUMBER &&result.getRemovedSrNo() == MemberSrNo && result.getGroupSrNo() == GroupSrNo && result.getGroupCreatorSrNo() == GroupCreatorSrNo){
                break;
            }
            result = null;
            KnowMeApp.sleepQuietly(167);
        }

        if(errorMessage != null){
            HubbleRequestSender.getInstance().cancelRequest(removeFromGroupRequest);
            m_Error = errorMessage;
        }
        else if (result != null) {
            boolean bLeaving = (MemberSrNo == KnowMePrefs.getSrNo(this));
            // NOCHANGE updates the cache like SUCCESS, removing the member from the cached member
            // list, but its text goes to m_Error so it is shown as an error.
            if (result.getStatus() == HubbleV4.Result.Type.SUCCESS || result.getStatus() == HubbleV4.Result.Type.NOCHANGE){
                if (result.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                    m_Message = bLeaving ? getResources().getString(R.string.leave_success) : getResources().getString(R.string.remove_success);
                } else if (result.getStatus() == HubbleV4.Result.Type.NOCHANGE) {
                    m_Error = bLeaving ? getResources().getString(R.string.leave_nochange) : getResources().getString(R.string.remove_nochange);
                }
                // For BACKGROUND_TASK_REMOVE_FROM_GROUP the current mini profile's SrNo is the
                // same member that doInBackground passed in.
                HubbleClient.getInstance().removeFromNeighborsListBySrNo(bLeaving ? KnowMePrefs.getSrNo(this) : KnowMeApp.getCurrentMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, GroupSrNo, GroupCreatorSrNo);
                if(bLeaving){
                    // A successful leave also drops the group from the cache.
                    HubbleClient.getInstance().removeGroup(KnowMeApp.getCurrentGroupProfile());
                }
            }
            else if (result.getStatus() == HubbleV4.Result.Type.FAIL) {
                m_Error = bLeaving ? getResources().getString(R.string.leave_fail) : getResources().getString(R.string.remove_fail);
                if (bLeaving) {
                    // When a leave fails, this counts the admins in the cached member list other
                    // than the user. With none, leave_fail_admin is chosen. For example, a list of
                    // the user as admin and two non-admins gives 0.
                    int adminsCount = 0;
                    HubbleV4.NeighborsList groupList = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, GroupSrNo, GroupCreatorSrNo);
                    if(groupList != null){
                        for (int i = 0; i < groupList.getMiniprofileCount(); i++) {
                            if(groupList.getMiniprofile(i).getSrNo() != KnowMePrefs.getSrNo(this) &&
                                    groupList.getMiniprofile(i).getIsGroupAdmin()){
                                adminsCount++;
                            }
                        }
                    }
                    m_Error = adminsCount == 0 ? getResources().getString(R.string.leave_fail_admin) : getResources().getString(R.string.leave_fail);
                }
            }
            // Only a successful removal lowers the cached member count by one. A leave has already
            // removed the group.
            if(!bLeaving && result.getStatus() == HubbleV4.Result.Type.SUCCESS){
                HubbleV4.GroupProfile groupProfile = HubbleClient.getInstance().getGroupProfile(result.getGroupSrNo(), result.getGroupCreatorSrNo());
                if(groupProfile != null){
                    HubbleV4.GroupProfile.Builder groupProfileBuilder = groupProfile.toBuilder();
                    groupProfileBuilder.setMembersCount(groupProfile.getMembersCount() - 1);
                    HubbleClient.getInstance().addOrUpdateGroup(groupProfileBuilder.build());
                }
            }
        }
        else {
            HubbleRequestSender.getInstance().cancelRequest(removeFromGroupRequest);
            Log.e("KnowMe", "Timed out in RemoveMemberFromGroup");
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }

    // Add members
    private void AddKnowMeAddressesAsGroupMembers() {
        // Create request
        HubbleV4.AddMembersToGroup.Builder addMembersToGroupBuilder = m_KnowMeMembersTobeAddedToGroup.toBuilder();

        // The payload must already hold a group key and at least one address, from a dialog or the
        // picker.
        HubbleV4.HubbleRequest addToGroupRequest = HubbleV4.HubbleRequest.newBuilder()
                .setAddmemberstogroup(addMembersToGroupBuilder)
                .build();

        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(addToGroupRequest);

        HubbleV4.Result result = null;
        String errorMessage = null;
        for (int i = 0; i < 186; i++) {
            result = HubbleClient.getInstance().getLastResult();
            errorMessage = HubbleClient.getInstance().getErrorMessage();
            if(errorMessage != null){
                break;
            }
            else if(result != null && result.getRequestCode() == HubbleV4.HubbleRequest.ADDMEMBERSTOGROUP_FIELD_NUMBER && result.getGroupSrNo() == m_KnowMeMembersTobeAddedToGroup.getGroupSrNo()){
                break;
            }
            result = null;
            KnowMeApp.sleepQuietly(167);
        }

        if(errorMessage != null){
            HubbleRequestSender.getInstance().cancelRequest(addToGroupRequest);
            m_Error = errorMessage;
        }
        else if (result != null) {
            if (result.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                // The server returns the addresses actually added. Fewer than requested gives a
                // cannot-be-added text; for example, 3 requested and 2 returned gives
                // members_cannot_be_added.
                m_KnowMeMembersAddedToGroup = result.getKnowMeAddressesList();
                // A null cached profile marks a join. The message is then built from the joined
                // group's profile.
                HubbleV4.GroupProfile addingMembersGroupProfile = HubbleClient.getInstance().getGroupProfile(result.getGroupSrNo(), result.getGroupCreatorSrNo());
                if(m_KnowMeMembersAddedToGroup.size() != m_KnowMeMembersTobeAddedToGroup.getKnowmeaddressesCount()){
                    m_Message = getResources().getString(m_KnowMeMembersTobeAddedToGroup.getKnowmeaddressesCount() == 1 ? R.string.member_cannot_be_added : R.string.members_cannot_be_added);
                }
                else if(addingMembersGroupProfile != null){
                    m_Message = getResources().getString(m_KnowMeMembersTobeAddedToGroup.getKnowmeaddressesCount() == 1 ? R.string.member_added : R.string.members_added);
                }
                else{
                    HubbleV4.GroupProfile groupProfile = result.getJoinedGroupProfile();
                    m_Message = getResources().getString(R.string.you_joined_group) + " '" + groupProfile.getName() + "'";
                    // Visibility notices cover posts and location together, or either alone, and
                    // are followed by the leave alert.
                    if (groupProfile.getIsMemberProfilePostsVisible() || groupProfile.getIsMemberLocationVisible()){
                        m_Message += "\r\n\r\n";
                        if (groupProfile.getIsMemberProfilePostsVisible() && groupProfile.getIsMemberLocationVisible()){
                            m_Message += getResources().getString(R.string.group_joinalert_profilepostlocationvisible);
                        }
                        else if(groupProfile.getIsMemberProfilePostsVisible()){
                            m_Message += getResources().getString(R.string.group_joinalert_profilepostvisible);
                        }
                        else if(groupProfile.getIsMemberLocationVisible()){
                            m_Message += getResources().getString(R.string.group_joinalert_locationvisible);
                        }
                        m_Message += "\r\n\r\n";
                        m_Message += getResources().getString(R.string.alert_leave_group);
                    }
                }
                // Each added member's mini profile comes from the friended list, or else from a
                // NeighborRequest. It is stored in the group's cached member list as a non-admin
                // that has not joined.
                for (int i=0; i < result.getKnowMeAddressesCount(); i++){
                    HubbleV4.MiniProfile miniProfile = HubbleClient.getInstance().getMiniProfileFromList(result.getKnowMeAddresses(i).getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                    if(miniProfile == null) {
                        miniProfile = new NeighborRequest(this, result.getKnowMeAddresses(i).getUsername(), result.getKnowMeAddresses(i).getSrNo()).getMiniProfile();
                    }

                    if(miniProfile != null){
                        HubbleV4.MiniProfile.Builder miniProfileBuilder = miniProfile.toBuilder();
                        miniProfileBuilder.setIsGroupAdmin(false);
                        miniProfileBuilder.setHasJoinedGroup(false);
                        HubbleClient.getInstance().addOrUpdateMiniProfile(miniProfileBuilder.build(), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, result.getGroupSrNo(), result.getGroupCreatorSrNo());
                    }
                }
                // For an add, the cached member count grows by the number added; for example, 5
                // plus 2 gives 7. For a join, the key is recorded for onPostExecute, the joined
                // profile is cached, and the group is marked for refresh with its members
                // requested.
                HubbleV4.GroupProfile groupProfile = addingMembersGroupProfile;
                if(addingMembersGroupProfile != null) {
                    groupProfile = addingMembersGroupProfile.toBuilder().setMembersCount(addingMembersGroupProfile.getMembersCount() + result.getKnowMeAddressesCount()).build();
                }
                else{
                    m_JoinedPublicGroupSrNo = result.getGroupSrNo();
                    m_JoinedPublicGroupCreatorSrNo = result.getGroupCreatorSrNo();
                    groupProfile = result.getJoinedGroupProfile();
                    HubbleClient.getInstance().markGroupForRefresh(result.getGroupSrNo(), result.getGroupCreatorSrNo());
                    HubbleClient.getInstance().requestGroupMembers(result.getGroupSrNo(), result.getGroupCreatorSrNo());
                }
                HubbleClient.getInstance().addOrUpdateGroup(groupProfile);
            }
            else if (result.getStatus() == HubbleV4.Result.Type.FAIL) {
                m_Error = getResources().getString(R.string.member_adding_fail);
            }
        }
        else {
            HubbleRequestSender.getInstance().cancelRequest(addToGroupRequest);
            Log.e("KnowMe", "Timed out in AddKnowMeAddressesAsGroupMembers");
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }


    /**
     * Waits for the connection service instance, starting the service again on each miss, for up
     * to 186 tries. Every location failure sets location_error; the branches differ only in the
     * log line.
     */
    private void GetOrdinaryNeighborsList(){
        HubbleConnectionService hubbleConnectionService = null;
        for (int i=0; i < 186; i++){
            hubbleConnectionService = HubbleConnectionService.getInstance();
            if (hubbleConnectionService != null){
                break;
            }
            KnowMeApp.sleepQuietly(167);
            startService(new Intent(this.getApplicationContext(), HubbleConnectionService.class));
        }
        if (hubbleConnectionService == null){
            Log.e("KnowMe", "Error getting service object. Cannot put neighbor list request.");
            m_Error = getResources().getString(R.string.service_unavailable);
            return;
        }

        Location location = LocationTracker.getInstance(this).getCurrentLocation(true);
        if (location == null) {
            if (LocationTracker.getInstance(this).isMockLocation(null)) {
                Log.e("KnowMe", "Error getting location from service object: mock_location_error. Cannot put neighbor list request.");
                m_Error = getResources().getString(R.string.location_error);
            }
            else if (!LocationTracker.getInstance(this).getErrorMessage().equals("")){
                Log.e("KnowMe", "Error getting location: " + LocationTracker.getInstance(this).getErrorMessage());
                m_Error = getResources().getString(R.string.location_error);
            }
            else{
                Log.e("KnowMe", "Error getting location from service object. Cannot put neighbor list request.");
                m_Error = getResources().getString(R.string.location_error);
            }
            return;
        }

        HubbleV4.SetLocation setLocation = HubbleV4.SetLocation.newBuilder()
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude())
                .build();
        HubbleV4.HubbleRequest hubbleRequest = HubbleV4.HubbleRequest.newBuilder()
                .setSetlocation(setLocation)
                .build();
        // The location is sent without waiting for its reply. The neighbors request then uses the
        // same coordinates.
        HubbleRequestSender.getInstance().sendRequest(hubbleRequest);

        HubbleV4.GetNeighborsList getNeighborsList = HubbleV4.GetNeighborsList.newBuilder()
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude())
                .build();
        hubbleRequest = HubbleV4.HubbleRequest.newBuilder().setGetneighborslist(getNeighborsList).build();
        QueueGetNeighborListRequestAndWaitForResponse(hubbleRequest, HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
    }

    private void GetBlockedNeighborsList() {
        HubbleV4.GetBlockedNeighborsList getNeighborsList = HubbleV4.GetBlockedNeighborsList.newBuilder().build();
        HubbleV4.HubbleRequest hubbleRequest = HubbleV4.HubbleRequest.newBuilder().setGetblockedneighborslist(getNeighborsList).build();
        QueueGetNeighborListRequestAndWaitForResponse(hubbleRequest, HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
    }

    private void GetRememberedNeighborsList(){
        HubbleV4.GetFriendedNeighborsList getFriendedNeighborsList = HubbleV4.GetFriendedNeighborsList.newBuilder().build();
        HubbleV4.HubbleRequest hubbleRequest = HubbleV4.HubbleRequest.newBuilder().setGetfriendedneighborslist(getFriendedNeighborsList).build();
        QueueGetNeighborListRequestAndWaitForResponse(hubbleRequest, HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
    }

    private void GetGroupMembersList(long groupSrNo, long groupCreatorSrNo) {
        HubbleV4.GetGroupMembersList getGroupMembersList = HubbleV4.GetGroupMembersList.newBuilder().setGroupSrNo(groupSrNo).setGroupCreatorSrNo(groupCreatorSrNo).build();
        HubbleV4.HubbleRequest hubbleRequest = HubbleV4.HubbleRequest.newBuilder().setGetgroupmemberslist(getGroupMembersList).build();
        QueueGetNeighborListRequestAndWaitForResponse(hubbleRequest, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, groupSrNo, groupCreatorSrNo);
    }

    /**
     * Stops at the first error other than location_error. With no cached groups list it does
     * nothing.
     */
    private void GetAllGroupsMembersList(){
        HubbleV4.GroupsList groupsList = HubbleClient.getInstance().getGroupsList();
        if (groupsList != null){
            for (int i = 0; i < groupsList.getGroupprofileCount(); i++) {
                GetGroupMembersList(groupsList.getGroupprofile(i).getGroupSrNo(), groupsList.getGroupprofile(i).getCreatorSrNo());
                if(m_Error != null && !m_Error.equals(getResources().getString(R.string.location_error))){
                    break;
                }
            }
        }
    }

    /**
     * The groups list is cleared before sending, so a non-null list found while polling is this
     * reply. A reply whose status is not SUCCESS sets get_groups_list_error.
     */
    private void GetGroupsList(){
        HubbleV4.GetGroupsList getGroupsList = HubbleV4.GetGroupsList.newBuilder().build();
        HubbleV4.HubbleRequest hubbleRequest = HubbleV4.HubbleRequest.newBuilder().setGetgroupslist(getGroupsList).build();

        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setGroupsList(null);

        HubbleRequestSender.getInstance().sendRequest(hubbleRequest);

        String errorMessage = null;
        HubbleV4.GroupsList groupsList = null;
        for (int i = 0; i < 186; i++) {
            groupsList = HubbleClient.getInstance().isGroupsListNull() ? null : HubbleClient.getInstance().getGroupsList();
            errorMessage = HubbleClient.getInstance().getErrorMessage();
            if (errorMessage != null || groupsList != null){
                break;
            }
            KnowMeApp.sleepQuietly(167);
        }

        if (errorMessage != null) {
            HubbleRequestSender.getInstance().cancelRequest(hubbleRequest);
            m_Error = errorMessage;
        } else if (groupsList != null) {
            if (groupsList.getGroupslistresult().getStatus() != HubbleV4.Result.Type.SUCCESS) {
                m_Error = getResources().getString(R.string.get_groups_list_error);
            }
        } else {
            HubbleRequestSender.getInstance().cancelRequest(hubbleRequest);
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }

    /**
     * Shared wait for every list fetch. The error and the target slot, chosen by list type and
     * group key, are cleared; then the request is sent and polled for up to about 31 seconds. A
     * reply whose status is not SUCCESS sets the error text for that list type, and a timeout
     * cancels the request.
     */
    private void QueueGetNeighborListRequestAndWaitForResponse(HubbleV4.HubbleRequest getNeighborListRequest, HubbleV4.NeighborsList.Type listType, long GroupSrNo, long GroupCreatorSrNo){
        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setNeighborsList(listType, null, GroupSrNo, GroupCreatorSrNo);

        HubbleRequestSender.getInstance().sendRequest(getNeighborListRequest);

        HubbleV4.NeighborsList neighborsList = null;
        String errorMessage = null;
        for (int i = 0; i < 186; i++) {
            neighborsList = HubbleClient.getInstance().isNeighborsListNull(listType, GroupSrNo, GroupCreatorSrNo) ? null : HubbleClient.getInstance().getNeighborsList(listType, GroupSrNo, GroupCreatorSrNo);
            errorMessage = HubbleClient.getInstance().getErrorMessage();
            if (errorMessage != null || neighborsList != null){
                break;
            }
            KnowMeApp.sleepQuietly(167);
        }

        if (errorMessage != null) {
            HubbleRequestSender.getInstance().cancelRequest(getNeighborListRequest);
            m_Error = errorMessage;
        } else if (neighborsList != null) {
            if (neighborsList.getNeighborsListResult().getStatus() != HubbleV4.Result.Type.SUCCESS) {
                if(listType == HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS) {
                    m_Error = getResources().getString(R.string.get_neighborlist_error);
                }
                else if(listType == HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS) {
                    m_Error = getResources().getString(R.string.get_blocked_neighborlist_error);
                }
                else if(listType == HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS) {
                    m_Error = getResources().getString(R.string.get_friended_neighborlist_error);
                }
                else if(listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS) {
                    m_Error = getResources().getString(R.string.get_grouped_neighborlist_error);
                }
            }
        } else {
            HubbleRequestSender.getInstance().cancelRequest(getNeighborListRequest);
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }

    /**
     * Builds a full SetProfile from the saved preferences, with only the status taken from the
     * dialog. DSL is inverted into ShowLocation. It polls 62 times with 501 ms sleeps, about 31
     * seconds, and accepts any SETPROFILE result.
     */
    private void QuickStatusUpdate() {
        // Create request
        HubbleV4.SetProfile.Builder builder = HubbleV4.SetProfile.newBuilder().
                setUsername(KnowMePrefs.getUsername(this)).
                setGender(KnowMePrefs.getInt(this, "Gender")).
                setDnd(KnowMePrefs.getBoolean(this, "DnD")).
                setShowLocation(!KnowMePrefs.getBoolean(this, "DSL")).
                setIsVisible(KnowMePrefs.getBoolean(this, "IsVisible")).
                setIsPrivate(KnowMePrefs.getBoolean(this, "IsPrivate")).
                setStatus(m_QuickStatus).
                setAgeRange(KnowMePrefs.getInt(this, "AgeRange")).
                setHeightRange(KnowMePrefs.getInt(this, "HeightRange")).
                setWeightRange(KnowMePrefs.getInt(this, "WeightRange")).
                setHairColor(KnowMePrefs.getInt(this, "HairColor")).
                setEyeColor(KnowMePrefs.getInt(this, "EyeColor"));

        HubbleV4.HubbleRequest quickStatusUpdateRequest = HubbleV4.HubbleRequest.newBuilder().setSetprofile(builder).build();
        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);

        HubbleRequestSender.getInstance().sendRequest(quickStatusUpdateRequest);

        HubbleV4.Result result = null;
        String errorMessage = null;
        for (int _i = 0; _i < 62; _i++) {
            result = HubbleClient.getInstance().getLastResult();
            errorMessage = HubbleClient.getInstance().getErrorMessage();
            if (errorMessage != null || (result != null && result.getRequestCode() == HubbleV4.HubbleRequest.SETPROFILE_FIELD_NUMBER)) {
                break;
            }
            result = null;
            KnowMeApp.sleepQuietly(501);
        }
        if (errorMessage != null) {
            HubbleRequestSender.getInstance().cancelRequest(quickStatusUpdateRequest);
            m_Error = errorMessage;
        }
        else if (result != null) {
            if (result.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                m_Message = getResources().getString(R.string.quick_status_update_success);
                // The status is saved only after SUCCESS, so a failure keeps the old text for the
                // next dialog.
                KnowMePrefs.putString(MainActivity.this, "Status", m_QuickStatus);
            }
            else {
                m_Error = getResources().getString(R.string.set_profile_error);
            }
        } else {
            HubbleRequestSender.getInstance().cancelRequest(quickStatusUpdateRequest);
            m_Error = getResources().getString(R.string.time_out_error);
        }
    }

    private void GetChattingNeighborsList(){
        // Clears the chatters manager's username and list before preparing its chatters list
        // again.
        ChattersListManager.getInstance().setUsername(null);
        ChattersListManager.getInstance().setNeighborsList(null);
        ChattersListManager.getInstance().prepareChattersList();
    }

    @Override
    public void onOKClickedInConformationDialog(int requestCode) {
        if (requestCode == TASK_UPGRADE_PRODUCT){
            KnowMeApp.openPlayStore(MainActivity.this);
            finish();
        }
        else if (requestCode == CREATE_NEW_GROUP){
            KnowMeApp.startActivityByName(CreateGroupActivity.class.getName(), this, false);
        }
        else if (requestCode == SHARE_INVITATION_TO_JOIN_KNOWME){
            KnowMeApp.shareAppInvitation(this);
        }
        else if (requestCode == SHARE_INVITATION_TO_JOIN_PUBLIC_GROUP){
            KnowMeApp.shareGroupInvitation(this, m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab);
        }
        else {
            StartBackgroundTask(requestCode);
        }
    }

    @Override
    public void onCancelClickedInConformationDialog(int requestCode) {
        if (requestCode == TASK_UPGRADE_PRODUCT){
            finish();
        }
    }

    @Override
    public void onPostExecute(){
        if (m_Error != null && !m_Error.equals(getResources().getString(R.string.location_error))){
            if(m_Error.equals(getResources().getString(R.string.client_version_has_expired))){
                KnowMeApp.showConfirmationDialog(MainActivity.this, getResources().getString(R.string.client_version_has_expired), TASK_UPGRADE_PRODUCT);
            }
            else if(m_Error.equals(getResources().getString(R.string.user_banned_on_knowme))){
                KnowMeApp.showError(MainActivity.this, getResources().getString(R.string.user_banned_on_knowme), Toast.LENGTH_SHORT);
            }
            else {
                KnowMeApp.showError(MainActivity.this, m_Error, Toast.LENGTH_SHORT);
            }
        }else{
            // Set by the tasks whose result message is shown after the switch
            boolean bShowMessage = false;
            switch (m_BackgroundActivityCode) {
                case BACKGROUND_TASK_GET_ALL_LISTS:
                case BACKGROUND_TASK_GET_REMEMBERED_NEIGHBORS_LIST:
                case BACKGROUND_TASK_GET_BLOCKED_NEIGHBORS_LIST:
                case BACKGROUND_TASK_GET_GROUP_MEMBERS_LIST: {
                    // The marker is written after a full fetch, including one where only location
                    // failed; the lists that fetch cleared still trigger a fetch at the next
                    // onCreate.
                    if(m_BackgroundActivityCode == BACKGROUND_TASK_GET_ALL_LISTS){
                        try{
                            String fileName = KnowMeApp.LOGS_DIR + File.separator + "gotlists";
                            File gotListsFile = new File(fileName);
                            gotListsFile.createNewFile();
                        }
                        catch (IOException e){
                            Log.e("KnowMe", "Error creating file indicating we got lists. App will refresh lists every time it starts.");
                        }
                    }
                    break;
                }
                case BACKGROUND_TASK_REMEMBER_USER_BY_ID:
                case BACKGROUND_TASK_REMEMBER_NEIGHBOR:
                case BACKGROUND_TASK_FORGET_NEIGHBOR:
                case BACKGROUND_TASK_QUICK_STATUS_UPDATE: {
                    bShowMessage = true;
                    break;
                }
                case BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS:
                case BACKGROUND_TASK_REMOVE_FROM_GROUP:
                case BACKGROUND_TASK_LEAVE_GROUP:
                case BACKGROUND_TASK_MAKE_GROUP_ADMIN:
                {
                    // Posts local group notifications into the chats list. Each message carries
                    // the affected address, serialized, as its bytes. Leave uses the user's own
                    // address and the current group. Add posts one message per added member, and
                    // none when the list is empty. Remove and admin use the current mini profile.
                    int i = 0;
                    while(true){
                        HubbleV4.KnowMeAddress knowMeAddressOfReceiver;
                        if (m_BackgroundActivityCode == BACKGROUND_TASK_LEAVE_GROUP) {
                            knowMeAddressOfReceiver = HubbleV4.KnowMeAddress.newBuilder()
                                    .setSrNo(KnowMePrefs.getSrNo(this))
                                    .setUsername(KnowMePrefs.getUsername(this))
                                    .build();
                        } else if (m_BackgroundActivityCode == BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS) {
                            if (m_KnowMeMembersAddedToGroup.size() == 0) {
                                break;
                            }
                            // Sleeps 7 ms between notifications of the same add.
                            KnowMeApp.sleepQuietly(7);
                            knowMeAddressOfReceiver = HubbleV4.KnowMeAddress.newBuilder()
                                    .setSrNo(m_KnowMeMembersAddedToGroup.get(i).getSrNo())
                                    .setUsername(m_KnowMeMembersAddedToGroup.get(i).getUsername())
                                    .build();
                            i++;
                        } else {
                            knowMeAddressOfReceiver = HubbleV4.KnowMeAddress.newBuilder()
                                    .setSrNo(KnowMeApp.getCurrentMiniProfile().getSrNo())
                                    .setUsername(KnowMeApp.getCurrentMiniProfile().getUsername())
                                    .build();
                        }

                        ByteString messageBytes = knowMeAddressOfReceiver.toByteString();

                        // For a join the tab key is still 0, so the group comes from the joined
                        // public group key. Otherwise the tab's group is used.
                        HubbleV4.GroupProfile addingMembersGroupProfile = m_BackgroundActivityCode == BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS && m_GroupSrNoForGroupsTab == 0 ?
                                HubbleClient.getInstance().getGroupProfile(m_JoinedPublicGroupSrNo, m_JoinedPublicGroupCreatorSrNo) :
                                HubbleClient.getInstance().getGroupProfile(m_GroupSrNoForGroupsTab, m_GroupCreatorSrNoForGroupsTab);
                        HubbleV4.Message.Builder messageBuilder = HubbleV4.Message.newBuilder()
                                .setSenderSrNo(KnowMePrefs.getSrNo(this))
                                .setSenderUsername(KnowMePrefs.getUsername(this))
                                .setReceiverSrNo(m_BackgroundActivityCode == BACKGROUND_TASK_LEAVE_GROUP ? KnowMeApp.getCurrentGroupProfile().getGroupSrNo() : addingMembersGroupProfile.getGroupSrNo())
                                .setReceiverGroupCreatorSrNo(m_BackgroundActivityCode == BACKGROUND_TASK_LEAVE_GROUP ? KnowMeApp.getCurrentGroupProfile().getCreatorSrNo() : addingMembersGroupProfile.getCreatorSrNo())
                                .setGroupName(m_BackgroundActivityCode == BACKGROUND_TASK_LEAVE_GROUP ? KnowMeApp.getCurrentGroupProfile().getName() : addingMembersGroupProfile.getName())
                                .setNotificationGroupProfile(m_BackgroundActivityCode == BACKGROUND_TASK_LEAVE_GROUP ? KnowMeApp.getCurrentGroupProfile() : addingMembersGroupProfile)
                                .setMessageID(KnowMeApp.randomInRange(0, Integer.MAX_VALUE - 1))
                                .setSentTimestamp(new Date().getTime())
                                .setReceivedTimestamp(new Date().getTime())
                                .setMessageBytes(messageBytes);
                        // Built partially so the message type can be set afterwards. Leave and
                        // remove become REMOVED and admin becomes ADMINED. An add becomes JOINED
                        // when the tab key is 0 (a join) and ADDED otherwise.
                        HubbleV4.Message sentOrReceivedMessage = messageBuilder.buildPartial();
                        if (m_BackgroundActivityCode == BACKGROUND_TASK_LEAVE_GROUP || m_BackgroundActivityCode == BACKGROUND_TASK_REMOVE_FROM_GROUP) {
                            sentOrReceivedMessage = sentOrReceivedMessage.toBuilder().setMessageType(HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED).build();
                        } else if (m_BackgroundActivityCode == BACKGROUND_TASK_MAKE_GROUP_ADMIN) {
                            sentOrReceivedMessage = sentOrReceivedMessage.toBuilder().setMessageType(HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED).build();
                        } else if (m_BackgroundActivityCode == BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS) {
                            if (m_GroupSrNoForGroupsTab == 0) {
                                sentOrReceivedMessage = sentOrReceivedMessage.toBuilder().setMessageType(HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED).build();
                            } else {
                                sentOrReceivedMessage = sentOrReceivedMessage.toBuilder().setMessageType(HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED).build();
                            }
                        }
                        ChattersListManager.getInstance().onMessageReceived(sentOrReceivedMessage);
                        // Every code except add stops after one message. For example, with two
                        // added members i becomes 1 and the loop continues, then i becomes 2 and
                        // it stops.
                        if(m_BackgroundActivityCode != BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS || i >= m_KnowMeMembersAddedToGroup.size()){
                            break;
                        }
                    }
                    bShowMessage = true;
                    break;
                }

                case BACKGROUND_TASK_BLOCK_NEIGHBOR: {
                    // Block and unblock each start a follow-up fetch from here, which replaces the
                    // stored task code and result text.
                    KnowMeApp.showMessageDialog(this, getResources().getString(R.string.neighbor_blocked), m_Message, 0);
                    StartBackgroundTask(BACKGROUND_TASK_GET_BLOCKED_NEIGHBORS_LIST);
                    break;
                }
                case BACKGROUND_TASK_UNBLOCK_NEIGHBOR: {
                    KnowMeApp.showToastOnUiThread(this, m_Message, Toast.LENGTH_SHORT);
                    StartBackgroundTask(BACKGROUND_TASK_GET_ALL_LISTS);
                    break;
                }
                case BACKGROUND_TASK_SEND_INCOMING_CONTENTS_TO_SELECTED_CONVERSATIONS:{
                    // A single conversation is opened in ChatActivity after being made current.
                    // Several conversations leave the user on the chats tab with a toast.
                    if(m_SelectedConversations.size() == 1){
                        if(m_SelectedConversations.get(0).getGroupProfile() != null){
                            KnowMeApp.setCurrentGroupProfile(m_SelectedConversations.get(0).getGroupProfile());
                        }
                        else if(m_SelectedConversations.get(0).getMiniProfile() != null){
                            KnowMeApp.setCurrentMiniProfile(m_SelectedConversations.get(0).getMiniProfile());
                        }
                        KnowMeApp.startActivityByName(ChatActivity.class.getName(), this, false);
                    }
                    else{
                        m_ViewPager.setCurrentItem(TAB_CHATS);
                        KnowMeApp.showToastOnUiThread(this, m_Message, Toast.LENGTH_SHORT);
                    }
                    break;
                }
                default:{
                    break;
                }
            }
            if(bShowMessage){
                // An add or join message can span several lines, so it is shown in a dialog. Other
                // messages are shown as toasts.
                if(m_BackgroundActivityCode == BACKGROUND_TASK_ADD_KNOWME_ADDRESSES_AS_GROUP_MEMBERS){
                    KnowMeApp.showMessageDialog(this, getResources().getString(R.string.message), m_Message, Toast.LENGTH_SHORT);
                }
                else{
                    KnowMeApp.showToastOnUiThread(this, m_Message, Toast.LENGTH_SHORT);
                }
            }
        }
        m_ListsAndChatsAdapter.DisplayList(true);
    }

    public void onClickMainActivityTitle(View v){
        KnowMeApp.startActivityByName(SaveProfileActivity.class.getName(), this, false);
    }

    public void onClickNoItemsInformation(View v){
        // Only on the neighbors tab does tapping the empty-list notice retry the fetch.
        if(m_TabPosition == TAB_NEIGHBORS){
            AskForLocationPermissionAndStartBackgroundTaskToGetLists();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is kept so ShowHideMainMenuItems can toggle items on later tab changes.
        m_MainMenu = menu;
        ShowHideMainMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_my_profile) {
            KnowMeApp.startActivityByName(SaveProfileActivity.class.getName(), this, false);
        }else if (id == R.id.action_my_wallposts) {
            StartWallpostsActivityForMyPosts();
        }else if (id == R.id.action_my_filters) {
            KnowMeApp.startActivityByName(FilterActivity.class.getName(), this, false);
        }else if (id == R.id.action_about){
            KnowMeApp.startActivityByName(AboutActivity.class.getName(), this, false);
        }else if(id == R.id.action_refresh_lists){
            StartBackgroundTask(BACKGROUND_TASK_GET_ALL_LISTS);
        }
        else if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Inside a group, back returns to the list of groups instead of leaving the activity.
        if(m_TabPosition == TAB_GROUPS && m_GroupSrNoForGroupsTab != 0){
            m_GroupSrNoForGroupsTab = 0;
            m_GroupCreatorSrNoForGroupsTab = 0;
            m_ListsAndChatsAdapter.DisplayList(true);
        }
        else{
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Builds the user's own mini profile from the preferences and fixed values and makes it
     * current, so WallpostsActivity opens the user's own posts.
     */
    void StartWallpostsActivityForMyPosts(){
        HubbleV4.MiniProfile myMiniProfile =
                HubbleV4.MiniProfile.newBuilder()
                        .setSrNo(KnowMePrefs.getSrNo(this))
                        .setHandleIP(0)
                        .setHandleRegNo(0)
                        .setUsername(KnowMePrefs.getUsername(this))
                        .setIsConnected(true)
                        .setIsVisible(KnowMePrefs.getBoolean(this, "IsVisible"))
                        .setGender(KnowMePrefs.getInt(this, "Gender"))
                        .setDnd(KnowMePrefs.getBoolean(this, "DnD"))
                        .setVersion(4)
                        .setAmIFriend(true)
                        .build();
        KnowMeApp.setCurrentMiniProfile(myMiniProfile);
        KnowMeApp.startActivityByName(WallpostsActivity.class.getName(), this, false);
    }

    /**
     * Keeps the fragment created or restored for each position, so DisplayList can reach the one
     * on the current tab.
     */
    public class ListsAndChatsAdapter extends FragmentPagerAdapter {

        private MainActivity m_MainActivity;

        public ListsAndChatsAdapter(FragmentManager fm, MainActivity mainActivity) {
            super(fm);
            m_MainActivity = mainActivity;
        }

        /**
         * One slot per page, sized by getCount.
         */
        private ListsAndChats[] m_ListsAndChats = new ListsAndChats[getCount()];

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment for the position and records it.
            m_ListsAndChats[position] = ListsAndChats.newInstance(position, m_MainActivity);
            return m_ListsAndChats[position];
        }

        /**
         * getItem is not called for a fragment the fragment manager restores after the activity
         * is recreated, so the fragment is recorded here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            m_ListsAndChats[position] = (ListsAndChats) super.instantiateItem(container, position);
            return m_ListsAndChats[position];
        }

        /**
         * Only the current tab's fragment is redrawn. Before instantiateItem has created or
         * restored it there is nothing to redraw, and only a log line is written.
         */
        void DisplayList(boolean bAllowCannedAnim){
            if(m_ListsAndChats[m_TabPosition] != null){
                m_ListsAndChats[m_TabPosition].DisplayList();
            }
            else{
                Log.e("KnowMe", "Error displaying list as m_ListsAndChatsAdapter.m_ListsAndChats[m_TabPosition] is null for m_TabPosition: " + m_TabPosition + " (Might be ListsAndChatsAdapter.instantiateItem is not yet got called)");
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of TAB_ constants, because those indices address
            // m_ListsAndChats.
            return 4;
        }
    }
}
