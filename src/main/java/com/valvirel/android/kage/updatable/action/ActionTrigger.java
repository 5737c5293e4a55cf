package com.valvirel.android.kage.updatable.action;

/**
 * Use this class with the included UpdatableActions to add wait conditions
 * from one action to another.
 * 
 * Primarily used with the FinishOnTriggerAction and TripTriggerAction classes.
 *
 */
public class ActionTrigger {
	/**
	 * Once tripped, the flag stays set until reset(); tripping again changes nothing.
	 */
	private boolean tripped = false;
	
	/**
	 * @return True if the trigger has been tripped, false otherwise
	 */
	public boolean isTripped() {
		return tripped;
	}
	
	/**
	 * Trips the trigger.  
	 */
	public void trip() {
		this.tripped = true;
	}
	
	/**
	 * Resets the trigger to its default.  
	 */
	public void reset() {
		this.tripped = false;
	}
}
