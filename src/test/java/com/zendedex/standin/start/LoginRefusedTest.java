/*
 * Checks the two ways out of the dialog that a suspended Google account gets at sign-in. One
 * button opens the terms of service in a web view, which its done button closes. The other starts
 * a SENDTO e-mail intent whose subject mentions an appeal, and leaves the intro buttons showing.
 * The dialog is recognised as the latest Robolectric dialog, showing, with the suspension title.
 * The sign-in is repeated before the second button so that the dialog is up again.
 */
package com.zendedex.standin.start;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zendedex.spoker.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginRefusedTest extends AppTestBase {
    @Override
    protected String[] serverSettings() {
        // The suspended entry names the same e-mail that googleTokens maps token-sue to, so the
        // token is known but the account is refused.
        return new String[] { "httpPort=0", "tcpPort=0", "googleTokens=token-sue:sue@mail.test", "suspended=sue@mail.test" };
    }

    /** Signs in as the suspended account and waits for the suspension dialog. */
    private void signInAndGetSuspended() {
        device.addGoogleAccount("sue@mail.test", "token-sue");
        device.click("login_button");
        assertTrue(device.chooseAccount("sue@mail.test"));
        assertTrue("suspension dialog", device.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                && device.getActivity().getString(R.string.account_suspended_dialog_title).equals(shadowOf(d).getTitle().toString());
        }, 15000));
    }

    @Test
    public void suspendedAccountGetsTheTermsAndTheAppeal() {
        device.start();
        assertTrue("intro buttons", device.runUntil(
            () -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE, 20000));

        signInAndGetSuspended();
        device.click("button3");
        assertTrue("terms page", device.runUntil(() -> device.getActivity().findViewById(R.id.web_view) != null, 2000));
        WebView web = device.getActivity().findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/terms_of_service"));
        device.click("done_button");
        assertTrue("terms closed", device.runUntil(() -> device.getActivity().findViewById(R.id.web_view) == null, 2000));

        signInAndGetSuspended();
        device.click("button2");
        assertTrue("appeal e-mail", device.runUntil(() -> {
            Intent mail = shadowOf(device.getActivity()).getNextStartedActivity();
            // Each poll takes the next started intent off Robolectric's queue, so the wait ends at
            // the first one that is a SENDTO with an Appeal subject.
            return mail != null && Intent.ACTION_SENDTO.equals(mail.getAction()) && mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Appeal");
        }, 2000));
        assertEquals(View.VISIBLE, device.getActivity().findViewById(R.id.buttonGroup).getVisibility());
    }
}
