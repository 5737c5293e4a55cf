package com.zendedex.spoker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.standin.start.AppTestBase;

import java.util.List;

/**
 * The app against the stand-in server, with a second player beside it: only one app runs in a Robolectric JVM, so
 * the other player is the project's own client, logged in as a guest and driven by the test.
 */
public abstract class TwoPlayersTestBase extends AppTestBase {
    @Override
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "robot=false", "tableDelayMillis=200" };
    }

    /** The second player, waiting while the app runs on; events it does not wait for are kept. */
    protected final class Peer extends TablePlayer {
        Peer() throws Exception {
            super(server.getTcpPort());
        }

        /** The next event of the type, while the app runs on. */
        @Override
        Event await(int type) {
            Event[] found = new Event[1];
            device.runUntil(() -> {
                for (Event e : events) {
                    if (e.getType() == type) {
                        found[0] = e;
                        events.remove(e);
                        return true;
                    }
                }
                return false;
            }, 15000);
            assertNotNull("peer got event " + type, found[0]);
            return found[0];
        }

        /** The friend ids the server holds for this player. */
        List<Long> friendIds() {
            send(100);
            return await(101).getExtension(PokerProtobuf.friendIdsInfo).getFriendIdsList();
        }

        long userId() {
            return login.getUserId();
        }
    }

    /** The app and the peer seated at one table (play now, then a sit as the buy-in dialog sends it). */
    protected void seatBoth(Peer peer) {
        peer.send(36);
        peer.await(37);
        peer.send(39, PokerProtobuf.sitRequest, PokerProtobuf.SitRequest.newBuilder().setSeatIdx(0).setBuyInAmount(2000).build());
        PokerApp.getController().playNow();
        assertTrue("table screen", waitForScreen("TABLE", 15000));
        PokerApp.getController().sitIn(4, 2000);
        assertTrue("seated", device.runUntil(() -> (long) field(scene().getTableLayer(), "myPlayerId") != -1, 10000));
    }
}
