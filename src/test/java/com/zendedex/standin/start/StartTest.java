/*
 * Starts as a guest, then waits for the controller to log the server's profile response and for
 * more than five GL frames to be drawn.
 */
package com.zendedex.standin.start;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void guestReachesTheHomeScreenWithTheAtlasDrawn() {
        startAndPlayAsGuest();
        assertTrue("the server's profile reaches the app", waitForLog("PokerController", "<- Event { type: EVENT_PROFILE_RESPONSE", 10000));
        assertTrue("frames drawn", device.runUntil(() -> device.getGL().getFramesDrawn() > 5, 5000));
    }
}
