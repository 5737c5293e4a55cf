package com.zendedex.spoker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.valvirel.android.kage.GameController;
import com.zendedex.mp.client.MPListener;
import com.zendedex.mp.client.SyriousMPClient;
import com.zendedex.mp.common.EncodingUtils;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.standin.start.AppTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app against the stand-in server, with a second player beside it: only one app runs in a Robolectric JVM, so
 * the other player is the project's own client, logged in as a guest and driven by the test.
 */
public abstract class TwoPlayersTestBase extends AppTestBase {
    @Override
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "robot=false", "tableDelayMillis=200" };
    }

    protected final class Peer implements MPListener {
        private final List<Event> events = new ArrayList<Event>();
        private final SyriousMPClient mp;
        private volatile boolean connected;
        final PokerProtobuf.LoginResponse login;

        Peer() throws Exception {
            ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
            PokerProtobuf.registerAllExtensions(registry);
            mp = new SyriousMPClient(0, this, registry, new SyriousMPClient.Server("127.0.0.1", server.getTcpPort()));
            mp.connect();
            assertTrue("peer's session bound", device.runUntil(() -> connected, 10000));
            String deviceUID = UUID.randomUUID().toString();
            send(30, PokerProtobuf.loginRequest, PokerProtobuf.LoginRequest.newBuilder().setDeviceUID(deviceUID)
                    .setAuthAcctType("com.zendedex.spoker.guest")
                    .setAuthToken(EncodingUtils.encodeDeviceUUIDToToken("3082030d308201f5a00302010202044f2b1c9e300d06092a864886f70d01010b0500", deviceUID))
                    .setLocaleTag(PokerProtobuf.LocaleTag.newBuilder().setLanguageCode("en")).build());
            login = await(31).getExtension(PokerProtobuf.loginResponse);
        }

        <T> void send(int type, GeneratedMessageLite.GeneratedExtension<Event, T> extension, T value) {
            mp.send(EventUtils.buildEvent(type, 1000, extension, value));
        }

        void send(int type) {
            mp.send(EventUtils.buildEvent(type, 1000));
        }

        /** The next event of the type, while the app runs on. */
        Event await(int type) {
            Event[] found = new Event[1];
            device.runUntil(() -> {
                synchronized (events) {
                    for (Event e : events) {
                        if (e.getType() == type) {
                            found[0] = e;
                            events.remove(e);
                            return true;
                        }
                    }
                    return false;
                }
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

        @Override public void onConnect() { connected = true; }
        @Override public void onDisconnect() { }
        @Override public void onEvent(Event event) { synchronized (events) { events.add(event); } }
        @Override public void onError(Exception e) { }
    }

    protected MainScene scene() {
        return device.getActivity().getMainScene();
    }

    /** Runs layer code on the engine's update thread, as a tap does. */
    protected void onUpdateThread(Runnable runnable) {
        AtomicBoolean done = new AtomicBoolean();
        Throwable[] thrown = new Throwable[1];
        GameController.getInstance().queueEventForUpdateThread(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.set(true);
        });
        assertTrue("update thread ran", device.runUntil(done::get, 5000));
        if (thrown[0] != null) {
            throw new AssertionError("on the update thread", thrown[0]);
        }
    }

    /** Starts the app with the intent a link or a notification hands it, and logs in as a guest. */
    protected void startAndPlayAsGuest(Intent intent) {
        device.start(intent);
        assertTrue("intro buttons", device.runUntil(
            () -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE, 20000));
        device.click("guest_button");
        assertTrue("home screen", waitForScreen("HOME", 20000));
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

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
