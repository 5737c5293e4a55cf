/*
 * Maps elapsed time to a level from 1 at time 0 to 0 at time == duration that oscillates around
 * its target, overshooting above 1 or below 0 along the way. Each curve returns exact endpoints
 * through explicit checks on time == 0 and on the scaled time, because the formulas only approach
 * them. IN, OUT and IN_OUT are shared stateless instances.
 */
package com.valvirel.android.kage.easing.energy;

public class ElasticEnergy {
    private static final double TWOPI = Math.PI * 2.0;
    public static final EnergyEasingFunction IN = new In();
    public static final EnergyEasingFunction OUT = new Out();
    public static final EnergyEasingFunction IN_OUT = new InOut();

    public static final class In implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            if (time == 0) {
                return 1;
            }
            else {
                float t = time / duration;

                if (t == 1) {
                    return 0;
                }
                else {
                    final float p = duration * 0.3f;
                    final float a = 1.0f;
                    final float s = p / 4.0f;

                    // The compound t -= 1 runs inside the Math.pow argument before the Math.sin
                    // argument is evaluated, so the sine also sees t - 1; since p is 0.3·duration,
                    // duration cancels out, and the phase s puts the sine at -1 as t nears 1,
                    // landing the result on 0.
                    return (float) (a * Math.pow(2.0, 10.0f * (t -= 1)) * Math.sin((t * duration - s) * TWOPI / p) + 1.0);
                }
            }
        }
    }

    public static final class Out implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            if (time == 0) {
                return 1.0f;
            }
            else {
                float t = time / duration;

                if (t == 1) {
                    return 0;
                }
                else {
                    final float p = duration * 0.3f;
                    final float a = 1.0f;
                    final float s = p / 4.0f;

                    // Near t = 0 the sine is -1 and the power factor is 1, so the result nears 1;
                    // at t = 0.15 it is about -0.35, below the final level.
                    return (float) -(a * Math.pow(2.0, -10.0f * t) * Math.sin((t * duration - s) * TWOPI / p));
                }
            }
        }
    }

    public static final class InOut implements EnergyEasingFunction {
        @Override
        public float ease(final float time,
                          final float duration) {

            if (time == 0) {
                return 1;
            }
            else {
                float t = time / (duration * 0.5f);

                if (t == 2.0f) {
                    return 0;
                }
                else {
                    final float p = duration * 0.45f;
                    final float a = 1.0f;
                    final float s = p / 4.0f;

                    if (t < 1) {
                        return (float) (a * Math.pow(2.0, 10 * (t -= 1)) * Math.sin((t * duration - s) * TWOPI / p) * 0.5 + 1);
                    }
                    else {
                        return (float) (-0.5 * (a * Math.pow(2.0, -10 * (t -= 1)) * Math.sin((t * duration - s) * TWOPI / p)));
                    }
                }
            }
        }
    }
}
