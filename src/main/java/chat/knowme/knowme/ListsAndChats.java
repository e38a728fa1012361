/*
 * Shows one tab of the main screen as a list: which tab comes from the fragment arguments, and
 * DisplayList fills m_ListDisplayed from HubbleClient or ChattersListManager for that tab. It then
 * sorts and filters the entries, sets the heading and empty-list text, and tells the adapter to
 * redraw. onCreate reads the tab and the host MainActivity, onCreateView builds the views and
 * adapter, then calls DisplayList. DisplayList does nothing until onCreateView has set m_Context.
 * A long press on an entry records it as KnowMeApp's current mini or group profile and then opens
 * a menu. The menu starts activities or confirmation dialogs identified only by MainActivity task
 * ids.
 */
package chat.knowme.knowme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance per tab; the tab index picks the data source, the heading strings and the
 * long-press menu contents.
 */
public class ListsAndChats extends android.support.v4.app.Fragment
{
    private RecyclerView m_recyclerView;
    private ListAdapter m_adapter;
    private int m_TabIndex;
    private Context m_Context;
    private MainActivity m_MainActivity;
    /**
     * Rows shown by the recycler; rebuilt in place by DisplayList, and long-press positions index
     * straight into it.
     */
    private List<ProfileItem> m_ListDisplayed = new ArrayList<ProfileItem>();
    private final int REPLACE_LIST = 1;
    private final int UPDATE_LIST = 2;
    private List<Long> m_WallchangedSrNos = null;
    private TextView m_textViewTabInfo = null;
    private TextView m_textViewNoItemsInfo = null;
    /**
     * False while onCreateView runs and true only after the view has been built and filled once.
     */
    private boolean m_bViewCreated = false;

