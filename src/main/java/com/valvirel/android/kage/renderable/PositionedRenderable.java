/*
 * Wraps one Renderable and draws it shifted by a float x,y offset. It forwards tile queries, dirty
 * marking, redraw checks, updates, and key, orientation and motion events to that delegate, but
 * only where the delegate implements the matching interface. Bounds pass between the delegate's
 * own space and the shifted space using the position truncated to int. toSprite copies the
 * delegate and position into a new Sprite.
 */
package com.valvirel.android.kage.renderable;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Updatable;
import com.valvirel.android.kage.listeners.KeyEventListener;
import com.valvirel.android.kage.listeners.MotionEventListener;
import com.valvirel.android.kage.listeners.OrientationEventListener;
import com.valvirel.android.kage.listeners.ScreenOrientationEventListener;
import com.valvirel.android.kage.sprite.Sprite;

import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PositionedRenderable implements RenderableWithDelegates,
		PositionableRenderable,
		Updatable,
		KeyEventListener,
		MotionEventListener,
		OrientationEventListener,
		ScreenOrientationEventListener {
	/**
	 * Null after the no-argument constructor; most methods below dereference it, so setDelegate
	 * must come first.
	 */
	private Renderable delegate;
	private float x;
	private float y;
	/**
	 * Gets the delegate and the current offset with every motion event.
	 */
	private DelegatingRenderableOnMotionHandler motionHandler = new DelegatingRenderableOnMotionHandler();

	public PositionedRenderable() {
	}

	public PositionedRenderable(Renderable r) {
		delegate = r;
	}

	public PositionedRenderable(Renderable r, float x, float y) {
		delegate = r;
		setPosition(x, y);
	}
	
	public Sprite toSprite() {
		Sprite s = new Sprite(delegate);
		s.setPosition(x, y);
		return s;
	}

	@Override
	public float getX() {
		return x;
	}

	@Override
	public float getY() {
		return y;
	}

	public Renderable getDelegate() {
		return delegate;
	}

	@Override
	public List<Renderable> getDelegates() {
		return Collections.singletonList(delegate);
	}

	public void setDelegate(Renderable r) {
		delegate = r;
		dirty(true);
	}

	@Override
	public void setPosition(float x, float y) {
		// Passes true only when the position actually changes; setting the same position passes
		// dirty(false) instead.
		delegate.dirty(this.x != x || this.y != y);
		this.x = x;
		this.y = y;
	}

	@Override
	public int getNumTiles() {
		return delegate.getNumTiles();
	}

	@Override
	public int getTileHeight() {
		return delegate.getTileHeight();
	}

	@Override
	public int getTileWidth() {
		return delegate.getTileWidth();
	}

	@Override
	public boolean isTiled() {
		return delegate.isTiled();
	}

	@Override
	public void dirty(boolean b) {
		delegate.dirty(b);
	}

	@Override
	public void draw(GL10 gl) {
		// Push and pop keep the translation from leaking into whatever is drawn next.
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		delegate.draw(gl);
		gl.glPopMatrix();
	}

	@Override
	public void draw(GL10 gl, int tileNum) {
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		delegate.draw(gl, tileNum);
		gl.glPopMatrix();
	}

	@Override
	public Rect getBounds() {
		Rect r = delegate.getBounds();
		int ix = (int) x;
		int iy = (int) y;
		// Example: delegate bounds (0,0,50,20) at x=10.7, y=5 give (10,5,60,25), since the cast
		// truncates.
		return new Rect(r.left + ix, r.top + iy, r.right + ix, r.bottom + iy);
	}

	@Override
	public boolean needsRedraw() {
		return delegate.needsRedraw();
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// We'll let the delegate be the source of truth for its bounds...but this seems a little gross.
		int ix = (int) x;
		int iy = (int) y;
		// This is the inverse of getBounds, so at an unchanged position getBounds returns the rect
		// given here.
		delegate.setBounds(left - ix, top - iy, right - ix, bottom - iy);
	}

	@Override
	public void update() {
		// Delegates that are not Updatable are ignored.
		if (delegate instanceof Updatable) {
			((Updatable) delegate).update();
		}
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (delegate instanceof KeyEventListener) {
			return ((KeyEventListener) delegate).onKeyEvent(keyCode, event);
		}
		// A delegate that does not listen for keys leaves the event reported as unhandled.
		return false;
	}

	@Override
	public void onScreenOrientationChange(boolean portrait, Rect screenBounds) {
		// Marks dirty even when the delegate does not listen for orientation changes.
		dirty(true);
		if (delegate instanceof ScreenOrientationEventListener) {
			((ScreenOrientationEventListener) delegate)
					.onScreenOrientationChange(portrait, screenBounds);
		}
	}

	@Override
	public void onOrientationChange(float[] values) {
		if (delegate instanceof OrientationEventListener) {
			((OrientationEventListener) delegate).onOrientationChange(values);
		}
	}

	@Override
	public boolean onMotion(MotionEvent event) {
		return motionHandler.onMotion(event, delegate, x, y);
	}
}
