/*
 * Falls in a straight line from 1 at time 0 to 0 at duration; INSTANCE is shared.
 */
package com.valvirel.android.kage.easing.energy;

public class LinearEnergy implements EnergyEasingFunction {
    public static final EnergyEasingFunction INSTANCE = new LinearEnergy();

    @Override
    public float ease(final float time,
                      final float duration) {

        return 1.0f - (time / duration);
    }
}
