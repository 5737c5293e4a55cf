package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.behaviours.Behaviour;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: Initializer</p>
 * <p>Description: Classes implementing this interface are behaviours that are added to an
 * Emitter. The emitter iterates through these behaviours and calls their
 * <code>initialize()</code> method to set necessary properties of newly created particles.
 * </p>
 *
 * @see Emitter
 * @see Particle
 */
public interface Initializer extends Behaviour {

    /**
     * Initializes the given Particle instance completely or partially. Classes implementing this
     * method should make their changes to the given Particle object.
     *
     * @param emitter The emitter container object that called this method.
     * @param p       The Particle object to be initialized
     */
    void initialize(Emitter emitter, Particle p);
}
