package com.valvirel.android.kage.easing;

public class Elastic {
	/**
	 * Easing equation function for an elastic (exponentially decaying sine wave) easing in: accelerating
	 * from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {
		private float a, p;

		// TODO check this. Don't understand javadocs very well.

		/**
		 * @param a
		 *            Amplitude.
		 * @param p
		 *            Period.
		 */
		public In(float a, float p) {
			this.a = a;
			this.p = p;
		}

		/**
		 * Sets defaults for a and p.
		 */
		public In() {
		}

		public float ease(float t, float b, float c, float d) {
			float o = 0;
			if (t == 0) return b;
			// Exact float comparison: only t equal to d skips the sine and returns begin + change.
			if ((t /= d) == 1) return b + c;
			// These locals shadow the fields, so the zero defaults stay stored and are derived
			// from d and c on every call. p falls back to 0.3 of the duration.
			float p = this.p;
			if (p == 0) p = d * 0.3f;
			float a = this.a;
			// When a is unset or smaller than |c|, a becomes c and the phase is a quarter period.
			// Otherwise |c/a| is at most 1, so asin is defined.
			if (a == 0f || a < Math.abs(c)) {
				a = c;
				o = p * 0.25f;
			} else {
				o = (float) (p / (2.f * Math.PI) * Math.asin(c / a));
			}
			return (float) (-(a * Math.pow(2, 10 * (t -= 1)) * Math.sin((t * d - o) * (2 * Math.PI) / p)) + b);

		}

	}

	/**
	 * Easing equation function for an elastic (exponentially decaying sine wave) easing out: decelerating
	 * from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {
		private float a, p;

		/**
		 * @param a
		 *            Amplitude.
		 * @param p
		 *            Period.
		 */
		public Out(float a, float p) {
			this.a = a;
			this.p = p;
		}

		/**
		 * Sets defaults for a and p.
		 */
		public Out() {
		}

		public float ease(float t, float b, float c, float d) {
			float o = 0;
			if (t == 0) return b;
			if ((t /= d) == 1) return b + c;
			float p = this.p;
			if (p == 0) p = d * 0.3f;
			float a = this.a;
			if (a == 0f || a < Math.abs(c)) {
				a = c;
				o = p * 0.25f;
			} else {
				o = (float) (p / (2.f * Math.PI) * Math.asin(c / a));
			}
			return (float) (a * Math.pow(2, -10 * t) * Math.sin((t * d - o) * (2 * Math.PI) / p) + c + b);
		}
	}

	/**
	 * Easing equation function for an elastic (exponentially decaying sine wave) easing in/out:
	 * acceleration until halfway, then deceleration.
	 * 
	 */
	public static final class InOut implements EasingFunction {

		private float a, p;

		/**
		 * @param a
		 *            Amplitude.
		 * @param p
		 *            Period.
		 */
		public InOut(float a, float p) {
			this.a = a;
			this.p = p;
		}

		/**
		 * Sets defaults for a and p.
		 */
		public InOut() {
		}

		public float ease(float t, float b, float c, float d) {
			float o = 0;
			if (t == 0) return b;
			if ((t /= d * 0.5f) == 2) return b + c;
			float p = this.p;
			// Time runs 0 to 2 in half-durations, so 2 marks the end. The default period is 1.5
			// times that of In and Out: 0.45 of d.
			if (p == 0) p = d * (0.3f * 1.5f);
			float a = this.a;
			if (a == 0f || a < Math.abs(c)) {
				a = c;
				o = p * 0.25f;
			} else
				o = (float) (p / (2.f * Math.PI) * Math.asin(c / a));
			if (t < 1) return (float) (-0.5 * (a * Math.pow(2, 10 * (t -= 1)) * Math.sin((t * d - o)
					* (2 * Math.PI) / p)) + b);
			return (float) (a * Math.pow(2, -10 * (t -= 1)) * Math.sin((t * d - o) * (2 * Math.PI) / p)
					* 0.5 + c + b);
		}
	}

	public static final EasingFunction IN = new Elastic.In();
	public static final EasingFunction OUT = new Elastic.Out();
	public static final EasingFunction IN_OUT = new Elastic.InOut();
}
