/*
 * Base for actions that act on one Sprite, fixed at construction and read through getSprite.
 */
package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.sprite.Sprite;

public abstract class SpriteAction extends UpdatableAction {
	private Sprite sprite;
	
	public SpriteAction(Sprite sprite) {
		this.sprite = sprite;
	}
	
	public Sprite getSprite() {
		return this.sprite;
	}
}
