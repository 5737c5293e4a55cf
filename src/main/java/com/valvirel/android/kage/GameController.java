/*
 * Holds the one shared game state (scene, texture atlas, renderer, sound controller and Android
 * context) and routes input and lifecycle calls through it. Key, motion and orientation events can
 * arrive on other threads. Each is copied, wrapped in a Runnable and queued on the renderer's
 * update thread, where the current scene handles it. suspend and resume pause and restart the
 * renderer, scene, sound and atlas, and count the time spent suspended so that getActiveMillis and
 * the slice start time leave it out. Static helpers reach the state through INSTANCE, so
 * loadDrawable, progress dialogs and orientation sensors need setContext to have been called
 * first.
 */
package com.valvirel.android.kage;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.PositionableRenderable;
import com.valvirel.android.kage.renderable.RenderableWithDelegates;
import com.valvirel.android.kage.renderable.Scene;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SensorEventListener so this singleton can register itself with the SensorManager for
 * orientation updates.
 */
public class GameController implements SensorEventListener {
    /**
     * Created when the class loads, and the constructor builds the GameRenderer, so getRenderer
     * never returns null.
     */
    private static final GameController INSTANCE = new GameController();
    private static final String TAG = GameController.class.getSimpleName();

    /**
     * Forced to recalculate whenever a scene is set, and suspended and resumed with the game.
     */
    private TextureAtlas atlas = new TextureAtlas();
    private Scene scene;
    private Context context;
    private GameRenderer renderer;
    private SoundController soundController;
    private boolean wantBackButtonEvents;
    /**
     * Besides the setter, this flag decides whether suspend and resume drop and re-register the
     * orientation listener.
     */
    private boolean wantOrientationEvents;
    private boolean wantTrackballEvents;
    private boolean pullDownNotificationBarEnabled;
    /**
     * Records the last requested state, set on the calling thread before the UI thread changes the
     * window flags.
     */
    private boolean notificationBarShown;
    
    // Time (in milliseconds) when the slice being processed starts
    private long sliceStartTime = 0;
    
    // Total time spent suspended, subtracted from uptime so the active clock
    // stays frozen while the app is suspended.
    private long accumulatedTimePaused = 0;
    
    // Uptime when the app was last suspended, 0 if not suspended.
    private long lastSuspendTime = 0;
    
    /**
     * Read and written only inside Runnables passed to AndroidUtils.runOnUIThread.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Gates both showing and hiding: while false, hideIndeterminateProgressDialog returns without
     * dismissing a dialog that is already up.
     */
    private boolean showProgressDialogs;
    
    private GameController() {
        renderer = new GameRenderer();
        showProgressDialogs = true;
    }
    
    public static GameController getInstance() {
        return INSTANCE;
    }
    
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * The old scene is suspended only when a different scene replaces it. Setting the same scene
     * again skips the suspend but still forces the atlas recalculation. Null is accepted and
     * leaves no scene.
     */
    public void setScene(Scene scene) {
        // Suspend old scene if necessary
        if (this.scene != null && scene != this.scene) {
            this.scene.suspend();
        }
        
        this.scene = scene;
        
        // Force the texture atlas to recalculate for the new scene
        atlas.forceRecalc();
    }
    
    /**
     * Calculates the absolute position of a renderable in the current scene
     * @param renderable
     * @return
     */
    public PointF getAbsolutePosition(Renderable renderable) {
        // Returned as (0,0) when there is no scene or the renderable is not found under it.
        PointF toReturn = new PointF(0,0);
        if(this.scene == null)
            return toReturn;
        
        PointF position = calculatePositionWithinRenderablesWithDelegates(this.scene, renderable, toReturn, new ArrayList<Renderable>());
        if(position != null)
            return position;
        else
            return toReturn;
    }

