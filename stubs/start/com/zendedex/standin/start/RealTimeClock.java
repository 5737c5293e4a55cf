// Host clock for the start: Robolectric's SystemClock.sleep advances the fake clock instead of sleeping, so the
// engine's update thread would race the clock ahead. Here sleep really sleeps, and the host (AppHost) moves the
// clock along with real time.
package com.zendedex.standin.start;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
