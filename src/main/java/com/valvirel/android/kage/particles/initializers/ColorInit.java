/*
 * Sets each new particle's colour, either one fixed colour or a random blend between two colours
 * computed by ColorUtils.
 */
package com.valvirel.android.kage.particles.initializers;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.util.ColorUtils;

/**
 * <p>Title: ColorInit</p>
 * <p>Description: Initializes the color of the particles.
 * </p>
 */
public class ColorInit extends InitializerBase {
    private int _min;
    private int _max;

    public ColorInit(int minColor, int maxColor) {
        super();
        _min = minColor;
        _max = maxColor;
    }

    public int getMinColor() {
        return _min;
    }

    public void setMinColor(int minColor) {
        this._min = minColor;
    }

    public int getMaxColor() {
        return _max;
    }

    public void setMaxColor(int maxColor) {
        this._max = maxColor;
    }

    public int getColor() {
        // Blends at 0.5 to get the middle of the range, with the arguments in max, min order.
        return _min == _max ? _min : ColorUtils.interpolateColors(_max, _min, 0.5f);
    }

    public void setColor(int color) {
        this._min = this._max = color;
    }

    public void initialize(Emitter emitter, Particle p) {
        // Equal ends skip the blend, so the exact colour is used.
        if (_max == _min) {
            p.setColor(_min);
        } else {
            // The random blend fraction lies in [0, 1), running from the minimum colour towards
            // the maximum.
            p.setColor(ColorUtils.interpolateColors(_min, _max, (float) Math.random()));
        }
    }
}
