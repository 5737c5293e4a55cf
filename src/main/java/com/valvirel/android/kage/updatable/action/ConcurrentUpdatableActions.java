package com.valvirel.android.kage.updatable.action;

/**
 * An UpdatableActionList which runs all of the Actions it contains concurrently
 *
 */
public class ConcurrentUpdatableActions extends UpdatableActionList {
	public ConcurrentUpdatableActions() {

	}
	
	@Override
	public void updateAction() {
		// Finishes only once every child has; finished children are skipped, and an empty list
		// finishes on its first update.
		boolean isFinished = true;
		
		for (UpdatableAction action: getActions()) {
			if (!action.isFinished()) {
				action.update();
				if (!action.isFinished()) {
					isFinished = false;
				}
			}
		}
		
		if (isFinished) {
			setFinished(true);
		}
	}
}
