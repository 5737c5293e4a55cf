package com.valvirel.android.kage;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zendedex.spoker.R;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.RunnableMethod;
import com.valvirel.android.kage.util.UncaughtExceptionHandler;

import java.util.LinkedList;
import java.util.List;

/**
 * Base Activity. You should always subclass this to get your base Activity
 * automatically configured with the GameEngine hooks.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Holds the most recently created activity. onDestroy leaves it set, so it can outlive its
     * activity.
     */
    private static BaseActivity instance;
    private FrameLayout topLayout;
    private GameView gameView;
    private View adView;

    // Install the crash handler as soon as the class is loaded
    static {
        // Runs when the class loads, before any onCreate, so even early crashes reach the handler.
        UncaughtExceptionHandler.install();
    }
    
    @Override
    public void onCreate(Bundle b) {
        FilteredLog.d("GE", "BA.onCreate()");
        super.onCreate(b);
        instance = this;

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        gameView = new GameView(this);

        // Allocate main layout
        topLayout = new FrameLayout(this);
        // setContentView must come after requestWindowFeature, which has to run before any content
        // is added.
        setContentView(topLayout);
        // The game view is the first child, so views added to the FrameLayout later are drawn
        // above it.
        topLayout.addView(gameView);
    }

    /**
     * Add a view to the activity, positioning this view on top of the game
     * view (which is the full screen). This is meant for secondary views
     * that should stay for a long time on screen
     * 
     * @param v
     */
    public void addPermanentView(View v) {
        topLayout.addView(v);
    }

    /**
     * Add a view to the activity, positioning this view on top of the
     * game view (which is the full screen). This is meant for transient
     * views that will be removed when removeAllTransientViews is called.
     * 
     * @param v
     */
    public void addTransientView(View v) {
        topLayout.addView(v);
        // removeAllTransientViews only checks that this tag is non-null. Views added through
        // addPermanentView carry no tag and survive.
        v.setTag(R.id.add_view_tag_key, ADDED_VIEW_TAG);
    }

    /**
     * Remove a particular view from the activity.
     * 
     * @param v
     */
    public void removeView(View v) {
        topLayout.removeView(v);
    }

    /**
     * Remove all transient views
     */
    public void removeAllTransientViews() {
        // Matching views are collected first and removed afterwards. Removing them inside the
        // index loop would shift the remaining children and skip some.
        int childCount = topLayout.getChildCount();
        List<View> viewsToRemove = new LinkedList<View>();
        for(int i = 0; i < childCount; i++) {
            View child = topLayout.getChildAt(i);
            if(child.getTag(R.id.add_view_tag_key) != null) {
                viewsToRemove.add(child);
            }
        }
        
        for(View child : viewsToRemove) {
            topLayout.removeView(child);
        }
    }

    /**
     * Switches the window to full screen mode
     */
    protected void setFullScreen() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    public void showNotificationBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    
    public void hideNotificationBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        FilteredLog.d("GE", "BA.onDestroy()");
        // Dismisses any progress dialog before the window goes away, so no dialog stays attached
        // to a destroyed activity.
        GameController.hideIndeterminateProgressDialog();
        super.onDestroy();
    }

    public static BaseActivity getInstance() {
        return instance;
    }
    
    public void hideAds() {
        // Does nothing while no ad view is set. The change is posted to the UI thread, so callers
        // may be on any thread.
        if (adView != null)
            AndroidUtils.runOnUIThreadNext(new RunnableMethod(adView, "setVisibility", View.GONE));
    }
    
    public void showAds() {
        if (adView != null)
            AndroidUtils.runOnUIThreadNext(new RunnableMethod(adView, "setVisibility", View.VISIBLE));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FilteredLog.d("GE", "BA.onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        FilteredLog.d("GE", "BA.onPostCreate()");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        FilteredLog.d("GE", "BA.onPostResume()");
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        FilteredLog.d("GE", "BA.onRestart()");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        FilteredLog.d("GE", "BA.onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FilteredLog.d("GE", "BA.onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        FilteredLog.d("GE", "BA.onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        FilteredLog.d("GE", "BA.onStop()");
        super.onStop();
    }

    @Override
    protected void onPause() {
        FilteredLog.d("GE", "BA.onPause()");
        super.onPause();
        // The game view is paused after the activity and resumed after it, in mirrored order.
        gameView.onPause();
    }
    
    @Override
    protected void onResume() {
        FilteredLog.d("GE", "BA.onResume()");
        super.onResume();
        gameView.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both key-down and key-up go to the controller. When it returns false, the default
        // Activity handling runs as well, such as back finishing the activity.
        boolean handled = GameController.getInstance().handleKeyEvent(event);
        if (!handled) return super.onKeyDown(keyCode, event);
        else return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = GameController.getInstance().handleKeyEvent(event);
        if (!handled) return super.onKeyUp(keyCode, event);
        else return true;
    }

    /**
     * The tag's value is never compared; only its presence marks a transient view.
     */
    private static final String ADDED_VIEW_TAG = "addedView";
}
