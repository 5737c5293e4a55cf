package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * Turns each particle by its angular velocity, in degrees per second.
 */
public class Rotate extends ActionBase {
    public Rotate() {
        super();
    }

    public void update(Emitter emitter, Particle particle, long time) {
        float t = ((float) time) * 0.001f;
        particle.setRotation(particle.rotation + particle.angVelocity * t);
    }
}
