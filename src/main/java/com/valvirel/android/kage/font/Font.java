package com.valvirel.android.kage.font;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Renders a fixed set of characters into a TextureAtlas as one image per glyph. Call addToAtlas
 * before getGlyphs.
 */
public class Font {
    /**
     * Fill paint. May be {@code null} if only stroking is required.
     */
    private Paint fillPaint;
    /**
     * Outline stroke paint. May be {@code null} if only filling is required.
     */
    private Paint strokePaint;
    /**
     * Drop shadow paint. May be {@code null} if no drop shadowing is required.
     */
    private Paint dropShadowPaint;
    /**
     * Specifies the amount of horizontal drop shadow offset. Specifying a positive value will cause the drop shadow to be positively
     * offset with respect to X.
     */
    private float          dropShadowOfsX = 0f;
    /**
     * Specifies the amount of vertical drop shadow offset. Specifying a positive value will cause the drop shadow to be positively
     * offset with respect to Y.
     */
    private float          dropShadowOfsY = 0f;
    /**
     * The characters that are supported by this font.
     */
    private String         supportedCharacters = "";
    /**
     * Height in pixels of a single glyph, as calculated by {@link #addToAtlas(TextureAtlas)}.
     */
    private int            fontHeight;
    /**
     * Vertical baseline offset from top of text bounding rectangle, as expressed in pixels. This value is calculated by
     * {@link #addToAtlas(TextureAtlas)}.
     */
    private int            baselineYOffset;
    /**
     * Number of pixels to use when making outline(stroke) of text.
     */
    private int            strokeWidth;
    /**
     * Map of character glyph to corresponding atlas image.<br>
     * <br>
     * If this map is {@code null}, then {@link #addToAtlas(TextureAtlas)} has not been called yet.
     */
    private Map<Character, TextureAtlasImage> glyphMap;

    /**
     * Create font for the specified typeface. At least one of the paints should not be {@code null}.
     * 
     * @param fillPaint
     *            Paint to use for interior (filled portion) of font. Use {@code null} if only a stroked paint is required. The alpha
     *            channel <u>is</u> used.
     * @param strokePaint
     *            Paint to use for outline (stroked portion), including any anti-aliasing. Use {@code null} if only a filled paint is
     *            required. The alpha channel <u>is</u> used.
     */
    public Font(Paint fillPaint, Paint strokePaint) {
        // At least one paint is required, because getTypefacePaint falls back from stroke to fill
        // and addToAtlas measures with that paint.
        if (fillPaint == null && strokePaint == null)
            throw new IllegalArgumentException("Both fill and stroke paints cannot be null");

        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
    }

    /**
     * The gradient runs vertically, from the top color at y = 0 to the bottom color at y = yOfs -
     * 1. Beyond that range, CLAMP holds the end colors.
     */
    public static Font createStrokedFontWithHorizontalGradient(Typeface typeface, int textSize, int strokeWidth, int strokeColor, int gradientTopColor, int gradientBottomColor) {
        Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setTypeface(typeface);
        strokePaint.setTextSize(textSize);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setSubpixelText(true);

        // The fill copies the stroke paint's typeface, size and anti-aliasing so both draw the
        // same outline. Only the style and shader differ.
        Paint fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Paint.Style.FILL);
        // floor(bottom+abs(top)+strokeWidth+0.5); +0.5 for adjacent pixel corners
        Paint.FontMetrics fontMetrics = strokePaint.getFontMetrics();
        // For example, top = -30, bottom = 8 and stroke 4 gives 42.5, so yOfs = 42. This uses top,
        // while addToAtlas uses ascent.
        int yOfs = (int) (-fontMetrics.top + fontMetrics.bottom + strokeWidth + 0.5f);
        LinearGradient shader = new LinearGradient(0, 0, 0, yOfs - 1, gradientTopColor, gradientBottomColor, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);

