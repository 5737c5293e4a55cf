package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: Rotation</p>
 * <p>Description: Initializes the rotations of the particles relative to the rotation of emitter
 * in the interval [<code>rotation + minAngle .. rotation + maxAngle</code>].
 * </p>
 */
public class Rotation extends InitializerBase {
    private float _min;
    private float _max;

    public Rotation(float minAngle, float maxAngle) {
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

    /**
     * Reports the midpoint offset, excluding the emitter's rotation.
     */
    public float getAngle() {
        return _min == _max ? _min : (_max + _min) / 2f;
    }

    public void setAngle(float angle) {
        this._min = this._max = angle;
    }

    public void initialize(Emitter emitter, Particle p) {
        // Adds to the particle's current rotation, which the emitter seeds with its own. Example:
        // emitter 30, min -10, max 10 and random 0.5 give 30.
        p.setRotation(p.rotation + _min + (float) Math.random() * (_max - _min));
    }
}
