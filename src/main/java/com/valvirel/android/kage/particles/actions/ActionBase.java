package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * The base of the actions: priority 0 and nothing to do when added to or removed from an
 * emitter.
 */
public abstract class ActionBase implements Action {
    private int _priority = 0;

    public ActionBase() {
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
