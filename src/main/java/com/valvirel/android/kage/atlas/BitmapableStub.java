package com.valvirel.android.kage.atlas;

import android.graphics.Bitmap;

/**
 * This Bitmapable only creates an empty bitmap of the given size; it doesn't
 * draw anything into it. This also is a very simple
 * implementation of Bitmapable that makes it easy to see how to use the
 * Bitmapable interface.
 */
public class BitmapableStub implements Bitmapable {
    private int width;
    private int height;

    /**
     * Sizes are used as given, and createBitmap throws if either one is not positive.
     */
    public BitmapableStub(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap acquireBitmap() {
        // This returns a new transparent bitmap on each call, with default density, unlike the
        // other implementations. releaseBitmap recycles it.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void releaseBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    public void reclaim() {

    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }
}
