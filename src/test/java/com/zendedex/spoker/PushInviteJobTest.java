/*
 * Builds a real table invite between two peers, then hands it to the app's messaging service as a
 * push while no game activity runs. It checks that exactly one notification names the inviter and
 * that replaying its tap logs in and reaches the table screen. The peer steps run strictly in
 * order: friendship, then the host's private table, then the invite, each awaited before the next
 * is sent.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PushInviteJobTest extends TwoPlayersTestBase {
    @Test
    public void aTableInvitePushedWhileTheGameIsNotActiveIsNotifiedAndItsTapJoinsTheTableAfterLogin() throws Exception {
        // a real invite: one player at a private table invites a friend
        Peer host = new Peer();
        Peer friend = new Peer();
        // The friend accepts using the code read from the host's accept-friend URL query, so no
        // link needs to be opened.
        String hostCode = Uri.parse(host.login.getOfflineFriendInviteInfo().getAcceptFriendUrl()).getQueryParameter("inviteCode");
        friend.send(114, PokerProtobuf.acceptOfflineFriendRequestInfo,
            PokerProtobuf.AcceptOfflineFriendRequestInfo.newBuilder().setOfflineFriendRequestCode(hostCode).build());
        // Waiting for the host's event makes sure the friendship step is done before the host
        // joins a table and invites.
        host.await(94);
        host.send(89, PokerProtobuf.joinRequest, PokerProtobuf.JoinRequest.newBuilder().setCreatePrivateTable(true).setMaxPlayers(9)
            .setBlindsAndBuyInRange(PokerProtobuf.BlindsAndBuyInRange.newBuilder().setBigBlind(10)).build());
        host.await(37);
        host.send(113, PokerProtobuf.inviteFriendToPlayRequest,
            PokerProtobuf.InviteFriendToPlayRequest.newBuilder().setFriendId(friend.userId()).build());
        PokerProtobuf.TableInviteNotification invite = friend.await(117).getExtension(PokerProtobuf.tableInviteNotification);

        // the messaging stand-in hands it to the app's service while no game is on screen
        Intent message = new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("notificationId", "1")
            .putExtra("nickName", invite.getNickName()).putExtra("inviteCode", invite.getInviteCode()).putExtra("collapse_key", "invite");
        // The intent carries the invite's nickname and code as extras under the messaging event
        // action. create followed by startCommand runs the service the way a delivered message
        // would.
        Robolectric.buildService(PokerFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).contains(invite.getNickName()));

        // its tap opens the game, which uses the code after login and joins the host's table
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The notification's content intent is unwrapped into the intent it would launch, so
        // starting it replays the tap.
        startAndPlayAsGuest(tap);
        // The join request logged after login must carry exactly the code from the notified
        // invite.
        assertTrue(waitForLog("PokerController", "request: JoinRequest { inviteCode: " + invite.getInviteCode() + " }", 10000));
        assertTrue("the host's table", waitForScreen("TABLE", 10000));
    }
}
