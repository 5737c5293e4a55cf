package com.valvirel.android.kage.particles.particles;

import java.util.ArrayList;

/**
 * Makes particles for an emitter and keeps the disposed ones to hand out again, reset to their
 * defaults.
 */
public class ParticleFactory {
    private final ArrayList<Particle> _pool = new ArrayList<Particle>();

    public ParticleFactory() {
    }

    public Particle createParticle() {
        int s = _pool.size();
        if (s > 0) {
            Particle p = _pool.remove(s - 1);
            p.reset();
            return p;
        }
        return new Particle();
    }

    public void disposeParticle(Particle particle) {
        _pool.add(particle);
    }

    public void disposeParticles(Particle[] particles) {
        for (Particle p : particles) {
            disposeParticle(p);
        }
    }
}
