/*
 * Sets every new particle's collision radius to one fixed value.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: CollisionRadiusInit</p>
 * <p>Description: Initializes the collision radius of the particles.
 * </p>
 */
public class CollisionRadiusInit extends InitializerBase {
    private float _radius;

    public CollisionRadiusInit(float radius) {
        super();
        _radius = radius;
    }

    public float getRadius() {
        return _radius;
    }

    public void setRadius(float radius) {
        _radius = radius;
    }

    /**
     * Every particle gets the same radius; there is no range or randomness here.
     */
    public void initialize(Emitter emitter, Particle p) {
        p.setCollisionRadius(_radius);
    }
}
