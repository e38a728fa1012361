// Stand-in for the KnowMe app's server (the real one can't be had): the in-memory state (users,
// profiles, locations, friends, blocks, wall posts, groups, messages held for offline users) and the
// work behind every request: the answer the app waits for, and the pushes to the other users concerned.
package standin.hubble;

import chat.knowme.knowme.HubbleV4.*;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * All server state and request handling. Every request runs under this object's lock.
 */
final class Hub {

    static final class User {
        final String id;
        final long srNo;
        String username;  // null until the first SetProfile
        int gender, ageRange, heightRange, weightRange, hairColor, eyeColor;
        String status = "", occupation, information, iconURL, imageURL;
        boolean dnd, isPrivate, showLocation = true, visible = true;
        Double latitude, longitude;
        long lastActivity, handleRegNo;
        final Set<Long> friends = new HashSet<>();  // users this user has friended
        final Set<Long> blocked = new HashSet<>();  // users this user has blocked
        final Set<Long> listed = new HashSet<>();   // users in this user's last neighbours list
        final TreeMap<Long, Wallpost> posts = new TreeMap<>();
        final List<HubbleResponse> held = new ArrayList<>();  // messages and acks waiting for a connection
        HubbleServer.Connection connection;

        User(String id, long srNo) {
            this.id = id;
            this.srNo = srNo;
        }
    }

    static final class Member {
        boolean admin, joined;

        Member(boolean admin, boolean joined) {
            this.admin = admin;
            this.joined = joined;
        }
    }

    static final class Group {
        final long srNo, creatorSrNo, created;
        String name, status = "", iconURL, imageURL;
        long lastActivity;
        boolean isPublic, postsVisible, locationVisible, onlyAdminCanPost;
        final Map<Long, Member> members = new LinkedHashMap<>();

        Group(long srNo, long creatorSrNo, long created) {
            this.srNo = srNo;
            this.creatorSrNo = creatorSrNo;
            this.created = created;
            this.lastActivity = created;
        }
    }

    private static final double RANGE_KM = 100;

    private final ImageStore images;
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<Long, User> usersBySrNo = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private long lastTime, lastRegNo, lastMessageId = 1L << 32;

    Hub(ImageStore images) {
        this.images = images;
    }

    // ---- connections ----------------------------------------------------------------------------

    synchronized void handle(HubbleServer.Connection c, HubbleRequest request) {
        HubbleServer.LOG.fine(() -> "request " + request.getRequestsCase());
        if (request.hasRegister()) {
            register(c, request.getRegister());
            return;
        }
        User u = c.user;
        if (u == null || u.connection != c) {
            HubbleServer.LOG.warning("request " + request.getRequestsCase() + " before registration ignored");
            return;
        }
        switch (request.getRequestsCase()) {
            case SETPROFILE -> setProfile(u, request.getSetprofile());
            case GETNEIGHBORSLIST -> neighbors(u, request.getGetneighborslist());
            case GETUSERPROFILE -> profile(u, request.getGetuserprofile().getSrNo());
            case SETLOCATION -> setLocation(u, request.getSetlocation().getLatitude(), request.getSetlocation().getLongitude());
            case GETUSERMINIPROFILE -> miniProfile(u, request.getGetuserminiprofile().getSrNo());
            case GETBLOCKEDNEIGHBORSLIST -> list(u, NeighborsList.Type.BLOCKED_NEIGHBORS, u.blocked);
            case GETFRIENDEDNEIGHBORSLIST -> list(u, NeighborsList.Type.FRIENDED_NEIGHBORS, u.friends);
            case SENDMESSAGE -> sendMessage(u, request.getSendmessage());
            case SENDMESSAGEACK -> sendMessageAck(u, request.getSendmessageack());
            case BLOCKUNBLOCKNEIGHBOR -> block(u, request.getBlockunblockneighbor());
            case FRIENDUNFRIENDNEIGHBOR -> friend(u, request.getFriendunfriendneighbor());
            case ADDWALLPOST -> addWallpost(u, request.getAddwallpost());
            case GETUSERWALLPOST -> wallpost(u, request.getGetuserwallpost());
            case DELETEWALLPOST -> deleteWallpost(u, request.getDeletewallpost().getUTCTime());
            case CREATEGROUP -> createGroup(u, request.getCreategroup());
            case SETGROUPPROFILE -> setGroupProfile(u, request.getSetgroupprofile());
            case GETGROUPSLIST -> groupsList(u);
            case GETGROUPMEMBERSLIST -> membersList(u, request.getGetgroupmemberslist());
            case ADDMEMBERSTOGROUP -> addMembers(u, request.getAddmemberstogroup());
            case REMOVEMEMBERFROMGROUP -> removeMember(u, request.getRemovememberfromgroup());
            case ADDADMINTOGROUP -> addAdmin(u, request.getAddadmintogroup());
            case JOINGROUPDISCUSSION -> joinDiscussion(u, request.getJoingroupdiscussion());
            case VALIDATEKNOWMEADDRESSES -> validate(u, request.getValidateknowmeaddresses());
            default -> HubbleServer.LOG.warning("unknown request ignored");
        }
    }

