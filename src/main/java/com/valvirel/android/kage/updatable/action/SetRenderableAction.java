package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * An Action which sets the current Renderable on the given Sprite
 */
public class SetRenderableAction extends SpriteAction {
	private Renderable renderable;
	
	public SetRenderableAction(Sprite s, Renderable renderable) {
		super(s);
		this.renderable = renderable;
	}

	@Override
	public void updateAction() {
		// One-shot: finished on its first update, so the renderable is set once per run.
		setFinished(true);
		getSprite().setRenderable(this.renderable);
	}
}
