/*
 * Draws one or more newline-separated lines of text onto a fixed-size canvas surface, with
 * optional sizing to fill the surface, alignment, rotation about the center, an outline and a drop
 * shadow. Setters that change layout set recalcNeeded and call invalidate. recalc runs lazily from
 * draw or getTextSubstringFittingWidth: it splits the text, picks the text size, measures each
 * line into a TextBounds, and copies typeface and size onto the stroke and shadow paints. draw
 * then places the lines top to bottom from those bounds, painting shadow, then fill, then stroke,
 * so the outline sits on top.
 */
package com.valvirel.android.kage.atlas;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.valvirel.android.kage.util.AndroidUtils;

/**
 * A Bitmapable that renders text.
 */
public class BitmapableText extends BitmapableCanvas
{
    public enum HorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum VerticalAlignment { TOP, CENTER, BOTTOM }

    private String text;
    /**
     * The text split on newlines by recalc; its indexes match textBounds.lineBounds, so both must
     * come from the same recalc.
     */
    private String[] lines;

    /**
     * Carries the typeface and size for all text. recalc copies both onto strokePaint and
     * dropShadowPaint, and with autoFit on recalc overwrites its size.
     */
    private Paint fillPaint;
    /**
     * Null means no outline; when set, recalc forces its style to STROKE.
     */
    private Paint strokePaint;

    /**
     * Null means no shadow; setDropShadowColor creates it on demand.
     */
    private Paint dropShadowPaint;
    private PointF dropShadowOffset;
    private float dropShadowBlurRadius;

    private HorizontalAlignment horizontalAlignment;
    private VerticalAlignment verticalAlignment;
    /**
     * Degrees of rotation about the surface center applied in draw; 0 skips the save, rotate and
     * restore.
     */
    private float rotateDegrees;
    /**
     * When true, recalc discards the current text size and searches for the largest size that fits
     * the surface.
     */
    private boolean autoFit;

    /**
     * Set by any setter that affects layout; cleared only at the end of recalc.
     */
    private boolean recalcNeeded;
    /**
     * Measurements of lines at the current text size; null until the first recalc.
     */
    private TextBounds textBounds;

    /**
     * Constructs an empty BitmapableText.
     *
     * @param width the width in pixels of the drawing surface.
     * @param height the height in pixels of the drawing surface.
     */
    public BitmapableText(float width, float height) {
        // Round sizes up so glyphs aren't truncated.
        super((int) Math.ceil(width), (int) Math.ceil(height));

        // The initial size of 30 matches the starting size recalc uses when autoFit is on.
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTypeface(Typeface.DEFAULT);
        fillPaint.setTextSize(30);
        fillPaint.setAntiAlias(true);
        fillPaint.setSubpixelText(true);
        fillPaint.setColor(Color.WHITE);

        strokePaint = null;
        dropShadowPaint = null;
        dropShadowOffset = new PointF();
        dropShadowBlurRadius = 0.0f;

        horizontalAlignment = HorizontalAlignment.CENTER;
        verticalAlignment = VerticalAlignment.CENTER;
        rotateDegrees = 0.0f;
        autoFit = true;

        recalcNeeded = true;
        // text is still null here, so "".equals(null) is false and setText stores the empty string
        // and schedules a recalc.
        setText("");
    }

    /**
     * Constructs an empty BitmapableText.
     *
     * @param width the width in pixels of the drawing surface.
     * @param height the height in pixels of the drawing surface.
     */
    public BitmapableText(int width, int height) {
        // Same defaults as the float constructor, but the size is used without rounding.
        super(width, height);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTypeface(Typeface.DEFAULT);
        fillPaint.setTextSize(30);
        fillPaint.setAntiAlias(true);
        fillPaint.setSubpixelText(true);
        fillPaint.setColor(Color.WHITE);

        strokePaint = null;
        dropShadowPaint = null;
        dropShadowOffset = new PointF();
        dropShadowBlurRadius = 0.0f;

        horizontalAlignment = HorizontalAlignment.CENTER;
        verticalAlignment = VerticalAlignment.CENTER;
        rotateDegrees = 0.0f;
        autoFit = true;

        recalcNeeded = true;
        setText("");
    }

