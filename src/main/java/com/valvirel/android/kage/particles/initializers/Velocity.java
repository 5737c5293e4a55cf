package com.valvirel.android.kage.particles.initializers;

import android.graphics.PointF;

import com.valvirel.android.kage.math.FloatMath;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.particles.zones.Zone2D;

/**
 * <p>Title: Velocity</p>
 * <p>Description: Sets the particle's velocity, in units per second, to a point of the given
 * zone, turned by the particle's rotation as in Position.
 * </p>
 *
 * @see Position
 */
public class Velocity extends InitializerBase {
    private Zone2D _zone;

    public Velocity(Zone2D zone) {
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
        PointF point = _zone.getLocation();

        if (p.rotation == 0) {
            p.setVelXY(point.x, point.y);
        } else {
            float rotation = FloatMath.toRadians(p.rotation);
            float sin = FloatMath.sin(rotation);
            float cos = FloatMath.cos(rotation);
            p.setVelXY(cos * point.x - sin * point.y,
                       cos * point.y + sin * point.x);
        }
    }
}
