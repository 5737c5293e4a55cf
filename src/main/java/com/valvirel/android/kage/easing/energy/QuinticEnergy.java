/*
 * Maps elapsed time to a fifth-power level from 1 at time 0 to 0 at time == duration; IN, OUT and
 * IN_OUT are shared stateless instances.
 */
package com.valvirel.android.kage.easing.energy;

public class QuinticEnergy {
	public static final EnergyEasingFunction IN = new In();
	public static final EnergyEasingFunction OUT = new Out();
	public static final EnergyEasingFunction IN_OUT = new InOut();

	public static final class In implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			final float t = time / duration;
			return 1.0f - t * t * t * t * t;
		}
	}

	public static final class Out implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			final float t = 1.0f - time / duration;
			return t * t * t * t * t;
		}
	}

	public static final class InOut implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			float t = (float) (time / (duration * 0.5)); // scale to [0,2]

			if (t < 1.0f) {
				return 1.0f - 0.5f * t * t * t * t * t;
			}
			else {
				t -= 2;
				// After t -= 2, t lies in [-1, 0] and t⁵ is negative, so -0.5 makes the level
				// positive; at t = -0.5 this gives 0.015625.
				return -0.5f * t * t * t * t * t;
			}
		}
	}
}
