/*
 * Precomputes the display data for one list row, which is either a user or a group. The first
 * constructor takes a MiniProfile and turns group entries into a GroupProfile only when
 * showLastActivity is set. The second takes a GroupProfile directly. Each constructor fills one of
 * the two profile fields and then runs loadGroupDetails or loadMiniDetails once. That step builds
 * the name, colors, status and activity text, which the getters then just return. getSrNo and
 * getCount branch on which profile field is set. selected and checked are row state that callers
 * set later.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.Log;

class ProfileItem {

    /**
     * The constructors fill one of these two fields, depending on the branch they take. getSrNo
     * and getCount use whichever is non-null.
     */
    private HubbleV4.MiniProfile miniProfile = null;
    private HubbleV4.GroupProfile groupProfile = null;

    private String name;
    private Context context;
    private Location location;

    private String statusText;
    private String lastActivityText;
    private String iconUrl;

    private boolean selected = false;
    private boolean checked;

    private boolean newWallposts;
    private boolean newMessages;
    private boolean showLastActivity;

    private int activityColor;
    private int textColor;

    ProfileItem(Context context, HubbleV4.MiniProfile profile, Location location, boolean
            isBlockedUser, boolean newWallposts, boolean newMessages, boolean showLastActivity) {
        this.context = context;
        this.location = location;
        this.newWallposts = newWallposts;
        this.newMessages = newMessages;
        this.showLastActivity = showLastActivity;

        groupProfile = null;
        miniProfile = null;

        // When showLastActivity is false, a group entry still goes through loadMiniDetails and is
        // shown like a user row.
        if (showLastActivity && profile.getGender() == ChatActivity.GENDER_GROUP) {

            // Get the group profile from Hubble Client. If we can't get the profile, then we will build it with the
            // information we have
            groupProfile = HubbleClient.getInstance().getGroupProfile(profile.getSrNo(), profile.getHandleRegNo());
            if (groupProfile == null)
                groupProfile = HubbleV4.GroupProfile.newBuilder().setGroupSrNo(profile.getSrNo()).setCreatorSrNo(profile.getHandleRegNo()).setName
                        (profile.getUsername()).setIconURL(profile.getIconURL()).build();

            // The status and last-activity time from the list entry always replace those in the
            // cached or newly built group profile.
            groupProfile = groupProfile.toBuilder().setStatus(profile.getStatus()).setUTCTimeOfLastActivity(profile
                        .getUTCTimeOfLastActivity()).build();
            // loadGroupDetails reads showLastActivity, so that field must already be set, which
            // happens above.
            loadGroupDetails();
        }
        else {
            miniProfile = profile;
            loadMiniDetails(isBlockedUser);
        }
    }

    /**
     * Leaves showLastActivity and newMessages false, so no activity text is built for this
     * row.
     */
    ProfileItem(Context context, HubbleV4.GroupProfile profile, boolean newWallposts) {
        this.context = context;
        this.groupProfile = profile;

        this.newWallposts = newWallposts;
        loadGroupDetails();
    }

    /**
     * Text color is black when HubbleClient has no cached profile for the group or
     * the user has joined it, and dark orange otherwise.
     */
    private void loadGroupDetails() {

        // Text color is black when HubbleClient has no cached profile for the group or the user
        // has joined it, and dark orange otherwise.
        name = groupProfile.getName();

        // Set text color
        textColor = ContextCompat.getColor(context, (HubbleClient.getInstance().getGroupProfile(groupProfile.getGroupSrNo(), groupProfile
                .getCreatorSrNo()) == null || ChattersListManager.getInstance().haveIJoinedDiscussion(groupProfile.getGroupSrNo(), groupProfile
                .getCreatorSrNo())) ? R.color.black : R.color.darkorange);

        if (showLastActivity) {
            // A value of -1 marks a pending last message; it is shown in red instead of as an
            // elapsed time.
            if (groupProfile.getUTCTimeOfLastActivity() == -1) {
                lastActivityText = context.getResources().getString(R.string.last_message_pending);
                activityColor = ContextCompat.getColor(context, R.color.red);
            }
            else {
                // Converts to elapsed seconds; for example, activity 90000 ms ago gives 90.
                long timeDiff = (System.currentTimeMillis() - groupProfile.getUTCTimeOfLastActivity()) / 1000;
                lastActivityText = String.format(context.getResources().getString(R.string
                        .last_message_ago), KnowMeApp.formatElapsedTime(timeDiff, context));
                activityColor = ContextCompat.getColor(context, R.color.grey);
            }
        }
        // A status longer than 48 characters keeps its first 45 characters plus "...", so it ends
        // up at 48. A status of exactly 48 characters is kept whole.
        if (groupProfile.getStatus().length() > 48)
            statusText = groupProfile.getStatus().substring(0, 45) + "...";
        else
            statusText = groupProfile.getStatus();
        // Each run of line breaks becomes a single space. This happens after truncation, so the
        // cut counts line-break characters too.
        statusText = statusText.replaceAll("(\\r\\n|\\r|\\n)+", " ");
        // iconUrl stays null when the group has no icon.
        if (groupProfile.hasIconURL())
            this.iconUrl = groupProfile.getIconURL();
    }

    private void loadMiniDetails(boolean isBlockedUser) {

        if (isBlockedUser)
            name = miniProfile.getUsername();
        else {
            // The signed-in user's own row shows the username stored in KnowMePrefs instead of the
            // one in the profile.
            name = miniProfile.getSrNo() == KnowMePrefs.getSrNo(context) ? KnowMePrefs.getUsername(context) : miniProfile.getUsername();
            // The invited suffix needs the joined flag to be present and false. The admin suffix
            // needs the admin flag to be present and true. Both can be added to the same name.
            name += miniProfile.hasHasJoinedGroup() && ! miniProfile.getHasJoinedGroup() ?
                    " (" + context.getResources().getString(R.string.invited_to_group) + ")" : "";
            name += miniProfile.hasIsGroupAdmin() && miniProfile.getIsGroupAdmin() ? " (" + context.getResources().getString(R.string
                    .group_admin) + ")" : "";
        }

        // set text color
        textColor = ContextCompat.getColor(context, (miniProfile.hasHasJoinedGroup() && !miniProfile.getHasJoinedGroup()) ? R.color.darkgrey :
                 R.color.black);

        if (!isBlockedUser) {

            if (showLastActivity) {

                if (miniProfile.getUTCTimeOfLastActivity() == -1) {
                    lastActivityText = context.getResources().getString(R.string.last_message_pending);
                    activityColor = ContextCompat.getColor(context, R.color.red);
                }
                else {
                    long timeDiff = (System.currentTimeMillis() - miniProfile.getUTCTimeOfLastActivity()) / 1000;
                    lastActivityText = String.format(context.getResources().getString(R.string.last_message_ago),
                            KnowMeApp.formatElapsedTime(timeDiff, context));
                    activityColor = ContextCompat.getColor(context, R.color.grey);
                }
            }
            else {

                // When no location text is available the string may be empty, which the
                // lowercasing below handles.
                String distanceFromUser = KnowMeApp.describeLocation(location, miniProfile, context);

                String ago = KnowMeApp.formatElapsedTime(((System.currentTimeMillis() - miniProfile.getUTCTimeOfLastActivity()) /
                        1000), context);

                // Lowercases only the first character so the distance can follow the "ago" text.
                // An empty string is left as it is, since substring(0, 1) would throw on it.
                String lowerCaseDistance = distanceFromUser.length() == 0 ? distanceFromUser : distanceFromUser.substring(0, 1).toLowerCase() +
                        distanceFromUser
                        .substring(1);

                // Three cases: connected and visible shows the distance alone; visible but not
                // connected shows the connected text, the elapsed time, the ago text and the
                // lowercased distance; not visible shows the offline text.
                lastActivityText = miniProfile.getIsConnected() && miniProfile.getIsVisible() ?
                        distanceFromUser :
                                miniProfile.getIsVisible() ?
                                        context.getResources().getString(R.string.connected) + ago + context.getResources().getString(R.string
                                                .ago) + lowerCaseDistance :
                                        context.getResources().getString(R.string.user_offline);

                // Dark green only for connected and visible users, grey otherwise.
                activityColor = ContextCompat.getColor(context, (miniProfile.getIsConnected() && miniProfile.getIsVisible()) ?  R.color.darkgreen
                        : R.color.grey);
            }

            // The user's own status comes from the "Status" preference, so local edits show
            // without a server round trip.
            String statusString = miniProfile.getSrNo() == KnowMePrefs.getSrNo(context) ? KnowMePrefs.getString(context, "Status") :
                    miniProfile.getStatus();
            // Uses the same 48 → 45 + "..." truncation and line-break folding as group rows.
            if (statusString.length() > 48)
                statusText = statusString.substring(0, 45) + "...";
            else
                statusText = statusString;

            statusText = statusText.replaceAll("(\\r\\n|\\r|\\n)+", " ");

            if (miniProfile.hasIconURL())
                this.iconUrl = miniProfile.getIconURL();

        }
        else {
            // Marker icon value for a blocked user
            this.iconUrl = "blocked";
        }

    }

    HubbleV4.MiniProfile getMiniProfile() { return miniProfile; }

    HubbleV4.GroupProfile getGroupProfile() { return this.groupProfile; }

    /**
     * Returns the group serial for group rows, the user serial for user rows, and -1 if neither
     * profile is set.
     */
    public long getSrNo() {
        if (miniProfile == null && groupProfile == null) {
            Log.e("KnowMe", "******* Something went horribally wrong here ***");
            return -1;
        }
        else
            return miniProfile == null ? groupProfile.getGroupSrNo() : miniProfile.getSrNo();
    }

    public String getName()
    {
        return name;
    }

    String getLastActivityText() {
        return lastActivityText;
    }

    int getActivityColor() {
        return activityColor;
    }

    int getTextColor() { return textColor; }

    /**
     * Returns the member count for groups, the wallpost count for users, and 0 if neither profile
     * is set.
     */
    int getCount() {
        if (miniProfile == null && groupProfile == null) {
            Log.e("KnowMe", "******* Something went horribally wrong here ***");
            return 0;
        }
        else
            return miniProfile == null ? groupProfile.getMembersCount() : miniProfile.getWallpostsCount();
    }

    /**
     * Blocked rows show an empty status. Otherwise a null or empty status falls back to the
     * default_status string.
     */
    public String getStatusText()
    {
        if (iconUrl != null && iconUrl.equals("blocked"))
            return "";
        else
            return (statusText == null || statusText.length() == 0) ? context.getResources().getString(R.string.default_status) : statusText;
    }

    String getIconUrl() {
        return iconUrl;
    }

    /**
     * selected and checked are independent flags. The loaders never touch them, and both start
     * false.
     */
    void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isSelected() {
        return this.selected;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
    }

    boolean isChecked() {
        return this.checked;
    }

    /**
     * These come straight from the constructor arguments. The GroupProfile constructor leaves
     * newMessages false.
     */
    boolean hasNewWallposts() {
        return newWallposts;
    }

    boolean hasNewMessages() { return newMessages; }
}
