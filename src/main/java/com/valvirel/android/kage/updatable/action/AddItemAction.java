package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.Item;
import com.valvirel.android.kage.renderable.Layer;

/**
 * Adds an item to a layer when the action runs, then finishes.
 */
public class AddItemAction extends UpdatableAction {
	private Layer layer;
	private Item item;

	public AddItemAction(Layer layer, Item item) {
		this.layer = layer;
		this.item = item;
	}

	@Override
	public void updateAction() {
		setFinished(true);
		layer.add(item);
	}
}
