package com.valvirel.android.kage.easing;

/**
 * Easing equation function for a simple linear tweening, with no easing.
 * 
 * @param timeMs
 *            Current time (in frames or seconds).
 * @param begin
 *            Starting value.
 * @param change
 *            Change needed in value.
 * @param durationMs
 *            Expected easing duration (in frames or seconds).
 * @return The correct value.
 */
public class Linear implements EasingFunction {

	public float ease(float timeMs, float begin, float change, float durationMs) {
		// Example: t=250, d=1000, c=40, b=10 gives 20. A d of zero yields Infinity or NaN, and t
		// is not clamped.
		return change * timeMs / durationMs + begin;
	}

	public static final EasingFunction INSTANCE = new Linear();
}
