/*
 * Maps elapsed time to a level that runs from 1 at time 0 to 0 at time == duration, briefly
 * overshooting past the ends. The nested curves hold no state and are shared through the IN, OUT
 * and IN_OUT instances.
 */
package com.valvirel.android.kage.easing.energy;

public class BackEnergy {
    public static final EnergyEasingFunction IN = new In();
    public static final EnergyEasingFunction OUT = new Out();
    public static final EnergyEasingFunction IN_OUT = new InOut();

    public static final class In implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            final float t = time / duration;
            // s = 1.70158
            return 1.0f - t * t * (t * 2.70158f - 1.70158f);
        }
    }

    public static final class Out implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            final float ratio = time / duration - 1.0f;
            // s = 1.70158
            return -1.0f * ratio * ratio * (ratio * 2.70158f + 1.70158f);
        }
    }

    public static final class InOut implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            float t = (float) (time / (duration * 0.5)); // scale to [0,2]

            if (t < 1.0f) {
                return 1.0f - 0.5f * t * t * (t * 3.5949094f - 2.5949094f);
            }
            else {
                t -= 2;
                return -0.5f * t * t * (t * 3.5949094f + 2.5949094f);
            }
        }
    }
}
