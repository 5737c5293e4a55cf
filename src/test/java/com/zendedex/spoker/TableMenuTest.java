/*
 * Seats the app and a second player at a table and walks the table menu through select, which
 * opens the menu and clicks an item by its index among the menu layer's buttons. After each item
 * the result is checked and any opened dialog is hidden before the next. Then the second player is
 * added as a friend from seat 0's profile and accepts using the token from the request event.
 * Finally the invite-friend button must open the friend list in invite mode with that one friend
 * loaded.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Job 5: the table menu's items (resume, hand ranks, settings, mute, get chips), adding the player beside me as a
 * friend from their profile, and the invite-friend button's friend list.
 */
public class TableMenuTest extends TableTestBase {
    @Override
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "robot=false" };
    }

    @Test
    public void menuItemsFriendRequestAndInviteList() throws Exception {
        playNow();
        TableLayer table = table();
        sit(4, 2000);
        TablePlayer other = seatOtherPlayer();

        TableMenu menu = field(table, "tableMenu");
        // Index 0 resumes, which must leave the menu detached without opening anything.
        select(table, menu, 0); // resume
        assertNull("resumed", menu.getParentLayer());
        select(table, menu, 2);
        assertSame("hand ranks", table, scene().getHandRanksPopUp().getParentLayer());
        onUpdateThread(() -> scene().getHandRanksPopUp().hide());
        select(table, menu, 3);
        assertSame("settings", table, scene().getSettingsDialog().getParentLayer());
        onUpdateThread(() -> scene().getSettingsDialog().hide());
        select(table, menu, 4);
        // Item 4 toggles sound, so after one click sound must be off.
        assertFalse("muted", PokerApp.getSettings().isSoundEnabled());
        // The menu is reopened only to read item 4's label, which must now offer unmuting; it is
        // then hidden without a click.
        onUpdateThread(() -> ((ButtonSprite) field(table, "menuButton")).getOnClick().run());
        assertEquals("the item now unmutes", device.getActivity().getString(R.string.table_menu_unmute_sound),
            ((com.valvirel.android.kage.atlas.BitmapableText) field(((Object[]) field(menu, "items"))[4], "itemText")).getText());
        onUpdateThread(menu::hide);
        select(table, menu, 5);
        assertSame("get chips", table, scene().getGetChipsDialog().getParentLayer());
        // Opening get chips also asks the server for SKU details, seen as the response event in
        // the log.
        assertTrue("chip offers asked", waitForLog("PokerController", "<- Event { type: EVENT_SKU_DETAILS_RESPONSE", 5000));
        onUpdateThread(() -> scene().getGetChipsDialog().hide());

        // the other player's profile offers add friend; the request reaches them and they accept
        onUpdateThread(() -> call(table, "onSeatClick", 0));
        ProfileDialog profile = scene().getProfileDialog();
        ButtonSprite addFriend = field(profile, "addFriendButton");
        // Visibility is polled for up to five seconds before the button is clicked.
        assertTrue("add friend offered", device.runUntil(addFriend::isVisible, 5000));
        onUpdateThread(() -> addFriend.getOnClick().run());
        // The second player reads the token from the request event and sends it back in an accept
        // event.
        String token = other.await(e -> e.getType() == 93).getExtension(PokerProtobuf.friendRequestInfo).getFriendRequestToken();
        other.mp.send(EventUtils.buildEvent(96, 1000, PokerProtobuf.acceptRejectFriendRequest,
            PokerProtobuf.AcceptRejectFriendRequest.newBuilder().setFriendRequestToken(token)));

        // the invite button lists that friend for an invite
        onUpdateThread(() -> ((ButtonSprite) field(table, "inviteFriendButton")).getOnClick().run());
        FriendListDialog friends = scene().getFriendListDialog();
        assertEquals("FriendInvite", String.valueOf((Object) field(friends, "mode")));
        // The list is ready when it holds exactly one entry whose profile has been filled in.
        assertTrue("the friend listed", device.runUntil(() -> {
            List<?> listed = field(friends, "friendProfiles");
            return listed.size() == 1 && field(listed.get(0), "profile") != null;
        }, 5000));
    }

    /** Opens the menu with its button and clicks the item's button. */
    private void select(TableLayer table, TableMenu menu, int item) {
        onUpdateThread(() -> ((ButtonSprite) field(table, "menuButton")).getOnClick().run());
        // A menu that failed to open stops the test here, before any button is clicked.
        assertSame(table, menu.getParentLayer());
        Layer items = (Layer) ((Sprite) field(menu, "menuSprite")).getRenderable();
        // Non-button renderables in the menu layer are skipped, so item indexes count buttons
        // only.
        List<ButtonSprite> buttons = items.getRenderables().stream().filter(r -> r instanceof ButtonSprite)
            .map(r -> (ButtonSprite) r).collect(Collectors.toList());
        onUpdateThread(() -> buttons.get(item).getOnClick().run());
    }
}
