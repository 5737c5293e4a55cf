/*
 * Builds a layer holding a filled box, a second box for the border, and the renderable shifted
 * inward so the boxes extend border pixels past it on every side.
 */
package com.valvirel.android.kage.renderable;

import android.graphics.Rect;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * A convenience Layer that draws a colored frame (filled rect with a border)
 * around a Renderable.
 */
public class FramedLayer extends Layer {

	public FramedLayer(Renderable renderable, int fillARGB, int borderARGB,
			int border) {
		Rect bounds = renderable.getBounds();
		int width = bounds.width();
		int height = bounds.height();
		// For example, a 100x50 renderable with border 4 gives a 108x58 box, with the renderable
		// placed at 4,4.
		int boxWidth = width + 2 * border;
		int boxHeight = height + 2 * border;
		Sprite filler = new Sprite(new RectangleRenderable(boxWidth, boxHeight));
		filler.setARGB(fillARGB);
		add(filler);
		Sprite frame = new Sprite(new RectangleRenderable(boxWidth, boxHeight,
				2));
		frame.setARGB(borderARGB);
		add(frame);
		add(new PositionedRenderable(renderable, border, border));
	}

}
