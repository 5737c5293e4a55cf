package com.valvirel.android.kage.particles.zones;

import android.graphics.PointF;

import com.valvirel.android.kage.math.FloatMath;

/**
 * A disc having a specific center, inner radius, and outer radius. The inner radius cannot be larger than the outer
 * radius. Points will always be returned at a distance from the center between the innerRadius and the outerRadius.
 * <br /><br />
 * To be clear, a DiscZone is not just the perimeter of a circle.  It's the entire area within a circle whose boundaries
 * are given by the innerRadius and outerRadius.
 */
public class DiscZone implements Zone2D {
	
	private static final float TWOPI = (float) (2 * Math.PI);
	
	private PointF _center;
	private float _innerRadius;
	private float _outerRadius;
	private float _innerSq;
	private float _outerSq;
	
	
	/**
	 * Constructs a new disc with the specified location and radii.
	 * 
	 * @param center the location of the disc
	 * @param outerRadius the outside radius in pixels
	 * @param innerRadius the inside radius in pixels (can't be larger than the outerRadius!)
	 */
	public DiscZone(PointF center, float outerRadius, float innerRadius) {
		// Equal radii are allowed and give a single circle. The setters do not re-check this rule.
		if (outerRadius < innerRadius) {
			throw new IllegalArgumentException("The outerRadius (" + outerRadius + ") can't be smaller " +
					"than the innerRadius (" + innerRadius + ") in your DiscZone. N.B. the " +
					"outerRadius is the second argument in the constructor and the innerRadius is " +
					"the third argument.");
		}
		_center = center;
		setInnerRadius(innerRadius);
		setOuterRadius(outerRadius);
	}
	
	/**
	 * @return the center of the disc
	 */
	public PointF getCenter() {
		return _center;
	}

	/**
	 * @param center the center of the disc
	 */
	public void setCenter(PointF center) {
		_center = center;
	}

	/**
	 * @return x coordinate of the center
	 */
	public float getCenterX() {
		return _center.x;
	}

	/**
	 * @param x x coordinate of the center
	 */
	public void setCenterX(float x) {
		// _center is the PointF the caller passed in, so this moves the caller's point too, and
		// any other zone that shares it.
		_center.x = x;
	}
	
	/**
	 * @return y coordinate of the center
	 */
	public float getCenterY() {
		return _center.y;
	}

	/**
	 * @param y y coordinate of the center
	 */
	public void setCenterY(float y) {
		_center.y = y;
	}
	
	/**
	 * @return the inside radius in pixels
	 */
	public float getInnerRadius() {
		return _innerRadius;
	}

	/**
	 * @param innerRadius the new inside radius in pixels, can't be larger than the outer radius.
	 */
	public void setInnerRadius(float innerRadius) {
		_innerRadius = innerRadius;
		// The squared value is cached so contains() can test distance without a square root.
		_innerSq = innerRadius * innerRadius;
	}
	
	/**
	 * @return the outside radius in pixels
	 */
	public float getOuterRadius() {
		return _outerRadius;
	}

	/**
	 * @param outerRadius the new radius in pixels
	 */
	public void setOuterRadius(float outerRadius) {
		_outerRadius = outerRadius;
		_outerSq = outerRadius * outerRadius;
	}

	public boolean contains(float x, float y) {
		float dx = x - _center.x;
		float dy = y - _center.y;
		float d = (dx*dx + dy*dy);
		// Inclusive on both radii, so points exactly on either circle count as inside.
		return (d <= _outerSq && d >= _innerSq); 
	}

	public PointF getLocation() {
		float radialRandom = (float) Math.random();
		// Squaring the random value biases points toward the outer edge. For example, radialRandom
		// 0.5 lands 0.75 of the way from the inner radius to the outer radius.
		float r = _innerRadius + (1 - radialRandom * radialRandom) * (_outerRadius - _innerRadius);
		float t = (float) Math.random() * TWOPI;
		float x = FloatMath.cos(t) * r;
		float y = FloatMath.sin(t) * r;
		return new PointF(x + _center.x, y + _center.y);
	}

	public float getArea() {
		// Ring area. For example, outer 10 and inner 5 give 75π, about 235.6.
		return (_outerSq - _innerSq) * (float) Math.PI;
	}
}