    private void register(HubbleServer.Connection c, Register r) {
        String id = hex(r.getUserID());
        User u = usersById.get(id);
        Registered.ErrorCode error = null;
        if (Boolean.getBoolean("standin.expired")) {
            error = Registered.ErrorCode.PRODUCT_EXPIRED;
        } else if (u == null && r.getUserIDExists()) {
            error = Registered.ErrorCode.USERID_NOT_EXISTS;
        } else if (u == null && (r.getUserID().size() != 16 || r.getSrNo() <= 0)) {
            error = Registered.ErrorCode.UNSPECIFIED_REGISTRATION_ERROR;
        } else if (u == null && usersBySrNo.containsKey(r.getSrNo())) {
            error = Registered.ErrorCode.DUPLICATE_SRNO;
        }
        if (error != null) {
            c.send(HubbleResponse.newBuilder().setRegistered(Registered.newBuilder()
                    .setRegistrationResult(result(HubbleRequest.REGISTER_FIELD_NUMBER, Result.Type.FAIL))
                    .setRegistrationErrorCode(error)).build());
            c.finish();  // the app registers again on a new connection
            return;
        }
        if (u == null) {
            u = new User(id, r.getSrNo());
            usersById.put(id, u);
            usersBySrNo.put(u.srNo, u);
        }
        if (r.getLatitude() != 0 || r.getLongitude() != 0) {
            u.latitude = r.getLatitude();
            u.longitude = r.getLongitude();
        }
        HubbleServer.Connection old = u.connection;
        u.connection = c;  // set first, so the old connection's end is not seen as a disconnect
        c.user = u;
        if (old != null && old != c) {
            old.close();
        }
        u.handleRegNo = ++lastRegNo;
        u.lastActivity = now();
        Registered.Builder registered = Registered.newBuilder()
                .setRegistrationResult(result(HubbleRequest.REGISTER_FIELD_NUMBER, Result.Type.SUCCESS))
                .setSrNo(u.srNo)
                .setProfilePresent(u.username != null);
        if (u.username != null) {
            registered.setUsername(u.username);
        }
        c.send(HubbleResponse.newBuilder().setRegistered(registered).build());
        for (HubbleResponse held : u.held) {
            c.send(held);
        }
        u.held.clear();
        HubbleResponse reconnected = HubbleResponse.newBuilder().setUserreconnected(UserReconnected.newBuilder()
                .setUserSrNo(u.srNo).setHandleIP(c.ip).setHandleRegNo(u.handleRegNo).setUTCTime(u.lastActivity)).build();
        for (User w : watchers(u)) {
            w.connection.send(reconnected);
        }
    }

    synchronized void disconnected(HubbleServer.Connection c) {
        User u = c.user;
        if (u == null || u.connection != c) {
            return;
        }
        u.connection = null;
        u.handleRegNo = 0;
        u.lastActivity = now();
        notifyWatchers(u, Notification.Type.DISCONNECTED, u.lastActivity);
    }

    // ---- profiles, locations, lists ---------------------------------------------------------------

    private void setProfile(User u, SetProfile p) {
        if (p.getUsername().isEmpty()) {
            reply(u, result(HubbleRequest.SETPROFILE_FIELD_NUMBER, Result.Type.FAIL));
            return;
        }
        u.username = p.getUsername();
        u.gender = p.getGender();
        u.status = p.getStatus();
        if (p.hasOccupation()) {
            u.occupation = p.getOccupation();
        }
        if (p.hasInformation()) {
            u.information = p.getInformation();
        }
        u.ageRange = p.getAgeRange();
        u.heightRange = p.getHeightRange();
        u.weightRange = p.getWeightRange();
        u.hairColor = p.getHairColor();
        u.eyeColor = p.getEyeColor();
        u.dnd = p.getDnd();
        u.isPrivate = p.getIsPrivate();
        u.showLocation = !p.hasShowLocation() || p.getShowLocation();  // the app leaves unchecked options unset
        u.visible = !p.hasIsVisible() || p.getIsVisible();
        if (p.hasImage()) {
            u.imageURL = images.replace(u.imageURL, p.getImage());
        }
        if (p.hasIcon()) {
            u.iconURL = images.replace(u.iconURL, p.getIcon());
        }
        Result.Builder r = result(HubbleRequest.SETPROFILE_FIELD_NUMBER, Result.Type.SUCCESS);
        if (u.iconURL != null) {
            r.setIconURL(u.iconURL);
        }
        if (u.imageURL != null) {
            r.setImageURL(u.imageURL);
        }
        reply(u, r);
        for (User w : watchers(u)) {
            w.connection.send(HubbleResponse.newBuilder().setMiniprofile(mini(u, w, false)).build());
        }
    }

