/*
 * A gravity well with its power negated, so it pushes particles away; the getter and setter flip
 * the sign back for callers.
 */
package com.valvirel.android.kage.particles.actions;

public class AntiGravity extends GravityWell {
    public AntiGravity(float power, float xoff, float yoff,
                       float epsilon) {
        super(-power, xoff, yoff, epsilon);
    }

    public float getPower() {
        return -super.getPower();
    }

    public void setPower(float power) {
        super.setPower(-power);
    }
}
