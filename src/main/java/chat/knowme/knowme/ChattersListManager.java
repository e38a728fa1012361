/*
 * Keeps an in-memory list of chat partners (mini profiles) in step with the local message
 * database, and routes chat events through that list. Messages go to onMessageReceived, whether
 * they arrive from others or are our own sent messages. It saves any media to a file and stores
 * the message. It then acknowledges receipt, may raise a notification, and either updates the
 * matching profile and moves it to the top or adds a new chatter and rebuilds the list with
 * prepareChattersList. Server and peer acknowledgements update sent, received and read times in
 * the database and refresh the open chat view. The single shared instance needs init with a
 * Context before any database-backed call, and most methods synchronize on it. Chats are keyed by
 * srNo plus a group creator number, where 0 means a one-to-one chat.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChattersListManager
{
    final static int INVALID_ID = -1;
    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static ChattersListManager instance = null;
    private KnowMeDatabase    database = null;

    // In-memory chatters list
    private HubbleV4.NeighborsList neighborsList = null;

    /**
     * Set by init and used for preferences, resources and notifications, so init must run before
     * any method that reads it.
     */
    private Context  context = null;
    /**
     * Only written and read through setUsername and getUsername; sendPendingMessages takes the
     * sender name from KnowMePrefs instead.
     */
    private String   username = null;

    private ChattersListManager()
    {
    }

    /**
     * Synchronized on the class, so two threads calling at once still get one instance.
     */
    public static synchronized ChattersListManager getInstance()
    {
        if (instance == null) {
            instance = new ChattersListManager();
        }

        return instance;
    }

    /**
     * Not synchronized. Returns whether a database was obtained; only prepareChattersList checks
     * database for null, so the other database-backed methods need a true result here.
     */
    boolean init(Context mycontext)
    {
        context  = mycontext;
        database = KnowMeDatabase.getInstance(context);
        return (database != null);
    }

    public synchronized void setUsername(String name) {
        username = name;
    }

    public synchronized String getUsername() {
        return username;
    }

    /**
     * Each call rebuilds the list from the database and HubbleClient, and returns a copy built
     * through toBuilder. It returns null when prepareChattersList could not build a list because
     * there is no database.
     */
    final synchronized HubbleV4.NeighborsList getNeighborsList() {
        // Dropping the cached list first matters because prepareChattersList only adds missing
        // entries; without the reset, chatters deleted from the database would stay in the list.
        neighborsList = null;
        if (neighborsList == null) {
            prepareChattersList();
        }

        return ((neighborsList != null) ? neighborsList.toBuilder().build() : null);
    }

    /**
     * Replaces the whole list; nothing is merged with the previous one.
     */
    synchronized void setNeighborsList(HubbleV4.NeighborsList list) {
        neighborsList = list;
    }

    /**
     * Finds the first entry with the same srNo, ignoring the group creator, and merges fields into
     * it. It writes name and icon to the database and puts the entry back at index 0 or at its old
     * index. Nothing happens if the list is null or has no match. Handle, name, connection,
     * visibility, gender, dnd, friend flag and version are always overwritten. Wall-post count,
     * and coordinates when DSL is unset, are cleared when absent. Icon and group flags keep their
     * old value when absent.
     */
    synchronized void updateMiniProfile(HubbleV4.MiniProfile miniProfile, boolean moveToTop) {
        if (neighborsList == null) {
            return;
        }

        final int profileCount = neighborsList.getMiniprofileCount();

        for (int nIndex = 0; nIndex < profileCount; ++ nIndex)
        {
            HubbleV4.MiniProfile profile = neighborsList.getMiniprofile(nIndex);
            if (profile.getSrNo() == miniProfile.getSrNo())
            {
                HubbleV4.MiniProfile.Builder pb = profile.toBuilder();
                HubbleV4.MiniProfile newProfile = pb.setHandleIP(miniProfile.getHandleIP()).setHandleRegNo(miniProfile.getHandleRegNo()).setUsername(miniProfile.getUsername()).setIsConnected(miniProfile.getIsConnected()).setIsVisible(miniProfile.getIsVisible()).setGender(miniProfile.getGender()).setDnd(miniProfile.getDnd()).setAmIFriend(miniProfile.getAmIFriend()).setVersion(miniProfile.getVersion()).build();

                // The status text is only replaced on a move-to-top update, so a plain refresh
                // keeps the existing last-message preview.
                if (miniProfile.hasStatus() & moveToTop) {
                    newProfile = newProfile.toBuilder().setStatus(miniProfile.getStatus()).build();
                }

                // Latitude and Longitude are only copied when the "DSL" preference is not set.
                if (!KnowMePrefs.getBoolean(context, "DSL")) {
                    if (miniProfile.hasLatitude()) {
                        newProfile = newProfile.toBuilder().setLatitude(miniProfile.getLatitude()).build();
                    }
                    else {
                        // An update without a latitude clears the stored one instead of keeping
                        // it; the same holds for longitude below.
                        newProfile = newProfile.toBuilder().clearLatitude().build();
                    }

                    if (miniProfile.hasLongitude()) {
                        newProfile = newProfile.toBuilder().setLongitude(miniProfile.getLongitude()).build();
                    }
                    else {
                        newProfile = newProfile.toBuilder().clearLongitude().build();
                    }
                }

                if (miniProfile.hasIconURL()) {
                    newProfile = newProfile.toBuilder().setIconURL(miniProfile.getIconURL()).build();
                }

                // The last-activity time only moves forward together with the move to the top, so
                // the list order and its times stay consistent.
                if (moveToTop) {
                    if (miniProfile.hasUTCTimeOfLastActivity()) {
                        newProfile = newProfile.toBuilder().setUTCTimeOfLastActivity(miniProfile.getUTCTimeOfLastActivity()).build();
                    }
                }

                if (miniProfile.hasWallpostsCount()) {
                    newProfile = newProfile.toBuilder().setWallpostsCount(miniProfile.getWallpostsCount()).build();
                }
                else {
                    // An update without a wall-post count clears the old count rather than keeping
                    // it.
                    newProfile = newProfile.toBuilder().clearWallpostsCount().build();
                }

                if (miniProfile.hasIsGroupAdmin()) {
                    newProfile = newProfile.toBuilder().setIsGroupAdmin(miniProfile.getIsGroupAdmin()).build();
                }

                if (miniProfile.hasHasJoinedGroup()) {
                    newProfile = newProfile.toBuilder().setHasJoinedGroup(miniProfile.getHasJoinedGroup()).build();
                }

                // update database
                ChatterRecord chatter = (miniProfile.getGender() == ChatActivity.GENDER_GROUP) ? new ChatterRecord(miniProfile.getSrNo(), miniProfile.getHandleRegNo(), miniProfile.getUsername(), miniProfile.getIconURL()) : new ChatterRecord(miniProfile.getSrNo(), 0, miniProfile.getUsername(), miniProfile.getIconURL());
                // A group record stores its creator number from handleRegNo, while a one-to-one
                // record stores 0, matching the key used by the database lookups.
                database.updateChatter(chatter);

                // Remove from current position in neighbors list and re-add to top of neighbors list if requested.
                neighborsList = neighborsList.toBuilder().removeMiniprofile(nIndex).build();
                if (moveToTop) {
                    setNeighborsList(neighborsList.toBuilder().addMiniprofile(0, newProfile).build());
                    // Passes 0 after a move to the top, and the profile's srNo when the entry
                    // stays in place.
                    MainActivity.DoNeighborsListLiveRefresh(0);
                }
                else {
                    // Restore the miniprofile to the same position in list we found it.
                    setNeighborsList(neighborsList.toBuilder().addMiniprofile(nIndex, newProfile).build());
                    MainActivity.DoNeighborsListLiveRefresh(newProfile.getSrNo());
                }

                // The list has just been replaced, so the loop indices are stale; only the first
                // matching entry is ever updated.
                break;
            }
        }
    }

    // You can pass groupCreatorSrNo = 0 if you do not care about it
    synchronized HubbleV4.MiniProfile getMiniProfile(long srNo, long groupCreatorSrNo)
    {
        // An entry matches when srNo is equal and either groupCreatorSrNo is 0 or the entry is a
        // group whose handleRegNo equals it. For example, srNo 42 with creator 7 matches only a
        // group entry with handleRegNo 7, while creator 0 takes the first entry with srNo 42 of
        // any kind. A copy is returned.
        if (neighborsList != null)
        {
            final int size = neighborsList.getMiniprofileCount();
            for (int i = 0; i < size; ++i)
            {
                HubbleV4.MiniProfile profile = neighborsList.getMiniprofile(i);
                if (profile.getSrNo() == srNo)
                {
                    if ((groupCreatorSrNo == 0)
                            || (profile.getGender() == ChatActivity.GENDER_GROUP) && (profile.getHandleRegNo() == groupCreatorSrNo)) {
                        return profile.toBuilder().build();
                    }
                }
            }
        }
        return null;
    }

    // You can pass groupCreatorSrNo = 0 if you do not care about it
    synchronized boolean hasMiniProfile(long srNo, long groupCreatorSrNo)
    {
        // Uses the same matching rule as getMiniProfile, and stops at the first match.
        if (neighborsList != null)
        {
            final int size = neighborsList.getMiniprofileCount();
            for (int i = 0; i < size; ++i)
            {
                HubbleV4.MiniProfile profile = neighborsList.getMiniprofile(i);
                if (profile.getSrNo() == srNo)
                {
                    if ((groupCreatorSrNo == 0)
                            || (profile.getGender() == ChatActivity.GENDER_GROUP) && (profile.getHandleRegNo() == groupCreatorSrNo))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes sure the list exists, then adds an entry for each database chatter that has no
     * matching entry yet. The profile comes from HubbleClient (a group profile for groups, a found
     * mini profile otherwise), or else is built from the record. Its status is set to a preview of
     * the latest message and the entry goes in at index 0. Since each one is inserted at the
     * front, the last chatter returned by the database ends up first.
     */
    synchronized void prepareChattersList()
    {
        if (database == null) {
            Log.e("KnowMe", "KnowmeDB instance is NULL in PrepareChattersList. Service is not running?");
            return;
        }

        // The CHATTING_NEIGHBORS header is only built when there is no list; existing entries are
        // kept, so this method only ever adds entries.
        if (neighborsList == null) {
            HubbleV4.Result result = HubbleV4.Result.newBuilder().setStatus(HubbleV4.Result.Type.SUCCESS).setRequestCode(HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS.getNumber()).build();
            neighborsList = HubbleV4.NeighborsList.newBuilder().setNeighborsListResult(result).setType(HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS).setFormat(HubbleV4.NeighborsList.Format.MINIPROFILES).build();
        }

        ChatterRecord[] chatters = database.getChatters();

        if (chatters != null)
        {
            boolean made_change = false;

            // need to create miniprofiles for chatters (if each chatter does not have one yet)
            for (ChatterRecord record : chatters) {
                // One-to-one records have creatorSrNo 0, so any entry with the same srNo counts as
                // present for them.
                if (hasMiniProfile(record.srNo, record.creatorSrNo) == false) {
                    // create a miniprofile from chatter
                    HubbleV4.MiniProfile miniProfile = null;

                    if (record.creatorSrNo != 0) // non-zero groupCreatorSrNo means group chat
                    {
                        HubbleV4.GroupProfile gp = HubbleClient.getInstance().getGroupProfile(record.srNo, record.creatorSrNo);
                        if (gp != null) {
                            miniProfile = HubbleV4.MiniProfile.newBuilder().setSrNo(gp.getGroupSrNo()).setUsername(gp.getName()).setStatus(gp.getStatus()).setIconURL(gp.getIconURL()).setGender(ChatActivity.GENDER_GROUP).setHandleRegNo(gp.getCreatorSrNo()).setHandleIP(0).setIsConnected(false).setIsVisible(true).setDnd(false).setVersion(4).build();
                        }
                    } else {
                        miniProfile = HubbleClient.getInstance().findMiniProfile(record.srNo);
                    }

                    // if no profile was found, build one from the chatter record
                    if (miniProfile == null) {
                        // This fallback is marked as a friend, not connected and visible. Its
                        // handleRegNo holds the creator number, which is 0 for a one-to-one chat.
                        miniProfile = HubbleV4.MiniProfile.newBuilder().setSrNo(record.srNo).setHandleIP(0).setHandleRegNo(record.creatorSrNo).setUsername(record.name).setIsConnected(false).setIsVisible(true).setGender((record.creatorSrNo == 0) ? 3 : ChatActivity.GENDER_GROUP).setDnd(false).setVersion(4).setIconURL(record.iconUrl).setAmIFriend(true).build();
                    }

                    // A limit of 1 fetches only the latest message, which becomes the preview and
                    // activity time.
                    ChatMessage[] messages = getChatMessages(miniProfile.getSrNo(), record.creatorSrNo, 1);
                    if (messages != null)
                    {
                        long timestamp = messages[0].msgSentTime;
                        // When sentReceived is set and msgSentTime is 0, the activity time becomes
                        // -1 instead of 0.
                        if (messages[0].sentReceived && (messages[0].msgSentTime == 0)) {
                            timestamp = -1;
                        }
                        // Media and notification types get a symbol prefix and a localized label,
                        // and ordinary text is wrapped in quotes, so hello becomes "hello". Any
                        // other type gets the generic unknown-type label.
                        String latestMessage = (messages[0].msgType == HubbleV4.Message.Type.MESSAGEBYTES_IMAGE) ? "\uD83C\uDF04 " + context.getResources().getString(R.string.image) : (messages[0].msgType == HubbleV4.Message.Type.MESSAGEBYTES_LOCATION) ? "\uD83D\uDCCC " + context.getResources().getString(R.string.location) : (messages[0].msgType == HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND) ? "\u261D " + context.getResources().getString(R.string.tried_to_send_message) : (messages[0].msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED) ? "\u261D " + context.getResources().getString(R.string.group_member_added) : (messages[0].msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED) ? "\u261D " + context.getResources().getString(R.string.group_member_joined) : (messages[0].msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED) ? "\u261D " + context.getResources().getString(R.string.group_member_admined) : (messages[0].msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED) ? "\u261D " + context.getResources().getString(R.string.group_member_removed) : (messages[0].msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED) ? "\u261D " + context.getResources().getString(R.string.group_profile_changed) : (messages[0].msgType == HubbleV4.Message.Type.ORDINARY_TEXT) ? "\"" + messages[0].message + "\"" : context.getResources().getString(R.string.unknown_type_message);
                        HubbleV4.MiniProfile.Builder mb = miniProfile.toBuilder().setStatus(latestMessage).setUTCTimeOfLastActivity(timestamp).setGender((record.creatorSrNo == 0) ? miniProfile.getGender() : ChatActivity.GENDER_GROUP);
                        miniProfile = mb.build();
                        neighborsList = neighborsList.toBuilder().addMiniprofile(0, miniProfile).build();
                    }
                    else {
                        // A chatter with no stored message is not added to the list, and the count
                        // check below then logs a mismatch.
                        Log.e("KnowMe", "No chatmessage exists for chatter");
                    }

                    made_change = true;
                }
            }

            if (made_change == true)
            {
                // Update neighbors list with newly created mini profiles.
                setNeighborsList(neighborsList);
            }

            // After a full build there should be one entry per database chatter; a mismatch is
            // only logged.
            if (neighborsList.getMiniprofileCount() != chatters.length) {
                Log.e("KnowMe", "*** ERROR: miniprofiles in m_ChattersList  " + neighborsList.getMiniprofileCount() + " and chatters count in DB " + chatters.length + " are not matching");
            }
        }
    }

    /**
     * Stores the server timestamp for the message, keyed by receiver, group creator and message
     * ID, then refreshes that chat if it is open.
     */
    synchronized void onServerAck(HubbleV4.MessageAckByServer ackByServer)
    {
        // the message has now been marked as sent on server
        database.updateSentTime(ackByServer.getReceiverSrNo(), ackByServer.getReceiverGroupCreatorSrNo(), ackByServer.getMessageID(), ackByServer.getMessageSentTimestamp());
        notifyChatRefresh(ackByServer.getReceiverSrNo(), ackByServer.getReceiverGroupCreatorSrNo());
    }

    /**
     * Only acknowledgements addressed to our own srNo are applied; ack types other than received
     * or read still trigger the refresh.
     */
    synchronized void onMessageAck(HubbleV4.MessageAck messageAck)
    {
        // message has been marked as Received|Read by the user on the other end
        if (messageAck.getReceiverSrNo() != KnowMePrefs.getSrNo(context))
        {
            Log.e("KnowMe", "MessageAck received for different SrNo: " + messageAck.getReceiverSrNo() + "which is NOT ours. Acknowledgement IGNORED.");
            return;
        }
        else if (messageAck.getMessageAckType() == HubbleV4.MessageAck.Type.MESSAGE_RECEIVED_ACK)
        {
            database.markReceived(messageAck.getSenderSrNo(), messageAck.getMessageID(), messageAck.getMessageAckTimestamp());
        }
        else if (messageAck.getMessageAckType() == HubbleV4.MessageAck.Type.MESSAGE_READ_ACK)
        {
            database.markRead(messageAck.getSenderSrNo(), messageAck.getMessageID(), messageAck.getMessageAckTimestamp());
        }

        // The refresh uses creator 0, so an open group chat whose creator number is not 0 does not
        // match it.
        notifyChatRefresh(messageAck.getSenderSrNo(), 0);
    }

    /**
     * This always records the read state, whatever status the caller has in mind.
     */
    synchronized void markMessageStatus(long senderSrNo, long messageID, long timestamp)
    {
        database.markRead(senderSrNo, messageID, timestamp);
    }

    /**
     * Handles incoming messages and our own outgoing ones. It saves media, stores the message,
     * acknowledges it, notifies the user and updates or adds the chatter. The database result
     * decides the path: 0 for a new message, 1 for a duplicate, 2 for a failure. The method
     * returns true in every case.
     */
    synchronized boolean onMessageReceived(HubbleV4.Message message)
    {
        String groupName = null;
        String groupProfileIconURL = null;
        // A message counts as a group message only when the creator number is present and not 0.
        final boolean isGroupMessage = message.hasReceiverGroupCreatorSrNo() && (message.getReceiverGroupCreatorSrNo() != 0);

        long receiverSrNo = 0;
        long receiverGroupCreatorSrNo = 0;
        if (isGroupMessage) {
            receiverGroupCreatorSrNo = message.getReceiverGroupCreatorSrNo();
            receiverSrNo = message.getReceiverSrNo();
            groupName = message.getGroupName();
            groupProfileIconURL = message.getNotificationGroupProfile().getIconURL();
        }

        // A message whose sender and receiver are the same counts as incoming, even when that srNo
        // is ours.
        boolean isFromMe = (message.getSenderSrNo() != message.getReceiverSrNo()) && (message.getSenderSrNo() == KnowMePrefs.getSrNo(context));
        if (isFromMe) {
            Log.d("KnowMe", "Size of message being sent: " + message.getSerializedSize());
        }
        // For example, with our srNo 5: sending to 9 gives chatter 9, receiving from 9 gives
        // chatter 9, and sending to a group gives 0. The group itself is identified by
        // receiverSrNo plus the creator number.
        long chatterSrNo = (isFromMe) ? (isGroupMessage ? 0 : message.getReceiverSrNo()) : message.getSenderSrNo();

        // get current miniprofile details of receiver from our list
        HubbleV4.MiniProfile receiverMiniProfile = getMiniProfile(message.getReceiverSrNo(), receiverGroupCreatorSrNo);
        if (receiverMiniProfile == null) {
            receiverMiniProfile = HubbleClient.getInstance().findMiniProfile(message.getReceiverSrNo());
        }
        // Someone no longer in any list is still the profile the chat was opened with.
        HubbleV4.MiniProfile chatOpenedWith = KnowMeApp.getCurrentMiniProfile();
        if (receiverMiniProfile == null && chatOpenedWith != null && chatOpenedWith.getSrNo() == message.getReceiverSrNo()) {
            receiverMiniProfile = chatOpenedWith;
        }
        // Incoming messages take the sender name and icon from the message itself, so the lookup
        // result is dropped.
        if (!isFromMe) {
            receiverMiniProfile = null;
        }
        // An outgoing one-to-one message relies on one of the three lookups above having found the
        // receiver.
        String senderUsername = (isFromMe) ? ((isGroupMessage) ? "" : receiverMiniProfile.getUsername()) : message.getSenderUsername();
        String senderIconURL = (isFromMe) ? ((isGroupMessage) ? "" : receiverMiniProfile.getIconURL()) : message.getSenderIconURL();

        long sentTimestamp = message.getSentTimestamp();
        long receivedTimestamp = message.getReceivedTimestamp();
        long messageID = message.getMessageID();

        // figure out file path (if any) and write contents to file and close it
        String mediafilepath = null;
        // Media is written to disk before the database insert, which is why the duplicate branch
        // below has to delete the file again.
        if (message.hasMessageBytes()) {
            mediafilepath = createMediaFilePath(message.getMessageBytes(), message.getMessageType(), isFromMe);
        }

        // A per-message sender name is only kept for incoming group messages, where the chatter is
        // the group rather than a person.
        String groupSenderUsername = "";
        if (!isFromMe && isGroupMessage) {
            groupSenderUsername = message.getSenderUsername();
        }

        ChatMessage chatMessage = new ChatMessage(chatterSrNo, receiverSrNo, receiverGroupCreatorSrNo, groupSenderUsername, messageID, message.hasMessageText() ? message.getMessageText() : "", mediafilepath, message.getMessageType(), isFromMe, sentTimestamp, receivedTimestamp, 0);

        // Result codes: 0 means newly inserted, 1 means it already existed, 2 means the insert
        // failed, and any other value is treated as unknown.
        int result = database.insertMessage(chatMessage);

        if (result == 0) {
            // A group chat is refreshed by group srNo and creator; a one-to-one chat by chatter
            // srNo.
            notifyChatRefresh((isGroupMessage) ? receiverSrNo : chatterSrNo, receiverGroupCreatorSrNo);

            if (!isFromMe) {
                // acknowledge receipt of the message to the sender
                sendMessageAck(message.getMessageID(), message.getSentTimestamp(), chatterSrNo, HubbleV4.MessageAck.Type.MESSAGE_RECEIVED_ACK);

                boolean didMessageComeFromCurrentChatter = false;
                // A notification is shown only when the chats tab is not in the foreground and the
                // message does not belong to the chat currently open.
                boolean isAppInFocus = (MainActivity.IsActivityInForeground() && (MainActivity.GetCurrentTab() == MainActivity.TAB_CHATS));
                HubbleV4.MiniProfile currentProfile = ChatActivity.GetMiniprofileCurrentlyBeingChattedWIth();

                // Group messages must match both the group srNo and the creator number of the open
                // chat.
                if ((isGroupMessage == true) && (currentProfile != null) && (currentProfile.getSrNo() == receiverSrNo) && (currentProfile.getHandleRegNo() == receiverGroupCreatorSrNo)) {
                    didMessageComeFromCurrentChatter = true;
                }
                else if ((isGroupMessage == false) && (currentProfile != null) && (currentProfile.getSrNo() == chatterSrNo)) {
                    didMessageComeFromCurrentChatter = true;
                }

                // if user is not currently chatting with sender of message, notify him of the message.
                if (!isAppInFocus && !didMessageComeFromCurrentChatter)
                {
                    String contentText = context.getResources().getString(R.string.new_message_notification);
                    KnowMeApp.showNotification(context, "KnowMe", contentText);
                    KnowMeApp.updateBadge(context, false);

                    if (KnowMePrefs.shouldPlayNotificationSound(context))
                    {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context, notification);
                        r.play();
                    }
                }
            }

            // update in-memory chattersList
            HubbleV4.MiniProfile profile = getMiniProfile((isGroupMessage) ? receiverSrNo : chatterSrNo, receiverGroupCreatorSrNo);
            if (profile != null)
            {
                profile = profile.toBuilder().setIsConnected(message.getIsSenderConnected()).setUsername(isGroupMessage ? groupName : senderUsername).setStatus(message.hasMessageText() ? message.getMessageText() : "").setUTCTimeOfLastActivity((isFromMe) ? 0 : message.getReceivedTimestamp()).build();
                updateMiniProfile(profile, true);
            }
            else
            {
                // add new chatter to DB and rebuild the in-memory list
                ChatterRecord chatter = new ChatterRecord((isGroupMessage) ? receiverSrNo : chatterSrNo, receiverGroupCreatorSrNo, isGroupMessage ? groupName : senderUsername, isGroupMessage ? groupProfileIconURL : senderIconURL);
                // The new record is stored first so that prepareChattersList finds it and adds its
                // entry at the top, while existing entries keep their order.
                database.insertChatter(chatter);

                prepareChattersList();

                MainActivity.DoNeighborsListLiveRefresh(0);
            }
        }
        else if (result == 1) {
            // message already exists in DB
            if (!isFromMe)
            {
                // Acknowledge the duplicate message again.
                sendMessageAck(message.getMessageID(), message.getSentTimestamp(), chatterSrNo, HubbleV4.MessageAck.Type.MESSAGE_RECEIVED_ACK);
            }

            // Delete the media file just written for this duplicate message.
            if (mediafilepath != null) {
                // The file was written under a fresh timestamped name just above, so deleting it
                // leaves any copy from the first delivery untouched.
                File mfp = new File(mediafilepath);
                if (mfp.exists()) {
                    mfp.delete();
                }
            }
        }
        else if (result == 2) {
            Log.e("KnowMe", "Failed to add message to DB. Message was not processed. Acknowledgement was also not sent.");
        }
        else {
            Log.e("KnowMe", "UNKNOWN ERROR CODE RETURNED by AddChatMessage. Message was not processed. Acknowledgement was also not sent.");
        }

        // Callers cannot tell success from failure by the return value; it is always true.
        return true;
    }

    /**
     * We are the sender of the acknowledgement, and receiverSrNo is the original sender of the
     * message. The result of sendRequest is ignored.
     */
    synchronized void sendMessageAck(long messageID, long sentTimestamp, long receiverSrNo, HubbleV4.MessageAck.Type ackType)
    {
        // prepare our Acknowledgement and send to server
        HubbleV4.MessageAck ackToSend = HubbleV4.MessageAck.newBuilder().setMessageAckType(ackType).setSenderSrNo(KnowMePrefs.getSrNo(context)).setReceiverSrNo(receiverSrNo).setMessageID(messageID).setMessageSentTimestamp(sentTimestamp).build();
        HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder().setSendmessageack(ackToSend).build();
        HubbleRequestSender.getInstance().sendRequest(request);
    }

    /**
     * max is passed to getMessages as the count limit; 1 returns only the latest message.
     */
    synchronized ChatMessage[] getChatMessages(long srNo, long groupCreatorSrNo, int max)
    {
        return database.getMessages(srNo, groupCreatorSrNo, max);
    }

    /**
     * Fetches every message (no limit), deletes each one with its media, then removes the chatter
     * record. The in-memory list is not changed here; the next getNeighborsList rebuild leaves the
     * chatter out.
     */
    synchronized void clearChatHistory(long srNo, long groupCreatorSrNo)
    {
        ChatMessage[] messages = getChatMessages(srNo, groupCreatorSrNo, Integer.MAX_VALUE);
        if (messages != null) {
            // Delete any media corresponding to this message that might be on device.
            for (ChatMessage message : messages) {
                deleteMessage(message);
            }
        }
        database.deleteChatter(srNo, groupCreatorSrNo);
    }

    /**
     * Removes the media file first, then the database row. A null or empty filename skips the file
     * step. The row is keyed by message srNo and message ID, without the group creator.
     */
    synchronized void deleteMessage(ChatMessage message)
    {
        // Delete the associated media for this message if it exists.
        if ((message.messageBytesFilename != null) && (message.messageBytesFilename.length() != 0)) {
            File mediaFilePath = new File(message.messageBytesFilename);
            if (mediaFilePath.exists()) {
                mediaFilePath.delete();
            }
        }

        database.deleteMessage(message.srNo, message.msgId);
    }

    /**
     * Only refreshes when a chat view is live: a one-to-one view must match srNo, and a group view
     * must match srNo and the creator number. The handler gets an empty message with code 0.
     */
    private void notifyChatRefresh(long srNo, long groupCreatorSrNo)
    {
        // refresh Chat Activity if it is showing this chatter
        if (ChatActivity.getChatLiveRefresher() != null)
        {
            HubbleV4.MiniProfile current = ChatActivity.GetMiniprofileCurrentlyBeingChattedWIth();
            if (current != null)
            {
                if (((current.getGender() != ChatActivity.GENDER_GROUP) && (current.getSrNo() == srNo)) || ((current.getGender() == ChatActivity.GENDER_GROUP) && (current.getSrNo() == srNo) && (current.getHandleRegNo() == groupCreatorSrNo)))
                {
                    ChatActivity.getChatLiveRefresher().sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * For each chatter, rebuilds at most one pending message as a full Message from preferences,
     * the record and any media file, registers it as pending and sends it. Registration comes
     * before sending.
     */
    synchronized void sendPendingMessages()
    {
        // Send one pending message per chatter to the server
        ChatterRecord[] chatters = database.getChatters();
        if (chatters == null) {
            return;
        }

        for (ChatterRecord record : chatters) {
            ChatMessage pendingMessage = database.getPendingMessage(record.srNo, record.creatorSrNo);
            // Checked after fetching, and this returns from the whole method, so no later chatter
            // is processed while the username is unset.
            if (KnowMePrefs.getUsername(context) == null) {
                return;
            }

            if (pendingMessage != null)
            {
                HubbleV4.Message.Builder mb = HubbleV4.Message.newBuilder();
                mb.setSenderUsername(KnowMePrefs.getUsername(context));
                mb.setSenderSrNo(KnowMePrefs.getSrNo(context));

                if (KnowMePrefs.getIconUrl(context) != null) {
                    mb.setSenderIconURL(KnowMePrefs.getIconUrl(context));
                }

                mb.setReceiverSrNo(record.srNo);

                // The creator is only set for groups, so a receiver's has-and-nonzero test treats
                // one-to-one messages correctly.
                if (record.creatorSrNo != 0) {
                    mb.setReceiverGroupCreatorSrNo(record.creatorSrNo);
                }

                mb.setMessageID(pendingMessage.msgId);
                mb.setMessageType(pendingMessage.msgType);

                // Empty text is left unset, so on arrival hasMessageText is false and
                // onMessageReceived stores "".
                if (pendingMessage.message.length() != 0) {
                    mb.setMessageText(pendingMessage.message);
                }

                if (pendingMessage.messageBytesFilename != null)
                {
                    File file = null;
                    FileInputStream fis = null;

                    try
                    {
                        file = new File(pendingMessage.messageBytesFilename);
                        fis = new FileInputStream(file.getAbsolutePath()); //No need to call context.openFileInput, this isn't an internal memory file.
                        ByteArrayOutputStream content = new ByteArrayOutputStream();

                        //Read file and return data
                        byte[] buffer = new byte[1024];
                        // Reads in 1024-byte chunks until read returns -1 at end of file.
                        for (int len; (len = fis.read(buffer)) != -1;)
                        {
                            content.write(buffer, 0, len);
                        }

                        mb.setMessageBytes(ByteString.copyFrom(content.toByteArray()));

                        content.close();
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        // The message is still sent after this; if reading failed before
                        // setMessageBytes, it goes without its bytes.
                        Log.e("KnowMe", "IOException in SendPendingMessages (probably while doing stream.close())");
                    }
                }

                HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder().setSendmessage(mb.build()).build();
                HubbleRequestSender.getInstance().registerPendingRequest(request);

                if (HubbleRequestSender.getInstance().sendRequest(request) == false) {
                    Log.e("KnowMe", "Error queuing pending message");
                }
            }
        }
    }

    /**
     * Picks a directory by message type and direction, names the file with the current time, adds
     * an extension by type, writes the bytes and returns the path. For example, an incoming
     * location becomes MEDIA_LOCATIONS_DIR, a separator, 17 digits and ".loc".
     */
    private String createMediaFilePath(ByteString messageBytes, HubbleV4.Message.Type mediaType, boolean isOutgoing) {
        String filepath;

        // The pattern gives 17 digits. Hours are on a 24-hour clock, so files 12 hours apart differ.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date now = new Date();
        String currTime = dateFormatter.format(now);

        // filepath excluding file extension
        switch (mediaType.getNumber()) {
            case HubbleV4.Message.Type.MESSAGEBYTES_LOCATION_VALUE:
                filepath = (isOutgoing) ? (KnowMeApp.SENT_LOCATIONS_DIR + File.separator) : (KnowMeApp.MEDIA_LOCATIONS_DIR + File.separator);
                break;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                filepath = (isOutgoing) ? (KnowMeApp.SENT_NOTIFICATIONS_DIR  + File.separator) : (KnowMeApp.MEDIA_NOTIFICATIONS_DIR + File.separator);
                break;
            default:
                filepath = (isOutgoing) ? (KnowMeApp.SENT_DIR + File.separator) : (KnowMeApp.MEDIA_DIR + File.separator);
                break;
        }

        // append date and time to filepath to create unique filepath
        filepath += currTime;

        // add extension based on type of message
        switch (mediaType.getNumber()) {
            case HubbleV4.Message.Type.MESSAGEBYTES_IMAGE_VALUE:
                filepath += ".jpeg";
                break;
            case HubbleV4.Message.Type.MESSAGEBYTES_AUDIO_VALUE:
                filepath += ".mp3";
                break;
            case HubbleV4.Message.Type.MESSAGEBYTES_VIDEO_VALUE:
                filepath += ".mp4";
                break;
            case HubbleV4.Message.Type.MESSAGEBYTES_CONTACT_VALUE:
                filepath += ".con";
                break;
            case HubbleV4.Message.Type.MESSAGEBYTES_LOCATION_VALUE:
                filepath += ".loc";
                break;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                filepath += ".grnt";
                break;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                filepath += ".grnt";
                break;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
                filepath += ".grnt";
                break;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                filepath += ".grnt";
                break;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                filepath += ".grnt";
                break;
            default: //Unknown type
                filepath += ".unkn";
                break;
        }

        // The file is written before the path is returned, so callers can store the path right
        // away.
        KnowMeApp.writeMessageToFile(messageBytes, filepath);

        return filepath;
    }

    synchronized boolean haveIJoinedDiscussion(long srNo, long groupCreatorSrNo) {
        return database.HaveIJoinedDiscussion(srNo, groupCreatorSrNo);
    }
    synchronized boolean amIAdmin(long srNo, long groupCreatorSrNo) {
        return database.amIAdmin(srNo, groupCreatorSrNo);
    }
    synchronized boolean canOnlyAdminPost(long srNo, long groupCreatorSrNo) {
        return database.canOnlyAdminPost(srNo, groupCreatorSrNo);
    }
    /**
     * Posting needs a joined group. After that, anyone may post unless only admins may, in which
     * case only an admin can.
     */
    synchronized boolean canIPost(long srNo, long groupCreatorSrNo) {
        if(!haveIJoinedDiscussion(srNo,groupCreatorSrNo)) return(false);
        if(!canOnlyAdminPost(srNo,groupCreatorSrNo)) return(true);
        if(amIAdmin(srNo,groupCreatorSrNo)) return(true);
        else
            return(false);
    }

    /**
     * Marks the group as joined in the database.
     */
    synchronized void markGroupAsJoined(long srNo, long groupCreatorSrNo)
    {
        database.markGroupAsJoined(srNo, groupCreatorSrNo);
    }

    /**
     * Reads the whole file into an array sized by the file length and parses it as a
     * KnowMeAddress. It returns null for a null name, a missing file, a read shorter than the
     * size, bad data or an IO error.
     */
    HubbleV4.KnowMeAddress loadAddress(String filename) {
        if (filename == null) {
            return null;
        }
        FileInputStream fis;
        HubbleV4.KnowMeAddress addr = null;

        try {
            File file = new File(filename);
            fis = new FileInputStream(file);
            try {
                int size = (int) file.length();
                byte[] bytes = new byte[(int) file.length()];
                // A single read call is used, so a read that returns fewer bytes than the file
                // length gives null instead of a partial parse.
                if (fis.read(bytes, 0, size) == size) {
                    addr = HubbleV4.KnowMeAddress.parseFrom(bytes);
                }
            } finally {
                // Closes the stream even when the read or the parse throws.
                fis.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("KnowMe", "FileNotFoundException in onItemClick (while calling openFileInput)");
        } catch (InvalidProtocolBufferException e) {
            Log.e("KnowMe", e.getMessage());
        } catch (IOException e) {
            Log.e("KnowMe", "IOException in onItemClick (while calling fis.read)");
        }

        return addr;
    }
}
