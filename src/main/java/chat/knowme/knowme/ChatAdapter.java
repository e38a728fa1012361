/*
 * Binds a list of ChatMessage objects to chat bubble rows. addMessage appends messages in display
 * order: it first decides whether each one continues the previous bubble run, then drops any that
 * have nothing to show. getView reads each message and styles its sender label, media image, text
 * and time line. Six notification types are handled separately throughout: their text is rebuilt
 * from the member name and address data on every bind, and they appear as centered bubbles with no
 * arrow. Binding changes the messages, because getView writes display text back into msg.message.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class ChatAdapter extends BaseAdapter {
    private ChatActivity activity;
    /**
     * Kept in display order: addMessage appends at the end and removeLastMessages trims from the
     * end.
     */
    private ArrayList<ChatMessage> messages;

    /**
     * Static, so every instance shares it; each constructor replaces it with one obtained from its
     * own activity.
     */
    private static LayoutInflater inflater=null;

    /**
     * Keeps the activity for resources, toasts and starting activities; the message list starts
     * empty.
     */
    ChatAdapter(ChatActivity a) {
        super();

        activity = a;
        messages = new ArrayList<>();
        inflater = (LayoutInflater)activity.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself rather than the message; getMessage is the way to get the
        // message at a position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled convertView still carries the visibility, text, listener and style from an
     * earlier bind, so the sections below reset their view before deciding what this message
     * shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        final ChatMessage msg = messages.get(position);

        if(convertView==null)
            vi = inflater.inflate(R.layout.chatbubble, null);

        TextView senderText = (TextView) vi.findViewById(R.id.message_sender);
        if (senderText != null) {
            senderText.setVisibility(View.GONE);
            // The name shows only on incoming messages with a non-zero creatorSrNo that start a
            // run; continuesPrevious, set by addMessage, hides it on the following bubbles from
            // the same sender.
            if (msg.creatorSrNo != 0 && !msg.sentReceived && !msg.continuesPrevious) {
                switch (msg.msgType.getNumber()) {
                    // notification types show no sender
                    case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                        break;
                    default:
                        // The listener is set again on every bind so that a recycled label opens
                        // the profile for this row's msg, which is captured as final above.
                        senderText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In a group chat, the group's SrNo and HandleRegNo are stored in
                                // KnowMeApp.contextGroupSrNo and contextGroupCreatorSrNo and used as the key
                                // for the grouped-neighbours lookup. These statics keep their
                                // values afterwards, so later clicks outside a group still use
                                // them while both are non-zero.
                                HubbleV4.MiniProfile mp = ChatActivity.GetMiniprofileCurrentlyBeingChattedWIth();
                                if (mp != null && mp.getGender() == ChatActivity.GENDER_GROUP) {
                                    KnowMeApp.contextGroupSrNo = mp.getSrNo();
                                    KnowMeApp.contextGroupCreatorSrNo = mp.getHandleRegNo();
                                }
                                HubbleV4.MiniProfile miniProfile = null;
                                // The group-scoped lookup runs only when both statics are
                                // non-zero.
                                if (KnowMeApp.contextGroupSrNo != 0 && KnowMeApp.contextGroupCreatorSrNo != 0)
                                    miniProfile = HubbleClient.getInstance().getMiniProfileFromList(msg.srNo, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, KnowMeApp.contextGroupSrNo, KnowMeApp.contextGroupCreatorSrNo);
                                // On a miss, or when no group key is set, the search falls back to
                                // a lookup by srNo alone.
                                if (miniProfile == null)
                                    miniProfile = HubbleClient.getInstance().findMiniProfile(msg.srNo);
                                if (miniProfile == null) {
                                    // The last attempt is a NeighborRequest built from the member
                                    // name and srNo; if all three attempts return null, an error
                                    // toast appears instead of the profile.
                                    NeighborRequest neighborRequest = new NeighborRequest(activity, msg.memberName, msg.srNo);
                                    miniProfile = neighborRequest.getMiniProfile();
                                }
                                if (miniProfile != null) {
                                    // The profile is stored through KnowMeApp before
                                    // ShowProfileActivity is started.
                                    KnowMeApp.setCurrentMiniProfile(miniProfile);
                                    KnowMeApp.startActivityByName(ShowProfileActivity.class.getName(), activity, false);
                                } else {
                                    KnowMeApp.showToastOnUiThread(activity, activity.getResources().getString(R.string.get_profile_data_error), Toast.LENGTH_SHORT);
                                }
                            }
                        });

                        senderText.setText(msg.memberName);
                        senderText.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        ImageView image = (ImageView) vi.findViewById(R.id.message_image);
        if (image != null) {
            image.setVisibility(View.GONE);
            // Only messages with a bytes filename can show an image; types not listed below,
            // including every notification type, leave it GONE.
            if (msg.messageBytesFilename != null) {
                // These fixed 600 by 600 bounds are passed to scaleDownBitmap.
                final int screenWidth = 600;
                final int screenHeight = 600;

                switch (msg.msgType.getNumber()) {
                    // The file is decoded at full size on every bind of this row.
                    case HubbleV4.Message.Type.MESSAGEBYTES_IMAGE_VALUE:
                        File imgFile = new  File(msg.messageBytesFilename);
                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        // A file that is gone or unreadable leaves the image GONE.
                        if (bitmap == null) {
                            break;
                        }
                        // Only the scaled copy's width and height are used, each plus one, to cap
                        // the view's size; the view displays the full decoded bitmap.
                        Bitmap scaledBitmap =  CameraAndGallaryActivity.scaleDownBitmap(bitmap, screenWidth, screenHeight);
                        image.setMaxHeight(scaledBitmap.getHeight() + 1 );
                        image.setMaxWidth(scaledBitmap.getWidth() + 1 );
                        image.setImageBitmap(bitmap);
                        image.setVisibility(View.VISIBLE);
                        break;
                    // Location and the unsupported media types replace msg.message with a fixed
                    // string, so any text the message carried is not shown for them.
                    case HubbleV4.Message.Type.MESSAGEBYTES_LOCATION_VALUE:
                        image.setImageBitmap( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_person_pin_circle_black_48dp));
                        image.setVisibility(View.VISIBLE);
                        msg.message = activity.getResources().getString(R.string.tap_to_see_my_location);
                        break;
                    case HubbleV4.Message.Type.MESSAGEBYTES_AUDIO_VALUE:
                    case HubbleV4.Message.Type.MESSAGEBYTES_VIDEO_VALUE:
                    case HubbleV4.Message.Type.MESSAGEBYTES_CONTACT_VALUE:
                    case HubbleV4.Message.Type.MESSAGEBYTES_UNKNOWN_17_VALUE:
                    case HubbleV4.Message.Type.MESSAGEBYTES_UNKNOWN_18_VALUE:
                        image.setImageBitmap( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_warning_black_48dp));
                        image.setVisibility(View.VISIBLE);
                        msg.message = activity.getResources().getString(R.string.unsupported_media);
                        break;
                }
            } else {
                // Both calls are made so that no bitmap or drawable left by an earlier bind of a
                // recycled row stays in the view.
                image.setImageBitmap(null);
                image.setImageDrawable(null);
                image.setVisibility(View.GONE);
            }
        }

        TextView text = (TextView) vi.findViewById(R.id.message_text);
        if (text != null) {
            text.setVisibility(View.GONE);

            switch (msg.msgType.getNumber()) {
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                    // For the member added, removed and admined notifications, the bytes filename
                    // is the key used to load the affected member's address.
                    HubbleV4.KnowMeAddress address = ChattersListManager.getInstance().loadAddress(msg.messageBytesFilename);
                    String who = activity.getResources().getString(R.string.an_member);
                    // who becomes the localized you string when the loaded address has this
                    // device's own SrNo, the username otherwise, and the generic member string
                    // when no address loads.
                    if (address != null) {
                        if (address.getSrNo() == KnowMePrefs.getSrNo(activity))
                            who = activity.getResources().getString(R.string.you);
                        else who = address.getUsername();
                    }

                    // Starting again from memberName on each bind stops the += appends below from
                    // piling up when the row is rebound. memberName is the actor and who is the
                    // affected member.
                    msg.message = msg.memberName;
                    switch (msg.msgType.getNumber()) {
                        case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                            // sentReceived marks notifications made by this user; they are phrased
                            // with the you string, first letter upper-cased and the rest
                            // lower-cased, so you becomes You.
                            if (msg.sentReceived) {
                                if (msg.message.equals(who))
                                    msg.message = activity.getResources().getString(R.string.you).substring(0, 1).toUpperCase() + activity.getResources().getString(R.string.you).substring(1).toLowerCase() + activity.getResources().getString(R.string.created_this_group);
                                else {
                                    msg.message = activity.getResources().getString(R.string.you).substring(0, 1).toUpperCase() + activity.getResources().getString(R.string.you).substring(1).toLowerCase() + activity.getResources().getString(R.string.added) + who + activity.getResources().getString(R.string.to_the_group);
                                    msg.message += who + activity.getResources().getString(R.string.approval_message);
                                }
                            } else {
                                // Example: Ann adding Bob reads Ann + added + Bob + to_the_group,
                                // then Bob + approval_message; if who is also Ann, it reads Ann +
                                // created_this_group.
                                if (msg.message.equals(who)) msg.message += activity.getResources().getString(R.string.created_this_group);
                                else {
                                    msg.message += activity.getResources().getString(R.string.added) + who + activity.getResources().getString(R.string.to_the_group);
                                    // In the received branch the approval note is left out when
                                    // this user is the one added; the sent branch above always
                                    // appends it.
                                    if (!who.equals(activity.getResources().getString(R.string.you)))
                                        msg.message += who + activity.getResources().getString(R.string.approval_message);
                                }
                            }
                            break;
                        case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                            if (msg.sentReceived) {
                                // The self-check here compares who with the you string, not
                                // memberName with who as the received branch does.
                                if (who.equals(activity.getResources().getString(R.string.you)))
                                    msg.message = activity.getResources().getString(R.string.you).substring(0, 1).toUpperCase() + activity.getResources().getString(R.string.you).substring(1).toLowerCase() + activity.getResources().getString(R.string.left_this_group);
                                else
                                    msg.message = activity.getResources().getString(R.string.you).substring(0, 1).toUpperCase() + activity.getResources().getString(R.string.you).substring(1).toLowerCase() + activity.getResources().getString(R.string.removed) + who + activity.getResources().getString(R.string.from_the_group);
                            } else {
                                // A memberName equal to who means the member removed themself,
                                // which reads as leaving the group.
                                if (msg.message.equals(who)) msg.message += activity.getResources().getString(R.string.left_this_group);
                                else msg.message += activity.getResources().getString(R.string.removed) + who + activity.getResources().getString(R.string.from_the_group);
                            }
                            break;
                        case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                            if (msg.sentReceived) {
                                msg.message = activity.getResources().getString(R.string.you).substring(0, 1).toUpperCase() + activity.getResources().getString(R.string.you).substring(1).toLowerCase() + activity.getResources().getString(R.string.made) + who + activity.getResources().getString(R.string.admin_of_the_group);
                            } else {
                                msg.message += activity.getResources().getString(R.string.made) + who + activity.getResources().getString(R.string.admin_of_the_group);
                            }
                            break;
                    }
                    break;
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
                    if (msg.sentReceived) msg.message = activity.getResources().getString(R.string.you).substring(0, 1).toUpperCase() + activity.getResources().getString(R.string.you).substring(1).toLowerCase() + activity.getResources().getString(R.string.joined_this_group);
                    else msg.message = msg.memberName + "@" + msg.srNo + activity.getResources().getString(R.string.joined_this_group);
                    break;
                case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                    if (msg.sentReceived) msg.message = activity.getResources().getString(R.string.you).substring(0, 1).toUpperCase() + activity.getResources().getString(R.string.you).substring(1).toLowerCase() + activity.getResources().getString(R.string.changed_group_profile);
                    else msg.message = msg.memberName + "@" + msg.srNo + activity.getResources().getString(R.string.changed_group_profile);
                    break;
                case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
                    // Any text is replaced by a fixed notice, which is styled red and bold below.
                    msg.message = activity.getResources().getString(R.string.tried_to_send_message);
                    break;
            }

            // An empty result hides the text view. Resetting WRAP_CONTENT in both directions
            // undoes a MATCH_PARENT width left by an earlier location bind of this recycled view.
            if (msg.message.length() != 0) {
                text.setText(KnowMeApp.formatMarkup(msg.message, activity));
                ViewGroup.LayoutParams params = text.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                text.setLayoutParams(params);

                // setTextSize takes scaled pixels. A case that skips a setting, such as size for
                // location or gravity for notifications, keeps the value the view already had.
                switch (msg.msgType.getNumber()) {
                    case HubbleV4.Message.Type.ORDINARY_TEXT_VALUE:
                    case HubbleV4.Message.Type.MESSAGEBYTES_IMAGE_VALUE:
                        text.setTextColor(Color.BLACK);
                        text.setTypeface(null, Typeface.NORMAL);
                        text.setTextSize(17);
                        text.setGravity(Gravity.NO_GRAVITY);
                        break;
                    case HubbleV4.Message.Type.MESSAGEBYTES_LOCATION_VALUE:
                        text.setTextColor(Color.BLUE);
                        text.setTypeface(null, Typeface.ITALIC);
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        text.setLayoutParams(params);
                        text.setGravity(Gravity.CENTER);
                        break;
                    case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
                        text.setTextColor(Color.RED);
                        text.setTypeface(null, Typeface.BOLD);
                        text.setTextSize(14);
                        break;
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                    case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                        text.setTextColor(Color.BLUE);
                        text.setTypeface(null, Typeface.ITALIC );
                        text.setTextSize(13);
                        break;
                    // The default covers any other type, including the unsupported media notices
                    // set above.
                    default:
                        text.setTextColor(Color.RED);
                        text.setTypeface(null, Typeface.ITALIC);
                        text.setTextSize(13);
                        break;
                }
                text.setVisibility(View.VISIBLE);
            } else text.setVisibility(View.GONE);
        }

        // The times are milliseconds since the epoch, shown in the device zone.
        Date sentDate = new java.util.Date(msg.msgSentTime);
        Date receivedDate = new java.util.Date(msg.msgReceivedTime);
        Date readDate = new java.util.Date(msg.msgReadTime);
        // A new formatter is built on each bind; the pattern gives the month, day and 12-hour time
        // with seconds, but no year.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, hh:mm:ss a", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());
        String sentStr = dateFormatter.format(sentDate);
        String receivedStr = dateFormatter.format(receivedDate);
        String readStr = dateFormatter.format(readDate);

        LinearLayout bLayout = (LinearLayout) vi.findViewById(R.id.bubble_layout_chat);
        LinearLayout bParentLayout = (LinearLayout) vi.findViewById(R.id.bubble_layout_chat_parent);

        TextView timeTV = (TextView) vi.findViewById(R.id.message_time);
        // Notifications get a centered bubble with no arrow and no side padding, and show only
        // their received time.
        switch (msg.msgType.getNumber()) {
            case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                bLayout.setBackgroundResource(R.drawable.bubble3noarrow);
                bParentLayout.setPadding(0, 0, 0, 0);
                bParentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                timeTV.setText(String.format(activity.getResources().getString(R.string.msg_received), receivedStr));
                timeTV.setTextColor(ContextCompat.getColor(activity, R.color.darkgrey));
                break;
            default:
                if (msg.sentReceived) {
                    timeTV.setVisibility(View.VISIBLE);
                    // Outgoing status ladder. A zero sentTime shows pending (red). Otherwise a
                    // zero receivedTime shows sent (orange), and a zero readTime shows delivered
                    // (blue); if all are non-zero it shows read (green). A later time alone never
                    // skips an earlier zero stage.
                    if (msg.msgSentTime == 0) {
                        timeTV.setText(R.string.msg_pending);
                        timeTV.setTextColor(ContextCompat.getColor(activity, R.color.red));
                    } else if (msg.msgReceivedTime == 0) {
                        timeTV.setText(String.format(activity.getResources().getString(R.string.msg_sent), sentStr));
                        timeTV.setTextColor(ContextCompat.getColor(activity, R.color.orange));
                    } else if (msg.msgReadTime == 0) {
                        timeTV.setText(String.format(activity.getResources().getString(R.string.msg_delivered), receivedStr));
                        timeTV.setTextColor(ContextCompat.getColor(activity, R.color.blue));
                    } else {
                        timeTV.setText(String.format(activity.getResources().getString(R.string.msg_read), readStr));
                        timeTV.setTextColor(ContextCompat.getColor(activity, R.color.darkgreen));
                    }

                    if(msg.continuesPrevious) { // combine sender bubbles
                        bLayout.setBackgroundResource(R.drawable.bubble2noarrow);
                    }
                    else bLayout.setBackgroundResource(R.drawable.bubble2);
                    // A 100-pixel left padding and END gravity push outgoing rows to the right;
                    // incoming rows mirror this below.
                    bParentLayout.setPadding(100, 0, 0, 0);
                    bParentLayout.setGravity(Gravity.END);
                } else {
                    timeTV.setVisibility(View.VISIBLE);
                    timeTV.setText(String.format(activity.getResources().getString(R.string.msg_received), receivedStr));
                    timeTV.setTextColor(ContextCompat.getColor(activity, R.color.darkgrey));

                    if(msg.continuesPrevious) { // combine sender bubbles
                        bLayout.setBackgroundResource(R.drawable.bubble1noarrow);
                    }
                    else bLayout.setBackgroundResource(R.drawable.bubble1);
                    bParentLayout.setPadding(0, 0, 100, 0);
                    bParentLayout.setGravity(Gravity.START);
                }
                break;
        }
        return vi;
    }

    /**
     * Drops the last count messages, or all of them once count reaches the list size; for a size
     * of 5 and a count of 2, it clears indices 3 and 4.
     */
    public void removeLastMessages(int count) {
        if (messages != null) {
            if (messages.size() > count)
                messages.subList(messages.size() - count, messages.size()).clear();
            else
                messages.clear();
        }
    }

    /**
     * continuesPrevious is decided against the last stored message before the emptiness check, so
     * a dropped message neither breaks nor joins a run. Two outgoing non-notification messages
     * always merge. Two incoming ones merge only when both creatorSrNo and srNo match: srNo 7
     * after srNo 7 from the same creator merges, srNo 8 does not. A notification on either side
     * ends the run, and the first message never continues one.
     */
    public void addMessage(ChatMessage msg) {
        boolean equalSender = false;
        if (messages.size() > 0) {
            ChatMessage lastMsg = messages.get(messages.size() - 1);
            msg.continuesPrevious = false;
            if (!isNotificationType(msg) && !isNotificationType(lastMsg)) {
                if (msg.sentReceived && lastMsg.sentReceived) equalSender = true; // combine sender bubbles
                msg.continuesPrevious = equalSender;
                if (!equalSender)
                    if (!msg.sentReceived && !lastMsg.sentReceived && msg.creatorSrNo == lastMsg.creatorSrNo && msg.srNo == lastMsg.srNo)
                        equalSender = true;
                msg.continuesPrevious = equalSender;
            }
        } else msg.continuesPrevious = false;
        // A non-notification message with no text and no bytes filename is never stored;
        // notifications are kept even with empty text because getView builds their text.
        if ((msg.message == null || msg.message.length() == 0) && !isNotificationType(msg) && (msg.messageBytesFilename == null || msg.messageBytesFilename.length() == 0))
            return;
        messages.add(msg);
    }

    private boolean isNotificationType(ChatMessage msg) {
        // Covers the same six types that getView treats as notifications, compared by enum
        // identity.
        return msg.msgType == HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND || msg.msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED || msg.msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED ||
        msg.msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED || msg.msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED || msg.msgType == HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED;
    }

    /**
     * The index is the display position, the same one getView receives.
     */
    ChatMessage getMessage(int index) { return messages.get(index); }
}
