/*
 * Keeps a redraw flag and a bounds rectangle for a Renderable drawn as one untiled piece. The flag
 * starts set, draw clears it, and dirty or a changed setBounds raise it again; the tile methods
 * report a single tile and send draw(gl, tile) to draw(gl).
 */
package com.valvirel.android.kage.renderable;

import android.graphics.Rect;

import com.valvirel.android.kage.Renderable;

import javax.microedition.khronos.opengles.GL10;

/**
 * Provides an easy base for {@link Renderable Renderables}.
 */
public abstract class BaseRenderable implements Renderable {

	protected boolean needsRedraw = true;
	private Rect bounds = new Rect();

	public BaseRenderable() {
		dirty(true);
	}

	public boolean needsRedraw() {
		return needsRedraw;
	}

	public void dirty(boolean needsRedraw) {
		// ORing with the old value means dirty(false) never clears the flag; only draw does.
		this.needsRedraw = needsRedraw | this.needsRedraw;
	}

	public void draw(GL10 gl) {
		needsRedraw = false;
	}

	public Rect getBounds() {
		return bounds;
	}

	public void setBounds(int left, int top, int right, int bottom) {
		boolean dirty = !((left == bounds.left) && (top == bounds.top) && (right == bounds.right) && (bottom == bounds.bottom));
		if (dirty) {
			dirty(dirty);
			bounds.left = left;
			bounds.top = top;
			bounds.right = right;
			bounds.bottom = bottom;
		}
	}

	public int getNumTiles() {
		return 1;
	}

	public void draw(GL10 gl, int tile) {
		draw(gl);
	}

	public boolean isTiled() {
		return false;
	}

	public int getTileHeight() {
		return 0;
	}

	public int getTileWidth() {
		return 0;
	}

}
