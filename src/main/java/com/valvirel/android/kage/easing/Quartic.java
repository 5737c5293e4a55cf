package com.valvirel.android.kage.easing;

public class Quartic {
	/**
	 * Easing equation function for a quartic (t^4) easing in: accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			return c * (t /= d) * t * t * t + b;
		}

	}

	/**
	 * Easing equation function for a quartic (t^4) easing out: decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// u = t/d - 1 runs from -1 to 0. -c(u^4 - 1) rises from 0 to c, and the even power
			// keeps u^4 non-negative.
			return -c * ((t = t / d - 1f) * t * t * t - 1f) + b;
		}

	}

	/**
	 * Easing equation function for a quartic (t^4) easing in/out: acceleration until halfway, then
	 * deceleration.
	 * 
	 */
	public static final class InOut implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			// Scaling by half the duration puts the switch at t = 1. At t = 2 the second branch
			// gives -0.5c(0 - 2) = c.
			if ((t /= d * 0.5) < 1) return 0.5f * c * t * t * t * t + b;
			return -c * 0.5f * ((t -= 2) * t * t * t - 2) + b;
		}
	}

	public static final EasingFunction IN = new Quartic.In();
	public static final EasingFunction OUT = new Quartic.Out();
	public static final EasingFunction IN_OUT = new Quartic.InOut();
}