    /**
     * Depth-first search of the delegate tree, where origin is the summed offset of the enclosing
     * groups. Example: the scene holds a group at (10,20) that holds the target at (3,4). The
     * group's origin becomes (10,20), and the result is (13,24). The scene's own position is never
     * added.
     */
    private PointF calculatePositionWithinRenderablesWithDelegates(RenderableWithDelegates renderable, Renderable searching, PointF origin, ArrayList<Renderable> explored) {
        explored.add(renderable);
        for(Renderable delegate : renderable.getDelegates()) {
            // Exit when the renderable has been found
            if(delegate == searching) {
                 // Found: the delegate's own position is added to the accumulated origin.
                 PointF delegatePosition = getPosition(delegate);
                 return new PointF(origin.x+delegatePosition.x, origin.y+delegatePosition.y);
            }
            if(delegate instanceof RenderableWithDelegates) {
                PointF delegatePosition = getPosition(delegate);
                delegatePosition = new PointF(origin.x+delegatePosition.x, origin.y+delegatePosition.y);
                // Recurses with the origin shifted by this group's position. The first non-null
                // hit is returned, so a renderable reachable by several paths gets the position of
                // the earliest one in delegate order.
                PointF position = calculatePositionWithinRenderablesWithDelegates((RenderableWithDelegates) delegate, searching, delegatePosition, (ArrayList<Renderable>)explored.clone());
                if(position != null)
                    return position;
            }
        }
        return null;
    }

    /**
     * Renderables that are not PositionableRenderable count as a zero offset.
     */
    private PointF getPosition(Renderable stateElement) {
        PointF point;
        if(stateElement instanceof PositionableRenderable)
            point = new PointF(((PositionableRenderable)stateElement).getX(), ((PositionableRenderable)stateElement).getY());
        else
            point = new PointF(0, 0);
        return point;
    }
    
    public void clearResources() {
        clearAtlasResources();
        clearSoundControllerResources();
    }
    
    public void clearSoundControllerResources() {
        if(soundController != null)
            soundController.clear();
    }
    
    public void clearAtlasResources() {
        atlas.clear();
    }
    
    public SoundController getSoundController() {
        return soundController;
    }
    
    public void setSoundController(SoundController controller) {
        this.soundController = controller;
    }

    public boolean isWantBackButtonEvents() {
        return wantBackButtonEvents;
    }


    public void setWantBackButtonEvents(boolean wantBackButtonEvents) {
        this.wantBackButtonEvents = wantBackButtonEvents;
    }


    /**
     * Registers or unregisters the listener at once, which reads the context, so setContext must
     * come first.
     */
    public void setWantOrientationEvents(boolean wantOrientationEvents) {
        this.wantOrientationEvents = wantOrientationEvents;
        if (this.wantOrientationEvents) {
            registerOrientationListener();
        } else {
            unregisterOrientationListener();
        }
    }


    public void setWantTrackballEvents(boolean wantTrackballEvents) {
        this.wantTrackballEvents = wantTrackballEvents;
    }

    public void setPullDownNotificationBarEnabled(boolean enable) {
        this.pullDownNotificationBarEnabled = enable;
    }
    
    public boolean isPullDownNotificationBarEnabled() {
        return pullDownNotificationBarEnabled;
    }
    
