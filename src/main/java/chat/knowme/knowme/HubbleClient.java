/*
 * Runs the client side of a long-lived server session and keeps the local state it feeds. A
 * singleton loop connects, sends a registration, reads length-framed protobuf responses and
 * dispatches each one through handleResponse. The responses update in-memory caches: ordinary,
 * blocked and friended neighbor lists, per-group member lists, the groups list, profile data and
 * pending-notification markers. Most cache changes are also written to the database and trigger a
 * live refresh of the main screen. Several getters load a list from the database on first use and
 * return a rebuilt message instead of the cached one. start must run before run, because it sets
 * the context, connection service and database that nearly every method uses, and almost all state
 * access is synchronized on the single instance.
 */
package chat.knowme.knowme;

import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HubbleClient extends HubbleConnection
{
    //============================================================================================
    //[begin]CONSTANTS

    protected final int EMPTY_MARKER = -1;

    //[end]CONSTANTS
    //============================================================================================

    //============================================================================================
    //[begin]MEMBER VARIABLES

    private static HubbleClient instance = null;

    /**
     * Holds bytes read from the socket that are not yet parsed. Bytes from index 0 up to
     * bufferLength are valid. processResponseBuffer shifts any leftover bytes back to index 0
     * after it consumes each complete frame, so a frame always starts at index 0.
     */
    private final byte[] readBuffer = new byte[BUFFER_SIZE];
    /**
     * Count of valid bytes in readBuffer. It is reset to 0 after a registration is sent and
     * whenever a bad preamble or size is seen, which throws away any partial data.
     */
    private int bufferLength = 0;

    /**
     * Set in start. run loops only while this service reports it is running, so start must be
     * called before run.
     */
    private HubbleConnectionService connectionService = null;

    /**
     * Set by handleRegistered when the server warns that the client version will expire soon. It
     * is read back through getStatusMessage.
     */
    private String statusMessage = null;

    /**
     * Latest Result response whose request code is not one of the codes that setLastResult refuses
     * to cache.
     */
    private HubbleV4.Result lastResult = null;
    /**
     * The user's own full profile as last received, handed out only as a rebuilt copy.
     */
    private HubbleV4.Profile profile = null;
    private HubbleV4.MiniProfile ownMiniProfile = null;
    /**
     * Cached neighbor lists. A null field means not loaded or not set yet. getNeighborsListCopy
     * and isNeighborsListNull depend on null, not on an empty list.
     */
    private HubbleV4.NeighborsList ordinaryNeighbors = null;
    private HubbleV4.NeighborsList blockedNeighbors = null;
    private HubbleV4.NeighborsList friendedNeighbors = null;
    /**
     * Cached groups list. Each group is identified by its group number together with its creator
     * number. getGroupsList loads it from the database on first use.
     */
    private HubbleV4.GroupsList groupsList = null;
    /**
     * Two-level cache of group member lists. The outer key is the group creator number and the
     * inner key is the group number. For example, group 5 created by user 12 is stored at
     * get(12).get(5). An inner value may be null when the database had nothing for that group.
     */
    private Map<Long, Map<Long, HubbleV4.NeighborsList>> groupedNeighbors = new HashMap<>();

    /**
     * Last wall post received from the server. getWallpost returns this reference directly, not a
     * copy.
     */
    private HubbleV4.Wallpost wallpost = null;

    // object to hold users whose IDs are received in notifications
    private List<Long> pendingUsers = new ArrayList<>();
    /**
     * Unread-message markers. The key that handleResponse passes is the receiver group creator
     * number, or 0 for a direct message. Each value lists the senders or groups with unread
     * messages. Lists are created when needed and removed once they become empty.
     */
    private Map<Long, ArrayList<Long>> pendingMessages = new HashMap<>();


    //[end]MEMBER VARIABLES
    //============================================================================================

    //============================================================================================
    //[begin]CONSTRUCTORS

    private HubbleClient()
    {

    }

    //[end]CONSTRUCTORS
    //============================================================================================

    //============================================================================================
    //[begin]SETTER AND GETTER METHODS

    synchronized void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    synchronized String getStatusMessage() {
        return this.statusMessage;
    }

    /**
     * Returns a message rebuilt from the cached list, or null. If the cache field is null and a
     * database is set, the list is first loaded from the database and cached. If neither the cache
     * nor the database yields a list, the result stays null.
     */
    final synchronized HubbleV4.NeighborsList getNeighborsListCopy(HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        HubbleV4.NeighborsList result = null;
        switch (type)
        {
            case ORDINARY_NEIGHBORS:
                // The database is consulted only while the cache is null. A null answer from it
                // therefore leaves the field null, and the next call asks the database again.
                ordinaryNeighbors = (ordinaryNeighbors == null && database != null) ?
                        database.getNeighborsList(type, 0, 0) : ordinaryNeighbors;
                result = (ordinaryNeighbors != null) ? ordinaryNeighbors.toBuilder().build() : result;
                break;

            case BLOCKED_NEIGHBORS:
                blockedNeighbors = (blockedNeighbors == null && database != null) ?
                        database.getNeighborsList(type, 0, 0) : blockedNeighbors;
                result = (blockedNeighbors != null) ? blockedNeighbors.toBuilder().build() : result;
                break;

            case FRIENDED_NEIGHBORS:
                friendedNeighbors = (friendedNeighbors == null && database != null) ?
                        database.getNeighborsList(type, 0, 0) : friendedNeighbors;
                result = (friendedNeighbors != null) ? friendedNeighbors.toBuilder().build() : result;
                break;

            case GROUPED_NEIGHBORS:
                // Group lookups need both numbers. Zero in either one throws instead of returning
                // null, so callers must check before calling. The same rule holds in
                // isNeighborsListNull, getNeighborsList and setNeighborsList.
                if (groupSrNo == 0 || groupCreatorSrNo == 0)
                {
                    throw new RuntimeException("FATAL: Group srno or creator srno is zero in GetNeighborsListCopy");
                }

                // Loads from the database only when the inner entry is missing. A null returned by
                // the database is still put into the map, so get still returns null and the next
                // call retries the load.
                if ((groupedNeighbors.get(groupCreatorSrNo) == null ||
                        groupedNeighbors.get(groupCreatorSrNo).get(groupSrNo) == null) && database != null)
                {
                    // Creates the inner map the first time a creator is seen. Otherwise the entry
                    // is added to the existing inner map, which keeps that creator's other groups.
                    if (groupedNeighbors.get(groupCreatorSrNo) == null)
                    {
                        Map<Long, HubbleV4.NeighborsList> groupNeighbors = new HashMap<>();
                        groupNeighbors.put(groupSrNo, database.getNeighborsList(type, groupSrNo, groupCreatorSrNo));
                        groupedNeighbors.put(groupCreatorSrNo, groupNeighbors);
                    }
                    else
                    {
                        groupedNeighbors.get(groupCreatorSrNo).put(groupSrNo,
                                database.getNeighborsList(type, groupSrNo, groupCreatorSrNo));
                    }
                }

                // Both map levels are checked again after the possible load, because the database
                // may have produced null.
                result = (groupedNeighbors.get(groupCreatorSrNo) != null &&
                        groupedNeighbors.get(groupCreatorSrNo).get(groupSrNo) != null) ?
                        groupedNeighbors.get(groupCreatorSrNo).get(groupSrNo).toBuilder().build() :
                        result;
                break;

            default:
                // An unknown type only logs an error and returns null.
                Log.e("KnowMe", "Invalid list type in GetNeighborsListCopy: " + type);
                break;
        }

        return result;
    }

    /**
     * Reports whether nothing is cached for the list, without touching the database, unlike
     * getNeighborsListCopy. A cached list with no entries counts as present. An unknown type is
     * reported as null.
     */
    final synchronized boolean isNeighborsListNull(HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        boolean result = false;
        switch (type)
        {
            case ORDINARY_NEIGHBORS:
                result = (ordinaryNeighbors == null) ? true : result;
                break;

            case BLOCKED_NEIGHBORS:
                result = (blockedNeighbors == null) ? true : result;
                break;

            case FRIENDED_NEIGHBORS:
                result = (friendedNeighbors == null) ? true : result;
                break;

            case GROUPED_NEIGHBORS:
                if (groupSrNo == 0 || groupCreatorSrNo == 0)
                {
                    throw new RuntimeException("FATAL: Group srno or creator srno is zero in IsNeighborsListNull");
                }

                // True when either the creator has no inner map or the inner map has no usable
                // entry for this group.
                result = (groupedNeighbors.get(groupCreatorSrNo) == null ||
                        groupedNeighbors.get(groupCreatorSrNo).get(groupSrNo) == null) ? true : result;
                break;

            default:
                Log.e("KnowMe", "Invalid list type in IsNeighborsListNull" + type);
                // Unknown types report true, so callers treat them as having no list.
                result = true;
                break;
        }

        return result;
    }

    /**
     * Returns the cached message itself, not a copy, and never loads from the database. A list
     * that was neither loaded through getNeighborsListCopy nor set by setNeighborsList comes back
     * as null. Most internal readers and mutators go through this method.
     */
    synchronized HubbleV4.NeighborsList getNeighborsList(HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        HubbleV4.NeighborsList result = null;
        switch (type)
        {
            case ORDINARY_NEIGHBORS:
                result = ordinaryNeighbors;
                break;

            case BLOCKED_NEIGHBORS:
                result = blockedNeighbors;
                break;

            case FRIENDED_NEIGHBORS:
                result = friendedNeighbors;
                break;

            case GROUPED_NEIGHBORS:
                if (groupSrNo == 0 || groupCreatorSrNo == 0)
                {
                    throw new RuntimeException("FATAL: Group srno or creator srno is zero in GetNeighborsList");
                }

                // No inner map for the creator means no member list for any of that creator's
                // groups, so the result stays null.
                Map<Long, HubbleV4.NeighborsList> groupNeighbors = groupedNeighbors.get(groupCreatorSrNo);
                if (groupNeighbors != null)
                {
                    result = groupNeighbors.get(groupSrNo);
                }
                break;

            default:
                Log.e("KnowMe", "Invalid list type in GetNeighborsList");
                break;
        }

        return result;
    }

    /**
     * Replaces only the in-memory list and never writes the database. Callers that need
     * persistence make their own database call, as handleResponse and the add, update and remove
     * methods do. Passing null for a group stores null in the inner map.
     */
    final synchronized void setNeighborsList(HubbleV4.NeighborsList.Type type, HubbleV4.NeighborsList list, long groupSrNo, long groupCreatorSrNo)
    {
        switch (type)
        {
            case ORDINARY_NEIGHBORS:
                ordinaryNeighbors = list;
                break;

            case BLOCKED_NEIGHBORS:
                blockedNeighbors = list;
                break;

            case FRIENDED_NEIGHBORS:
                friendedNeighbors = list;
                break;

            case GROUPED_NEIGHBORS:
                if (groupSrNo == 0 || groupCreatorSrNo == 0)
                {
                    throw new RuntimeException("FATAL: Group srno or creator srno is zero in SetNeighborsList");
                }

                // Creates the creator's inner map on first use. Otherwise the group entry is
                // replaced inside the existing map, and other groups by the same creator are kept.
                Map<Long, HubbleV4.NeighborsList> groupNeighbors = groupedNeighbors.get(groupCreatorSrNo);
                if (groupNeighbors == null)
                {
                    groupNeighbors = new HashMap<>();
                    groupNeighbors.put(groupSrNo, list);
                    groupedNeighbors.put(groupCreatorSrNo, groupNeighbors);
                }
                else
                {
                    groupNeighbors.put(groupSrNo, list);
                }

                break;

            default:
                Log.e("KnowMe", "Invalid list type in SetNeighborsList");
                break;
        }
    }

    /**
     * Removes the entry at index from the cached list, deletes the same entry from the database by
     * its srNo, and then asks the main screen to refresh. A null list is a no-op. An out-of-range
     * index throws while the new list is being built, before anything has changed, and the
     * exception is only logged.
     */
    private synchronized void removeFromNeighborsList(int index, HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        HubbleV4.NeighborsList neighborsList = getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        if (neighborsList == null)
        {
            return;
        }

        try
        {
            setNeighborsList(type, neighborsList.toBuilder().removeMiniprofile(index).build(), groupSrNo,
                    groupCreatorSrNo);
            // Reads the srNo from the old list, which still holds the entry at index. In the new
            // list the later entries have already shifted left.
            database.removeFromNeighborsList(type, groupSrNo, groupCreatorSrNo,
                    neighborsList.toBuilder().getMiniprofile(index).getSrNo());

            MainActivity.DoNeighborsListLiveRefresh(0);
        }
        catch (IndexOutOfBoundsException ex)
        {
            Log.e("KnowMe", "RemoveFromNeighborsList has raised IndexOutOfBoundsException excetion for index " +
                    index);
        }
    }

    /**
     * Linear search for the first entry with the given srNo, which is then removed from both the
     * cache and the database. A missing list or an unknown srNo leaves everything unchanged.
     * Unlike removeFromNeighborsList, this method does not trigger a UI refresh.
     */
    synchronized void removeFromNeighborsListBySrNo(long srNo, HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        HubbleV4.NeighborsList neighborsList = getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        int index = -1;
        if (neighborsList != null)
        {
            final int len = neighborsList.getMiniprofileCount();
            for (int i = 0; i < len; ++i)
            {
                if(neighborsList.getMiniprofile(i).getSrNo() == srNo)
                {
                    index = i;
                    break;
                }
            }
        }

        // -1 means either no cached list or no matching entry. In both cases the removal below
        // must be skipped, because it would fail on a null list or a bad index.
        if(index == -1)
        {
            return;
        }

        // The cache is changed first and the database second, with the same srNo used for both.
        setNeighborsList(type, neighborsList.toBuilder().removeMiniprofile(index).build(), groupSrNo,
                groupCreatorSrNo);
        database.removeFromNeighborsList(type, groupSrNo, groupCreatorSrNo, srNo);
    }

    /**
     * Searches the friended list, then the ordinary list, then each group's member list in
     * groups-list order, and returns the first match. The blocked list is not searched. A match
     * found in a group comes back with the group-specific admin and joined-group fields cleared.
     */
    synchronized HubbleV4.MiniProfile findMiniProfile(long srNo)
    {
        HubbleV4.MiniProfile result =
                getMiniProfileFromList(srNo, HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);

        if (result == null)
        {
            result = getMiniProfileFromList(srNo, HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
        }

        if (result == null)
        {
            // getGroupsList may load the groups list from the database here if it is not cached
            // yet. getInstance returns this same singleton.
            HubbleV4.GroupsList gl = HubbleClient.getInstance().getGroupsList();
            if (gl != null)
            {
                for (int g = 0; g < gl.getGroupprofileCount(); ++g)
                {
                    result = getMiniProfileFromList(srNo, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                            gl.getGroupprofile(g).getGroupSrNo(), gl.getGroupprofile(g).getCreatorSrNo());
                    if (result != null)
                    {
                        // Returns as soon as a group contains the user, so later groups are not
                        // searched.
                        return result.toBuilder().clearIsGroupAdmin().clearHasJoinedGroup().build();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns a rebuilt copy of the first entry with the srNo, or null when the list is not cached
     * or has no such entry.
     */
    synchronized HubbleV4.MiniProfile getMiniProfileFromList(long srNo, HubbleV4.NeighborsList.Type type, long groupSrNo,
                                   long groupCreatorSrNo)
    {
        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        HubbleV4.MiniProfile result = null;

        if (neighborsList != null)
        {
            for (int i = 0, len = neighborsList.getMiniprofileCount(); i < len; ++i)
            {
                HubbleV4.MiniProfile current = neighborsList.getMiniprofile(i);
                if (current.getSrNo() == srNo)
                {
                    // The copy is what callers change and pass back to updateMiniProfileInList or
                    // addOrUpdateMiniProfile, so the cached list is never changed in place.
                    result = current.toBuilder().build();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same search as getMiniProfileFromList but without building a copy. addOrUpdateMiniProfile
     * uses it to choose between merging and appending.
     */
    synchronized boolean hasMiniProfileInList(long srNo, HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        boolean result = false;

        if (neighborsList != null)
        {
            for (int i = 0, len = neighborsList.getMiniprofileCount(); i < len; ++i)
            {
                HubbleV4.MiniProfile current = neighborsList.getMiniprofile(i);
                if (current.getSrNo() == srNo)
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Sends one ordinary-list request for the current location, one request each for the friended
     * and blocked lists, and one members request per known group. When no location is available,
     * nothing is sent at all, including the friended, blocked and group requests. The replies are
     * handled later by handleResponse.
     */
    private synchronized void refreshAllLists()
    {
        Location location = LocationTracker.getInstance(context).getCurrentLocation(true);
        if (location == null)
        {
            return;
        }

        // The ordinary list is requested at the device's current coordinates. The other lists
        // carry no parameters apart from the group numbers.
        HubbleV4.GetNeighborsList getNeighborsListSpecs =
                HubbleV4.GetNeighborsList.newBuilder().setLatitude(location.getLatitude()).
                        setLongitude(location.getLongitude()).build();
        HubbleV4.HubbleRequest getNeighborsListRequest =
                HubbleV4.HubbleRequest.newBuilder().setGetneighborslist(getNeighborsListSpecs).build();
        HubbleRequestSender.getInstance().sendRequest(getNeighborsListRequest);

        HubbleV4.GetFriendedNeighborsList getFriendedNeighborsList =
                HubbleV4.GetFriendedNeighborsList.newBuilder().build();
        HubbleV4.HubbleRequest refreshFriendedNeighborsRequest =
                HubbleV4.HubbleRequest.newBuilder().setGetfriendedneighborslist(getFriendedNeighborsList).build();
        HubbleRequestSender.getInstance().sendRequest(refreshFriendedNeighborsRequest);

        HubbleV4.GetBlockedNeighborsList getBlockedNeighborsList =
                HubbleV4.GetBlockedNeighborsList.newBuilder().build();
        HubbleV4.HubbleRequest refreshBlockedNeighborsRequest =
                HubbleV4.HubbleRequest.newBuilder().setGetblockedneighborslist(getBlockedNeighborsList).build();
        HubbleRequestSender.getInstance().sendRequest(refreshBlockedNeighborsRequest);

        // getGroupsList may load the groups from the database. The loop walks the returned copy
        // while the cached list is still shared.
        HubbleV4.GroupsList gl = this.getGroupsList();
        if (gl != null)
        {
            for (int g = 0; g < gl.getGroupprofileCount(); ++g)
            {
                HubbleV4.GetGroupMembersList getMembersList = HubbleV4.GetGroupMembersList.newBuilder().
                        setGroupSrNo(gl.getGroupprofile(g).getGroupSrNo()).
                        setGroupCreatorSrNo(gl.getGroupprofile(g).getCreatorSrNo()).
                        build();
                HubbleV4.HubbleRequest refreshGroupMembersListRequest =
                        HubbleV4.HubbleRequest.newBuilder().setGetgroupmemberslist(getMembersList).build();
                HubbleRequestSender.getInstance().sendRequest(refreshGroupMembersListRequest);
            }
        }
    }

    /**
     * Loads the groups list from the database on first access while a database is set, then
     * returns a rebuilt copy, or null when no list exists.
     */
    final synchronized HubbleV4.GroupsList getGroupsList()
    {
        // A null result from the database leaves the cache null, so the next call tries the
        // database again.
        groupsList = (groupsList == null && database != null) ? database.getGroupsList() : groupsList;
        return (groupsList != null) ? groupsList.toBuilder().build() : null;
    }

    /**
     * Checks only the cache and never loads from the database.
     */
    final synchronized boolean isGroupsListNull()
    {
        return groupsList == null;
    }

    /**
     * Returns the cached reference without loading or copying. The group mutators use it because
     * they immediately replace the whole list through setGroupsList.
     */
    private synchronized HubbleV4.GroupsList getCachedGroupsList() {
        return groupsList;
    }

    final synchronized void setGroupsList(HubbleV4.GroupsList list)
    {
        groupsList = list;
    }

    /**
     * Finds the group by both its group and creator numbers and removes it from the cache and the
     * database. If the groups list is not cached, or the group is not in it, nothing changes. Only
     * the groups-list entry is removed; groupedNeighbors is not touched.
     */
    synchronized void removeGroup(HubbleV4.GroupProfile group)
    {
        HubbleV4.GroupsList groupsList = getCachedGroupsList();
        int index = -1;

        if (groupsList != null)
        {
            final int len = groupsList.getGroupprofileCount();
            for (int i = 0; i < len; ++i)
            {
                HubbleV4.GroupProfile current = groupsList.getGroupprofile(i);
                if (current.getGroupSrNo() == group.getGroupSrNo() &&
                        current.getCreatorSrNo() == group.getCreatorSrNo())
                {
                    index = i;
                    break;
                }
            }
        }

        if(index == -1)
        {
            return;
        }

        // The removal index comes from the cached list read above, and the same list is replaced,
        // so the index matches.
        setGroupsList(groupsList.toBuilder().removeGroupprofile(index).build());
        database.removeFromGroupsList(group.getGroupSrNo(), group.getCreatorSrNo());
    }

    /**
     * Returns a rebuilt copy of the group matching both numbers, or null. It checks only the
     * cache, not the database.
     */
    synchronized HubbleV4.GroupProfile getGroupProfile(long groupSrNo, long groupCreatorSrNo)
    {
        HubbleV4.GroupsList groupsList = getCachedGroupsList();
        HubbleV4.GroupProfile result = null;

        if (groupsList != null)
        {
            for (int i = 0, len = groupsList.getGroupprofileCount(); i < len; ++i)
            {
                HubbleV4.GroupProfile current = groupsList.getGroupprofile(i);
                if (current.getGroupSrNo() == groupSrNo && current.getCreatorSrNo() == groupCreatorSrNo)
                {
                    result = current.toBuilder().build();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Looks up the current user, by the srNo stored in preferences, in the group's cached member
     * list and returns that entry's admin flag. It returns false when the list is not cached or
     * the user is not a member.
     */
    synchronized boolean isGroupAdmin(long groupSrNo, long groupCreatorSrNo)
    {
        if (groupedNeighbors == null || groupedNeighbors.get(groupCreatorSrNo) == null
                || groupedNeighbors.get(groupCreatorSrNo).get(groupSrNo) == null)
        {
            return false;
        }
        // Walks the cached list directly, so no copy is made for this read.
        for (HubbleV4.MiniProfile miniProfile : groupedNeighbors.get(groupCreatorSrNo).get(groupSrNo).getMiniprofileList())
        {
            if (miniProfile.getSrNo() == KnowMePrefs.getSrNo(context))
            {
                return miniProfile.getIsGroupAdmin();
            }
        }

        return false;
    }

    private synchronized boolean hasGroup(long groupSrNo, long groupCreatorSrNo)
    {
        HubbleV4.GroupsList groupsList = getCachedGroupsList();
        boolean result = false;

        if (groupsList != null)
        {
            for (int i = 0, len = groupsList.getGroupprofileCount(); i < len; ++i)
            {
                HubbleV4.GroupProfile current = groupsList.getGroupprofile(i);
                if (current.getGroupSrNo() == groupSrNo && current.getCreatorSrNo() == groupCreatorSrNo)
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * If the group is already cached, updateGroup merges the new values in. Otherwise the group is
     * appended to the list and inserted into the database. Only the cache is checked, not the
     * database. Both paths end with a refresh keyed by the group number, because updateGroupAt
     * also triggers one.
     */
    synchronized void addOrUpdateGroup(HubbleV4.GroupProfile group)
    {
        HubbleV4.GroupsList groupsList = getCachedGroupsList();
        if (groupsList != null)
        {
            if (hasGroup(group.getGroupSrNo(), group.getCreatorSrNo()))
            {
                updateGroup(group);
                return;
            }
        }
        else
        {
            // When no groups list is cached yet, a new one is created. It carries a SUCCESS result
            // whose request code is the groups-list request field number.
            HubbleV4.Result addOrUpdateGroupResult = HubbleV4.Result.newBuilder().
                    setStatus(HubbleV4.Result.Type.SUCCESS).
                    setRequestCode(HubbleV4.HubbleRequest.GETGROUPSLIST_FIELD_NUMBER).
                    build();
            groupsList = HubbleV4.GroupsList.newBuilder().setGroupslistresult(addOrUpdateGroupResult).
                    build();
        }

        // The append path also saves the group to the database through insertGroup, not
        // updateGroup.
        setGroupsList(groupsList.toBuilder().addGroupprofile(group).build());
        database.insertGroup(group);

        MainActivity.DoNeighborsListLiveRefresh(group.getGroupSrNo());
    }

    private synchronized void updateGroup(HubbleV4.GroupProfile group)
    {
        HubbleV4.GroupsList groupsList = getCachedGroupsList();
        if (groupsList == null)
        {
            return;
        }

        final int len = groupsList.getGroupprofileCount();
        for (int i = 0; i < len; ++i)
        {
            HubbleV4.GroupProfile current = groupsList.getGroupprofile(i);
            if (current.getCreatorSrNo() == group.getCreatorSrNo() &&
                    current.getGroupSrNo() == group.getGroupSrNo())
            {
                updateGroupAt(group, i);
                return;
            }
        }
    }

    /**
     * Merges newValues into the cached group at index. Group number, creator number and name are
     * always overwritten. Every other field is copied only when newValues has it set. For example,
     * an update that omits the members count keeps the old count. The result is then written to
     * the cache and the database, and a refresh is requested.
     */
    private synchronized void updateGroupAt(HubbleV4.GroupProfile newValues, int index)
    {
        HubbleV4.GroupsList groupsList = getCachedGroupsList();
        if (groupsList == null)
        {
            return;
        }

        // Starting from the cached entry keeps every field that the checks below leave untouched.
        HubbleV4.GroupProfile group = groupsList.getGroupprofile(index).toBuilder().
                setGroupSrNo(newValues.getGroupSrNo()).
                setCreatorSrNo(newValues.getCreatorSrNo()).
                setName(newValues.getName()).
                build();

        // Each optional field is applied with its own toBuilder pass, so the checks are
        // independent and their order does not matter.
        if (newValues.hasStatus())
        {
            group = group.toBuilder().setStatus(newValues.getStatus()).build();
        }

        if (newValues.hasIconURL())
        {
            group = group.toBuilder().setIconURL(newValues.getIconURL()).build();
        }

        if (newValues.hasImageURL())
        {
            group = group.toBuilder().setImageURL(newValues.getImageURL()).build();
        }

        if (newValues.hasUTCTimeOfCreation())
        {
            group = group.toBuilder().setUTCTimeOfCreation(newValues.getUTCTimeOfCreation()).build();
        }

        if (newValues.hasUTCTimeOfLastActivity())
        {
            group = group.toBuilder().setUTCTimeOfLastActivity(newValues.getUTCTimeOfLastActivity()).
                    build();
        }

        if (newValues.hasMembersCount())
        {
            group = group.toBuilder().setMembersCount(newValues.getMembersCount()).build();
        }

        if (newValues.hasIsMonitored())
        {
            group = group.toBuilder().setIsMonitored(newValues.getIsMonitored()).build();
        }

        if (newValues.hasIsPublic())
        {
            group = group.toBuilder().setIsPublic(newValues.getIsPublic()).build();
        }

        if (newValues.hasIsMemberProfilePostsVisible())
        {
            group = group.toBuilder().setIsMemberProfilePostsVisible(newValues.getIsMemberProfilePostsVisible()).
                    build();
        }

        if (newValues.hasIsMemberLocationVisible())
        {
            group = group.toBuilder().setIsMemberLocationVisible(newValues.getIsMemberLocationVisible()).build();
        }

        if (newValues.hasOnlyAdminCanPost())
        {
            group = group.toBuilder().setOnlyAdminCanPost(newValues.getOnlyAdminCanPost()).build();
        }

        // Replaces the entry in place, so the group keeps its position in the list.
        setGroupsList(groupsList.toBuilder().setGroupprofile(index, group).build());
        database.updateGroup(group);

        MainActivity.DoNeighborsListLiveRefresh(newValues.getGroupSrNo());
    }

    /**
     * Returns a rebuilt copy, so callers never get the cached message.
     */
    final synchronized HubbleV4.Profile getProfile()
    {
        return (profile != null) ? profile.toBuilder().build() : null;
    }

    final synchronized void setProfile(HubbleV4.Profile profile)
    {
        this.profile = profile;
    }

    final synchronized HubbleV4.MiniProfile getOwnMiniProfile()
    {
        return (ownMiniProfile != null) ? ownMiniProfile.toBuilder().build() : null;
    }

    final synchronized void setOwnMiniProfile(HubbleV4.MiniProfile miniprofile)
    {
        this.ownMiniProfile = miniprofile;
    }

    final synchronized void setWallpost(HubbleV4.Wallpost wallpost)
    {
        this.wallpost = wallpost;
    }

    /**
     * Unlike getProfile, this returns the cached message itself.
     */
    final synchronized HubbleV4.Wallpost getWallpost()
    {
        return this.wallpost;
    }

    final synchronized HubbleV4.Result getLastResult()
    {
        return (lastResult != null) ? lastResult.toBuilder().build() : null;
    }

    /**
     * A null result clears the cached result. A result for any of the listed request codes is
     * never cached. Instead an error is logged and an AssertionError is thrown and caught at once,
     * which only prints a stack trace, and lastResult keeps its previous value.
     */
    synchronized void setLastResult(HubbleV4.Result result)
    {
        if (result == null)
        {
            this.lastResult = null;
            return;
        }

        // do not cache results for these request codes
        switch (result.getRequestCode())
        {
            case HubbleV4.HubbleRequest.REGISTER_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETNEIGHBORSLIST_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETUSERPROFILE_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETUSERMINIPROFILE_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETBLOCKEDNEIGHBORSLIST_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETFRIENDEDNEIGHBORSLIST_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETUSERWALLPOST_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETGROUPSLIST_FIELD_NUMBER:
            case HubbleV4.HubbleRequest.GETGROUPMEMBERSLIST_FIELD_NUMBER:
                // The throw exists only to produce a stack trace. Because it is caught right here,
                // handleResponse goes on to the next response.
                try
                {
                    Log.e("KnowMe", "INVALID REQUEST CODE RECEIVED IN RESULT");
                    throw new AssertionError();
                }
                catch (AssertionError ae)
                {
                    ae.printStackTrace();
                }
                break;

            default:
                this.lastResult = result;
                break;
        }
    }

    /**
     * Adds the srNo once and refreshes the main screen. A duplicate is ignored and causes no
     * refresh. contains autoboxes the long, so the match is by value.
     */
    private synchronized void addPendingUser(long srNo)
    {
        if (!pendingUsers.contains(srNo))
        {
            pendingUsers.add(srNo);
            MainActivity.DoNeighborsListLiveRefresh(srNo);
        }
    }

    synchronized void removePendingUser(long srNo)
    {
        // Long.valueOf makes the call match List.remove(Object), so the element is removed by
        // value rather than by position.
        this.pendingUsers.remove(Long.valueOf(srNo));
    }

    synchronized boolean isPendingUser(long srNo)
    {
        return this.pendingUsers.contains(srNo);
    }

    /**
     * Replaces the list instead of clearing it, so any list obtained earlier is left as it was.
     */
    synchronized void clearPendingUsers()
    {
        this.pendingUsers = new ArrayList<>();
    }

    /**
     * Records that a conversation has unread messages unless it is already recorded or that
     * conversation is open in ChatActivity right now. The srNo is added under the given key, the
     * inner list is created if needed, and a refresh keyed by the srNo follows.
     */
    private synchronized void addPendingMessage(long groupSrNo, long srNo)
    {
        if (hasPendingMessage(groupSrNo, srNo))
        {
            return;
        }

        // A message for the open chat is not marked as pending, because the user is already
        // viewing it.
        if (isChattingWith(groupSrNo, srNo))
        {
            return;
        }

        // Reuses the existing inner list when there is one. put is harmless for an existing list
        // and required for a new one.
        ArrayList<Long> list = (pendingMessages.get(groupSrNo) == null) ?
                new ArrayList<Long>() : pendingMessages.get(groupSrNo);
        if (!list.contains(srNo))
        {
            list.add(srNo);
            pendingMessages.put(groupSrNo, list);
        }

        MainActivity.DoNeighborsListLiveRefresh(srNo);
    }

    /**
     * Removes one marker. If that leaves the key's list empty, the key is dropped, so
     * hasPendingMessage and the map never hold empty lists.
     */
    synchronized void removePendingMessage(long groupSrNo, long srNo)
    {
        if (pendingMessages.get(groupSrNo) == null || !pendingMessages.get(groupSrNo).contains(srNo))
        {
            return;
        }

        pendingMessages.get(groupSrNo).remove(Long.valueOf(srNo));
        if (pendingMessages.get(groupSrNo).size() == 0)
        {
            pendingMessages.remove(groupSrNo);
        }
    }

    /**
     * Compares against the chat open in ChatActivity. With key 0, it matches when the open chat is
     * not a group and its srNo equals srNo. With a nonzero key, it matches when the open chat is a
     * group, its srNo equals srNo and its getHandleRegNo value equals the key. Example: an open
     * group chat with srNo 7 and handle reg no 12 matches key 12 with srNo 7. With no open chat,
     * it returns false.
     */
    private synchronized boolean isChattingWith(long groupSrNo, long srNo)
    {
        HubbleV4.MiniProfile currentlyChattingWith = ChatActivity.GetMiniprofileCurrentlyBeingChattedWIth();

        if (groupSrNo == 0 && currentlyChattingWith != null &&
                currentlyChattingWith.getGender() != ChatActivity.GENDER_GROUP)
        {
            return srNo == currentlyChattingWith.getSrNo();
        }
        else if (groupSrNo != 0 && currentlyChattingWith != null &&
                currentlyChattingWith.getGender() == ChatActivity.GENDER_GROUP)
        {
            return srNo == currentlyChattingWith.getSrNo() &&
                    groupSrNo == currentlyChattingWith.getHandleRegNo();
        }

        return false;
    }

    /**
     * True only when the key's list exists and contains the sender. The key follows the same
     * convention as addPendingMessage.
     */
    synchronized boolean hasPendingMessage(long groupSrNo, long senderSrNo)
    {
        return pendingMessages.get(groupSrNo) != null &&
                pendingMessages.get(groupSrNo).contains(senderSrNo);
    }

    /**
     * Reads only preferences. The profile flag is looked up only when a registered user id exists;
     * otherwise both entries stay false.
     */
    synchronized boolean[] getRegistrationState()
    {
        boolean[] result = {false, false};//array index 0 = registeredStatus: to check whether the client is registered with HubbleServer. Index 1 = profileStatus: to check whether profile is added to HubbleServer
        if(KnowMePrefs.getRegisteredUserId(context) != null)
        {
            //if userId is successfully registered with the Hubble server.
            result[0] = true;
            result[1] = KnowMePrefs.isProfilePresentOnServer(context);
        }

        return result;
    }

    /**
     * Handles the server's reply to registration, but only when buildRegistrationData yields a
     * user id. On SUCCESS it stores the registration details the first time, sets a status message
     * on an expiry warning, and may refresh all lists. On FAIL it maps the error code to a
     * user-facing error. For any status, the transient user id data is then cleared.
     */
    private synchronized void handleRegistered(HubbleV4.Registered response) {
        // buildRegistrationData can itself write a generated user id and srNo to preferences when
        // no registered id is stored. The clears at the end of this method undo that.
        RegistrationData regData = buildRegistrationData();
        if (regData.userId != null)
        {
            if (response.getRegistrationResult().getStatus() == HubbleV4.Result.Type.SUCCESS)
            {
                if (KnowMePrefs.getRegisteredUserId(context) == null)    //store the registration data only if no userId is stored yet
                {
                    KnowMePrefs.setRegisteredUserId(context, regData.userId);
                    KnowMePrefs.setProfilePresentOnServer(context, response.getProfilePresent());
                    KnowMePrefs.setSrNo(context, response.getSrNo());
                    if (response.hasUsername())
                    {
                        KnowMePrefs.setUsername(context, response.getUsername());
                    }
                    KnowMePrefs.setUserIdEnteredByUser(context, HubbleConnectionService.isUserIdEnteredByUser());
                }

                // The only warning handled here is the soon-to-expire one. Any other warning code
                // is ignored.
                if (response.hasRegistrationWarningCode())
                {
                    if (response.getRegistrationWarningCode() == HubbleV4.Registered.WarningCode.CLIENT_WILL_EXPIRE_SOON)
                    {
                        setStatusMessage(context.getResources().getString(R.string.client_version_will_expire_soon));
                    }
                }

                // getNeighborsListCopy may load the ordinary list from the database here. The full
                // refresh runs only when that list has entries and the server reports an existing
                // profile.
                HubbleV4.NeighborsList ordinaryNeighborsList =
                        getNeighborsListCopy(HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                if (ordinaryNeighborsList !=  null && ordinaryNeighborsList.getMiniprofileCount() != 0 &&
                        response.getProfilePresent())
                {
                    refreshAllLists();
                }
            }
            else if (response.getRegistrationResult().getStatus() == HubbleV4.Result.Type.FAIL)
            {
                // USERID_NOT_EXISTS is the only error that also wipes the stored registration id,
                // profile flag, srNo, image bytes and entered-by-user flag. A later pass of run
                // then has to find or receive a new id.
                if (response.getRegistrationErrorCode() == HubbleV4.Registered.ErrorCode.USERID_NOT_EXISTS)
                {
                    notifyError(context.getResources().getString(R.string.registration_failed));
                    Log.e("KnowMe", "Registration failed with USERID_NOT_EXISTS error code. Deleting registration data from " +
                            "prefs.");
                    KnowMePrefs.clearRegisteredUserId(context);
                    KnowMePrefs.clearProfilePresence(context);
                    KnowMePrefs.clearSrNo(context);
                    KnowMePrefs.clearProfileImageBytes(context);
                    KnowMePrefs.clearUserIdEnteredByUser(context);
                }
                else if (response.getRegistrationErrorCode() == HubbleV4.Registered.ErrorCode.PRODUCT_EXPIRED)
                {
                    notifyError(context.getResources().getString(R.string.client_version_has_expired));
                }
                else if (response.getRegistrationErrorCode() == HubbleV4.Registered.ErrorCode.DUPLICATE_SRNO)
                {
                    notifyError(context.getResources().getString(R.string.srno_already_exists));
                }
                else if(response.getRegistrationErrorCode() == HubbleV4.Registered.ErrorCode.USER_IS_BANNED)
                {
                    notifyError(context.getResources().getString(R.string.user_banned_on_knowme));
                }
                else if(response.getRegistrationErrorCode() ==
                        HubbleV4.Registered.ErrorCode.USER_ALREADY_LOGGED_FROM_DIFFERENT_DEVICE)
                {
                    // This case only logs and does not call notifyError, unlike the other failure
                    // codes.
                    Log.e("KnowMe", "Registration failed. User was logged in from another device. Will try again in " +
                            "some time.");
                }
                else
                {
                    notifyError(context.getResources().getString(R.string.registration_failed));
                }

                Log.e("KnowMe", "Registration failed");
            }

            // Runs after both success and failure. It clears the id info held by
            // HubbleConnectionService and the generated id and entered srNo in preferences. After
            // a success, the registered id stored above is what buildRegistrationData finds next
            // time.
            HubbleConnectionService.setUserIdInfo(null, false, -1);
            KnowMePrefs.clearGeneratedUserId(context);
            KnowMePrefs.clearSrNoEntered(context);
        }
        else
        {
            // Reached when no user id source had a value, so the reply cannot be tied to a user.
            Log.e("KnowMe", "Registration received for non-existing user id. Ignored.");
        }
    }

    //[end]SETTER AND GETTER METHODS
    //============================================================================================

    //============================================================================================
    //[begin]STARTUP

    boolean start(HubbleConnectionService context)
    {
        // The service is both the context and the connection service, so the same object is kept
        // in two fields.
        this.context = context;
        this.connectionService = context;
        // Every lazy load below, and most writes elsewhere, depend on this database instance.
        this.database = KnowMeDatabase.getInstance(this.context);

        //load all lists into memory
        this.getNeighborsListCopy(HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
        this.getNeighborsListCopy(HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
        this.getNeighborsListCopy(HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
        // Group member lists are keyed by group and creator numbers, so the groups list has to be
        // loaded first. Each group's members are then loaded in turn.
        HubbleV4.GroupsList groupsList = this.getGroupsList();
        if (groupsList != null)
        {
            for(int g = 0, count = groupsList.getGroupprofileCount(); g < count; ++g)
            {
                this.getNeighborsListCopy(HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                        groupsList.getGroupprofile(g).getGroupSrNo(),
                        groupsList.getGroupprofile(g).getCreatorSrNo());
            }
        }

        // Returns false when no database instance was obtained. The loads above then leave every
        // list null, because each one requires a database.
        return database != null;
    }

    //[end]STARTUP
    //============================================================================================

    //============================================================================================
    //[begin]SINGLETON METHODS

    public static synchronized HubbleClient getInstance()
    {
        // Creation is inside a static synchronized method, so concurrent callers get the same
        // single instance.
        if (instance == null)
        {
            instance = new HubbleClient();
        }

        return instance;
    }

    //[end]SINGLETON METHODS
    //============================================================================================

    //============================================================================================
    //[begin]RUNNABLE METHODS

    private RegistrationData buildRegistrationData()
    {
        // Picks the user id in priority order. First comes the registered id in preferences, with
        // userIdExists true. Next is a previously generated id with its entered srNo, with
        // userIdExists false. Last is the id currently held by HubbleConnectionService. userId
        // stays null when no source has one, and run then keeps polling.
        RegistrationData registrationData = new RegistrationData();
        registrationData.userId = KnowMePrefs.getRegisteredUserId(this.context);
        if (registrationData.userId != null)
        {
            //user is already registered with Hubble server.
            //add the userId to the registration message.
            registrationData.userIdExists = true;
        }
        else
        {
            // Only reached when no registered id is stored. The entered srNo is read together with
            // the generated id so the two are sent as a pair.
            registrationData.userId = KnowMePrefs.getGeneratedUserId(this.context);
            registrationData.srNo = KnowMePrefs.getSrNoEntered(this.context);
            if (registrationData.userId != null)
            {
                registrationData.userIdExists = false;
            }
            else
            {
                //no userid has been registered on Hubble Server or generated yet.
                //check if UserId is set by someone.
                registrationData.userId = HubbleConnectionService.getUserIdBytes();
                // When the user did not enter the id, the id and the service's srNo are saved as
                // generated values. Later retries then find them in preferences and send the same
                // pair.
                if(registrationData.userId != null)
                {
                    registrationData.userIdExists = HubbleConnectionService.isUserIdEnteredByUser();
                    if (!registrationData.userIdExists)
                    {
                        registrationData.srNo = HubbleConnectionService.getSrNo();
                        KnowMePrefs.setGeneratedUserId(context, registrationData.userId);
                        KnowMePrefs.setSrNoEntered(context, registrationData.srNo);
                    }
                }
            }
        }

        return registrationData;
    }

    private  boolean sendRegistration(RegistrationData registrationData)
    {
        try
        {
            // copyFrom throws on a null userId. The catch below then makes the method return false
            // instead of ending run.
            com.google.protobuf.ByteString userIdBytes = com.google.protobuf.ByteString.copyFrom(registrationData.userId);
            HubbleV4.Register.Builder registerBuilder = HubbleV4.Register.newBuilder();
            registerBuilder.setUserID(userIdBytes);
            if (registrationData.userIdExists)
            {
                registerBuilder.setUserIDExists(true);
            }
            else
            {
                registerBuilder.setSrNo(registrationData.srNo);
            }
            //code to send location in registration request
            double latitude = 0;
            // Latitude and longitude stay 0 when no location is available. The registration is
            // still sent, and the cause of the missing location is logged.
            double longitude = 0;
            Location location;
            location = LocationTracker.getInstance(context).getCurrentLocation(true);
            if(location != null)
            {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            else
            {
                if (LocationTracker.getInstance(context).isMockLocation(null))
                {
                    Log.e("KnowMe", "Mock location error getting location of this device");
                }
                else if (!LocationTracker.getInstance(context).getErrorMessage().equals(""))
                {
                    Log.e("KnowMe", "Error getting location: " + LocationTracker.getInstance(context).getErrorMessage());
                }
                else
                {
                    Log.e("KnowMe", "Error getting location of this device");
                }
            }
            // Coordinates are always set on the request, either real values or the zero defaults.
            registerBuilder.setLatitude(latitude);
            registerBuilder.setLongitude(longitude);

            HubbleV4.Register register = registerBuilder.build();
            HubbleV4.HubbleRequest hubbleRequest =
                    HubbleV4.HubbleRequest.newBuilder().setRegister(register).build();
            // The registration is flushed at once, before run starts reading, so it has been
            // written by the time the read loop begins.
            HubbleRequestSender.getInstance().sendRequestDirectly(hubbleRequest);
            HubbleRequestSender.getInstance().flush();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            return false;
        }

        return true;
    }

    @Override public void run()
    {
        // Each pass of the outer loop is one session. It resets state, waits, obtains a user id,
        // connects and registers, reads responses until the stream ends or fails, closes the
        // socket, and pauses if the pass took under a second.
        while (this.connectionService.isRunning())
        {
            // The start time is compared at the end of the pass to detect a session that failed
            // almost at once.
            long startingMillis = new Date().getTime();

            RegistrationData registrationData = new RegistrationData();
            // resetState and waitBeforeRetry are inherited. Because waitBeforeRetry runs at the
            // start of every pass, even the first connection waits.
            this.resetState();
            this.waitBeforeRetry();

            //build userId and srNo by trying fetching from preferences first and then from memory
            while (this.connectionService.isRunning())
            {
                registrationData = this.buildRegistrationData();
                // No id from any source yet. The loop sleeps briefly and polls again, and stops if
                // the service stops running.
                if (registrationData.userId == null)
                {
                    //no userid was ever generated or set.
                    //wait for it to be set by someone or generated.
                    KnowMeApp.sleepQuietly(321);
                }
                else
                {
                    break;
                }
            }

            boolean sent = false;
            try
            {
                // When the last error is client expiry or a ban, this pass does not connect. With
                // sent still false, the read loop below does not run and the pass ends after the
                // retry wait.
                if (this.getErrorMessage() != null &&
                        (this.getErrorMessage().equals(context.getResources().getString(R.string.client_version_has_expired)) ||
                        (this.getErrorMessage().equals(context.getResources().getString(R.string.user_banned_on_knowme)))))
                {
                    Log.e("KnowMe", "Not reconnecting. Either client version is expired or user is banned.");
                    sent = false;
                }
                else
                {
                    String strServerAddress;
                    String serverPort = context.getString(R.string.know_me_server_port);
                    //For Local version, use the local server address
                    if(KnowMeApp.getVersionName(context).contains("local"))
                    {
                        strServerAddress = context.getString(R.string.know_me_server_address_local);
                    }
                    else
                    {
                        strServerAddress = context.getString(R.string.know_me_server_address);
                    }
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    // NumberFormat parses the port resource using the default locale. A value it
                    // cannot parse throws ParseException, which the generic catch reports as an
                    // unknown error.
                    int iServerPort = numberFormat.parse(serverPort).intValue();
                    InetSocketAddress addr = new InetSocketAddress(strServerAddress, iServerPort);
                    this.prepareSocket();
                    // The second argument is the connect timeout in milliseconds. When it expires,
                    // a SocketTimeoutException is thrown. It is an IOException but not a
                    // ConnectException, so it is reported as a server error.
                    this.getSocket().connect(addr, 6200);

                    // sendRegistration catches its own exceptions, so a failure to build or send
                    // the request shows up here only as false.
                    sent = this.sendRegistration(registrationData);
                    if (sent)
                    {
                        //clear the buffer length to receive a new response
                        this.bufferLength = 0;
                    }
                    else
                    {
                        Log.e("KnowMe", "Registration request was not queued");
                    }
                }
            }
            catch(ConnectException ce)
            {
                // ConnectException and UnknownHostException are IOException subclasses. Their
                // clauses come first so they produce the network message rather than the server
                // message.
                Log.e("KnowMe", "ConnectException: " + ce.getMessage());
                notifyError(context.getResources().getString(R.string.network_error));
            }
            catch (UnknownHostException uhe)
            {
                Log.e("KnowMe", "UnknownHostException: " + uhe.getMessage());
                notifyError(context.getResources().getString(R.string.network_error));
            }
            catch(IOException ioe)
            {
                // Other I/O failures during connect or send are shown as a server error and are
                // not logged.
                notifyError(context.getResources().getString(R.string.server_error));
            }
            catch (Exception e)
            {
                Log.e("KnowMe", "Exception: " + e.getMessage());
                notifyError(context.getResources().getString(R.string.unknown_error));
            }

            // A pass that did not send waits here, and waits again at the start of the next pass.
            if (!sent)
            {
                this.waitBeforeRetry();
            }

            //read and process the responses
            try
            {
                int len;
                // Reading continues while the service runs, the socket exists and is connected,
                // and registration was sent. A read returning -1, the end of stream, breaks out.
                while (this.connectionService.isRunning() && this.getSocket() != null &&
                        (this.getSocket() == null || this.getSocket().isConnected()) &&
                        sent)
                {
                    // A full buffer means a frame never completed within the available space. The
                    // RuntimeException thrown here is not caught by the handlers below, so it
                    // propagates out of run.
                    if (this.readBuffer.length <= this.bufferLength)
                    {
                        throw new RuntimeException("FATAL ERROR: No room left to read response. " +
                                "Buffer index(" + this.bufferLength + ") has gone equal or ahead of buffer size(" +
                                this.readBuffer.length + ")");
                    }
                    // Reads into the free tail of the buffer, starting at bufferLength, so
                    // unparsed bytes already in front are kept.
                    len = this.getSocket().getInputStream().read(this.readBuffer,
                                        this.bufferLength, this.readBuffer.length - this.bufferLength);
                    if (len < 0)
                    {
                        break;
                    }
                    else
                    {
                        // onDataRead is inherited. It is called for every read that did not end
                        // the stream.
                        this.onDataRead();
                    }

                    this.bufferLength += len;

                    // Parses every frame that is now complete. A partial frame stays in the buffer
                    // until later reads complete it.
                    this.processResponseBuffer();
                }
            }
            catch (SocketTimeoutException ste)
            {
                //nothing to do here as servers are designed to have a read timeout
            }
            catch(IOException ioe)
            {
                Log.e("KnowMe", "I/O Error: " + ioe.getMessage());
                notifyError(context.getResources().getString(R.string.network_error));
            }

            // The socket is closed at the end of every pass, whether the pass succeeded, failed or
            // timed out.
            this.closeSocket();

            //if the request is being processed very fast (less than a second) because the connection
            //is broken and is failing immediately everytime, sleep for sometime before retrying.
            long finishMillis = new Date().getTime();
            // Example: a pass that fails to connect 300 time units after it started is under the
            // 1000 threshold, so it sleeps before the next pass.
            if ((finishMillis - startingMillis) < 1000)
            {
                KnowMeApp.sleepQuietly(4321);
            }
        }
    }

    private void processResponseBuffer()
    {
        // Each frame holds the preamble bytes, a 2-byte response type, a 4-byte body length, then
        // the body starting at offset 9. The loop runs while at least 10 bytes are buffered and
        // takes one frame per pass, so several frames from one read are all handled.
        while (this.bufferLength >= 10)
        {
            final int preambleLen = this.preamble.length;
            for (int i = 0; i < preambleLen; ++i)
            {
                // Any mismatch drops every buffered byte. No search is made for a later preamble,
                // so the stream restarts with the next read.
                if (this.readBuffer[i] != this.preamble[i])
                {
                    Log.e("KnowMe", "Invalid preamble received");
                    this.bufferLength = 0;
                    return;
                }
            }

            // The type and length fields sit right after the preamble and are converted by
            // KnowMeApp helpers.
            byte[] respTypeBytes = {this.readBuffer[preambleLen], this.readBuffer[preambleLen + 1]};
            short responseType = KnowMeApp.bytesToShort(respTypeBytes);
            byte[] lengthBytes = {
                    this.readBuffer[preambleLen + 2],
                    this.readBuffer[preambleLen + 3],
                    this.readBuffer[preambleLen + 4],
                    this.readBuffer[preambleLen + 5]};
            int responseLength = KnowMeApp.bytesToInt(lengthBytes);
            // A length below 1 or above BUFFER_SIZE is treated as corrupt input and the whole
            // buffer is discarded.
            if ((responseLength < 1) || (responseLength > this.BUFFER_SIZE))
            {
                Log.e("KnowMe", "Invalid response size received: " + responseLength);
                this.bufferLength = 0;
                return;
            }
            // the response body starts after a 9 byte header
            else if (this.bufferLength < (responseLength + 9))
            {
                //dont have packet length yet.
                //nothing more is to be done here.
                return;
            }

            // The body is copied into its own array before the buffer is shifted, because the
            // shift overwrites these bytes.
            byte[] response = new byte[responseLength];

            System.arraycopy(this.readBuffer, 9, response, 0, response.length);

            final int newRespStartingIndex = responseLength + 9;

            //move the rest of the response towards left
            //the new data which needs to copied is in readBuffer,
            //so starting index in array of data is newRespStartingIndex
            System.arraycopy(this.readBuffer, newRespStartingIndex,
                    this.readBuffer, 0, this.bufferLength - newRespStartingIndex);

            // Example: with bufferLength 30 and responseLength 12, the frame takes bytes 0 to 20,
            // with the body at bytes 9 to 20. The 9 bytes from 21 to 29 move to the front, and
            // bufferLength becomes 9.
            this.bufferLength -= newRespStartingIndex;

            // Type -1 marks a control frame, and its first body byte selects the action. Codes 1
            // and 3 report a fatal error, 0 is ignored, and any other code is logged. Every other
            // type is parsed as a protobuf HubbleResponse.
            if (responseType == -1)
            {
                switch(response[0])
                {
                    //server reports fatal error
                    case 1:
                    case 3:
                        this.notifyError(context.getResources().getString(R.string.fatal_error));
                        Log.e("KnowMe", "Server reported fatal error");
                        break;

                    case 0:
                        break;

                    default:
                        Log.e("KnowMe", "Special communcation received with unknown code. Ignored.");
                        break;
                }
            }
            else
            {
                //normal response
                try
                {
                    // A parse failure only notifies the user. The buffer has already moved past
                    // this frame, so the loop continues with the next one.
                    HubbleV4.HubbleResponse resp = HubbleV4.HubbleResponse.parseFrom(response);
                    this.handleResponse(resp);
                }
                catch (com.google.protobuf.InvalidProtocolBufferException pe)
                {
                    Log.e("KnowMe", pe.getMessage());
                    this.notifyError(context.getResources().getString(R.string.invalid_response_received));
                }
            }
        }
    }


    //[end]RUNNABLE METHODS
    //============================================================================================

    //============================================================================================
    //[begin]RESPONSE PROCESSING METHODS

    /**
     * Marks the specified group in the preferences for being refreshed to get its information.
     * @param groupSrNo The group srno
     * @param groupCreatorSrNo The group creator srno
     */
    synchronized void markGroupForRefresh(long groupSrNo, long groupCreatorSrNo)
    {
        // Adds the group number and the creator number, as decimal strings, to two separate
        // preference string sets. Each set is then written back with putStringSet.
        Set<String> srNos = KnowMePrefs.getStringSet(context, "Groups_SrNo_Tobe_Refreshed");
        if (srNos == null)
        {
            srNos = new HashSet<>();
        }
        srNos.add(Long.valueOf(groupSrNo).toString());
        KnowMePrefs.putStringSet(context, "Groups_SrNo_Tobe_Refreshed", srNos);

        Set<String> creatorSrNos = KnowMePrefs.getStringSet(context, "Groups_CreatorSrNo_Tobe_Refreshed");
        if (creatorSrNos == null)
        {
            creatorSrNos = new HashSet<>();
        }
        creatorSrNos.add(Long.valueOf(groupCreatorSrNo).toString());
        KnowMePrefs.putStringSet(context, "Groups_CreatorSrNo_Tobe_Refreshed", creatorSrNos);
    }

    /**
     * Unmarks the specified group in the preferences for being refreshed to get its information.
     * It should be called when group members list is received.
     * @param groupSrNo The group srno
     * @param groupCreatorSrNo The group creator srno
     */
    private synchronized void unmarkGroupForRefresh(long groupSrNo, long groupCreatorSrNo)
    {
        // Removes both numbers from their sets and writes them back. If the first set does not
        // exist, the method returns before touching the creator set.
        Set<String> srNos = KnowMePrefs.getStringSet(context, "Groups_SrNo_Tobe_Refreshed");
        if (srNos == null)
        {
            return;
        }
        srNos.remove(Long.valueOf(groupSrNo).toString());
        KnowMePrefs.putStringSet(context, "Groups_SrNo_Tobe_Refreshed", srNos);

        Set<String> creatorSrNos = KnowMePrefs.getStringSet(context, "Groups_CreatorSrNo_Tobe_Refreshed");
        if (creatorSrNos == null)
        {
            return;
        }
        creatorSrNos.remove(Long.valueOf(groupCreatorSrNo).toString());
        KnowMePrefs.putStringSet(context, "Groups_CreatorSrNo_Tobe_Refreshed", creatorSrNos);
    }

    /**
     * Returns true if group is marked for refresh, false otherwise
     * @param groupSrNo The group's srno
     * @param groupCreatorSrNo The group's creator srno
     * @return true/false
     */
    synchronized boolean isGroupMarkedForRefresh(long groupSrNo, long groupCreatorSrNo)
    {
        // True only when the group number is in the first set and the creator number is in the
        // second. A missing set counts as absent.
        Set<String> srNos = KnowMePrefs.getStringSet(context, "Groups_SrNo_Tobe_Refreshed");
        boolean isSrNoPresent = (srNos != null) && srNos.contains(Long.valueOf(groupSrNo).toString());
        srNos = KnowMePrefs.getStringSet(context, "Groups_CreatorSrNo_Tobe_Refreshed");
        boolean isCreatorSrNoPresent = (srNos != null) && srNos.contains(Long.valueOf(groupCreatorSrNo).toString());
        return isSrNoPresent && isCreatorSrNoPresent;
    }

    /**
     * Requests the group members list of the specified group from the server.
     * @param groupSrNo The group's srno
     * @param groupCreatorSrNo The group's creator srno
     */
    synchronized void requestGroupMembers(long groupSrNo, long groupCreatorSrNo)
    {
        // Sends the same members request that refreshAllLists sends for each group. The reply
        // later arrives through handleResponse.
        HubbleV4.GetGroupMembersList getMembersList = HubbleV4.GetGroupMembersList.newBuilder().
                setGroupSrNo(groupSrNo).
                setGroupCreatorSrNo(groupCreatorSrNo).
                build();
        HubbleV4.HubbleRequest refreshGroupMembersListRequest =
                HubbleV4.HubbleRequest.newBuilder().setGetgroupmemberslist(getMembersList).build();
        HubbleRequestSender.getInstance().sendRequest(refreshGroupMembersListRequest);
    }

    private void handleResponse(HubbleV4.HubbleResponse response)
    {
        // Dispatches on which response field is set. Most list cases apply the same change to the
        // ordinary list, the friended list and every group's member list. Each changed miniprofile
        // is forwarded to ChattersListManager.
        HubbleV4.HubbleResponse.ResponsesCase responseType = response.getResponsesCase();
        Log.d("KnowMe", "Response case: " + responseType);
        switch (responseType)
        {
            case REGISTERED:
                this.handleRegistered(response.getRegistered());
                break;

            // Goes through setLastResult, which refuses to cache certain request codes.
            case RESULT:
                this.setLastResult(response.getResult());
                break;

            case PROFILE:
                this.setProfile(response.getProfile());
                break;

            case NEIGHBORSLIST:
                HubbleV4.NeighborsList neighborsList = response.getNeighborslist();
                // Only successful lists are stored, and both the cache and the database copy are
                // replaced. A list carrying a group number also clears that group's refresh mark,
                // which was set when its members were requested.
                if (neighborsList.getNeighborsListResult().getStatus() == HubbleV4.Result.Type.SUCCESS)
                {
                    long groupSrNo = neighborsList.hasGroupSrNo() ? neighborsList.getGroupSrNo() : 0;
                    long groupCreatorSrNo =
                            neighborsList.hasGroupCreatorSrNo() ? neighborsList.getGroupCreatorSrNo() : 0;
                    this.setNeighborsList(neighborsList.getType(), neighborsList, groupSrNo, groupCreatorSrNo);
                    this.database.replaceNeighborsList(neighborsList.getType(), groupSrNo, groupCreatorSrNo,
                            neighborsList);

                    // unmark the group for refresh if the request was to obtain group neighbors
                    // do this only if successful.
                    if (groupSrNo != 0)
                    {
                        this.unmarkGroupForRefresh(groupSrNo, groupCreatorSrNo);
                    }
                }

                break;

            case GROUPSLIST:
                HubbleV4.GroupsList groupsList = response.getGroupslist();
                // The groups list replaces the cache and the database without checking a result
                // status.
                this.setGroupsList(groupsList);
                this.database.replaceGroupsList(groupsList);
                break;

            case USERRECONNECTED:
                // applyReconnect returns the modified entry for each list that contains the user,
                // so ChattersListManager may receive the same user once per list.
                HubbleV4.MiniProfile updatedMiniProfile = applyReconnect(response.getUserreconnected(),
                                    HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                if (updatedMiniProfile != null)
                {
                    ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                }

                updatedMiniProfile = applyReconnect(response.getUserreconnected(),
                        HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                if (updatedMiniProfile != null)
                {
                    ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                }

                // getGroupsList may load the groups from the database. The loop covers every
                // group's member list.
                HubbleV4.GroupsList gl = this.getGroupsList();
                if (gl != null)
                {
                    for (int g = 0; g < gl.getGroupprofileCount(); ++g)
                    {
                        updatedMiniProfile = applyReconnect(response.getUserreconnected(),
                                HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, gl.getGroupprofile(g).getGroupSrNo(),
                                gl.getGroupprofile(g).getCreatorSrNo());
                        if (updatedMiniProfile != null)
                        {
                            ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                        }
                    }
                }
                break;

            case NOTIFICATION:
                // Same pattern as the reconnect case. A user present in several lists is updated
                // in each of them and forwarded each time.
                updatedMiniProfile = applyNotification(response.getNotification(),
                        HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                if (updatedMiniProfile != null)
                {
                    ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                }

                updatedMiniProfile = applyNotification(response.getNotification(),
                        HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                if (updatedMiniProfile != null)
                {
                    ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                }

                gl = this.getGroupsList();
                if (gl != null)
                {
                    for (int g = 0; g < gl.getGroupprofileCount(); ++g)
                    {
                        updatedMiniProfile = applyNotification(response.getNotification(),
                                HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, gl.getGroupprofile(g).getGroupSrNo(),
                                gl.getGroupprofile(g).getCreatorSrNo());
                        if (updatedMiniProfile != null)
                        {
                            ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                        }
                    }
                }

                break;

            case REFRESHLIST:
                // A request to refresh all lists is handled only when no specific list is named. A
                // refresh that names a list is not acted on here.
                if(!response.getRefreshlist().hasListtorefresh())
                {
                    Log.d("KnowMe", "Refreshlist received. Refreshing all lists.");
                    this.refreshAllLists();
                }

                break;

            case WALLPOST:
                this.setWallpost(response.getWallpost());
                break;

            case MINIPROFILE:
                // A miniprofile carrying a result is stored as the user's own miniprofile. If that
                // result is not SUCCESS, processing stops. Otherwise, and for miniprofiles without
                // a result, it is merged into every matching list entry and passed to
                // ChattersListManager.
                if (response.getMiniprofile().hasMiniProfileResult())
                {
                    this.setOwnMiniProfile(response.getMiniprofile());

                    if (response.getMiniprofile().getMiniProfileResult().getStatus() != HubbleV4.Result.Type.SUCCESS)
                    {
                        break;
                    }
                }

                // updateMiniProfileInList changes only entries that already exist. A user not in a
                // list is not added to it.
                this.updateMiniProfileInList(response.getMiniprofile(),
                        HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                this.updateMiniProfileInList(response.getMiniprofile(),
                        HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                gl = this.getGroupsList();
                if (gl != null)
                {
                    for (int g = 0; g < gl.getGroupprofileCount(); ++g)
                    {
                        this.updateMiniProfileInList(response.getMiniprofile(),
                                HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                gl.getGroupprofile(g).getGroupSrNo(),
                                gl.getGroupprofile(g).getCreatorSrNo());
                    }
                }

                ChattersListManager.getInstance().updateMiniProfile(response.getMiniprofile(), false);
                break;

            case LOCATION:
                //update location in all neighbors lists
                updatedMiniProfile = applyLocation(response.getLocation(),
                        HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                if (updatedMiniProfile != null)
                {
                    ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                }

                updatedMiniProfile = applyLocation(response.getLocation(),
                        HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                if (updatedMiniProfile != null)
                {
                    ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                }

                gl = this.getGroupsList();
                if (gl != null)
                {
                    for (int g = 0; g < gl.getGroupprofileCount(); ++g)
                    {
                        // Locations flagged for location-visible groups skip groups where member
                        // locations are hidden. applyLocation also ignores such locations for
                        // non-group lists.
                        if (response.getLocation().getIsOnlyForLocationVisibleGroups() &&
                                !gl.getGroupprofile(g).getIsMemberLocationVisible())
                        {
                            continue;
                        }

                        updatedMiniProfile = applyLocation(response.getLocation(),
                                HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, gl.getGroupprofile(g).getGroupSrNo(),
                                gl.getGroupprofile(g).getCreatorSrNo());
                        if (updatedMiniProfile != null)
                        {
                            ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                        }
                    }
                }
                break;

            case MESSAGERECEIVED:
                HubbleV4.Message messageReceived = response.getMessagereceived();
                // Only single-part messages are processed. A message with more than one part is
                // logged and dropped.
                if (!messageReceived.hasTotalMessageParts() || messageReceived.getTotalMessageParts() == 1)
                {
                    // The sender's username, and icon if present, are refreshed in every list that
                    // contains the sender.
                    this.updateSenderProfile(messageReceived, HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                    this.updateSenderProfile(messageReceived, HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);

                    gl = this.getGroupsList();
                    if (gl != null)
                    {
                        for (int g = 0; g < gl.getGroupprofileCount(); ++g)
                        {
                            this.updateSenderProfile(messageReceived, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                    gl.getGroupprofile(g).getGroupSrNo(),
                                    gl.getGroupprofile(g).getCreatorSrNo());
                        }
                    }

                    //check whether receivers is a group and act accordingly
                    if (messageReceived.hasReceiverGroupCreatorSrNo() &&
                            messageReceived.getReceiverGroupCreatorSrNo() != 0)
                    {
                        // For group messages, the receiver srNo is the group number and the
                        // receiver group creator number identifies the creator. These form the
                        // same pair the caches use as keys.
                        HubbleV4.GroupProfile groupProfile = messageReceived.hasNotificationGroupProfile() ?
                                messageReceived.getNotificationGroupProfile() : null;

                        switch (messageReceived.getMessageType().getNumber())
                        {
                            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                                // A member was added. The group is stored or updated, marked for
                                // refresh, and its full member list requested. The mark is cleared
                                // when that list arrives.
                                addOrUpdateGroup(groupProfile);
                                this.markGroupForRefresh(messageReceived.getReceiverSrNo(),
                                        messageReceived.getReceiverGroupCreatorSrNo());
                                this.requestGroupMembers(messageReceived.getReceiverSrNo(),
                                        messageReceived.getReceiverGroupCreatorSrNo());
                                break;

                            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                                HubbleV4.KnowMeAddress address = null;

                                try
                                {
                                    // The message body holds a KnowMeAddress naming the removed
                                    // member. If it cannot be parsed, the error is logged and
                                    // nothing else happens for this message.
                                    address = HubbleV4.KnowMeAddress.parseFrom(
                                            messageReceived.getMessageBytes());
                                }
                                catch (com.google.protobuf.InvalidProtocolBufferException ex)
                                {
                                    Log.e("KnowMe", ex.getMessage());
                                }

                                if (address != null)
                                {
                                    // If the removed member is the current user, the group itself
                                    // is removed, and the groups tab selection is cleared when it
                                    // shows this group.
                                    if (address.getSrNo() == KnowMePrefs.getSrNo(context))
                                    {
                                        //current user was removed from the group
                                        removeGroup(groupProfile);

                                        //clear the group selected on the groups tab
                                        if (MainActivity.m_GroupSrNoForGroupsTab == messageReceived.getReceiverSrNo())
                                        {
                                            MainActivity.m_GroupSrNoForGroupsTab = 0;
                                            MainActivity.m_GroupCreatorSrNoForGroupsTab = 0;
                                        }
                                    }
                                    else
                                    {
                                        // Another member was removed. The group profile is updated
                                        // and that member is deleted from the group's cached
                                        // member list and the database.
                                        addOrUpdateGroup(groupProfile);
                                        this.removeFromNeighborsListBySrNo(address.getSrNo(),
                                                HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                                messageReceived.getReceiverSrNo(),
                                                messageReceived.getReceiverGroupCreatorSrNo());
                                    }
                                }

                                break;

                            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
                                // A member joined. If the sender is already in the cached member
                                // list, the entry is flagged as joined. The full member list is
                                // requested either way.
                                addOrUpdateGroup(groupProfile);
                                HubbleV4.MiniProfile mp = this.getMiniProfileFromList(
                                        messageReceived.getSenderSrNo(), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                        messageReceived.getReceiverSrNo(),
                                        messageReceived.getReceiverGroupCreatorSrNo());
                                if (mp != null)
                                {
                                    mp = mp.toBuilder().setHasJoinedGroup(true).build();
                                    this.addOrUpdateMiniProfile(mp, HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                            messageReceived.getReceiverSrNo(),
                                            messageReceived.getReceiverGroupCreatorSrNo());
                                }
                                this.requestGroupMembers(messageReceived.getReceiverSrNo(),
                                        messageReceived.getReceiverGroupCreatorSrNo());
                                break;

                            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                                address = null;

                                try
                                {
                                    address = HubbleV4.KnowMeAddress.parseFrom(
                                            messageReceived.getMessageBytes());
                                }
                                catch (com.google.protobuf.InvalidProtocolBufferException ex)
                                {
                                    Log.e("KnowMe", ex.getMessage());
                                }

                                if (address != null)
                                {
                                    // The promoted member is flagged as admin only if already
                                    // cached, with the address parsed the same way as in the
                                    // removal case.
                                    HubbleV4.MiniProfile member = this.getMiniProfileFromList(address.getSrNo(),
                                            HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                            messageReceived.getReceiverSrNo(),
                                            messageReceived.getReceiverGroupCreatorSrNo());
                                    if (member != null)
                                    {
                                        member = member.toBuilder().setIsGroupAdmin(true).build();
                                        this.updateMiniProfileInList(member,
                                                HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                                messageReceived.getReceiverSrNo(),
                                                messageReceived.getReceiverGroupCreatorSrNo());
                                    }
                                }

                                break;

                            case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                                addOrUpdateGroup(groupProfile);
                                break;

                            default:
                                // Any other group message refreshes the cached group's name from
                                // the message. If the group is not cached, nothing changes.
                                groupProfile = getGroupProfile(messageReceived.getReceiverSrNo(),
                                        messageReceived.getReceiverGroupCreatorSrNo());
                                if (groupProfile != null)
                                {
                                    groupProfile = groupProfile.toBuilder().
                                            setGroupSrNo(messageReceived.getReceiverSrNo()).
                                            setCreatorSrNo(messageReceived.getReceiverGroupCreatorSrNo()).
                                            setName(messageReceived.getGroupName()).
                                            build();
                                    addOrUpdateGroup(groupProfile);
                                }
                                break;
                        }
                    }

                    //check is message has just arrived and should be notified or its just a initiation
                    if(ChattersListManager.getInstance().onMessageReceived(messageReceived))
                    {
                        //message has arrived, track it as pending
                        boolean isGroupMessage = response.getMessagereceived().hasReceiverGroupCreatorSrNo() &&
                                response.getMessagereceived().getReceiverGroupCreatorSrNo() != 0;
                        // For group messages, the pending key is the receiver group creator number
                        // and the target is the group number. For direct messages, the key is 0
                        // and the target is the sender. Example: a message from 42 to group 5
                        // created by 12 records 5 under key 12, while a direct message from 42
                        // records 42 under key 0.
                        long groupSrNo = response.getMessagereceived().hasReceiverGroupCreatorSrNo()
                                ? response.getMessagereceived().getReceiverGroupCreatorSrNo() : 0;
                        long targetSrNo = isGroupMessage ? response.getMessagereceived().getReceiverSrNo() :
                                response.getMessagereceived().getSenderSrNo();
                        addPendingMessage(groupSrNo, targetSrNo);
                    }
                }
                else
                {
                    Log.e("KnowMe", "Multiparted message received. Not processed.");
                }
                break;

            case MESSAGEACKBYSERVERRECEIVED:
                if (!response.getMessageackbyserverreceived().hasTotalMessageParts() ||
                        response.getMessageackbyserverreceived().getTotalMessageParts() == 1)
                {
                    // For non-group receivers, the ack carries whether the sender is a friend.
                    // This is turned into a synthetic friend or unfriend notification and applied
                    // to every list.
                    if (!response.getMessageackbyserverreceived().getIsReceiverGroup())
                    {
                        HubbleV4.MiniProfile mp = this.findMiniProfile(response.getMessageackbyserverreceived().getReceiverSrNo());
                        if (mp != null)
                        {
                            // The receiver's last-activity time found by findMiniProfile is reused
                            // as the notification time, so applying it sets that field to that
                            // value.
                            HubbleV4.Notification notification = HubbleV4.Notification.newBuilder().
                                    setSrNo(response.getMessageackbyserverreceived().getReceiverSrNo()).
                                    setType(response.getMessageackbyserverreceived().getIsSenderFriend() ?
                                            HubbleV4.Notification.Type.HASFRIENDEDYOU :
                                            HubbleV4.Notification.Type.HASUNFRIENDEDYOU).
                                    setUTCTime(mp.getUTCTimeOfLastActivity()).
                                    build();

                            updatedMiniProfile = applyNotification(notification,
                                    HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                            if (updatedMiniProfile != null)
                            {
                                ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                            }

                            updatedMiniProfile = applyNotification(notification,
                                    HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                            if (updatedMiniProfile != null)
                            {
                                ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                            }

                            gl = this.getGroupsList();
                            if (gl != null)
                            {
                                for (int g = 0; g < gl.getGroupprofileCount(); ++g)
                                {
                                    updatedMiniProfile = applyNotification(notification,
                                            HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                            gl.getGroupprofile(g).getGroupSrNo(),
                                            gl.getGroupprofile(g).getCreatorSrNo());
                                    if (updatedMiniProfile != null)
                                    {
                                        ChattersListManager.getInstance().updateMiniProfile(updatedMiniProfile, false);
                                    }
                                }
                            }
                        }
                    }

                    // Every single-part ack reaches ChattersListManager, including acks for group
                    // receivers and for receivers not found in any list.
                    ChattersListManager.getInstance().onServerAck(response.getMessageackbyserverreceived());
                }
                else
                {
                    Log.e("KnowMe", "Multiparted message ack received. Not processed.");
                }

                break;

            case MESSAGEACKRECEIVED:
                // Delivery acks are passed on without touching any cache.
                ChattersListManager.getInstance().onMessageAck(response.getMessageackreceived());
                break;

            default:
                // Unhandled response kinds are logged by name and otherwise ignored.
                Log.e("KnowMe", "Unknown response received: " + responseType.name() +
                                            " not processed.");
                break;
        }
    }

    synchronized void addOrUpdateMiniProfile(HubbleV4.MiniProfile miniProfile, HubbleV4.NeighborsList.Type type,
                                long groupSrNo, long groupCreatorSrNo)
    {
        // An existing entry is merged through updateMiniProfileInList. Otherwise the profile is
        // appended and inserted into the database. Appending does not trigger a refresh; merging
        // does.
        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        if (neighborsList != null)
        {
            if (hasMiniProfileInList(miniProfile.getSrNo(), type, groupSrNo, groupCreatorSrNo))
            {
                updateMiniProfileInList(miniProfile, type, groupSrNo, groupCreatorSrNo);
                return;
            }
        }
        else
        {
            // When the list is not cached, a new list is created. It carries type
            // CHATTING_NEIGHBORS and a result whose request code is that type's number, but the
            // cache slot is chosen by the type argument.
            HubbleV4.Result addOrUpdateMiniProfileResult =
                    HubbleV4.Result.newBuilder().
                            setStatus(HubbleV4.Result.Type.SUCCESS).
                            setRequestCode(HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS.getNumber()).
                            build();
            neighborsList =
                    HubbleV4.NeighborsList.newBuilder().
                            setType(HubbleV4.NeighborsList.Type.CHATTING_NEIGHBORS).
                            setFormat(HubbleV4.NeighborsList.Format.MINIPROFILES).
                            setNeighborsListResult(addOrUpdateMiniProfileResult).
                            build();
        }

        neighborsList = neighborsList.toBuilder().addMiniprofile(miniProfile).build();
        setNeighborsList(type, neighborsList, groupSrNo, groupCreatorSrNo);
        // The database insert uses the type and group numbers from the arguments, matching the
        // cache slot just written.
        this.database.insertMiniprofile(type, groupSrNo, groupCreatorSrNo, miniProfile);
    }

    synchronized void updateMiniProfileInList(HubbleV4.MiniProfile miniProfile, HubbleV4.NeighborsList.Type type,
                             long groupSrNo, long groupCreatorSrNo)
    {
        // Only entries that already exist are changed. An unknown srNo or an uncached list is
        // ignored.
        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        if (neighborsList == null)
        {
            return;
        }

        for (int i = 0, len = neighborsList.getMiniprofileCount(); i < len; ++i)
        {
            HubbleV4.MiniProfile miniProfileInList = neighborsList.getMiniprofile(i);
            if (miniProfileInList.getSrNo() == miniProfile.getSrNo())
            {
                this.applyMiniProfileUpdate(miniProfile, type, groupSrNo, groupCreatorSrNo, i);
                return;
            }
        }
    }

    private synchronized void applyMiniProfileUpdate(
            HubbleV4.MiniProfile miniProfile, HubbleV4.NeighborsList.Type type, long groupSrNo,
            long groupCreatorSrNo, int index)
    {
        // Merges miniProfile into the entry at index, then writes the cache and the database and
        // triggers a refresh. Callers must pass the index of the entry with the same srNo in the
        // current list.
        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);

        if (neighborsList == null)
        {
            return;
        }

        HubbleV4.MiniProfile currentMiniProfile = neighborsList.getMiniprofile(index);

        // In the ordinary list, an invisible user is removed instead of updated.
        // removeFromNeighborsList also deletes the entry from the database and triggers the
        // refresh.
        if (type == HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS && !miniProfile.getIsVisible())
        {
            //remove the user from neighborslist as it has gone into invisible mode
            removeFromNeighborsList(index, type, 0, 0);
            return;
        }

        // These core fields are always overwritten, and unset ones take their default values. The
        // callers in this class pass a changed copy of the current entry, so fields they did not
        // change keep their old values.
        HubbleV4.MiniProfile modifiedMiniProfile = currentMiniProfile.toBuilder().
                setHandleIP(miniProfile.getHandleIP()).
                setHandleRegNo(miniProfile.getHandleRegNo()).
                setUsername(miniProfile.getUsername()).
                setIsConnected(miniProfile.getIsConnected()).
                setIsVisible(miniProfile.getIsVisible()).
                setGender(miniProfile.getGender()).
                setDnd(miniProfile.getDnd()).
                setVersion(miniProfile.getVersion()).
                build();
        if (miniProfile.hasStatus())
        {
            modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                    setStatus(miniProfile.getStatus()).
                    build();
        }
        if (!KnowMePrefs.getBoolean(context, "DSL"))    //don't accept location changes if DSL mode has been turned on.
        {
            if (miniProfile.hasLatitude())
            {
                modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                        setLatitude(miniProfile.getLatitude()).
                        build();
            }
            if (miniProfile.hasLongitude())
            {
                modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                        setLongitude(miniProfile.getLongitude()).
                        build();
            }
        }
        if (miniProfile.hasIconURL())
        {
            modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                    setIconURL(miniProfile.getIconURL()).
                    build();
        }
        if (miniProfile.hasUTCTimeOfLastActivity())
        {
            modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                    setUTCTimeOfLastActivity(miniProfile.getUTCTimeOfLastActivity()).
                    build();
        }
        if (miniProfile.hasWallpostsCount())
        {
            modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                    setWallpostsCount(miniProfile.getWallpostsCount()).
                    build();
        }
        if (miniProfile.hasAmIFriend())
        {
            modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                    setAmIFriend(miniProfile.getAmIFriend()).
                    build();
        }
        if (miniProfile.hasIsGroupAdmin())
        {
            modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                    setIsGroupAdmin(miniProfile.getIsGroupAdmin()).
                    build();
        }
        if (miniProfile.hasHasJoinedGroup())
        {
            modifiedMiniProfile = modifiedMiniProfile.toBuilder().
                    setHasJoinedGroup(miniProfile.getHasJoinedGroup()).
                    build();
        }

        // Replaces the entry in place, so the user keeps its position in the list.
        neighborsList = neighborsList.toBuilder().
                setMiniprofile(index, modifiedMiniProfile).
                build();
        setNeighborsList(type, neighborsList, groupSrNo, groupCreatorSrNo);
        this.database.updateMiniprofile(type, groupSrNo, groupCreatorSrNo, modifiedMiniProfile);

        MainActivity.DoNeighborsListLiveRefresh(miniProfile.getSrNo());
    }

    private synchronized void updateSenderProfile(HubbleV4.Message messageReceived,
                            HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        //look for the neighbor with messageReceived.getSenderSrNo() and update username and icon.
        HubbleV4.MiniProfile senderProfile = this.getMiniProfileFromList(messageReceived.getSenderSrNo(),
                type, groupSrNo, groupCreatorSrNo);
        // The username is always taken from the message, and the icon only when the message has
        // one. Every other field is carried over from the cached entry through the merge.
        if (senderProfile != null)
        {
            senderProfile = senderProfile.toBuilder().
                    setUsername(messageReceived.getSenderUsername()).
                    build();
            if (messageReceived.hasSenderIconURL())
            {
                senderProfile = senderProfile.toBuilder().
                        setIconURL(messageReceived.getSenderIconURL()).
                        build();
            }

            this.updateMiniProfileInList(senderProfile, type, groupSrNo, groupCreatorSrNo);
        }
    }

    private synchronized HubbleV4.MiniProfile applyReconnect(HubbleV4.UserReconnected userReconnected,
                                HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        // Only the first entry with the user's srNo is changed. For the ordinary list, an entry
        // whose visible flag is false is removed by applyMiniProfileUpdate, but the modified
        // profile is still returned.
        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        if (neighborsList != null)
        {
            for (int i = 0, len = neighborsList.getMiniprofileCount(); i < len; ++i)
            {
                HubbleV4.MiniProfile currentMiniProfile = neighborsList.getMiniprofile(i);
                if (currentMiniProfile.getSrNo() == userReconnected.getUserSrNo())
                {
                    HubbleV4.MiniProfile modifiedMiniProfile = currentMiniProfile.toBuilder().
                            setHandleIP(userReconnected.getHandleIP()).
                            setHandleRegNo(userReconnected.getHandleRegNo()).
                            setUTCTimeOfLastActivity(userReconnected.getUTCTime()).
                            setIsConnected(true).
                            build();
                    this.applyMiniProfileUpdate(modifiedMiniProfile, type, groupSrNo, groupCreatorSrNo, i);
                    return modifiedMiniProfile;
                }
            }
        }

        return null;
    }

    private synchronized HubbleV4.MiniProfile applyLocation(HubbleV4.Location location,
                          HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        // A location meant only for location-visible groups is ignored for every list that is not
        // a group list.
        if (location.getIsOnlyForLocationVisibleGroups() && type != HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS)
        {
            return null;
        }

        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        if (neighborsList != null)
        {
            for (int i = 0, len = neighborsList.getMiniprofileCount(); i < len; ++i)
            {
                HubbleV4.MiniProfile currentMiniProfile = neighborsList.getMiniprofile(i);
                if (currentMiniProfile.getSrNo() == location.getSrNo())
                {
                    // Entries with no stored latitude or longitude are left unchanged and null is
                    // returned, so a location is only updated where one was already known.
                    if (!currentMiniProfile.hasLatitude() || !currentMiniProfile.hasLongitude())
                    {
                        return null;
                    }

                    HubbleV4.MiniProfile modifiedMiniProfile = currentMiniProfile.toBuilder().
                            setLatitude(location.getLatitude()).
                            setLongitude(location.getLongitude()).
                            build();
                    this.applyMiniProfileUpdate(modifiedMiniProfile, type,groupSrNo, groupCreatorSrNo, i);
                    return modifiedMiniProfile;
                }
            }
        }

        return null;
    }

    private synchronized HubbleV4.MiniProfile applyNotification(HubbleV4.Notification notification,
                                HubbleV4.NeighborsList.Type type, long groupSrNo, long groupCreatorSrNo)
    {
        // Finds the first entry for the notified srNo and changes it according to the notification
        // type. The modified profile is returned for types that change the entry. Null is returned
        // for other types or when the user is not in the list.
        HubbleV4.NeighborsList neighborsList = this.getNeighborsList(type, groupSrNo, groupCreatorSrNo);
        if (neighborsList != null)
        {
            for (int i = 0, len = neighborsList.getMiniprofileCount(); i < len; ++i)
            {
                HubbleV4.MiniProfile currentMiniProfile = neighborsList.getMiniprofile(i);
                if (currentMiniProfile.getSrNo() == notification.getSrNo())
                {
                    HubbleV4.MiniProfile modifiedMiniProfile;
                    switch (notification.getType())
                    {
                        case DISCONNECTED:
                            // A disconnect marks the user offline, zeroes the handle IP and handle
                            // reg no, and records the notification time as last activity.
                            modifiedMiniProfile = currentMiniProfile.toBuilder().
                                    setIsConnected(false).
                                    setHandleIP(0).
                                    setHandleRegNo(0).
                                    setUTCTimeOfLastActivity(notification.getUTCTime()).
                                    build();
                            this.applyMiniProfileUpdate(modifiedMiniProfile, type, groupSrNo, groupCreatorSrNo, i);
                            return modifiedMiniProfile;

                        case WALLPOSTADDED:
                            // Wall post counters change only when a count was already known.
                            // Example: a stored count of 4 becomes 5. An added post also marks the
                            // user as pending.
                            if (!currentMiniProfile.hasWallpostsCount()) { return null; }

                            modifiedMiniProfile = currentMiniProfile.toBuilder().
                                    setWallpostsCount(currentMiniProfile.getWallpostsCount() + 1).
                                    setUTCTimeOfLastActivity(notification.getUTCTime()).
                                    build();
                            this.applyMiniProfileUpdate(modifiedMiniProfile, type, groupSrNo, groupCreatorSrNo, i);
                            addPendingUser(notification.getSrNo());
                            return modifiedMiniProfile;

                        case WALLPOSTDELETED:
                            // Mirrors the added case with a decrement and does not mark the user
                            // as pending.
                            if (!currentMiniProfile.hasWallpostsCount()) { return null; }

                            modifiedMiniProfile = currentMiniProfile.toBuilder().
                                    setWallpostsCount(currentMiniProfile.getWallpostsCount() - 1).
                                    setUTCTimeOfLastActivity(notification.getUTCTime()).
                                    build();
                            this.applyMiniProfileUpdate(modifiedMiniProfile, type, groupSrNo, groupCreatorSrNo, i);
                            return modifiedMiniProfile;

                        case HASBLOCKEDYOU:
                            //remove the user who has blocked you from the neighborslist
                            for (int j = 0, lenj = neighborsList.getMiniprofileCount(); j < lenj; ++j)
                            {
                                if (neighborsList.getMiniprofile(j).getSrNo() == notification.getSrNo())
                                {
                                    removeFromNeighborsList(j, type, groupSrNo, groupCreatorSrNo);
                                    break;
                                }
                            }

                            return null;

                        // Unblocking changes nothing here. The user returns only when the list is
                        // refreshed.
                        case HASUNBLOCKEDYOU:
                            return null;

                        case HASFRIENDEDYOU:
                            // The friend flag and last-activity time are set from the
                            // notification. The unfriend case below clears the flag the same way.
                            modifiedMiniProfile = currentMiniProfile.toBuilder().
                                    setAmIFriend(true).
                                    setUTCTimeOfLastActivity(notification.getUTCTime()).
                                    build();
                            this.applyMiniProfileUpdate(modifiedMiniProfile, type, groupSrNo, groupCreatorSrNo, i);
                            return modifiedMiniProfile;

                        case HASUNFRIENDEDYOU:
                            modifiedMiniProfile = currentMiniProfile.toBuilder().
                                    setAmIFriend(false).
                                    setUTCTimeOfLastActivity(notification.getUTCTime()).
                                    build();
                            this.applyMiniProfileUpdate(modifiedMiniProfile, type, groupSrNo, groupCreatorSrNo, i);
                            return modifiedMiniProfile;

                        default:
                            // Unknown notification types are logged and leave the entry unchanged.
                            Log.e("KnowMe", "UNKNOWN TYPE of notification received: " + notification.getType() + ". Not processed.");
                            return null;
                    }
                }
            }
        }

        return null;
    }

    //[end]RESPONSE PROCESSING METHODS
    //============================================================================================
}
