package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * Interpolate a particles' collision radius over its lifetime.
 *
 */
public class ChangeCollisionRadius extends ActionBase {
    public ChangeCollisionRadius(float start, float end) {
        super();
        // The difference and the end value are stored so update is end + diff * energy, giving
        // start at energy 1 and end at 0. For example, start 10 and end 2 at energy 0.5 give 6.
        this._diffRadius = start - end;
        this._endRadius = end;
    }

    /**
     * Get the collision-radius of newly-generated particles.
     *
     * @return The collision-radius.
     */
    public float getStartRadius() {
        return this._endRadius + this._diffRadius;
    }

    /**
     * Set the collision-radius of newly-generated particles.
     */
    public void setStartRadius(float start) {
        this._diffRadius = start - this._endRadius;
    }

    public float getEndRadius() {
        return this._endRadius;
    }

    public void setEndRadius(float end) {
        // The start radius is kept unchanged when the end radius moves.
        this._diffRadius = this._endRadius + this._diffRadius - end;
        this._endRadius = end;
    }

    public void update(Emitter emitter, Particle particle, long time) {
        particle.setCollisionRadius(this._endRadius +
                                    this._diffRadius * particle.energy);
    }

    /** The difference between the starting and ending collision-radius. */
    private float _diffRadius;
    private float _endRadius;
}
