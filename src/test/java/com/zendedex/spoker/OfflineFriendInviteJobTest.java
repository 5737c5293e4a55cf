/*
 * Drives the offline friend-invite path with a second logged-in peer. The peer's accept-friend
 * link is opened through UrlLaunchActivity, the app logs in as a guest, and the peer receives the
 * accepted request and gains the app as a friend. Then the friend list's add-friend button must
 * share text holding a link of the same form, but not the peer's link.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class OfflineFriendInviteJobTest extends TwoPlayersTestBase {
    @Test
    public void theInviteLinkOpenedBeforeLoginAcceptsTheRequestAndTheAddFriendButtonSharesTheServersLinks() throws Exception {
        Peer peer = new Peer();
        String link = peer.login.getOfflineFriendInviteInfo().getAcceptFriendUrl();
        String prefix = "http://games.example/poker/invite/new_friend/?inviteCode=";
        // The link is passed as the assertion message so a failure shows the actual URL.
        assertTrue(link, link.startsWith(prefix));

        // the link opens the app: UrlLaunchActivity hands the code to GameActivity, which sends it after login
        Activity launcher = Robolectric.buildActivity(UrlLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        // The launcher only forwards: the next activity it started must be GameActivity, and that
        // same intent is used to start the game here.
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        startAndPlayAsGuest(game);
        // Blocks until the peer gets an event of type 94 and reads its friend request info; the
        // nickname starts with Guest because the app logged in as a guest.
        PokerProtobuf.FriendRequestInfo accepted = peer.await(94).getExtension(PokerProtobuf.friendRequestInfo);
        assertTrue(accepted.getNickName().startsWith("Guest"));
        // The peer's friend ids must be exactly one entry, the app's user id.
        assertEquals(Collections.singletonList(PokerApp.getController().getUserId()), peer.friendIds());

        // the friend list's add-friend button shares the app's own links
        FriendListDialog friends = scene().getFriendListDialog();
        onUpdateThread(() -> friends.show(scene().getHomeLayer()));
        onUpdateThread(() -> friends.getAddFriendButton().getOnClick().run());
        Intent chooser = shadowOf(device.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(prefix));
        // The shared text must carry the app's own invite link, so the peer's link must not appear
        // in it.
        assertFalse("not the peer's link", text.contains(link));
    }
}
