package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.easing.EasingFunction;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * Fades a Sprite's alpha over duration ms and snaps to endValue on the last update.
 */
public class AlphaAction extends SpriteAction {
	private float startValue;
	private float endValue;
	private float deltaValue;
	private int duration;
	private EasingFunction easingFunction;
	private boolean needsInit;
	private boolean isFixedStart;
	
	public AlphaAction(Sprite sprite, 
			float startValue, 
			float endValue, 
			int duration, 
			EasingFunction easingFunction) {
		super(sprite);
		this.startValue = startValue;
		this.endValue = endValue;
		this.deltaValue = endValue - startValue;
		this.duration = duration;
		this.easingFunction = easingFunction;
		// The start is fixed here, so the first update needs no read from the sprite.
		this.needsInit = false;
		this.isFixedStart = true;
	}
	
	/**
	 * Create an action that will animate a Sprite to the given 
	 * alpha using the given EasingFunction, over the given amount
	 * of time. The calculation for the starting alpha is performed after the first execution.
	 * 
	 * @param sprite
	 *            The Sprite to perform the action on
	 * @param endValue
	 *            The single value (0.0 - 1.0 range)
	 * @param duration
	 *            The duration of the effect
	 * @param easingFunction
	 *            The EasingFunction to use
	 */
	public static AlphaAction createAlphaToAction(Sprite sprite, 
			float endValue, 
			int duration, 
			EasingFunction easingFunction) {
		AlphaAction action = new AlphaAction(sprite, 0, endValue, 
				duration, easingFunction);
		// The start value is read from the sprite's alpha at the first update, and again after
		// each reset().
		action.needsInit = true;
		action.isFixedStart = false;
		return action;
	}
	
	@Override
	public void reset() {
		super.reset();
		// With a fixed start, the init step only clears this flag.
		needsInit = true;
	}
	
	@Override
	public void updateAction() {
		Sprite sprite = getSprite();

		if (needsInit) {
			if (!isFixedStart) {
				this.startValue = sprite.getAlpha();
				this.deltaValue = endValue - startValue;
			}
			
			needsInit = false;
		}
		
		long diffTime = getElapsedTime();
		float currentValue = easingFunction.ease(diffTime, startValue, deltaValue, duration);

		// Past the end the eased value is dropped so the sprite lands exactly on endValue.
		if (diffTime >= duration) {
			setFinished(true);
			currentValue = endValue;
		}
		
		sprite.setAlpha(currentValue);
	}

}
