package com.valvirel.android.kage.updatable.action;

/**
 * A convenience action for executing actions in their own in-game time, painlessly. A great way
 * to modify Actions that are in-progress, or launch other Actions asynchronously.
 *
 */
public class ExecuteAction extends UpdatableAction {
	private Runnable runnable;

	public ExecuteAction(Runnable ex) {
		this.runnable = ex;
	}

	@Override
	public void updateAction() {
		// Marked finished before running, so the runnable runs once and a null runnable simply
		// finishes.
		setFinished(true);
		if (runnable != null) {
			runnable.run();
		}
	}
}