    private void profile(User u, long srNo) {
        User x = usersBySrNo.get(srNo);
        Profile.Builder p = Profile.newBuilder();
        if (!visibleTo(x, u)) {
            p.setProfileResult(result(HubbleRequest.GETUSERPROFILE_FIELD_NUMBER, Result.Type.FAIL)).setMiniprofile(MiniProfile.newBuilder().setSrNo(srNo));
        } else {
            p.setProfileResult(result(HubbleRequest.GETUSERPROFILE_FIELD_NUMBER, Result.Type.SUCCESS)).setMiniprofile(mini(x, u, true))
                    .setAgeRange(x.ageRange).setHeightRange(x.heightRange).setWeightRange(x.weightRange)
                    .setHairColor(x.hairColor).setEyeColor(x.eyeColor)
                    .setIsPrivate(x.isPrivate).setShowLocation(x.showLocation);
            if (x.imageURL != null) {
                p.setImageURL(x.imageURL);
            }
            if (x.occupation != null) {
                p.setOccupation(x.occupation);
            }
            if (x.information != null) {
                p.setInformation(x.information);
            }
        }
        u.connection.send(HubbleResponse.newBuilder().setProfile(p).build());
    }

    private void miniProfile(User u, long srNo) {
        User x = usersBySrNo.get(srNo);
        MiniProfile.Builder m = visibleTo(x, u)
                ? mini(x, u, true).toBuilder().setMiniProfileResult(result(HubbleRequest.GETUSERMINIPROFILE_FIELD_NUMBER, Result.Type.SUCCESS))
                : MiniProfile.newBuilder().setSrNo(srNo).setMiniProfileResult(result(HubbleRequest.GETUSERMINIPROFILE_FIELD_NUMBER, Result.Type.FAIL));
        u.connection.send(HubbleResponse.newBuilder().setMiniprofile(m).build());
    }

    private void setLocation(User u, double latitude, double longitude) {
        u.latitude = latitude;
        u.longitude = longitude;
        if (!u.showLocation) {
            return;
        }
        for (User w : watchers(u)) {
            boolean listed = w.listed.contains(u.srNo) || w.friends.contains(u.srNo);
            if (listed || sharedGroups(u, w).stream().anyMatch(g -> g.locationVisible)) {
                w.connection.send(HubbleResponse.newBuilder().setLocation(Location.newBuilder()
                        .setSrNo(u.srNo).setLatitude(latitude).setLongitude(longitude)
                        .setIsOnlyForLocationVisibleGroups(!listed)).build());
            }
        }
    }

    /** Visible users with a profile within 100 km of the given point, nearest first; not friends (they have their own list). */
    private void neighbors(User u, GetNeighborsList request) {
        double lat = request.getLatitude(), lon = request.getLongitude();
        setLocation(u, lat, lon);
        List<User> near = new ArrayList<>();
        for (User x : usersBySrNo.values()) {
            if (x != u && x.username != null && x.visible && x.latitude != null && !blockedEitherWay(u, x)
                    && !u.friends.contains(x.srNo) && distanceKm(lat, lon, x.latitude, x.longitude) <= RANGE_KM) {
                near.add(x);
            }
        }
        near.sort(Comparator.comparingDouble(x -> distanceKm(lat, lon, x.latitude, x.longitude)));
        u.listed.clear();
        NeighborsList.Builder list = neighborsList(NeighborsList.Type.ORDINARY_NEIGHBORS, Result.Type.SUCCESS);
        for (User x : near) {
            u.listed.add(x.srNo);
            list.addMiniprofile(mini(x, u, true));
        }
        u.connection.send(HubbleResponse.newBuilder().setNeighborslist(list).build());
    }

    /** The friended or blocked list: the users in srNos, less those who blocked u (for friends). */
    private void list(User u, NeighborsList.Type type, Set<Long> srNos) {
        NeighborsList.Builder list = neighborsList(type, Result.Type.SUCCESS);
        for (long srNo : srNos) {
            User x = usersBySrNo.get(srNo);
            if (x != null && x.username != null && (type == NeighborsList.Type.BLOCKED_NEIGHBORS || visibleTo(x, u))) {
                list.addMiniprofile(mini(x, u, true));
            }
        }
        u.connection.send(HubbleResponse.newBuilder().setNeighborslist(list).build());
    }

