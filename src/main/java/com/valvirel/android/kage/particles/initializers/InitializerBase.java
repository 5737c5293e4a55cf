package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * The base of the initializers: priority 0 and nothing to do when added to or removed from an
 * emitter.
 */
public abstract class InitializerBase implements Initializer {
    private int _priority = 0;

    public InitializerBase() {
    }

    public int getPriority() {
        return this._priority;
    }

    public void setPriority(int priority) {
        this._priority = priority;
    }

    public void addedToEmitter(Emitter emitter) {
    }

    public void removedFromEmitter(Emitter emitter) {
    }
}
