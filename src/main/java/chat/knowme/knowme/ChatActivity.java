/*
 * Shows and manages one chat conversation, with either a single user or a group. A group is folded
 * into a MiniProfile with gender GENDER_GROUP, the group number as SrNo and the creator number as
 * HandleRegNo. onCreate reads the selected profile and wires the toolbar and message list.
 * LoadChat then fetches every stored message through WaitingTask, and onPostExecute fills the
 * adapter and calls RefreshChat, which decides whether sending is allowed and whether to offer
 * joining the group. Each background job is chosen by m_BackgroundActivityCode, set before each
 * WaitingTask runs, and results pass through shared fields. Static state set in onResume and
 * cleared in onPause exposes the open chat and a handler that refreshes it.
 */
package chat.knowme.knowme;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

/**
  * This class displays the chat history with a particular user/group
  */

public class ChatActivity extends CameraAndGallaryActivity
{
    /**
     * Handler whose every message, whatever its contents, triggers RefreshChat on the activity it
     * was built for. The weak reference lets that activity be collected while messages are still
     * queued; once it is gone, or when the handler was built with null, incoming messages are
     * dropped.
     */
    static class ChatLiveRefresher extends Handler 
    {
        private final WeakReference<ChatActivity> activityRef;

        ChatLiveRefresher(ChatActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // get() returns null both after collection and for the instance that onPause builds
            // with a null activity.
            ChatActivity activity = activityRef.get();
            if (activity != null) {
                activity.RefreshChat();
            }
        }
    }

    /**
     * Replaced on every resume and pause rather than cleared, so callers of getChatLiveRefresher
     * always get a handler, but only one built in onResume reaches a live chat.
     */
    static ChatLiveRefresher m_chatLiveRefresher;

    public static synchronized ChatLiveRefresher getChatLiveRefresher()
    {
        return m_chatLiveRefresher;
    }

    /**
     * The Handler is created on the calling thread's looper. onResume runs on the main thread, so
     * RefreshChat is dispatched there too.
     */
    private static synchronized void setChatLiveRefresher(ChatActivity chatActivity)
    {
        m_chatLiveRefresher = new ChatLiveRefresher(chatActivity);
    }
    
    // volatile: written under the activity's lock, read under the class's.
    private static volatile HubbleV4.MiniProfile m_MiniprofileCurrentlyBeingChattedWIth;
    
    /**
     * Null whenever no chat is resumed, because onPause clears it.
     */
    public static synchronized HubbleV4.MiniProfile GetMiniprofileCurrentlyBeingChattedWIth()
    {
        return m_MiniprofileCurrentlyBeingChattedWIth;
    }

    @Override
    protected synchronized void onResume()
    {
        super.onResume();
        
        // Installed before the profile is published, so by the time another caller sees this chat
        // as open, a handler that refreshes it is already in place.
        setChatLiveRefresher(this);
        // Published as a separately built copy, so readers of the static field do not hold this
        // activity's own field.
        m_MiniprofileCurrentlyBeingChattedWIth = m_BuddyMiniprofile.toBuilder().build();
        // Marks the activity as in the foreground, which enables read acknowledgements in
        // SendReadAcknowledgementAndAddMessageToAdapter.
        m_bActivityWentBack = false;
    }
    
    @Override
    protected synchronized void onPause()
    {
        super.onPause();
        
        // Set first so that messages refreshed from here on are no longer acknowledged as read.
        m_bActivityWentBack = true;
        
        setChatLiveRefresher(null);
        m_MiniprofileCurrentlyBeingChattedWIth = null;
        
        if (m_TopToast != null) {
            m_TopToast.hide();
        }
    }

    /**
     * Static and initially true, so no read acknowledgements go out until the first onResume.
     */
    private static boolean m_bActivityWentBack = true;
    
    private static synchronized boolean IsActivityInForeground()
    {
        return !m_bActivityWentBack;
    }
    
    /**
     * Sentinel stored in the gender field to mark a MiniProfile that stands for a group. Every
     * group check in this class compares against it.
     */
    public static int GENDER_GROUP = -1;
    
    /**
     * Background job codes share m_BackgroundActivityCode with request field numbers. Because all
     * of them are constants used as case labels in doInBackground, a clash of values would stop
     * compilation.
     */
    private final int LOAD_CHAT = 1;
    private final int PROCESS_AND_SEND_IMAGE = 3;
    
    /**
     * Message code passed to the location confirmation dialog and recognised again in
     * onOKClickedInConformationDialog.
     */
    private final int SEND_LOCATION_CONFIRMATION = 1000;
    
    /**
     * Codes handed to showError and returned through onOKClickedInMessageDialog. CLOSE_ACTIVITY
     * finishes the chat, and ASK_AND_DISPLAY_LOCATION_SETTINGS opens the location settings prompt.
     */
    private final int NO_ACTION = 0;
    private final int CLOSE_ACTIVITY = 1;
    private final int ASK_AND_DISPLAY_LOCATION_SETTINGS = 2;
    
    /**
     * Chooses the job for the next WaitingTask. It must be set before execute(), and it is read
     * again in onPostExecute, so it must not change while a task is running.
     */
    private int m_BackgroundActivityCode = -1;
    /**
     * For a group, the pseudo profile built in onCreate. Its HandleRegNo is the group creator's
     * number.
     */
    private HubbleV4.MiniProfile m_BuddyMiniprofile;
    /**
     * Non-null only when the chat was opened for a group. The join request and the title click use
     * it.
     */
    private HubbleV4.GroupProfile m_SelectedGroupProfile;
    private ChatAdapter m_ChatAdapter;
    /**
     * Written by LOAD_CHAT in doInBackground and by RefreshChat, and read when the adapter is
     * refilled.
     */
    private ChatMessage[] m_NewChatMessages;
    private ChattersListManager m_Chats;

