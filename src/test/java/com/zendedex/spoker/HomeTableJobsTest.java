/*
 * Takes a guest from the home screen to a table by each of four routes in turn: Play Now, Find
 * Table, a private table and a Sit & Go. Every route is checked through logged join events, the
 * table screen and the table layer's latest table info. leaveTable returns to home between routes.
 * Find Table's selection carries over into the private-table step, which reuses the same dialog,
 * and a second client joins the private table by the server's invite code.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The home screen's ways to a table, one after another from one start as a guest. */
public class HomeTableJobsTest extends HomeTestBase {
    @Override
    protected String[] serverSettings() {
        // Both ports are 0; the test reads the TCP port actually used back through
        // server.getTcpPort().
        return new String[] { "httpPort=0", "tcpPort=0", "robot=false" };
    }

    @Test
    public void playNowFindTablePrivateTableAndSitAndGoSeatThePlayer() throws Exception {
        startAndPlayAsGuest();
        PokerController controller = PokerApp.getController();

        // 1. Play Now: the first-time help dialog, "maybe later", then a table.
        selectMenu(R.string.menu_play_now);
        assertTrue("help dialog", device.runUntil(() -> ShadowDialog.getLatestDialog() != null
            && ShadowDialog.getLatestDialog().isShowing(), 5000));
        // button2 is Android's id for a dialog's negative button.
        device.click("button2");
        assertTrue("play now sent", waitForEvent("->", "EVENT_PLAY_NOW", 5000));
        // Passing null skips the extra log check, since Play Now asks nothing of the join.
        assertTable(null);
        sitAt(0);
        leaveTable();

        // 2. Find Table: the server's stakes, players and speed; too little bankroll shows get-chips.
        FindTableDialog find = scene().getFindTableDialog();
        // The dialog opens on the last of the six ranges, whose buy-in is more than the guest's
        // bankroll, so get-chips shows instead of confirm.
        PokerApp.getSettings().setFindTableBuyInRangeIdx(5);
        selectMenu(R.string.menu_find_table);
        assertTrue("find table dialog", find.getParentLayer() != null);
        PokerProtobuf.JoinParametersResponse params = controller.getJoinParams();
        assertEquals(6, params.getBlindsAndBuyInRangesCount());
        assertTrue("stakes shown", shows(field(find, "stakeText"), stakes(params.getBlindsAndBuyInRanges(5))));
        assertTrue("bankroll below 20k", ((com.valvirel.android.kage.sprite.Sprite) field(find, "getChipsButton")).isVisible());
        assertFalse(find.getConfirmButton().isVisible());
        onUpdateThread(() -> {
            // Three decrements move the selection from index 5 to 2, the range whose stakes are
            // checked next; with 6 max players and FAST speed the join below yields big blind 50.
            for (int i = 0; i < 3; i++) call(find, "incrementSelectedIdx", -1);
            find.setMaxPlayers(params.getMaxPlayers(1));
            find.setTableSpeed(PokerProtobuf.TableSpeed.FAST);
        });
        assertTrue(shows(field(find, "stakeText"), stakes(params.getBlindsAndBuyInRanges(2))));
        assertTrue(find.getConfirmButton().isVisible());
        onUpdateThread(find.getConfirmButton().getOnClick());
        PokerProtobuf.TableInfo table = assertTable("tableSpeed: FAST");
        assertEquals(50, table.getBigBlind());
        assertEquals(6, table.getMaxPlayers());
        leaveTable();

        // 3. Private table: created with an invite code, which a second player joins by.
        selectMenu(R.string.menu_create_private_table);
        // Creating a private table opens the same find dialog with its selection still at index 2,
        // which is why the friend's join response below reports big blind 50.
        onUpdateThread(find.getConfirmButton().getOnClick());
        assertTrue(assertTable("createPrivateTable: true").getIsPrivateTable());
        List<String> codes = server.getPrivateTableInviteCodes();
        // Only this one private table has been created, so exactly one invite code exists.
        assertEquals(1, codes.size());
        TablePlayer friend = new TablePlayer(server.getTcpPort());
        friend.send(89, PokerProtobuf.joinRequest, PokerProtobuf.JoinRequest.newBuilder().setInviteCode(codes.get(0)).build());
        assertTrue(friend.await(37).getExtension(PokerProtobuf.joinResponse).getBlindsAndBuyInRange().getBigBlind() == 50);
        // The friend sits in seat 3 with a 1000 buy-in, and the app must see that seat filled in
        // its own table info.
        friend.send(39, PokerProtobuf.sitRequest, PokerProtobuf.SitRequest.newBuilder().setSeatIdx(3).setBuyInAmount(1000).build());
        assertTrue("the app sees the friend seated", device.runUntil(() -> tableInfo() != null
            && tableInfo().getSeats(3).hasPlayerInfo(), 10000));
        leaveTable();

        // 4. Sit & Go: the server's buy-ins and prizes, then a tournament table.
        FindTournamentTableDialog sitAndGo = scene().getFindTournamentTableDialog();
        selectMenu(R.string.menu_sit_and_go_tournament);
        PokerProtobuf.TournamentParameters first = controller.getTournamentJoinParams().getTournamentParams(0);
        // Only the first tournament's buy-in and its first prize are checked against the dialog's
        // texts.
        assertTrue("buy-in shown", shows(field(sitAndGo, "buyInText"), ChipUtils.formatChips(first.getBuyIn())));
        assertTrue("prize shown", shows(((Object[]) field(sitAndGo, "prizeText"))[0], ChipUtils.formatChips(first.getPrizeAmounts(0))));
        onUpdateThread(sitAndGo.getConfirmButton().getOnClick());
        assertTrue(waitForEvent("<-", "EVENT_TOURNAMENT_JOIN_SUCCESS", 10000));
        assertTrue("tournament table", device.runUntil(() -> tableInfo() != null && tableInfo().hasSitAndGoInfo(), 10000));
        // The test ends seated at the tournament table, without leaving.
        sitAt(0);
    }

