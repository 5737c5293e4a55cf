/*
 * Spreads a fixed number of particles over a period. Each update adds the elapsed time, asks the
 * easing how many should be out by now, and returns the difference from those already counted.
 * startEmitter zeroes these running totals, so it must run before the updates.
 */
package com.valvirel.android.kage.particles.counters;

import com.valvirel.android.kage.easing.EasingFunction;
import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * Creates numParticles particles over duration milliseconds. The easing gives how many are out
 * after a given time: with Linear, 500 over 4000 ms makes 125 each second.
 */
public class TimePeriod implements Counter {
    private int _numParticles;
    private long _duration;
    private EasingFunction _easing;
    private long _timePassed;
    private int _particlesPassed;

    public TimePeriod(int numParticles, long duration, EasingFunction easing) {
        this._numParticles = numParticles;
        this._duration = duration;
        this._easing = easing;
    }

    public int startEmitter(Emitter emitter) {
        this._timePassed = 0;
        this._particlesPassed = 0;
        return 0;
    }

    public int updateEmitter(Emitter emitter, long time) {
        if (this._particlesPassed >= this._numParticles) {
            return 0;
        }
        this._timePassed += time;
        int total;
        // Once the duration is reached the full count is used, so truncation in the easing cannot
        // leave particles uncreated.
        if (this._timePassed >= this._duration) {
            total = this._numParticles;
        } else {
            total = (int) this._easing.ease(this._timePassed, 0, this._numParticles, this._duration);
            total = Math.max(0, Math.min(total, this._numParticles));
        }
        // Example: with Linear, 500 over 4000 ms and 1000 ms passed, total is 125. If 100 are
        // already out, this returns 25.
        int count = Math.max(0, total - this._particlesPassed);
        this._particlesPassed += count;
        return count;
    }

    public boolean getComplete() {
        return this._particlesPassed >= this._numParticles;
    }
}
