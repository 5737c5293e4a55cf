package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.Sound;

/**
 * A simple action for playing a Sound. Nice for working with UpdatableActionList.
 *
 */
public class PlaySoundAction extends UpdatableAction {
	private Sound sound;
	
	public PlaySoundAction(Sound sound) {
		this.sound = sound;
	}

	@Override
	public void updateAction() {
		// Finishes after one update; a null sound is skipped.
		setFinished(true);
		if (sound != null) {
			this.sound.play();
		}
	}
}