    /**
     * The flag changes now, and the window change runs later on the UI thread through
     * BaseActivity.getInstance().
     */
    public void showNotificationBar() {
        notificationBarShown = true;
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.getInstance().showNotificationBar();
            }
        });
    }
    
    public void hideNotificationBar() {
        notificationBarShown = false;
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.getInstance().hideNotificationBar();
            }
        });
    }
    
    public boolean isNotificationBarShown() {
        return notificationBarShown;
    }
    
    public GameRenderer getRenderer() {
        return renderer;
    }
    
    public TextureAtlas getTextureAtlas() {
        return atlas;
    }
    
    public void setShowProgressDialogs(boolean show) {
        this.showProgressDialogs = show;
    }
    
    /**
     * Changes the given rect in place and returns it. Each edge in (0,1] is taken as a fraction of
     * the view's right or bottom edge. Values of 0, negative or above 1 are left as pixels.
     * Example: left 0.3333 with right 800 gives floor(266.64+0.5) = 267. A pixel value of exactly
     * 1 cannot be expressed, because 1 means the full extent.
     */
    public static RectF translatePctToPixel(RectF rect) {
        Rect viewRect = INSTANCE.getViewRect();

        // Translate percentage values to absolute screen values
        if(rect.left > 0 && rect.left <= 1)
            rect.left = (float) Math.floor(rect.left * viewRect.right + 0.5F);
        
        if(rect.right > 0 && rect.right <= 1)
            rect.right = (float) Math.floor(rect.right * viewRect.right + 0.5F);

        if(rect.top > 0 && rect.top <= 1)
            rect.top = (float) Math.floor(rect.top * viewRect.bottom + 0.5F);

        if(rect.bottom > 0 && rect.bottom <= 1)
            rect.bottom = (float) Math.floor(rect.bottom * viewRect.bottom + 0.5F);
        
        return rect;
    }
    
    public Rect getViewRect() {
        return this.renderer.getViewRect();
    }
    
    public static long getSliceStartTime() {
        return INSTANCE.getSliceStartTimeInstance();
    }
    
    /**
     * Returns the start time of the current slice. If no slice has been started yet,
     * calls startSlice() to set it to the current active time.
     *
     * @return
     */
    public long getSliceStartTimeInstance() {
        // Zero means no slice has started yet, so the first read starts one at the current active
        // time.
        if(sliceStartTime == 0)
            startSlice();
            
        return sliceStartTime;
    }

    void startSlice() {
        sliceStartTime = getActiveMillis();
    }
    
    /**
     * Returns the uptime in millis minus the time spent suspended.
     * @return Time in millis.
     */
    public long getActiveMillis() {
        // Example: uptime 50000 with 12000 spent suspended gives 38000, so the clock does not
        // advance across a suspension.
        return SystemClock.uptimeMillis() - accumulatedTimePaused;
    }
    
    /**
     * Loads a drawable resource from the current context
     * @param resourceId
     * @return
     */
    public static Drawable loadDrawable(int resourceId) {
        // Fails if no context has been set.
        return INSTANCE.context.getResources().getDrawable(resourceId);
    }
    
    /**
     * Returns true if the calling thread is the update thread
     * @return
     */
    public boolean isUpdateThread() {
        return renderer.isUpdateThread();
    }
    
    /**
     * Logs a warning if the caller is not the update thread
     * (used for dev debugging)
     */
    public void warnIfNotCalledFromUpdateThread() {
        // The thread check only runs when debug logging is enabled.
        if(FilteredLog.isLoggable("", Log.DEBUG)) {
            if(!isUpdateThread()) {
                FilteredLog.w(TAG, "Not called from Update thread or you hit that power off/on bug");
            }
        }
    }

    public void queueEventForUpdateThread(Runnable runnable) {
        renderer.queueEventForUpdateThread(runnable);
    }

    /**
     * Any earlier dialog is hidden first. The new one cannot be cancelled, and its
     * onSearchRequested override returns false so the search key does nothing.
     */
    public static void showIndeterminateProgressDialog(final String text) {
        if(!INSTANCE.showProgressDialogs)
            return;
        
        hideIndeterminateProgressDialog();
        
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                INSTANCE.progressDialog = new ProgressDialog(INSTANCE.context) {
                    public boolean onSearchRequested() {
                        // Lock the search button on progress dialogs
                        return false;
                    }
                };
                INSTANCE.progressDialog.setIndeterminate(true);
                INSTANCE.progressDialog.setCancelable(false);

                INSTANCE.progressDialog.setMessage(text);
                AndroidUtils.show(INSTANCE.progressDialog);
            }
        });
    }
    
    public static void hideIndeterminateProgressDialog() {
        if(!INSTANCE.showProgressDialogs)
            return;
        
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The reference is cleared only when the dialog is showing. A dialog that exists
                // but is not showing stays referenced.
                if (INSTANCE.progressDialog != null) {
                    if (INSTANCE.progressDialog.isShowing()) {
                        INSTANCE.progressDialog.dismiss();
                        INSTANCE.progressDialog = null;
                    }
                }
            }
        });
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // The scene reads the key later on the update thread, so it gets its own copy rather than
        // the activity's event object.
        final KeyEvent clonedEvent = new KeyEvent(event);
        
        // Queue the processing in the update thread
        renderer.queueEventForUpdateThread(new Runnable() {
            public void run() {
                if (scene != null)
                    scene.onKeyEvent(clonedEvent.getKeyCode(), clonedEvent);
            }
        });
        
        // The scene gets every key, but the return value tells BaseActivity whether to also pass
        // it to the system. False for menu and volume keys, and for back unless back events are
        // wanted, so the system handles them as well.
        int keyCode = event.getKeyCode();

        // Menu and volume keys, and the back key unless back events are wanted,
        // are reported as unhandled so the system processes them too
        if (!wantBackButtonEvents && keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
            return false;
        
        return true;
    }

    /**
     * Trackball events go through the motion path only when wanted. Returning false lets the
     * caller handle them instead.
     */
    public boolean handleTrackballEvent(MotionEvent event) {
        if (wantTrackballEvents) {
            handleMotionEvent(event);
            return true;
        }
        return false;
    }

    public void handleMotionEvent(MotionEvent event) {
        // MotionEvent.obtain makes a copy because Android may recycle the original after dispatch.
        // The queued Runnable recycles that copy even when there is no scene.
        final MotionEvent clonedEvent = MotionEvent.obtain(event);
        
        // Queue the processing in the update thread
        renderer.queueEventForUpdateThread(new Runnable() {
            public void run() {
                if (scene != null)
                    scene.onMotion(clonedEvent);
                // Recycle event
                clonedEvent.recycle();
            }
        });
    }
    
    /**
     * event.values is copied when the event is queued, not read when the runnable runs.
     */
    public void handleOrientationChange(final SensorEvent event) {
        // Cloning matters because Android may reuse the SensorEvent and its values array for later
        // readings.
        final float[] values = event.values.clone();
        // Queue the processing in the update thread
        renderer.queueEventForUpdateThread(new Runnable() {
            public void run() {
                if (scene != null)
                    scene.onOrientationChange(values);
            }
        });
    }
    
    /**
     * On devices with no orientation sensor, both registering and unregistering silently do
     * nothing.
     */
    private void registerOrientationListener() {
        Sensor sensor = getOrientationSensor();
        if (sensor == null) return;
        SensorManager mgr = getSensorManager();
        mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregisterOrientationListener() {
        Sensor sensor = getOrientationSensor();
        if (sensor == null) return;
        SensorManager mgr = getSensorManager();
        // unregisterListener(this) removes this listener from every sensor it was registered for.
        mgr.unregisterListener(this);
    }
    
    private Sensor getOrientationSensor() {
        SensorManager mgr = getSensorManager();
        // Only the first orientation sensor listed is used.
        List<Sensor> sensors = mgr.getSensorList(Sensor.TYPE_ORIENTATION);
        if (sensors.isEmpty()) return null;
        Sensor sensor = sensors.get(0);
        return sensor;
    }

    private SensorManager getSensorManager() {
        // Reads the singleton's context, so it needs setContext to have been called.
        Context context = GameController.getInstance().getContext();
        String service = Context.SENSOR_SERVICE;
        SensorManager mgr = (SensorManager) context.getSystemService(service);
        return mgr;
    }
    
    /**
     * Called by the SensorManager. It hands the event to the queued handling on the update thread.
     */
    public void onSensorChanged(SensorEvent event) {
        getInstance().handleOrientationChange(event);
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Order: the orientation listener, renderer, scene, sound and atlas are stopped, and only then
     * is the suspend time recorded.
     */
    public void suspend() {
        if (wantOrientationEvents) {
            unregisterOrientationListener();
        }
        renderer.suspend();

        if(scene != null)
            scene.suspend();
        if(soundController != null)
            soundController.suspend();
        atlas.suspend();
        
        // Remember when we were suspended so the paused time can be excluded on resume
        lastSuspendTime = SystemClock.uptimeMillis();
        FilteredLog.d("GE", "suspend()");
    }
    /**
     * Paused time is counted first. Example: suspended at uptime 100000 and resumed at 130000 adds
     * 30000 to the paused total. Resetting lastSuspendTime to 0 stops a second resume from
     * counting the same span twice.
     */
    public void resume() {
        FilteredLog.d("GE", "resume()");
        // Add the time spent suspended to the paused total
        if(lastSuspendTime != 0) {
            accumulatedTimePaused += SystemClock.uptimeMillis() - lastSuspendTime;
            lastSuspendTime = 0;
        }
        
        if (wantOrientationEvents) {
            registerOrientationListener();
        }
        renderer.resume();
        // The atlas, sound and scene resume in that order on the update thread, not on the
        // caller's thread, which is the reverse of the order used in suspend.
        queueEventForUpdateThread(new Runnable() {
            @Override
            public void run() {
                atlas.resume();
                if(soundController != null)
                    soundController.resume();
                if(scene != null)
                    scene.resume();
            }
        });
  }
}
