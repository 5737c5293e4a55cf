package com.valvirel.android.kage.easing;

public class Quintic {

	/**
	 * Easing equation function for a quintic (t^5) easing in: accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			return c * (t /= d) * t * t * t * t + b;
		}

	}

	/**
	 * Easing equation function for a quintic (t^5) easing out: decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// Odd power: u^5 runs from -1 to 0, so adding 1 moves the factor from 0 to 1.
			return c * ((t = t / d - 1f) * t * t * t * t + 1f) + b;
		}
	}

	/**
	 * Easing equation function for a quintic (t^5) easing in/out: acceleration until halfway, then
	 * deceleration.
	 * 
	 */
	public static final class InOut implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			if ((t /= d * 0.5) < 1) return 0.5f * c * t * t * t * t * t + b;
			// At the midpoint, t - 2 = -1 gives 0.5c(-1 + 2) = 0.5c, equal to the first branch at
			// t = 1.
			return 0.5f * c * ((t -= 2) * t * t * t * t + 2) + b;
		}

	}

	public static final EasingFunction IN = new Quintic.In();
	public static final EasingFunction OUT = new Quintic.Out();
	public static final EasingFunction IN_OUT = new Quintic.InOut();
}
