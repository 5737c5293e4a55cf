package com.valvirel.android.kage.easing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EasingTest {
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
            assertEquals(name, 10f, f.ease(0f, 10f, 20f, 500f), 0.01f);
            assertEquals(name, 30f, f.ease(500f, 10f, 20f, 500f), 0.01f);
        }
    }

    @Test
    public void symmetricInOutPassesTheMidpoint() {
        EasingFunction[] symmetric = { Linear.INSTANCE, Quadratic.IN_OUT, Cubic.IN_OUT, Sine.IN_OUT, Circular.IN_OUT };
        for (EasingFunction f : symmetric) {
            assertEquals(f.getClass().getName(), 20f, f.ease(250f, 10f, 20f, 500f), 0.01f);
        }
    }
}
