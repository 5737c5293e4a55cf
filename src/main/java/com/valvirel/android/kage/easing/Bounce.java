package com.valvirel.android.kage.easing;

public class Bounce {

	/**
	 * Easing equation function for a bounce (exponentially decaying parabolic bounce) easing in:
	 * accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// Plays Out backwards in time and flips the result, so the bounces come at the start
			// instead of the end.
			return c - Bounce.OUT.ease(d - t, 0, c, d) + b;
		}

	}

	/**
	 * Easing equation function for a bounce (exponentially decaying parabolic bounce) easing out:
	 * decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			float tc = (t /= d);
			// 7.5625 is 2.75 squared, so the first arc reaches 1 at tc = 1/2.75. Each later arc is
			// centred on its own interval and lifted to .75, .9375 and .984375, giving smaller
			// bounces.
			if (tc < (1f / 2.75f)) {
				return c * (7.5625f * tc * tc) + b;
			} else if (tc < (2f / 2.75f)) {
				return c * (7.5625f * (tc -= (1.5f / 2.75f)) * tc + .75f) + b;
			} else if (tc < (2.5f / 2.75f)) {
				return c * (7.5625f * (tc -= (2.25f / 2.75f)) * tc + .9375f) + b;
			} else {
				return c * (7.5625f * (tc -= (2.625f / 2.75f)) * tc + .984375f) + b;
			}
		}
	}

	/**
	 * Easing equation function for a bounce (exponentially decaying parabolic bounce) easing in/out:
	 * acceleration until halfway, then deceleration.
	 */
	public static final class InOut implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			return (t < d * .5) ? IN.ease(t * 2f, 0, c, d) * .5f + b : OUT.ease(t * 2f - d, 0, c, d)
					* .5f + c * .5f + b;
		}
	}

	public static final EasingFunction IN = new Bounce.In();
	public static final EasingFunction OUT = new Bounce.Out();
	public static final EasingFunction IN_OUT = new Bounce.InOut();
}
