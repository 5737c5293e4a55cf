/*
 * Hosts the GameRenderer in a GLSurfaceView and forwards key, touch, trackball, pause and resume
 * events to the GameController singleton. The constructor registers this view with the renderer as
 * its RenderRequestable, so requestRender() calls from the update thread schedule frames, and
 * frames are drawn only on request because the render mode is when-dirty. It also hands the
 * controller the context and a new SoundController. A nested EGLConfigChooser scores every config
 * the display offers by its distance from 8 bits per colour channel and a 24-bit depth buffer,
 * then keeps the closest one.
 */
package com.valvirel.android.kage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.util.FilteredLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Game view. This class hosts the GameRenderer and forwards the UI
 * events (touch, trackball and key input, pause and resume) to the
 * GameController.
 *
 * WARNING: this class must not implement any OpenGL functionality
 * on its own. OpenGL functionality should be implemented in
 * GameRenderer since that class is run in the OpenGL thread.
 *
 */
public final class GameView extends GLSurfaceView implements GameRenderer.RenderRequestable {

    /**
     * Picks the available EGL config closest to RGBA8888 with a 24-bit depth buffer.
     */
    private static final class MaxColorEGLConfigChooser implements EGLConfigChooser {
        /**
         * Target sizes are in bits. A config's distance is the sum of its absolute differences
         * from these targets, and stencil size is logged but not scored.
         */
        private static final int LIKE_RED_SIZE = 8;
        private static final int LIKE_GREEN_SIZE = 8;
        private static final int LIKE_BLUE_SIZE = 8;
        private static final int LIKE_ALPHA_SIZE = 8;
        private static final int LIKE_DEPTH_SIZE = 24;

        /**
         * The attribute list holds only the terminator, so eglChooseConfig returns every config of
         * the display.
         */
        private static final int[] requestedConfig = { EGL10.EGL_NONE };

        /**
         * This one-element buffer receives each attribute query and is reused across calls.
         */
        private int[] tmpValue = new int[1];

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] numConfigs = new int[1];
            // The first call passes a null array only to learn the count; the second fills an
            // array of that size.
            if (!egl.eglChooseConfig(display, requestedConfig, null, 0, numConfigs)) {
                throw new IllegalArgumentException("eglChooseConfig for count failed");
            }
            int numConfigInt = numConfigs[0];
            if (numConfigInt <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[numConfigInt];
            if (!egl.eglChooseConfig(display, requestedConfig, configs, numConfigInt, numConfigs)) {
                throw new IllegalArgumentException("eglChooseConfig for values failed");
            }
            int mostLikeConfigDistance = Integer.MAX_VALUE;
            EGLConfig mostLikeConfig = null;
            for (int i = 0; i < numConfigInt; i++) {
                EGLConfig config = configs[i];
                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                // For example, r5 g6 b5 a0 depth16 scores 3+2+3+8+8 = 24, while 8/8/8/8/24 scores
                // 0.
                int distanceToLike = Math.abs(r - LIKE_RED_SIZE) + Math.abs(g - LIKE_GREEN_SIZE)
                        + Math.abs(b - LIKE_BLUE_SIZE) + Math.abs(a - LIKE_ALPHA_SIZE)
                        + Math.abs(d - LIKE_DEPTH_SIZE);
                Log.d("EGLConfig", "EGLConfig: r=" + r + " g=" + g + " b=" + b + " a=" + a
                        + " depth=" + d + " distance=" + distanceToLike + " stencil=" + s);
                // Strict less-than keeps the first of several equally close configs.
                if (distanceToLike < mostLikeConfigDistance) {
                    mostLikeConfigDistance = distanceToLike;
                    mostLikeConfig = config;
                }
            }
            if (mostLikeConfig == null) {
                throw new IllegalStateException("Could not find matching configuration");
            }
            return mostLikeConfig;
        }

        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config,
                int attribute, int defaultValue) {
            // Every caller passes 0, so an attribute that can't be read counts as zero bits and
            // adds its full target size to the distance.
            if (egl.eglGetConfigAttrib(display, config, attribute, tmpValue)) {
                return tmpValue[0];
            }
            return defaultValue;
        }
    }

    public GameView(Context context) {
        super(context);
        FilteredLog.d("GE", "GameView.<init>");
        GameController controller = GameController.getInstance();
        GameRenderer renderer = controller.getRenderer();
        // This is set before the renderer is attached, so updates can request frames as soon as
        // rendering starts.
        renderer.setRenderRequestable(this);

        controller.setContext(getContext());
        // A new SoundController is built for this view from the same context and handed to the
        // controller.
        SoundController soundController = new SoundController(context);
        controller.setSoundController(soundController);

        // RGB888 surface with a 16-bit depth buffer, no alpha and no stencil
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);

        // set renderer
        setRenderer(renderer);
        // configure this view to be driven by the app
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Focus in both touch and non-touch modes lets the view receive the key events passed to
        // onKeyDown and onKeyUp.
        setFocusable(true);
        setFocusableInTouchMode(true);

        // tell OpenGL to not release context when the activity is suspended
        if (Build.VERSION.SDK_INT >= 11) {
            // This is available from API level 11. On older releases the context can still be lost
            // on pause, and then onSurfaceCreated flags the atlas for upload again.
            setPreserveEGLContextOnPause(true);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // keyCode is not used, because the KeyEvent carries both the key and whether it is a press
        // or a release.
        return GameController.getInstance().handleKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return GameController.getInstance().handleKeyEvent(event);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The handler's result is ignored and true is returned, so the view keeps receiving the
        // rest of each touch gesture.
        GameController.getInstance().handleMotionEvent(motionEvent);
        return true;
    }

    public boolean onTrackballEvent(MotionEvent motionEvent) {
        return GameController.getInstance().handleTrackballEvent(motionEvent);
    }

    @Override
    public void onPause() {
        // The GLSurfaceView call runs before the game is suspended, and onResume keeps the same
        // order so the GL thread is resumed before the game.
        super.onPause();
        GameController.getInstance().suspend();
    }

    @Override
    public void onResume() {
        super.onResume();
        GameController.getInstance().resume();
    }
}
