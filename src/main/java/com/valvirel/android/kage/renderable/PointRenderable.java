package com.valvirel.android.kage.renderable;

import com.valvirel.android.opengles.OpenGLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PointRenderable extends BaseRenderable {
    /**
     * A single vertex at the origin, shared by every instance. Its position is rewound before each
     * use.
     */
    private static final FloatBuffer ORIGIN_VERTEX_BUFFER = OpenGLUtils.allocateFloatBuffer(0, 0);

    private float radius;

    public PointRenderable(float radius) {
        this.radius = radius;
    }

    @Override
    public void draw(GL10 gl) {
        super.draw(gl);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // glPointSize takes a diameter in pixels, so the radius is doubled to give the point's full width.
        gl.glPointSize(radius * 2);
        ORIGIN_VERTEX_BUFFER.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, ORIGIN_VERTEX_BUFFER);
        gl.glDrawArrays(GL10.GL_POINTS, 0, 1);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
