package com.valvirel.android.kage.easing;

import com.valvirel.android.kage.math.FloatMath;

public class Sine {
	/**
	 * Easing equation function for a sinusoidal (sin(t)) easing in: accelerating from zero velocity.
	 * 
	 */
	public static final class In implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			// The angle runs from 0 at t = 0 to π/2 at t = d. Time is not clamped, so t beyond d
			// keeps following the wave.
			return -c * FloatMath.cos(t / d * FloatMath.HALF_PI) + c + b;
		}
	}

	/**
	 * Easing equation function for a sinusoidal (sin(t)) easing out: decelerating from zero velocity.
	 * 
	 */
	public static final class Out implements EasingFunction {
		public float ease(float t, float b, float c, float d) {
			return c * FloatMath.sin(t / d * (float) (Math.PI / 2)) + b;
		}

	}

	/**
	 * Easing equation function for a sinusoidal (sin(t)) easing in/out: acceleration until halfway, then
	 * deceleration.
	 */
	public static final class InOut implements EasingFunction {

		public float ease(float t, float b, float c, float d) {
			// The angle spans 0 to π over the duration, so the value moves from b to b + c.
			return (float) (-c * 0.5 * (FloatMath.cos((float) Math.PI * t / d) - 1) + b);
		}

	}

	public static final EasingFunction IN = new Sine.In();
	public static final EasingFunction OUT = new Sine.Out();
	public static final EasingFunction IN_OUT = new Sine.InOut();
}
