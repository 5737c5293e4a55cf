/*
 * Keeps particles inside a rectangle by reflecting them off its walls. Each update checks only the
 * walls the particle is moving toward, using its collision radius. On a hit, the velocity on that
 * axis is reversed and scaled by the bounce factor, and the position is mirrored back inside.
 */
package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

public class BoundingBox extends ActionBase {
    public BoundingBox(float left, float top, float right,
                       float bottom, float bounce) {
        super();
        this.setPriority(-20);
        this._left = left;
        this._top = top;
        this._right = right;
        this._bottom = bottom;
        this._bounce = bounce;
    }

    public BoundingBox(float left, float top, float right, float bottom) {
        // A default bounce of 1 keeps the particle's speed on rebound.
        this(left, top, right, bottom, 1.0f);
    }

    public float getLeft() {
        return this._left;
    }

    public void setLeft(float left) {
        this._left = left;
    }

    public float getTop() {
        return this._top;
    }

    public void setTop(float top) {
        this._top = top;
    }

    public float getRight() {
        return this._right;
    }

    public void setRight(float right) {
        this._right = right;
    }

    public float getBottom() {
        return this._bottom;
    }

    public void setBottom(float bottom) {
        this._bottom = bottom;
    }

    public float getBounce() {
        return this._bounce;
    }

    public void setBounce(float bounce) {
        this._bounce = bounce;
    }

    /**
     * A particle with zero velocity on an axis is never tested against that axis's walls.
     */
    public void update(Emitter emitter, Particle particle, long time) {
        float dp;
        float cr = particle.collisionRadius;
        if (particle.velX > 0f) {
            dp = particle.x + cr;
            // Here dp is the particle's edge. Moving back by twice the overshoot mirrors it about
            // the wall. For example, with right = 100, x = 98 and radius 5, dp is 103, so x moves
            // by -6 to 92 and the edge sits 3 inside.
            if (dp >= this._right) {
                // A bounce below 1 loses speed: velX 10 with bounce 0.5 becomes -5.
                particle.setVelX(-particle.velX * this._bounce);
                particle.addX((this._right - dp) * 2f);
            }
        } else if (particle.velX < 0f) {
            dp = particle.x - cr;
            if (dp <= this._left) {
                particle.setVelX(-particle.velX * this._bounce);
                particle.addX((this._left - dp) * 2f);
            }
        }

        if (particle.velY > 0f) {
            dp = particle.y + cr;
            if (dp >= this._bottom) {
                particle.setVelY(-particle.velY * this._bounce);
                particle.addY((this._bottom - dp) * 2f);
            }
        } else if (particle.velY < 0f) {
            dp = particle.y - cr;
            if (dp <= this._top) {
                particle.setVelY(-particle.velY * this._bounce);
                particle.addY((this._top - dp) * 2f);
            }
        }
    }

    private float _left;
    private float _top;
    private float _right;
    private float _bottom;

    private float _bounce;
}
