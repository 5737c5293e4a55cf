package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: InitializerGroup</p>
 * <p>Description: Groups a number of initializers and overrides the <code>initialize()</code>
 * method to call the <code>initialize()</code> method of each behaviour in <code>initializers</code>
 * in order.
 * </p>
 *
 * @see com.valvirel.android.kage.particles.emitters.Emitter
 * @see Particle
 */
public class InitializerGroup extends InitializerBase {
    private Initializer[] initializers;

    /**
     * Members run in array order on each call, regardless of their own priorities; only the
     * group's priority places it in the emitter.
     */
    public InitializerGroup(Initializer... initializers) {
        this.initializers = initializers;
    }

    @Override
    public void addedToEmitter(Emitter emitter) {
        // Forwards attachment so members that track their emitter see the same events as when
        // added directly.
        for (Initializer i : initializers) {
            i.addedToEmitter(emitter);
        }
    }

    @Override
    public void removedFromEmitter(Emitter emitter) {
        for (Initializer i : initializers) {
            i.removedFromEmitter(emitter);
        }
    }

    @Override
    public void initialize(Emitter emitter, Particle particle) {
        for (Initializer i : initializers) {
            i.initialize(emitter, particle);
        }
    }
}
