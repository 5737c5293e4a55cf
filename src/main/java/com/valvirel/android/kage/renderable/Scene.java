package com.valvirel.android.kage.renderable;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.SoundController;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.util.FilteredLog;

/**
 * A single "screen" of the game.
 * 
 * Subclass Scene, override init(), and add Renderables to it.
 */
public class Scene extends Layer {
	private boolean motionEnabled = true;
	private boolean isInitialized = false;
	private boolean isInitializing = false;
	private long lastUpdateTime = 0L;

	public Scene() {
		super(true);
	}

	public boolean isTouchEnabled() {
		return motionEnabled;
	}

	public void setTouchEnabled(boolean b) {
		motionEnabled = b;
	}

	@Override
	public boolean onMotion(MotionEvent event) {
		// Short-circuits, so children get no touches before init or while touch is disabled. The
		// system pull-down handling below still runs.
		boolean handled = motionEnabled && isInitialized && super.onMotion(event);
		handleSystemOnMotion(event, handled);
		return handled;
	}
	
	private void handleSystemOnMotion(MotionEvent event, boolean handled) {
		GameController controller = GameController.getInstance();
		boolean pullDown = controller.isPullDownNotificationBarEnabled() &&
				MotionEvent.ACTION_DOWN == event.getAction();
		
		// Any down on any scene hides the bar while pull-down is enabled.
		if (pullDown && controller.isNotificationBarShown()) {
			controller.hideNotificationBar();
		}

		// Only the scene the controller currently shows may open the bar.
		if (controller.getScene() != this) {
			return;
		}

		if (!handled && pullDown) {
			// The threshold is the top twentieth of the view, using integer division: an 810 px
			// view gives 40.
			final float THRESHOLD = controller.getViewRect().height() / 20; 
			if (event.getY() <= THRESHOLD) {
				controller.showNotificationBar();
			}
		}
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (!isInitialized) return false;
		return super.onKeyEvent(keyCode, event);
	}

	@Override
	public void onOrientationChange(float[] values) {
		if (!isInitialized) return;
		super.onOrientationChange(values);
	}
	
	private void performInit() {
		/**
		 * Only run if the Scene is not currently initialized and we
		 * have a non-empty rect to work with.
		 */
		if (isInitialized || isInitializing) return;
		Rect b = GameController.getInstance().getViewRect();
		// An empty view rect defers init to a later update.
		if (b.width() == 0 || b.height() == 0) return;
		
		isInitializing = true;
		long start = System.currentTimeMillis();
		
		// If init() or resume() throws, isInitialized stays false, the flag below is reset, and
		// the next update tries again.
		try {
			init();
			resume();

			isInitialized = true;
		} finally {
			isInitializing = false;
		}
		
		long end = System.currentTimeMillis();
		FilteredLog.d("Scene", "---> init() took " + (end - start) + "ms");
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	@Override
	public synchronized void update() {
		// The time is recorded even before init, so the first dt after init covers one slice. The
		// very first update ever gets dt = t.
		long t = GameController.getSliceStartTime();
		long dt = t - lastUpdateTime;
		lastUpdateTime = t;
		
		if (!isInitialized) {
			performInit();
		}
		
		// Checked again because performInit may have succeeded during this call.
		if (isInitialized) {
			super.update();
			update(t, dt);
		}
	}
	
	/**
	 * Do stuff when the Scene is first updated with a non-empty view.
	 * resume() is called right after this.
	 */
	public void init() {
	}
	
	/**
	 * Do stuff with a frame's worth of time, once the Scene is initialized.
	 * 
	 * @param t The start time of the current slice
	 * @param dt The time since the previous update of this Scene
	 */
	public void update(long t, long dt) {
	}
	
	/**
	 * Ignored on purpose: a Scene's bounds are always the controller's view rect.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public synchronized void suspend() {
	}
	
	/**
	 * Marks the Scene to be redrawn. Called after init().
	 */
	public void resume() {
		this.needsRedraw = true;
	}

	@Override
	public Rect getBounds() {
		return GameController.getInstance().getViewRect();
	}
	
	public SoundController getSoundController() {
		return GameController.getInstance().getSoundController();
	}
	
	public TextureAtlas getTextureAtlas() {
		return GameController.getInstance().getTextureAtlas();
	}
}
