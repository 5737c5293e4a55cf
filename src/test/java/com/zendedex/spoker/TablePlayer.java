/*
 * Drives a game client from a test as a second, guest player. The constructor registers the poker
 * protobuf extensions and connects to a loopback TCP port. It then blocks until onConnect fires,
 * sends a login with a fresh device id and keeps the reply. Every incoming event passes through
 * onEvent into one queue, which the await methods drain. The send helpers wrap each payload with
 * EventUtils.buildEvent and return at once. playerId is set only by playNow, so playNow must run
 * before anything relies on it.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite.GeneratedExtension;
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

/** The second player beside the app (at its table, or a friend): the project's own client, logged in as a guest and driven by the test. */
class TablePlayer implements MPListener {
    /**
     * onEvent fills this queue and await drains it, so events that no await has reached yet stay
     * in order. Being unbounded, add never blocks the client's callback.
     */
    final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    /**
     * Holds the constructor back so that the login is sent only after the client reports the
     * connection up.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    final SyriousMPClient mp;
    /**
     * Stays 0 until playNow reads it from the playerInfo of event 85.
     */
    long playerId;
    final PokerProtobuf.LoginResponse login;

    TablePlayer(int tcpPort) throws Exception {
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        PokerProtobuf.registerAllExtensions(registry);
        // Passing the registry lets getExtension read the poker extensions from received events.
        mp = new SyriousMPClient(0, this, registry, new SyriousMPClient.Server("127.0.0.1", tcpPort));
        mp.connect();
        // If no connect arrives within ten seconds, the constructor fails the test.
        assertTrue("session bound", connected.await(10, TimeUnit.SECONDS));
        // A new UUID for each player, also folded into the auth token below, so no two instances
        // share a device id.
        String deviceUID = UUID.randomUUID().toString();
        mp.send(EventUtils.buildEvent(30, 1000, PokerProtobuf.loginRequest, PokerProtobuf.LoginRequest.newBuilder()
            .setDeviceUID(deviceUID).setAuthAcctType("com.zendedex.spoker.guest")
            .setAuthToken(EncodingUtils.encodeDeviceUUIDToToken("0123456789abcdef".repeat(3), deviceUID))
            .setLocaleTag(PokerProtobuf.LocaleTag.newBuilder().setLanguageCode("en"))));
        // Anything that arrives before event 31 is dropped. The reply is kept for its user id.
        login = await(e -> e.getType() == 31).getExtension(PokerProtobuf.loginResponse);
    }

    /** Plays now (the app's table, the fullest that fits) and sits at the seat. */
    void playNowAndSit(int seatIdx, long buyIn) throws InterruptedException {
        // playNow must come first, because it sets playerId.
        playNow();
        sit(seatIdx, buyIn);
    }

    void playNow() throws InterruptedException {
        send(36);
        await(37);
        send(80);
        // 80 is sent only after 37 has arrived, and the player id comes from the playerInfo
        // extension of 85.
        playerId = await(85).getExtension(PokerProtobuf.playerInfo).getPlayerId();
    }

    void sit(int seatIdx, long buyIn) {
        // Fires without waiting for an answer; callers check the seat through the app's table
        // info.
        mp.send(EventUtils.buildEvent(39, 1000, PokerProtobuf.sitRequest,
            PokerProtobuf.SitRequest.newBuilder().setSeatIdx(seatIdx).setBuyInAmount(buyIn)));
    }

    void chat(PokerProtobuf.ChatMessage.Builder chat) {
        mp.send(EventUtils.buildEvent(115, 1000, PokerProtobuf.chatMessage, chat));
    }

    <T> void send(int type, GeneratedExtension<Event, T> extension, T value) {
        mp.send(EventUtils.buildEvent(type, 1000, extension, value));
    }

    void send(int type) {
        mp.send(EventUtils.buildEvent(type, 1000));
    }

    Event await(int type) throws InterruptedException {
        return await(e -> e.getType() == type);
    }

    /** The first event that matches, within ten seconds; those before it are dropped. */
    Event await(Predicate<Event> wanted) throws InterruptedException {
        // The deadline is fixed once, so the ten seconds cover all the polls together rather than
        // each one. Once the time is spent, poll only takes an event that is already queued.
        long deadline = System.currentTimeMillis() + 10_000;
        Event e;
        // Events that do not match are consumed and lost. The loop ends when poll times out with
        // null.
        while ((e = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (wanted.test(e)) {
                return e;
            }
        }
        // fail throws, so the return below only meets Java's need for a return value.
        fail("no such event");
        return null;
    }

    @Override public void onConnect() { connected.countDown(); }
    /**
     * Disconnects and errors are ignored, so a dropped link shows up only as an await timing out.
     */
    @Override public void onDisconnect() { }
    @Override public void onEvent(Event event) { events.add(event); }
    @Override public void onError(Exception e) { }
}
