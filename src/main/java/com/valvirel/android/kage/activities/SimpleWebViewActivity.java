/*
 * Builds a full-screen page with a vertical layout. A JavaScript-enabled web view loads the given
 * URL and fills the space above a full-width button that closes the activity.
 */
package com.valvirel.android.kage.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class SimpleWebViewActivity extends Activity {
    private LinearLayout layout;

    /**
     * This is an overload, not the framework's onCreate(Bundle) callback, so it runs only when a
     * subclass or caller invokes it with the page URL and the button label. It forwards the bundle
     * to the base onCreate itself.
     */
    protected void onCreate(Bundle savedInstanceState, String url, String title) {
        super.onCreate(savedInstanceState);
        // Request no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Use linear layout because this one is pretty simple
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        // Create the web view, and add it to the layout
        WebView webView = new WebView(this);
        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        webViewLayoutParams.weight = 1.0F;  // Let the web view take the remaining space
        webView.setLayoutParams(webViewLayoutParams);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        layout.addView(webView);

        // Create a button to exit the activity
        Button button = new Button(this);
        // The title argument becomes the button's label, not a window title.
        button.setText(title);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View arg0) {
                SimpleWebViewActivity.this.finish();
            }
        });
        layout.addView(button);

        // Load the page
        webView.loadUrl(url);

        // This is set last because Android requires requestWindowFeature, called above, to come
        // before setContentView.
        setContentView(layout);
    }

    /**
     * Returns null until the three-argument onCreate has built the layout.
     */
    protected android.view.View getRootView() {
        return layout;
    }
}
