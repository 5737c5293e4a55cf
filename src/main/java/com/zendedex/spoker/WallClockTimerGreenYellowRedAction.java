package com.zendedex.spoker;

import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.SpriteAction;

/**
 * Wall clock based timer that tints its sprite from green through yellow to red.
 */
final class WallClockTimerGreenYellowRedAction extends SpriteAction {
	
	private float duration;
	private float totalTime;
	private long wallClockStartTime;

	WallClockTimerGreenYellowRedAction(Sprite sprite, int durationMillis, int totalTimeMillis) {
		super(sprite);
		
		setTimes(durationMillis, totalTimeMillis);
		
		reset();
	}
	
	public void setTimes(int newDurationMillis, int newTotalTimeMillis) {
		this.duration = newDurationMillis;
		this.totalTime = newTotalTimeMillis;		
	}

	@Override
	public void reset() {
		super.reset();

		wallClockStartTime = System.currentTimeMillis();
	}

	@Override
	public void updateAction() {
		
		// Figure out how much time has elapsed, and the share of the total time that is left
		final float elapsedTime = System.currentTimeMillis() - wallClockStartTime;
		final float timeLeft = duration - elapsedTime;
		
		final float fractionLeft = timeLeft / totalTime;
		
		final float fractionElapsed = 1 - fractionLeft;
		final float red;
		final float green;
		if (elapsedTime >= this.duration) {
			green = 0;
			red = 1;
			this.setFinished(true);
		}
		else if (fractionElapsed < 0.5f) {
			green = 1;
			red = fractionElapsed * 2;
		} else {
			red = 1;
			green = (1 - fractionElapsed) * 2;
		}
		
		getSprite().setRGBA(red, green, 0.0f, 1.0f);
	}

}