    private void friend(User u, FriendUnfriendNeighbor request) {
        KnowMeAddress address = request.getKnowMeAddressToFriendUnfriend();
        User x = usersBySrNo.get(address.getSrNo());
        Result.Builder r = result(HubbleRequest.FRIENDUNFRIENDNEIGHBOR_FIELD_NUMBER, Result.Type.SUCCESS);
        Notification.Type push = null;
        if (request.getFriendOrUnfriend()) {
            r.setFriendSrNo(address.getSrNo());
            if (x == null || x == u || !visibleTo(x, u)
                    || !(address.getUsername().isEmpty() || address.getUsername().equals(x.username))) {
                r.setStatus(Result.Type.FAIL);
            } else if (!u.friends.add(x.srNo)) {
                r.setStatus(Result.Type.NOCHANGE);
            } else {
                u.blocked.remove(x.srNo);  // the app keeps friended and blocked apart
                push = Notification.Type.HASFRIENDEDYOU;
            }
        } else {
            r.setUnfriendSrNo(address.getSrNo());
            if (!u.friends.remove(address.getSrNo())) {
                r.setStatus(Result.Type.NOCHANGE);
            } else {
                push = Notification.Type.HASUNFRIENDEDYOU;
            }
        }
        reply(u, r);
        if (push != null && x != null) {
            notify(x, u.srNo, push, now());
        }
    }

    private void block(User u, BlockUnblockNeighbor request) {
        long srNo = request.getSrNo();
        User x = usersBySrNo.get(srNo);
        Result.Builder r = result(HubbleRequest.BLOCKUNBLOCKNEIGHBOR_FIELD_NUMBER, Result.Type.SUCCESS);
        Notification.Type push = null;
        if (request.getBlockOrUnblock()) {
            r.setBlockSrNo(srNo);
            if (x == null || x == u) {
                r.setStatus(Result.Type.FAIL);
            } else if (!u.blocked.add(srNo)) {
                r.setStatus(Result.Type.NOCHANGE);
            } else {
                u.friends.remove(srNo);
                u.listed.remove(srNo);
                push = Notification.Type.HASBLOCKEDYOU;
            }
        } else {
            r.setUnblockSrNo(srNo);
            if (!u.blocked.remove(srNo)) {
                r.setStatus(Result.Type.NOCHANGE);
            } else {
                push = Notification.Type.HASUNBLOCKEDYOU;
            }
        }
        reply(u, r);
        if (push != null && x != null) {
            notify(x, u.srNo, push, now());
        }
    }

    private void validate(User u, ValidateKnowMeAddresses request) {
        Result.Builder r = result(HubbleRequest.VALIDATEKNOWMEADDRESSES_FIELD_NUMBER, Result.Type.SUCCESS);
        for (KnowMeAddress a : request.getKnowmeaddressesList()) {
            User x = valid(a, u);
            if (x != null) {
                r.addKnowMeAddresses(address(x));
            }
        }
        reply(u, r);
    }

    // ---- messages -------------------------------------------------------------------------------

    private void sendMessage(User u, Message m) {
        long time = now();
        boolean toGroup = m.getReceiverGroupCreatorSrNo() != 0;
        Message.Builder out = m.toBuilder().setSenderSrNo(u.srNo).setSentTimestamp(time).setReceivedTimestamp(time)
                .setIsSenderConnected(true).clearGroupName().clearNotificationGroupProfile();
        if (u.username != null) {
            out.setSenderUsername(u.username);
        }
        if (u.iconURL != null) {
            out.setSenderIconURL(u.iconURL);
        }
        MessageAckByServer.Builder ack = MessageAckByServer.newBuilder().setReceiverSrNo(m.getReceiverSrNo())
                .setReceiverGroupCreatorSrNo(m.getReceiverGroupCreatorSrNo()).setMessageID(m.getMessageID())
                .setMessageSentTimestamp(time).setIsReceiverGroup(toGroup);
        List<User> receivers = new ArrayList<>();
        if (toGroup) {
            Group g = groups.get(key(m.getReceiverSrNo(), m.getReceiverGroupCreatorSrNo()));
            Member me = g == null ? null : g.members.get(u.srNo);
            if (me != null && me.joined && (me.admin || !g.onlyAdminCanPost)) {
                g.lastActivity = time;
                out.setGroupName(g.name).setNotificationGroupProfile(groupProfile(g));
                g.members.forEach((srNo, member) -> {
                    if (member.joined && srNo != u.srNo) {
                        receivers.add(usersBySrNo.get(srNo));
                    }
                });
            }
        } else {
            User x = usersBySrNo.get(m.getReceiverSrNo());
            if (x != null) {
                receivers.add(x);
                ack.setIsSenderFriend(x.friends.contains(u.srNo));
            }
        }
        u.lastActivity = time;
        u.connection.send(HubbleResponse.newBuilder().setMessageackbyserverreceived(ack).build());
        HubbleResponse delivery = HubbleResponse.newBuilder().setMessagereceived(out).build();
        for (User x : receivers) {
            if (!x.blocked.contains(u.srNo)) {
                deliver(x, delivery);
            }
        }
    }

    private void sendMessageAck(User u, MessageAck a) {
        User x = usersBySrNo.get(a.getReceiverSrNo());
        if (x != null) {
            deliver(x, HubbleResponse.newBuilder().setMessageackreceived(
                    a.toBuilder().setSenderSrNo(u.srNo).setMessageAckTimestamp(now())).build());
        }
    }

    // ---- wall posts -----------------------------------------------------------------------------

