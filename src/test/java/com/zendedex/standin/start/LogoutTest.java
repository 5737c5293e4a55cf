/*
 * Logs out from a guest's settings, then upgrades a new guest to a Google account and checks that
 * the chips carry over. Taps on the game's sprites are imitated by queuing their click handlers on
 * the engine's update thread. The logout row is found through reflection on the settings dialog's
 * private nested row class. The server's account map gives the guest's bankroll before the upgrade
 * and the Google account's bankroll after it.
 */
package com.zendedex.standin.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.zendedex.spoker.BaseModalDialog;
import com.zendedex.spoker.ConfirmDialog;
import com.zendedex.spoker.PokerApp;
import com.zendedex.spoker.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends AppTestBase {
    @Override
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "googleTokens=token-ann:ann@mail.test" };
    }

    /** Runs a button sprite's click on the update thread, as a tap on it does. */
    private void press(Object button) {
        // The handler is queued rather than called, so it runs on the update thread as a tap
        // would; the 300 ms run gives that thread time to process it.
        GameController.getInstance().queueEventForUpdateThread(((ButtonSprite) button).getOnClick());
        device.runFor(300);
    }

    private boolean introButtons() {
        return device.runUntil(() -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE
            && PokerApp.getController().isStateLoginOrRegisterPrompt(), 15000);
    }

    @Test
    public void logoutReturnsToTheIntroAndTheGuestUpgradesToGoogleKeepingTheChips() throws Exception {
        startAndPlayAsGuest();
        Object home = field(device.getActivity().getMainScene(), "homeLayer");

        // Settings, its logout row, then the confirm dialog's button.
        press(field(home, "settingsButton"));
        Object settings = field(device.getActivity().getMainScene(), "settingsDialog");
        // SettingItem is private and nested, so its label id and action are reached by reflection
        // and made accessible before use.
        Class<?> row = Class.forName("com.zendedex.spoker.SettingsDialog$SettingItem");
        Field labelId = row.getDeclaredField("labelId");
        Method onAction = row.getDeclaredMethod("onAction");
        labelId.setAccessible(true);
        onAction.setAccessible(true);
        for (Object item : (Object[]) field(settings, "listItems")) {
            // Only the row whose label is the logout string is acted on. Its action is queued on
            // the update thread, and a reflection failure is rethrown as an AssertionError.
            if (labelId.getInt(item) == R.string.settings_item_logout) {
                GameController.getInstance().queueEventForUpdateThread(() -> {
                    try {
                        onAction.invoke(item);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                });
            }
        }
        device.runFor(300);
        // The layer is read before confirming, so that after logout the test can check the
        // settings dialog is no longer among that layer's renderables.
        Layer shownOn = ((BaseModalDialog) settings).getParentLayer();
        press(((ConfirmDialog) field(device.getActivity().getMainScene(), "confirmDialog")).getConfirmButton());
        assertTrue("intro screen", introButtons());
        // The settings dialog no longer covers the home screen, taking its taps.
        assertTrue("settings closed", readOnUpdateThread(() -> !shownOn.getRenderables().contains(settings)));
        // A user id of 0 and no stored account type show that the login was cleared.
        assertEquals(0L, PokerApp.getController().getUserId());
        assertNull(PokerApp.getUserPreferences().getString("oauth2AcctType", null));

        // A guest again; the pulsing protect-chips button offers the upgrade, which leads to the Google sign-in.
        device.click("guest_button");
        // The wait also needs a non-zero id, since the id is 0 until the new guest login
        // completes.
        assertTrue("home screen", device.runUntil(() -> PokerApp.getController().isGuest() && PokerApp.getController().getUserId() != 0, 15000));
        long guestId = PokerApp.getController().getUserId();
        Map<?, ?> accounts = (Map<?, ?>) field(server, "accountsById");
        long chips = (Long) field(accounts.get(guestId), "bankroll");
        // The home layer read before logout is pressed again, so this relies on the main scene
        // keeping the same homeLayer object.
        press(field(home, "guestProtectChipsButton"));
        assertTrue("upgrade dialog", device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
            && ShadowDialog.getLatestDialog().isShowing(), 3000));
        // The Google account is added before the upgrade dialog's positive button is clicked, so
        // the chooser that follows can offer it.
        device.addGoogleAccount("ann@mail.test", "token-ann");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("sign-in opened", waitForLog("FirebaseAnalytics", "name=onSignInWithGoogleClick", 15000));
        assertTrue("account chosen", device.chooseAccount("ann@mail.test"));
        assertTrue("signed in", device.runUntil(() -> !PokerApp.getController().isGuest() && PokerApp.getController().getUserId() != 0, 15000));
        Object ann = accounts.get(PokerApp.getController().getUserId());
        assertEquals("ann@mail.test", field(ann, "name"));
        // The Google account's bankroll must equal the guest's bankroll as read before the
        // upgrade.
        assertEquals(chips, (long) (Long) field(ann, "bankroll"));
    }
}
