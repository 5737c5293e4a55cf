/*
 * Breaks text into lines no wider than the box, making one TextRenderable per line, and stacks
 * them lineHeight apart when drawing. setText measures each glyph with the font paint plus stroke
 * width, breaks at the last space or mid-word, and honours '\n'. It then aligns all lines and sets
 * the bounds to the box width by line count times lineHeight. Changing alignment re-aligns
 * existing lines.
 */
package com.valvirel.android.kage.renderable;

import android.graphics.Paint;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Creates a set of TextRenderables, one per line, wrapped to the box width.
 */
public class TextBoxRenderable extends BaseRenderable implements RenderableWithDelegates {
	private Font font;
	private List<TextRenderable> lines = new ArrayList<TextRenderable>();
	private int boxWidth;
	private float lineHeight;
	private TextRenderable.HorizontalAlignment horizontalAlignment = TextRenderable.HorizontalAlignment.LEFT;
	
	public TextBoxRenderable(Font f, int width) {
		this(f, width, "");
	}

	public TextBoxRenderable(Font f, int width, String text) {
		font = f;
		boxWidth = width;
		setText(text);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Renderable> getDelegates() {
		// The raw cast returns a view of the same list, typed as Renderable.
		return (List<Renderable>) (List) lines;
	}
	
	public TextRenderable.HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}
	
	public void setHorizontalAlignment(TextRenderable.HorizontalAlignment h) {
		horizontalAlignment = h;
		for (TextRenderable line : lines) {
			line.align(h, boxWidth);
		}
	}
	
	public void setText(String text) {
		needsRedraw = true;
		
		lines.clear();
		Paint p = font.getTypefacePaint();
		Paint.FontMetrics m = p.getFontMetrics();
		// Line height is the ascent magnitude plus descent plus leading, rounded up.
		lineHeight = (float) Math.ceil(-m.ascent + m.descent + AndroidUtils.getFontLeading(m));
		char[] chars = text.toCharArray();
		float widths[] = new float[chars.length];
		p.getTextWidths(chars, 0, chars.length, widths);
		
		float w = 0;
		int breakIndex = 0;
		int r = 0;
		for (int i = 0; i < widths.length; i++) {
			// TextRenderable adds the stroke width to each glyph.
			w += widths[i] + font.getStrokeWidth();

			char c = chars[i];
			
			int newLineWidth = (int) Math.ceil(w);
			
			// manual newline
			if (c == '\n') {
				String s = text.substring(r, i);
				lines.add(new TextRenderable(font, s));

				r = i + 1;
				breakIndex = r;
				w = 0;

				continue;
			}

			if (c == ' ') {
				// The break falls at the space itself; substring stops before it and eatSpaces
				// skips any spaces after it.
				breakIndex = i;
			}
			
			if (newLineWidth > boxWidth) {
				// With no space since the line started, break before the current character, or after
				// it when it alone is wider than the box.
				if (breakIndex == r) {
					breakIndex = Math.max(i, r + 1);
				}
				String s = text.substring(r, breakIndex);
				lines.add(new TextRenderable(font, s));
				r = eatSpaces(chars, breakIndex);
				// The loop's i++ then resumes at r, so characters carried to the next line are
				// measured again from a width of 0.
				i = r - 1;
				breakIndex = r;
				w = 0;
			}
		}
		
		// Empty text, or text ending in '\n', adds no trailing empty line.
		if (r != chars.length) {
			String s = text.substring(r);
			lines.add(new TextRenderable(font, s));
		}
		
		setHorizontalAlignment(horizontalAlignment);

		setBounds(0, 0, boxWidth, (int) Math.ceil(lines.size() * lineHeight));
	}

	private int eatSpaces(char[] chars, int pos) {
		while (pos < chars.length && chars[pos] == ' ') {
			pos++;
		}
		return pos;
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);

		gl.glPushMatrix();

		float y = 0;
		for (int i = 0, l = lines.size(); i < l; i++) {
			// Translations accumulate inside the push, so the first line draws at 0 and each later
			// one lineHeight below the previous.
			gl.glTranslatef(0, y, 0);
			y = lineHeight;

			lines.get(i).draw(gl);
		}

		gl.glPopMatrix();
	}
}
