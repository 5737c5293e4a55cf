package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * Moves each particle by its velocity, in units per second.
 */
public class Move extends ActionBase {
    public Move() {
        super();
    }

    public void update(Emitter emitter, Particle particle, long time) {
        // Example: velX 100 over 16 ms moves the particle 1.6 to the right.
        float t = ((float) time) * 0.001f;
        particle.addXY(particle.velX * t, particle.velY * t);
    }
}
