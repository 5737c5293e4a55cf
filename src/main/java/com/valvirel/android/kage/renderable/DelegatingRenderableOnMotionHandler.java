package com.valvirel.android.kage.renderable;

import android.view.MotionEvent;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.listeners.MotionEventListener;

/**
 * A utility for delegating onMotion calls to Renderables.
 */
public class DelegatingRenderableOnMotionHandler {

	/**
	 * Set once a delegate accepts ACTION_DOWN. While it is set, events skip the bounds test until
	 * UP or CANCEL. The flag is not tied to a specific renderable.
	 */
	private boolean hasDrag = false;

	/**
	 * Forwards the the MotionEvent to the given Renderable if it implements
	 * MotionEventListener.
	 * 
	 * @param event
	 *            the motion event
	 * @param renderable
	 *            the renderable
	 * @param offsetX
	 *            the horizontal offset of the Renderable
	 * @param offsetY
	 *            the vertical offset of the Renderable
	 * @return true if the delegate handled the event, false otherwise
	 */
	public boolean onMotion(MotionEvent event, Renderable renderable,
			float offsetX, float offsetY) {
		if (!(renderable instanceof MotionEventListener)) {
			return false;
		}
		int x = (int) (event.getX() - offsetX);
		int y = (int) (event.getY() - offsetY);
		MotionEventListener delegate = (MotionEventListener) renderable;
		if (hasDrag) {
			// Any other action during a drag falls through to the normal bounds test.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return invokeDelegateOnMotion(delegate, event, offsetX, offsetY);
			case MotionEvent.ACTION_UP:
				hasDrag = false;
				return invokeDelegateOnMotion(delegate, event, offsetX, offsetY);
			case MotionEvent.ACTION_MOVE:
				return invokeDelegateOnMotion(delegate, event, offsetX, offsetY);
			case MotionEvent.ACTION_CANCEL:
				hasDrag = false;
				return invokeDelegateOnMotion(delegate, event, offsetX, offsetY);
			}
		}
		// The bounds test uses coordinates local to the renderable, truncated to int.
		if (renderable.getBounds().contains(x, y)) {
			boolean handled = invokeDelegateOnMotion(delegate, event, offsetX,
					offsetY);
			if (handled) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hasDrag = true;
				}
				return true;
			}
		}
		return false;
	}

	private boolean invokeDelegateOnMotion(MotionEventListener it,
			MotionEvent event, float offsetX, float offsetY) {
		// The event is copied because offsetLocation mutates it. The caller's event keeps screen
		// coordinates. The copy goes back to the pool after use.
		MotionEvent cloned = MotionEvent.obtain(event);
		cloned.offsetLocation(-offsetX, -offsetY);
		boolean result = it.onMotion(cloned);
		cloned.recycle();
		return result;
	}
}
