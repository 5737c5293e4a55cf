package com.valvirel.android.kage.renderable;

import android.os.Build;

import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.font.Font;

import javax.microedition.khronos.opengles.GL10;

/**
 * It is possible to align left, center, or right. Note that the stroke width of the font is added to each glyph width and so is part of the bounds.
 * 
 */
public class TextRenderable extends BaseRenderable {

	/**
	 * Text alignment (within the text's bounds).
	 */
	public enum HorizontalAlignment {
		LEFT, CENTER, RIGHT
	}

	private Font font;
	// each char has it's own glyph
	private TextureAtlasImage[] glyphs;
	// cache glyph width (add stroke for convenience)
	private float[] glyphWidths;

	private HorizontalAlignment alignment = HorizontalAlignment.LEFT;
	// only used for alignment other than 'LEFT'
	private int alignmentWidth = 0;
	private float alignmentOffset = 0;

	private String text = null;

	public TextRenderable(Font font, String text) {
		this.font = font;
		setText(text);
	}

	public TextRenderable(Font font) {
		this(font, "");
	}

	public void setText(String text) {

		// Throws on null text. On the first call this.text is null, so measuring always runs; an
		// unchanged string skips remeasuring and redraw.
		if (text.equals(this.text)) return;

		char[] chars = text.toCharArray();

		glyphWidths = new float[chars.length];

		// measure glyph widths
		if (Build.VERSION.SDK_INT >= 17) {
			// From API 17 each char is measured alone into this one-slot array, so glyphWidths
			// still gets exactly one entry per char.
			float[] d = { 0 };
			for (int i = 0; i < glyphWidths.length; i++) {
				font.getTypefacePaint().getTextWidths(chars, i, 1, d);
				glyphWidths[i] = d[0];
			}
		} else {
			font.getTypefacePaint().getTextWidths(chars, 0, chars.length, glyphWidths);
		}

		int extraWidth = font.getStrokeWidth();
		// boundsWidth to account for kerning etc
		float boundsWidth = 0;
		glyphs = font.getGlyphs(chars);
		for (int i = 0; i < glyphWidths.length; i++) {
			glyphWidths[i] += extraWidth;
			boundsWidth += glyphWidths[i];
		}
		// The summed width is rounded up, e.g. two glyphs of 10.2 with stroke 2 give 24.4, so the
		// bounds are 25 wide.
		setBounds(0, 0, (int) (Math.ceil(boundsWidth)), font.getFontHeight());
		calculateAlignmentOffset();

		needsRedraw = true;
	}

	/**
	 * If text not left-aligned, need the width of the containing view.
	 */
	public void align(HorizontalAlignment alignment, int alignmentWidth) {
		this.alignment = alignment;
		this.alignmentWidth = alignmentWidth;
		calculateAlignmentOffset();
	}

	/**
	 * Just remember where the text needs to start based on the current alignment, prior to rendering.
	 */
	private void calculateAlignmentOffset() {
		if (alignment == HorizontalAlignment.CENTER) {
			// Truncated to whole pixels, e.g. width 200 and bounds 55 give 72. The offset goes
			// negative when the text is wider than alignmentWidth.
			alignmentOffset = (int) ((alignmentWidth - getBounds().width()) / 2);
		} else if (alignment == HorizontalAlignment.RIGHT) {
			alignmentOffset = alignmentWidth - getBounds().width();
		} else {
			// LEFT
			alignmentOffset = 0;
		}
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);

		gl.glPushMatrix();
		float offset = alignmentOffset;
		for (int i = 0; i < glyphs.length; i++) {

			TextureAtlasImage g = glyphs[i];
			// first pass applies the alignment offset, later passes advance by the previous glyph's width
			if (offset != 0) gl.glTranslatef(offset, 0, 0);
			// A char without a glyph draws nothing but still advances by its width.
			if (g != null) {
				g.draw(gl);
			}
			// Assigned, not added, because each glyTranslatef adds to the matrix, so glyph i lands
			// at alignmentOffset plus all earlier widths. The push and pop keep this off the
			// caller's matrix.
			offset = glyphWidths[i];
		}
		gl.glPopMatrix();
	}

}
