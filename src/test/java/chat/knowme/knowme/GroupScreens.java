package chat.knowme.knowme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import java.io.ByteArrayInputStream;
import java.util.function.Predicate;

/** Helpers of the group tests: accounts with friends and groups, tabs, list rows, popups, photos. */
abstract class GroupScreens extends AppTest {

    /** The app's user as an earlier run left it, who has friended the given "name@srNo" addresses; main screen. */
    MainActivity openMainWithFriends(String username, long srNo, String... friends) throws Exception {
        return openMainWithFriends(username, srNo, earlier -> { }, friends);
    }

    /** As above; earlierRun does more as this user before the app opens. */
    MainActivity openMainWithFriends(String username, long srNo, ThrowingConsumer<PeerClient> earlierRun,
                                     String... friends) throws Exception {
        return openMainAs(username, srNo, earlier -> {
            for (String friend : friends) {
                earlier.send(HubbleV4.HubbleRequest.newBuilder().setFriendunfriendneighbor(
                        HubbleV4.FriendUnfriendNeighbor.newBuilder().setFriendOrUnfriend(true)
                                .setKnowMeAddressToFriendUnfriend(address(friend))).build());
                earlier.await(HubbleV4.HubbleResponse::hasResult, 5000);
            }
            earlierRun.accept(earlier);
        });
    }

    static HubbleV4.KnowMeAddress address(String nameAtSrNo) {
        String[] parts = nameAtSrNo.split("@");
        return HubbleV4.KnowMeAddress.newBuilder().setUsername(parts[0]).setSrNo(Long.parseLong(parts[1])).build();
    }

    /** A group made by a peer with the given members; returns its Result (group numbers). */
    static HubbleV4.Result createGroup(PeerClient admin, String name, boolean isPublic, long publicSrNo, String... members) {
        HubbleV4.CreateGroup.Builder group = HubbleV4.CreateGroup.newBuilder().setGroupname(name)
                .setStatus("about " + name).setIsPublic(isPublic).setGroupSrNo(publicSrNo);
        for (String member : members)
            group.addKnowmeaddresses(address(member));
        admin.send(HubbleV4.HubbleRequest.newBuilder().setCreategroup(group).build());
        return admin.await(r -> r.hasResult() && r.getResult().getRequestCode() == HubbleV4.HubbleRequest.CREATEGROUP_FIELD_NUMBER, 5000).getResult();
    }

    /** The member's text message to the group. */
    static void groupSays(PeerClient member, HubbleV4.Result group, long id, String text) {
        member.send(HubbleV4.HubbleRequest.newBuilder().setSendmessage(HubbleV4.Message.newBuilder()
                .setReceiverSrNo(group.getGroupSrNo()).setReceiverGroupCreatorSrNo(group.getGroupCreatorSrNo())
                .setMessageID(id).setMessageType(HubbleV4.Message.Type.ORDINARY_TEXT).setMessageText(text)).build());
    }

    static void join(PeerClient member, HubbleV4.Result group) {
        member.send(HubbleV4.HubbleRequest.newBuilder().setJoingroupdiscussion(HubbleV4.JoinGroupDiscussion.newBuilder()
                .setGroupSrNo(group.getGroupSrNo()).setGroupCreatorSrNo(group.getGroupCreatorSrNo())).build());
        member.await(r -> r.hasResult() && r.getResult().getRequestCode() == HubbleV4.HubbleRequest.JOINGROUPDISCUSSION_FIELD_NUMBER, 5000);
    }

    /** The group message (text or notice of the type) the peer receives for the group named, or fails. */
    HubbleV4.Message awaitGroupMessage(PeerClient peer, HubbleV4.Message.Type type, Predicate<HubbleV4.Message> match) {
        HubbleV4.HubbleResponse response = host.waitFor(type + " at peer", 30000, () -> peer.await(r ->
                r.hasMessagereceived() && r.getMessagereceived().getMessageType() == type
                        && match.test(r.getMessagereceived()), 50));
        return response.getMessagereceived();
    }

    /** The groups the server lists for the peer. */
    static HubbleV4.GroupsList groupsOnServer(PeerClient peer) {
        peer.send(HubbleV4.HubbleRequest.newBuilder().setGetgroupslist(HubbleV4.GetGroupsList.newBuilder()).build());
        return peer.await(HubbleV4.HubbleResponse::hasGroupslist, 5000).getGroupslist();
    }

    /** The members the server lists for the peer in the group. */
    static HubbleV4.NeighborsList membersOnServer(PeerClient peer, HubbleV4.Result group) {
        peer.send(HubbleV4.HubbleRequest.newBuilder().setGetgroupmemberslist(HubbleV4.GetGroupMembersList.newBuilder()
                .setGroupSrNo(group.getGroupSrNo()).setGroupCreatorSrNo(group.getGroupCreatorSrNo())).build());
        return peer.await(r -> r.hasNeighborslist()
                && r.getNeighborslist().getType() == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS, 5000).getNeighborslist();
    }

    /** The row of the tab's list whose name starts with the text, waiting for it to be shown. */
    View row(MainActivity main, int tab, String name) {
        return host.waitFor("row " + name + " in tab " + tab, 30000, () -> {
            View page = main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.container + ":" + tab).getView();
            RecyclerView list = page.findViewById(R.id.recycler_view_main);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.nameinlist);
                if (text.getText().toString().startsWith(name))
                    return list.getChildAt(i);
            }
            if (list.canScrollVertically(1))
                list.scrollBy(0, list.getHeight() / 2);
            else
                list.scrollToPosition(0);
            return null;
        });
    }

    /** Clicks OK of a dialog whose text contains the given text. */
    void confirm(String text) {
        waitForDialog(text);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The gallery answers with a small JPEG and the crop app writes the given bytes where the app asked.
     * Call after the app fired the gallery intent.
     */
    void answerGalleryAndCrop(byte[] cropped) throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(0x3366CC, 64)));
        host.waitFor("gallery intent", 10000, () -> !host.externalIntents.isEmpty());
        host.answerExternal(Activity.RESULT_OK, new Intent().setData(picked));
        answerCrop(cropped);
    }

    /** The text shared through Android's share chooser, newest. */
    String sharedText() {
        Intent chooser = host.waitFor("share chooser", 10000, () -> host.externalIntents.isEmpty() ? null
                : host.externalIntents.get(host.externalIntents.size() - 1));
        assertTrue(Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
