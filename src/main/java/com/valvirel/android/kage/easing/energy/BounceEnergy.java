/*
 * Maps elapsed time to a level falling from 1 to 0 in shrinking bounces. Out holds the arithmetic;
 * In mirrors it in time and value, and InOut joins a double-speed In and Out at half height, both
 * read through the static fields at call time.
 */
package com.valvirel.android.kage.easing.energy;

public class BounceEnergy {
	public static final EnergyEasingFunction IN = new In();
	public static final EnergyEasingFunction OUT = new In.Out();
	public static final EnergyEasingFunction IN_OUT = new InOut();

	public static final class In implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			return 1.0f - OUT.ease(duration - time, duration);
		}

		public static final class Out implements EnergyEasingFunction {
			@Override
			public float ease(final float time,
			                  final float duration) {

				float t = time / duration;
				final float c;

				// Each later arc peaks at c where t equals its offset and falls to 0 at its edges:
				// at t = 0.72727275, t - offset ≈ 0.1818, and 7.5625 · 0.1818² ≈ 0.25 = c.
				if (t < 0.36363637f) {
					c = 1.0f;
				}
				else {
					// shift t to the centre of the current bounce
					final float offset;

					if (t < 0.72727275f) {
						c = 0.25f;
						offset = 0.54545456f;
					}
					else if (t < 0.90909094f) {
						c = 0.0625f;
						offset = 0.8181818f;
					}
					else {
						c = 0.015625f;
						offset = 0.95454544f;
					}

					t -= offset;
				}

				return c - 7.5625f * t * t;
			}
		}
	}

	public static final class InOut implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			if (time < duration * 0.5) {
				return 0.5f + 0.5f * IN.ease(time * 2, duration);
			}
			else {
				return 0.5f * OUT.ease(time * 2 - duration, duration);
			}
		}
	}
}
