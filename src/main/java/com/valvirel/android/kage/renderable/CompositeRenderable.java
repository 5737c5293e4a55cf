package com.valvirel.android.kage.renderable;

import android.graphics.Rect;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Updatable;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Provides a way to aggregate several Renderables into a single entity that can
 * be treated as one. Combine this with {@link PositionedRenderable} to move,
 * scale, and rotate several renderables as if they were one.
 * <pre>
 *   CompositeRenderable car = new CompositeRenderable();
 *
 *   car.add(bodyRenderable);
 *   car.add(tiresRenderable);
 *
 *   Sprite myCar = new Sprite(car);
 *   myCar.setOffset(100, 100);
 *
 *   add(myCar);
 * </pre>
 */
public class CompositeRenderable extends BaseRenderable implements Updatable,
		RenderableWithDelegates {

	private List<Renderable> renderables = new ArrayList<Renderable>();
	private int numTiles = 1;

	/**
	 * Adds a {@link Renderable} to this CompositeRenderable
	 */
	public CompositeRenderable add(Renderable renderable) {
		renderables.add(renderable);
		// Set directly because add() is also used by addIfNotAlreadyThere. The same renderable can
		// be added twice through add().
		needsRedraw = true;
		calculateBounds();
		return this;
	}

	/**
	 * Adds a {@link Renderable} to this CompositeRenderable if and only if it
	 * isn't already going to be drawn by this CompositeRenderable.
	 */
	public CompositeRenderable addIfNotAlreadyThere(Renderable renderable) {
		if (!renderables.contains(renderable)) {
			add(renderable);
		}
		return this;
	}

	/**
	 * Removes a {@link Renderable} from this CompositeRenderable
	 */
	public CompositeRenderable remove(Renderable renderable) {
		renderables.remove(renderable);
		needsRedraw = true;
		calculateBounds();
		return this;
	}

	/**
	 * Removes all {@link Renderable Renderables} from this
	 * CompositeRenderable.
	 */
	public CompositeRenderable removeAll() {
		renderables.clear();
		needsRedraw = true;
		calculateBounds();
		return this;
	}

	public List<Renderable> getDelegates() {
		// This is the live list. Changes made through it skip calculateBounds() and the redraw
		// flag.
		return renderables;
	}

	private void calculateBounds() {
		this.numTiles = 1;
		int size = renderables.size();
		// The first child seeds the extremes, so the bounds need not include the origin. With no
		// children, the bounds become (0,0,0,0).
		boolean setUpBounds = true;
		int minLeft = 0;
		int minTop = 0;
		int maxRight = 0;
		int maxBottom = 0;
		for (int i = 0; i < size; i++) {
			Renderable renderable = renderables.get(i);
			Rect bounds = renderable.getBounds();
			if (renderable.isTiled()) {
				int numTiles = renderable.getNumTiles();
				if (numTiles > this.numTiles) {
					// The composite's tile count is the largest tile count among its children.
					this.numTiles = numTiles;
				}
				// Copy first, so that narrowing to a single tile does not modify the child's own
				// bounds.
				bounds = new Rect(bounds);
				bounds.right = bounds.left + renderable.getTileWidth();
				bounds.bottom = bounds.top + renderable.getTileHeight();
			}
			if (setUpBounds) {
				setUpBounds = false;
				minLeft = bounds.left;
				minTop = bounds.top;
				maxRight = bounds.right;
				maxBottom = bounds.bottom;
			} else {
				if (bounds.left < minLeft)
					minLeft = bounds.left;
				if (bounds.top < minTop)
					minTop = bounds.top;
				if (bounds.right > maxRight)
					maxRight = bounds.right;
				if (bounds.bottom > maxBottom)
					maxBottom = bounds.bottom;
			}
		}
		setBounds(minLeft, minTop, maxRight, maxBottom);

	}

	public List<Renderable> getRenderables() {
		return renderables;
	}

	public void dirty(boolean needsRedraw) {
		// Unlike the base class, this assigns the flag, so dirty(false) does clear it.
		this.needsRedraw = needsRedraw;
	}

	public boolean needsRedraw() {
		return needsRedraw;
	}

	public void update() {
		for (int i = 0; i < renderables.size(); ++i) {
			Renderable renderable = renderables.get(i);
			if (renderable instanceof Updatable) {
				((Updatable) renderable).update();
				// Only Updatable children are checked here, so other children's redraw needs do
				// not reach this flag.
				needsRedraw |= renderable.needsRedraw();
			}
		}
	}

	public void draw(GL10 gl) {
		draw(gl, 0);
	}

	public boolean isTiled() {
		return numTiles > 1;
	}

	public int getNumTiles() {
		return numTiles;
	}

	public int getTileHeight() {
		return getBounds().height();
	}

	public int getTileWidth() {
		return getBounds().width();
	}

	public void draw(GL10 gl, int tile) {
		needsRedraw = false;
		int size = renderables.size();
		for (int i = 0; i < size; i++) {
			Renderable renderable = renderables.get(i);
			if (renderable.isTiled()) {
				// Only tiled children get the tile index. Untiled children are drawn whole for
				// every tile.
				renderable.draw(gl, tile);
			} else {
				renderable.draw(gl);
			}
		}
	}

}