    /** Waits for the join, the table screen and the table the server sends. */
    private PokerProtobuf.TableInfo assertTable(String joined) throws Exception {
        // The optional log line is checked right after the join, with only 1 s, because it belongs
        // to the same exchange.
        assertTrue("joined", waitForEvent("<-", "EVENT_JOIN_SUCCESS", 10000));
        if (joined != null) assertTrue(joined, waitForLog("PokerController", joined, 1000));
        assertTrue("table screen", waitForScreen("TABLE", 10000));
        assertTrue("table info", device.runUntil(() -> tableInfo() != null, 10000));
        return tableInfo();
    }

    /** Sits down as the seat's sit button and the buy-in dialog's confirm do; the server seats the player. */
    private void sitAt(int seatIdx) {
        onUpdateThread(() -> call(scene().getTableLayer(), "onSitClick", seatIdx));
        // The 500 ms run lets the buy-in dialog come up before its confirm is invoked.
        device.runFor(500);
        onUpdateThread(() -> call(scene().getTableLayer(), "confirmBuyInDialog"));
        // Being seated needs both a non-negative myPlayerId and player info in the seat of the
        // latest table info.
        assertTrue("seated", device.runUntil(() -> (long) field(scene().getTableLayer(), "myPlayerId") >= 0
            && tableInfo().getSeats(seatIdx).hasPlayerInfo(), 10000));
    }

    /** Leaves as the back key does, confirming when seated. */
    private void leaveTable() {
        // The log is cleared so that the wait for HOME sees only what this leave produces.
        ShadowLog.clear();
        onUpdateThread(() -> scene().getTableLayer().leaveTable());
        // Only a seated player gets the confirm dialog; in this test that is after Play Now, while
        // the other tables are left without sitting down.
        if (scene().getConfirmDialog().getParentLayer() != null) {
            onUpdateThread(scene().getConfirmDialog().getConfirmButton().getOnClick());
        }
        assertTrue("home again", waitForScreen("HOME", 10000));
    }

    private static String stakes(PokerProtobuf.BlindsAndBuyInRange range) {
        // The stakes text is the small and big blind, each formatted by ChipUtils and joined by a
        // slash.
        return ChipUtils.formatChips(range.getSmallBlind()) + "/" + ChipUtils.formatChips(range.getBigBlind());
    }

    private PokerProtobuf.TableInfo tableInfo() {
        return (PokerProtobuf.TableInfo) field(scene().getTableLayer(), "lastTableInfo");
    }
}
