package com.zendedex.spoker;

import static org.junit.Assert.assertTrue;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite.GeneratedExtension;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.font.Font;
import com.zendedex.mp.client.MPListener;
import com.zendedex.mp.client.SyriousMPClient;
import com.zendedex.mp.common.EncodingUtils;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.standin.start.AppTestBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reaches the home screen's parts as a tap does: on the engine's update thread. */
abstract class HomeTestBase extends AppTestBase {
    MainScene scene() {
        return device.getActivity().getMainScene();
    }

    /** Runs the code on the update thread, as a tap's handler runs, and waits for it. */
    void onUpdateThread(Runnable runnable) {
        AtomicBoolean done = new AtomicBoolean();
        GameController.getInstance().queueEventForUpdateThread(() -> {
            runnable.run();
            done.set(true);
        });
        assertTrue("update thread ran it", device.runUntil(done::get, 5000));
    }

    /** Selects the home menu item with the label, as a tap on its button does. */
    void selectMenu(int labelId) {
        for (Object item : (Object[]) field(scene().getHomeLayer(), "menuConfig")) {
            if ((int) field(item, "stringId") == labelId) {
                onUpdateThread((Runnable) item);
                return;
            }
        }
        throw new AssertionError("no menu item " + labelId);
    }

    boolean waitForEvent(String direction, String text, long timeoutMillis) {
        return waitForLog("PokerController", direction + " Event { type: " + text, timeoutMillis);
    }

    /** A private field, where the code keeps no getter. */
    static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // in a superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls a private method, the one a button's handler calls. */
    static Object call(Object object, String name, Object... args) {
        for (Method m : object.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(object, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Whether a text sprite shows the text: its glyphs are the font's glyphs for it (it keeps no string). */
    static boolean shows(Object textRenderable, String text) {
        Font font = (Font) field(textRenderable, "font");
        return Arrays.equals((Object[]) field(textRenderable, "glyphs"), font.getGlyphs(text.toCharArray()));
    }

    /** Another player: the app's own client, logged in as a guest. */
    static final class Player implements MPListener {
        final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
        final SyriousMPClient mp;

        Player(int tcpPort) throws Exception {
            ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
            PokerProtobuf.registerAllExtensions(registry);
            mp = new SyriousMPClient(0, this, registry, new SyriousMPClient.Server("127.0.0.1", tcpPort));
            mp.connect();
            await(3);
            String uid = UUID.randomUUID().toString();
            send(30, PokerProtobuf.loginRequest, PokerProtobuf.LoginRequest.newBuilder().setDeviceUID(uid)
                .setAuthAcctType("com.zendedex.spoker.guest").setAuthToken(EncodingUtils.encodeDeviceUUIDToToken(
                    "3082030d308201f5a00302010202044f2b1c9e300d06092a864886f70d01010b0500", uid)).build());
            await(31);
        }

        <T> void send(int type, GeneratedExtension<Event, T> extension, T value) {
            mp.send(EventUtils.buildEvent(type, 1000, extension, value));
        }

        Event await(int type) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            for (Event e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (e.getType() == type) return e;
            }
            throw new AssertionError("no event " + type);
        }

        @Override public void onConnect() { events.add(Event.newBuilder().setType(3).build()); }
        @Override public void onDisconnect() { }
        @Override public void onEvent(Event event) { events.add(event); }
        @Override public void onError(Exception e) { }
    }
}
