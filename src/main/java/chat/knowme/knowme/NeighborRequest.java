/*
 * Sends one request about another user to the server and waits for the reply: fetching a full
 * profile or a mini profile, friending or forgetting, or blocking or unblocking. Each call builds
 * a HubbleRequest, clears the matching result slot and the error string on the shared HubbleClient
 * singleton, sends it through HubbleRequestSender, then polls that slot until a reply for this
 * serial number or an error appears. The outcome is left in successMessage and errorMessage for
 * the caller to read afterwards, and successful friend or block changes also update HubbleClient's
 * cached neighbor lists. Each call sleeps between polls, so it blocks the calling thread for up to
 * about 31 seconds.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.util.Log;

class NeighborRequest {
    private Context context = null;
    /**
     * Serial number of the target; every polling loop matches replies against this field, not
     * against miniProfile, so the two must name the same user.
     */
    private long srNo = 0;
    private String username = null;
    /**
     * Set only by the first constructor or by refreshMiniProfile; getMiniProfile itself never
     * stores into it.
     */
    private HubbleV4.MiniProfile miniProfile = null;
    /**
     * Cached after the first successful getProfile and returned by later calls without contacting
     * the server, whatever group arguments those calls pass.
     */
    private HubbleV4.Profile profile = null;
    /**
     * Only rememberOrForget and blockOrUnblock reset both messages at their start; getProfile and
     * getMiniProfile only ever write errorMessage.
     */
    private String successMessage = null;
    private String errorMessage = null;

    /**
     * The mini profile must be non-null, since its serial number and username are read at once.
     */
    public NeighborRequest(final Context context,
                           final HubbleV4.MiniProfile miniProfile) {

        this.miniProfile = miniProfile;
        srNo = this.miniProfile.getSrNo();
        username = this.miniProfile.getUsername();
        this.context = context;
    }

    /**
     * Leaves miniProfile null, so friend and block calls target the given srNo and username until
     * a refresh fills it in.
     */
    public NeighborRequest(final Context context,
                           final String username,
                           final long srNo) {

        this.srNo = srNo;
        this.context = context;
        this.username = username;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the profile or null; on null, errorMessage holds the server error string, a
     * non-success message or a timeout message.
     */
    public HubbleV4.Profile getProfile(final long groupSrNo, final long creatorSrNo) {
        if (profile != null)
            return profile;

        HubbleV4.GetUserProfile getUserProfile = HubbleV4.GetUserProfile.newBuilder()
                .setSrNo(srNo)
                .setUsername(username)
                .build();

        // Group context is sent only when both values are non-zero; passing 0 for either asks for
        // the profile with no group.
        if (groupSrNo != 0 && creatorSrNo != 0) {
            getUserProfile = getUserProfile
                    .toBuilder()
                    .setContextGroupSrNo(groupSrNo)
                    .setContextGroupCreatorSrNo(creatorSrNo)
                    .build();
        }

        final HubbleV4.HubbleRequest profileRequest = HubbleV4.HubbleRequest.newBuilder()
                .setGetuserprofile(getUserProfile)
                .build();

        HubbleV4.Profile ret = null;
        final HubbleClient client = HubbleClient.getInstance();
        // Clearing the error and the stored profile before sending means a leftover value from an
        // earlier request cannot end the loop at once.
        client.setErrorMessage(null); //reset the error string
        String err = null;
        HubbleClient.getInstance().setProfile(null);

        //send the request
        HubbleRequestSender.getInstance().sendRequest(profileRequest);
        // poll for the response: up to 186 tries, 167 ms apart
        for (int lcv = 0; lcv < 186; ++lcv) {
            // Each pass reads the shared slot; 186 passes of 167 ms give at most 186 x 167 =
            // 31,062 ms, about 31 seconds, of waiting.
            final HubbleV4.Profile received = HubbleClient.getInstance().getProfile();
            err = HubbleClient.getInstance().getErrorMessage();
            // An error string ends the wait at once; a profile whose mini profile carries another
            // serial number is ignored and polling goes on.
            if (err != null ||
                    (received != null && received.getMiniprofile().getSrNo() == srNo)) {
                ret = received;
                break;
            }
            KnowMeApp.sleepQuietly(167);
        }
        // The error and timeout paths cancel the request with the sender; a received reply does
        // not.
        if (err != null) { //error either timeout or error result
            HubbleRequestSender.getInstance().cancelRequest(profileRequest);
            errorMessage = err;
        } else if (ret != null) { //got the result of expected type
            // Only a SUCCESS status is cached; any other status leaves profile null, so a later
            // call asks the server again.
            if (ret.getProfileResult().getStatus() == HubbleV4.Result.Type.SUCCESS) {
                //didn't get error string and its not fail either
                profile = ret;
            } else {
                errorMessage = context.getResources().getString(R.string.get_profile_error);
            }
        } else { //timed out without getting anything
            HubbleRequestSender.getInstance().cancelRequest(profileRequest);
            errorMessage = context.getResources().getString(R.string.time_out_error);
        }
        // When nothing was cached on entry, profile is still null on every failure path, so the
        // result is null.
        return profile;
    }

    /**
     * Fetches on every call with no caching; the reply is read from the slot behind
     * getOwnMiniProfile, which this call clears first.
     */
    public HubbleV4.MiniProfile getMiniProfile() {
        // Build the request for getting a miniprofile of some other user
        final HubbleV4.GetUserMiniProfile getUserMiniProfile = HubbleV4.GetUserMiniProfile.newBuilder()
                .setSrNo(srNo)
                .setUsername(username)
                .build();
        final HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder()
                .setGetuserminiprofile(getUserMiniProfile)
                .build();
        HubbleV4.MiniProfile ret = null;
        String err = null;
        final HubbleClient client = HubbleClient.getInstance();
        client.setErrorMessage(null); //reset the error string
        HubbleClient.getInstance().setOwnMiniProfile(null);

        //send the request
        HubbleRequestSender.getInstance().sendRequest(request);
        // poll for the response: up to 186 tries, 167 ms apart
        for (int lcv = 0; lcv < 186; ++lcv) {
            final HubbleV4.MiniProfile received = HubbleClient.getInstance().getOwnMiniProfile();
            err = HubbleClient.getInstance().getErrorMessage();
            // Mini profiles for other serial numbers can appear in the slot while waiting; they
            // are only logged and the loop keeps waiting for the requested one.
            if (err != null ||
                (received != null && received.getSrNo() == srNo)) {
                ret = received;
                break;
            }
            else if (received != null)
                Log.i("KnowMe", "Got miniprofile with srno " + received.getSrNo()
                        + " but requested miniprofile srno is " + srNo);
            KnowMeApp.sleepQuietly(167);
        }
        if (err != null) {
            //error either timeout or error result
            HubbleRequestSender.getInstance().cancelRequest(request);
            errorMessage = err;
        } else if (ret != null) {
            //got the result of expected type; a missing result field counts as success
            if (!ret.hasMiniProfileResult()
                    || ret.getMiniProfileResult().getStatus() == HubbleV4.Result.Type.SUCCESS) {
                return ret;
            }
            errorMessage = context.getResources().getString(R.string.get_mini_profile_error);
            // Clearing ret makes a non-success status return null, like the error and timeout
            // paths.
            ret = null;
        } else { //timed out without getting anything
            HubbleRequestSender.getInstance().cancelRequest(request);
            Log.e("KnowMe", "Timed out in getMiniprofile. m_SrNo " + srNo);
            errorMessage = context.getResources().getString(R.string.time_out_error);
        }
        return ret;
    }

    /**
     * With freshProfNeeded true the server copy always replaces the held one; with false a held
     * mini profile is kept and the server is asked only when none is held. If that fetch gives
     * null, the mini profile inside a cached full profile is used, otherwise miniProfile ends up
     * null; for example a held copy, a true flag and a failed fetch with no cached profile leave
     * null. A failed fetch also sets errorMessage.
     */
    private void refreshMiniProfile(final boolean freshProfNeeded) {
        if (freshProfNeeded || miniProfile == null) {
            miniProfile = getMiniProfile();
        }
        miniProfile = miniProfile == null ? (profile == null ? null : profile.getMiniprofile()) : miniProfile;
    }

    /**
     * Friends (isRemember true) or forgets the target, then sets successMessage or errorMessage
     * from the reply status; a status other than SUCCESS, FAIL or NOCHANGE leaves both null.
     */
    void rememberOrForget(final boolean isRemember) {
        errorMessage = null;
        successMessage = null;
        HubbleV4.FriendUnfriendNeighbor.Builder builder = HubbleV4.FriendUnfriendNeighbor.newBuilder();
        builder.getKnowMeAddressToFriendUnfriendBuilder().
                setSrNo(miniProfile != null ? miniProfile.getSrNo() : srNo);
        if (isRemember) {
            builder.getKnowMeAddressToFriendUnfriendBuilder().
                    setUsername(miniProfile != null ? miniProfile.getUsername() : username);
        } else {
            // Forgetting sends an empty username, so only the serial number identifies the target.
            builder.getKnowMeAddressToFriendUnfriendBuilder().setUsername("");
        }
        builder.setFriendOrUnfriend(isRemember);
        final HubbleV4.FriendUnfriendNeighbor frnReq = builder.build();
        final HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest
                .newBuilder()
                .setFriendunfriendneighbor(frnReq)
                .build();
        HubbleV4.Result ret = null;
        String err = null;
        final HubbleClient client = HubbleClient.getInstance();
        client.setErrorMessage(null); //reset the error string
        HubbleClient.getInstance().setLastResult(null);

        //send the request
        HubbleRequestSender.getInstance().sendRequest(request);
        // poll for the response: up to 186 tries, 167 ms apart; 13 is the friend/unfriend request code
        for (int lcv = 0; lcv < 186; ++lcv) {
            final HubbleV4.Result received = HubbleClient.getInstance().getLastResult();
            err = HubbleClient.getInstance().getErrorMessage();
            // A reply counts only if its request code is the friend/unfriend field number and the
            // friended or unfriended serial number equals srNo; results of other requests in the
            // shared last-result slot are skipped.
            if (err != null ||
                    (received != null && received.getRequestCode() == HubbleV4.HubbleRequest.FRIENDUNFRIENDNEIGHBOR_FIELD_NUMBER &&
                            (isRemember ? received.getFriendSrNo() == srNo : received.getUnfriendSrNo() == srNo))) {
                ret = received;
                break;
            }
            KnowMeApp.sleepQuietly(167);
        }
        if (err != null) { //error either timeout or error result
            HubbleRequestSender.getInstance().cancelRequest(request);
            errorMessage = err;
        } else if (ret != null) { //got the result of expected type
            if (ret.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                successMessage = isRemember ? context.getResources()
                        .getString(R.string.friend_success) :
                        context.getResources().getString(R.string.forget_success);
                // A fresh mini profile is fetched so the cached lists hold the server's current
                // copy; this second round trip can wait up to another 31 seconds and, if it fails,
                // sets errorMessage alongside successMessage.
                refreshMiniProfile(true);
                // Without any mini profile the cached lists are left untouched even though the
                // server reported success.
                if (miniProfile == null)
                    return;

                if (isRemember) {
                    // Friending moves the neighbor into the friended list and out of the ordinary
                    // and blocked lists, and updates its chatter entry; the trailing 0, 0 take the
                    // place of the group serial number and creator that grouped lists use.
                    HubbleClient.getInstance().addOrUpdateMiniProfile(miniProfile, HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                    HubbleClient.getInstance().removeFromNeighborsListBySrNo(miniProfile.getSrNo(), HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                    HubbleClient.getInstance().removeFromNeighborsListBySrNo(miniProfile.getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
                    ChattersListManager.getInstance().updateMiniProfile(miniProfile, false);
                } else {
                    // Forgetting only removes the neighbor from the friended list; it is not added
                    // to any other list here.
                    HubbleClient.getInstance().removeFromNeighborsListBySrNo(miniProfile.getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                }
            } else if (ret.getStatus() == HubbleV4.Result.Type.FAIL) {
                errorMessage = isRemember ? context.getResources()
                        .getString(R.string.friend_fail) :
                        context.getResources().getString(R.string.forget_fail);
            } else if (ret.getStatus() == HubbleV4.Result.Type.NOCHANGE) {
                successMessage = isRemember ? context.getResources()
                        .getString(R.string.friend_nochange) :
                        context.getResources().getString(R.string.forget_nochange);
            }
        } else { //timed out without getting anything
            HubbleRequestSender.getInstance().cancelRequest(request);
            Log.e("KnowMe", "Timed out in RememberForget");
            errorMessage = context.getResources().getString(R.string.time_out_error);
        }
    }

    /**
     * Blocks (isBlock true) or unblocks the target with the same send, poll and status handling as
     * rememberOrForget, but sends no username.
     */
    void blockOrUnblock(final boolean isBlock) {
        errorMessage = null;
        successMessage = null;
        final HubbleV4.BlockUnblockNeighbor blockUnblock = HubbleV4.BlockUnblockNeighbor.newBuilder()
                .setSrNo(miniProfile != null ? miniProfile.getSrNo() : srNo)
                .setBlockOrUnblock(isBlock)
                .build();
        final HubbleV4.HubbleRequest request = HubbleV4.HubbleRequest.newBuilder()
                .setBlockunblockneighbor(blockUnblock)
                .build();
        HubbleV4.Result ret = null;
        String err = null;
        final HubbleClient client = HubbleClient.getInstance();
        client.setErrorMessage(null); //reset the error string
        HubbleClient.getInstance().setLastResult(null);

        //send the request
        HubbleRequestSender.getInstance().sendRequest(request);
        // poll for the response: up to 186 tries, 167 ms apart; 12 is the block/unblock request code
        for (int lcv = 0; lcv < 186; ++lcv) {
            final HubbleV4.Result received = HubbleClient.getInstance().getLastResult();
            err = HubbleClient.getInstance().getErrorMessage();
            // Matched on the blocked or unblocked serial number of a result whose request code is
            // the block/unblock field number.
            if (err != null ||
                    (received != null && received.getRequestCode() == HubbleV4.HubbleRequest.BLOCKUNBLOCKNEIGHBOR_FIELD_NUMBER &&
                            (isBlock ? received.getBlockSrNo() == srNo : received.getUnblockSrNo() == srNo))) {
                ret = received;
                break;
            }

            KnowMeApp.sleepQuietly(167);
        }
        if (err != null) { //error either timeout or error result
            HubbleRequestSender.getInstance().cancelRequest(request);
            errorMessage = err;
        } else if (ret != null) { //got the result of expected type
            if (ret.getStatus() == HubbleV4.Result.Type.SUCCESS) {
                successMessage = isBlock ? context.getResources()
                        .getString(R.string.block_success) :
                        context.getResources().getString(R.string.unblock_success);
                // Passing false reuses a held mini profile and fetches only when none is held, so
                // a block started from a mini profile needs a single round trip.
                refreshMiniProfile(false);
                if (miniProfile == null)
                    return;

                if (isBlock) {
                    HubbleClient.getInstance().addOrUpdateMiniProfile(miniProfile, HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
                    HubbleClient.getInstance().removeFromNeighborsListBySrNo(miniProfile.getSrNo(), HubbleV4.NeighborsList.Type.ORDINARY_NEIGHBORS, 0, 0);
                    HubbleClient.getInstance().removeFromNeighborsListBySrNo(miniProfile.getSrNo(), HubbleV4.NeighborsList.Type.FRIENDED_NEIGHBORS, 0, 0);
                    // Blocking also removes the neighbor from the grouped list of every group in
                    // the cached groups list; with no cached list, grouped lists are left as they
                    // are.
                    HubbleV4.GroupsList gl = HubbleClient.getInstance().getGroupsList();
                    if (gl != null) {
                        for (int i = 0; i < gl.getGroupprofileCount(); i++) {
                            HubbleClient.getInstance().removeFromNeighborsListBySrNo(miniProfile.getSrNo(), HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS,
                                    gl.getGroupprofile(i).getGroupSrNo(), gl.getGroupprofile(i).getCreatorSrNo());
                        }
                    }
                } else {
                    // Unblocking only clears the blocked-list entry; the neighbor is not put back
                    // into any other list here.
                    HubbleClient.getInstance().removeFromNeighborsListBySrNo(miniProfile.getSrNo(), HubbleV4.NeighborsList.Type.BLOCKED_NEIGHBORS, 0, 0);
                }
            } else if (ret.getStatus() == HubbleV4.Result.Type.FAIL) {
                errorMessage = isBlock ? context.getResources()
                        .getString(R.string.block_fail) :
                        context.getResources().getString(R.string.unblock_fail);
            } else if (ret.getStatus() == HubbleV4.Result.Type.NOCHANGE) {
                successMessage = isBlock ? context.getResources()
                        .getString(R.string.block_nochange) :
                        context.getResources().getString(R.string.unblock_nochange);
            }
        } else { //timed out without getting anything
            HubbleRequestSender.getInstance().cancelRequest(request);
            Log.e("KnowMe", "Timed out in BlockUnblock");
            errorMessage = context.getResources().getString(R.string.time_out_error);
        }
    }
}
