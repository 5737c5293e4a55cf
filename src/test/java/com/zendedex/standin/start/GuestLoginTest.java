/*
 * Logs in as a guest, reads the server's stored account for the app's user id through reflection,
 * and waits until the home layer shows that account's nickname and its bankroll as formatted by
 * ChipUtils. After the activity is left, a fresh start must log in on its own to the same user id.
 * The server must still hold exactly one account, so no second guest was made.
 */
package com.zendedex.standin.start;

import com.valvirel.android.kage.atlas.BitmapableText;
import com.zendedex.spoker.ChipUtils;
import com.zendedex.spoker.GameActivity;
import com.zendedex.spoker.PokerApp;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GuestLoginTest extends AppTestBase {
    @Test
    public void guestSeesTheServersProfileAndComesBackAsTheSamePlayer() {
        startAndPlayAsGuest();
        assertTrue("token checked", waitForLog("PokerGuestOAuth2Provider", "Acquired token", 1000));
        long userId = PokerApp.getController().getUserId();
        Object account = ((Map<?, ?>) field(server, "accountsById")).get(userId);
        Object home = field(device.getActivity().getMainScene(), "homeLayer");
        assertTrue("name and chips from the server", device.runUntil(() ->
            ((BitmapableText) field(home, "nameText")).getText().equals(field(account, "nickName"))
                && ((BitmapableText) field(home, "chipCountText")).getText().equals(ChipUtils.formatChips((Long) field(account, "bankroll"))),
            10000));

        // Back (first closing the chip award) leaves the game; the next start logs in by itself to the same player.
        GameActivity first = device.getActivity();
        // The outer wait sends back again whenever the activity has not started finishing within a
        // second, so a press that only closes something on top is followed by another.
        assertTrue("left", device.runUntil(() -> device.command("back") && device.runUntil(first::isFinishing, 1000), 8000));
        device.start();
        assertTrue("logged in again", device.runUntil(() -> logins() == 2, 20000));
        assertEquals(userId, PokerApp.getController().getUserId());
        assertEquals(1, ((Map<?, ?>) field(server, "accountsById")).size());
    }
}
