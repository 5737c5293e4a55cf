package com.zendedex.spoker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;

/**
 * Utility class that displays a WebView full screen, hovering over the GL game view.
 * 
 * This uses a reference to the GameActivity so may only work if that is the currently
 * use activity.
 */
public class WebViewOverlay implements View.OnKeyListener {
	
	/** Simple default logging tag. */
	private static final String TAG = "WebViewOverlay";
	
	/** Reference to the current GameActivity being used. Context is an activity. */
	private Context context;
	
	/** The overlay view. */
	private View overlayView;
	
	/** The full screen WebView. */
	private WebView webView;
	
	/**
	 * Initializes the WebViewOverlay.
	 * 
	 * @param context reference to the current GameActivity.
	 */
	public WebViewOverlay(Context context) {
		this.context = context;
	}
	
	/**
	 * Shows the web view with the given URL. Must be hidden (see hide() method) via"Done" button,
	 * or via the back button (when navigation history is empty).
	 * 
	 * @param url the URL to load and display.
	 */
	public void show(final String url) {
		AndroidUtils.runOnUIThread(new Runnable() {
			public void run() {
				showOnUIThread(url);
			}
		});
	}
	
	/**
	 * Displays the web view. This should be called on the UI thread.
	 * 
	 * @param url the url to load and display.
	 */
	private void showOnUIThread(String url) {
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = layoutInflater.inflate(R.layout.web_view_overlay, null);
		
		final Button doneButton = (Button) overlayView.findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		
		webView = (WebView) overlayView.findViewById(R.id.web_view);
		webView.setOnKeyListener(this);
		webView.setScrollbarFadingEnabled(false);
		WebSettings settings = webView.getSettings();
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		settings.setBuiltInZoomControls(false); // zooming not supported
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(false); 
		webView.setWebViewClient(new WVOWebViewClient());
		webView.setWebChromeClient(new WVOWebChromeClient());
		
		GameActivity.getInstance().addTransientView(overlayView);
		
		webView.loadUrl(url);				
		webView.requestFocus();
	}
	
	/**
	 * Hides the web view overlay, cleans up, etc.
	 */
	public void hide() {
		if (overlayView != null) {
			AndroidUtils.runOnUIThread(new Runnable() {
				public void run() {
					GameActivity.getInstance().removeView(overlayView);
					overlayView = null;
					webView = null;
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back navigates the history, or closes the overlay when there is none
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
				else {
					hide();
				}
			}
			
			return true;
		}
		else {
			return false;		
		}
	}

	/**
	 * Customized WebViewClient implementation.
	 */
	private static final class WVOWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			FilteredLog.d(TAG, 	"onPageFinished(" + url + ")");
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Answers every auth request with empty credentials
			handler.proceed("", "");
		}
	
		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			// Ignored
		}
	}
	
	/**
	 * Customized WebChromeClient implementation.
	 */
	private final class WVOWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onRequestFocus(WebView view) {
			view.requestFocusFromTouch();
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			FilteredLog.d(TAG, "onJsAlert: " + message);
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			FilteredLog.d(TAG, "onJsConfirm: " + message);
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			FilteredLog.d(TAG, "onJsPrompt: " + message);
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result){
			FilteredLog.d(TAG, "onJsBeforeUnload: " + message);
			result.confirm();
			return true;
		}
		
		@Override
		public boolean onJsTimeout() {
			FilteredLog.d(TAG, "onJsTimeout");
			return false; // true to keep waiting, false to stop the page
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			FilteredLog.d(TAG, "onGeolocationPermissionsShowPrompt: " + origin);
			callback.invoke(origin, false, false);
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			FilteredLog.d(TAG, "onConsoleMessage: " + lineNumber + ":" + sourceID + ": " + message);
		}

	}
	
}
