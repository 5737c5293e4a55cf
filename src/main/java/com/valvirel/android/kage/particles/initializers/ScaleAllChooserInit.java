package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: ScaleAllChooserInit</p>
 * <p>Description: Chooses between a list of given scales, sets the particle's scale to the
 * chosen one and scales its mass and collision radius accordingly.
 * </p>
 *
 * @see Emitter
 * @see Particle
 */
public class ScaleAllChooserInit extends InitializerBase {
    private float[] scales;

    public ScaleAllChooserInit(float... scales) {
        super();
        // Priority -10 sets this initializer's place in the emitter's sorted order.
        setPriority(-10);
        this.scales = scales;
    }

    @Override
    public void initialize(Emitter emitter, Particle particle) {
        // Uniform pick from the given scales; an empty array throws.
        float scale = scales[(int) (Math.random() * scales.length)];

        particle.setScale(scale);
        // Mass scales with the square and radius linearly. Example: scale 2 turns mass 3 into 12
        // and radius 5 into 10. Both must already be set.
        particle.setMass(particle.mass * scale * scale);
        particle.setCollisionRadius(particle.collisionRadius * scale);
    }
}
