/*
 * Turns elapsed time and total duration into a curve level.
 */
package com.valvirel.android.kage.easing.energy;

public interface EnergyEasingFunction {
    float ease(float time, float duration);
}
