package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Updatable;

/**
 * An abstract class which wraps most of the boilerplate of keeping track of timing and
 * such for Updatables which are also Actions.
 *
 */
public abstract class UpdatableAction implements Updatable {
	private boolean finished = false;
	/**
	 * 0 means not started; update() stamps the slice start time when it sees 0.
	 */
	private long startTime = 0;
	
	public boolean isFinished() {
		return finished;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public void reset() {
		finished = false;
		startTime = 0;
	}
	
	/**
	 * @return The number of milliseconds that have elapsed since the first call to update()
	 */
	public long getElapsedTime() {
		// Before the first update, or after resetStartTime(), elapsed time is 0.
		if (startTime != 0) {
			return GameController.getSliceStartTime() - startTime;
		}
		return 0;
	}
	
	/**
	 * Resets the start time of this action.  This is useful for actions
	 * which have to be timed based on some event, like receiving a character
	 * of text, or some other time offset from the first call to update()
	 */
	public void resetStartTime() {
		startTime = 0;
	}
	
	public abstract void updateAction();

	@Override
	public void update() {
		// Stamped even when finished, and before updateAction, so the first updateAction sees 0
		// elapsed.
		if (startTime == 0) {
			startTime = GameController.getSliceStartTime();
		}
		
		if (!finished) {

			updateAction();
		}
	}
}
