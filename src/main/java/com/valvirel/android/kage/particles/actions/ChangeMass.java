package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * Interpolate a particles' mass over its lifetime.
 *
 */
public class ChangeMass extends ActionBase {
    public ChangeMass(float start, float end) {
        super();
        // The formula is end + diff * energy, giving start mass at energy 1 and end mass at 0. For
        // example, start 4 and end 1 at energy 0.5 give 2.5.
        this._diffMass = start - end;
        this._endMass = end;
    }

    /**
     * Get the mass of newly-generated particles.
     *
     * @return The mass.
     */
    public float getStartMass() {
        return this._endMass + this._diffMass;
    }

    /**
     * Set the mass of newly-generated particles.
     */
    public void setStartMass(float start) {
        this._diffMass = start - this._endMass;
    }

    public float getEndMass() {
        return this._endMass;
    }

    public void setEndMass(float end) {
        // The start mass is kept unchanged when the end mass moves.
        this._diffMass = this._endMass + this._diffMass - end;
        this._endMass = end;
    }

    public void update(Emitter emitter, Particle particle, long time) {
        particle.setMass(this._endMass + this._diffMass * particle.energy);
    }

    /** The difference between the starting and ending mass. */
    private float _diffMass;
    private float _endMass;
}
