package com.valvirel.android.kage.atlas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.valvirel.android.kage.GameController;

/**
 * This class wraps an android.graphics.drawable.Drawable so that it can be rendered
 * as a game image. Currently, it always forces the image to fill its target width and
 * height (it doesn't scale proportional).
 */
public class BitmapableDrawable implements Bitmapable {
    private Drawable drawable;
    private int width;
    private int height;

    /**
     * This constructor attempts to calculate a width and height that
     * matches the proportions of the drawable provided.
     */
    public BitmapableDrawable(int drawable) {
        this(drawable, 0);
    }

    /**
     * This constructor attempts to calculate a width and height that
     * matches the proportions of the drawable provided.
     */
    public BitmapableDrawable(int drawable, int width) {
        this(drawable, width, 0);
    }

    /**
     * This constructor attempts to calculate a width or height that
     * matches the proportion of the drawable provided if one of them is
     * not provided.
     */
    public BitmapableDrawable(int drawable, int width, int height) {
        this(GameController.loadDrawable(drawable), width, height);
    }

    /**
     * This throws if the drawable reports no positive intrinsic size, since that size is needed
     * for proportions and picture scaling.
     */
    public BitmapableDrawable(Drawable drawable, int width, int height) {
        this.drawable = drawable;
        int resourceWidth = drawable.getIntrinsicWidth();
        int resourceHeight = drawable.getIntrinsicHeight();
        if (resourceWidth <= 0 || resourceHeight <= 0) {
            throw new IllegalArgumentException("Drawable has no width or height");
        }

        this.width = width;
        this.height = height;

        // Zero means "derive from the other side"; negative values are kept as given.
        if (width == 0) {
            if (height == 0) {
                // If we're given neither width nor height, then use the drawable's size
                this.width = resourceWidth;
                this.height = resourceHeight;
            } else {
                // width of 0... calculate width based on resource's aspect ratio
                float aspectRatio = (float) height / resourceHeight;
                this.width = (int) Math.ceil(resourceWidth * aspectRatio);
            }
        }
        // This tests the parameters, not the fields, so it skips the both-zero case above. For
        // example, a 200x50 drawable with width 100 gets height 25.
        if (height == 0 && width != 0) {
            // height of 0... calculate based on the aspect ratio
            float aspectRatio = (float) width / resourceWidth;
            this.height = (int) Math.ceil(resourceHeight * aspectRatio);
        }
    }

    public BitmapableDrawable(BitmapableDrawable other, int width, int height) {
        this(other.drawable, width, height);
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public Bitmap acquireBitmap() {
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resultBitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        // A PictureDrawable draws its picture at its own size rather than stretching it to the
        // bounds, so the canvas is scaled instead. For example, a 100x50 picture drawn into
        // 200x200 scales by 2 and 4, so proportions are not kept.
        if (drawable instanceof PictureDrawable) {
            float pictureDrawableWidth = drawable.getIntrinsicWidth();
            float pictureDrawableHeight = drawable.getIntrinsicHeight();
            drawable.setBounds(
                    0,
                    0,
                    (int) Math.ceil(pictureDrawableWidth),
                    (int) Math.ceil(pictureDrawableHeight));
            canvas.scale(
                    (float) width / pictureDrawableWidth,
                    (float) height / pictureDrawableHeight,
                    0F, 0F);
        } else {
            // Other drawables stretch to fill their bounds.
            drawable.setBounds(0, 0, width, height);
        }
        drawable.draw(canvas);
        return resultBitmap;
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
