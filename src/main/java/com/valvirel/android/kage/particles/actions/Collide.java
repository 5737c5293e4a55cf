/*
 * Resolves elastic or inelastic collisions between particles. Once per frame, frameUpdate finds
 * the largest possible contact distance. Per particle, update then scans the x-sorted neighbours
 * ahead of it and exchanges velocity along the contact normal when two particles overlap and
 * approach each other.
 */
package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.activities.FrameUpdatable;
import com.valvirel.android.kage.particles.activities.UpdateOnFrame;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

public class Collide extends ActionBase implements FrameUpdatable {
    public Collide(float bounce) {
        super();
        this.setPriority(10);
        this._bounce = bounce;
        this._maxDistance = 0;
    }

    public float getBounce() {
        return this._bounce;
    }

    public void setBounce(float bounce) {
        this._bounce = bounce;
    }

    public void addedToEmitter(Emitter emitter) {
        // The frame activity is kept so that removal can unregister it; it makes frameUpdate run
        // for the emitter.
        emitter.addActivity(this._updateActivity = new UpdateOnFrame(this));
    }

    public void removedFromEmitter(Emitter emitter) {
        if (this._updateActivity != null) {
            emitter.removeActivity(this._updateActivity);
        }
    }

    /**
     * Tracks the two largest collision radii; their sum is the farthest apart two particles can be
     * and still touch. For example, radii 3, 5 and 2 give 5 + 3 = 8.
     */
    public void frameUpdate(Emitter emitter, long time) {
        Particle[] particles = emitter.getParticles();

        float max1 = 0.0f;
        float max2 = 0.0f;
        for (Particle p : particles) {
            float r = p.collisionRadius;
            if (r > max1) {
                max2 = max1;
                max1 = r;
            } else if (r > max2) {
                max2 = r;
            }
        }
        this._maxDistance = max1 + max2;
    }

    public void update(Emitter emitter, Particle particle, long time) {
        Particle[] particles = emitter.getSpaceSortedX();

        int count = particles.length;
        float dx;
        float dy;
        float distsq;
        // Only particles after this one in x order are checked, so each pair is handled once, from
        // its lower-indexed member. The scan stops once the x gap passes the largest contact
        // distance.
        for (int i = particle.sortID + 1; i < count; ++i) {
            Particle other = particles[i];
            dx = other.x - particle.x;
            if (dx > this._maxDistance) break;
            float r = other.collisionRadius + particle.collisionRadius;
            if (dx > r) continue;
            dy = other.y - particle.y;
            if (dy > r) continue;
            if (dy < -r) continue;
            distsq = dy * dy + dx * dx;
            // Written as a negated comparison, so a NaN distance is skipped too. Coincident
            // particles are skipped next, because they have no normal.
            if (!(distsq <= r * r)) continue;
            if (distsq <= 0.0f) continue;

            float dist = 1.0f / (float)Math.sqrt(distsq);
            float nx = dx * dist;
            float ny = dy * dist;
            float dvx = particle.velX * nx + particle.velY * ny;
            float dvy = other.velX * nx + other.velY * ny;
            float vd = dvx - dvy;
            // A positive vd means the particle is closing on the other along the normal that
            // points toward it.
            if (vd > 0.0f) {
                float m1 = particle.mass;
                float m2 = other.mass;
                // This is an impulse shared by mass. With bounce 1 and equal masses, the particles
                // swap their normal velocities: vd 4 gives 2*4/2 = 4, so the first loses 4 and the
                // second gains 4.
                vd = (this._bounce + 1.0f) * vd / (m1 + m2);
                particle.addVelXY(-(m2 * vd) * nx, -(m2 * vd) * ny);
                other.addVelXY(nx * (vd * m1), (vd * m1) * ny);
            }
        }
    }

    private float _bounce;
    private float _maxDistance;
    private UpdateOnFrame _updateActivity;
}