    /**
     * A layout change needs both a new measurement and a redraw, so the flag is set together with
     * invalidate().
     */
    private void recalcNeeded() {
        recalcNeeded = true;
        invalidate();
    }

    public String getText() { return text; }

    public void setText(String text) {
        // Because text.equals is called on the argument, a null argument throws
        // NullPointerException; setting the same string again skips the recalc.
        if (!text.equals(this.text)) {
            this.text = text;
            recalcNeeded();
        }
    }

    public Paint getFillPaint() { return fillPaint; }

    public void setFillPaint(Paint fillPaint) {
        // The new paint becomes the measuring paint; with autoFit on, recalc resets its size to 30
        // before fitting.
        this.fillPaint = fillPaint;
        recalcNeeded();
    }

    public Paint getStrokePaint() { return strokePaint; }

    public void setStrokePaint(Paint strokePaint) {
        this.strokePaint = strokePaint;
        recalcNeeded();
    }

    public Paint getDropShadowPaint() { return dropShadowPaint; }

    public void setDropShadowPaint(Paint dropShadowPaint) {
        this.dropShadowPaint = dropShadowPaint;
        recalcNeeded();
    }

    public void setDropShadowColor(int color) {
        // Creating the paint here turns the shadow on, since draw paints a shadow whenever
        // dropShadowPaint is non-null.
        if (dropShadowPaint == null) {
            dropShadowPaint = new Paint();
        }
        dropShadowPaint.setColor(color);
        recalcNeeded();
    }

    /**
     * Returns the live PointF; edits made through it do not call recalcNeeded.
     */
    public PointF getDropShadowOffset() { return dropShadowOffset; }

    public void setDropShadowOffset(float x, float y) {
        dropShadowOffset.x = x;
        dropShadowOffset.y = y;
        recalcNeeded();
    }

    public float getDropShadowBlurRadius() { return dropShadowBlurRadius; }

    public void setDropShadowBlurRadius(float dropShadowBlurRadius) {
        this.dropShadowBlurRadius = dropShadowBlurRadius;
        recalcNeeded();
    }

    public void setFillColor(int color) {
        // Color does not change text metrics, so only a redraw is requested, not a recalc; the
        // shader setter below does the same.
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFillShader(Shader shader) {
        fillPaint.setShader(shader);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        // Only fillPaint takes the typeface directly; recalc copies it to the stroke and shadow
        // paints.
        fillPaint.setTypeface(typeface);
        recalcNeeded();
    }

    public float getTextSize() {
        return fillPaint.getTextSize();
    }

    public void setTextSize(float textSize) {
        // With autoFit on, recalc replaces this value, so a fixed size only holds with autoFit
        // off.
        fillPaint.setTextSize(textSize);
        recalcNeeded();
    }

    public HorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        recalcNeeded();
    }

