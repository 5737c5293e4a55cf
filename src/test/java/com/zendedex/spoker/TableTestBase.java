package com.zendedex.spoker;

import static org.junit.Assert.assertTrue;

import com.zendedex.standin.start.AppTestBase;

/** The app at a table: the table layer's state is read through its fields, its handlers run on the update thread. */
public abstract class TableTestBase extends AppTestBase {

    protected TableLayer table() {
        return scene().getTableLayer();
    }

    /** The player id at the app's seat, or -1. */
    protected long seatedAt(int seatIdx) {
        com.zendedex.poker.common.PokerProtobuf.TableInfo info = field(table(), "lastTableInfo");
        return info == null || !info.getSeats(seatIdx).hasPlayerInfo() ? -1 : info.getSeats(seatIdx).getPlayerInfo().getPlayerId();
    }

    /** Sits the app at the seat and waits until its table shows me there; returns my player id. */
    protected long sit(int seatIdx, long buyIn) {
        assertTrue("table info", device.runUntil(() -> field(table(), "lastTableInfo") != null, 10000));
        onUpdateThread(() -> PokerApp.getController().sitIn(seatIdx, buyIn));
        long me = field(table(), "myPlayerId");
        assertTrue("seated", device.runUntil(() -> seatedAt(seatIdx) == me, 10000));
        return me;
    }

    /** A second player (a plain client) takes play now to the app's table and sits at seat 0. */
    protected TablePlayer seatOtherPlayer() throws Exception {
        TablePlayer other = new TablePlayer(server.getTcpPort());
        other.playNowAndSit(0, 2000);
        assertTrue("the other player seated", device.runUntil(() -> seatedAt(0) == other.playerId, 10000));
        return other;
    }

    /** Logs in as a guest and takes play now to a table. */
    protected void playNow() {
        startAndPlayAsGuest();
        onUpdateThread(() -> PokerApp.getController().playNow());
        assertTrue("table screen", waitForScreen("TABLE", 20000));
    }
}
