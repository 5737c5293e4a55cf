/*
 * One-shot action that sets the Sprite's current tile index on its first update and finishes at
 * once.
 */
package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.sprite.Sprite;

public class SetTileAction extends SpriteAction {
	private int tileIdx;
	
	public SetTileAction(Sprite sprite, int tileIdx) {
		super(sprite);
		this.tileIdx = tileIdx;
	}

	@Override
	public void updateAction() {
		setFinished(true);
		getSprite().setCurrentTileIndex(this.tileIdx);
	}

}
