/*
 * Maps elapsed time to a level from 1 at time 0 to 0 at time == duration along quarter-circle
 * arcs; IN, OUT and IN_OUT are shared stateless instances.
 */
package com.valvirel.android.kage.easing.energy;

public class CircularEnergy {
	public static final EnergyEasingFunction IN = new In();
	public static final EnergyEasingFunction OUT = new Out();
	public static final EnergyEasingFunction IN_OUT = new InOut();

	public static final class In implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			final float t = time / duration;
			// When time exceeds duration, 1 - t² is negative and Math.sqrt returns NaN.
			return (float) Math.sqrt(1 - t * t);
		}
	}

	public static final class Out implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			final float t = 1 - time / duration;
			return (float) (1 - Math.sqrt(1 - t * t));
		}
	}

	public static final class InOut implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			float t = (float) (time / (duration * 0.5)); // scale to [0,2]

			if (t < 1.0f) {
				return (float) (0.5 + 0.5 * Math.sqrt(1.0f - t * t));
			}
			else {
				// Shifting t into [-1, 0] makes the second arc start at 0.5, where the first
				// ended, and reach 0 at t = 2.
				t -= 2.0f;
				return (float) (0.5 - 0.5 * Math.sqrt(1.0f - t * t));
			}
		}
	}
}
