/*
 * Maps elapsed time to a level that rises from 0 at time 0 to a peak of 1 at half duration and
 * falls back to 0 at time == duration, symmetric about the midpoint. Each nested class shapes that
 * hump with a different function and holds no state; the constants expose one shared instance of
 * each.
 */
package com.valvirel.android.kage.easing.energy;

public class TwoWayEnergy {
    public static final EnergyEasingFunction LINEAR = new Linear();
    public static final EnergyEasingFunction CIRCULAR = new Circular();
    public static final EnergyEasingFunction CUBIC = new Cubic();
    public static final EnergyEasingFunction QUADRATIC = new Quadratic();
    public static final EnergyEasingFunction QUARTIC = new Quartic();
    public static final EnergyEasingFunction QUINTIC = new Quintic();
    public static final EnergyEasingFunction SINE = new Sine();

    public static final class Linear implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            // At half duration t is exactly 1 and both branches meet at the peak.
            final float t = 2 * time / duration; // scale to [0,2]

            if (t <= 1.0f) {
                return t;
            }
            else {
                return 2.0f - t;
            }
        }
    }

    public static final class Circular implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            final float t = 1.0f - 2.0f * time / duration; //  scale to [1,-1]
            // This traces a half circle; outside [0, duration], 1 - t² goes negative and Math.sqrt
            // returns NaN.
            return (float) Math.sqrt(1.0f - t * t);
        }
    }

    public static final class Cubic implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            // Odd powers need |t|: at three quarters of duration t = -0.5, giving 1 - 0.125 =
            // 0.875, whereas the signed cube would give 1.125, above the peak.
            float t = 1.0f - 2.0f * time / duration; // scale to [1,-1]

            if (t < 0) {
                t = -t;
            }

            return -(t * t * t - 1.0f);
        }
    }

    public static final class Quadratic implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            final float t = 1.0f - 2.0f * time / duration; // scale to [1,-1]
            // The even power makes the sign of t irrelevant, so no absolute value is taken.
            return -(t * t - 1.0f);
        }
    }

    public static final class Quartic implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            final float t = 1.0f - 2.0f * time / duration; // scale to [1,-1]
            return -(t * (t * (t * t)) - 1.0f);
        }
    }

    public static final class Quintic implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            float t = 1.0f - 2.0f * time / duration; // scale to [1,-1]

            if (t < 0) {
                t = -t;
            }

            return -(t * (t * (t * (t * t))) - 1.0f);
        }
    }

    public static final class Sine implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            return (float) Math.sin(Math.PI * time / duration);
        }
    }
}
