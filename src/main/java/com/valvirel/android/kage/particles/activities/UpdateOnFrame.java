/*
 * Forwards each emitter update to one FrameUpdatable, so outside code runs once per emitter update
 * in priority order; adding, removing and initializing do nothing.
 */
package com.valvirel.android.kage.particles.activities;

import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * An activity that hands each emitter update on to a FrameUpdatable.
 */
public class UpdateOnFrame implements Activity {
    private int _priority = 0;
    private FrameUpdatable _updatable;

    public UpdateOnFrame(FrameUpdatable updatable) {
        this._updatable = updatable;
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

    public void initialize(Emitter emitter) {
    }

    public void update(Emitter emitter, long time) {
        // The updatable from the constructor gets the same emitter and elapsed milliseconds, so a
        // null one fails on the first update rather than at construction.
        this._updatable.frameUpdate(emitter, time);
    }
}
