package com.valvirel.android.kage.sprite;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.AndroidUtils;

/**
 * Taps are turned into a shrink-and-bounce animation, the select sound and the onSelect callback,
 * unless the button is disabled.
 */
public class TappableButtonSprite extends Sprite {
	private Runnable onSelect;
	private Sound selectSound;
	private GestureDetector gestureDetector;
	private boolean enabled = true;
	private boolean animateTap = true;

	public TappableButtonSprite(Context context, String name, Renderable renderable, Runnable onSelect, Sound selectSound) {
		super(renderable);
		this.setName(name);
		this.onSelect = onSelect;
		this.selectSound = selectSound;

		// The handler from AndroidUtils.getHandlerForUI() is given to the detector for its
		// internal timing messages.
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// A disabled button returns false so the tap is not consumed, and no
						// sound, animation or callback runs.
						if (!enabled) {
							return false;
						}
						
						// The select sound is played by this animation, so with animateTap off no
						// sound plays.
						if (animateTap) {
							// Shrinks to 90% of the scale read at tap time in 1 ms, then bounces
							// back over 100 ms; e.g. 1.0 goes to 0.9 and back to 1.0.
							float scaleX = getScaleX(), scaleY = getScaleY();
							UpdatableActionBuilder builder = 
									new UpdatableActionBuilder(TappableButtonSprite.this)
									.play(TappableButtonSprite.this.selectSound)
									.scale(scaleX, scaleY, scaleX * .9f, scaleY * .9f, .5f, .5f, 1, Linear.INSTANCE)
									.scale(scaleX * .9f, scaleY * .9f, scaleX, scaleY, .5f, .5f, 100, Bounce.OUT);

							// Replaces whatever action the sprite was running.
							TappableButtonSprite.this.clearAndSetSpriteAction(builder.getAction()); 
						}
						
						// The callback runs at once and does not wait for the animation.
						if (TappableButtonSprite.this.onSelect != null) {
							TappableButtonSprite.this.onSelect.run();
						}
						
						return true;
					}
				}, AndroidUtils.getHandlerForUI());
	}
	
	public TappableButtonSprite(Context context, Renderable renderable, Sound selectSound) {
		this(context, null, renderable, null, selectSound);
	}
	
	public TappableButtonSprite(Context context, Renderable renderable, Runnable onSelect, Sound selectSound) {
		this(context, null, renderable, onSelect, selectSound);
	}
	
	/**
	 * Set whether clicking on this button animates the button (default yes)
	 * 
	 * @param animateTap
	 *            The new value of animateTap
	 */
	public void setAnimateTap(boolean animateTap) {
		this.animateTap = animateTap;
	}

	/**
	 * @return The Sound effect that is played when the button is tapped
	 */
	public Sound getSelectSound() {
		return selectSound;
	}
	
	/**
	 * @param selectSound The selectSound to set
	 */
	public void setSelectSound(Sound selectSound) {
		this.selectSound = selectSound;
	}
	
	/**
	 * @param onSelect The onSelect to set
	 */
	public void setOnSelect(Runnable onSelect) {
		this.onSelect = onSelect;
	}
	
	/**
	 * @return True if the button is being allowed to be clicked on, false otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * @param enabled The new enabled value (see isEnabled())
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Call the button's associated onSelect Runnable
	 */
	public void onSelect() {
		// Requires onSelect to be set; the constructors without a Runnable leave it null.
		onSelect.run();
	}
	
	@Override
	public boolean onMotion(MotionEvent event) {		
		return gestureDetector.onTouchEvent(event);
	}
}
