package com.valvirel.android.kage.updatable.action;

/**
 * Wraps an UpdatableAction and waits for a trigger.  Once the trigger
 * is tripped, the UpdatableAction that was wrapped is finished.   This
 * is useful using a TripTriggerAction and related setup.
 * 
 * That is, you should do something like:
 * 
 * ActionTrigger trigger = new ActionTrigger();
 * 
 * Updatable action = ...(something long running, like a forever looping tile animation)...
 * UpdatableActionList list = new UpdatableActionList();
 * list.add(new FinishOnTriggerAction(action, trigger));
 * list.add(...(something that trips the trigger)...);
 * 
 * sprite.setSpriteAction(list);
 * 
 * //sprite will stop animating when list is run to completion
 *
 */
public class FinishOnTriggerAction extends UpdatableAction {
	private UpdatableAction action;
	private ActionTrigger trigger;
	
	public FinishOnTriggerAction(UpdatableAction action, ActionTrigger trigger) {
		this.action = action;
		this.trigger = trigger;
	}

	@Override
	public void update() {
		//always run.
		this.setFinished(false);
		this.updateAction();
	}
	
	@Override
	public void updateAction() {
		// The wrapped action is only marked finished here, never updated; it has to be run
		// elsewhere.
		if (trigger.isTripped()) {
			action.setFinished(true);
		}
		
		//this action always marks itself finished after each check
		this.setFinished(true);
	}
}
