package com.valvirel.android.kage.particles.zones;

import android.graphics.PointF;

/**
 * Represents an area of a 2D display that can be quickly evaluated for containment
 * and generate a random location within its bounds.  This can be handy for e.g.
 * clueing off the effects of objects like particle emitters.
 */
public interface Zone2D {

	/**
	 * @return true if the x,y parameters lie within this zone
	 */
	boolean contains(float x, float y);
	
	/**
	 * @return a random point represented by this zone, for example a point somewhere on a line or circle
	 */
	PointF getLocation();
	
	/**
	 * @return the area of the zone (bounds) for this zone
	 */
	float getArea();
}
