package com.valvirel.android.kage.easing;

public class Back {

	/**
	 * Easing equation function for a back (overshooting cubic easing: (s+1)*t^3 - s*t^2) easing in:
	 * accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {
		// TODO which value for default overshoot?
		private float overshoot = 1.70158f;

		public In(float overshoot) {
			this.overshoot = overshoot;
		}

		public In() {
		}

		/**
		 * With u = t/d this is (s+1)u^3 - s*u^2, which dips below begin for s > 0 before rising; u
		 * = 1 gives exactly begin + change.
		 */
		public float ease(float timeMs, float begin, float change, float durationMs) {
			float progress = timeMs / durationMs;
			float s = overshoot;
			return change * progress * progress * ((s + 1) * progress - s) + begin;
		}

	}

	/**
	 * Easing equation function for a back (overshooting cubic easing: (s+1)*t^3 - s*t^2) easing out:
	 * decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {
		// TODO which value for default overshoot?
		private float overshoot = 1.70158f;

		public Out(float overshoot) {
			this.overshoot = overshoot;
		}

		public Out() {
		}

		public float ease(float t, float b, float c, float d) {
			float s = overshoot;
			// t is reused as u = t/d - 1, running from -1 to 0, so the value passes begin + change
			// and settles back; u = 0 gives c + b.
			return c * ((t = t / d - 1f) * t * ((s + 1f) * t + s) + 1f) + b;
		}
	}

	/**
	 * Easing equation function for a back (overshooting cubic easing: (s+1)*t^3 - s*t^2) easing in/out:
	 * acceleration until halfway, then deceleration.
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
		// TODO which value for default overshoot?
		private float overshoot = 1.70158f;

		public InOut(float overshoot) {
			this.overshoot = overshoot;
		}

		public InOut() {
		}

		public float ease(float t, float b, float c, float d) {
			float s = overshoot;
			// s is a local, so the 1.525 scaling never changes the field. Time is measured in
			// half-durations, so t < 1 means the first half.
			if ((t /= d * 0.5f) < 1f) return 0.5f * c * (t * t * (((s *= (1.525f)) + 1f) * t - s)) + b;
			return 0.5f * c * ((t -= 2f) * t * (((s *= (1.525f)) + 1f) * t + s) + 2f) + b;
		}
	}

	public static final EasingFunction IN = new Back.In();
	public static final EasingFunction OUT = new Back.Out();
	public static final EasingFunction IN_OUT = new Back.InOut();
}
