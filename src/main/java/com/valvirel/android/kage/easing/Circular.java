package com.valvirel.android.kage.easing;

public class Circular {

	/**
	 * Easing equation function for a circular (sqrt(1-t^2)) easing in: accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// (t /= d) runs before the second t is read, so t*t is the normalized square. If t/d
			// leaves [-1,1], sqrt gets a negative argument and returns NaN.
			return (float) (-c * (Math.sqrt(1 - (t /= d) * t) - 1) + b);
		}

	}

	/**
	 * Easing equation function for a circular (sqrt(1-t^2)) easing out: decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			return (float) (c * Math.sqrt(1 - (t = t / d - 1) * t) + b);
		}
	}

	/**
	 * Easing equation function for a circular (sqrt(1-t^2)) easing in/out: acceleration until halfway, then
	 * deceleration.
	 * 
	 * @param t
	 *            Current time (in frames or seconds).
	 * @param b
	 *            Starting value.
	 * @param c
	 *            Change needed in value.
	 * @param d
	 *            Expected easing duration (in frames or seconds).
	 * @return The correct value.
	 * 
	 */
	public static final class InOut implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			// t is measured in half-durations, 0 to 2. The second half shifts it to -1..0 so the
			// same arc is mirrored.
			if ((t /= d * 0.5) < 1f) return (float) (-c * 0.5 * (Math.sqrt(1 - t * t) - 1) + b);
			return (float) (c * 0.5 * (Math.sqrt(1 - (t -= 2) * t) + 1) + b);
		}
	}

	public static final EasingFunction IN = new Circular.In();
	public static final EasingFunction OUT = new Circular.Out();
	public static final EasingFunction IN_OUT = new Circular.InOut();
}
