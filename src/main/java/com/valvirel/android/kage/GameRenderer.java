/*
 * Drives a 2D OpenGL ES scene from two threads. The GL thread calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame, while an internal UpdateThread repeatedly advances the scene
 * it gets from GameController and asks the RenderRequestable for a redraw when the scene reports
 * changes. Both threads take drawLock, so a scene update and a scene draw never overlap. Work that
 * must reach the scene from the update side, such as an orientation change, is posted as a
 * Runnable to pendingEvents and runs at the start of the next update. suspend() stops the update
 * thread and makes onDrawFrame return early; resume() starts a fresh thread when needed.
 */
package com.valvirel.android.kage;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.Log;

import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.util.FilteredLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This base class handles all calls related to rendering the
 * scene.
 *
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = GameRenderer.class.getSimpleName();

    /**
     * These are the same factors that onSurfaceChanged passes to glBlendFunc, giving standard
     * alpha blending: result = source * alpha + destination * (1 - alpha).
     */
    public static final int BLEND_FUNC_SRC_DEFAULT = GL10.GL_SRC_ALPHA;
    public static final int BLEND_FUNC_DEST_DEFAULT = GL10.GL_ONE_MINUS_SRC_ALPHA;

    /**
     * Frames per second is measured every five seconds. Change this value to
     * have the FPS read more often.
     */
    private static final long FPS_SNAPSHOT_MILLIS = 5000L;

    /**
     * Left and top stay 0. onSurfaceChanged sets right and bottom to the surface size, and this
     * same instance goes both to getViewRect callers and to the scene.
     */
    private Rect viewRect = new Rect(0, 0, 0, 0);

    /**
     * Used for synchronizing draw() and update() calls.
     */
    private Object drawLock = new Object();

    /**
     * This is null between suspend() and resume(). Readers copy it into a local before the null
     * check, so the check and the use see the same reference.
     */
    private UpdateThread updateThread;

    /**
     * Events waiting for the update thread. Shared by every update thread so that events queued
     * before suspend() still run after resume().
     */
    private final Queue<Runnable> pendingEvents = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Interface is set to redraw content (basically an OpenGL implementation call).
     */
    private RenderRequestable renderRequestable;

    /**
     * Virtual and update counts rise once per update(), and the real count rises once per frame
     * drawn in onDrawFrame. The start time begins at 0, so the first window spans the time since
     * boot.
     */
    private volatile long snapshotVirtualFrameCount = 0;
    private volatile long snapshotRealFrameCount = 0;
    private volatile long snapshotUpdateCount = 0;
    private volatile long snapshotFPSStartMillis;

    /**
     * Switch for suspending update and draw functions.
     */
    private volatile boolean updateAndDrawSuspended = false;

    /**
     * Updating starts right away, before any surface exists. Until a scene is set, update() only
     * drains queued events.
     */
    public GameRenderer() {
        updateThread = new UpdateThread();
        updateThread.start();
    }

    /**
     * Allows Renderer to request for redrawing.
     *
     * @param renderRequestable
     *            the render implementation
     */
    public void setRenderRequestable(RenderRequestable renderRequestable) {
        this.renderRequestable = renderRequestable;
    }

    /**
     * Suspends rendering.
     */
    public void suspend() {
        FilteredLog.d(TAG, "suspend()");
        // The stop flag lets the loop finish its current pass and then exit. Clearing the field
        // means queueEventForUpdateThread drops new events until resume(), and isUpdateThread()
        // answers true on any thread.
        UpdateThread thread = updateThread;
        if (thread != null) {
            thread.stopThread();
            updateThread = null;
        }
        updateAndDrawSuspended = true;
    }

    /**
     * Resumes rendering.
     */
    public void resume() {
        FilteredLog.d(TAG, "resume()");
        UpdateThread thread = updateThread;
        // A new thread is started when none exists, when the old one has died, or when it has been
        // asked to stop. Otherwise the running thread is kept, so repeated resume() calls start no
        // extra threads.
        if (thread == null || !thread.isAlive() || updateThread.isStopping()) {
            updateThread = new UpdateThread();
            updateThread.start();
        }
        updateAndDrawSuspended = false;
    }

    /**
     * Should be called on initialization of the render target.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        FilteredLog.d(TAG, "SurfaceCreated");
        GameController gc = GameController.getInstance();
        // A newly created surface comes with a new GL context, so the atlas is flagged and the
        // next onDrawFrame uploads it again.
        gc.getTextureAtlas().setNeedsRealization(true);
    }

    /**
     * Called on even-change such as change in screen orientation.
     */
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        FilteredLog.d(TAG, "SurfaceChanged w=" + w + " h=" + h);
        // Set the viewport.
        gl.glViewport(0, 0, w, h);
        // Set quality hints.
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glEnable(GL10.GL_POINT_SMOOTH);
        gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glClearColor(0f, 0f, 0f, 1.0f);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // Setup orthographic matrix.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // This maps one unit to one pixel, with the origin at the top left and y growing downward.
        // For example, on a 480x800 surface the point (480, 800) is the bottom-right corner.
        GLU.gluOrtho2D(gl, 0f, w, h, 0f);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
        // Setup view matrix.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        viewRect.right = w;
        viewRect.bottom = h;
        // Square surfaces count as landscape: 480x800 gives true and 800x800 gives false.
        final boolean isPortrait = (h > w) ? true : false;
        final Layer scene = GameController.getInstance().getScene();
        if (scene != null) {
            // The change is handed to the update thread, so the scene reacts there under drawLock
            // and not on the GL thread. If no update thread exists, the event is not queued.
            queueEventForUpdateThread(new Runnable() {
                public void run() {
                    scene.onScreenOrientationChange(isPortrait, viewRect);
                }
            });
        }
    }

    public Rect getViewRect() {
        return viewRect;
    }

    public void logFps() {
        // check if FPS logging is desired
        if (FilteredLog.isLoggable("", Log.DEBUG)) {
            // query elapsed millis
            long elapsedMillis = SystemClock.uptimeMillis() - snapshotFPSStartMillis;
            // Rates are counts divided by the window length. For example, 260 drawn frames over
            // 5200 ms gives 50 per second, and 300 updates gives 57.7, so draw/update is about
            // 0.87.
            if (elapsedMillis > FPS_SNAPSHOT_MILLIS) {
                float elapsedSecs = elapsedMillis / 1000.0F;
                float virtualFPS = snapshotVirtualFrameCount / elapsedSecs;
                float realFPS = snapshotRealFrameCount / elapsedSecs;
                float updateFPS = snapshotUpdateCount / elapsedSecs;
                FilteredLog.d("FPS", "virtual=" + virtualFPS + " drawn=" + realFPS + " update="
                        + updateFPS + " draw/update=" + (realFPS / updateFPS));
                snapshotFPSStartMillis = SystemClock.uptimeMillis();
                // All three counters restart together, so the next window's rates share the same
                // time span.
                snapshotVirtualFrameCount = snapshotRealFrameCount = snapshotUpdateCount = 0;
            }
        }
    }

    public void onDrawFrame(GL10 gl) {
        // While suspended, no frame is counted and the atlas is left untouched.
        if (updateAndDrawSuspended) {
            FilteredLog.d("kage", "onDrawFrame drawSuspend");
            return;
        }

        GameController gc = GameController.getInstance();
        synchronized (drawLock) {
            Layer scene = gc.getScene();
            if (scene == null) {
                return;
            }
            snapshotRealFrameCount++;

            TextureAtlas textureAtlas = gc.getTextureAtlas();
            // At most one atlas job runs per frame, in priority order: full regeneration, then
            // re-upload, then refreshing only the invalid textures. The job runs before the clear,
            // so the scene draws with current textures.
            if (textureAtlas.needsRecalc()) {
                long start = System.currentTimeMillis();
                textureAtlas.generateAtlas(gl);
                FilteredLog.d(TAG, "---> generateAtlas() took "
                        + (System.currentTimeMillis() - start) + "ms");
            } else if (textureAtlas.needsRealizaton()) {
                long start = System.currentTimeMillis();
                textureAtlas.realize(gl);
                FilteredLog.d(TAG, "---> textureAtlas.realize() took "
                        + (System.currentTimeMillis() - start) + "ms");
            } else if (textureAtlas.texturesNeedUpdates()) {
                textureAtlas.updateInvalidTextures(gl);
            }

            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // This resets the modelview matrix, which onSurfaceChanged left selected, so each
            // frame starts from identity.
            gl.glLoadIdentity();

            scene.draw(gl);
        }
    }

    public void queueEventForUpdateThread(Runnable event) {
        UpdateThread thread = updateThread;
        if (thread != null) {
            thread.queueEvent(event);
        }
    }

    /**
     * This also returns true when no update thread exists, for example while suspended.
     */
    public boolean isUpdateThread() {
        UpdateThread thread = updateThread;
        return Thread.currentThread() == thread || thread == null;
    }

    /**
     * This thread performs continuous updates to the game
     */
    private final class UpdateThread extends Thread {
        private volatile boolean stop;
        private Queue<Runnable> eventQueue = pendingEvents;
        /**
         * The pause after each update is fixed and not shortened by the update's own duration, so
         * the real rate stays below 1000/16 = 62.5 per second, or 31.25 at 32 ms.
         */
        private long frameSleepTime = 16;// 62fps

        public UpdateThread() {
            super("UpdateThread");

            // sleep longer for reduced GPU speeds
            if (AppConfig.getInstance().isReducedSpeedGPU()) {
                frameSleepTime = 32; // 31fps
            }
        }

        /**
         * Continuous updates.
         */
        @Override
        public void run() {
            while (!stop) {
                // While suspended, the loop neither updates nor drains events and only rechecks
                // every 250 ms. A stop request still ends it at the next check.
                if (updateAndDrawSuspended) {
                    SystemClock.sleep(250);
                    continue;
                }
                // Holding drawLock for the whole update keeps onDrawFrame from drawing a
                // half-updated scene.
                synchronized (drawLock) {
                    update();
                }
                SystemClock.sleep(frameSleepTime);
            }
            FilteredLog.d(TAG, "UpdateThread received stop");
        }

        private void update() {
            // start a new time slice for this frame
            GameController gameController = GameController.getInstance();
            gameController.startSlice();
            // Both counters rise together here, so the virtual and update rates in logFps come out
            // equal.
            snapshotVirtualFrameCount++;
            snapshotUpdateCount++;

            // Calculate and print the FPS;
            logFps();

            // Process all events within this thread (thread safe)
            while (!eventQueue.isEmpty()) {
                // Events run before the scene update, and they run even when there is no scene.
                Runnable runnable = eventQueue.poll();
                runnable.run();
            }

            Layer scene = gameController.getScene();
            if (scene == null) {
                return;
            }
            scene.update();
            // A redraw is requested only if a requester is set and the scene reports changes;
            // otherwise this update triggers no frame.
            if (renderRequestable != null && scene.needsRedraw()) {
                renderRequestable.requestRender();
            }
        }

        void stopThread() {
            // This only sets the flag. The loop sees it at its next check, after any running
            // update and sleep.
            stop = true;
        }

        public boolean isStopping() {
            return stop;
        }

        public void queueEvent(Runnable event) {
            eventQueue.add(event);
        }
    }

    /**
     * Interface for requesting a redraw.
     */
    public interface RenderRequestable {
        void requestRender();
    }
}
