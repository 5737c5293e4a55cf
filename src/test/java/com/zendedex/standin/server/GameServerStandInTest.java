package com.zendedex.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ExtensionRegistryLite;
import com.zendedex.mp.client.MPListener;
import com.zendedex.mp.client.SyriousMPClient;
import com.zendedex.mp.common.EncodingUtils;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.After;
import org.junit.Test;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GameServerStandInTest {
    private static final String APP_SIGNATURE = "3082030d308201f5a00302010202044f2b1c9e300d06092a864886f70d01010b0500";

    private GameServerStandIn server;

    private void startServer(String... settings) throws Exception {
        String[] args = new String[settings.length + 2];
        args[0] = "httpPort=0";
        args[1] = "tcpPort=0";
        System.arraycopy(settings, 0, args, 2, settings.length);
        server = new GameServerStandIn(GameServerStandIn.Options.from(args));
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The app's own client, as PokerController drives it. */
    private final class Client implements MPListener {
        final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
        final CountDownLatch connected = new CountDownLatch(1);
        final SyriousMPClient mp;
        final String deviceUID = UUID.randomUUID().toString();

        Client() throws Exception {
            ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
            PokerProtobuf.registerAllExtensions(registry);
            mp = new SyriousMPClient(0, this, registry, new SyriousMPClient.Server("127.0.0.1", server.getTcpPort()));
            mp.connect();
            assertTrue("session bound", connected.await(10, TimeUnit.SECONDS));
        }

        Event loginAsGuest() throws Exception {
            mp.send(EventUtils.buildEvent(30, 1000, PokerProtobuf.loginRequest, PokerProtobuf.LoginRequest.newBuilder()
                    .setDeviceUID(deviceUID).setAuthAcctType("com.zendedex.spoker.guest")
                    .setAuthToken(EncodingUtils.encodeDeviceUUIDToToken(APP_SIGNATURE, deviceUID))
                    .setLocaleTag(PokerProtobuf.LocaleTag.newBuilder().setLanguageCode("en"))));
            return await(31, 134);
        }

        Event await(int... types) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10_000;
            Event e;
            while ((e = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                for (int type : types) {
                    if (e.getType() == type) {
                        return e;
                    }
                }
            }
            fail("no event of types " + java.util.Arrays.toString(types));
            return null;
        }

        @Override public void onConnect() { connected.countDown(); }
        @Override public void onDisconnect() { }
        @Override public void onEvent(Event event) { events.add(event); }
        @Override public void onError(Exception e) { }
    }

    @Test(timeout = 30_000)
    public void guestLoginAfterBindingASession() throws Exception {
        startServer();
        Client client = new Client();
        assertNotEquals(0, client.mp.getSessionId());

        Event reply = client.loginAsGuest();
        assertEquals(31, reply.getType());
        PokerProtobuf.LoginResponse login = reply.getExtension(PokerProtobuf.loginResponse);
        assertTrue(login.getIsDeviceGuest());
        assertTrue(login.getNewUserCreated());
    }

    @Test(timeout = 60_000)
    public void twoPlayersPlayAHandToAWinnerSettledByTheTable() throws Exception {
        startServer("robot=false", "tableDelayMillis=50");
        Client[] players = { new Client(), new Client() };
        PokerProtobuf.JoinRequest join = PokerProtobuf.JoinRequest.newBuilder()
                .setBlindsAndBuyInRange(GameServerStandIn.BLINDS[1]).setMaxPlayers(2)
                .setTableSpeed(PokerProtobuf.TableSpeed.NORMAL).build();
        for (int i = 0; i < players.length; i++) {
            assertEquals(31, players[i].loginAsGuest().getType());
            players[i].mp.send(EventUtils.buildEvent(89, 1000, PokerProtobuf.joinRequest, join));
            players[i].await(37);
            players[i].mp.send(EventUtils.buildEvent(80, 1000));
            players[i].await(85);
            players[i].mp.send(EventUtils.buildEvent(39, 1000, PokerProtobuf.sitRequest,
                    PokerProtobuf.SitRequest.newBuilder().setSeatIdx(i).setBuyInAmount(400)));
        }

        // Both check or call; the winners are known once the table waits for the next hand.
        long paid = 0;
        boolean winnerSeen = false;
        long deadline = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < deadline) {
            for (Client player : players) {
                Event e = player.events.poll(10, TimeUnit.MILLISECONDS);
                if (e == null) {
                    continue;
                }
                if (e.getType() == 49) {
                    boolean canCheck = e.getExtension(PokerProtobuf.turnInfo).getPossibleActionsList()
                            .contains(PokerProtobuf.PlayerAction.Check);
                    player.mp.send(EventUtils.buildEvent(canCheck ? 42 : 43, 1000));
                } else if (e.getType() == 63 && player == players[0]) {
                    winnerSeen = true;
                    PokerProtobuf.WinnerInfo winner = e.getExtension(PokerProtobuf.winnerInfo);
                    assertEquals(5, winner.getHand().getCardsCount());
                    paid += winner.getAmount();
                } else if (e.getType() == 47 && player == players[0] && winnerSeen && e.getExtension(PokerProtobuf.tableInfo)
                        .getTableState() == PokerProtobuf.TableState.WaitingForHandStart) {
                    PokerProtobuf.TableInfo table = e.getExtension(PokerProtobuf.tableInfo);
                    assertEquals("both blinds, called and checked down", 40, paid);
                    assertEquals(800, table.getSeats(0).getStack() + table.getSeats(1).getStack());
                    return;
                }
            }
        }
        fail("no settled winner");
    }
}
