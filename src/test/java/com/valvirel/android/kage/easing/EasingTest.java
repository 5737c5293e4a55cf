/*
 * Checks the contract that all easing functions share. Each EasingFunction eases over time, begin,
 * change and duration, going from begin at time 0 to begin + change at the end, and symmetric
 * in-out curves pass the midpoint at half time. Energy curves fall from 1 to 0 over a lifetime,
 * while two-way energy curves rise from 0 to 1 at half time and fall back to 0.
 */
package com.valvirel.android.kage.easing;

import static org.junit.Assert.assertEquals;

import com.valvirel.android.kage.easing.energy.*;

import org.junit.Test;

public class EasingTest {
    /**
     * The constants the first test checks; any left out here are not tested.
     */
    private static final EasingFunction[] ALL = {
        Linear.INSTANCE, Quadratic.IN, Quadratic.OUT, Quadratic.IN_OUT, Cubic.IN, Cubic.OUT, Cubic.IN_OUT,
        Quartic.IN, Quartic.OUT, Quartic.IN_OUT, Quintic.IN, Quintic.OUT, Quintic.IN_OUT,
        Sine.IN, Sine.OUT, Sine.IN_OUT, Circular.IN, Circular.OUT, Circular.IN_OUT,
        Exponential.IN, Exponential.OUT, Exponential.IN_OUT, Back.IN, Back.OUT, Back.IN_OUT,
        Bounce.IN, Bounce.OUT, Bounce.IN_OUT, Elastic.IN, Elastic.OUT, Elastic.IN_OUT,
    };

    @Test
    public void everyFunctionRunsFromBeginToBeginPlusChange() {
        for (EasingFunction f : ALL) {
            String name = f.getClass().getName();
            // With begin 10 and change 20 over 500 ms, the value is 10 at time 0 and 30 at time
            // 500.
            assertEquals(name, 10f, f.ease(0f, 10f, 20f, 500f), 0.01f);
            assertEquals(name, 30f, f.ease(500f, 10f, 20f, 500f), 0.01f);
        }
    }

    @Test
    public void symmetricInOutPassesTheMidpoint() {
        EasingFunction[] symmetric = { Linear.INSTANCE, Quadratic.IN_OUT, Cubic.IN_OUT, Sine.IN_OUT, Circular.IN_OUT };
        for (EasingFunction f : symmetric) {
            // At 250 of 500 ms a symmetric curve is halfway: 10 + 20/2 = 20.
            assertEquals(f.getClass().getName(), 20f, f.ease(250f, 10f, 20f, 500f), 0.01f);
        }
    }

    @Test
    public void energyFunctionsRunFromOneToZeroWithoutJumps() {
        EnergyEasingFunction[] all = {
            LinearEnergy.INSTANCE, QuadraticEnergy.IN, QuadraticEnergy.OUT, QuadraticEnergy.IN_OUT,
            CubicEnergy.IN, CubicEnergy.OUT, CubicEnergy.IN_OUT, QuarticEnergy.IN, QuarticEnergy.OUT, QuarticEnergy.IN_OUT,
            QuinticEnergy.IN, QuinticEnergy.OUT, QuinticEnergy.IN_OUT, SineEnergy.IN, SineEnergy.OUT, SineEnergy.IN_OUT,
            CircularEnergy.IN, CircularEnergy.OUT, CircularEnergy.IN_OUT, ExponentialEnergy.IN, ExponentialEnergy.OUT,
            ExponentialEnergy.IN_OUT, BackEnergy.IN, BackEnergy.OUT, BackEnergy.IN_OUT, BounceEnergy.IN, BounceEnergy.OUT,
            BounceEnergy.IN_OUT, ElasticEnergy.IN, ElasticEnergy.OUT, ElasticEnergy.IN_OUT,
        };
        for (EnergyEasingFunction f : all) {
            String name = f.getClass().getName();
            assertEquals(name, 1f, f.ease(0f, 800f), 0.001f);
            // Half a millisecond from either end, the value must be within 0.1 of that end's
            // value, so a curve may not jump just after the start or just before the end.
            assertEquals(name, 1f, f.ease(0.5f, 800f), 0.1f);
            assertEquals(name, 0f, f.ease(799.5f, 800f), 0.1f);
            assertEquals(name, 0f, f.ease(800f, 800f), 0.001f);
        }
        EnergyEasingFunction[] twoWay = { TwoWayEnergy.LINEAR, TwoWayEnergy.CIRCULAR, TwoWayEnergy.CUBIC,
            TwoWayEnergy.QUADRATIC, TwoWayEnergy.QUARTIC, TwoWayEnergy.QUINTIC, TwoWayEnergy.SINE };
        for (EnergyEasingFunction f : twoWay) {
            String name = f.getClass().getName();
            assertEquals(name, 0f, f.ease(0f, 800f), 0.001f);
            // Two-way curves start and end at 0, with their peak of 1 at half the duration.
            assertEquals(name, 1f, f.ease(400f, 800f), 0.001f);
            assertEquals(name, 0f, f.ease(800f, 800f), 0.001f);
        }
    }
}