    private void addWallpost(User u, AddWallpost p) {
        if (!p.hasPostText() && !p.hasPostBytes()) {
            reply(u, result(HubbleRequest.ADDWALLPOST_FIELD_NUMBER, Result.Type.FAIL));
            return;
        }
        long time = now();
        Wallpost.Builder post = Wallpost.newBuilder().setSrNo(u.srNo).setUTCTime(time);
        if (p.hasPostBytes()) {
            post.setPostBytes(p.getPostBytes()).setPostType(Wallpost.WallpostType.WALLPOST_IMAGE);
        } else {
            post.setPostText(p.getPostText()).setPostType(Wallpost.WallpostType.WALLPOST_TEXT);
        }
        u.posts.put(time, post.build());
        u.lastActivity = time;
        reply(u, result(HubbleRequest.ADDWALLPOST_FIELD_NUMBER, Result.Type.SUCCESS).setUTCWallpostAddedTime(time));
        notifyWatchers(u, Notification.Type.WALLPOSTADDED, time);
    }

    /** The newest post older than UTCTimeLessThan; SUCCESS with no text and no bytes marks the end of the wall. */
    private void wallpost(User u, GetUserWallpost request) {
        User x = usersBySrNo.get(request.getSrNo());
        Wallpost.Builder post;
        if (x == null || x.blocked.contains(u.srNo)) {
            post = Wallpost.newBuilder().setSrNo(request.getSrNo()).setWallpostResult(result(HubbleRequest.GETUSERWALLPOST_FIELD_NUMBER, Result.Type.FAIL));
        } else {
            Map.Entry<Long, Wallpost> older = x.posts.lowerEntry(request.getUTCTimeLessThan());
            post = (older != null ? older.getValue().toBuilder() : Wallpost.newBuilder().setSrNo(x.srNo))
                    .setWallpostResult(result(HubbleRequest.GETUSERWALLPOST_FIELD_NUMBER, Result.Type.SUCCESS));
        }
        u.connection.send(HubbleResponse.newBuilder().setWallpost(post).build());
    }

    private void deleteWallpost(User u, long time) {
        boolean deleted = u.posts.remove(time) != null;
        reply(u, result(HubbleRequest.DELETEWALLPOST_FIELD_NUMBER, deleted ? Result.Type.SUCCESS : Result.Type.FAIL).setUTCWallpostDeletedTime(time));
        if (deleted) {
            notifyWatchers(u, Notification.Type.WALLPOSTDELETED, now());
        }
    }

    // ---- groups ---------------------------------------------------------------------------------

    private void createGroup(User u, CreateGroup c) {
        long srNo = c.getIsPublic() && c.getGroupSrNo() > 0 ? c.getGroupSrNo() : nextGroupSrNo(u);
        Result.Builder r = result(HubbleRequest.CREATEGROUP_FIELD_NUMBER, Result.Type.FAIL);
        if (u.username == null || c.getGroupname().isEmpty() || groups.containsKey(key(srNo, u.srNo))) {
            reply(u, r);
            return;
        }
        Group g = new Group(srNo, u.srNo, now());
        g.name = c.getGroupname();
        g.status = c.getStatus();
        g.isPublic = c.getIsPublic();
        g.postsVisible = c.getIsMemberProfilePostsVisible();
        g.locationVisible = c.getIsMemberLocationVisible();
        if (c.hasImage()) {
            g.imageURL = images.replace(null, c.getImage());
        }
        if (c.hasIcon()) {
            g.iconURL = images.replace(null, c.getIcon());
        }
        g.members.put(u.srNo, new Member(true, true));
        r.setStatus(Result.Type.SUCCESS).setGroupSrNo(srNo).setGroupCreatorSrNo(u.srNo).addKnowMeAddresses(address(u));
        List<User> added = new ArrayList<>();
        for (KnowMeAddress a : c.getKnowmeaddressesList()) {
            User x = valid(a, u);
            if (x != null && !g.members.containsKey(x.srNo)) {
                g.members.put(x.srNo, new Member(false, false));
                added.add(x);
                r.addKnowMeAddresses(address(x));
            }
        }
        groups.put(key(srNo, u.srNo), g);
        if (g.iconURL != null) {
            r.setIconURL(g.iconURL);
        }
        if (g.imageURL != null) {
            r.setImageURL(g.imageURL);
        }
        reply(u, r);
        for (User x : added) {
            deliver(x, notice(g, u, Message.Type.NOTIFICATION_GROUPMEMBER_ADDED, address(x)));
        }
    }

