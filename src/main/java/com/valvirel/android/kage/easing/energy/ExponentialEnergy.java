/*
 * Maps elapsed time to a level from 1 at time 0 to 0 at time == duration along powers of two; IN,
 * OUT and IN_OUT are shared stateless instances.
 */
package com.valvirel.android.kage.easing.energy;

public class ExponentialEnergy {
	public static final EnergyEasingFunction IN = new In();
	public static final EnergyEasingFunction OUT = new Out();
	public static final EnergyEasingFunction IN_OUT = new InOut();

	public static final class In implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			// The time == 0 check returns exactly 1, since the formula alone gives 1 - 2^-10 ≈
			// 0.999 there.
			return (time == 0) ? 1.0f : (float) (1.0 - Math.pow(2.0, 10 * (time / duration - 1.0f)));
		}
	}

	public static final class Out implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			return (time == duration) ? 0 : (float) Math.pow(2.0, 10.0f * -time / duration);
		}
	}

	public static final class InOut implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			if (time == 0) {
				return 1;
			}
			else if (time == duration) {
				return 0;
			}
			else {
				float t = time / (duration * 0.5f);
				// Both branches give 0.5 at t = 1, joining the halves.
				return (t < 1) ? (float) (1.0 - 0.5 * Math.pow(2.0, 10.0f * (t - 1.0f))) : (float) (0.5 * Math.pow(2.0, -10.0f * (t - 1.0f)));
			}
		}
	}
}
