/*
 * Gives each new particle an image picked at random from the renderables passed to the
 * constructor.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: RenderableInit</p>
 * <p>Description: Particle image initializer
 * </p>
 */
public class RenderableInit extends InitializerBase {
    private Renderable[] renderables;

    public RenderableInit(Renderable... renderables) {
        this.renderables = renderables;
    }

    @Override
    public void initialize(Emitter emitter, Particle particle) {
        // Math.random() is below 1, so the index is between 0 and length - 1; an empty array
        // throws ArrayIndexOutOfBoundsException.
        particle.setImage(renderables[(int) (Math.random() * renderables.length)]);
    }
}
