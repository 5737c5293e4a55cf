package com.valvirel.android.kage.easing;

public class Exponential {

	/**
	 * Easing equation function for an exponential (2^t) easing in: accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// 2^(10(0-1)) is 1/1024, not 0, so without the t == 0 case the start would be b +
			// c/1024.
			return (float) ((t == 0) ? b : c * Math.pow(2, 10 * (t / d - 1)) + b);
		}

	}

	/**
	 * Easing equation function for an exponential (2^t) easing out: decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// Likewise 1 - 2^-10 would stop c/1024 short, so t == d returns b + c exactly.
			return (float) ((t == d) ? b + c : c * (-Math.pow(2, -10 * t / d) + 1) + b);
		}

	}

	/**
	 * Easing equation function for an exponential (2^t) easing in/out: acceleration until halfway, then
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
	 */
	public static final class InOut implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			// These run before t is rescaled, since they compare the raw time with 0 and d.
			if (t == 0) return b;
			if (t == d) return b + c;
			if ((t /= d * 0.5f) < 1) return (float) (c * 0.5 * Math.pow(2, 10 * (t - 1)) + b);
			return (float) (c * 0.5 * (-Math.pow(2, -10 * --t) + 2) + b);
		}

	}

	public static final EasingFunction IN = new Exponential.In();
	public static final EasingFunction OUT = new Exponential.Out();
	public static final EasingFunction IN_OUT = new Exponential.InOut();
}
