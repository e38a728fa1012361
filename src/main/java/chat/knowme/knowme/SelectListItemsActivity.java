/*
 * Shows a list of profiles with a checkbox on each row and passes the checked ones to KnowMeApp as
 * pending items when the user confirms. The static ListType picks the source list, the title, the
 * header text and the button labels. onCreate clears any pending items, wires the RecyclerView to
 * a new SelectableListAdapter, then calls DisplaySelectableList. That method fills the adapter
 * from HubbleClient for friends, or from ChattersListManager for conversations, filtering out rows
 * the user cannot post to. clickStoreSelectedItems later reads the checked rows back from the same
 * adapter.
 */
package chat.knowme.knowme;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SelectListItemsActivity  extends ActivityWhichNeedsToWait {
    public static final int FRIENDS_LIST = 1, CONVERSATIONS_LIST = 2;
    private final int DISPLAY_FRIENDS_LIST = 1;
    /**
     * Read only in onCreate and DisplaySelectableList, so callers set it to FRIENDS_LIST or
     * CONVERSATIONS_LIST before starting the activity. With any other value there is no title,
     * neighborsList stays null and the list, header and buttons are left as the layout defines
     * them.
     */
    public static int ListType = 0;
    private int m_BackgroundActivityCode = 0;
    /**
     * Static and replaced on every onCreate. DisplaySelectableList and clickStoreSelectedItems
     * dereference it, so both rely on the itemsListView being found at creation.
     */
    private static SelectableListAdapter m_ListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_listitems);

        Toolbar toolbar = (Toolbar) findViewById(R.id.select_items_toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                String title = null;
                if (ListType == FRIENDS_LIST)
                    title = getResources().getString(R.string.select_group_members_activity_title);
                else if(ListType == CONVERSATIONS_LIST)
                    title = getResources().getString(R.string.select_conversations_activity_title);
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }

        // Cleared first so that leaving by the toolbar's back arrow, which only calls finish,
        // leaves no earlier selection pending. Only clickStoreSelectedItems sets it again.
        KnowMeApp.setPendingItems(null);
        RecyclerView listView = (RecyclerView) findViewById(R.id.itemsListView);
        if (listView != null) {
            m_ListAdapter = new SelectableListAdapter(this);
            listView.setHasFixedSize(true);
            listView.setLayoutManager(new LinearLayoutManager(this));
            //add the dividing line between the rows
            listView.addItemDecoration(new DividerItemDecoration(this));
            listView.setItemAnimator(new DefaultItemAnimator());

            listView.setAdapter(m_ListAdapter);
        }

        DisplaySelectableList();
    }

    private void DisplaySelectableList() {
        HubbleV4.NeighborsList neighborsList = null;
        // Passed to each ProfileItem. It is true only for the conversations list.
        boolean fShowLastActivity = false;
        if(ListType == FRIENDS_LIST) {
            neighborsList = HubbleClient.getInstance().getNeighborsListCopy(HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
            fShowLastActivity = false;
        } else if(ListType == CONVERSATIONS_LIST) {
            neighborsList = ChattersListManager.getInstance().getNeighborsList();
            fShowLastActivity = true;
        }
        if(neighborsList != null) {
            //checkboxes
            m_ListAdapter.clear();

            int neighbours = neighborsList.getMiniprofileCount();
            int itemsToDisplay = 0;

            Button topButton = (Button)findViewById(R.id.button_process_selection_top);
            Button bottomButton = (Button)findViewById(R.id.button_process_selection_bottom);
            TextView headerTextView = (TextView)findViewById(R.id.itemslist_textview);
            for (int i = 0; i < neighbours; i++) {
                HubbleV4.MiniProfile neighbour = neighborsList.getMiniprofile(i);
                boolean fDisplayThis = true;
                if (ListType == FRIENDS_LIST) {
                    fDisplayThis = true;
                } else if(ListType == CONVERSATIONS_LIST) {
                    // Group rows are kept only if the user has joined the group and may post in
                    // it.
                    if(neighbour.getGender() == ChatActivity.GENDER_GROUP) {
                        //only groups the user has joined and is allowed to post to
                        HubbleV4.GroupProfile groupProfile = HubbleClient.getInstance().getGroupProfile(neighbour.getSrNo(), neighbour.getHandleRegNo());
                        HubbleV4.MiniProfile ownGroupMembership;
                        // Stays true only when the group profile exists and the user's own
                        // membership entry exists and reports a joined group. That entry is looked
                        // up in GROUPED_NEIGHBORS by the user's SrNo, the group SrNo and the
                        // creator SrNo. It is assigned inside the condition, and any null in the
                        // chain yields false.
                        fDisplayThis = fDisplayThis && ((groupProfile != null && (ownGroupMembership = HubbleClient.getInstance().getMiniProfileFromList(KnowMePrefs.getSrNo(this), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, groupProfile.getGroupSrNo(), groupProfile.getCreatorSrNo())) != null)? ownGroupMembership.getHasJoinedGroup(): false);
                        if(fDisplayThis) {
                            boolean fIsGroupAdmin = HubbleClient.getInstance().getMiniProfileFromList(KnowMePrefs.getSrNo(this), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, groupProfile.getGroupSrNo(), groupProfile.getCreatorSrNo()).getIsGroupAdmin();
                            // For example, an admin-only group where the user is not an admin
                            // gives false. A group open to all members gives true whatever the
                            // admin flag is.
                            fDisplayThis = !groupProfile.getOnlyAdminCanPost() || fIsGroupAdmin;
                        }
                    } else {
                        // Non-group rows are hidden when the neighbour is blocked. When the "DnD"
                        // preference is on, anyone who is not a friend is hidden as well.
                        fDisplayThis = !HubbleClient.getInstance().hasMiniProfileInList(neighbour.getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
                        //in "DnD" mode only friends are shown
                        if(KnowMePrefs.getBoolean(this, "DnD") && !HubbleClient.getInstance().hasMiniProfileInList(neighbour.getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0)) {
                            fDisplayThis = false;
                        }
                    }
                }


                // itemsToDisplay counts only the rows actually added. It decides below between the
                // populated texts and the empty-list texts.
                if (fDisplayThis) {
                    m_ListAdapter.add(new ProfileItem(this, neighbour, null, false, false, false, fShowLastActivity));
                    itemsToDisplay++;
                }
            }

            // With at least one row, the header describes the list and both buttons carry the
            // action label for the list type.
            if (itemsToDisplay > 0) {
                m_ListAdapter.notifyDataSetChanged();
                if(headerTextView != null) {
                    if(ListType == FRIENDS_LIST)
                        headerTextView.setText(R.string.friendslist_text);
                    else if(ListType == CONVERSATIONS_LIST)
                        headerTextView.setText(R.string.conversationslist_text);
                    headerTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
                }

                if(bottomButton != null && topButton != null) {
                    if (ListType == FRIENDS_LIST) {
                        bottomButton.setText(R.string.add_members);
                        topButton.setText(R.string.add_members);
                    }  else if(ListType == CONVERSATIONS_LIST) {
                        bottomButton.setText(R.string.share_contents);
                        topButton.setText(R.string.share_contents);
                    }
                }
            } else {
                if(headerTextView != null) {
                    if(ListType == FRIENDS_LIST)
                        headerTextView.setText(R.string.no_friends_text);
                    else if(ListType == CONVERSATIONS_LIST)
                        headerTextView.setText(R.string.no_conversations_text);
                    headerTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
                }
                // With nothing to show, both buttons read "close".
                if(bottomButton != null && topButton != null) {
                    bottomButton.setText(R.string.close);
                    topButton.setText(R.string.close);
                }
            }
        }

    }

    /**
     * Called with the clicked button, which is unused. With at least one checked row it stores the
     * selection and finishes. Otherwise it shows an error and the activity stays open.
     */
    public void clickStoreSelectedItems(View cv) {
        if(m_ListAdapter.GetSelectedItems().size() != 0) {
            KnowMeApp.setPendingItems(m_ListAdapter.GetSelectedItems());
            finish();
        } else {
            String message = getResources().getString(R.string.please_make_selection);
            KnowMeApp.showError(this, message, 0);
        }
    }
    /**
     * These hooks of ActivityWhichNeedsToWait do nothing here, because the list is filled
     * synchronously in onCreate.
     */
    @Override
    public void onPreExecute() {
    }

    @Override
    public void doInBackground() {
        switch (m_BackgroundActivityCode) {
            case DISPLAY_FRIENDS_LIST: {
            }
        }
    }

    @Override
    public void onPostExecute() {
        switch (m_BackgroundActivityCode) {
            case DISPLAY_FRIENDS_LIST: {
            }
        }
    }
}
