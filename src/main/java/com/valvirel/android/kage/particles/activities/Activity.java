package com.valvirel.android.kage.particles.activities;

import com.valvirel.android.kage.particles.behaviours.Behaviour;
import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * A behaviour that acts on the emitter as a whole: initialized when the emitter starts and
 * updated once per emitter update, before the actions.
 */
public interface Activity extends Behaviour {
    void initialize(Emitter emitter);

    /** Time is elapsed milliseconds. */
    void update(Emitter emitter, long time);
}
