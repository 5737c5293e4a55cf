package com.valvirel.android.kage.particles.zones;

import android.graphics.PointF;

/**
 * A line segment between two {@link PointF PointFs}.  As this is just an abstract line, it has no thickness.
 * For those cases where you'd like a line with a finite width, consider using a {@link RectangleZone}.
 */
public class LineZone implements Zone2D {
	
	private PointF _start;
	private PointF _end;
	
	/**
	 * This holds the end-minus-start vector, not a scalar length. Any setter that replaces an
	 * endpoint must call calcLength() again.
	 */
	private PointF _length;

	/**
	 * Constructs a new line zone with the specified start and end.
	 */
	public LineZone(PointF start, PointF end) {
		_length = new PointF();
		_start = start;
		_end = end;
		calcLength();
	}
	
	private void calcLength() {
		_length.x = _end.x - _start.x;
		_length.y = _end.y - _start.y;
	}

	/**
	 * @return the starting {@link PointF} of the line
	 */
	public PointF getStart() {
		// This returns the stored reference. Mutating it directly does not refresh _length.
		return _start;
	}

	/**
	 * @param start starting {@link PointF} of the line
	 */
	public void setStart(PointF start) {
		_start = start;
		calcLength();
	}
	
	/**
	 * @return the ending {@link PointF} of the line
	 */
	public PointF getEnd() {
		return _end;
	}

	/**
	 * @param end ending {@link PointF} of the line
	 */
	public void setEnd(PointF end) {
		_end = end;
		calcLength();
	}
	
	public boolean contains(float x, float y) {
	    // Cross product of (point - start) with the line direction. It is zero only when the point
	    // is exactly collinear, with no float tolerance.
	    float e = (x - _start.x) * _length.y - (y - _start.y) * _length.x;
	    if (e != 0.0f) {
	    	// the point doesn't lie on the line
	    	return false;
	    } else {
	    	// the point lies on a line, but is it on the segment?
	    	float dot = ((x - _start.x) * (x - _end.x) + (y - _start.y) * (y - _end.y));
	    	// A non-positive dot product means the point lies between the endpoints, endpoints
	    	// included.
	    	return dot <= 0.0f;
	    }
    }

	public PointF getLocation() {
		float x;
		float y;
		float t = (float) Math.random();
		x = _start.x + _length.x * t;
		y = _start.y + _length.y * t;
		return new PointF(x, y);
	}

	public float getArea() {
		// For a line, the "area" is its length. This lets a line carry weight in MultiZone.
		return _length.length() * 1.0f;
	}
}
