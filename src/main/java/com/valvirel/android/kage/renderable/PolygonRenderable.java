package com.valvirel.android.kage.renderable;

import com.valvirel.android.opengles.OpenGLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PolygonRenderable extends BaseRenderable {
	private int numVertices;
	private FloatBuffer vertexBuffer;
	private float lineWidth = 0;
	private int drawingMode;

	/**
	 * Creates a polygon with the given vertices
	 * 
	 * @param xys Pairs of x-y coordinates defining the vertices
	 */
	public PolygonRenderable(int... xys) {
		setVertices(xys);

		setLineWidth(0);
	}
	
	/**
	 * Specifies that the edges of the polygon are to be drawn instead of filled.
	 * This is silly, but since we already have GL_LINE_STRIP for use with unclosed
	 * polygons, we can use a value of 0 to mean GL_TRIANGLE_STRIP and a width greater
	 * than 0 to mean GL_LINE_LOOP.
	 */
	public PolygonRenderable setLineWidth(float w) {
		lineWidth = w;
		// The last call wins: a later setLineWidth replaces the GL_LINE_STRIP chosen by
		// setUnclosed.
		drawingMode = lineWidth > 0 ? GL10.GL_LINE_LOOP : GL10.GL_TRIANGLE_STRIP;
		return this;
	}

	/**
	 * Specifies that the polygon should be drawn as an unclosed polygon
	 */
	public PolygonRenderable setUnclosed() {
		drawingMode = GL10.GL_LINE_STRIP;
		return this;
	}

	public void setVertices(int... xy) {
		// numVertices holds the coordinate count here and is halved after the loop. An odd-length
		// argument throws when reading xy[i + 1].
		float[] verts = new float[(numVertices = xy.length)];
		int left = Integer.MAX_VALUE, top = left;
		// right and bottom start at Integer.MIN_VALUE. With no vertices, left and top stay at
		// Integer.MAX_VALUE and right and bottom at Integer.MIN_VALUE.
		int right = Integer.MIN_VALUE, bottom = right;
		
		for (int i = 0; i < numVertices; i += 2) {
			int x = xy[i];
			int y = xy[i + 1];
			
			if (x < left) left = x;
			if (x > right) right = x;
			if (y < top) top = y;
			if (y > bottom) bottom = y;
			
			verts[i] = x;
			verts[i + 1] = y;
		}
		
		setBounds(left, top, right, bottom);
		vertexBuffer = OpenGLUtils.allocateFloatBuffer(verts);
		numVertices /= 2;
		
		dirty(true);
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// Rewind so GL reads from the first coordinate on every draw.
		vertexBuffer.position(0);
		if (lineWidth > 0) gl.glLineWidth(lineWidth);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawArrays(drawingMode, 0, numVertices);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
