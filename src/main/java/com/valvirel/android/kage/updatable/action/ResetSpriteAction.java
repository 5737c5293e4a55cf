/*
 * One-shot action that returns its Sprite to a default state: visible, at the origin, unrotated,
 * unit scale and fully opaque.
 */
package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.sprite.Sprite;

public class ResetSpriteAction extends SpriteAction {
	public ResetSpriteAction(Sprite sprite) {
		super(sprite);
	}

	@Override
	public void updateAction() {
		setFinished(true);
		Sprite sprite = getSprite();
		sprite.setVisible(true);
		sprite.setPosition(0, 0);
		sprite.setRotation(0, 0, 0);
		sprite.setScale(1, 1, 0, 0);
		sprite.setAlpha(1);
	}
	
}