    private void setGroupProfile(User u, SetGroupProfile s) {
        Group g = groups.get(key(s.getGroupSrNo(), s.getGroupCreatorSrNo()));
        Member me = g == null ? null : g.members.get(u.srNo);
        Result.Builder r = result(HubbleRequest.SETGROUPPROFILE_FIELD_NUMBER, Result.Type.FAIL).setGroupSrNo(s.getGroupSrNo()).setGroupCreatorSrNo(s.getGroupCreatorSrNo());
        // As the app offers it: joined members change the profile unless only admins can post.
        if (me == null || !me.joined || !me.admin && g.onlyAdminCanPost) {
            reply(u, r);
            return;
        }
        if (!s.getGroupname().isEmpty()) {
            g.name = s.getGroupname();
        }
        if (s.hasStatus()) {
            g.status = s.getStatus();
        }
        if (s.hasOnlyAdminCanPost() && me.admin) {
            g.onlyAdminCanPost = s.getOnlyAdminCanPost();
        }
        if (s.hasImage()) {
            g.imageURL = images.replace(g.imageURL, s.getImage());
        }
        if (s.hasIcon()) {
            g.iconURL = images.replace(g.iconURL, s.getIcon());
        }
        g.lastActivity = now();
        r.setStatus(Result.Type.SUCCESS);
        if (g.iconURL != null) {
            r.setIconURL(g.iconURL);
        }
        if (g.imageURL != null) {
            r.setImageURL(g.imageURL);
        }
        reply(u, r);
        toMembers(g, u, null, notice(g, u, Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED, null));
    }

    private void groupsList(User u) {
        GroupsList.Builder list = GroupsList.newBuilder().setGroupslistresult(result(HubbleRequest.GETGROUPSLIST_FIELD_NUMBER, Result.Type.SUCCESS));
        for (Group g : groups.values()) {
            if (g.members.containsKey(u.srNo)) {
                list.addGroupprofile(groupProfile(g));
            }
        }
        u.connection.send(HubbleResponse.newBuilder().setGroupslist(list).build());
    }

    private void membersList(User u, GetGroupMembersList request) {
        Group g = groups.get(key(request.getGroupSrNo(), request.getGroupCreatorSrNo()));
        boolean member = g != null && g.members.containsKey(u.srNo);
        NeighborsList.Builder list = neighborsList(NeighborsList.Type.GROUPED_NEIGHBORS,
                member ? Result.Type.SUCCESS : Result.Type.FAIL)
                .setGroupSrNo(request.getGroupSrNo()).setGroupCreatorSrNo(request.getGroupCreatorSrNo());
        if (member) {
            g.members.forEach((srNo, m) -> {
                User x = usersBySrNo.get(srNo);
                if (visibleTo(x, u)) {
                    list.addMiniprofile(mini(x, u, g.locationVisible).toBuilder()
                            .setIsGroupAdmin(m.admin).setHasJoinedGroup(m.joined));
                }
            });
        }
        u.connection.send(HubbleResponse.newBuilder().setNeighborslist(list).build());
    }

    /** Admins add members; anyone joins a public group by adding their own address (joined at once). */
    private void addMembers(User u, AddMembersToGroup request) {
        Group g = groups.get(key(request.getGroupSrNo(), request.getGroupCreatorSrNo()));
        Member me = g == null ? null : g.members.get(u.srNo);
        Result.Builder r = result(HubbleRequest.ADDMEMBERSTOGROUP_FIELD_NUMBER, Result.Type.FAIL)
                .setGroupSrNo(request.getGroupSrNo()).setGroupCreatorSrNo(request.getGroupCreatorSrNo());
        boolean ownAddress = request.getKnowmeaddressesCount() == 1 && request.getKnowmeaddresses(0).getSrNo() == u.srNo;
        if (g == null || u.username == null) {
            reply(u, r);
        } else if (ownAddress && (me != null || g.isPublic)) {
            if (me != null && me.joined) {
                reply(u, r.setStatus(Result.Type.NOCHANGE).setJoinedGroupProfile(groupProfile(g)));
                return;
            }
            if (me == null) {
                g.members.put(u.srNo, new Member(false, true));
            } else {
                me.joined = true;
            }
            g.lastActivity = now();
            reply(u, r.setStatus(Result.Type.SUCCESS).addKnowMeAddresses(address(u)).setJoinedGroupProfile(groupProfile(g)));
            toMembers(g, u, null, notice(g, u, Message.Type.NOTIFICATION_GROUPMEMBER_JOINED, null));
        } else if (me == null || !me.admin) {
            reply(u, r);
        } else {
            List<User> added = new ArrayList<>();
            for (KnowMeAddress a : request.getKnowmeaddressesList()) {
                User x = valid(a, u);
                if (x != null && !g.members.containsKey(x.srNo)) {
                    g.members.put(x.srNo, new Member(false, false));
                    added.add(x);
                    r.addKnowMeAddresses(address(x));
                }
            }
            g.lastActivity = now();
            reply(u, r.setStatus(Result.Type.SUCCESS).setJoinedGroupProfile(groupProfile(g)));
            for (User x : added) {
                toMembers(g, u, null, notice(g, u, Message.Type.NOTIFICATION_GROUPMEMBER_ADDED, address(x)));
            }
        }
    }

