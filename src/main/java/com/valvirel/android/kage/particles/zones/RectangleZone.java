package com.valvirel.android.kage.particles.zones;

import android.graphics.PointF;

/**
 * A rectangular zone specified by a top/left corner and a bottom/right corner. Note that a rectangular zone does
 * not support rotation within its definition.
 */
public class RectangleZone implements Zone2D {
	
	private float _left;
	private float _top;
	private float _right;
	private float _bottom;
	private float _width;
	private float _height;
	
	/**
	 * Constructs a new rectangular zone.
	 */
	public RectangleZone(float left, float top, float right, float bottom) {
		_left = left;
		_top = top;
		_right = right;
		_bottom = bottom;
		// Width and height are cached. Every setter below recomputes them, so they stay in step
		// with the edges.
		_width =  right - left;
		_height = bottom - top;
	}
	
	/**
	 * @return the left side of the rectangle
	 */
	public float getLeft() {
		return _left;
	}
	
	/**
	 * @param left the left side of the rectangle
	 */
	public void setLeft(float left) {
		_left = left;
		_width =  _right - left;
	}

	/**
	 * @return the right side of the rectangle
	 */
	public float getRight() {
		return _right;
	}
	
	/**
	 * @param right the right side of the rectangle
	 */
	public void setRight(float right) {
		_right = right;
		_width =  right - _left;
	}
	
	/**
	 * @return the top side of the rectangle
	 */
	public float getTop() {
		return _top;
	}

	/**
	 * @param top the top side of the rectangle
	 */
	public void setTop(float top) {
		_top = top;
		_height = _bottom - top;
	}
	
	/**
	 * @return the bottom side of the rectangle
	 */
	public float getBottom() {
		return _bottom;
	}
	
	/**
	 * @param bottom the bottom side of the rectangle
	 */
	public void setBottom(float bottom) {
		_bottom = bottom;
		_height = bottom - _top;
	}
	
	public boolean contains(float x, float y) {
		// All four edges are inclusive. If right < left or bottom < top, no point matches.
		return x >= _left && x <= _right && y >= _top && y  <= _bottom;
	}

	public PointF getLocation() {
		// Math.random() is in [0, 1), so x falls in [left, right) and y falls in [top, bottom).
		return new PointF((float)(_left + Math.random() * _width), (float)(_top + Math.random() * _height));
	}
	
	public float getArea() {
		// The result is negative if exactly one of width or height is negative.
		return _width * _height;
	}
}
