package com.valvirel.android.kage.sprite;

import android.view.MotionEvent;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.updatable.action.ScaleAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;

/**
 * Simple class for adding a clickable 'button'.
 * <p>
 * Once down, the click must happen on the button; moving off the button cancels it (unless stayDownUntilUp is true).
 * 
 */
public class ButtonSprite extends Sprite {

	@SuppressWarnings("unused")
	private static final String TAG = "ButtonSprite";

	private Runnable onDown;
	private Runnable onClick;
	private Runnable onUp;

	private Sound selectSound;

	private boolean isDown = false;
	private boolean isEnabled = true;
	/**
	 * For some sprites, we want to stay down until a touch up even if drag occurs off the bounding box.
	 * NOTE: onUp only runs on cancel when this is true.
	 */
	private boolean stayDownUntilUp = false;

	/**
	 * One can call {@link #setSelectSound(Sound)} later to change the select sound of the button.
	 */
	public ButtonSprite(Renderable renderable, Runnable onClick, Sound sound) {
		super(renderable);
		this.onClick = onClick;
		setSelectSound(sound);
	}

	public ButtonSprite(Renderable renderable) {
		this(renderable, null, null);
	}

	public ButtonSprite(Renderable renderable, Runnable onClick) {
		this(renderable, onClick, null);
	}

	public Sound getSelectSound() {
		return selectSound;
	}

	public void setSelectSound(Sound selectSound) {
		this.selectSound = selectSound;
	}

	public Runnable getOnClick() {
		return onClick;
	}

	public void setOnClick(Runnable onClick) {
		this.onClick = onClick;
	}

	public void setOnDown(Runnable onDown) {
		this.onDown = onDown;
	}

	public void setOnUp(Runnable onUp) {
		this.onUp = onUp;
	}

	public void setStayDownUntilUp(boolean stayDownUntilUp) {
		this.stayDownUntilUp = stayDownUntilUp;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
		// set the opacity for the button based on its enabled state
		setAlpha(isEnabled ? 1.0f : 0.5f);
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public boolean onMotion(MotionEvent event) {
		// The parent sees every event before any enabled or visible checks.
		super.onMotion(event);

		// if we're down that implies we were previously enabled, so only check whether we're enabled if we're not currently down
		if (!isEnabled && !isDown) return false;
		if (!isVisible()) return false;

		final float touchX = event.getX();
		final float touchY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// With stayDownUntilUp, a press that starts or drags outside the bounds still counts
			// as down.
			if (!stayDownUntilUp && !getBounds().contains((int) touchX, (int) touchY)) {
				// not within the bounds, so don't handle the event
				cancel();
				return false;
			}
			// Repeated DOWN and MOVE events while down neither restart the animation nor rerun
			// onDown.
			if (!isDown) {
				// animate down
				clearAndSetSpriteAction(new ScaleAction(this, 1, 1, 0.9f, 0.9f, 0.5f, 0.5f, 50, Bounce.OUT));
				isDown = true;
				if (onDown != null) onDown.run();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!isDown) return false;
			// A release outside the bounds cancels even with stayDownUntilUp, so onClick does not
			// run.
			if (!getBounds().contains((int) touchX, (int) touchY)) {
				// cancelled
				cancel();
				return false;
			} else {
				// trigger the up animation (and sound)
				//@formatter:off
				clearAndSetSpriteAction(new UpdatableActionBuilder(this)
										.play(selectSound)
										.scale(0.9f, 0.9f, 1f, 1f, 0.5f, 0.5f, 100, Bounce.OUT)
										.getAction());
				//@formatter:on
				isDown = false;
				// isDown is already cleared, and onClick runs before onUp.
				if (onClick != null) onClick.run();
				if (onUp != null) onUp.run();
				return true;
			}
		case MotionEvent.ACTION_CANCEL:
			// Returns true even when the button was not down.
			cancel();
			return true;
		}
		return false;
	}

	/**
	 * Animates the button back up, then triggers the onUp action, but only when stayDownUntilUp is true.
	 */
	private void cancel() {
		// Calling this when not down does nothing, so it never runs onUp twice.
		if (!isDown) return;
		isDown = false;
		//@formatter:off
		clearAndSetSpriteAction(new ScaleAction(this, 0.9f, 0.9f, 1, 1, 
												0.5f, 0.5f, 50, Linear.INSTANCE));
		//@formatter:on
		if (onUp != null && stayDownUntilUp) onUp.run();
	}

}
