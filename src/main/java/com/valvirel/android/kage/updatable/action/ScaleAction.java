package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.easing.EasingFunction;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * Scales a Sprite about (xOrigin, yOrigin) between start and end multipliers over duration ms.
 */
public class ScaleAction extends SpriteAction {
	private float startXMultiplier;
	private float startYMultiplier;
	private float endXMultiplier;
	private float endYMultiplier;
	private float deltaXMultiplier;
	private float deltaYMultiplier;
	private float xOrigin;
	private float yOrigin;
	private int duration;
	private EasingFunction easingFunction;
	private boolean needsInit;
	private boolean isFixedStart;

	public ScaleAction(Sprite sprite, 
			float startXMultiplier, 
			float startYMultiplier, 
			float endXMultiplier, 
			float endYMultiplier, 
			float xOrigin, 
			float yOrigin, 
			int duration, 
			EasingFunction easingFunction) {
		super(sprite);
		this.startXMultiplier = startXMultiplier;
		this.startYMultiplier = startYMultiplier;
		this.endXMultiplier = endXMultiplier;
		this.endYMultiplier = endYMultiplier;
		this.deltaXMultiplier = endXMultiplier - startXMultiplier;
		this.deltaYMultiplier = endYMultiplier - startYMultiplier;
		this.xOrigin = xOrigin;
		this.yOrigin = yOrigin;
		this.duration = duration;
		this.easingFunction = easingFunction;
		// With a fixed start the deltas are already right, so the init step has nothing to do.
		this.needsInit = false;
		this.isFixedStart = true;
	}

	/**
	 * Create an action that will animate a Sprite to the given 
	 * scale using the given EasingFunction, over the given amount
	 * of time. The calculation for the starting scale is performed after the first execution.
	 * 
	 * @param sprite
	 *            The Sprite to perform the action on
	 * @param endXMultiplier
	 *            The X multiplier to scale to.
	 * @param endYMultiplier
	 *            The Y multiplier to scale to.
	 * @param duration
	 *            The duration of the effect
	 * @param easingFunction
	 *            The EasingFunction to use
	 */
	public static ScaleAction createScaleToAction(Sprite sprite, 
			float endXMultiplier, 
			float endYMultiplier, 
			float xOrigin, 
			float yOrigin, 
			int duration, 
			EasingFunction easingFunction) {
		// The start multipliers given here are overwritten by the sprite's scale at the first
		// update.
		ScaleAction action = new ScaleAction(sprite, 0, 0, endXMultiplier, endYMultiplier,
				xOrigin, yOrigin, duration, easingFunction);
		action.needsInit = true;
		action.isFixedStart = false;
		return action;
	}
	
	@Override
	public void reset() {
		super.reset();
		needsInit = true;
	}
	
	@Override
	public void updateAction() {
		Sprite sprite = getSprite();

		if (needsInit) {
			if (!isFixedStart) {
				// The deltas must follow the new start; e.g. a sprite at 2.0 scaling to 1.0 gets a
				// delta of -1.0.
				this.startXMultiplier = sprite.getScaleX();
				this.startYMultiplier = sprite.getScaleY();
				this.deltaXMultiplier = endXMultiplier - startXMultiplier;
				this.deltaYMultiplier = endYMultiplier - startYMultiplier;
			}
			
			needsInit = false;
		}
		
		long diffTime = getElapsedTime();
		float currentXMultiplier = easingFunction.ease(diffTime, startXMultiplier, deltaXMultiplier, duration);
		float currentYMultiplier = easingFunction.ease(diffTime, startYMultiplier, deltaYMultiplier, duration);

		// Snaps to the exact end multipliers once time is up.
		if (diffTime >= duration) {
			setFinished(true);
			currentXMultiplier = endXMultiplier;
			currentYMultiplier = endYMultiplier;
		}
		
		sprite.setScale(currentXMultiplier, currentYMultiplier, xOrigin, yOrigin);
	}

}
