/*
 * Inflates each layout with the application context and checks, by instanceof, that the ids the
 * app looks up resolve to the expected view classes. An instanceof check also fails when a view is
 * missing, since null is never an instance of anything.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.valvirel.android.kage.vgf.PictureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each layout inflates and holds the views the code looks up, of the types it casts them to
 * (GameActivity, PokerController.toast, HelpOverlay, WebViewOverlay).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private View inflate(int layoutId) {
    // A null root returns the layout's own root view, unattached, which is all findViewById needs.
    return LayoutInflater.from(context).inflate(layoutId, null);
  }

  @Test
  public void layoutsHoldTheViewsTheCodeCasts() {
    View intro = inflate(R.layout.intro_screen);
    assertTrue(intro.findViewById(R.id.loadingBkg) instanceof PictureView);
    assertTrue(intro.findViewById(R.id.loadingGfx) instanceof PictureView);
    assertTrue(intro.findViewById(R.id.login_button) instanceof SignInButton);
    // buttonGroup is only required to exist; no type is checked for it, so assertNotNull stands in
    // for instanceof.
    assertNotNull(intro.findViewById(R.id.buttonGroup));

    assertTrue(inflate(R.layout.message_toast).findViewById(R.id.text) instanceof TextView);
    assertTrue(inflate(R.layout.help_text).findViewById(R.id.text_view) instanceof TextView);

    View webOverlay = inflate(R.layout.web_view_overlay);
    assertTrue(webOverlay.findViewById(R.id.done_button) instanceof Button);
    assertTrue(webOverlay.findViewById(R.id.web_view) instanceof WebView);
  }
}
