package com.valvirel.android.kage.renderable;

import com.valvirel.android.kage.math.FloatMath;
import com.valvirel.android.opengles.OpenGLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an ellipse with a given center (x, y) and radius in pixels. The ellipse
 * can be drawn solid (default) or as a line.
 */
public class EllipseRenderable extends BaseRenderable {

	private FloatBuffer vertexBuffer;
	private int drawingMode;
	private int numSegments;
	private int numVertices;
	private int numVerticesToDraw;
	private float lineWidth = 0;

	public EllipseRenderable(float x, float y, float radius) {
		// With 720 segments, each step is 0.5 degrees.
		initVertices(x, y, radius, 720);
		setLineWidth(0);
	}

	/**
	 * @param lineWidth 0 for a filled ellipse, > 0 for an outline of that width.
	 * @return this instance for method chaining
	 */
	public EllipseRenderable setLineWidth(float lineWidth) {
		// This runs before the assignment because it compares against the old width.
		dirty(this.lineWidth != lineWidth);
		this.lineWidth = lineWidth;
		// A positive width draws an outline loop. Zero or less draws a filled fan around the
		// center vertex.
		drawingMode = lineWidth > 0 ? GL10.GL_LINE_LOOP : GL10.GL_TRIANGLE_FAN;
		return this;
	}

	/**
	 * Calling this function limits drawing of the ellipse to the specified arc
	 * angle. Specify 360 to revert to the complete ellipse.
	 * 
	 * @param sweepAngle the arc angle in degrees, clamped to 0..360
	 * @return this instance for method chaining
	 */
	public EllipseRenderable setSweepArcAngle(float sweepAngle) {
		sweepAngle = Math.min(360, Math.max(0, sweepAngle));
		// For example, with 720 segments a 90-degree sweep gives 180 segments: the center and 181
		// rim points. 360 gives all the vertices.
		int newNumVerticesToDraw = Math.round(numSegments / 360.0f * sweepAngle) + 2;
		dirty(newNumVerticesToDraw != numVerticesToDraw);
		numVerticesToDraw = newNumVerticesToDraw;
		return this;
	}

	private void initVertices(float x, float y, float radius, int numSegments) {
		this.numSegments = numSegments;
		// The layout is the center vertex followed by numSegments + 1 rim points. The last rim
		// point repeats the first so the fan closes.
		float vertexData[] = new float[(numSegments + 2) * 2];
		float theta = (float) (2 * Math.PI) / numSegments;
		float c = FloatMath.cos(theta);
		float s = FloatMath.sin(theta);
		float t;
		float tx = 0;
		// The rim starts at (0, -radius), directly above the center when y grows downward.
		float ty = -radius;
		vertexData[0] = x;
		vertexData[1] = y;
		this.numVertices = (numSegments + 2);
		numVerticesToDraw = this.numVertices;
		int xmax = 0;
		int ymax = 0;
		for (int i = 2; i < vertexData.length; i += 2) {
			vertexData[i] = tx + x;
			vertexData[i + 1] = ty + y;
			t = tx;
			// Each step rotates the previous offset by theta using the precomputed cos and sin, so
			// no trig call is needed per vertex.
			tx = c * tx - s * ty;
			ty = s * t + c * ty;
			int roundedX = Math.round(tx);
			int roundedY = Math.round(ty);
			xmax = roundedX > xmax ? roundedX : xmax;
			ymax = roundedY > ymax ? roundedY : ymax;
		}
		// The bounds reach the largest rounded offsets from the center on each side.
		setBounds((int) Math.floor(x - xmax), (int) Math.floor(y - ymax), (int) Math.ceil(x + xmax), (int) Math.ceil(y + ymax));
		vertexBuffer = OpenGLUtils.allocateFloatBuffer(vertexData);
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		vertexBuffer.position(0);
		if (lineWidth > 0) {
			gl.glLineWidth(lineWidth);
		} else {
			// Filled mode resets the width to 1 so a width from earlier GL state does not carry
			// over.
			gl.glLineWidth(1);
		}
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		// The outline starts at index 1 to skip the center vertex. The fan needs the center at
		// index 0.
		gl.glDrawArrays(drawingMode, lineWidth > 0 ? 1 : 0, lineWidth > 0 ? numVerticesToDraw - 1 : numVerticesToDraw);
		gl.glDisable(GL10.GL_LINE_SMOOTH);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
