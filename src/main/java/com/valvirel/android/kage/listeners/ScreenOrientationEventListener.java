package com.valvirel.android.kage.listeners;

import android.graphics.Rect;

import com.valvirel.android.kage.Item;

/**
 * Implementers receive the new portrait flag and screen bounds after rotation.
 */
public interface ScreenOrientationEventListener extends Item {
	
	/**
	 * Event to indicate the screen has changed its orientation. This event is only sent <em>after</em> the
	 * orientation switch occurred.
	 */
	public void onScreenOrientationChange(boolean portrait, Rect screenBounds);
	
}
