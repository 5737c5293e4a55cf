/*
 * Maps elapsed time to a cubic level from 1 at time 0 to 0 at time == duration; IN, OUT and IN_OUT
 * are shared stateless instances.
 */
package com.valvirel.android.kage.easing.energy;

public class CubicEnergy {
    public static final EnergyEasingFunction IN = new In();
    public static final EnergyEasingFunction OUT = new Out();
    public static final EnergyEasingFunction IN_OUT = new InOut();

    public static final class In implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            final float t = time / duration;
            return 1.0f - t * t * t;
        }
    }

    public static final class Out implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            final float t = 1.0f - time / duration;
            return t * t * t;
        }
    }

    public static final class InOut implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            // Both halves give 0.5 at t = 1, so the curve has no jump at the midpoint.
            final float t = time / (duration * 0.5f); // scale to [0,2]

            if (t < 1.0f) {
                return (1.0f - (t * t * t * 0.5f));
            }
            else {
                // tt runs from -1 to 0, so tt³ is negative and -0.5 flips it positive; at three
                // quarters of duration, tt = -0.5 gives 0.0625.
                final float tt = t - 2;
                return -0.5f * tt * tt * tt;
            }
        }
    }
}
