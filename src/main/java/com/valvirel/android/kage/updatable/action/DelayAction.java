package com.valvirel.android.kage.updatable.action;

/**
 * An UpdatableAction which waits a fixed amount of time and then finishes. 
 * This can be useful as-is, but is more often used chained with other Actions
 * in an UpdatableActionList.
 *
 */
public class DelayAction extends UpdatableAction {
	private int duration;
	
	public DelayAction(int duration) {
		this.duration = duration;
	}
	
	@Override
	public void updateAction() {
		// With a duration of zero or less this finishes on the first update, where elapsed time is
		// 0.
		if (getElapsedTime() >= this.duration) {
			setFinished(true);
		}
	}
}
