package com.valvirel.android.kage.particles.particles;

import android.graphics.Rect;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.math.FloatMath;

/**
 * <p>Title: Particle</p>
 * <p>Description: One particle of an emitter. The fields are public for reading; they are changed
 * through the setters, which mark the particle dirty and, for position, rotation and scale, ask
 * for a new matrix.
 * </p>
 *
 * @see ParticleFactory
 */
public class Particle {
    /** Top-left of the image, in the coordinates the emitter draws in. */
    public float x, y;
    /** Units per second. */
    public float velX, velY;
    /** Degrees, and degrees per second. */
    public float rotation, angVelocity;
    public float scale, mass, collisionRadius;
    /** 1 when born, falling to 0 at the end of the lifetime. */
    public float energy;
    /** Milliseconds. */
    public long age, lifetime;
    /** ARGB, kept in step with red, green, blue and alpha (0 to 1). */
    public int color;
    public float red, green, blue, alpha;
    /** The index in the emitter's x-sorted particles. */
    public int sortID;
    public Renderable image;
    public boolean isDead, isDirty, needsMatrixRecalc;
    /** The absolute modelview matrix (column-major) the emitter loads to draw the image. */
    public final float[] computedMatrix = new float[16];

    public Particle() {
        reset();
    }

    /** Puts every field back to its default, so a factory can hand the particle out again. */
    public void reset() {
        x = y = velX = velY = rotation = angVelocity = 0;
        scale = mass = collisionRadius = energy = 1;
        age = lifetime = 0;
        setColor(0xFFFFFFFF);
        sortID = 0;
        image = null;
        isDead = false;
        isDirty = needsMatrixRecalc = true;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
        moved();
    }

    public void addXY(float x, float y) {
        this.x += x;
        this.y += y;
        moved();
    }

    public void addX(float x) {
        this.x += x;
        moved();
    }

    public void addY(float y) {
        this.y += y;
        moved();
    }

    public void setVelX(float velX) {
        this.velX = velX;
    }

    public void setVelY(float velY) {
        this.velY = velY;
    }

    public void setVelXY(float velX, float velY) {
        this.velX = velX;
        this.velY = velY;
    }

    public void addVelXY(float velX, float velY) {
        this.velX += velX;
        this.velY += velY;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        moved();
    }

    public void setAngVelocity(float angVelocity) {
        this.angVelocity = angVelocity;
    }

    public void setScale(float scale) {
        this.scale = scale;
        moved();
    }

    public void setMass(float mass) {
        this.mass = mass;
    }

    public void setCollisionRadius(float collisionRadius) {
        this.collisionRadius = collisionRadius;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public void setLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    public void setEnergy(float energy) {
        this.energy = energy;
    }

    public void setDead(boolean dead) {
        this.isDead = dead;
    }

    public void setSortID(int sortID) {
        this.sortID = sortID;
    }

    public void setImage(Renderable image) {
        this.image = image;
        moved();
    }

    public void setColor(int color) {
        this.color = color;
        this.alpha = ((color >>> 24) & 0xFF) / 255f;
        this.red = ((color >> 16) & 0xFF) / 255f;
        this.green = ((color >> 8) & 0xFF) / 255f;
        this.blue = (color & 0xFF) / 255f;
        isDirty = true;
    }

    public void setColorARGB(float alpha, float red, float green, float blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.color = (Math.round(alpha * 255) << 24) | (Math.round(red * 255) << 16)
                | (Math.round(green * 255) << 8) | Math.round(blue * 255);
        isDirty = true;
    }

    private void moved() {
        isDirty = true;
        needsMatrixRecalc = true;
    }

    /**
     * Builds the matrix that places the image at (x, y), turned and scaled about its centre. It is
     * called when the particle is drawn, which also clears isDirty.
     */
    public void recalculateMatrix() {
        float cx = 0, cy = 0;
        if (image != null) {
            Rect bounds = image.getBounds();
            cx = bounds.width() / 2f;
            cy = bounds.height() / 2f;
        }
        float r = FloatMath.toRadians(rotation);
        float cos = FloatMath.cos(r) * scale;
        float sin = FloatMath.sin(r) * scale;
        float[] m = computedMatrix;
        m[0] = cos;
        m[1] = sin;
        m[2] = m[3] = 0;
        m[4] = -sin;
        m[5] = cos;
        m[6] = m[7] = m[8] = m[9] = 0;
        m[10] = 1;
        m[11] = 0;
        // Example: with rotation 0 and scale 1 this is a plain move to (x, y).
        m[12] = x + cx - (cos * cx - sin * cy);
        m[13] = y + cy - (sin * cx + cos * cy);
        m[14] = 0;
        m[15] = 1;
        needsMatrixRecalc = false;
        isDirty = false;
    }
}
