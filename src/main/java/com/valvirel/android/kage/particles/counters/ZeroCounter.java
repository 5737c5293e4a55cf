/*
 * A counter that never asks for particles and is complete from the start, so an emitter using it
 * creates none.
 */
package com.valvirel.android.kage.particles.counters;

import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * Creates no particles; the emitter's default counter.
 */
public class ZeroCounter implements Counter {
    public ZeroCounter() {
    }

    public int startEmitter(Emitter emitter) {
        return 0;
    }

    public int updateEmitter(Emitter emitter, long time) {
        return 0;
    }

    public boolean getComplete() {
        return true;
    }
}
