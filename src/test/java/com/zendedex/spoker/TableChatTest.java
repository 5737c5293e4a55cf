/*
 * Seats the app and a second player at one table and checks chat in both directions. The other
 * player's lines must appear in seat 0's bubble. The app's typed and canned lines must reach the
 * other player carrying the app's player id. After the other player is muted from their profile,
 * the bubble must keep its previous line. Private fields of the table and dialogs are read by
 * reflection.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;

/** Job 3: text chat between the app and a second player at its table, free and canned, and muting that player. */
public class TableChatTest extends TableTestBase {
    @Override
    protected String[] serverSettings() {
        // Turns the server's robot off, so the only other player is the one the test seats itself.
        return new String[] { "httpPort=0", "tcpPort=0", "robot=false" };
    }

    @Test
    public void textAndCannedChatReachTheOtherPlayerUntilMuted() throws Exception {
        playNow();
        TableLayer table = table();
        sit(4, 2000);
        TablePlayer other = seatOtherPlayer();
        Object[] seats = field(table, "seats");
        // The other player's bubble is read from seat 0, the seat seatOtherPlayer is expected to
        // fill; the app sits at seat 4.
        BitmapableText otherBubble = field(field(seats[0], "sprite"), "chatText");

        // the other player's free text and canned line show in their seat's bubble
        other.chat(PokerProtobuf.ChatMessage.newBuilder().setChatText("Hello app"));
        assertTrue("free text shown", device.runUntil(() -> "Hello app".equals(otherBubble.getText()), 5000));
        other.chat(PokerProtobuf.ChatMessage.newBuilder().setChatMsg(EventProtobuf.I18NMessage.newBuilder()
            .setMessageType(PokerProtobuf.PokerMessageType.MESSAGE_CHAT_NICE_HAND_VALUE)));
        // A canned line arrives as a message type and is shown as the matching string resource, so
        // the bubble is compared with that string.
        String niceHand = device.getActivity().getString(R.string.MESSAGE_CHAT_NICE_HAND);
        assertTrue("canned line shown", device.runUntil(() -> niceHand.equals(otherBubble.getText()), 5000));

        // the app's typed text and canned line reach the other player, from my seat
        long me = field(table, "myPlayerId");
        ChatDialog chat = field(table, "chatDialog");
        onUpdateThread(() -> ((ButtonSprite) field(table, "chatButton")).getOnClick().run());
        // The edit field exists only once the dialog has been shown, so it is waited for before
        // text is set.
        assertTrue("chat field shown", device.runUntil(() -> field(chat, "editText") != null, 5000));
        ((EditText) field(chat, "editText")).setText("Hi there");
        onUpdateThread(() -> ((ButtonSprite) field(chat, "sendButton")).getOnClick().run());
        // Only type 116 events whose chat message carries the app's player id are accepted, which
        // skips any lines from anyone else.
        PokerProtobuf.ChatMessage text = other.await(e -> e.getType() == 116
            && e.getExtension(PokerProtobuf.chatMessage).getPlayerId() == me).getExtension(PokerProtobuf.chatMessage);
        assertEquals("Hi there", text.getChatText());
        onUpdateThread(() -> chat.show(table));
        onUpdateThread(() -> ((ButtonSprite[]) field(chat, "cannedChatButtons"))[1].getOnClick().run());
        PokerProtobuf.ChatMessage canned = other.await(e -> e.getType() == 116
            && e.getExtension(PokerProtobuf.chatMessage).getPlayerId() == me).getExtension(PokerProtobuf.chatMessage);
        assertEquals(PokerProtobuf.PokerMessageType.MESSAGE_CHAT_NICE_HAND_VALUE, canned.getChatMsg().getMessageType());

        // muted from their profile, the other player's next line reaches the app but not the bubble
        onUpdateThread(() -> call(table, "onSeatClick", 0));
        ProfileDialog profile = scene().getProfileDialog();
        assertNotNull("profile shown", profile.getParentLayer());
        onUpdateThread(() -> ((ButtonSprite) field(profile, "chatUnmutedButton")).getOnClick().run());
        other.chat(PokerProtobuf.ChatMessage.newBuilder().setChatText("Muted line"));
        assertTrue(waitForLog("PokerController", "chatText: Muted line", 5000));
        // The log shows the muted line reached the controller. Running half a second more gives
        // the bubble time to change, yet it must still show the earlier canned line.
        device.runFor(500);
        assertEquals(niceHand, otherBubble.getText());
    }
}
