package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: ChooseInitializer</p>
 * <p>Description: Chooses one of the given initializers at random and applies it to the Particle.
 * </p>
 *
 * @see Emitter
 * @see Particle
 */
public class ChooseInitializer extends InitializerBase {
    /**
     * Does not forward addedToEmitter or removedFromEmitter to its members, unlike
     * InitializerGroup.
     */
    private Initializer[] initializers;

    public ChooseInitializer(Initializer... initializers) {
        this.initializers = initializers;
    }

    @Override
    public void initialize(Emitter emitter, Particle particle) {
        // Uniform pick; Math.random() < 1 keeps the index in range. An empty array throws.
        initializers[(int) (Math.random() * initializers.length)].initialize(emitter, particle);
    }
}
