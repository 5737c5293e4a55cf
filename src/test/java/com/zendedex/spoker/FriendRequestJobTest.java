/*
 * Drives one friend-request exchange between the app, playing as a guest, and a second client
 * seated at the same table. The app first sends a request from the peer's profile. The peer then
 * sends two requests back: the app rejects the first, which leaves the peer's friend list empty,
 * and confirms the second, after which each side lists the other. The same dialog object is then
 * reused to check that a request without avatar info falls back to the stub avatar.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;

import java.util.Collections;

public class FriendRequestJobTest extends TwoPlayersTestBase {
    @Test
    public void aRequestFromAProfileAtATableIsRejectedThenAcceptedAndBothListsShowIt() throws Exception {
        startAndPlayAsGuest();
        Peer peer = new Peer();
        seatBoth(peer);
        TableLayer table = scene().getTableLayer();
        long appPlayerId = field(table, "myPlayerId");
        PokerProtobuf.TableInfo info = field(table, "lastTableInfo");
        assertTrue("the peer in seat 0", info.getSeats(0).hasPlayerInfo());

        // the app asks from the peer's profile: a tap on the seat, then the profile's add-friend button
        Runnable seatClick = field(field(((Object[]) field(table, "seats"))[0], "sprite"), "onClick");
        onUpdateThread(seatClick);
        ProfileDialog profile = scene().getProfileDialog();
        ButtonSprite addFriend = field(profile, "addFriendButton");
        assertTrue("add-friend button on the peer's profile", device.runUntil(addFriend::isVisible, 10000));
        onUpdateThread(() -> addFriend.getOnClick().run());
        // The request the peer receives carries the app's nickname, and a guest's nickname starts
        // with "Guest".
        PokerProtobuf.FriendRequestInfo asked = peer.await(93).getExtension(PokerProtobuf.friendRequestInfo);
        assertTrue(asked.getNickName().startsWith("Guest"));

        // the peer asks the app: the app's friend-request dialog; reject makes no friends
        FriendRequestDialog dialog = scene().getFriendRequestDialog();
        peer.send(95, PokerProtobuf.makeFriendRequest, PokerProtobuf.MakeFriendRequest.newBuilder().setPlayerId(appPlayerId).build());
        // The dialog counts as shown once it has a parent layer; the same dialog object is awaited
        // again for the second request.
        assertTrue("friend-request dialog", device.runUntil(() -> dialog.getParentLayer() != null, 10000));
        ButtonSprite reject = field(dialog, "rejectButton");
        onUpdateThread(() -> reject.getOnClick().run());
        // A rejection leaves no trace in the peer's friend list, so the controller's log is what
        // proves the reject was sent.
        assertTrue(waitForLog("PokerController", "-> Event { type: EVENT_REJECT_FRIEND_REQUEST", 5000));
        assertEquals(Collections.emptyList(), peer.friendIds());

        // asked again, the app accepts: both are friends
        peer.send(95, PokerProtobuf.makeFriendRequest, PokerProtobuf.MakeFriendRequest.newBuilder().setPlayerId(appPlayerId).build());
        assertTrue("friend-request dialog again", device.runUntil(() -> dialog.getParentLayer() != null, 10000));
        onUpdateThread(() -> dialog.getConfirmButton().getOnClick().run());
        assertNotNull(peer.await(94));
        assertEquals(Collections.singletonList(PokerApp.getController().getUserId()), peer.friendIds());
        // a request without avatar info shows the blank avatar, not the peer's
        TextureAtlasImage avatar = field(dialog, "avatarImage");
        // The avatar must first hold something other than the stub, so that the later assertSame
        // shows the new request reset it rather than a leftover.
        assertNotSame(field(dialog, "stubAvatar"), avatar.getBitmapable());
        onUpdateThread(() -> dialog.showAcceptRejectDialog(table, PokerProtobuf.FriendRequestInfo.newBuilder().setNickName("Ann").build()));
        assertSame(field(dialog, "stubAvatar"), avatar.getBitmapable());
        FriendListDialog friends = scene().getFriendListDialog();
        onUpdateThread(() -> friends.show(table));
        // The friend list item is looked up by the peer's user id cast to int and must report that
        // same id.
        assertTrue("the app's friend list shows the peer", device.runUntil(
            () -> friends.getFriendListItem((int) peer.userId()).getFriendId() == peer.userId(), 10000));
    }
}
