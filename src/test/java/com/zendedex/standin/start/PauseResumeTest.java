package com.zendedex.standin.start;

import android.media.MediaPlayer;
import android.view.View;

import com.valvirel.android.kage.GameController;
import com.zendedex.spoker.PokerApp;
import com.zendedex.spoker.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseResumeTest extends AppTestBase {
    private MediaPlayer music() {
        return (MediaPlayer) field(GameController.getInstance().getSoundController(), "mediaPlayer");
    }

    @Test
    public void pauseDisconnectsAndResumeReconnectsLogsInAndPlaysTheMusicAgain() {
        // Paused while the start-up music plays: it stops, and plays again on resume.
        device.start();
        MediaPlayer first = music();
        assertTrue("start-up music", first != null && first.isPlaying());
        // The replayed track lasts a minute, so it cannot end before the wait below sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        device.pause();
        assertNull("music stopped", music());
        device.resume();
        assertTrue("music again", device.runUntil(() -> music() != null && music() != first && music().isPlaying(), 20000));

        // Paused at home: the server sees the link end; on resume the app reconnects and logs in again.
        assertTrue("intro buttons", device.runUntil(
            () -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE, 20000));
        device.click("guest_button");
        assertTrue("home screen", waitForScreen("HOME", 20000));
        long userId = PokerApp.getController().getUserId();
        Object account = ((Map<?, ?>) field(server, "accountsById")).get(userId);
        device.pause();
        assertTrue("disconnected", device.runUntil(() -> field(account, "connection") == null, 5000));
        device.runFor(500);
        assertEquals(1, logins());
        device.resume();
        assertTrue("logged in again", device.runUntil(() -> logins() == 2 && field(account, "connection") != null, 20000));
        assertEquals(userId, PokerApp.getController().getUserId());
    }
}
