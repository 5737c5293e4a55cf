package com.valvirel.android.kage.sprite;

import android.graphics.Rect;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;

/**
 * Simple dialog helper. When the dialog's button is tapped the dialog is hidden and removed from the scene.
 */
public class Dialog {

	private Renderable backdrop;
	private Font font;
	private Renderable buttonBkg;

	private Layer scene;
	private String title;
	private String[] lines;
	private String buttonLabel;
	private Runnable onClick;

	/**
	 * Padding is 15 on every side.
	 */
	private Rect padding = new Rect(15, 15, 15, 15);

	private Sprite dialog = null;

	public Dialog(Renderable backdrop, Renderable buttonBkg, Font messageFont) {
		this.backdrop = backdrop;
		this.font = messageFont;
		this.buttonBkg = buttonBkg;
	}

	/**
	 * Set the text that will appear in the box.
	 */
	public void setText(String title, String buttonLabel, String... lines) {
		this.title = title;
		this.lines = lines;
		this.buttonLabel = buttonLabel;
	}

	/**
	 * Set the action that should execute when the dialog 'close button' is pressed.
	 */
	public void setOnClick(Runnable onClick) {
		this.onClick = onClick;
	}

	/**
	 * Show dialog.
	 */
	public void show(Layer scene) {

		this.scene = scene;

		Layer box = new Layer();
		box.add(backdrop);
		final Rect backdropBounds = backdrop.getBounds();

		// setText must be called before show; a null title or lines throws here or in the loop.
		TextRenderable titleLabel = new TextRenderable(font, title);
		titleLabel.align(TextRenderable.HorizontalAlignment.CENTER, backdropBounds.width());
		box.add(new PositionedRenderable(titleLabel, 0, padding.top));
		// Message lines stack below the title, e.g. a font height of 20 puts them at 35,
		// 55, 75.
		int y = padding.top + titleLabel.getBounds().height();
		for (String line : lines) {
			TextRenderable messageLabel = new TextRenderable(font, line);
			box.add(new PositionedRenderable(messageLabel, padding.left, y));
			y += messageLabel.getBounds().height();
		}

		// setup the button
		Layer buttonItem = new Layer();
		buttonItem.add(buttonBkg);

		TextRenderable buttonLabel = new TextRenderable(font, this.buttonLabel);
		final Rect buttonBkgBounds = buttonBkg.getBounds();
		buttonLabel.align(TextRenderable.HorizontalAlignment.CENTER, buttonBkgBounds.width());
		// Centers the label vertically, e.g. a background of 60 and a label of 20 give y 20.
		buttonItem.add(new PositionedRenderable(buttonLabel, 0, (buttonBkgBounds.height() - buttonLabel.getBounds().height()) / 2));

		// create the button
		Sprite button = new ButtonSprite(buttonItem, new Runnable() {
			@Override
			public void run() {
				// Hiding first clears dialog, so an onClick that calls show again gets a fresh
				// dialog that this hide does not remove.
				Dialog.this.hide();
				if (Dialog.this.onClick != null) {
					Dialog.this.onClick.run();
				}
			}
		});
		// and add it to the layer
		final Rect boxBounds = box.getBounds();
		// Example: a box 300 wide and a button 100 wide give x 100.
		button.setPosition((boxBounds.width() - buttonBkgBounds.width()) / 2, boxBounds.height() - buttonBkgBounds.height() - padding.bottom);
		box.add(button);

		// add the sprite to the scene
		scene.add(dialog = new Sprite(box));

		final Rect viewRect = GameController.getInstance().getViewRect();

		// center the dialog
		final Rect dialogBounds = dialog.getBounds();
		final int dialogHeight = dialogBounds.height();
		final int dialogWidth = dialogBounds.width();
		final int dialogY = (viewRect.height() - dialogHeight) / 2;
		final int dialogX = (viewRect.width() - dialogWidth) / 2;
		dialog.setPosition(dialogX, dialogY);

		// show the box
		dialog.addSpriteAction(new UpdatableActionBuilder(dialog).startConcurrent().
				scale(0.2f, 0.2f, 1, 1, 0.5f, 0.5f, 1000, Bounce.OUT).fadeIn(250).end().getAction());
	}

	/**
	 * Close the dialog.
	 */
	public void hide() {
		// Hiding when nothing is shown, or hiding twice, does nothing.
		if (dialog == null) return;
		dialog.addSpriteAction(new UpdatableActionBuilder(dialog).startConcurrent().
				scale(1, 0.2f, 0.5f, 0.5f, 500).fadeOut(500).end().removeItem(scene, dialog).getAction());
		// Cleared at once, though the sprite leaves the scene only after the fade ends.
		dialog = null;
	}

}
