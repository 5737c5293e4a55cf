package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.pokereval.Deck;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerProtobuf.PlayerAction;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 6: Sit and Go tables filled with the stand-in's robots; the blinds rise each level, and the app, checking
 * or calling at first and then going all in, gets its placing: busted out in one tournament, the trophy in
 * another (the decks are seeded, so each ends the same way every run).
 */
public class TableSitAndGoTest extends TableTestBase {
    @Override
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "tableDelayMillis=100", "robotDelayMillis=20",
            "blindLevelMillis=300" };
    }

    @Test
    public void blindsRiseTheBustedGetTheirPlaceAndTheWinnerTheTrophy() {
        startAndPlayAsGuest();
        TableLayer table = table();
        // a hand checked or called, then all in: busted out, in fifth place
        String[] statusLines = tournament(1, 1);
        ConfirmDialog placing = scene().getConfirmDialog();
        assertEquals(text(R.string.tournament_busted_out_title), placing.getTitleText().getText());
        assertFalse("no trophy", trophyShown(placing));
        assertTrue(waitForLog("PokerController", "tournamentPlacing: TournamentPlacing { place: 5, winnings: 0 }", 1000));
        assertTrue("the status line before and after the blinds rose: " + statusLines[0],
            statusLines[0].startsWith("Blinds 10/20 Blinds 20/40"));
        onUpdateThread(() -> placing.getConfirmButton().getOnClick().run());
        onUpdateThread(() -> table.leaveTable());
        assertTrue("home", device.runUntil(() -> scene().isEventHandlingLayer(scene().getHomeLayer()), 5000));

        // all in from the first hand: everyone calls and the app's hand beats them all
        tournament(10, 0);
        assertEquals(text(R.string.tournament_in_the_money_title), placing.getTitleText().getText());
        assertTrue("trophy", trophyShown(placing));
        assertTrue(waitForLog("PokerController", "tournamentPlacing: TournamentPlacing { place: 1, winnings: 2250 }", 1000));
    }

    private String text(int id) {
        return device.getActivity().getString(id);
    }

    private static boolean trophyShown(ConfirmDialog dialog) {
        return ((Layer) field(dialog, "dialogContainer")).getRenderables().contains(field(dialog, "trophyGraphic"));
    }

    /**
     * Joins a Sit and Go with the seeded deck and plays until the app's placing shows: it checks or calls the first
     * hands, then goes all in. Returns the blinds the status line showed, in order.
     */
    private String[] tournament(long seed, int passiveHands) {
        Deck.setRandomSeed(seed);
        TableLayer table = table();
        long hands = handsStarted();
        onUpdateThread(() -> PokerApp.getController().joinTournamentTable(PokerProtobuf.TournamentJoinRequest.newBuilder()
            .setTournamentParams(PokerProtobuf.TournamentParameters.newBuilder().setBuyIn(500)).build()));
        assertTrue("a new Sit and Go table", device.runUntil(() -> scene().isEventHandlingLayer(table)
            && field(table, "lastTableInfo") != null && !((PokerProtobuf.TableInfo) field(table, "lastTableInfo"))
            .getSitAndGoInfo().getIsTourneyStarted(), 10000));
        sit(4, 500);
        ConfirmDialog placing = scene().getConfirmDialog();
        Object[] handled = { null };
        String[] blinds = { "" };
        assertTrue("placing shown", device.runUntil(() -> {
            PokerProtobuf.TurnInfo turn = field(table, "lastTurnInfo");
            if (turn != null && turn != handled[0] && ((ButtonSprite) field(table, "foldButton")).isEnabled()) {
                handled[0] = turn;
                String button = handsStarted() - hands > passiveHands ? "allInButton"
                    : turn.getPossibleActionsList().contains(PlayerAction.Check) ? "checkButton" : "callButton";
                onUpdateThread(() -> ((ButtonSprite) field(table, button)).getOnClick().run());
            }
            String status = ((BitmapableText) field(table, "tableStatusText")).getText().replaceFirst(",.*", "");
            if (status.startsWith("Blinds") && !blinds[0].endsWith(status)) blinds[0] = (blinds[0] + " " + status).trim();
            return readOnUpdateThread(() -> placing.getParentLayer() == table);
        }, 60000));
        return blinds;
    }

    private static long handsStarted() {
        return ShadowLog.getLogsForTag("PokerController").stream().filter(l -> l.msg.startsWith("<- Event { type: EVENT_HAND_STARTED")).count();
    }
}
