/*
 * Drives one device through two Google sign-in attempts against a server that knows a single
 * token. The first cancels the account chooser and must leave the app on the intro screen with no
 * login request logged. The second picks the account, and the server must verify its token before
 * the home screen shows a non-guest user whose saved account type is Google.
 */
package com.zendedex.standin.start;

import android.view.View;

import com.zendedex.spoker.PokerApp;
import com.zendedex.spoker.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GoogleSignInTest extends AppTestBase {
    @Override
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "googleTokens=token-ann:ann@mail.test" };
    }

    @Test
    public void signInWithTheChosenAccountAfterACancelledChoice() {
        device.start();
        assertTrue("intro buttons", device.runUntil(
            () -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE, 20000));
        // The account's token matches the googleTokens entry in serverSettings, which the server
        // checks only at the second sign-in.
        device.addGoogleAccount("ann@mail.test", "token-ann");

        device.click("login_button");
        assertTrue("chooser cancelled", device.chooseAccount(null));
        assertTrue("failure logged", waitForLog("GameActivity", "signInResult:failed code=12501", 2000));
        device.runFor(500);
        assertTrue("still on the intro screen", PokerApp.getController().isStateLoginOrRegisterPrompt());
        assertFalse(logged("PokerController", "EVENT_LOGIN_REQUEST"));

        device.click("login_button");
        assertTrue("account chosen", device.chooseAccount("ann@mail.test"));
        assertTrue("token checked by the server", waitForLog("GoogleOAuth2Provider", "Auth token verified", 10000));
        assertTrue("home screen", waitForScreen("HOME", 20000));
        assertFalse(PokerApp.getController().isGuest());
        assertEquals("com.google", PokerApp.getUserPreferences().getString("oauth2AcctType", null));
    }
}
