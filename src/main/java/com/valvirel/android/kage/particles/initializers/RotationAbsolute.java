/*
 * Gives each new particle a random rotation within a fixed range, replacing the rotation copied
 * from the emitter.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: RotationAbsolute</p>
 * <p>Description: Initializes the rotations of the particles, ignoring the rotation of emitter,
 * in the interval [<code>minAngle .. maxAngle</code>].
 * </p>
 */
public class RotationAbsolute extends InitializerBase {
    private float _min;
    private float _max;

    public RotationAbsolute(float minAngle, float maxAngle) {
        super();
        _min = minAngle;
        _max = maxAngle;
    }

    public float getMinAngle() {
        return _min;
    }

    public void setMinAngle(float minAngle) {
        this._min = minAngle;
    }

    public float getMaxAngle() {
        return _max;
    }

    public void setMaxAngle(float maxAngle) {
        this._max = maxAngle;
    }

    public float getAngle() {
        // Midpoint of the range. Example: 0 and 360 give 180.
        return _min == _max ? _min : (_max + _min) / 2f;
    }

    public void setAngle(float angle) {
        this._min = this._max = angle;
    }

    public void initialize(Emitter emitter, Particle p) {
        // p.rotation is ignored, so the emitter's rotation has no effect. Example: 0 to 360 with a
        // random value of 0.5 gives 180.
        p.setRotation(_min + (float) Math.random() * (_max - _min));
    }
}