        return new Font(fillPaint, strokePaint);
    }

    public static Font createUnstrokedFont(Typeface typeface, int textSize, int fillColor) {
        Paint fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setTypeface(typeface);
        fillPaint.setTextSize(textSize);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setSubpixelText(true);

        return new Font(fillPaint, null);
    }

    /**
     * <p>
     * Create an unstroked, drop shadowed font for the specified typeface and color.
     * </p>
     * <p>
     * The method is similar to {@link #createUnstrokedFont(Typeface, int, int)}, but accepts a drop shadow color and a drop shadow
     * offset. The offset is added to the character's position when drawing the shadow.
     * </p>
     * 
     * @param typeface
     *            Typeface to use for the font.
     * @param textSize
     *            Size of text.
     * @param argbFillColor
     *            Hex color value for fill color used as interior of font.
     * @param argbDropShadowColor
     *            Hex color value for drop shadow.
     * @param dropShadowOfsX
     *            Amount of x-offset to use for drop shadow.
     * @param dropShadowOfsY
     *            Amount of y-offset to use for drop shadow.
     */
    public static Font createDropShadowedFont(Typeface typeface, int textSize, int argbFillColor, int argbDropShadowColor, float dropShadowOfsX, float dropShadowOfsY) {
        Font font = createUnstrokedFont(typeface, textSize, argbFillColor);
        // The shadow copies the fill paint and changes only its color, so it draws the same shape.
        // It is stroke-free, so addToAtlas uses a strokeWidth of 0.
        Paint dropShadowPaint = new Paint(font.fillPaint);
        dropShadowPaint.setColor(argbDropShadowColor);
        font.dropShadowPaint = dropShadowPaint;
        font.dropShadowOfsX = dropShadowOfsX;
        font.dropShadowOfsY = dropShadowOfsY;
        return font;
    }

    /**
     * Get the 'main' paint to use for the font.
     * 
     * @return {@link #strokePaint} if non-null, otherwise {@link #fillPaint}.
     */
    public Paint getTypefacePaint() {
        // Stroke is preferred for metrics because its width affects the drawn extent.
        return strokePaint == null ? fillPaint : strokePaint;
    }

    /**
     * Get paint to use for interior (filled portion) of font. May be {@code null} if only stroking is required.
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Get paint to use for outline(stroke) of font. May be {@code null} if only a filled paint is required.
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * Get paint to use for drop shadow. May be {@code null} if no drop shadow is required.
     */
    public Paint getDropShadowPaint() {
        return dropShadowPaint;
    }

    /**
     * Amount of drop shadow offset in pixels, if drop shadowing is active. Specifying a positive value will cause the drop shadow to be
     * positively offset with respect to X.
     */
    public float getDropShadowOfsX() {
        return dropShadowOfsX;
    }

    /**
     * Amount of drop shadow offset in pixels, if drop shadowing is active. Specifying a positive value will cause the drop shadow to be
     * positively offset with respect to Y.
     */
    public float getDropShadowOfsY() {
        return dropShadowOfsY;
    }

    /**
     * Height in pixels of this font. This value is calculated using the typeface any time the font is added to an atlas.
     */
    public int getFontHeight() {
        return fontHeight;
    }

    /**
     * Vertical baseline offset from top of text bounding rectangle, as expressed in pixels. This value is calculated using the typeface
     * any time the font is added to an atlas.
     */
    public int getBaselineYOffset() {
        return baselineYOffset;
    }

    /**
     * Number of pixels to use when making outline(stroke) of text.
     */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * The characters known to be supported by this font.
     */
    public String getSupportedCharacters() {
        return supportedCharacters;
    }

    /**
     * Replace the characters supported by this font.
     * 
     * @param characters
     *            Characters whose glyphs will be created for this font every time it is added to a {@link TextureAtlas}.
     */
    public void setSupportedCharacters(String characters) {
        // Clearing first means the new string replaces the old set. Its duplicates are still
        // removed. A null argument is concatenated as the text "null".
        supportedCharacters = "";
        addSupportedCharacters(characters);
    }

    /**
     * Add to the characters supported by this font.
     * 
     * @param characters
     *            Characters whose glyphs will be created for this font every time it is added to a {@link TextureAtlas}.
     */
    public void addSupportedCharacters(String characters) {
        // Combine existing and new characters, keeping only the first occurrence of each
        char[] uniq = (supportedCharacters + characters).toCharArray();
        // Only order of first occurrence is kept. For example, "abca" then "cd" becomes "abcd".
        Set<Character> uniqMap = new HashSet<Character>(uniq.length);
        StringBuilder sb = new StringBuilder(uniq.length);
        for (char c : uniq) {
            if (!uniqMap.contains(c)) {
                uniqMap.add(c);
                sb.append(c);
            }
        }
        supportedCharacters = sb.toString();
    }

    /**
     * <p>
     * Add all of the supported characters for this font to the given atlas.
     * </p>
     * <p>
     * If this font has already been added to an atlas before, then any previous images corresponding to the supported characters will be
     * removed from the {@code atlas}, and new images added. The lookup map created by a previous call to {@code addToAtlas} will be
     * replaced with the new lookup map after this call.
     * </p>
     */
    public void addToAtlas(TextureAtlas atlas) {
        // Existing glyphs are in the atlas? remove them.
        if (glyphMap != null)
            for (TextureAtlasImage image : glyphMap.values())
                atlas.removeTextureAtlasImage(image);

        // Round half up. For example, a stroke width of 2.4 gives 2 and 2.5 gives 3. With no
        // stroke paint the width is 0.
        strokeWidth = strokePaint == null ? 0 : (int) (strokePaint.getStrokeWidth() + 0.5f);
        Paint tfPaint = getTypefacePaint();
        Paint.FontMetrics fontMetrics = tfPaint.getFontMetrics();
        // floor(bottom+abs(ascent)+strokeWidth+0.5); +0.5 for adjacent pixel corners
        fontHeight = (int) (-fontMetrics.ascent + fontMetrics.bottom + strokeWidth + 0.5f);
        // For example, ascent = -28, bottom = 9 and strokeWidth = 3 gives a fontHeight of 40 and a
        // baselineYOffset of 30.
        baselineYOffset = (int) (-fontMetrics.ascent + strokeWidth / 2f + 0.5); // floor(abs(ascent)+strokeWidth/2+0.5)

        char[] chars = supportedCharacters.toCharArray();
        float[] charWidths = new float[chars.length];
        float[] charWidthsParm = new float[1];
        // Measure the size of each character
        for (int i = 0; i < chars.length; i++) {
            // Each character is measured alone, with a reused one-element output array.
            tfPaint.getTextWidths(chars, i, 1, charWidthsParm);
            charWidths[i] = charWidthsParm[0];
        }

        // A capacity of about 1/0.75 times the count keeps the map below its load factor, so it
        // never rehashes while filling.
        glyphMap = new HashMap<Character, TextureAtlasImage>((int) (chars.length * 1.34), 0.75f);
        for (int i = 0; i < charWidths.length; i++) {
            char c = chars[i];
            // +0.5 for adjacent pixel corners; strokeWidth for max right edge of stroke; shadowOfs to increase width
            int bitmapWidth = (int) (charWidths[i] + 0.5 + strokeWidth + dropShadowOfsX);
            TextureAtlasImage textureAtlasImage = atlas.addBitmapable(new BitmapableFontGlyph(this, c, bitmapWidth));
            // Keys are unique because supportedCharacters is deduplicated.
            glyphMap.put(c, textureAtlasImage);
        }
    }

    /**
     * Retrieve the glyphs corresponding to the given {@code text} characters.
     */
    public TextureAtlasImage[] getGlyphs(char[] text) {
        // Characters not in supportedCharacters produce null entries. Before the first addToAtlas,
        // glyphMap is null and this throws NullPointerException.
        TextureAtlasImage[] images = new TextureAtlasImage[text.length];
        for (int i = 0; i < text.length; i++)
            images[i] = glyphMap.get(text[i]);
        return images;
    }

}
