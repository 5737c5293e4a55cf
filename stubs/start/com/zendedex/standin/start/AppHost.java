// Runs the app in Robolectric for the start (see Start): one Robolectric "test" that launches the device and then
// reads typed lines from standard input until quit or the end of input.
package com.zendedex.standin.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RealTimeClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final String END = "\u0000end";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "input");
        reader.setDaemon(true);
        reader.start();

        Device device = new Device();
        device.start();
        while (true) {
            device.step();
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line == END) break;
            System.out.println("> " + line);
            if (!device.command(line)) break;
        }
    }
}
