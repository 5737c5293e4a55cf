/*
 * Applies a constant acceleration to particles. Each update adds ax and ay, scaled by the elapsed
 * time, to the particle's velocity.
 */
package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

public class Accelerate extends ActionBase {
    public Accelerate(float ax, float ay) {
        super();
        this._x = ax;
        this._y = ay;
    }

    public float getX() {
        return this._x;
    }

    public void setX(float ax) {
        this._x = ax;
    }

    public float getY() {
        return this._y;
    }

    public void setY(float ay) {
        this._y = ay;
    }

    public void update(Emitter emitter, Particle particle, long time) {
        // Time is taken as milliseconds and turned into seconds, so ax is in units per second
        // squared; with ax = 100 and time = 16, velX grows by 1.6.
        float t = ((float)time) * 0.001f;
        particle.setVelXY(particle.velX + this._x * t,
                          particle.velY + this._y * t);
    }

    private float _x;
    private float _y;
}
