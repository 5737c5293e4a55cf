package com.zendedex.spoker;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ExtensionRegistryLite;
import com.zendedex.mp.client.MPListener;
import com.zendedex.mp.client.SyriousMPClient;
import com.zendedex.mp.common.EncodingUtils;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The second player at the app's table: the project's own client, driven by the test. */
final class TablePlayer implements MPListener {
    final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    private final CountDownLatch connected = new CountDownLatch(1);
    final SyriousMPClient mp;
    long playerId;

    TablePlayer(int tcpPort) throws Exception {
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        PokerProtobuf.registerAllExtensions(registry);
        mp = new SyriousMPClient(0, this, registry, new SyriousMPClient.Server("127.0.0.1", tcpPort));
        mp.connect();
        assertTrue("session bound", connected.await(10, TimeUnit.SECONDS));
        String deviceUID = UUID.randomUUID().toString();
        mp.send(EventUtils.buildEvent(30, 1000, PokerProtobuf.loginRequest, PokerProtobuf.LoginRequest.newBuilder()
            .setDeviceUID(deviceUID).setAuthAcctType("com.zendedex.spoker.guest")
            .setAuthToken(EncodingUtils.encodeDeviceUUIDToToken("0123456789abcdef".repeat(3), deviceUID))
            .setLocaleTag(PokerProtobuf.LocaleTag.newBuilder().setLanguageCode("en"))));
        await(e -> e.getType() == 31);
    }

    /** Plays now (the app's table, the fullest that fits) and sits at the seat. */
    void playNowAndSit(int seatIdx, long buyIn) throws InterruptedException {
        playNow();
        sit(seatIdx, buyIn);
    }

    void playNow() throws InterruptedException {
        mp.send(EventUtils.buildEvent(36, 1000));
        await(e -> e.getType() == 37);
        mp.send(EventUtils.buildEvent(80, 1000));
        playerId = await(e -> e.getType() == 85).getExtension(PokerProtobuf.playerInfo).getPlayerId();
    }

    void sit(int seatIdx, long buyIn) {
        mp.send(EventUtils.buildEvent(39, 1000, PokerProtobuf.sitRequest,
            PokerProtobuf.SitRequest.newBuilder().setSeatIdx(seatIdx).setBuyInAmount(buyIn)));
    }

    void chat(PokerProtobuf.ChatMessage.Builder chat) {
        mp.send(EventUtils.buildEvent(115, 1000, PokerProtobuf.chatMessage, chat));
    }

    /** The first event that matches, within ten seconds; those before it are dropped. */
    Event await(Predicate<Event> wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        Event e;
        while ((e = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (wanted.test(e)) {
                return e;
            }
        }
        fail("no such event");
        return null;
    }

    @Override public void onConnect() { connected.countDown(); }
    @Override public void onDisconnect() { }
    @Override public void onEvent(Event event) { events.add(event); }
    @Override public void onError(Exception e) { }
}