    public VerticalAlignment getVerticalAlignment() { return verticalAlignment; }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        recalcNeeded();
    }

    public boolean isAutoFit() { return autoFit; }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
        recalcNeeded();
    }

    public float getRotateDegrees() { return rotateDegrees; }

    public void setRotateDegrees(float rotateDegrees) {
        this.rotateDegrees = rotateDegrees;
        recalcNeeded();
    }

    /**
     * Shortens the first line one character at a time from the end until fillPaint.measureText
     * fits the width. For example, "Hello world" cut to "Hello wor" becomes "Hello" when wordsOnly
     * is set. Returns an empty string if not even one character fits. With autoFit on, once recalc
     * has found a fitting size the first line is already within the width and comes back whole.
     */
    public String getTextSubstringFittingWidth(boolean wordsOnly) {
        if (recalcNeeded) {
            recalc();
        }

        // Only the first line is considered.
        String firstLine = lines.length > 0 ? lines[0] : "";
        String result = firstLine;
        while (result.length() > 0) {
            float textWidth = fillPaint.measureText(result);
            if (textWidth <= getWidth()) {
                if (wordsOnly && result.length() != firstLine.length()) {
                    // Was truncated, so makes sure we truncate on a word boundary.
                    int index = result.lastIndexOf(' ');
                    // With no space in the kept text, the character-level cut is returned as is.
                    if (index != -1) {
                        result = result.substring(0, index);
                    }
                }
                break;
            } else {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    public void recalc() {
        // String.split drops trailing empty strings, so a trailing newline adds no line, while an
        // empty text gives one empty line.
        lines = text.split("\n");
        if (autoFit) {
            // Starting from a fixed size each time keeps the fit independent of the size a
            // previous recalc chose.
            fillPaint.setTextSize(30);
        }
        // Leading is measured at the size set just above for the first estimate, and measured
        // again for every size tried below so it matches the leading used when drawing.
        float leading = AndroidUtils.getFontLeading(fillPaint.getFontMetrics());
        textBounds = calcTextBounds(lines, fillPaint, leading);
        if (autoFit) {
            float maxDimension = getHeight();
            float maxWidth = getWidth();

            // Scale size by constraining dimension.
            float scale1 = maxDimension / textBounds.totalTextHeight;
            float scale2 = maxWidth / textBounds.maxTextWidth;
            // The tighter of the two ratios wins. For a 200x100 surface where text at size 30
            // measures 150 wide and 25 tall, the ratios are 4 and about 1.33, giving a first guess
            // near 40.
            float scale = scale1 < scale2 ? scale1 : scale2;

            float textSize = fillPaint.getTextSize();
            textSize *= scale;
            // Handle corner case if target text is an empty string.
            if (Float.isInfinite(textSize) || Float.isNaN(textSize)) {
                // Empty text measures 0 by 0, so the ratios are infinite, or NaN for 0/0. A large
                // size is used, and the loop below accepts it at once because zero bounds fit any
                // non-negative surface.
                textSize = 2000f;
            }

            // Reduce font size until it fits.
            while (textSize > 0) {
                fillPaint.setTextSize(textSize);
                leading = AndroidUtils.getFontLeading(fillPaint.getFontMetrics());
                textBounds = calcTextBounds(lines, fillPaint, leading);
                if (textBounds.maxTextWidth <= maxWidth
                        && textBounds.totalTextHeight <= maxDimension) {
                    break;
                }
                // Rendered bounds do not scale exactly with size, so the guess steps down by 1
                // until both limits hold; if no size fits before reaching 0, the last size tried
                // stays set.
                textSize -= 1.0f;
            }
        }

        // Maintain parity between Paints.
        if (strokePaint != null) {
            // Only style, typeface and size are synced; the stroke's color and width stay as the
            // caller set them.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setTypeface(fillPaint.getTypeface());
            strokePaint.setTextSize(fillPaint.getTextSize());
        }

        if (dropShadowPaint != null) {
            dropShadowPaint.setStyle(Paint.Style.FILL);
            dropShadowPaint.setTypeface(fillPaint.getTypeface());
            dropShadowPaint.setTextSize(fillPaint.getTextSize());
            // The blur filter is rebuilt on each recalc so a changed radius takes effect; a radius
            // of 0 or less removes it.
            if (dropShadowBlurRadius > 0.0f) {
                dropShadowPaint.setMaskFilter(new BlurMaskFilter(
                        dropShadowBlurRadius, BlurMaskFilter.Blur.NORMAL));
            } else {
                dropShadowPaint.setMaskFilter(null);
            }
        }
        recalcNeeded = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (recalcNeeded) {
            recalc();
        }
        // Rotation turns the whole text block about the surface center; the save lets the restore
        // below undo it.
        if (rotateDegrees != 0.0f) {
            canvas.save();
            canvas.rotate(rotateDegrees, getWidth() / 2.0f, getHeight() / 2.0f);
        }

        float startY = 0.0f; // Assume VerticalAlignment.TOP.
        // All three paints share fillPaint's size after recalc, so its metrics give the leading
        // for each of them.
        Paint.FontMetrics metrics = fillPaint.getFontMetrics();

        // Adjust startY if the alignment is not VerticalAlignment.TOP.
        if (verticalAlignment == VerticalAlignment.CENTER) {
            // For a surface 100 px tall and 60 px of text, CENTER starts at 20 and BOTTOM at 40;
            // text taller than the surface gives a negative start.
            float vPadding = getHeight() - textBounds.totalTextHeight;
            startY = vPadding / 2.0f;
        } else if (verticalAlignment == VerticalAlignment.BOTTOM) {
            startY = getHeight() - textBounds.totalTextHeight;
        }
        if (dropShadowPaint != null) {
            // The shadow pass is shifted by the offset and then shifted back, so fill and stroke
            // draw unshifted on top of it.
            canvas.translate(dropShadowOffset.x, dropShadowOffset.y);
            drawText(canvas, startY, metrics, dropShadowPaint);
            canvas.translate(-dropShadowOffset.x, -dropShadowOffset.y);
        }
        drawText(canvas, startY, metrics, fillPaint);
        // Stroke goes last so the outline covers the edges of the fill.
        if (strokePaint != null) {
            drawText(canvas, startY, metrics, strokePaint);
        }
        if (rotateDegrees != 0.0f) {
            canvas.restore();
        }
    }

    private void drawText(Canvas canvas, float startY, Paint.FontMetrics metrics,
            Paint paint) {
        // This is the same leading calcTextBounds added between lines, so the drawn block matches
        // textBounds.totalTextHeight.
        float leading = AndroidUtils.getFontLeading(metrics);

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            RectF lineBounds = textBounds.lineBounds[i];
            float startX = 0.0f; // Assume HorizontalAlignment.LEFT.

            // Adjust startX if the alignment is not HorizontalAlignment.LEFT.
            if (horizontalAlignment == HorizontalAlignment.CENTER) {
                // Alignment uses each line's own advance width from measureText, so lines of
                // different widths are aligned one by one.
                float hPadding = getWidth() - lineBounds.width();
                startX = hPadding / 2.0f;
            } else if (horizontalAlignment == HorizontalAlignment.RIGHT) {
                startX = getWidth() - lineBounds.width();
            }

            // The baseline lies below the top of the line's bounds.
            float baselineY = startY - lineBounds.top;

            // Manually round to nearest integer coordinates.
            startX = (float) Math.floor(startX + 0.5f);
            baselineY = (float) Math.floor(baselineY + 0.5f);

            // getTextBounds gives a negative top for ink above the baseline, so a top of -22 with
            // startY 20 draws the baseline at 42.
            canvas.drawText(line, startX, baselineY, paint);
            // Moves down by this line's ink height plus leading, matching how calcTextBounds
            // summed the total.
            startY += (lineBounds.height() + leading);
        }
    }

    /**
     * Measurements from calcTextBounds; lineBounds is indexed like lines.
     */
    private static final class TextBounds {
        RectF[] lineBounds; // The bounds of each line of text.
        float maxTextWidth; // The width of the widest line.
        float totalTextHeight; // The total height of the text.
    }

    private static TextBounds calcTextBounds(String[] lines, Paint paint, float leading) {
        TextBounds textBounds = new TextBounds();
        textBounds.lineBounds = new RectF[lines.length];
        textBounds.totalTextHeight = 0.0f;
        textBounds.maxTextWidth = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Rect bounds = new Rect();
            paint.getTextBounds(line, 0, line.length(), bounds);
            float textWidth = paint.measureText(line);
            RectF textBound = new RectF(0.0f, bounds.top, textWidth, bounds.bottom);
            textBounds.lineBounds[i] = textBound;
            textBounds.totalTextHeight += textBound.height();
            if (textWidth > textBounds.maxTextWidth) {
                textBounds.maxTextWidth = textWidth;
            }
        }
        textBounds.totalTextHeight += (lines.length - 1) * leading;
        return textBounds;
    }
}
