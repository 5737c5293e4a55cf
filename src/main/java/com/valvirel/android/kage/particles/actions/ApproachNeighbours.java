/*
 * Steers a particle toward nearby particles within a maximum distance. It sums unit vectors to
 * each neighbour and adds a velocity change of fixed size along that sum.
 */
package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

public class ApproachNeighbours extends ActionBase {
    public ApproachNeighbours(float max, float acc) {
        super();
        this.setPriority(10);
        this.setMaxDistance(max);
        this.setAcceleration(acc);
    }

    public float getMaxDistance() {
        return _max;
    }

    public void setMaxDistance(float max) {
        // The squared distance is cached so that update can compare distances without a square
        // root.
        _max = max;
        _maxSq = max * max;
    }

    public float getAcceleration() {
        return _acc;
    }

    public void setAcceleration(float acc) {
        _acc = acc;
    }

    /**
     * The early breaks assume the space-sorted array is in ascending x, with sortID being this
     * particle's index in it. Each scan stops once the x gap alone exceeds the maximum distance.
     */
    public void update(Emitter emitter, Particle particle, long time) {
        Particle[] particles = emitter.getSpaceSortedX();
        int count = particles.length;

        float dx;
        float dy;
        float sx = 0.0f;
        float sy = 0.0f;
        Particle other;

        for (int i = particle.sortID - 1; i >= 0; --i) {
            other = particles[i];
            dx = other.x - particle.x;
            if (dx < -_max) break;
            dy = other.y - particle.y;
            if (dy > _max) continue;
            if (dy < -_max) continue;
            float dist = dx * dx + dy * dy;
            if (dist > _maxSq) continue;
            // Neighbours at the same point are skipped, so there is no division by zero. Each
            // counted neighbour adds one unit vector, however far away it is.
            if (dist > 0) {
                dist = (float)(1.0 / Math.sqrt((double)dist));
                sx += dx * dist;
                sy += dy * dist;
            }
        }
        for (int i = particle.sortID + 1; i < count; ++i) {
            other = particles[i];
            dx = other.x - particle.x;
            if (dx > _max) break;
            dy = other.y - particle.y;
            if (dy > _max) continue;
            if (dy < -_max) continue;
            float dist2 = dx * dx + dy * dy;
            if (dist2 > _maxSq) continue;
            if (dist2 > 0) {
                float dist = (float)(1.0 / Math.sqrt((double)dist2));
                sx += dx * dist;
                sy += dy * dist;
            }
        }

        // The sum is normalised, so the velocity change is acc times seconds whatever the number
        // of neighbours. For example, acc 100 over 20 ms adds 2. If the sum is zero, nothing is
        // added.
        if (sx != 0.0f || sy != 0.0f) {
            float acc = ((float)time) * 0.001f * _acc;
            acc /= (float)Math.sqrt((double)(sx * sx + sy * sy));
            particle.addVelXY(sx * acc, sy * acc);
        }
    }

    private float _max;
    private float _maxSq;
    private float _acc;
}
