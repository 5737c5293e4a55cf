/*
 * Axis-aligned w-by-h rectangle at the origin, filled using triangle-strip vertex order, or
 * outlined using perimeter order with a border width.
 */
package com.valvirel.android.kage.renderable;

public class RectangleRenderable extends PolygonRenderable {
	public RectangleRenderable(int w, int h) {
		super(0, 0, w, 0, 0, h, w, h);
	}
	
	public RectangleRenderable(int w, int h, int borderSize) {
		super(0, 0, w, 0, w, h, 0, h);
		setLineWidth(borderSize);
	}
	
	public void setRect(int w, int h) {
		setVertices(0, 0, w, 0, 0, h, w, h);
	}
}
