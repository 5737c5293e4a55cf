package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * Interpolates a particle's scale over its lifetime, from start at energy 1 to end at energy 0.
 * Like ScaleAllChooserInit, the mass follows the square of the scale and the collision radius the
 * scale.
 */
public class ScaleAll extends ActionBase {
    public ScaleAll(float start, float end) {
        super();
        this._diffScale = start - end;
        this._endScale = end;
    }

    public void update(Emitter emitter, Particle particle, long time) {
        float scale = this._endScale + this._diffScale * particle.energy;
        float oldScale = particle.scale;
        // A scale of 0 carries no ratio, so mass and radius are only rescaled from a non-zero one.
        if (oldScale != 0) {
            float ratio = scale / oldScale;
            particle.setMass(particle.mass * ratio * ratio);
            particle.setCollisionRadius(particle.collisionRadius * ratio);
        }
        particle.setScale(scale);
    }

    private float _diffScale;
    private float _endScale;
}
