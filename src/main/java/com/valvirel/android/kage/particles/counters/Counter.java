package com.valvirel.android.kage.particles.counters;

import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * Decides how many particles an emitter creates.
 */
public interface Counter {
    /** Called when the emitter starts; returns the number of particles to create at once. */
    int startEmitter(Emitter emitter);

    /** Called on each update with the elapsed milliseconds; returns the particles to create. */
    int updateEmitter(Emitter emitter, long time);

    /** True once the counter will create no more particles. */
    boolean getComplete();
}
