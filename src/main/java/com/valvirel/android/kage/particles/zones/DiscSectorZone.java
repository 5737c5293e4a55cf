package com.valvirel.android.kage.particles.zones;

import android.graphics.PointF;

import com.valvirel.android.kage.math.FloatMath;

/**
 * A disc sector having a specific center, inner radius, outer radius, min angle (in degrees) and
 * max angle (in degrees).
 * 
 * @see DiscZone for details.
 */
public class DiscSectorZone implements Zone2D {
	
	private PointF _center;
	private float _outerRadius;
	private float _innerRadius;
	private float _outerSq;
	private float _innerSq;
	
	private float _minAngle;
	private float _maxAngle;
	
	/**
	 * Constructs a new ring with the specified location, radii, and angles.  Angles are specified
	 * in degrees with 0 degrees being east and values increasing in the clockwise direction.
	 * 
	 * @param center the location of the ring
	 * @param outerRadius the outside radius in pixels
	 * @param innerRadius the inside radius in pixels
	 * @param minAngle the minimum angle of the section
	 * @param maxAngle the maximum angle of the section
	 */
	public DiscSectorZone(PointF center, float outerRadius, float innerRadius, float minAngle, float maxAngle) {
		// Equal radii are accepted. The setters below do not repeat this check, so later calls can
		// leave the inner radius larger than the outer one.
		if (outerRadius < innerRadius) {
			throw new IllegalArgumentException("The outerRadius (" + outerRadius + ") can't be smaller " +
					"than the innerRadius (" + innerRadius + ") in your DiscSectorZone. N.B. the " +
					"outerRadius is the second argument in the constructor and the innerRadius is " +
					"the third argument.");
		}
		_center = center;
		// Go through the setters so the cached squared radii are filled in along with the radii.
		setInnerRadius(innerRadius);
		setOuterRadius(outerRadius);
		_minAngle = minAngle;
		_maxAngle = maxAngle;
	}
	
	/**
	 * @return the center of the ring
	 */
	public PointF getCenter() {
		return _center;
	}

	/**
	 * @param center the center of the ring
	 */
	public void setCenter(PointF center) {
		_center = center;
	}

	
	/**
	 * @return the inside radius in pixels
	 */
	public float getInnerRadius() {
		return _innerRadius;
	}

	/**
	 * @param innerRadius the inside radius in pixels
	 */
	public void setInnerRadius(float innerRadius) {
		_innerRadius = innerRadius;
		// The squared value is cached so contains() can compare against dx*dx + dy*dy without a
		// square root.
		_innerSq = innerRadius*innerRadius;
	}
	
	/**
	 * @return the outer radius in pixels
	 */
	public float getOuterRadius() {
		return _outerRadius;
	}

	/**
	 * @param outerRadius the outer radius in pixels
	 */
	public void setOuterRadius(float outerRadius) {
		_outerRadius = outerRadius;
		_outerSq = outerRadius*outerRadius;
	}
	
	/**
	 * @return the minimum angle in which each particle will be placed.  the angles are specified in degrees with 0
	 *         degrees being east and values increasing in the clockwise direction.
	 */
	public float getMinAngle() {
		return _minAngle;
	}

	/**
	 * @param minAngle the minimum angle in which each particle will be placed.  the angles are specified in degrees
	 *                 with 0 degrees being east and values increasing in the clockwise direction.
	 */
	public void setMinAngle(float minAngle) {
		_minAngle = minAngle;
	}
	
	/**
	 * @return the maximum angle in which each particle will be placed.  the angles are specified in degrees with 0
	 *         degrees being east and values increasing in the clockwise direction.
	 */
	public float getMaxAngle() {
		return _maxAngle;
	}

	/**
	 * @param maxAngle the maximum angle in which each particle will be placed.  The angles are specified in degrees
	 *                 with 0 degrees being east and values increasing in the clockwise direction.
	 */
	public void setMaxAngle(float maxAngle) {
		_maxAngle = maxAngle;
	}
	
	public boolean contains(float x, float y) {
		
		// find distance squared from center
		float dx = (x - _center.x);
		float dy = (y - _center.y);
		// Both radius tests below are inclusive: a point exactly on either circle passes them.
		float distSq = (dx * dx + dy * dy);
		
		// check for greater than radius squared
		if (distSq > _outerSq) {
			return false;
		}
		
		// check for less than inner radius squared
		if (distSq < _innerSq) {
			return false;
		}
		
		// check for its angle
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		// shift the angle into the 360 degree range starting at the min angle
		angle = _minAngle + (((angle - _minAngle) % 360) + 360) % 360;
		return angle >= _minAngle && angle <= _maxAngle;
	}
	
	public PointF getLocation() {
		
		// get a random location along the radius
		float radialRandom = (float) Math.random();
		// Squaring the random value pushes points outward. For example, radialRandom 0.5 puts the
		// point 0.75 of the way from the inner radius to the outer radius.
		float dist = _innerRadius + ((1 - radialRandom * radialRandom) * (_outerRadius - _innerRadius));
		
		// get random angle
		float angle = FloatMath.toRadians(_minAngle + (float) Math.random() * (_maxAngle - _minAngle));
		
		// calc coords
		float x = FloatMath.cos(angle) * dist;
		float y = FloatMath.sin(angle) * dist;
		
		// return the point
		return new PointF(x + _center.x, y + _center.y);
	}
	
	public float getArea() {
		return (float) Math.PI * _outerSq - (float) Math.PI * _innerSq;
	}
}
