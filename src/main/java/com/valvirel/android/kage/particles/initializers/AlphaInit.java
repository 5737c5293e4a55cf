/*
 * Gives each new particle a random alpha between the minimum and maximum while keeping its red,
 * green and blue, with priority -10 set in the constructor.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * <p>Title: AlphaInit</p>
 * <p>Description: Initializes the alpha of the particles.
 * </p>
 */
public class AlphaInit extends InitializerBase {
    private float _min;
    private float _max;

    public AlphaInit(float minAlpha, float maxAlpha) {
        super();
        super.setPriority(-10);
        _min = minAlpha;
        _max = maxAlpha;
    }

    public float getMinAlpha() {
        return _min;
    }

    public void setMinAlpha(float minAlpha) {
        this._min = minAlpha;
    }

    public float getMaxAlpha() {
        return _max;
    }

    public void setMaxAlpha(float maxAlpha) {
        this._max = maxAlpha;
    }

    public float getAlpha() {
        // Midpoint of the range. Example: 0.2 and 0.6 give 0.4.
        return _min == _max ? _min : (_max + _min) / 2f;
    }

    public void setAlpha(float alpha) {
        this._min = this._max = alpha;
    }

    public void initialize(Emitter emitter, Particle p) {
        // Uniform in [min, max). Example: min 0.2, max 0.6 and a random value of 0.5 give 0.2 +
        // 0.5 * 0.4 = 0.4.
        float interpolatedAlpha = _max == _min ?
                                    _min :
                                    _min +(float) Math.random() * (_max - _min);
        // Passes the particle's own colour channels back in, so only alpha changes.
        p.setColorARGB(interpolatedAlpha, p.red, p.green, p.blue);
    }
}
