/*
 * Maps elapsed time to a level from 1 at time 0 to 0 at time == duration along sine and cosine
 * arcs from FloatMath; IN, OUT and IN_OUT are shared stateless instances.
 */
package com.valvirel.android.kage.easing.energy;

import com.valvirel.android.kage.math.FloatMath;

public class SineEnergy {
	public static final EnergyEasingFunction IN = new In();
	public static final EnergyEasingFunction OUT = new Out();
	public static final EnergyEasingFunction IN_OUT = new InOut();

	public static final class In implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			// The angle reaches π/2 at time == duration.
			return FloatMath.cos((time / duration) * FloatMath.HALF_PI);
		}
	}

	public static final class Out implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			return 1.0f - FloatMath.sin((time / duration) * FloatMath.HALF_PI);
		}
	}

	public static final class InOut implements EnergyEasingFunction {
		@Override
		public float ease(final float time,
		                  final float duration) {

			// The angle runs from 0 to PI, so the cosine goes from 1 to -1 and the level from 1 to
			// 0, crossing 0.5 at half duration.
			return 0.5f + FloatMath.cos(time * FloatMath.PI / duration) * 0.5f;
		}
	}
}
