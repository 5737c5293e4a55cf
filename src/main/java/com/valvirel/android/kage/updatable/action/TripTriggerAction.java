package com.valvirel.android.kage.updatable.action;

/**
 * Wraps an ActionTrigger and trips the trigger.   This
 * is useful using a FinishOnTriggerAction and related setup.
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
public class TripTriggerAction extends UpdatableAction {
	private ActionTrigger trigger;
	
	public TripTriggerAction(ActionTrigger trigger) {
		this.trigger = trigger;
	}

	@Override
	public void updateAction() {
		this.setFinished(true);
		// The trigger stays tripped until its own reset() is called; resetting this action does
		// not reset it.
		trigger.trip();
	}
}
