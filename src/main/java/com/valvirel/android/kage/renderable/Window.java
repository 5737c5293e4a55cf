package com.valvirel.android.kage.renderable;

import android.graphics.Rect;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Simple wrapper around another Renderable that provides for clipping.
 */
public class Window extends PositionedRenderable {

	private int[] prevScissorTest = new int[1];
	private int[] prevScissorBox = new int[4];
	private float[] modelViewMatrix = new float[16];
	
	private float width;
	private float height;

	public Window(float width, float height) {
		super();		
		this.width = width;
		this.height = height;
	}
	
	public Window(Renderable delegate, float width, float height) {
		setDelegate(delegate);
		this.width = width;
		this.height = height;
	}

	@Override
	public void setPosition(float x, float y) {
		// The window is placed only by the current model-view translation, which draw reads back.
		throw new UnsupportedOperationException();
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	@Override
	public Rect getBounds() {
		// the window's own size, regardless of how large the delegate is
		final Rect bounds = new Rect(0, 0, (int)Math.ceil(width), (int)Math.ceil(height));

		return bounds;
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Only right and bottom are used, as width and height; left and top are ignored.
		setWidth(right);
		setHeight(bottom);
	}

	@Override
	public void draw(GL10 gl) {		
		// -1 means no animation step, so the delegate gets its plain draw.
		draw(gl, -1);
	}
	
	@Override
	public void draw(GL10 gl, int animationStep) {
		if (getDelegate() == null) {
			return;
		}
		
		// Remember the previous scissor.
		gl.glGetIntegerv(GL10.GL_SCISSOR_TEST, prevScissorTest, 0);
		// The current scissor state is saved so a nested window clips within its parent and
		// restores it afterwards.
		final boolean hasPreviousScissors = prevScissorTest[0] == GL10.GL_TRUE;

		// The view rect -- whole screen size basically.
		final Rect viewRect = GameController.getInstance().getViewRect();
		
		if (hasPreviousScissors) {
			gl.glGetIntegerv(GL11.GL_SCISSOR_BOX, prevScissorBox, 0);
		}
		else {
			prevScissorBox[0] = 0; //x
			prevScissorBox[1] = 0; //y
			prevScissorBox[2] = viewRect.width();
			prevScissorBox[3] = viewRect.height();
		}
		// Read the current translation from the model view matrix.
		((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelViewMatrix, 0);
		// Only the translation column of the matrix is used; scale or rotation in it does not
		// change the clip size.
		final float translateX = modelViewMatrix[12];
		final float translateY = modelViewMatrix[13];
		
		// Set the scissor to match our bounds, limited by the previous scissor.
		// Scissor coordinates have their origin at the bottom of the view.
		final float scw = Math.min(width, prevScissorBox[0] + prevScissorBox[2] - translateX);
		
		// Top of the previous scissor box, measured from the top of the view.
		final int viewHeight = viewRect.height();
		// Example: view height 800 and a previous box at y 100, height 500 give a viewTop of 200.
		final float viewTop = viewHeight - (prevScissorBox[1] + prevScissorBox[3]);
		// Our height, limited by how much of the previous scissor box remains below our translation.
		float sch = Math.min(height, prevScissorBox[3] - (translateY - viewTop));
		
		final float scx = translateX;
		// Converts to GL's bottom origin: 800 - (300 + 400) = 100.
		final float scy = viewRect.height() - (translateY + sch);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		// Adding 0.5 before truncating rounds non-negative values to the nearest pixel.
		gl.glScissor((int)(scx + 0.5f), (int)(scy + 0.5f), (int)(scw + 0.5f), (int)(sch + 0.5f));
		
		if (animationStep >= 0) {
			getDelegate().draw(gl, animationStep);
		}
		else {
			getDelegate().draw(gl);
		}
		
		// Restore previous scissor.
		if (!hasPreviousScissors) {
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		} else {
			gl.glScissor(prevScissorBox[0], prevScissorBox[1], prevScissorBox[2], prevScissorBox[3]);
		}
	}
	
}
