/*
 * Drives the app and a second client, Peer, against one server to cover the friend list end to
 * end. The app befriends the peer through its offline invite code, sees the peer's
 * online-at-a-table row, opens the profile, joins the peer's table, is invited and invites in both
 * directions, and finally removes the friend. The peer sends and awaits raw events by type number.
 * The app is driven by running button handlers on its update thread and polling UI fields or the
 * controller's log, each with a timeout.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;

import java.util.Collections;

public class FriendListJobTest extends TwoPlayersTestBase {
    @Test
    public void theListShowsAFriendAtATableOpensTheProfileJoinsAndInvitesBothWaysAndRemoves() throws Exception {
        startAndPlayAsGuest();
        Peer peer = new Peer();
        // The app's offline invite info sits in a private controller field; its accept URL carries
        // the inviteCode query parameter that the peer sends back.
        PokerProtobuf.OfflineFriendInviteInfo appLinks = field(PokerApp.getController(), "offlineFriendInviteInfo");
        peer.send(114, PokerProtobuf.acceptOfflineFriendRequestInfo, PokerProtobuf.AcceptOfflineFriendRequestInfo.newBuilder()
            .setOfflineFriendRequestCode(Uri.parse(appLinks.getAcceptFriendUrl()).getQueryParameter("inviteCode")).build());
        // The peer's friend list must now hold exactly the app's user id.
        assertEquals(Collections.singletonList(PokerApp.getController().getUserId()), peer.friendIds());
        peer.send(36);
        // The peer also waits for 37 after each of its own join requests below.
        peer.await(37);

        // the home friends button: the friend, online at a table
        FriendListDialog friends = scene().getFriendListDialog();
        ButtonSprite friendsButton = field(scene().getHomeLayer(), "friendsButton");
        onUpdateThread(() -> friendsButton.getOnClick().run());
        // Rows are looked up by the friend's id cast to int; the wait ends once that row's friend
        // id matches the peer.
        assertTrue("the friend's row", waitOnUpdateThread(() -> friends.getFriendListItem((int) peer.userId()).getFriendId() == peer.userId(), 10000));
        FriendListItem row = friends.getFriendListItem((int) peer.userId());
        assertEquals(device.getActivity().getString(R.string.friend_list_online_playing_label),
            ((BitmapableText) field(row, "onlineOfflineText")).getText());
        // The join button shows because the friend is at a table.
        assertTrue(row.getJoinTableButton().isVisible());

        // the more button opens the friend's profile, with its remove button
        ProfileDialog profile = scene().getProfileDialog();
        onUpdateThread(() -> ((ButtonSprite) field(row, "moreButton")).getOnClick().run());
        ButtonSprite remove = field(profile, "removeFriendButton");
        // Both checks are needed: the dialog may already be visible before it holds this friend's
        // profile.
        assertTrue("the friend's profile", device.runUntil(() -> remove.isVisible() && profile.getFriendId() == peer.userId(), 10000));
        onUpdateThread(() -> profile.hide(profile.getParentLayer()));

        // join the friend's table from the list
        onUpdateThread(() -> row.getJoinTableButton().getOnClick().run());
        assertTrue("the friend's table", waitForScreen("TABLE", 10000));
        // The logged request proves the join went out by friend id, not by table.
        assertTrue(waitForLog("PokerController", "request: JoinRequest { friendId: " + peer.userId() + " }", 1000));

        // the friend leaves; invited back to the app's table, the friend gets the invite and joins with it
        peer.send(81);
        ButtonSprite inviteButton = field(scene().getTableLayer(), "inviteFriendButton");
        onUpdateThread(() -> inviteButton.getOnClick().run());
        // inviteButton returns null until the peer's row is shown with its invite button visible.
        assertTrue("the invite list's row", device.runUntil(() -> inviteButton(friends, peer.userId()) != null, 10000));
        onUpdateThread(() -> inviteButton(friends, peer.userId()).getOnClick().run());
        // The peer can join the app's table only with the invite code carried in this
        // notification.
        PokerProtobuf.TableInviteNotification invite = peer.await(117).getExtension(PokerProtobuf.tableInviteNotification);
        peer.send(89, PokerProtobuf.joinRequest, PokerProtobuf.JoinRequest.newBuilder().setInviteCode(invite.getInviteCode()).build());
        peer.await(37);
        // The peer takes seat 2 with 2000 chips, which the next wait looks for in the table
        // layer's last TableInfo.
        peer.send(39, PokerProtobuf.sitRequest, PokerProtobuf.SitRequest.newBuilder().setSeatIdx(2).setBuyInAmount(2000).build());
        assertTrue("the friend sits at the app's table", device.runUntil(
            () -> ((PokerProtobuf.TableInfo) field(scene().getTableLayer(), "lastTableInfo")).getSeats(2).hasPlayerInfo(), 10000));

        // the friend, at a private table, invites the app: the invite dialog's accept joins that table
        peer.send(81);
        // A private table for up to 9 players with a big blind of 10, which the peer then invites
        // the app to.
        peer.send(89, PokerProtobuf.joinRequest, PokerProtobuf.JoinRequest.newBuilder().setCreatePrivateTable(true).setMaxPlayers(9)
            .setBlindsAndBuyInRange(PokerProtobuf.BlindsAndBuyInRange.newBuilder().setBigBlind(10)).build());
        peer.await(37);
        peer.send(113, PokerProtobuf.inviteFriendToPlayRequest,
            PokerProtobuf.InviteFriendToPlayRequest.newBuilder().setFriendId(PokerApp.getController().getUserId()).build());
        FriendRequestDialog inviteDialog = scene().getFriendRequestDialog();
        String inviteTitle = device.getActivity().getString(R.string.friend_table_join_request_title);
        // Waits until the dialog is shown and carries the table-join-request title.
        assertTrue("the table invite", device.runUntil(() -> inviteDialog.getParentLayer() != null
            && inviteTitle.equals(inviteDialog.getTitleText().getText()), 10000));
        onUpdateThread(() -> inviteDialog.getConfirmButton().getOnClick().run());
        // The invite code is not known to the test, so only the start of the logged success is
        // matched.
        assertTrue(waitForLog("PokerController", "<- Event { type: EVENT_JOIN_SUCCESS, appType: APP_POKER, joinResponse: JoinResponse { request: JoinRequest { inviteCode: ", 10000));

        // remove the friend from the profile
        onUpdateThread(() -> friends.showProfileDialogFor(peer.userId()));
        assertTrue("the friend's profile again", device.runUntil(() -> remove.isVisible(), 10000));
        onUpdateThread(() -> remove.getOnClick().run());
        assertTrue(waitForLog("PokerController", "<- Event { type: EVENT_REMOVE_FRIEND_SUCCESS", 5000));
        // After the removal the peer's friend list is empty.
        assertEquals(Collections.emptyList(), peer.friendIds());
    }

    /** The invite button of the friend's row in the invite list, once shown. */
    private static ButtonSprite inviteButton(FriendListDialog friends, long friendId) {
        // Returns the first shown row that belongs to the friend and has its invite button
        // visible.
        for (FriendListItem row : (FriendListItem[]) field(friends, "viewableItems")) {
            ButtonSprite button = field(row, "inviteFriendButton");
            if (row.getFriendId() == friendId && button.isVisible()) {
                return button;
            }
        }
        return null;
    }
}