    /** Admins remove members; memberSrNo = own srNo leaves (not as the last admin while others stay). */
    private void removeMember(User u, RemoveMemberFromGroup request) {
        Group g = groups.get(key(request.getGroupSrNo(), request.getGroupCreatorSrNo()));
        Member me = g == null ? null : g.members.get(u.srNo);
        long srNo = request.getMemberSrNo();
        Result.Builder r = result(HubbleRequest.REMOVEMEMBERFROMGROUP_FIELD_NUMBER, Result.Type.FAIL).setRemovedSrNo(srNo)
                .setGroupSrNo(request.getGroupSrNo()).setGroupCreatorSrNo(request.getGroupCreatorSrNo());
        if (me == null) {
            reply(u, r);
        } else if (srNo == u.srNo) {
            long admins = g.members.values().stream().filter(m -> m.admin).count();
            if (me.admin && admins == 1 && g.members.size() > 1) {
                reply(u, r);
                return;
            }
            g.members.remove(srNo);
            reply(u, r.setStatus(Result.Type.SUCCESS));
            if (g.members.isEmpty()) {
                groups.remove(key(g.srNo, g.creatorSrNo));
                images.remove(g.iconURL);
                images.remove(g.imageURL);
            } else {
                toMembers(g, u, null, notice(g, u, Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED, address(u)));
            }
        } else if (!me.admin) {
            reply(u, r);
        } else if (g.members.remove(srNo) == null) {
            reply(u, r.setStatus(Result.Type.NOCHANGE));
        } else {
            User x = usersBySrNo.get(srNo);
            reply(u, r.setStatus(Result.Type.SUCCESS));
            toMembers(g, u, x, notice(g, u, Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED, address(x)));
        }
    }

    private void addAdmin(User u, AddAdminToGroup request) {
        Group g = groups.get(key(request.getGroupSrNo(), request.getGroupCreatorSrNo()));
        Member me = g == null ? null : g.members.get(u.srNo);
        Member m = g == null ? null : g.members.get(request.getMemberSrNo());
        Result.Builder r = result(HubbleRequest.ADDADMINTOGROUP_FIELD_NUMBER, Result.Type.FAIL).setAddedAdminSrNo(request.getMemberSrNo())
                .setGroupSrNo(request.getGroupSrNo()).setGroupCreatorSrNo(request.getGroupCreatorSrNo());
        if (me == null || !me.admin || m == null) {
            reply(u, r);
        } else if (m.admin) {
            reply(u, r.setStatus(Result.Type.NOCHANGE));
        } else {
            m.admin = true;
            reply(u, r.setStatus(Result.Type.SUCCESS));
            toMembers(g, u, null, notice(g, u, Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED,
                    address(usersBySrNo.get(request.getMemberSrNo()))));
        }
    }

    private void joinDiscussion(User u, JoinGroupDiscussion request) {
        Group g = groups.get(key(request.getGroupSrNo(), request.getGroupCreatorSrNo()));
        Member me = g == null ? null : g.members.get(u.srNo);
        Result.Builder r = result(HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER, Result.Type.FAIL)
                .setGroupSrNo(request.getGroupSrNo()).setGroupCreatorSrNo(request.getGroupCreatorSrNo());
        if (me == null) {
            reply(u, r);
        } else if (me.joined) {
            reply(u, r.setStatus(Result.Type.NOCHANGE));
        } else {
            me.joined = true;
            reply(u, r.setStatus(Result.Type.SUCCESS));
            toMembers(g, u, null, notice(g, u, Message.Type.NOTIFICATION_GROUPMEMBER_JOINED, null));
        }
    }

    /** A group notice (message types 7-11) from actor, with the group's current profile. */
    private HubbleResponse notice(Group g, User actor, Message.Type type, KnowMeAddress about) {
        long time = now();
        Message.Builder m = Message.newBuilder().setSenderSrNo(actor.srNo).setSenderUsername(actor.username)
                .setReceiverSrNo(g.srNo).setReceiverGroupCreatorSrNo(g.creatorSrNo).setGroupName(g.name)
                .setMessageID(++lastMessageId).setMessageType(type).setSentTimestamp(time).setReceivedTimestamp(time)
                .setNotificationGroupProfile(groupProfile(g)).setIsSenderConnected(actor.connection != null);
        if (actor.iconURL != null) {
            m.setSenderIconURL(actor.iconURL);
        }
        if (about != null) {
            m.setMessageBytes(about.toByteString());
        }
        return HubbleResponse.newBuilder().setMessagereceived(m).build();
    }

