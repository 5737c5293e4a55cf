package com.valvirel.android.kage.particles.zones;

import android.graphics.PointF;

/**
 * Zone that includes several other Zone2Ds, typically used when an different areas of the screen can emit
 * particles.
 */
public class MultiZone implements Zone2D {
	
	private float totalArea;
	/**
	 * Each child's area is read once, in the constructor. Later changes to a child zone do not
	 * change its weight here.
	 */
	private float[] areas;
	private Zone2D[] zones;

	/**
	 * Creates a new MultiZone that combines the specified zones into a single entity. An arbitrarily
	 * large number of zones may be included in a single instance of this class.
	 */
	public MultiZone(Zone2D...zones) {
		this.zones = zones;
		calcTotalArea();
	}
	
	private void calcTotalArea() {
		totalArea = 0;
		areas = new float[zones.length];
		for (int i = 0; i < zones.length; i++) {
			totalArea += (areas[i] = zones[i].getArea());
		}
	}

	public boolean contains(float x, float y) {
		// just look for whether any of the zones contains the point
		for (Zone2D zone : zones) {
			if (zone.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	public PointF getLocation() {
		// get a location factoring in the area of each zone
		float where = (float) Math.random() * totalArea;
		for (int i = 0, len = zones.length; i < len; i++) {
			where -= areas[i];
			if (where <= 0) {
				return zones[i].getLocation();
			}
		}
		// should never get here, but in case we do return the first one.
		return zones[0].getLocation();
	}

	public float getArea() {
		return totalArea;
	}
}
