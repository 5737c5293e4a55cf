/*
 * Contract for sources that produce a sized bitmap and take it back.
 */
package com.valvirel.android.kage.atlas;

import android.graphics.Bitmap;

public interface Bitmapable {
    Bitmap acquireBitmap();

    void releaseBitmap(Bitmap bitmap);

    void reclaim();

    int getHeight();

    int getWidth();
}
