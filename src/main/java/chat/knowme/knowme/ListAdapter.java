/*
 * Fills RecyclerView rows from the items held by ListsAndChats and turns taps on those rows into
 * navigation or confirmation dialogs. onBindViewHolder reads the ProfileItem at each position and
 * sets its texts, visibility and badges. It loads the icon through Picasso, falling back to
 * bundled drawables, and attaches a RowClickListener to each tappable view, tagged with an action
 * code naming which view it sits on. RowClickListener.onClick branches on that code and on
 * m_TabIndex: icon and overflow taps build a PopupMenu whose items are chosen and enabled from
 * HubbleClient list and admin lookups, and the other taps open an activity or a group member list.
 * The click paths that start an activity first store the target profile in KnowMeApp, and on the
 * groups tab they also copy MainActivity's group ids into KnowMeApp's context fields.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Binds ListsAndChats items to list_row views. m_TabIndex, one of MainActivity's TAB_ indexes,
 * selects tab-specific text, menus and click actions.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

	private ListsAndChats m_ListAndChats;
	private Context m_Context;
	private int m_TabIndex;
	/**
	 * Action codes given to RowClickListener to tell which view was tapped. The icon and the
	 * overflow button share one code, so both open the same popup menu.
	 */
	private final int CLICKED_ICON_OR_OVERFLOW = 1;
	private final int CLICKED_ROW = 2;
	private final int CLICKED_COUNTERBELOWICON = 3;
	private final int CLICKED_REDNOTIFICATION = 4;

	/**
	 * Holds the row's child views, looked up once when the row is inflated. m_view is the inflated
	 * root, which onBindViewHolder searches again for the views it does not cache.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {

		TextView nameinlist;
		TextView rednotification;
		TextView middleline;
		TextView lastline;
		TextView counterbelowicon;
		public ImageView icon;
		View m_view;
		
		MyViewHolder(View view) {
			super(view);
			nameinlist = (TextView) view.findViewById(R.id.nameinlist);
			rednotification = (TextView) view.findViewById(R.id.rednotification);
			middleline = (TextView) view.findViewById(R.id.middleline);
			lastline = (TextView) view.findViewById(R.id.lastline);
			counterbelowicon = (TextView) view.findViewById(R.id.counterbelowicon);
			icon = (ImageView) view.findViewById(R.id.neighborlisticon);
			m_view = view;
		}
	}
	
	public ListAdapter(ListsAndChats listsAndChats, Context context, int tabIndex) {
		m_ListAndChats = listsAndChats;
		m_Context = context;
		m_TabIndex = tabIndex;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to its parent itself.
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_row, parent, false);
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, int position) {
		// position runs from 0 to getItemCount() - 1, and both read the same ListsAndChats
		// instance.
		final ProfileItem listItem = m_ListAndChats.GetListItem(position);

		View row = holder.m_view.findViewById(R.id.list_row);

		// Row views are recycled, so every bind must either set or clear each listener. Otherwise
		// a row would keep the listener of the item it last showed. Items with no group profile
		// whose SrNo equals the one stored in KnowMePrefs get no click handlers on any view.
		if (listItem.getGroupProfile() == null && listItem.getSrNo() == KnowMePrefs.getSrNo(m_Context))
			row.setOnClickListener(null);
		else
			row.setOnClickListener(new RowClickListener(m_Context, listItem, CLICKED_ROW));

		View icon = holder.m_view.findViewById(R.id.neighborlisticon);

		if (listItem.getGroupProfile() == null && listItem.getSrNo() == KnowMePrefs.getSrNo(m_Context))
			icon.setOnClickListener(null);
		else
			icon.setOnClickListener(new RowClickListener(m_Context, listItem, CLICKED_ICON_OR_OVERFLOW));

		View checkbox = holder.m_view.findViewById(R.id.checkbox_selectrow);

		// The selection checkbox is never used here, so every bind hides it and drops any
		// listener.
		checkbox.setOnClickListener(null);
		checkbox.setVisibility(View.GONE);

		View overflow = holder.m_view.findViewById(R.id.item_overflow);

		// For the same items that get no click handlers, the overflow button is also hidden, not
		// just made inert.
		if (listItem.getGroupProfile() == null && listItem.getSrNo() == KnowMePrefs.getSrNo(m_Context)) {
			overflow.setOnClickListener(null);
			overflow.setVisibility(View.GONE);
		} else {
			overflow.setVisibility(View.VISIBLE);
			overflow.setOnClickListener(new RowClickListener(m_Context, listItem, CLICKED_ICON_OR_OVERFLOW));
		}

		View counterbelowicon = holder.m_view.findViewById(R.id.counterbelowicon);

		if (listItem.getGroupProfile() == null && listItem.getSrNo() == KnowMePrefs.getSrNo(m_Context))
			counterbelowicon.setOnClickListener(null);
		else
			counterbelowicon.setOnClickListener(new RowClickListener(m_Context, listItem, CLICKED_COUNTERBELOWICON));

		View rednotification = holder.m_view.findViewById(R.id.rednotification);

		if (listItem.getGroupProfile() == null && listItem.getSrNo() == KnowMePrefs.getSrNo(m_Context))
			rednotification.setOnClickListener(null);
		else
			rednotification.setOnClickListener(new RowClickListener(m_Context, listItem, CLICKED_REDNOTIFICATION));

		View middleline = holder.m_view.findViewById(R.id.middleline);

		// && binds tighter than ||, so the middle line is hidden in two cases: a group item shown
		// on the groups tab, or a mini-profile item whose SrNo matches the stored one.
		if (listItem.getGroupProfile() != null && m_TabIndex == MainActivity.TAB_GROUPS || 
			listItem.getMiniProfile() != null && listItem.getSrNo() == KnowMePrefs.getSrNo(m_Context))
			middleline.setVisibility(View.GONE);
		else
			middleline.setVisibility(View.VISIBLE);

		// show username text
		holder.nameinlist.setText(listItem.getName());
		holder.nameinlist.setTextColor(listItem.getTextColor());
		// show activity text 
		holder.middleline.setText(listItem.getLastActivityText());
		holder.middleline.setTextColor(listItem.getActivityColor());
		// show status text, formatted on the chats tab
		if (m_TabIndex == MainActivity.TAB_CHATS) {
			// Only the chats tab runs the status through KnowMeApp.formatMarkup. The other tabs
			// show the raw status text.
			CharSequence statusText = KnowMeApp.formatMarkup(listItem.getStatusText(), m_Context);
			holder.lastline.setText(statusText);
		} else {
			holder.lastline.setText(listItem.getStatusText());
		}
		// show the new posts or new messages notification
		if (listItem.hasNewWallposts()) {
			if (listItem.getGroupProfile() != null)
				holder.rednotification.setText(R.string.red_yellow_notification_new_post_by_members);
			else
				holder.rednotification.setText(R.string.red_yellow_notification_new_posts);
			holder.rednotification.setVisibility(View.VISIBLE);
		} else if (listItem.hasNewMessages()) {
			holder.rednotification.setText(R.string.red_yellow_notification_new_messages);
			holder.rednotification.setVisibility(View.VISIBLE);
		} else {
			holder.rednotification.setVisibility(View.GONE);
		}
		// show the wallposts or members count below the icon
		int count = listItem.getCount();

		// A zero count hides the counter. Otherwise mini-profile items format it with the
		// wallposts string and all other items with memberscount; for example, a count of 3 is
		// passed as the single format argument.
		if (count != 0) {
			counterbelowicon.setVisibility(View.VISIBLE);
			if (listItem.getMiniProfile() != null) {
				String str = String.format(m_Context.getResources().getString(R.string.wallposts), count);
				holder.counterbelowicon.setText(str);
			} else {
				String str = String.format(m_Context.getResources().getString(R.string.memberscount), count);
				holder.counterbelowicon.setText(str);
			}
		} else
			counterbelowicon.setVisibility(View.GONE);
		
		// tag the row views with their holder
		holder.nameinlist.setTag(holder);
		holder.middleline.setTag(holder);
		holder.lastline.setTag(holder);
		holder.icon.setTag(holder);
		holder.counterbelowicon.setTag(holder);
		
		// load the icon
		if (listItem.getIconUrl() == null || listItem.getIconUrl().length() == 0) {
			Picasso.with(m_Context)
			    .load(R.drawable.greyperson_rounded)
			    .resize(70, 70)
			    .into(holder.icon);
		} else if (listItem.getIconUrl().compareTo("blocked") == 0) {
			Picasso.with(m_Context)
			    .load(R.drawable.greyperson_blocked)
			    .resize(70, 70)
			    .into(holder.icon);
		} else
			Picasso.with(m_Context)
			    .load(listItem.getIconUrl())
			    .resize(70, 70)
			    .transform(new RoundedCornersTransformation())
				.placeholder(R.drawable.greyperson_rounded)
			    .into(holder.icon, new Callback() {
			    	
			    	@Override
			        public void onError() {
			    		// On a failed download the fallback image is set explicitly, replacing
			    		// whatever the placeholder left in the view.
			    		holder.icon.setImageResource(R.drawable.greyperson_rounded);
			        }

					@Override
					public void onSuccess() {
					}
			    });
	}

	@Override
	public int getItemCount() {
		// Keeps the count in step with GetListItem, which onBindViewHolder indexes by position.
		return m_ListAndChats.GetListSize();
	}

	/**
	 * Crops the centre square and draws it into a new bitmap with rounded corners. For a 100x60
	 * source, size is 60, x is 20 and y is 0, giving a 60x60 crop with corner radius 60/8 = 7.5.
	 * key() gives Picasso a distinct cache key for images produced by this transformation.
	 */
	public class RoundedCornersTransformation implements Transformation {
	    @Override
	    public Bitmap transform(Bitmap source) {
	        int size = Math.min(source.getWidth(), source.getHeight());

	        int x = (source.getWidth() - size) / 2;
	        int y = (source.getHeight() - size) / 2;

	        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
	        // Bitmap.createBitmap can hand back the source itself when the crop covers it
	        // entirely, so the source is recycled only when a separate copy was made.
	        if (squaredBitmap != source) {
	            source.recycle();
	        }

	        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

	        Canvas canvas = new Canvas(bitmap);
	        Paint paint = new Paint();
	        // CLAMP tiling with the square bitmap as shader makes the rounded shape painted with
	        // this paint show the cropped image.
	        BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
	        paint.setShader(shader);
	        paint.setAntiAlias(true);

	        float r = size/8f;
	        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), r, r, paint);

	        // The intermediate square is no longer needed once it has been drawn into the output
	        // bitmap.
	        squaredBitmap.recycle();
	        return bitmap;
	    }

	    @Override
	    public String key() {
	        return "rounded_corners";
	    }
	}	
	
	/**
	 * Same centre-square crop as RoundedCornersTransformation, but drawn as a circle. With size 60
	 * the centre is (30,30) and the radius is 30, so the circle touches all four edges.
	 */
	public class CircleTransformation implements Transformation {
	    @Override public Bitmap transform(Bitmap source) {
	        int size = Math.min(source.getWidth(), source.getHeight());

	        int x = (source.getWidth() - size) / 2;
	        int y = (source.getHeight() - size) / 2;

	        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
	        if (squaredBitmap != source) {
	            source.recycle();
	        }

	        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

	        Canvas canvas = new Canvas(bitmap);
	        Paint paint = new Paint();
	        BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
	        paint.setShader(shader);
	        paint.setAntiAlias(true);

	        float r = size/2f;
	        canvas.drawCircle(r, r, r, paint);

	        squaredBitmap.recycle();
	        return bitmap;
	    }

	    @Override
	    public String key() {
	        return "circle";
	    }
	}

	/**
	 * Captures the item and action code at bind time. m_TabIndex and the MainActivity group ids
	 * are read only when the tap happens.
	 */
	private class RowClickListener implements View.OnClickListener {
		
		private Context context;
		private ProfileItem listItem;
		int action;

		RowClickListener(Context context, ProfileItem listItem, int action) {
			this.context = context;
			this.listItem = listItem;
			this.action = action;
		}
		
		@Override
		public void onClick(View v) {
			switch (action) {
			case CLICKED_ICON_OR_OVERFLOW:
			    PopupMenu popup = new PopupMenu(context, v);
				// The menu resource depends on the tab. On the chats tab an item with no mini
				// profile is treated as a group, and neighbours are split into friend, blocked and
				// other by HubbleClient list membership.
				switch (m_TabIndex) {
				case MainActivity.TAB_CHATS:
					if (listItem.getMiniProfile() == null) {		// group
						popup.inflate(R.menu.chats_popup_menu_for_group);
					} else {										// neighbor
						if (HubbleClient.getInstance().hasMiniProfileInList(listItem.getMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0))
							popup.inflate(R.menu.chats_popup_menu_for_friend);
						else if (HubbleClient.getInstance().hasMiniProfileInList(listItem.getMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0))
							popup.inflate(R.menu.chats_popup_menu_for_blocked);
						else
							popup.inflate(R.menu.chats_popup_menu_for_nonfriend);
					}
					break;
				case MainActivity.TAB_REMEMBERED:
					// On this tab the mini profile is read without a null check, so every item
					// here must carry one.
					if (HubbleClient.getInstance().hasMiniProfileInList(listItem.getMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0))
						popup.inflate(R.menu.blocked_neighbors_popup_menu);
					else
						popup.inflate(R.menu.friends_popup_menu);
					break;
				case MainActivity.TAB_GROUPS:
					if (listItem.getMiniProfile() == null)			// group
						popup.inflate(R.menu.groups_popup_menu);
					else if (HubbleClient.getInstance().hasMiniProfileInList(listItem.getMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0))
						popup.inflate(R.menu.friends_popup_menu);
					else
						popup.inflate(R.menu.neighbors_popup_menu);
					break;
				case MainActivity.TAB_NEIGHBORS:
					popup.inflate(R.menu.neighbors_popup_menu);
					break;
				}
				
				// force the popup menu to show its icons
				try { 
				    // Reads PopupMenu's field mPopup by reflection and calls
				    // setForceShowIcon(true) on the object it holds. If the field or method cannot
				    // be found, the exception is only logged and the popup still shows, just
				    // without icons.
				    Field mFieldPopup=PopupMenu.class.getDeclaredField("mPopup"); 
				    mFieldPopup.setAccessible(true); 
				    Object mPopupHelper = mFieldPopup.get(popup); 
				    Class<?> classPopupHelper = mPopupHelper.getClass(); 
				    Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", new Class[]{boolean.class}); 
				    setForceIcons.invoke(mPopupHelper, true); 
				} catch (Exception e) { 
				    Log.e("KnowMe", "Error forcing menu icons to show", e); 
				}

			    // Registered before show(), so it is in place as soon as the menu can be used.
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Before any menu action runs, the tapped item becomes KnowMeApp's current
						// profile. On the chats tab the copy held by HubbleClient is preferred; if
						// HubbleClient has none, the list's copy with its status cleared is used.
						if (listItem.getMiniProfile() != null) {
							if (m_TabIndex == MainActivity.TAB_CHATS) {
								HubbleV4.MiniProfile miniProfile = HubbleClient.getInstance().findMiniProfile(listItem.getMiniProfile().getSrNo());
								if (miniProfile == null)
									miniProfile = listItem.getMiniProfile().toBuilder().clearStatus().build();
								KnowMeApp.setCurrentMiniProfile(miniProfile);
							} else
								KnowMeApp.setCurrentMiniProfile(listItem.getMiniProfile());
						} else {
							if (m_TabIndex == MainActivity.TAB_CHATS) {
								HubbleV4.GroupProfile groupProfile = HubbleClient.getInstance().getGroupProfile(listItem.getGroupProfile().getGroupSrNo(), listItem.getGroupProfile().getCreatorSrNo());
								if (groupProfile == null)
									groupProfile = listItem.getGroupProfile().toBuilder().clearStatus().build();
								KnowMeApp.setCurrentGroupProfile(groupProfile);
							} else
								KnowMeApp.setCurrentGroupProfile(listItem.getGroupProfile());
						}
						// Known item ids return true. Any other id returns false, reporting the
						// click as not handled.
						boolean bReturn = true;
						switch (item.getItemId()) {
						case R.id.send_message:
							KnowMeApp.startActivityByName(ChatActivity.class.getName(), context, false);
							break;
						case R.id.read_posts:
							if (m_TabIndex == MainActivity.TAB_GROUPS) {
								// On the groups tab, the selected group's SrNo and creator SrNo
								// are handed over through KnowMeApp.contextGroupSrNo and
								// contextGroupCreatorSrNo before the activity starts.
								KnowMeApp.contextGroupSrNo = MainActivity.m_GroupSrNoForGroupsTab;
								KnowMeApp.contextGroupCreatorSrNo = MainActivity.m_GroupCreatorSrNoForGroupsTab;
							}
							KnowMeApp.startActivityByName(WallpostsActivity.class.getName(), context, false);
							break;
						case R.id.view_profile:
							if (listItem.getMiniProfile() != null) {
								if (m_TabIndex == MainActivity.TAB_GROUPS) {
									KnowMeApp.contextGroupSrNo = MainActivity.m_GroupSrNoForGroupsTab;
									KnowMeApp.contextGroupCreatorSrNo = MainActivity.m_GroupCreatorSrNoForGroupsTab;
								}
								KnowMeApp.startActivityByName(ShowProfileActivity.class.getName(), context, false);
							} else
								KnowMeApp.startActivityByName(SaveGroupProfileActivity.class.getName(), context, false);
							break;
						case R.id.add_friend:
							// Each confirmation dialog carries the MainActivity background-task
							// code for the action being confirmed.
							KnowMeApp.showConfirmationDialog(context, KnowMeApp.buildFriendConfirmMessage(context, listItem.getMiniProfile()), MainActivity.BACKGROUND_TASK_REMEMBER_NEIGHBOR);
							break;
						case R.id.remove_friend:
							String strConfirmUnfriendMessage = context.getResources().getString(R.string.confirm_unfriend) + listItem.getMiniProfile().getUsername() + " ?";
							KnowMeApp.showConfirmationDialog(context, strConfirmUnfriendMessage, MainActivity.BACKGROUND_TASK_FORGET_NEIGHBOR);
							break;
						case R.id.block_neighbor:
							String strConfirmBlockMessage = context.getResources().getString(R.string.confirm_block) + listItem.getMiniProfile().getUsername() + " ?";
							KnowMeApp.showConfirmationDialog(context, strConfirmBlockMessage, MainActivity.BACKGROUND_TASK_BLOCK_NEIGHBOR);
							break;
						case R.id.unblock:
							String strConfirmUnblockMessage = context.getResources().getString(R.string.confirm_unblock) + listItem.getMiniProfile().getUsername() + " ?";
							KnowMeApp.showConfirmationDialog(context, strConfirmUnblockMessage, MainActivity.BACKGROUND_TASK_UNBLOCK_NEIGHBOR);
							break;
						case R.id.delete_chat:
							String strConfirmDeleteMessage;
							if (listItem.getMiniProfile() != null) {
								String neighborName = listItem.getMiniProfile().getUsername();
								long neighborSrNo = listItem.getMiniProfile().getSrNo();
								// For a neighbour named "ann" with SrNo 42, the message is the
								// confirm_delete_chat text followed by "ann@42?". Groups show only
								// the group name.
								strConfirmDeleteMessage = context.getResources().getString(R.string.confirm_delete_chat) + neighborName + "@" + neighborSrNo + "?";
							} else {
								String groupName = listItem.getGroupProfile().getName();
								strConfirmDeleteMessage = context.getResources().getString(R.string.confirm_delete_chat) + groupName + "?";
							}
							KnowMeApp.showConfirmationDialog(context, strConfirmDeleteMessage, MainActivity.BACKGROUND_TASK_DELETE_NEIGHBOR_CHAT);
							break;
						case R.id.leave_group:
							String strConfirmLeaveMessage = context.getResources().getString(R.string.confirm_leave) + listItem.getGroupProfile().getName() + " ?";
							KnowMeApp.showConfirmationDialog(context, strConfirmLeaveMessage, MainActivity.BACKGROUND_TASK_LEAVE_GROUP);
							break;
						case R.id.remove_from_group:
							strConfirmDeleteMessage = String.format(context.getResources().getString(R.string.confirm_remove), listItem.getMiniProfile().getUsername() + "@" + listItem.getMiniProfile().getSrNo());
							KnowMeApp.showConfirmationDialog(context, strConfirmDeleteMessage, MainActivity.BACKGROUND_TASK_REMOVE_FROM_GROUP);
							break;
						case R.id.make_group_admin:
							// The member is looked up in the grouped list of the group open on the
							// groups tab. If found and the join flag is absent or false, a toast
							// is shown instead of a dialog. If the member is not found, the
							// confirmation still appears.
							HubbleV4.MiniProfile groupMiniProfile = HubbleClient.getInstance().getMiniProfileFromList(listItem.getMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, MainActivity.m_GroupSrNoForGroupsTab, MainActivity.m_GroupCreatorSrNoForGroupsTab);
							if (groupMiniProfile != null && (!groupMiniProfile.hasHasJoinedGroup() || groupMiniProfile.getHasJoinedGroup() == false))
								KnowMeApp.showToastOnUiThread((ActivityWhichNeedsToWait) context, context.getResources().getString(R.string.member_has_not_yet_joined), Toast.LENGTH_SHORT); 
							else {
								String strConfirmAddAdminMessage = String.format(context.getResources().getString(R.string.confirm_addadmin), listItem.getMiniProfile().getUsername() + "@" + listItem.getMiniProfile().getSrNo());
								KnowMeApp.showConfirmationDialog(context, strConfirmAddAdminMessage, MainActivity.BACKGROUND_TASK_MAKE_GROUP_ADMIN);
							}
							break;
						case R.id.view_members:
							m_ListAndChats.ShowGroupMembers(listItem.getGroupProfile().getGroupSrNo(), listItem.getGroupProfile().getCreatorSrNo(), true);
							break;
						default:
							bReturn = false;
						}
						return bReturn;
					}
				});

				// The inflated menu is adjusted per item. For example, a neighbour with 5 wall
				// posts gets "<read_posts text> (5)" and an enabled entry, while one with none
				// gets the entry disabled if it exists.
				if (listItem.getMiniProfile() != null) {
					if (listItem.getMiniProfile().hasWallpostsCount() && listItem.getMiniProfile().getWallpostsCount() > 0) {
						String str = context.getResources().getString(R.string.read_posts);
						str += " (" + listItem.getMiniProfile().getWallpostsCount() + ")";
						popup.getMenu().findItem(R.id.read_posts).setTitle(str);
						popup.getMenu().findItem(R.id.read_posts).setEnabled(true);
					} else {
						MenuItem item = popup.getMenu().findItem(R.id.read_posts);
						if (item != null)
							item.setEnabled(false);
					}
					// remove_from_group is shown only on the groups tab, and enabled only when
					// HubbleClient reports the user as admin of the group open there.
					MenuItem item = popup.getMenu().findItem(R.id.remove_from_group);
					if (item != null) {
						if (m_TabIndex == MainActivity.TAB_GROUPS) {
							item.setVisible(true);
							if (HubbleClient.getInstance().isGroupAdmin(MainActivity.m_GroupSrNoForGroupsTab, MainActivity.m_GroupCreatorSrNoForGroupsTab))
								item.setEnabled(true);
							else
								item.setEnabled(false);
						} else
							item.setVisible(false);
					}
					// make_group_admin follows the same rule, and is also disabled when the tapped
					// member is already a group admin.
					item = popup.getMenu().findItem(R.id.make_group_admin);
					if (item != null) {
						if (m_TabIndex == MainActivity.TAB_GROUPS) {
							item.setVisible(true);
							if (HubbleClient.getInstance().isGroupAdmin(MainActivity.m_GroupSrNoForGroupsTab, MainActivity.m_GroupCreatorSrNoForGroupsTab) && !listItem.getMiniProfile().getIsGroupAdmin())
								item.setEnabled(true);
							else
								item.setEnabled(false);
						} else
							item.setVisible(false);
					}
				} else if (listItem.getGroupProfile() != null) {
					// Groups show their member count in the view_members title. The later
					// HubbleClient check overrides the count-based enabling: a known group ends
					// with view_members enabled even at zero members, and an unknown group has
					// members, profile and leave all disabled.
					HubbleV4.GroupProfile groupProfile = listItem.getGroupProfile();
					if (groupProfile.hasMembersCount() && groupProfile.getMembersCount() > 0) {
						String str = context.getResources().getString(R.string.view_edit_members);
						str += " (" + groupProfile.getMembersCount() + ")";
						popup.getMenu().findItem(R.id.view_members).setTitle(str);
						popup.getMenu().findItem(R.id.view_members).setEnabled(true);
					} else {
						popup.getMenu().findItem(R.id.view_members).setEnabled(false);
					}
					if (HubbleClient.getInstance().getGroupProfile(groupProfile.getGroupSrNo(), groupProfile.getCreatorSrNo()) == null) {
						popup.getMenu().findItem(R.id.view_members).setEnabled(false);
						popup.getMenu().findItem(R.id.view_profile).setEnabled(false);
						if (popup.getMenu().findItem(R.id.leave_group) != null)
							popup.getMenu().findItem(R.id.leave_group).setEnabled(false);
					} else {
						popup.getMenu().findItem(R.id.view_members).setEnabled(true);
						popup.getMenu().findItem(R.id.view_profile).setEnabled(true);
						if (popup.getMenu().findItem(R.id.leave_group) != null)
							popup.getMenu().findItem(R.id.leave_group).setEnabled(true);
					}
				}
				popup.show();
				// The item is marked selected while its popup is open and unmarked on dismiss. The
				// CLICKED_ROW branch checks this flag so a row tap does not start an activity
				// while a menu is up.
				listItem.setSelected(true);
				popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
	                @Override
	                public void onDismiss(PopupMenu menu) {
	                    listItem.setSelected(false);
	                }
	            });
				break;
			// On the chats tab, or for a friend, a row tap opens the chat. A blocked neighbour
			// gets a dialog explaining how to unblock, and any other neighbour opens the profile
			// view.
			case CLICKED_ROW:
				if (listItem.getMiniProfile() != null) {
					if (m_TabIndex == MainActivity.TAB_CHATS) {
						HubbleV4.MiniProfile miniProfile = HubbleClient.getInstance().findMiniProfile(listItem.getMiniProfile().getSrNo());
						if (miniProfile == null)
							miniProfile = listItem.getMiniProfile().toBuilder().clearStatus().build();
						KnowMeApp.setCurrentMiniProfile(miniProfile);
					} else {
						KnowMeApp.setCurrentMiniProfile(listItem.getMiniProfile());
					}
					// check if we should enter chat or it's new non friend so show profile
					if (m_TabIndex == MainActivity.TAB_CHATS || 
							HubbleClient.getInstance().hasMiniProfileInList(listItem.getMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0)) {
						if (!listItem.isSelected())
							KnowMeApp.startActivityByName(ChatActivity.class.getName(), context, false);
					} else if (HubbleClient.getInstance().hasMiniProfileInList(listItem.getMiniProfile().getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0)){
						KnowMeApp.showMessageDialog(context, context.getResources().getString(R.string.message), String.format(context.getResources().getString(R.string.unblock_info), listItem.getMiniProfile().getUsername()), 0);
					} else {	// otherwise show the profile
						if (!listItem.isSelected()) {
							if (m_TabIndex == MainActivity.TAB_GROUPS) {
								KnowMeApp.contextGroupSrNo = MainActivity.m_GroupSrNoForGroupsTab;
								KnowMeApp.contextGroupCreatorSrNo = MainActivity.m_GroupCreatorSrNoForGroupsTab;
							}
							KnowMeApp.startActivityByName(ShowProfileActivity.class.getName(), context, false);
						}
					}
				}
				// Group items always open the chat. On the chats tab HubbleClient's copy of the
				// group profile is preferred, as in the menu handler.
				if (listItem.getGroupProfile() != null) {
					if (m_TabIndex == MainActivity.TAB_CHATS) {
						HubbleV4.GroupProfile groupProfile = HubbleClient.getInstance().getGroupProfile(listItem.getGroupProfile().getGroupSrNo(), listItem.getGroupProfile().getCreatorSrNo());
						if (groupProfile == null)
							groupProfile = listItem.getGroupProfile().toBuilder().clearStatus().build();
						KnowMeApp.setCurrentGroupProfile(groupProfile);
					} else {
						KnowMeApp.setCurrentGroupProfile(listItem.getGroupProfile());
					}
					if (!listItem.isSelected())
						KnowMeApp.startActivityByName(ChatActivity.class.getName(), context, false);
				}
				break;
			case CLICKED_COUNTERBELOWICON:
				// A zero m_GroupSrNoForGroupsTab on the groups tab means no single group is open,
				// so the counter shows the tapped group's members.
				if (m_TabIndex == MainActivity.TAB_GROUPS && MainActivity.m_GroupSrNoForGroupsTab == 0) {
					m_ListAndChats.ShowGroupMembers(listItem.getGroupProfile().getGroupSrNo(), listItem.getGroupProfile().getCreatorSrNo(), true);
				} else {
					if (m_TabIndex == MainActivity.TAB_CHATS) {
						if (listItem.getMiniProfile() == null) {	// group
							m_ListAndChats.ShowGroupMembers(listItem.getGroupProfile().getGroupSrNo(), listItem.getGroupProfile().getCreatorSrNo(), true);
							// Leaves the switch at once, so a group on the chats tab never reaches
							// the wallposts activity below.
							break;
						} else {
							// Unlike the row tap, this path uses the list's copy with status
							// cleared directly and does not consult HubbleClient.
							HubbleV4.MiniProfile miniProfile = listItem.getMiniProfile().toBuilder().clearStatus().build();
							KnowMeApp.setCurrentMiniProfile(miniProfile);
						}
					} else {
						KnowMeApp.setCurrentMiniProfile(listItem.getMiniProfile());
					}
					if (m_TabIndex == MainActivity.TAB_GROUPS) {
						KnowMeApp.contextGroupSrNo = MainActivity.m_GroupSrNoForGroupsTab;
						KnowMeApp.contextGroupCreatorSrNo = MainActivity.m_GroupCreatorSrNoForGroupsTab;
					}
					KnowMeApp.startActivityByName(WallpostsActivity.class.getName(), context, false);
				}
				break;
			case CLICKED_REDNOTIFICATION:
				// Group-list case as for the counter. Otherwise the chats tab opens the chat with
				// a status-cleared copy of the item's profile, and the other tabs open the wall
				// posts of the item's mini profile.
				if (m_TabIndex == MainActivity.TAB_GROUPS && MainActivity.m_GroupSrNoForGroupsTab == 0) {
					m_ListAndChats.ShowGroupMembers(listItem.getGroupProfile().getGroupSrNo(), listItem.getGroupProfile().getCreatorSrNo(), true);
				} else {
					if (m_TabIndex == MainActivity.TAB_CHATS) {
						if (listItem.getMiniProfile() != null) {
							HubbleV4.MiniProfile miniProfile = listItem.getMiniProfile().toBuilder().clearStatus().build();
							KnowMeApp.setCurrentMiniProfile(miniProfile);
						} else {
							HubbleV4.GroupProfile groupProfile = listItem.getGroupProfile().toBuilder().clearStatus().build();
							KnowMeApp.setCurrentGroupProfile(groupProfile);
						}
						KnowMeApp.startActivityByName(ChatActivity.class.getName(), context, false);
					} else {
						KnowMeApp.setCurrentMiniProfile(listItem.getMiniProfile());
						if (m_TabIndex == MainActivity.TAB_GROUPS) {
							KnowMeApp.contextGroupSrNo = MainActivity.m_GroupSrNoForGroupsTab;
							KnowMeApp.contextGroupCreatorSrNo = MainActivity.m_GroupCreatorSrNoForGroupsTab;
						}
						KnowMeApp.startActivityByName(WallpostsActivity.class.getName(), context, false);
					}
				}
				break;
			}
		}
	}

}
