/*
 * Sets every new particle's mass to one fixed value.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: MassInit</p>
 * <p>Description: Initializes the mass of the particles.
 * </p>
 */
public class MassInit extends InitializerBase {
    private float _mass;

    public MassInit(float mass) {
        super();
        _mass = mass;
    }

    public float getMass() {
        return _mass;
    }

    public void setMass(float mass) {
        this._mass = mass;
    }

    /**
     * Every particle gets the same mass.
     */
    public void initialize(Emitter emitter, Particle p) {
        p.setMass(_mass);
    }
}
