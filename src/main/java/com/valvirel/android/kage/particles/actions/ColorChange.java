/*
 * Sets each particle's color by blending a start and an end color according to the particle's
 * current energy.
 */
package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.util.ColorUtils;

public class ColorChange extends ActionBase {
    public ColorChange(int start, int end) {
        super();
        this._startColor = start;
        this._endColor = end;
    }

    public int getStartColor() {
        return this._startColor;
    }

    public void setStartColor(int color) {
        this._startColor = color;
    }

    public int getEndColor() {
        return this._endColor;
    }

    public void setEndColor(int color) {
        this._endColor = color;
    }

    /**
     * The color follows whatever energy curve other actions, such as Age, give the particle. This
     * action needs energy to be updated elsewhere, or the color stays fixed.
     */
    public void update(Emitter emitter, Particle particle, long time) {
        particle.setColor(ColorUtils.interpolateColors(_startColor,
                                                       _endColor,
                                                       particle.energy));
    }

    /** The starting color of the new particle. */
    private int _startColor;
    private int _endColor;
}
