/*
 * Checks that ProtobufFormatter prints a poker winner event as nested readable text. The
 * registered handlers turn the type and app type numbers into names, and the registered poker
 * extension prints as a named field.
 */
package com.zendedex.mp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerUtils;

import java.util.Arrays;

import org.junit.Test;

public class ProtobufFormatterTest {

    @Test
    public void formatsEventWithTypeNamesAndExtension() {
        ProtobufFormatter formatter = new ProtobufFormatter()
                .registerExtensions(PokerProtobuf.class)
                .registerFormatHandler(Event.class, "type", PokerUtils.EVENT_TYPE_FORMAT_HANDLER)
                .registerFormatHandler(Event.class, "appType", PokerUtils.APP_TYPE_FORMAT_HANDLER);
        // buildEvent takes the type, the app type, the extension and its value; the handlers print
        // 63 as EVENT_WINNER and 1000 as APP_POKER.
        Event event = EventUtils.buildEvent(63, 1000, PokerProtobuf.winnerInfo, PokerProtobuf.WinnerInfo.newBuilder()
                .setPlayerInfo(PokerProtobuf.PlayerInfo.newBuilder().setPlayerId(7))
                .setAmount(800)
                .setHand(PokerProtobuf.CardsInfo.newBuilder().addAllCards(Arrays.asList("Ah", "Ad"))));

        String text = formatter.format(event);
        assertTrue(text, text.startsWith("Event { type: EVENT_WINNER, appType: APP_POKER, winnerInfo: WinnerInfo { "));
        assertTrue(text, text.contains("playerInfo: PlayerInfo { playerId: 7 }"));
        assertTrue(text, text.contains("amount: 800"));
        assertTrue(text, text.contains("hand: CardsInfo { cards: [Ah, Ad] }"));
        // Unset fields are left out; common types below 30 print by name.
        assertTrue(text, !text.contains("potIdx"));
        // With no app type and no extension set, only the type prints, so the whole output can be
        // matched exactly.
        assertEquals("Event { type: PING }", formatter.format(EventUtils.buildEvent(5)));
    }
}
