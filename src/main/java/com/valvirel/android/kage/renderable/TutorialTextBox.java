package com.valvirel.android.kage.renderable;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.font.Font;

/**
 * Tutorial 'dialogs' are fixed-size framed text boxes that require clicking (or hitting the enter key) to continue.
 */
public class TutorialTextBox extends FramedLayer {

	// ignore taps that come too soon after the box appears
	private final static long DEBOUNCE_DELAY = 500;

	private long debounceStartTime;
	private Runnable onContinue;

	public TutorialTextBox(Font font, String message, int width, int inset, int x, int y, Runnable onContinue) {
		super(createTextBox(font, message, width, inset), x, y, inset);
		setWantEvents(true);
		this.onContinue = onContinue;
		// The debounce window runs from construction, not from the first draw.
		debounceStartTime = System.currentTimeMillis();
	}

	private static Renderable createTextBox(Font font, String message, int width, int inset) {
		// Removes the inset on both sides plus one more pixel, e.g. width 300 with inset 10 gives
		// 279.
		final int textBoxWidth = width - ((inset * 2) + 1);
		TextBoxRenderable tb = new TextBoxRenderable(font, textBoxWidth, message);
		return tb;
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// if enter key or dpad center select, advance the dialog
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				return fireOnContinue();
			}
		}
		return super.onKeyEvent(keyCode, event);
	}

	@Override
	public boolean onMotion(MotionEvent event) {
		// advance
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Any touch release advances, wherever it lands.
			return fireOnContinue();
		} else {
			return super.onMotion(event);
		}
	}

	private boolean fireOnContinue() {
		// Early events return false, so they stay unconsumed and onContinue does not run. Every
		// qualifying event after 500 ms runs it again.
		if (System.currentTimeMillis() - debounceStartTime < DEBOUNCE_DELAY) {
			// not enough time has passed, don't allow advancing yet
			return false;
		}
		// onContinue must be non-null.
		onContinue.run();
		return true;
	}

}
