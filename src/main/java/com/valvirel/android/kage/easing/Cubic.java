package com.valvirel.android.kage.easing;

public class Cubic {

	/**
	 * Easing equation function for a cubic (t^3) easing in: accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// The left factor is evaluated first, so (t /= d) normalizes t before the other
			// factors read it; reordering the factors changes the result.
			return c * (t /= d) * t * t + b;
		}

	}

	/**
	 * Easing equation function for a cubic (t^3) easing out: decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			return c * ((t = t / d - 1f) * t * t + 1f) + b;
		}
	}

	/**
	 * Easing equation function for a cubic (t^3) easing in/out: acceleration until halfway, then
	 * deceleration.
	 * 
	 */
	public static final class InOut implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			// In the second half t - 2 runs from -1 to 0; at t = d this gives 0.5c * 2 = c.
			if ((t /= d * 0.5) < 1) return 0.5f * c * t * t * t + b;
			return 0.5f * c * ((t -= 2) * t * t + 2) + b;
		}
	}

	public static final EasingFunction IN = new Cubic.In();
	public static final EasingFunction OUT = new Cubic.Out();
	public static final EasingFunction IN_OUT = new Cubic.InOut();
}
