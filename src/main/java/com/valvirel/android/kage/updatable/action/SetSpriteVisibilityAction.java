/*
 * Shows or hides its Sprite on its first update, then finishes.
 */
package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.sprite.Sprite;

/**
 * Sets the Sprite to be visible or not
 *
 */
public class SetSpriteVisibilityAction extends SpriteAction {
	private boolean visible;
	
	public SetSpriteVisibilityAction(Sprite sprite, boolean visible) {
		super(sprite);
		this.visible = visible;
	}

	@Override
	public void updateAction() {
		// Finishing first means later update calls skip the change.
		setFinished(true);
		getSprite().setVisible(this.visible);
	}
}
