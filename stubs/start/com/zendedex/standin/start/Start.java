// The start: the app in Robolectric against the game server stand-in. It uses the stand-in that its own README
// command started (http on 127.0.0.1, port standin.httpPort, 8080 by default), or starts one in this process when
// none answers there, points the app's settings at it, then runs AppHost, which reads typed lines from standard input.
package com.zendedex.standin.start;

import com.zendedex.standin.server.GameServerStandIn;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.net.HttpURLConnection;
import java.net.URL;

public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        String base = "http://127.0.0.1:" + Integer.getInteger("standin.httpPort", 8080);
        if (!answers(base + "/host")) {
            GameServerStandIn server = new GameServerStandIn(GameServerStandIn.Options.from(args));
            server.start();
            base = "http://127.0.0.1:" + server.getHttpPort();
            System.out.println("Started the game server stand-in in this process at " + base);
        }
        pointAppAt(base);
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's settings (AppConfig attributes, set by Device inside Robolectric) and its pushes for a stand-in at base. */
    public static void pointAppAt(String base) {
        System.setProperty("app.configUrl", base + "/poker-config.json");
        System.setProperty("app.tokenInfoUrlPrefix", base);
        System.setProperty("app.countryFlagUrlPrefix", base);
        System.setProperty("messaging.pushUrl", base + "/push");
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(1000);
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
