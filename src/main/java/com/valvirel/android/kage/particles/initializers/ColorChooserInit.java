package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: ColorChooserInit</p>
 * <p>Description: Chooses between given colors and sets the particle's color to the chosen one.
 * </p>
 *
 * @see com.valvirel.android.kage.particles.emitters.Emitter
 * @see Particle
 */
public class ColorChooserInit extends InitializerBase {
    private int[] colors;

    public ColorChooserInit(int... colors) {
        this.colors = colors;
    }

    @Override
    public void initialize(Emitter emitter, Particle particle) {
        // Uniform pick from the given colors, so duplicates raise a colour's odds. An empty array
        // throws.
        particle.setColor(colors[(int) (Math.random() * colors.length)]);
    }
}
