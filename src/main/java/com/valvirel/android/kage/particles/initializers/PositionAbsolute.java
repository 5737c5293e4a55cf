package com.valvirel.android.kage.particles.initializers;

import android.graphics.PointF;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.particles.zones.Zone2D;

/**
 * <p>Title: PositionAbsolute</p>
 * <p>Description: This class sets the particle's location to a point of the given zone,
 * ignoring the position of the emitter.
 * </p>
 *
 * @see Emitter
 * @see Particle
 */
public class PositionAbsolute extends InitializerBase {
    private Zone2D _zone;

    public PositionAbsolute(Zone2D zone) {
        super();
        _zone = zone;
    }

    public Zone2D getZone() {
        return _zone;
    }

    public void setZone(Zone2D zone) {
        this._zone = zone;
    }

    public void initialize(Emitter emitter, Particle p) {
        // Overwrites the position, discarding the emitter position seeded before initializers run.
        // Any relative Position applied before this is lost.
        PointF point = _zone.getLocation();
        p.setXY(point.x, point.y);
    }
}
