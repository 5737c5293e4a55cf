package com.valvirel.android.kage.renderable;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A sub-class of {@link Layer} that absorbs onKeyEvent and onMotion to prevent
 * the same event from being handled by layers below it.
 */
public class EventAbsorbingLayer extends Layer {

	public EventAbsorbingLayer() {
		super();
	}
	
	public EventAbsorbingLayer(boolean fixedBounds) {
		super(fixedBounds);
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// The layer still handles the event, but it always reports it as consumed, whatever super
		// returns.
		super.onKeyEvent(keyCode, event);
		return true;
	}

	@Override
	public boolean onMotion(MotionEvent event) {
		super.onMotion(event);
		return true;
	}
}
