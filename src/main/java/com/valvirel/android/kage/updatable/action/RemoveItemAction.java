package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.Item;
import com.valvirel.android.kage.renderable.Layer;

/**
 * Removes an item from a layer when the action runs, then finishes.
 *
 * @see com.valvirel.android.kage.util.RemoveItemFromLayerRunnable
 */
public class RemoveItemAction extends UpdatableAction {
	private Layer layer;
	private Item item;

	public RemoveItemAction(Layer layer, Item item) {
		this.layer = layer;
		this.item = item;
	}

	@Override
	public void updateAction() {
		setFinished(true);
		layer.remove(item);
	}
}