    /**
     * Size of the list the last DisplayList built, not of the server-side list, since filtering
     * and skipped null lists can make them differ.
     */
    public int GetListSize()
    {
        return m_ListDisplayed.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to GetListSize()-1.
     */
    public ProfileItem GetListItem(int nItem)
    {
        return m_ListDisplayed.get(nItem);
    }

    /**
     * The tab is stored in the arguments, so a fragment recreated through the empty constructor
     * (rotation, process restore) gets its own tab back in onCreate, which also takes the
     * MainActivity it is attached to.
     */
    public static ListsAndChats newInstance(int tabIndex, MainActivity mainActivity)
    {
        ListsAndChats fragment = new ListsAndChats();
        Bundle args = new Bundle();
        args.putInt("TabIndex", tabIndex);
        fragment.setArguments(args);
        fragment.m_MainActivity = mainActivity;
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup must
     * come from the arguments read in onCreate.
     */
    public ListsAndChats()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without arguments, so instances should come from
        // newInstance.
        m_TabIndex = getArguments().getInt("TabIndex");
        // Overwrites the activity passed to newInstance with the one actually attached, which is
        // the one present after a recreation.
        m_MainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cleared first so the flag stays false if building the view fails part way.
        m_bViewCreated = false;
        m_Context = getActivity();
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        m_textViewTabInfo = (TextView) view.findViewById(R.id.tab_information);
        m_textViewNoItemsInfo = (TextView) view.findViewById(R.id.no_items_information);

        m_recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_main);

        // The adapter gets this fragment and the tab index.
        m_adapter = new ListAdapter(this, m_Context, m_TabIndex);
        m_recyclerView.setHasFixedSize(true);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(m_Context);
        m_recyclerView.setLayoutManager(linearLayoutManager);
        m_recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        m_recyclerView.setItemAnimator(defaultItemAnimator);

        m_recyclerView.setAdapter(m_adapter);

        // Turns raw touches into item taps and long presses; only onInterceptTouchEvent and the
        // detector's onLongPress do any work.
        class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
        {
            private ListsAndChats.RecyclerClickListener clickListener;
            private GestureDetector gestureDetector;

            public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ListsAndChats.RecyclerClickListener clickListener)
            {
                this.clickListener = clickListener;
                // The detector reports a completed single tap through onTouchEvent's return value
                // and a long press through the onLongPress callback, so both gestures come from
                // the same stream of events.
                gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
                {
                    // Returning true here is what makes gestureDetector.onTouchEvent return true
                    // on a single tap, which triggers onItemClick below.
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }

                    // The long-pressed row is found from the press coordinates, and its layout
                    // position is the index into m_ListDisplayed.
                    @Override
                    public void onLongPress(MotionEvent e)
                    {
                        {
                            View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                            if (child != null && clickListener != null)
                            {
                                clickListener.onItemLongClick(child, recycleView.getChildLayoutPosition(child));
                            }
                        }
                    }
                });
            }
            /**
             * Every touch is fed to the detector, including those between rows; a row is only
             * reported when one lies under the finger.
             */
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
            {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // The detector is called last, so it skips events that land outside any row.
                if (child != null && clickListener != null && gestureDetector.onTouchEvent(e))
                {
                    clickListener.onItemClick(child, rv.getChildLayoutPosition(child));
                }
                // Never claims the event, so scrolling and the RecyclerView's own handling
                // continue after a tap.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e)
            {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
            {

            }
        }

        m_recyclerView.addOnItemTouchListener(new RecyclerTouchListener(m_Context, m_recyclerView, new ListsAndChats.RecyclerClickListener()
        {
            // Group menu; the chats tab adds a delete-chat entry. srNo is not used to choose the
            // entries.
            private CharSequence[] getGroupOptions(long srNo, final String name)
            {
                CharSequence[] options = null;
                if (m_TabIndex == MainActivity.TAB_CHATS)
                {
                    options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                            String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                            String.format(m_Context.getResources().getString(R.string.members_group), name),
                            String.format(m_Context.getResources().getString(R.string.delete_chat_neighbor), name),
                            String.format(m_Context.getResources().getString(R.string.leave_this), name)};
                }
                else
                {
                    options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                            String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                            String.format(m_Context.getResources().getString(R.string.members_group), name),
                            String.format(m_Context.getResources().getString(R.string.leave_this), name)};
                }
                return options;
            }

            // The neighbor's membership in the friended list is checked first, then in the
            // ordinary list. Anyone in neither gets the friend option. Only the chats tab adds
            // delete-chat. Entry order differs between branches, but onClick dispatches by label
            // text, so order only affects display.
            private CharSequence[] getNeighborOptions(long srNo, final String name)
            {
                CharSequence[] options = null;
                // The list type is passed with zeros for the group and creator numbers because
                // these lists belong to no group.
                if (HubbleClient.getInstance().hasMiniProfileInList(srNo, HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0))
                {
                    if (m_TabIndex == MainActivity.TAB_CHATS)
                    {
                        options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.read_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.unfriend_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.block_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.delete_chat_neighbor), name)};
                    }
                    else
                    {
                        options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.read_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.unfriend_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.block_neighbor), name)};
                    }
                }
                else if (HubbleClient.getInstance().hasMiniProfileInList(srNo, HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0))
                {
                    if (m_TabIndex == MainActivity.TAB_CHATS)
                    {
                        options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.read_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.friend_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.delete_chat_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.block_neighbor), name)};
                    }
                    else
                    {
                        options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.read_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.friend_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.block_neighbor), name)};
                    }
                }
                else
                {
                    if (m_TabIndex == MainActivity.TAB_CHATS)
                    {
                        options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.read_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.friend_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.block_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.delete_chat_neighbor), name)};
                    }
                    else
                    {
                        options = new CharSequence[]{String.format(m_Context.getResources().getString(R.string.message_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.view_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.read_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.friend_neighbor), name),
                                String.format(m_Context.getResources().getString(R.string.block_neighbor), name)};
                    }
                }
                return options;
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
                // Each row holds either a mini profile or a group profile; the null one tells
                // which kind of entry was pressed.
                HubbleV4.MiniProfile miniProfile = m_ListDisplayed.get(position).getMiniProfile();
                HubbleV4.GroupProfile groupProfile = m_ListDisplayed.get(position).getGroupProfile();
                // Both name and srNo come from whichever profile is present. They feed the menu
                // labels and the list lookups below.
                String name = (miniProfile == null) ? groupProfile.getName() : miniProfile.getUsername();
                long srNo = (miniProfile == null) ? groupProfile.getGroupSrNo() : miniProfile.getSrNo();
                // The selection is recorded before any menu appears. The actions below pass no
                // profile to the activities and confirmation tasks they start; they only name
                // them.
                if (null != miniProfile)
                {
                    if (m_TabIndex == MainActivity.TAB_CHATS)
                    {
                        /* In the chats tab the current profile is set without its status */
                        KnowMeApp.setCurrentMiniProfile(miniProfile.toBuilder().clearStatus().build());
                    }
                    else
                    {
                        KnowMeApp.setCurrentMiniProfile(miniProfile);
                    }
                }
                else
                {
                    KnowMeApp.setCurrentGroupProfile(groupProfile);
                }
                // A blocked neighbor gets only an unblock confirmation instead of the menu, so
                // none of the other actions are offered for blocked entries.
                if (null != miniProfile && HubbleClient.getInstance().hasMiniProfileInList(srNo, HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0))
                {
                    KnowMeApp.showConfirmationDialog(m_Context, m_Context.getResources().getString(R.string.confirm_unblock) + name + " ?", MainActivity.BACKGROUND_TASK_UNBLOCK_NEIGHBOR);
                }
                else
                {
                    CharSequence[] options;
                    if (null != miniProfile)
                    {
                        // Pressing one's own entry shows nothing, though the current profile has
                        // already been set above.
                        if (KnowMePrefs.getSrNo(m_Context) == miniProfile.getSrNo())
                        {
                            return;
                        }
                        else
                        {
                            options = getNeighborOptions(srNo, name);
                        }
                    }
                    else
                    {
                        options  = getGroupOptions(srNo, name);
                    }
                    // The dialog uses the pressed view's context rather than m_Context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Choices are identified by re-formatting each label with the same
                            // name and comparing text. A new menu entry therefore needs both an
                            // entry in the options arrays and a matching branch here, with a label
                            // distinct from the others.
                            if (options[which].equals(String.format(m_Context.getResources().getString(R.string.message_neighbor), name))
                                    )
                            {
                                KnowMeApp.startActivityByName(ChatActivity.class.getName(), m_Context, false);
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.delete_chat_neighbor), name)))
                            {
                                KnowMeApp.showConfirmationDialog(m_Context, m_Context.getResources().getString(R.string.confirm_delete_chat) + name, MainActivity.BACKGROUND_TASK_DELETE_NEIGHBOR_CHAT);
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.read_neighbor), name)))
                            {
                                // In the groups tab the group being browsed is copied into
                                // KnowMeApp's context fields before the wall posts screen opens.
                                // Other tabs leave those fields as they were.
                                if (m_TabIndex == MainActivity.TAB_GROUPS)
                                {
                                    KnowMeApp.contextGroupSrNo = MainActivity.m_GroupSrNoForGroupsTab;
                                    KnowMeApp.contextGroupCreatorSrNo = MainActivity.m_GroupCreatorSrNoForGroupsTab;
                                }
                                KnowMeApp.startActivityByName(WallpostsActivity.class.getName(), m_Context, false);
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.view_neighbor), name)))
                            {
                                // Only the chats tab refreshes the selection from the cache before
                                // opening it; other tabs open the profile recorded at long press.
                                if (m_TabIndex == MainActivity.TAB_CHATS)
                                {
                                    if (miniProfile != null)
                                    {
                                        /* Prefer the latest cached copy of this neighbor */
                                        HubbleV4.MiniProfile miniProfileLatest = HubbleClient.getInstance().findMiniProfile(miniProfile.getSrNo());
                                        if (miniProfileLatest == null)
                                        {
                                            /* Not in cache: use the listed profile without its status */
                                            miniProfileLatest = miniProfile.toBuilder().clearStatus().build();
                                        }
                                        KnowMeApp.setCurrentMiniProfile(miniProfileLatest);
                                    }
                                    else
                                    {
                                        /* Fetching latest group from cache */
                                        HubbleV4.GroupProfile groupProfileLatest = HubbleClient.getInstance().getGroupProfile(groupProfile.getGroupSrNo(), groupProfile.getCreatorSrNo());
                                        if (groupProfileLatest == null)
                                        {
                                            /* Not in cache: use the listed group without its status */
                                            groupProfileLatest = groupProfile.toBuilder().clearStatus().build();
                                        }
                                        KnowMeApp.setCurrentGroupProfile(groupProfileLatest);
                                    }
                                }
                                // Mini profiles open the profile screen and groups open the group
                                // profile screen, whichever tab this is.
                                if (miniProfile != null)
                                {
                                    if (m_TabIndex == MainActivity.TAB_GROUPS)
                                    {
                                        KnowMeApp.contextGroupSrNo = MainActivity.m_GroupSrNoForGroupsTab;
                                        KnowMeApp.contextGroupCreatorSrNo = MainActivity.m_GroupCreatorSrNoForGroupsTab;
                                    }
                                    KnowMeApp.startActivityByName(ShowProfileActivity.class.getName(), m_Context, false);
                                }
                                else
                                {
                                    KnowMeApp.startActivityByName(SaveGroupProfileActivity.class.getName(), m_Context, false);
                                }
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.friend_neighbor), name)))
                            {
                                KnowMeApp.showConfirmationDialog(m_Context, KnowMeApp.buildFriendConfirmMessage(m_Context, miniProfile), MainActivity.BACKGROUND_TASK_REMEMBER_NEIGHBOR);
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.unfriend_neighbor), name)))
                            {
                                KnowMeApp.showConfirmationDialog(m_Context, getResources().getString(R.string.confirm_unfriend) + name + " ?", MainActivity.BACKGROUND_TASK_FORGET_NEIGHBOR);
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.block_neighbor), name)))
                            {
                                KnowMeApp.showConfirmationDialog(m_Context, getResources().getString(R.string.confirm_block) + name + " ?", MainActivity.BACKGROUND_TASK_BLOCK_NEIGHBOR);
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.members_group), name)))
                            {
                                // Members are shown through MainActivity, with the canned
                                // animation allowed.
                                ShowGroupMembers(groupProfile.getGroupSrNo(), groupProfile.getCreatorSrNo(), true);
                            }
                            else if (options[which].equals(String.format(m_Context.getResources().getString(R.string.leave_this), name)))
                            {
                                KnowMeApp.showConfirmationDialog(m_Context, getResources().getString(R.string.confirm_leave) + name + " ?", MainActivity.BACKGROUND_TASK_LEAVE_GROUP);
                            }
                        }
                    });
                    builder.show();
                }
            }

            // Single taps are detected but do nothing; all actions go through the long press.
            @Override
            public void onItemClick(View view, int position)
            {
            }
        }));

        // A pending status message from HubbleClient is shown once, when this view is built.
        // Clearing it afterwards keeps other tabs built later from showing it again.
        String message = HubbleClient.getInstance().getStatusMessage();
        if (message != null)
        {
            if (message.equals(m_Context.getResources().getString(R.string.client_version_will_expire_soon)))
            {
                // The expiry warning is recognised by exact text match with the resource string.
                // It goes to a confirmation dialog with task id 13, while any other message is
                // shown plainly.
                KnowMeApp.showConfirmationDialog(m_Context, message, 13);
            }
            else
            {
                KnowMeApp.showMessage(m_Context, message, 0);
            }
            HubbleClient.getInstance().setStatusMessage(null);
        }

        // Filling the list here depends on m_Context, the adapter and the text views assigned
        // above; DisplayList would return early or fail without them.
        DisplayList();
        m_bViewCreated = true;
        return view;
    }

    /**
     * Delegates to the host activity; m_MainActivity must be set, so this is only usable after
     * onCreate.
     */
    void ShowGroupMembers(long groupSrNo, long ownerSrNo, boolean bAllowCannedAnim)
    {
        m_MainActivity.ShowGroupMembers(groupSrNo, ownerSrNo, bAllowCannedAnim);
    }

    /**
     * Shows strText only when nNumItems is zero, and hides the notice otherwise, so a stale notice
     * disappears as soon as entries exist.
     */
    void DisplayNoItemsInformationIfApplicable(String strText, int nNumItems)
    {
        if (nNumItems == 0)
        {
            m_textViewNoItemsInfo.setText(strText);
            m_textViewNoItemsInfo.setVisibility(View.VISIBLE);
        }
        else
        {
            m_textViewNoItemsInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds m_ListDisplayed for the current tab and notifies the adapter. For every tab except
     * chats, a null list from HubbleClient leaves the previous rows in place instead of emptying
     * the list.
     */
    public void DisplayList()
    {
        // m_Context is first set in onCreateView, so a call before the view exists only logs.
        if (null == m_Context)
        {
            Log.e("KnowMe", "Context is null cannot update tab");
            return;
        }

        // Resets the heading; each Prepare call then writes its own heading unless it returns
        // early.
        DisplayTabInformation("");
        switch (m_TabIndex)
        {
        case MainActivity.TAB_CHATS:
            {
                HubbleV4.NeighborsList listNeighbors = ChattersListManager.getInstance().getNeighborsList();
                // The chats tab always clears, so a null list from ChattersListManager shows an
                // empty list.
                m_ListDisplayed.clear();
                PrepareDisplayListOfMiniprofiles(listNeighbors, HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS);
            }
            break;
        case MainActivity.TAB_REMEMBERED:
            {
                HubbleV4.NeighborsList listFriendedNeighbors = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                HubbleV4.NeighborsList listBlockedNeighbors = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
                // Clears if either list arrived. Friends are appended first and blocked neighbors
                // after, so blocked entries sit at the end of the list.
                if (listFriendedNeighbors != null || listBlockedNeighbors != null)
                {
                    m_ListDisplayed.clear();
                }
                PrepareDisplayListOfMiniprofiles(listFriendedNeighbors, HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS);
                PrepareDisplayListOfMiniprofiles(listBlockedNeighbors, HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS);
            }
            break;
        case MainActivity.TAB_GROUPS:
            // A group serial number of zero means the groups tab shows the list of groups; any
            // other value means it shows that group's members. MainActivity is also asked to
            // refresh its buttons and tab title.
            if (MainActivity.m_GroupSrNoForGroupsTab == 0)
            {
                HubbleV4.GroupsList listGroups = HubbleClient.getInstance().getGroupsList();
                if (listGroups != null)
                {
                    m_ListDisplayed.clear();
                }
                PrepareDisplayListOfGroupprofiles(listGroups);
                if (null != m_MainActivity)
                {
                    m_MainActivity.ShowHideFabs();
                    m_MainActivity.SetTabTitle(MainActivity.TAB_GROUPS, null);
                }
            }
            else
            {
                // Members are looked up by group serial and creator serial together; clearing
                // happens even when this list is null.
                HubbleV4.NeighborsList listGroupMembers = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, MainActivity.m_GroupSrNoForGroupsTab, MainActivity.m_GroupCreatorSrNoForGroupsTab);
                m_ListDisplayed.clear();
                PrepareDisplayListOfMiniprofiles(listGroupMembers, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS);
                if (null != m_MainActivity)
                {
                    m_MainActivity.ShowHideFabs();
                    HubbleV4.GroupProfile groupProfile = HubbleClient.getInstance().getGroupProfile(MainActivity.m_GroupSrNoForGroupsTab, MainActivity.m_GroupCreatorSrNoForGroupsTab);
                    // The title falls back to null when the group is not in the cache.
                    m_MainActivity.SetTabTitle(MainActivity.TAB_GROUPS, (groupProfile != null) ? groupProfile.getName() : null);
                }
            }
            break;
        case MainActivity.TAB_NEIGHBORS:
            {
                HubbleV4.NeighborsList listOrdinaryNeighbors = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                if (listOrdinaryNeighbors != null)
                {
                    m_ListDisplayed.clear();
                }
                PrepareDisplayListOfMiniprofiles(listOrdinaryNeighbors, HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS);
            }
            break;
        }
        // Runs for every tab, including when nothing changed because the lists were null.
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Null leaves the heading unchanged; an empty string blanks it.
     */
    private void DisplayTabInformation(String strInfo)
    {
        if (strInfo != null)
        {
            m_textViewTabInfo.setText(strInfo);
        }
    }

    /**
     * Appends one row per group, sorted by name. A group is flagged when any member that carries a
     * wall posts count is a pending user in HubbleClient.
     */
    private void PrepareDisplayListOfGroupprofiles(HubbleV4.GroupsList listGroups)
    {
        if (null == listGroups)
        {
            Log.e("KnowMe", "groupslist parameter is null in PrepareDisplayListOfGroupprofiles");
            return;
        }
 
        // Counted before sorting; SortGroupsList keeps every group, so the count still matches the
        // sorted list.
        int nNumGroups = listGroups.getGroupprofileCount();
        // With no connection service running, the list is left as it was, apart from any clearing
        // the caller did, and no headings or notices are set.
        if (null == HubbleConnectionService.getInstance())
        {
            KnowMeApp.showToastOnUiThread((Activity) m_Context, m_Context.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT);
            return;
        }
        // The sorted copy replaces the parameter, so indexes below refer to name order.
        listGroups = SortGroupsList(listGroups);
        for (int num = 0; num < nNumGroups; ++num)
        {
            HubbleV4.GroupProfile gp = listGroups.getGroupprofile(num);
            HubbleV4.NeighborsList groupMembers = HubbleClient.getInstance().getNeighborsList(HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, gp.getGroupSrNo(), gp.getCreatorSrNo());
            boolean wallpostsAvailable = false;
            // A null member list leaves the flag false. The loop stops at the first pending
            // member, so the flag is true only if at least one such member exists.
            for (int i = 0; groupMembers != null && i < groupMembers.getMiniprofileCount(); ++i)
            {
                HubbleV4.MiniProfile mp = groupMembers.getMiniprofile(i);
                if (mp.hasWallpostsCount())
                {
                    wallpostsAvailable = HubbleClient.getInstance().isPendingUser(mp.getSrNo());
                    if (wallpostsAvailable)
                    {
                        break;
                    }
                }
            }
            // Rows are appended, so callers clear m_ListDisplayed first when a fresh list is
            // wanted.
            m_ListDisplayed.add(new ProfileItem(m_Context, gp, wallpostsAvailable));
        }
        // The no-groups notice and the heading both use the full group count, since groups are not
        // filtered.
        DisplayNoItemsInformationIfApplicable(m_Context.getResources().getString(R.string.no_groups_text), nNumGroups);
        DisplayTabInformation(String.format(m_Context.getResources().getString(R.string.showing_list_of_groups), nNumGroups));
    }

    /**
     * Appends one row per neighbor that passes the checks below, then sets the empty notice and
     * heading for the list type. Chatting lists keep their given order and are checked for unseen
     * messages. All other lists are sorted and checked for new wall posts. Only ordinary neighbors
     * are filtered.
     */
    private void PrepareDisplayListOfMiniprofiles(HubbleV4.NeighborsList listNeighbors, HubbleV4.NeighborsList.Type type)
    {
        // Blocked rows are marked on the row and leave the heading alone, so on the remembered tab
        // the heading from the friends call stays and counts only friends. For example, 3 friends
        // and 2 blocked show 5 rows under a heading for 3.
        boolean bBlocked = false;
        if (type == HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS)
        {
            bBlocked = true;
        }
        if (null == listNeighbors)
        {
            Log.e("KnowMe", "neighbouslist parameter is null in PrepareDisplayListOfMiniprofiles");
            return;
        }
        int nNumNeighbors = listNeighbors.getMiniprofileCount();
        if (null == HubbleConnectionService.getInstance())
        {
            KnowMeApp.showToastOnUiThread((Activity) m_Context, m_Context.getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT);
            return;
        }
        // Chat entries keep the order ChattersListManager supplies; every other type goes through
        // SortNeighborsList.
        if (type != HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS)
        {
            listNeighbors = SortNeighborsList(listNeighbors);
        }
        // A null location is allowed; rows are still built with it, distance filtering is skipped,
        // and the ordinary tab picks a location-specific empty notice.
        Location myLocation = LocationTracker.getInstance(m_Context).getCurrentLocation(false);
        if (myLocation == null)
        {
            if (type == HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS)
            {
                Log.e("KnowMe", "mylocation is null in DisplayMiniProfiles");
            }
        }
        int nNumItems = 0;
        // nNumItems counts only rows that passed, unlike nNumNeighbors, which counts everything
        // received.
        for (int selfLoop = 0; selfLoop < nNumNeighbors; ++selfLoop)
        {
            boolean hasNewWallposts = false;
            if (type != HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS)
            {
                hasNewWallposts = HubbleClient.getInstance().isPendingUser(listNeighbors.getMiniprofile(selfLoop).getSrNo());
            }
            boolean unSeenMsgs = false;
            if (type == HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS)
            {
                long groupSrNo = 0;
                // For a chat entry marked as a group, the handle registration number serves as the
                // group serial number. Person-to-person chats use group zero in the
                // pending-message lookup.
                if (listNeighbors.getMiniprofile(selfLoop).getGender() == ChatActivity.GENDER_GROUP)
                {
                    groupSrNo = listNeighbors.getMiniprofile(selfLoop).getHandleRegNo();
                }
                unSeenMsgs = HubbleClient.getInstance().hasPendingMessage(groupSrNo, listNeighbors.getMiniprofile(selfLoop).getSrNo());
            }
            // Non-ordinary lists are never filtered. Ordinary neighbors must be visible and then
            // pass IsPassedByFilter; the second check is skipped once visibility fails.
            boolean bPassedByFilter = true;
            if (type == HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS)
            {
                bPassedByFilter = listNeighbors.getMiniprofile(selfLoop).getIsVisible();
            }
            if (bPassedByFilter && type == HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS)
            {
                bPassedByFilter = IsPassedByFilter(listNeighbors.getMiniprofile(selfLoop), myLocation);
            }
            if (bPassedByFilter)
            {
                ProfileItem profileItem = new ProfileItem(m_Context, listNeighbors.getMiniprofile(selfLoop), myLocation, bBlocked, hasNewWallposts, unSeenMsgs, type == HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS);
                m_ListDisplayed.add(profileItem);
                ++nNumItems;
            }
        }
        // Blocked neighbors have no case here, so they set neither the notice nor a heading text;
        // the groups members case sets a heading but no empty notice.
        String strTabHeading = "";
        switch(type)
        {
        case ORDINARY_NEIGHBORS:
            if (myLocation == null)
            {
                DisplayNoItemsInformationIfApplicable(m_Context.getResources().getString(R.string.no_neighbors_location_text), nNumItems);
            }
            else
            {
                DisplayNoItemsInformationIfApplicable(m_Context.getResources().getString(R.string.no_neighbors_filter_text), nNumItems);
            }
            // The not-visible note is added only when at least one neighbor is listed. With zero
            // items the empty notice is shown instead.
            boolean bIsSelfVisible = KnowMePrefs.getBoolean(m_MainActivity, "IsVisible");
            strTabHeading = String.format(m_Context.getResources().getString(R.string.showing_list_of_neighbors), nNumItems);
            if (!bIsSelfVisible && (0 != nNumItems))
            {
                strTabHeading += (".\r\n" + m_Context.getResources().getString(R.string.you_arent_visible) + ".");
            }
            break;
        case FRIENDED_NEIGHBORS:
            DisplayNoItemsInformationIfApplicable(m_Context.getResources().getString(R.string.no_friends_text), nNumItems);
            strTabHeading = String.format(m_Context.getResources().getString(R.string.showing_list_of_friends), nNumItems);
            break;
        case GROUPED_NEIGHBORS:
            strTabHeading = String.format(m_Context.getResources().getString(R.string.showing_list_of_groupmembers), nNumItems);
            break;
        case CHATTING_NEIGHBORS:
            DisplayNoItemsInformationIfApplicable(m_Context.getResources().getString(R.string.no_conversations_text), nNumItems);
            strTabHeading = String.format(m_Context.getResources().getString(R.string.showing_list_of_chatters), nNumItems);
            break;
        }
        // Blocked lists skip the heading so they do not replace the friends heading written by the
        // preceding call.
        if (false == bBlocked)
        {
            DisplayTabInformation(strTabHeading);
        }
    }

    /**
     * Returns false at the first preference that rules the profile out. A value of zero in any
     * filter preference turns that filter off.
     */
    private boolean IsPassedByFilter(HubbleV4.MiniProfile mp, Location myLocation)
    {
        FilterPreferences filterPreferences = FilterPreferences.getInstance(m_Context);
        // Value 2 keeps only connected profiles and value 1 keeps only disconnected ones.
        if (0 != filterPreferences.onlineStatusFilter)
        {
            if (2 == filterPreferences.onlineStatusFilter && false == mp.getIsConnected())
                return false;
            if (1 == filterPreferences.onlineStatusFilter && true == mp.getIsConnected())
                return false;
        }

        // Value 1 drops profiles of gender 0 and value 2 drops those of gender 1; other gender
        // values always pass.
        if (0 != filterPreferences.genderFilter)
        {
            if (1 == filterPreferences.genderFilter && 0 == mp.getGender())
                return false;
            if (2 == filterPreferences.genderFilter && 1 == mp.getGender())
                return false;
        }

        // Only logs. The distance filter itself is skipped by the condition below whenever the
        // "DSL" preference is set.
        if (KnowMePrefs.getBoolean(m_Context, "DSL") && filterPreferences.distanceFilter != 0)
        {
            Log.e("KnowMe", "You have chosen to not to show location. Location filter will not be applicable");
        }

        // Distance is filtered only when the device location is known and the "DSL" preference is
        // off.
        if (null != myLocation && !KnowMePrefs.getBoolean(m_Context, "DSL"))
        {
            if (0 != filterPreferences.distanceFilter)
            {
                // The distance is divided by 1000 before the thresholds are applied. A negative
                // result rules the profile out.
                float fRange = KnowMeApp.distanceToProfile(myLocation, mp);
                fRange /= 1000;
                if (fRange < 0)
                    return false;
                // Higher filter values mean tighter limits: 8 allows up to 1, 7 up to 5, 6 up to
                // 10, 5 up to 50, 4 up to 100, 3 up to 500, 2 up to 1000 and 1 up to 5000. For
                // example, a scaled distance of 7 passes filter 6 but fails filter 7.
                if (8 == filterPreferences.distanceFilter && fRange > 1)
                    return false;
                if (7 == filterPreferences.distanceFilter && fRange > 5)
                    return false;
                if (6 == filterPreferences.distanceFilter && fRange > 10)
                    return false;
                if (5 == filterPreferences.distanceFilter && fRange > 50)
                    return false;
                if (4 == filterPreferences.distanceFilter && fRange > 100)
                    return false;
                if (3 == filterPreferences.distanceFilter && fRange > 500)
                    return false;
                if (2 == filterPreferences.distanceFilter && fRange > 1000)
                    return false;
                if (1 == filterPreferences.distanceFilter && fRange > 5000)
                    return false;
            }
        }

        // Value 2 requires a non-empty icon URL and value 1 requires an empty one.
        if (0 != filterPreferences.profilePicFilter)
        {
            if (2 == filterPreferences.profilePicFilter && mp.getIconURL().length() == 0)
                return false;
            if (1 == filterPreferences.profilePicFilter && mp.getIconURL().length() != 0)
                return false;
        }

        // Applies only to disconnected profiles; a connected profile passes this filter whatever
        // its last activity time.
        if (false == mp.getIsConnected() && 0 != filterPreferences.lastOnlineTimeFilter)
        {
            // The last activity time is subtracted from the current time in milliseconds, then
            // divided down to seconds.
            long timeElapsedSinceActivity_Seconds = (System.currentTimeMillis() - mp.getUTCTimeOfLastActivity()) / 1000;
            // Limits are 60 seconds for value 4, one hour for 3, one day for 2 and seven days for
            // 1. For example, a profile last active 2 hours ago passes value 2 but fails value 3.
            if (4 == filterPreferences.lastOnlineTimeFilter && timeElapsedSinceActivity_Seconds > (60))
                return false;
            if (3 == filterPreferences.lastOnlineTimeFilter && timeElapsedSinceActivity_Seconds > (60 * 60))
                return false;
            if (2 == filterPreferences.lastOnlineTimeFilter && timeElapsedSinceActivity_Seconds > (60 * 60 * 24))
                return false;
            if (1 == filterPreferences.lastOnlineTimeFilter && timeElapsedSinceActivity_Seconds > (60 * 60 * 24 * 7))
                return false;
        }
        return true;
    }

    /**
     * Returns a new list sorted case-insensitively by group name. It carries over the result
     * field, and the groups are copied from the input list, which itself is not modified.
     */
    private HubbleV4.GroupsList SortGroupsList(HubbleV4.GroupsList list)
    {
        // Copied into an ArrayList because Collections.sort needs a mutable list.
        ArrayList<HubbleV4.GroupProfile> sortedList = new ArrayList<>(list.getGroupprofileList());
        class GroupProfileNameComparator implements java.util.Comparator
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return compareGroupProfiles((HubbleV4.GroupProfile)o1, (HubbleV4.GroupProfile)o2);
            }

            public int compareGroupProfiles(HubbleV4.GroupProfile g1, HubbleV4.GroupProfile g2)
            {
                return (g1.getName().compareToIgnoreCase(g2.getName()));
            }
        }
        Collections.sort(sortedList, new GroupProfileNameComparator());
        // Only the group profiles and the result field are copied into the rebuilt list.
        return (HubbleV4.GroupsList.newBuilder().addAllGroupprofile(sortedList).setGroupslistresult(list.getGroupslistresult()).build());
    }

    /**
     * With needLocation true it keeps profiles that have both latitude and longitude. With false
     * it keeps those that have neither. A profile with only one coordinate ends up in neither
     * list.
     */
    private List<HubbleV4.MiniProfile> getMiniprofiles(List<HubbleV4.MiniProfile> list, boolean needLocation)
    {
        List<HubbleV4.MiniProfile> l = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i)
        {
            if (needLocation)
            {
                if (list.get(i).hasLatitude() && list.get(i).hasLongitude())
                {
                    l.add(list.get(i));
                }
            }
            else
            {
                // Input order is preserved in both result lists.
                if (!list.get(i).hasLatitude() && !list.get(i).hasLongitude())
                {
                    l.add(list.get(i));
                }
            }
        }
        return l;
    }

    /**
     * Builds a sorted copy that keeps the result, type and format fields. A stored sort order of 0
     * sorts by distance; any other value sorts case-insensitively by username.
     */
    private HubbleV4.NeighborsList SortNeighborsList(HubbleV4.NeighborsList list)
    {
        ArrayList<HubbleV4.MiniProfile> sortedList = new ArrayList<>(list.getMiniprofileList());
        // Under distance order, profiles with coordinates are sorted nearest first and profiles
        // without coordinates follow in their original order.
        if (KnowMePrefs.getInt(m_Context, "Filter_SortOrder") == 0)
        {
            List<HubbleV4.MiniProfile> l1 = getMiniprofiles(sortedList, true);
            List<HubbleV4.MiniProfile> l2 = getMiniprofiles(sortedList, false);
            class MiniProfileDistanceComparator implements java.util.Comparator
            {
                /**
                 * The location is read once when the comparator is created, not on each
                 * comparison. It is null when no connection service is running.
                 */
                private Location location = (HubbleConnectionService.getInstance() == null) ? null : LocationTracker.getInstance(m_Context).getCurrentLocation(false);
                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareDistances((HubbleV4.MiniProfile)o1, (HubbleV4.MiniProfile)o2);
                }
                public int compareDistances(HubbleV4.MiniProfile mp1, HubbleV4.MiniProfile mp2)
                {
                    // Without a location every pair compares equal, and since Collections.sort is
                    // stable, the located profiles keep their received order.
                    if (location != null)
                    {
                        float dist1 = KnowMeApp.distanceToProfile(location, mp1);
                        float dist2 = KnowMeApp.distanceToProfile(location, mp2);
                        if (dist1 < dist2)
                        {
                            return (-1);
                        }
                        else if (dist1 > dist2)
                        {
                            return (+1);
                        }
                    }
                    return (0);
                }
            }
            Collections.sort(l1, new MiniProfileDistanceComparator());
            // Profiles with only one coordinate appear in neither l1 nor l2, so they are not in
            // the returned list.
            return (HubbleV4.NeighborsList.newBuilder().addAllMiniprofile(l1).addAllMiniprofile(l2).setNeighborsListResult(list.getNeighborsListResult()).setType(list.getType()).setFormat(list.getFormat()).build());
        }
        // The comparator is declared after the distance branch's early return, so it is used only
        // for nonzero sort orders.
        class MiniProfileUsernameComparator implements java.util.Comparator
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return compareUsernames((HubbleV4.MiniProfile)o1, (HubbleV4.MiniProfile)o2);
            }
            public int compareUsernames(HubbleV4.MiniProfile mp1, HubbleV4.MiniProfile mp2)
            {
                return (mp1.getUsername().compareToIgnoreCase(mp2.getUsername()));
            }
        }
        Collections.sort(sortedList, new MiniProfileUsernameComparator());
        // Contains every input profile, unlike the distance branch.
        return (HubbleV4.NeighborsList.newBuilder().addAllMiniprofile(sortedList).setNeighborsListResult(list.getNeighborsListResult()).setType(list.getType()).setFormat(list.getFormat()).build());
    }

    /**
     * Callbacks from the touch listener. The position is the row's layout position in the
     * recycler, which indexes m_ListDisplayed.
     */
    interface RecyclerClickListener
    {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
