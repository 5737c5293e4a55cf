package com.valvirel.android.kage.atlas;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Each acquireBitmap call renders a fresh width-by-height bitmap through the canvas renderer. The
 * size is fixed at construction.
 */
public class BitmapableCanvas implements Bitmapable {
    private int width;
    private int height;
    /**
     * The default renderer just calls draw(Canvas), so subclasses that override draw need no
     * renderer of their own.
     */
    private CanvasRenderer canvasRenderer = new DefaultCanvasRenderer();
    private TextureAtlasImage textureAtlasImage;

    public BitmapableCanvas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public BitmapableCanvas(int width, int height, CanvasRenderer canvasRenderer) {
        this.width = width;
        this.height = height;
        this.canvasRenderer = canvasRenderer;
    }

    public TextureAtlasImage getTextureAtlasImage() {
        return textureAtlasImage;
    }

    public void setTextureAtlasImage(TextureAtlasImage textureAtlasImage) {
        this.textureAtlasImage = textureAtlasImage;
    }

    /**
     * Called to ask the controlling TextureAtlasImage to repaint its
     * texture. Should only be called if something in your canvas changes (values used for
     * rendering, but not the height or width).
     */
    public void invalidate() {
        // This does nothing until a TextureAtlasImage has been attached.
        if (textureAtlasImage != null) {
            textureAtlasImage.invalidateTexture();
        }
    }

    /**
     * The default canvas renderer calls draw() to render the contents of the bitmap. You
     * may provide your own canvas render that renders something else.
     * @return The canvas renderer used to render this canvas.
     */
    public CanvasRenderer getCanvasRenderer() {
        return canvasRenderer;
    }

    /**
     * Sets the canvas renderer that will draw to the bitmap. This can be useful for
     * reusing logic if you wish to render the canvas differently in two different scenes.
     */
    public void setCanvasRenderer(CanvasRenderer canvasRenderer) {
        this.canvasRenderer = canvasRenderer;
    }

    /**
     * A canvas is always rendered to a bitmap of the correct width and height.
     * Subclasses override this to draw their contents; the default draws nothing.
     */
    public void draw(Canvas canvas) {

    }

    @Override
    public void reclaim() {

    }

    @Override
    public Bitmap acquireBitmap() {
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Density 0 on both the bitmap and the canvas turns off density scaling, so drawing
        // happens in raw pixels matching width and height.
        resultBitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvasRenderer.draw(canvas, this);
        return resultBitmap;
    }

    @Override
    public void releaseBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * As a non-static inner class, each instance holds its enclosing BitmapableCanvas, though it
     * draws the one passed in.
     */
    public class DefaultCanvasRenderer implements CanvasRenderer {
        @Override
        public void draw(Canvas canvas, BitmapableCanvas bitmapableCanvas) {
            bitmapableCanvas.draw(canvas);
        }
    }

    public static interface CanvasRenderer {
        void draw(Canvas canvas, BitmapableCanvas bitmapableCanvas);
    }
}
