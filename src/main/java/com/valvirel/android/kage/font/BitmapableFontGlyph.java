package com.valvirel.android.kage.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valvirel.android.kage.atlas.Bitmapable;

/**
 * A font glyph that can be converted to a bitmap.
 * 
 */
public class BitmapableFontGlyph implements Bitmapable {

    /**
     * Font from which this glyph is derived.
     */
    private Font       font;
    /**
     * Character array representing character in {@link #font} that will be used to render this glyph.
     */
    private char[]     characterArray;
    /**
     * Width of this glyph.
     */
    private int        width;
    /**
     * Total height of this glyph, as specified by {@link Font#getFontHeight()} for the underlying {@link #font}.
     */
    private int        height;

    /**
     * Height is read from the font once, here, so Font.addToAtlas must set fontHeight before
     * creating glyphs; later changes to the font do not resize this glyph.
     */
    public BitmapableFontGlyph(Font font, char character, int width) {
        this.font = font;
        // A one-element array lets drawText take the character without building a String for each
        // render.
        this.characterArray = new char[] { character };
        this.width = width;
        this.height = font.getFontHeight();
    }

    /**
     * <p>
     * Render this font character to a bitmap. The character is offset horizontally by half the stroke width so that the
     * stroke outline fits in the bitmap.
     * </p>
     * <p>
     * The background of the bitmap will be transparent. The radius of the stroke, if any, will be 50% of
     * {@link Font#getStrokeWidth()}.
     * </p>
     */
    public Bitmap acquireBitmap() {
        // ARGB_8888 keeps an alpha channel, so the transparent background and anti-aliased edges
        // survive.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // DENSITY_NONE on both the bitmap and the canvas keeps text in raw pixels, with no density
        // scaling.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);

        // Clear background to transparent color
        bitmap.eraseColor(0);

        Paint fillPaint = font.getFillPaint();
        Paint strokePaint = font.getStrokePaint();
        Paint dropShadowPaint = font.getDropShadowPaint();
        int baselineYOffset = font.getBaselineYOffset();
        float strokeWidth = font.getStrokeWidth();
        // Shifting right by half the stroke width keeps the outline's left edge inside the bitmap.
        // For example, a stroke of 4 starts the glyph at x = 2.
        float xOfs = strokeWidth / 2f;

        // Order matters: shadow first, then fill, then stroke, so the outline sits on top of the
        // fill.
        if (dropShadowPaint != null)
            canvas.drawText(characterArray, 0, 1, xOfs + font.getDropShadowOfsX(), baselineYOffset + font.getDropShadowOfsY(), dropShadowPaint);
        if (fillPaint != null)
            canvas.drawText(characterArray, 0, 1, xOfs, baselineYOffset, fillPaint);
        if (strokePaint != null)
            canvas.drawText(characterArray, 0, 1, xOfs, baselineYOffset, strokePaint);

        return bitmap;
    }

    public void releaseBitmap(Bitmap bitmap) {
        // The bitmap is recycled, so the caller must not use it after this call.
        bitmap.recycle();
    }

    public void reclaim() {
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
