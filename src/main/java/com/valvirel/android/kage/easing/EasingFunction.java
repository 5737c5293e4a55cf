package com.valvirel.android.kage.easing;

/**
 * Easing functions for basic properties.
 */
public interface EasingFunction {

	/**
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
	public float ease(float timeMs, float begin, float change, float durationMs);
}
