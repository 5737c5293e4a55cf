package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.easing.EasingFunction;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * Rotates a Sprite about (xOrigin, yOrigin) to endDegrees over duration ms.
 */
public class RotateAction extends SpriteAction {
	private float deltaDegrees;
	private float startDegrees;
	private float endDegrees;
	private float xOrigin;
	private float yOrigin;
	private int duration;
	private EasingFunction easingFunction;
	private boolean needsInit;
	private boolean relativeStart;

	public RotateAction(Sprite sprite, 
			float startDegrees, 
			float endDegrees, 
			float xOrigin, 
			float yOrigin, 
			int duration, 
			EasingFunction easingFunction) {
		super(sprite);
		this.startDegrees = startDegrees;
		this.relativeStart = false;
		this.endDegrees = endDegrees;
		this.xOrigin = xOrigin;
		this.yOrigin = yOrigin;
		this.duration = duration;
		this.easingFunction = easingFunction;

		// needsInit defers the delta to the first update, so both constructors share one path.
		reset();
	}
	
	/**
	 * Rotate the Sprite with the given EasingFunction to the given number of degrees
	 * over the given duration, starting from the Sprite's rotation when the action starts
	 * 
	 * @param sprite
	 * 			 The sprite to operate on
	 * @param endDegrees
	 * 			 The rotation to end at
	 */
	public RotateAction(Sprite sprite, 
			float endDegrees, 
			float xOrigin, 
			float yOrigin, 
			int duration, 
			EasingFunction easingFunction) {
		super(sprite);
		this.relativeStart = true;
		this.endDegrees = endDegrees;
		this.xOrigin = xOrigin;
		this.yOrigin = yOrigin;
		this.duration = duration;
		this.easingFunction = easingFunction;

		reset();
	}

	@Override
	public void reset() {
		super.reset();
		needsInit = true;
	}
	
	@Override
	public void updateAction() {
		Sprite sprite = getSprite();
		
		if (this.needsInit) {
			this.needsInit = false;
			if (this.relativeStart) {
				// Read at the first update after each reset(); e.g. a rotation of 30 with an end
				// of 90 gives a delta of 60.
				this.startDegrees = sprite.getRotation();
			}
			this.deltaDegrees = this.endDegrees - this.startDegrees;
		}

		long diffTime = getElapsedTime();
		
		float currentDegrees = easingFunction.ease(diffTime, startDegrees, 
				deltaDegrees, duration);

		// Snaps to endDegrees once time is up.
		if (diffTime >= duration) {
			setFinished(true);
			currentDegrees = this.endDegrees;
		}

		sprite.setRotation(currentDegrees, xOrigin, yOrigin);
	}

}
