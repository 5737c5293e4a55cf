/*
 * One test follows the app from launch through two reconnects. It checks the start-up music and
 * four intro pictures, then waits for the config fetch, the server address, the login prompt, a
 * stored session id and an echoed ping. After the guest login, the test server drops the
 * connections twice. The first drop recovers on its own with the same session, while the second
 * needs the reconnect dialog. The count of "Login Succeeded" lines ties the steps together: it
 * reaches 2 after the first drop and 3 after the dialog.
 */
package com.zendedex.standin.start;

import android.app.Dialog;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.valvirel.android.kage.GameController;
import com.zendedex.spoker.GameActivity;
import com.zendedex.spoker.PokerApp;
import com.zendedex.spoker.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Start-up (intro pictures, music) and the link to the server: config, host, session, ping, reconnects. */
public class ConnectionTest extends AppTestBase {
    @Test
    public void introThenConnectionAndReconnects() {
        device.start();
        // The sound controller's private player; the null check guards isPlaying.
        MediaPlayer music = (MediaPlayer) field(GameController.getInstance().getSoundController(), "mediaPlayer");
        assertTrue("start-up music plays", music != null && music.isPlaying());
        // The intro views show the start-up pair, then the poker pair: four pictures.
        GameActivity activity = device.getActivity();
        // Polls until the second pair, the poker pictures, is loaded and set on both intro views.
        assertTrue("poker pictures shown", device.runUntil(() -> field(activity, "loadingSPLogo") != null
            && field(activity.findViewById(R.id.loadingBkg), "picture") == field(activity, "loadingSPBkg")
            && field(activity.findViewById(R.id.loadingGfx), "picture") == field(activity, "loadingSPLogo"), 20000));
        Set<Picture> shown = new HashSet<>();
        for (String name : new String[] { "loadingSGBkg", "loadingSGLogo", "loadingSPBkg", "loadingSPLogo" }) {
            Picture p = (Picture) field(activity, name);
            // Only pictures with a positive size count, so one left empty keeps the total below
            // four.
            if (p.getWidth() > 0 && p.getHeight() > 0) shown.add(p);
        }
        assertEquals("four loading pictures", 4, shown.size());

        assertTrue("config", waitForLog("HttpAccessor", "/poker-config.json", 10000));
        assertTrue("host", waitForLog("PokerController", "Using server 127.0.0.1:" + server.getTcpPort(), 10000));
        assertTrue("login prompt", device.runUntil(() -> PokerApp.getController().isStateLoginOrRegisterPrompt(), 10000));
        // The default 0 stands for an absent id, so a value above 0 means a session was stored.
        long session = PokerApp.getUserPreferences().getLong("sessionId", 0);
        assertTrue("session bound", session > 0);
        // The first sample is fetched once and polled, so the wait watches its timestamp turn
        // positive when a ping reply is recorded.
        Object sample = ((Object[]) field(field(PokerApp.getController(), "pingStats"), "samples"))[0];
        assertTrue("ping echoed", device.runUntil(() -> (Long) field(sample, "timestamp") > 0, 10000));

        device.click("guest_button");
        assertTrue("home", waitForScreen("HOME", 20000));
        // The first drop reconnects by itself, with the same session, and logs in again.
        server.dropConnections();
        // One login from the guest button plus one from the automatic reconnect.
        assertTrue("logged in again", device.runUntil(() -> logins() == 2, 20000));
        assertEquals(session, PokerApp.getUserPreferences().getLong("sessionId", 0));
        // The second asks first.
        server.dropConnections();
        assertTrue("reconnect dialog", device.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A missing or hidden dialog yields null, so the wait keeps polling.
            TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return message != null && message.getText().toString().equals(device.getActivity().getString(R.string.reconnect_prompt));
        }, 20000));
        // button1 is the positive button of an Android alert dialog.
        device.click("button1");
        // The third login comes only after the dialog's button is clicked.
        assertTrue("logged in after the dialog", device.runUntil(() -> logins() == 3, 20000));
    }
}
