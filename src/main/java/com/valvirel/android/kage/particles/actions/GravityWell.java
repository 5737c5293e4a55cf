package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

/**
 * Pulls each particle towards the point (x, y), in units per second per second, with a strength
 * of power divided by the squared distance. Epsilon is the smallest distance used, so particles
 * near the centre are not flung away.
 */
public class GravityWell extends ActionBase {
    public GravityWell(float power, float x, float y, float epsilon) {
        super();
        this._power = power;
        this._x = x;
        this._y = y;
        this._epsilonSq = epsilon * epsilon;
    }

    public float getPower() {
        return this._power;
    }

    public void setPower(float power) {
        this._power = power;
    }

    public void update(Emitter emitter, Particle particle, long time) {
        float dx = this._x - particle.x;
        float dy = this._y - particle.y;
        float dSq = dx * dx + dy * dy;
        if (dSq == 0) {
            return;
        }
        // Example: power 100 at distance 10 over 1000 ms adds 1 to the speed towards the well.
        float d = (float) Math.sqrt(dSq);
        float factor = this._power * ((float) time) * 0.001f / (Math.max(dSq, this._epsilonSq) * d);
        particle.addVelXY(dx * factor, dy * factor);
    }

    private float _power;
    private float _x;
    private float _y;
    private float _epsilonSq;
}
