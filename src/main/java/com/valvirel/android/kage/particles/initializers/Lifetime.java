/*
 * Gives each new particle a lifetime drawn from a range that the constructors take as floats
 * scaled by 1000 and stored as longs.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: Lifetime</p>
 * <p>Description: Initializes the lifetimes of the particles.
 * </p>
 */
public class Lifetime extends InitializerBase {
    private long _min;
    private long _max;

    /**
     * Each bound is multiplied by 1000 and rounded to the nearest whole number for non-negative
     * input. Example: 1.5 gives 1500, and 0.0004 gives 0.9, truncated to 0.
     */
    public Lifetime(float min, float max) {
        super();
        _max = (long)(max * 1000 + 0.5f);
        _min = (long)(min * 1000 + 0.5f);
    }

    /**
     * A single value gives a fixed lifetime for every particle.
     */
    public Lifetime(float lifetime) {
        this(lifetime, lifetime);
    }

    public long getMinLifetime() {
        return _min;
    }

    /**
     * Setters take the already scaled long value, with no multiplication by 1000.
     */
    public void setMinLifetime(long minLifetime) {
        this._min = minLifetime;
    }

    public long getMaxLifetime() {
        return _max;
    }

    public void setMaxLifetime(long maxLifetime) {
        this._max = maxLifetime;
    }

    public long getLifetime() {
        // Integer midpoint that truncates. Example: 1000 and 1501 give 1250.
        return _min == _max ? _min : (_max + _min) / 2L;
    }

    public void setLifetime(long lifetime) {
        this._min = this._max = lifetime;
    }

    public void initialize(Emitter emitter, Particle p) {
        if (_max == _min) {
            p.setLifetime(_min);
        } else {
            // The cast truncates the random value. Example: 1000 to 2000 with a random value of
            // 0.3337 gives 1333.
            p.setLifetime((long) (_min + Math.random() * (_max - _min)));
        }
    }
}
