/*
 * Contract for a per-particle behaviour: update gets the emitter, one particle and the elapsed
 * time, and changes that particle.
 */
package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.behaviours.Behaviour;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

public interface Action extends Behaviour {
    void update(Emitter emitter, Particle particle, long time);
}
