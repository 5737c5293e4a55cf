/*
 * Gives each new particle an angular velocity picked uniformly between a minimum and a maximum.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: RotateVelocity</p>
 * <p>Description: Initializes the rotation velocities of the particles in the interval
 * [<code>minAngVelocity ..  maxAngVelocity</code>].
 * </p>
 */
public class RotateVelocity extends InitializerBase {
    private float _min;
    private float _max;

    public RotateVelocity(float minAngVelocity, float maxAngVelocity) {
        super();
        _min = minAngVelocity;
        _max = maxAngVelocity;
    }

    public float getMinAngVelocity() {
        return _min;
    }

    public void setMinAngVelocity(float minAngVelocity) {
        this._min = minAngVelocity;
    }

    public float getMaxAngVelocity() {
        return _max;
    }

    public void setMaxAngVelocity(float maxAngVelocity) {
        this._max = maxAngVelocity;
    }

    public float getAngVelocity() {
        // Midpoint of the range. Example: -90 and 90 give 0.
        return _min == _max ? _min : (_max + _min) / 2f;
    }

    public void setAngVelocity(float angVelocity) {
        this._min = this._max = angVelocity;
    }

    public void initialize(Emitter emitter, Particle p) {
        // There is no equal-ends shortcut; equal bounds give exactly min. Example: -90 to 90 with
        // a random value of 0.25 gives -45. Swapped bounds still give a value between them.
        p.setAngVelocity(_min + (float) Math.random() * (_max - _min));
    }
}
