/*
 * Captures a layer and an item at construction so the removal can be passed around as a Runnable.
 * Each call to run() asks that layer to remove that item.
 */
package com.valvirel.android.kage.util;

import com.valvirel.android.kage.Item;
import com.valvirel.android.kage.renderable.Layer;

/**
 * Runnable that removes item from layer.
 */
public class RemoveItemFromLayerRunnable implements Runnable {
    private Layer layer;
    private Item delete;

    public RemoveItemFromLayerRunnable(Layer layer, Item delete) {
        this.layer = layer;
        this.delete = delete;
    }

    @Override
    public void run() {
        layer.remove(delete);
    }
}
