package com.zendedex.standin.start;

import android.view.View;

import com.zendedex.spoker.R;
import com.zendedex.standin.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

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
        return device.runUntil(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text)),
            timeoutMillis);
    }

    /** Whether the app has shown the screen (GameActivity reports each screen to analytics). */
    protected boolean waitForScreen(String screen, long timeoutMillis) {
        return waitForLog("FirebaseAnalytics", "name=view, params={screen_name=" + screen, timeoutMillis);
    }

    /** Starts the app, waits for the intro screen's buttons and logs in as a guest. */
    protected void startAndPlayAsGuest() {
        device.start();
        assertTrue("intro buttons", device.runUntil(
            () -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE, 20000));
        device.click("guest_button");
        assertTrue("home screen", waitForScreen("HOME", 20000));
    }
}
