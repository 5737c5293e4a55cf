package com.valvirel.android.kage.easing;

public class Quadratic {
	/**
	 * Easing equation function for a quadratic (t^2) easing in: accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			return c * (t /= d) * t + b;
		}

	}

	/**
	 * Easing equation function for a quadratic (t^2) easing out: decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// With u = t/d this is c(2u - u^2), which reaches c at u = 1 with zero slope.
			return -c * (t /= d) * (t - 2f) + b;
		}

	}

	/**
	 * Easing equation function for a quadratic (t^2) easing in/out: acceleration until halfway, then
	 * deceleration.
	 * 
	 */
	public static final class InOut implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			if ((t /= d * 0.5f) < 1) return 0.5f * c * t * t + b;
			// --t maps the second half to 0..1. At the midpoint it gives 0.5c, matching the end of
			// the first branch.
			return -c * 0.5f * ((--t) * (t - 2) - 1) + b;
		}

	}

	public static final EasingFunction IN = new Quadratic.In();
	public static final EasingFunction OUT = new Quadratic.Out();
	public static final EasingFunction IN_OUT = new Quadratic.InOut();
}
