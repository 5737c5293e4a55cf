package com.zendedex.standin.start;

import android.content.Intent;
import android.view.View;

import com.valvirel.android.kage.GameController;
import com.zendedex.spoker.MainScene;
import com.zendedex.spoker.R;
import com.zendedex.standin.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;

/**
 * The app as the start joins it: a game server stand-in on free loopback ports, the app's settings pointed at it,
 * and the Robolectric device (one test class per JVM, see surefire's reuseForks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RealTimeClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected GameServerStandIn server;
    protected Device device;

    /** Stand-in settings for this test (name=value), e.g. suspended accounts. */
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "tableDelayMillis=200", "robotDelayMillis=200" };
    }

    @Before
    public void startServerAndDevice() throws Exception {
        server = new GameServerStandIn(GameServerStandIn.Options.from(serverSettings()));
        server.start();
        Start.pointAppAt("http://127.0.0.1:" + server.getHttpPort());
        device = new Device();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits until a log line with the tag contains the text. */
    protected boolean waitForLog(String tag, String text, long timeoutMillis) {
        return device.runUntil(() -> logged(tag, text), timeoutMillis);
    }

    /** Whether a line the app logged under the tag contains the text. */
    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** How many logins the app has finished (its line after the user id is set). */
    protected static long logins() {
        return ShadowLog.getLogsForTag("PokerController").stream().filter(l -> l.msg.equals("Login Succeeded")).count();
    }

    /** Whether the app has shown the screen (GameActivity reports each screen to analytics). */
    protected boolean waitForScreen(String screen, long timeoutMillis) {
        return waitForLog("FirebaseAnalytics", "name=view, params={screen_name=" + screen, timeoutMillis);
    }

    /** Starts the app, waits for the intro screen's buttons and logs in as a guest. */
    protected void startAndPlayAsGuest() {
        startAndPlayAsGuest(null);
    }

    /** Starts the app with the intent a link or a notification hands it (null: the launcher's), and logs in as a guest. */
    protected void startAndPlayAsGuest(Intent intent) {
        device.start(intent);
        assertTrue("intro buttons", device.runUntil(
            () -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE, 20000));
        device.click("guest_button");
        assertTrue("home screen", waitForScreen("HOME", 20000));
    }

    protected MainScene scene() {
        return device.getActivity().getMainScene();
    }

    /** Runs the code on the engine's update thread, as a tap's handler runs, and waits for it. */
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

    /** Reads app state on the update thread, which changes it, so a list is never read half-filled. */
    @SuppressWarnings("unchecked")
    protected <T> T readOnUpdateThread(Supplier<T> read) {
        Object[] value = new Object[1];
        onUpdateThread(() -> value[0] = read.get());
        return (T) value[0];
    }

    /** Waits until the condition holds as the update thread sees it, so a dialog it shows is shown whole, not half-filled. */
    protected boolean waitOnUpdateThread(BooleanSupplier condition, long timeoutMillis) {
        return device.runUntil(() -> readOnUpdateThread(condition::getAsBoolean), timeoutMillis);
    }

    /** A private field (of the class or a superclass), where the code keeps no getter. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // in a superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls a private method, the one a button's handler calls. */
    protected static Object call(Object owner, String name, Object... args) {
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