    /**
     * Outcome texts of the last neighbour or join request. They are reset before each confirmed
     * request so that an earlier result is not shown again.
     */
    private String m_Message = null;
    private String m_Error = null;
    private TopToast m_TopToast = null;
    private String m_SendMessageError = null;
    
    private boolean m_bMessageSendingEnabled = true;
    /**
     * Text size in sp saved when the controls are disabled, so that enabling them can restore it.
     * Zero means nothing was saved.
     */
    private float m_DefaultTextSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_chat);
        SetupEmojiconKeyboard(R.id.chat_layout, R.id.emojicon_edit_text_chat, R.id.emoji_smiley_chat);
        
        // The chosen user or group is handed over through KnowMeApp statics. A user takes
        // precedence, and a group is used only when no user is set.
        m_BuddyMiniprofile = KnowMeApp.getCurrentMiniProfile();
        if (m_BuddyMiniprofile == null) {
            m_SelectedGroupProfile = KnowMeApp.getCurrentGroupProfile();
            if (m_SelectedGroupProfile == null) {
                KnowMeApp.showToastOnUiThread(this, "Error: Chat buddy not chosen", Toast.LENGTH_SHORT);
                finish();
                return;
            }

            // Folds the group into a MiniProfile so that the rest of the class treats both kinds
            // of chat through m_BuddyMiniprofile. HandleIP, flags and version are filled with
            // fixed values.
            m_BuddyMiniprofile = HubbleV4.MiniProfile.newBuilder()
                    .setSrNo(m_SelectedGroupProfile.getGroupSrNo())
                    .setUsername(m_SelectedGroupProfile.getName())
                    .setStatus(m_SelectedGroupProfile.getStatus())
                    .setIconURL(m_SelectedGroupProfile.getIconURL())
                    .setGender(ChatActivity.GENDER_GROUP)
                    .setHandleRegNo(m_SelectedGroupProfile.getCreatorSrNo())
                    .setHandleIP(0)
                    .setIsConnected(false)
                    .setIsVisible(false)
                    .setDnd(false)
                    .setVersion(4)
                    .build();
        }
        
        // Clears both selections once they have been read, so a later launch does not reopen this
        // chat unless a caller sets them again.
        KnowMeApp.setCurrentGroupProfile(null);
        KnowMeApp.setCurrentMiniProfile(null);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.chat_toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // The up arrow closes the chat, while a tap anywhere else on the toolbar opens the
                // profile through onClickChatActivityTitle.
                toolbar.setNavigationOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                });
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        onClickChatActivityTitle(v);
                    }
                });
            }
            // The overflow menu is shown as an attachment icon, because its items attach an image
            // or a location.
            toolbar.setOverflowIcon(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_attach_file_white_24dp));
        }
        
        TextView textView = (TextView)findViewById(R.id.chat_toolbar_title);
        if (textView != null) {
            if (m_BuddyMiniprofile.getGender() == GENDER_GROUP) {
                String groupName = m_BuddyMiniprofile.getUsername();
                // Small group numbers get a suffix with both keys. For example, a group "Hikers"
                // with SrNo 42 created by user 7 is titled "Hikers (42@7)", while SrNo 10000 shows
                // the name alone.
                if (m_BuddyMiniprofile.getSrNo() <= 9999)
                    groupName += " (" + m_BuddyMiniprofile.getSrNo() + "@" + m_BuddyMiniprofile.getHandleRegNo() + ")";
                textView.setText(groupName);
            }
            else textView.setText(m_BuddyMiniprofile.getUsername());
        }
        
        ListView listView = (ListView) findViewById(R.id.msgListView);
        if (listView != null) {
            // Together with stacking from the bottom, this keeps the list pinned to the newest
            // message whenever the adapter changes.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            listView.setStackFromBottom(true);
            
            m_ChatAdapter = new ChatAdapter(this);
            listView.setAdapter(m_ChatAdapter);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(
                    AdapterView<?> parent,
                    View v,
                    int position,
                    long id)
                {
                    final ChatMessage chatMessage = m_ChatAdapter.getMessage(position);
                    // A message backed by a file offers only deletion, a text message offers copy
                    // and delete, and any other message shows no dialog. The long press is
                    // consumed in every case.
                    if (chatMessage.messageBytesFilename != null && chatMessage.messageBytesFilename.length() != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        final CharSequence[] items = {getResources().getString(R.string.delete_message)};
                        
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The chosen item is matched by its label text, not by position.
                                if (items[which].equals(getResources().getString(R.string.delete_message))) {
                                    m_Chats.deleteMessage(chatMessage);
                                    // Refreshes from storage so the list no longer shows the
                                    // deleted message.
                                    RefreshChat();
                                }
                            }
                        });
                        builder.show();
                    }
                    else if (chatMessage.message != null && chatMessage.message.length() != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        final CharSequence[] items = {getResources().getString(R.string.copy_message),
                                getResources().getString(R.string.delete_message)};
                        
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (items[which].equals(getResources().getString(R.string.copy_message))) {
                                    ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The clip label is fixed, and only the message text is
                                    // copied.
                                    ClipData clip = ClipData.newPlainText("KnowMe chat", chatMessage.message);
                                    clipboard.setPrimaryClip(clip);

                                    KnowMeApp.showToastOnUiThread(ChatActivity.this,
                                            getResources().getString(R.string.post_copied_to_clipboard), Toast.LENGTH_SHORT);
                                }
                                else if (items[which].equals(getResources().getString(R.string.delete_message))) {
                                    m_Chats.deleteMessage(chatMessage);
                                    RefreshChat();
                                }
                            }
                        });
                        builder.show();
                    }
                    
                    return true;
                }
            });
            
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int pos,
                        long id)
                {
                    ChatMessage chatMessage = m_ChatAdapter.getMessage(pos);
                    // Only file-backed messages react to a tap. Images open in an external viewer,
                    // and locations open on a map.
                    if (chatMessage.messageBytesFilename != null && chatMessage.messageBytesFilename.length() != 0) {
                        if (chatMessage.msgType == HubbleV4.Message.Type.MESSAGEBYTES_IMAGE) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            // Passes the stored path as a file URI with a generic image type, so
                            // any image viewer can be offered.
                            intent.setDataAndType(Uri.parse("file://" + chatMessage.messageBytesFilename), "image/*");
                            startActivity(intent);
                        }
                        else if (chatMessage.msgType == HubbleV4.Message.Type.MESSAGEBYTES_LOCATION) {
                            // A location file holds 16 bytes in the layout SendLocation writes: 8
                            // big-endian bytes of latitude followed by 8 of longitude, since
                            // ByteBuffer reads big-endian by default.
                            byte[] buffer = new byte[16];
                            try {
                                FileInputStream fis = new FileInputStream(new File(chatMessage.messageBytesFilename));

                                int bytesRead = fis.read(buffer, 0, 16);
                                // A file shorter than 16 bytes is silently ignored, and no map is
                                // opened.
                                if (bytesRead == 16) {
                                    byte[] latitudeBytes = Arrays.copyOfRange(buffer, 0, 8);
                                    double latitude = ByteBuffer.wrap(latitudeBytes, 0, latitudeBytes.length).getDouble();

                                    byte[] longitudeBytes = Arrays.copyOfRange(buffer, 8, 16);
                                    double longitude = ByteBuffer.wrap(longitudeBytes, 0, longitudeBytes.length).getDouble();

                                    KnowMeApp.openMap(ChatActivity.this, latitude, longitude);
                                }
                                
                                fis.close();

                            } catch (FileNotFoundException e) {
                                Log.e("KnowMe", "FileNotFoundException in onItemClick (while calling openFileInput)");
                            } catch (IOException e) {
                                Log.e("KnowMe", "IOException in onItemClick (while calling fis.read)");
                            }
                        }
                    }
                }
            });

        }

        m_Chats = ChattersListManager.getInstance();
        LoadChat();
        
        // Only one-to-one chats are checked against the blocked list, and a blocked user cannot be
        // written to from this screen.
        if (m_BuddyMiniprofile.getGender() != GENDER_GROUP) {
            HubbleV4.MiniProfile blockedMiniProfile =
                HubbleClient.getInstance().getMiniProfileFromList(
                        m_BuddyMiniprofile.getSrNo(),
                        HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS,
                        0,
                        0);
            if (blockedMiniProfile != null) {
                DisableMessageSendingControls(getResources().getString(R.string.user_is_blocked));
            }
        }
    }
    
    /**
     * Hides the send and emoji buttons and turns the input box into a read-only notice showing
     * msg.
     */
    private void DisableMessageSendingControls(String msg)
    {
        ImageView imageView;
        
        imageView = (ImageView) findViewById(R.id.submit_btn_chat);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }

        imageView = (ImageView) findViewById(R.id.emoji_smiley_chat);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }

        EditText editText = (EditText) findViewById(R.id.emojicon_edit_text_chat);
        if (editText != null) {
            // getTextSize returns pixels while setTextSize(float) takes sp, so dividing by
            // scaledDensity stores sp. For example, 42 px at a scaled density of 3 is saved as 14
            // sp.
            m_DefaultTextSize = editText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
            editText.setTextSize(14);
            editText.setText(msg);
            EnableEditText(editText, false);
        }
        
        // This flag gates clickSendMessage and the attachment menu items.
        m_bMessageSendingEnabled = false;
    }
    
    private void EnableMessageSendingControls()
    {
        // Returns early when already enabled, so repeated refreshes do not wipe text the user is
        // typing.
        if (m_bMessageSendingEnabled) return;
        
        ImageView imageView;
        
        imageView = (ImageView) findViewById(R.id.submit_btn_chat);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView = (ImageView) findViewById(R.id.emoji_smiley_chat);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }

        EditText editText = (EditText) findViewById(R.id.emojicon_edit_text_chat);
        if (editText != null) {
            // Restores the size saved by DisableMessageSendingControls, or leaves the current size
            // when none was saved.
            if (m_DefaultTextSize != 0)
                editText.setTextSize(m_DefaultTextSize);
            editText.setText("");
            EnableEditText(editText, true);
        }

        m_bMessageSendingEnabled = true;
    }
    
    private void ShowNotification(String msg)
    {
        TextView textView = (TextView) findViewById(R.id.chat_notification);
        if (textView != null) {
            textView.setText(msg);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping the notice simply hides it again.
     */
    public void clickChatNotification(View v)
    {
        v.setVisibility(View.GONE);
    }

    /**
     * All five input flags follow the same value, so the box can neither be focused, typed into,
     * tapped nor long-pressed while disabled.
     */
    private void EnableEditText(EditText editText, boolean isFocusable)
    {
        if (editText == null) return;

        editText.setFocusable(isFocusable);
        editText.setEnabled(isFocusable);
        editText.setClickable(isFocusable);
       
        editText.setFocusableInTouchMode(isFocusable);
        editText.setLongClickable(isFocusable);
    }

    private void LoadChat()
    {
        // Sets the job code before starting the task, because doInBackground and onPostExecute
        // both read it.
        m_BackgroundActivityCode = LOAD_CHAT;
        new WaitingTask(this).execute();
    }
    
    private void RefreshChat()
    {
        // The adapter entries are replaced with every stored message, as LOAD_CHAT loads them: a
        // window of the latest 128 would no longer line up with the entries kept once messages
        // are added or deleted. The second key is the creator number for groups and 0 for users.
        m_NewChatMessages = m_Chats.getChatMessages(
                m_BuddyMiniprofile.getSrNo(),
                (m_BuddyMiniprofile.getGender() == GENDER_GROUP ? m_BuddyMiniprofile.getHandleRegNo() : 0),
                Integer.MAX_VALUE);
        
        m_ChatAdapter.removeLastMessages(Integer.MAX_VALUE);
        if (m_NewChatMessages != null) {
            for(ChatMessage m: m_NewChatMessages) {
                SendReadAcknowledgementAndAddMessageToAdapter(m);
            }
        }

        m_ChatAdapter.notifyDataSetChanged();
        
        HubbleV4.GroupProfile groupProfile = null;
        HubbleV4.MiniProfile myMiniProfile = null;
        // Only groups look up a group profile and then the current user's own entry in that
        // group's member list, keyed by group number and creator.
        if (m_BuddyMiniprofile.getGender() == GENDER_GROUP) {
           groupProfile = HubbleClient.getInstance().getGroupProfile(
                   m_BuddyMiniprofile.getSrNo(),
                   m_BuddyMiniprofile.getHandleRegNo());

           if (groupProfile != null) {
               myMiniProfile = HubbleClient.getInstance().getMiniProfileFromList(
                       KnowMePrefs.getSrNo(this),
                       HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                       groupProfile.getGroupSrNo(),
                       groupProfile.getCreatorSrNo());
           }
        }
        
        boolean isMember = false;
        if (groupProfile != null) {
            // Being a member here means only that the group profile is still known to the client.
            isMember = true;
            // In admin-only groups, members who are not admins cannot post. A user missing from
            // the member list is not known to be an admin.
            if (groupProfile.getOnlyAdminCanPost() && (myMiniProfile == null || !myMiniProfile.getIsGroupAdmin()))
                DisableMessageSendingControls(getResources().getString(R.string.no_message_onlyadmincanpost));
            else
                EnableMessageSendingControls();
        }
        else if (m_BuddyMiniprofile.getGender() == GENDER_GROUP) {
            DisableMessageSendingControls(getResources().getString(R.string.no_message_not_member));
        }
        
        // One-to-one chats leave isMember false, so they always reach the final branch, and any
        // notification is hidden.
        if (isMember) {
            // Prefers the entry kept in the chatters list, falling back to the profile this chat
            // was opened with.
            HubbleV4.MiniProfile chatterMiniProfile = ChattersListManager.getInstance().getMiniProfile(
                        m_BuddyMiniprofile.getSrNo(),
                        m_BuddyMiniprofile.getHandleRegNo());
            if (chatterMiniProfile != null) {
                // A buddy who has do-not-disturb set and has not befriended the current user is
                // reported in the notice instead of prompting anything.
                if (chatterMiniProfile.getDnd() && !chatterMiniProfile.getAmIFriend()) {
                    ShowNotification(String.format(getResources().getString(R.string.buddy_has_dnd),
                            m_BuddyMiniprofile.getUsername()));
                    
                }
                else if (chatterMiniProfile.getGender() == GENDER_GROUP){
                    // A group that has not been joined yet is offered for joining with a
                    // confirmation dialog; its OK runs DoJoinGroupDiscussion.
                    if (!ChattersListManager.getInstance().haveIJoinedDiscussion(
                            chatterMiniProfile.getSrNo(),
                            chatterMiniProfile.getHandleRegNo())) {
                        HubbleV4.GroupProfile newGroupProfile = HubbleClient.getInstance().    
                                getGroupProfile(chatterMiniProfile.getSrNo(),
                                        chatterMiniProfile.getHandleRegNo());
                        if (newGroupProfile != null) {
                            KnowMeApp.showConfirmationDialog(
                                    this,
                                    GetGroupJoiningConfirmationMessage(
                                            chatterMiniProfile.getSrNo(),
                                            chatterMiniProfile.getHandleRegNo()),
                                    HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER);
                        }
                    }
                }
            }
            else {

                if (m_BuddyMiniprofile.getDnd() && !m_BuddyMiniprofile.getAmIFriend()) {
                    ShowNotification(String.format(getResources().getString(R.string.buddy_has_dnd),
                            m_BuddyMiniprofile.getUsername()));
                }
                else if (m_BuddyMiniprofile.getGender() == GENDER_GROUP) {
                    if (!ChattersListManager.getInstance().haveIJoinedDiscussion(
                            m_BuddyMiniprofile.getSrNo(),
                            m_BuddyMiniprofile.getHandleRegNo())) {
                        HubbleV4.GroupProfile newGroupProfile = HubbleClient.getInstance().
                                getGroupProfile(m_BuddyMiniprofile.getSrNo(),
                                        m_BuddyMiniprofile.getHandleRegNo());
                        if (newGroupProfile != null) {
                            KnowMeApp.showConfirmationDialog(
                                    this,
                                    GetGroupJoiningConfirmationMessage(
                                            m_BuddyMiniprofile.getSrNo(),
                                            m_BuddyMiniprofile.getHandleRegNo()),
                                    HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER);
                        }
                    }
                }
            }
        }
        else {
            HideNotification();
        }
    }

    /**
     * Prefixes the join prompt with the warning that matches the group's visibility settings. For
     * example, with profile posts and location both visible, only the combined warning is used,
     * followed by a blank line and the confirmation text.
     */
    private String GetGroupJoiningConfirmationMessage(long groupSrNo, long creatorSrNo)
    {
        String message = "";
        
        HubbleV4.GroupProfile groupProfile =
                HubbleClient.getInstance().getGroupProfile(groupSrNo, creatorSrNo);
        
        if (groupProfile != null) {
            if (groupProfile.getIsMemberProfilePostsVisible() && groupProfile.getIsMemberLocationVisible()) {
                message += getResources().getString(R.string.group_invitealert_profilepostlocationvisible)+"\r\n\r\n";               
            }
            else if (groupProfile.getIsMemberProfilePostsVisible()) {
                message += getResources().getString(R.string.group_invitealert_profilepostvisible)+"\r\n\r\n";               
            }
            else if (groupProfile.getIsMemberLocationVisible()) {
                message += getResources().getString(R.string.group_invitealert_locationvisible)+"\r\n\r\n";               
            }
        }
        // Added in every case, so an unknown group still gets the plain confirmation.
        message += getResources().getString(R.string.group_join_confirmation);
        
        return message;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

       // While sending is disabled, or a friend request must come first, the attachment items do
       // nothing beyond the default handling.
       if (!m_bMessageSendingEnabled) return super.onOptionsItemSelected(item);
       
       if (NeedToAddBuddyToFriendList()) return super.onOptionsItemSelected(item);

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_attach_image) {
            StartCameraOrGallaryActivity();
        }
        else if (id == R.id.action_attach_location) {
            // The buddy's name is passed twice because the format string takes two arguments.
            KnowMeApp.showConfirmationDialog(this,
                    String.format(getResources().getString(R.string.send_location_confirmation),
                            m_BuddyMiniprofile.getUsername(), m_BuddyMiniprofile.getUsername()),
                    SEND_LOCATION_CONFIRMATION);
        }

        // Every path returns the superclass result, including after an attachment action has been
        // started.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // For request code 102, a granted first permission starts the camera. An empty result,
            // which means the request was cancelled, or a denial shows an error toast.
            case 102: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StartCameraActivity();
                } else {
                    KnowMeApp.showToastOnUiThread(this,
                            getResources().getString(R.string.error_accessing_camera),
                            Toast.LENGTH_SHORT);
                }
                break;
            }
        }

    }

    @Override
    protected void ProcessUrisAndSendImageBitmapsInBackground()
    {
        // Allows at most 10 selected images per send. Larger selections show an error and nothing
        // is processed.
        if (GetUriCountOfFilesToSend() <= 10) {
            m_BackgroundActivityCode = PROCESS_AND_SEND_IMAGE;
            new WaitingTask(this).execute();
        }
        else {
            KnowMeApp.showError(this,
                    getResources().getString(R.string.please_select_less_images),
                    Toast.LENGTH_SHORT);
        }
    }
    
    @Override
    public void onPreExecute() { }

    @Override
    public void doInBackground()
    {
        // Dispatches on the job code. The request cases use protobuf field numbers, which match
        // the RequestsCase numbers that onOKClickedInConformationDialog stores.
        switch (m_BackgroundActivityCode) {
        case LOAD_CHAT:
            // Loads every stored message for the chat. The second key is the creator number for
            // groups and 0 for users, the same as in RefreshChat.
            m_NewChatMessages = m_Chats.getChatMessages(
                    m_BuddyMiniprofile.getSrNo(),
                    (m_BuddyMiniprofile.getGender() == GENDER_GROUP ? m_BuddyMiniprofile.getHandleRegNo() : 0),
                    Integer.MAX_VALUE);
            break;

        case PROCESS_AND_SEND_IMAGE:
            // A null result means the images went out without error, and onPostExecute toasts any
            // non-null text.
            m_SendMessageError = ProcessAndSendImages(m_BuddyMiniprofile);
            break;

        case HubbleV4.HubbleRequest.BLOCKUNBLOCKNEIGHBOR_FIELD_NUMBER:
            DoBlockNeighbor();
            break;

        case HubbleV4.HubbleRequest.FRIENDUNFRIENDNEIGHBOR_FIELD_NUMBER:
            DoRememberForgetNeighbor(true);
            break;

        case HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER:
            DoJoinGroupDiscussion();
            break;

        default:
            Log.e("KnowMe", "UNKNOWN ACTIVITY CODE "+ m_BackgroundActivityCode + " IN doInBackground");
            break;
        }
    }
    
    /**
     * Runs a friend request for the buddy and keeps its error and success texts for onPostExecute
     * to show.
     */
    private void DoRememberForgetNeighbor(boolean isRemember) {
        NeighborRequest request = new NeighborRequest(this, m_BuddyMiniprofile);
        request.rememberOrForget(isRemember);
        m_Error = request.getErrorMessage();
        m_Message = request.getSuccessMessage();
    }
    
    private void DoBlockNeighbor() {
        NeighborRequest request = new NeighborRequest(this, m_BuddyMiniprofile);
        request.blockOrUnblock(true);
        m_Error = request.getErrorMessage();
        m_Message = request.getSuccessMessage();
    }
    
    /**
     * Sends a join request and polls for the matching result. It relies on m_SelectedGroupProfile,
     * which is set only for group chats.
     */
    private void DoJoinGroupDiscussion() {
        long groupProfileSrNo = m_SelectedGroupProfile.getGroupSrNo();
        long groupProfileCreatorSrNo = m_SelectedGroupProfile.getCreatorSrNo();
        
        HubbleV4.JoinGroupDiscussion.Builder joinGroupDiscussionBuilder = HubbleV4.JoinGroupDiscussion.newBuilder()
                .setGroupSrNo(groupProfileSrNo).setGroupCreatorSrNo(groupProfileCreatorSrNo);
        HubbleV4.JoinGroupDiscussion joinGroupDiscussion = joinGroupDiscussionBuilder.build();

        HubbleV4.HubbleRequest hubbleRequest = HubbleV4.HubbleRequest.newBuilder()
                .setJoingroupdiscussion(joinGroupDiscussion).build();

        // Clears the shared result slots before sending, so a stale error or result from an
        // earlier request cannot be taken as this one's answer.
        HubbleClient.getInstance().setErrorMessage(null);
        HubbleClient.getInstance().setLastResult(null);
        HubbleRequestSender.getInstance().sendRequest(hubbleRequest);

        HubbleV4.Result result = null;
        String errorMessage = null;
        
        int i = 0;
        do {
            HubbleV4.Result lastResult = HubbleClient.getInstance().getLastResult();
            errorMessage = HubbleClient.getInstance().getErrorMessage();
            
            // Any error ends the wait. A result counts only when it carries the join request code
            // and both group keys.
            if (errorMessage != null || (lastResult != null && 
                    lastResult.getRequestCode() == HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER &&
                    lastResult.getGroupSrNo() == groupProfileSrNo && lastResult.getGroupCreatorSrNo() == groupProfileCreatorSrNo)) {
                result = lastResult;
                break;
            }
            
            // Up to 186 polls 167 ms apart, about 31 seconds in total, before giving up.
            KnowMeApp.sleepQuietly (167);
        } while (++i < 186);
        
        // Both an error and a timeout cancel the pending request, and the texts are shown later by
        // onPostExecute.
        if (errorMessage != null) {
            HubbleRequestSender.getInstance().cancelRequest(hubbleRequest);
            m_Error = errorMessage;
        }
        else if (result == null) {
            Log.e("KnowMe", "Timed out in DoJoinGroupDiscussion");
            m_Error = getResources().getString(R.string.time_out_error);
            HubbleRequestSender.getInstance().cancelRequest(hubbleRequest);
        }
        else {
            // Success and no-change both mark the group as joined. No-change is reported through
            // m_Error, so onPostExecute still closes the chat after the notice.
            if (result.getStatus() == HubbleV4.Result.Type.SUCCESS || result.getStatus() == HubbleV4.Result.Type.NOCHANGE) {
                if (result.getStatus() == HubbleV4.Result.Type.SUCCESS)
                    m_Message = getResources().getString(R.string.you_will_receive_group_msgs);
                else if (result.getStatus() == HubbleV4.Result.Type.NOCHANGE)
                    m_Error = getResources().getString(R.string.you_already_joined_group);
                ChattersListManager.getInstance().markGroupAsJoined(groupProfileSrNo, groupProfileCreatorSrNo);
            }
            else if (result.getStatus() == HubbleV4.Result.Type.FAIL) {
                m_Error = getResources().getString(R.string.failed_to_join_group);
            }
        }
    }

    @Override
    public void onPostExecute()
    {
        switch (m_BackgroundActivityCode) {
        case PROCESS_AND_SEND_IMAGE:
            // Temporary image files are deleted whether or not sending succeeded.
            KnowMeApp.deleteUriFiles(KnowMeApp.getTempImageUris(), this);
            
            if (m_SendMessageError != null) {
                KnowMeApp.showToastOnUiThread(this, m_SendMessageError, Toast.LENGTH_SHORT);
            }
            break;

        case HubbleV4.HubbleRequest.FRIENDUNFRIENDNEIGHBOR_FIELD_NUMBER:
        case HubbleV4.HubbleRequest.BLOCKUNBLOCKNEIGHBOR_FIELD_NUMBER:
        case HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER:
            // A failed or already-done join closes the chat once the error is acknowledged, while
            // friend and block errors leave it open.
            if (m_Error != null) {
                if (m_BackgroundActivityCode == HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER)
                    KnowMeApp.showError(this, m_Error, CLOSE_ACTIVITY);
                else
                    KnowMeApp.showError(this, m_Error, NO_ACTION);
            }
            else if (m_Message != null) {
                // On a successful join, the user's own member entry is marked as joined, and a
                // local member-joined notification is fed into the chatters list as if it had been
                // received.
                if (m_BackgroundActivityCode == HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER) {                 
                    HubbleV4.GroupProfile groupProfile =
                            HubbleClient.getInstance().getGroupProfile(
                                    m_BuddyMiniprofile.getSrNo(),
                                    m_BuddyMiniprofile.getHandleRegNo());

                    HubbleV4.MiniProfile myMiniProfile =
                            HubbleClient.getInstance().getMiniProfileFromList(
                                    KnowMePrefs.getSrNo(this),
                                    HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                    m_BuddyMiniprofile.getSrNo(),
                                    m_BuddyMiniprofile.getHandleRegNo());
                    // Updated only when the user already appears in the group's member list.
                    if (myMiniProfile != null) {
                        myMiniProfile = myMiniProfile.toBuilder().setHasJoinedGroup(true).build();
                        HubbleClient.getInstance().updateMiniProfileInList(
                                myMiniProfile,
                                HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                m_BuddyMiniprofile.getSrNo(),
                                m_BuddyMiniprofile.getHandleRegNo());
                    }

                    HubbleV4.Message groupNotification = HubbleV4.Message.newBuilder()
                            .setSenderSrNo(KnowMePrefs.getSrNo(this))
                            .setSenderUsername(KnowMePrefs.getUsername(this))
                            .setReceiverSrNo(m_BuddyMiniprofile.getSrNo())
                            .setReceiverGroupCreatorSrNo(m_BuddyMiniprofile.getHandleRegNo())
                            .setGroupName(m_BuddyMiniprofile.getUsername())
                            .setMessageID(
                                    KnowMeApp.randomInRange(0, Integer.MAX_VALUE - 1))
                            .setSentTimestamp(new Date().getTime())
                            .setReceivedTimestamp(new Date().getTime())
                            .setMessageType(HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED)
                            .setNotificationGroupProfile(groupProfile)
                            .build();
                    ChattersListManager.getInstance().onMessageReceived(groupNotification);
                
                }
                else
                    KnowMeApp.showToastOnUiThread(this, m_Message, Toast.LENGTH_LONG);
            }
            break;

        case LOAD_CHAT:
            // Empties the adapter before refilling it, so reloading never duplicates entries.
            m_ChatAdapter.removeLastMessages(Integer.MAX_VALUE);
            if (m_NewChatMessages != null) {           
                for(ChatMessage m: m_NewChatMessages)
                    SendReadAcknowledgementAndAddMessageToAdapter(m);
                
                // Clears the pending marker for this chat. Note that the key order here is creator
                // or 0 first, then SrNo, the reverse of getChatMessages.
                HubbleClient.getInstance().removePendingMessage(
                        m_BuddyMiniprofile.getGender() == GENDER_GROUP ? m_BuddyMiniprofile.getHandleRegNo() : 0,
                        m_BuddyMiniprofile.getSrNo());
            }
            m_ChatAdapter.notifyDataSetChanged();
            // Sets the sending controls and asks an invited member to join, as on each refresh.
            RefreshChat();
            break;

        default:
            Log.e("KnowMe", "UNKNOWN ACTIVITY CODE "+ m_BackgroundActivityCode + " IN onPostExecute");
            break;
        }
    }

    private void SendReadAcknowledgementAndAddMessageToAdapter(ChatMessage chatMessage)
    {
        // Only messages whose sentReceived flag is false, with no read time yet, are acknowledged,
        // and only while the chat is in the foreground.
        if (!chatMessage.sentReceived &&
                chatMessage.msgReadTime == 0 &&
                IsActivityInForeground()) {
            // Group notification message types get no read acknowledgement
            switch (chatMessage.msgType.getNumber()) {
            case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                break;

            default:
                // Sends the read acknowledgement to the message's sender number, identified by
                // message ID and sent time.
                m_Chats.sendMessageAck(
                        chatMessage.msgId,
                        chatMessage.msgSentTime,
                        chatMessage.srNo,
                        HubbleV4.MessageAck.Type.MESSAGE_READ_ACK);
                break;
            }
            
            Date date = new Date();
            // Stamps the message status with the current time in milliseconds, for every
            // acknowledged type including the notification types that send no acknowledgement.
            m_Chats.markMessageStatus(chatMessage.srNo, chatMessage.msgId, date.getTime());
        }
        
        // Every message is added to the adapter, whether or not it was acknowledged.
        m_ChatAdapter.addMessage(chatMessage);
    }

    public void clickSendMessage(View v)
    {
        EditText editText = (EditText)findViewById(R.id.emojicon_edit_text_chat);
        // An empty input box does nothing.
        if (editText == null || editText.length() == 0) return;
        
        String message = editText.getText().toString();
        if (!m_bMessageSendingEnabled) return;
        
        // When a friend request is required first, the dialog is shown and the typed text is kept
        // for later.
        if (NeedToAddBuddyToFriendList()) return;

        m_SendMessageError = SendMessageAndUpdateChatActivity(
                message,
                null,
                HubbleV4.Message.Type.ORDINARY_TEXT,
                m_BuddyMiniprofile);

        if (m_SendMessageError != null) {
            KnowMeApp.showToastOnUiThread(this, m_SendMessageError, Toast.LENGTH_SHORT);
        }
        // The box is cleared after each send attempt, including one that returned an error.
        editText.getText().clear();
    }
    
    /**
     * Returns true, after showing the friend confirmation, only for a one-to-one chat with a user
     * who is not on the friended list while the "DnD" preference is set. Groups always return
     * false.
     */
    private boolean NeedToAddBuddyToFriendList()
    {
        if (m_BuddyMiniprofile.getGender() == GENDER_GROUP) return false;
        
        HubbleV4.MiniProfile friendMiniProfile =
            HubbleClient.getInstance().getMiniProfileFromList(
                    m_BuddyMiniprofile.getSrNo(),
                    HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS,
                    0,
                    0);

        if (friendMiniProfile == null) {
            if (KnowMePrefs.getBoolean(this, "DnD")) {
                KnowMeApp.showConfirmationDialog(
                    this,
                    String.format(getResources().getString(R.string.friend_user_before_message),
                            m_BuddyMiniprofile.getUsername()) + "\n\n" +
                    KnowMeApp.buildFriendConfirmMessage(this, m_BuddyMiniprofile),
                    HubbleV4.HubbleRequest.FRIENDUNFRIENDNEIGHBOR_FIELD_NUMBER);

                // Callers stop sending when this returns true. Confirming the dialog runs
                // DoRememberForgetNeighbor(true) in the background.
                return true;
            }
        }
        
        return false;
    }
    
    private void SendLocation()
    {
        // Without a current location, an error is shown and nothing is sent.
        Location location = LocationTracker.getInstance(this).getCurrentLocation(false);
        if (location == null) {
            KnowMeApp.showError(this, getResources().getString(R.string.location_error), Toast.LENGTH_SHORT);
            return;
        }
        // Writes each coordinate as an 8-byte big-endian double, latitude first, so the tap
        // handler in onCreate can read the file back the same way.
        byte[] latitudeBytes = ByteBuffer.allocate(8).putDouble(location.getLatitude()).array();
        byte[] longitudeBytes = ByteBuffer.allocate(8).putDouble(location.getLongitude()).array();
        byte[] bytes = new byte[16];
        System.arraycopy(latitudeBytes, 0, bytes, 0, 8);
        System.arraycopy(longitudeBytes, 0, bytes, 8, 8);
        
        SendMessageAndUpdateChatActivity(
                null,
                bytes,
                HubbleV4.Message.Type.MESSAGEBYTES_LOCATION,
                m_BuddyMiniprofile);
    }

    @Override
    public void onOKClickedInMessageDialog(int msgCode)
    {
        // CLOSE_ACTIVITY finishes the chat, ASK_AND_DISPLAY_LOCATION_SETTINGS opens the location
        // settings prompt, and other codes do nothing.
        if (msgCode == CLOSE_ACTIVITY)
            finish();
        else if (msgCode == ASK_AND_DISPLAY_LOCATION_SETTINGS) {
            KnowMeApp.showLocationSettingsPrompt(this);
        }
    }
    
    @Override
    public void onOKClickedInConformationDialog(int msgCode)
    {
        // Clears the previous outcome so that onPostExecute reports only this request.
        m_Error = null;
        m_Message = null;
        
        if (msgCode == HubbleV4.HubbleRequest.FRIENDUNFRIENDNEIGHBOR_FIELD_NUMBER)
            m_BackgroundActivityCode = HubbleV4.HubbleRequest.RequestsCase.FRIENDUNFRIENDNEIGHBOR.getNumber();
        else if (msgCode == HubbleV4.HubbleRequest.BLOCKUNBLOCKNEIGHBOR_FIELD_NUMBER)
            m_BackgroundActivityCode = HubbleV4.HubbleRequest.RequestsCase.BLOCKUNBLOCKNEIGHBOR.getNumber();
        else if (msgCode == HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER)
            m_BackgroundActivityCode = HubbleV4.HubbleRequest.RequestsCase.JOINGROUPDISCUSSION.getNumber();
        else if (msgCode == SEND_LOCATION_CONFIRMATION) {
            // The location is sent directly on confirmation, without starting a background task.
            SendLocation();
            return;
        }
        else {
            Log.e("KnowMe", "UNKNOWN REQUEST CODE IN onOKClicked");
        }
        
        new WaitingTask(this).execute();
    }

    @Override
    public void onCancelClickedInConformationDialog(int msgCode)
    {
        // Declining to join a group leaves the chat read-only with the not-a-member notice.
        if (msgCode == HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER)
            DisableMessageSendingControls(getResources().getString(R.string.no_message_not_member));
    }

    public void onClickChatActivityTitle(View view)
    {
        // For a group chat that the client still knows, opens the group profile screen. A group
        // that is no longer known makes the tap do nothing. User chats open the profile view.
        if (m_SelectedGroupProfile != null) {
            if (HubbleClient.getInstance().getGroupProfile(
                    m_SelectedGroupProfile.getGroupSrNo(),
                    m_SelectedGroupProfile.getCreatorSrNo()) == null) {
                return;
            }
            // The target screen receives the profile through the same KnowMeApp statics that
            // onCreate reads.
            KnowMeApp.setCurrentGroupProfile(m_SelectedGroupProfile);
            KnowMeApp.startActivityByName(SaveGroupProfileActivity.class.getName(), this, false);
        }
        else {
            KnowMeApp.setCurrentMiniProfile(m_BuddyMiniprofile);
            KnowMeApp.startActivityByName(ShowProfileActivity.class.getName(), this, false);
        }
        
        // The chat closes once the profile screen is started.
        finish();
    }
}
