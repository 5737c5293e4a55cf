/*
 * Reveals text in a TextBoxRenderable one character at a time, adding one each time
 * delayBetweenChars milliseconds pass, and finishes once the whole string shows.
 */
package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.renderable.TextBoxRenderable;

/**
 * Animates a TextBoxRenderable, appearing char-by-char at the 
 * delay interval specified
 */
public class TickerTextBoxAction extends UpdatableAction {
	private TextBoxRenderable textBox;
	private String text;
	private int delayBetweenChars;
	private int currentIndex;
	private boolean needsInit;
	
	public TickerTextBoxAction(TextBoxRenderable textBox, String text, int delayBetweenChars) {
		this.textBox = textBox;
		this.text = text;
		this.delayBetweenChars = delayBetweenChars;

		textBox.setText("");
		
		reset();
	}
	
	@Override
	public void reset() {
		super.reset();
		needsInit = true;
	}
	
	@Override
	public void updateAction() {
		if (needsInit) {
			// After construction or reset the first character shows at once; text must be
			// non-empty or substring throws.
			currentIndex = 1;
			textBox.setText(text.substring(0, 1));
			needsInit = false;
		}
		
		if (currentIndex >= text.length()) {
			setFinished(true);
			return;
		}
		
		long diffTime = getElapsedTime();
		if (diffTime >= delayBetweenChars) {
			// Clearing the start time makes the next update restart the clock for the following
			// character.
			resetStartTime();

			currentIndex++;
			textBox.setText(text.substring(0, currentIndex));
		}
	}
}