    /** Delivers to every member but the actor, and to extra (a removed member) if given. */
    private void toMembers(Group g, User actor, User extra, HubbleResponse notice) {
        for (long srNo : g.members.keySet()) {
            if (srNo != actor.srNo) {
                deliver(usersBySrNo.get(srNo), notice);
            }
        }
        if (extra != null) {
            deliver(extra, notice);
        }
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Online users who have u in one of their lists: last neighbours list, friends, or a shared group. */
    private List<User> watchers(User u) {
        List<User> watchers = new ArrayList<>();
        for (User w : usersBySrNo.values()) {
            if (w != u && w.connection != null && !blockedEitherWay(u, w) && (w.listed.contains(u.srNo)
                    || w.friends.contains(u.srNo) || !sharedGroups(u, w).isEmpty())) {
                watchers.add(w);
            }
        }
        return watchers;
    }

    private void notifyWatchers(User u, Notification.Type type, long time) {
        for (User w : watchers(u)) {
            notify(w, u.srNo, type, time);
        }
    }

    private void notify(User to, long srNo, Notification.Type type, long time) {
        if (to.connection != null) {
            to.connection.send(HubbleResponse.newBuilder().setNotification(Notification.newBuilder()
                    .setSrNo(srNo).setType(type).setUTCTime(time)).build());
        }
    }

    /** Sends now, or holds the message until the user registers again. */
    private void deliver(User to, HubbleResponse response) {
        if (to.connection != null) {
            to.connection.send(response);
        } else {
            to.held.add(response);
        }
    }

    private void reply(User u, Result.Builder result) {
        u.connection.send(HubbleResponse.newBuilder().setResult(result).build());
    }

    private List<Group> sharedGroups(User a, User b) {
        List<Group> shared = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(a.srNo) && g.members.containsKey(b.srNo)) {
                shared.add(g);
            }
        }
        return shared;
    }

    private static boolean blockedEitherWay(User a, User b) {
        return a.blocked.contains(b.srNo) || b.blocked.contains(a.srNo);
    }

    /** x exists, has a profile and has not blocked viewer. */
    private static boolean visibleTo(User x, User viewer) {
        return x != null && x.username != null && !x.blocked.contains(viewer.srNo);
    }

    /** The user an address names, if it exists under that username and has not blocked u. */
    private User valid(KnowMeAddress a, User u) {
        User x = usersBySrNo.get(a.getSrNo());
        return visibleTo(x, u) && x.username.equals(a.getUsername()) ? x : null;
    }

    private static KnowMeAddress address(User x) {
        return KnowMeAddress.newBuilder().setSrNo(x.srNo).setUsername(x.username).build();
    }

    /** x as viewer sees it; coordinates only if x shows its location and withLocation. */
    private static MiniProfile mini(User x, User viewer, boolean withLocation) {
        boolean online = x.connection != null;
        MiniProfile.Builder m = MiniProfile.newBuilder().setSrNo(x.srNo)
                .setHandleIP(online ? x.connection.ip : 0).setHandleRegNo(online ? x.handleRegNo : 0)
                .setUsername(x.username).setIsConnected(online).setIsVisible(x.visible).setGender(x.gender)
                .setDnd(x.dnd).setStatus(x.status).setVersion(4).setUTCTimeOfLastActivity(x.lastActivity)
                .setWallpostsCount(x.posts.size()).setAmIFriend(x.friends.contains(viewer.srNo));
        if (x.iconURL != null) {
            m.setIconURL(x.iconURL);
        }
        if (withLocation && x.latitude != null && (x.showLocation || x == viewer)) {
            m.setLatitude(x.latitude).setLongitude(x.longitude);
        }
        return m.build();
    }

    private static GroupProfile groupProfile(Group g) {
        GroupProfile.Builder p = GroupProfile.newBuilder().setGroupSrNo(g.srNo).setCreatorSrNo(g.creatorSrNo)
                .setName(g.name).setStatus(g.status).setUTCTimeOfCreation(g.created)
                .setUTCTimeOfLastActivity(g.lastActivity).setMembersCount(g.members.size()).setIsMonitored(false)
                .setIsPublic(g.isPublic).setIsMemberProfilePostsVisible(g.postsVisible)
                .setIsMemberLocationVisible(g.locationVisible).setOnlyAdminCanPost(g.onlyAdminCanPost);
        if (g.iconURL != null) {
            p.setIconURL(g.iconURL);
        }
        if (g.imageURL != null) {
            p.setImageURL(g.imageURL);
        }
        return p.build();
    }

    private static NeighborsList.Builder neighborsList(NeighborsList.Type type, Result.Type status) {
        return NeighborsList.newBuilder().setType(type).setFormat(NeighborsList.Format.MINIPROFILES)
                .setNeighborsListResult(result(type.getNumber(), status));
    }

    private static Result.Builder result(int requestCode, Result.Type status) {
        return Result.newBuilder().setRequestCode(requestCode).setStatus(status);
    }

    private long nextGroupSrNo(User creator) {
        long srNo = 1;
        while (groups.containsKey(key(srNo, creator.srNo))) {
            srNo++;
        }
        return srNo;
    }

    private static String key(long groupSrNo, long creatorSrNo) {
        return groupSrNo + "@" + creatorSrNo;
    }

    /** Milliseconds since the epoch, strictly increasing, so wall posts never share a time. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static String hex(ByteString bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
