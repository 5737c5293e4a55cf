package com.valvirel.android.kage.updatable.action;

import java.util.Random;

/**
 * An UpdatableAction which waits a random (but reflectively constant, for the purpose of reset()) 
 * amount of time  and then finishes. 
 * This can be useful as-is, but is more often used chained with other actions
 * in an UpdatableActionList.
 *
 */
public class RandomDelayAction extends UpdatableAction {
	private int minDuration;
	private int maxDuration;
	private Random random = new Random();
	private int duration;
	
	public RandomDelayAction(int minDuration, int maxDuration) {
		this.minDuration = minDuration;
		this.maxDuration = maxDuration;
		reset();
	}
	
	@Override
	public void reset() {
		super.reset();
		// Picks from [min, max); e.g. 100 and 300 give 100 to 299 ms. maxDuration must exceed
		// minDuration or nextInt throws.
		this.duration = this.minDuration + 
				random.nextInt(this.maxDuration - this.minDuration);
	}
	
	@Override
	public void updateAction() {
		if (getElapsedTime() >= this.duration) {
			setFinished(true);
		}
	}
}
