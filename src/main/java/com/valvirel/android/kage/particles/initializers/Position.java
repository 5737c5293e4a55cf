package com.valvirel.android.kage.particles.initializers;

import android.graphics.PointF;

import com.valvirel.android.kage.math.FloatMath;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.particles.zones.Zone2D;

/**
 * <p>Title: Position</p>
 * <p>Description: This class offsets the particle's location from the position of the emitter with
 * the given zone.
 * </p>
 *
 * @see Emitter
 * @see Particle
 */
public class Position extends InitializerBase {
    private Zone2D _zone;

    public Position(Zone2D zone) {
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
        // Adds to the particle's current position, which the emitter has seeded with its own
        // position.
        PointF point = _zone.getLocation();

        // An exactly zero rotation skips the trig.
        if (p.rotation == 0) {
            p.addXY(point.x, point.y);

        } else {
            // The zone offset is rotated by the particle's rotation in degrees, so rotation
            // initializers that run earlier change where it lands.
            float rotation = FloatMath.toRadians(p.rotation);
            float sin = FloatMath.sin(rotation);
            float cos = FloatMath.cos(rotation);

            // Example: rotation 90 and offset (10, 0) move the particle by (0, 10).
            p.addXY(cos * point.x - sin * point.y,
                    cos * point.y + sin * point.x);
        }
    }
}
