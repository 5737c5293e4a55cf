/*
 * Tests helpers outside the engine core under Robolectric, on plain activities it builds. These
 * are the Eula dialog and how each way of closing it affects the activity, news fetched in the
 * background from a local HTTP server and handed out once per change, a dialog that turns down
 * search, and a web-view activity with a close button. The main looper is idled after actions that
 * show dialogs or close the activity, so the work they post has run before the asserts.
 */
package com.valvirel.android.kage.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.valvirel.android.kage.activities.SimpleWebViewActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Public helpers of kage that no screen of the app calls yet: each works when called. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnusedHelpersTest {

    private static Activity newActivity() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AlertDialog showEula(Activity activity, boolean infoMode, boolean expectAccepted) {
        // Eula.show returns true when no dialog is needed because the text was already accepted,
        // and false when a dialog is shown. Idling the main looper lets the dialog appear; the
        // latest dialog is returned only when one is expected.
        assertEquals(expectAccepted, Eula.show(activity, android.R.string.dialog_alert_title, android.R.string.yes,
                android.R.string.no, infoMode));
        ShadowLooper.idleMainLooper();
        return expectAccepted ? null : (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void eulaShowsTheTextAndStaysInForceUntilAccepted() throws Exception {
        Activity first = newActivity();
        // The dialog's message must equal the whole text of the asset text/Eula.txt.
        String text = new String(first.getAssets().open("text/Eula.txt").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.length() > 1);

        AlertDialog dialog = showEula(first, false, false);
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        dialog.cancel(); // backing out refuses
        ShadowLooper.idleMainLooper();
        // Refusing finishes the activity.
        assertTrue(first.isFinishing());

        Activity second = newActivity();
        // The negative button also refuses.
        showEula(second, false, false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(second.isFinishing());

        Activity third = newActivity();
        showEula(third, false, false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting leaves the activity running, and the next non-info show returns true at once,
        // so the acceptance is kept across calls.
        assertFalse(third.isFinishing());
        showEula(third, false, true);
        // Info mode shows it again; OK closes it without refusing once accepted.
        showEula(third, true, false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(third.isFinishing());
    }

    private static String awaitNews(Activity activity, String expected) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 s, until the stored news equals the
        // expected text. It then returns whatever is stored, so a timeout shows up as a failed
        // equality.
        for (int i = 0; i < 500 && !expected.equals(News.getLastNews(activity)); i++) {
            Thread.sleep(10);
        }
        return News.getLastNews(activity);
    }

    @Test
    public void newsArrivesInTheBackgroundAndIsReportedOncePerChange() throws Exception {
        // A one-element array, so the handler lambda reads the body that the test changes later.
        final String[] body = {"Tables open at noon"};
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
            Activity activity = newActivity();
            // No news is reported before any check.
            assertNull(News.getUpdatedNews(activity));

            News.checkForNewsInBackground(activity, url);
            assertEquals(body[0], awaitNews(activity, body[0]));
            assertEquals(body[0], News.getUpdatedNews(activity));
            // An update is reported once: a second call gives null.
            assertNull(News.getUpdatedNews(activity));

            // A changed body counts as a new update and is reported again.
            body[0] = "Final table tonight";
            News.checkForNewsInBackground(activity, url);
            assertEquals(body[0], awaitNews(activity, body[0]));
            assertEquals(body[0], News.getUpdatedNews(activity));
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void searchBlockingDialogShowsWithoutSearch() {
        SearchBlockingDialog dialog = new SearchBlockingDialog(newActivity());
        AndroidUtils.show(dialog);
        assertTrue(dialog.isShowing());
        // onSearchRequested returns false, so no search starts while the dialog shows.
        assertFalse(dialog.onSearchRequested());
    }

    /**
     * Supplies the help asset's URL and the button label Close through the three-argument
     * onCreate, in place of the one-argument form.
     */
    public static class Page extends SimpleWebViewActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            onCreate(savedInstanceState, "file:///android_asset/help.html", "Close");
        }
    }

    @Test
    public void webViewActivityLoadsThePageAndItsButtonCloses() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        // The content view's first child is the activity's layout: the web view first, then the
        // button.
        LinearLayout root = (LinearLayout) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        // JavaScript is turned on for the page.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Button close = (Button) root.getChildAt(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        // Clicking the button finishes the activity.
        assertTrue(page.isFinishing());
    }
}
