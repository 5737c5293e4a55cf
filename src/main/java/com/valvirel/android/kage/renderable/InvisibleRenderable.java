package com.valvirel.android.kage.renderable;

/**
 * An invisible renderable which has bounds but draws nothing. This can be
 * useful for catching event targets as Layers in the Stage only catch events
 * within their bounds.
 */
public class InvisibleRenderable extends BaseRenderable {

	public InvisibleRenderable(int left, int top, int right, int bottom) {
		// Only the bounds matter here. draw() is inherited and only clears the redraw flag.
		setBounds(left, top, right, bottom);
	}

}
