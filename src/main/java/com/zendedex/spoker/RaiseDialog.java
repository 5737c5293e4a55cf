/*
 * A full-screen modal slider for choosing a chip amount between a minimum and a maximum, with
 * buttons for plus, minus, half pot and full pot. The constructor places every control in one
 * dialog layer, using named rectangles taken from the background resource. The plus and minus
 * buttons, the pot buttons and thumb dragging all route through setAmount. setAmount clamps the
 * value, moves the thumb, redraws the amount text and switches the confirm label between the bet
 * text and the all-in text. show and hide slide the dialog sprite vertically and add it to, or
 * remove it from, the caller's layer, while callers supply the close and confirm actions through
 * setters.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.renderable.EventAbsorbingLayer;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;

public class RaiseDialog extends EventAbsorbingLayer {

	private Sprite dialogSprite;
	private Sound dialogCloseSound;
	private Sound dialogOpenSound;
	private ButtonSprite confirmButton;
	private BitmapableText confirmButtonLabelText;
	/**
	 * Only the thumb's x changes after construction; it stays between thumbMinX and thumbMaxX,
	 * while y keeps its initial value.
	 */
	private PositionedRenderable thumb;
	private TextRenderable amountText;
	private int screenHeight;
	private int raiseDialogBaseHeight;
	private ButtonSprite closeButton;
	private long maxAmount;
	/**
	 * Measured at the thumb's left edge, so the right edge of the thumb stops at the end of the
	 * slider bar.
	 */
	private float thumbMaxX;
	private float thumbMinX;
	/**
	 * setAmount keeps this within [minAmount, maxAmount], except when minAmount exceeds maxAmount,
	 * where the outer Math.max makes the minimum win.
	 */
	private long amount;
	private long minAmount;
	/**
	 * Read only by the half-pot and full-pot buttons, and stays 0 until setPot is called.
	 */
	private long pot;
	/**
	 * Shown on the confirm button while amount is below maxAmount; allInText replaces it at the
	 * maximum.
	 */
	private String confirmButtonText;
	private String allInText;
	/**
	 * Set only by an ACTION_DOWN that lands on the thumb, and cleared on ACTION_UP and at each
	 * show.
	 */
	private boolean dragStarted = false;
	
	// Direction signs used by incrementAmount and the plus/minus buttons.
	private static float DOWN = -1.0f;
	private static float UP = +1.0f;
	
	public RaiseDialog(Context context, GfxRuntimeParams params,
			TextureAtlas atlas, int screenWidth, int screenHeight,
			Sound clickSound, Sound dialogOpen, Sound dialogClose) {
		super(true);
		
		// The dialog slides in from the bottom of the screen.
		this.screenHeight = screenHeight;
		
		setWantEvents(true);
		setBounds(0, 0, screenWidth, screenHeight);

		// Add a "scrim" over the whole screen.
		Renderable scrimRenderable = new RectangleRenderable(screenWidth, screenHeight);
		Sprite scrim = new Sprite(scrimRenderable);
		scrim.setARGB(context.getResources().getColor(R.color.dialog_scrim_color));
		add(scrim);

		Layer dialogLayer = new Layer();
		dialogLayer.setWantEvents(true);
		
		dialogSprite = new Sprite(dialogLayer);
		add(dialogSprite);
		
		dialogOpenSound = dialogOpen;
		dialogCloseSound = dialogClose;
		
		// Get the screen size from the view rect.
		Rect viewRect = GameController.getInstance().getViewRect();
		
		// Used only to centre the dialog horizontally, while the screenHeight parameter drives the
		// vertical slide.
		int newScreenWidth = viewRect.width();
		int newScreenHeight = viewRect.height();
		
		// Dialog background.
		Renderable bkgr = params.addScaledAndPositionedResource(R.raw.raise_slider_background, atlas);
		dialogLayer.add(bkgr);
	
		// The full background height is how far show lifts the dialog above the bottom edge.
		raiseDialogBaseHeight = bkgr.getBounds().height();
		
		// Slider bar "thumb".
		thumb = new PositionedRenderable(params
				.addScaledResourceAndReturnPosition(R.raw.slider_thumb,
						atlas, null));
		// All container rectangles are in dialog-layer coordinates, relative to the dialog
		// sprite's position.
		RectF thumbRect = params.getContainerRectXYWHParam(
				R.raw.raise_slider_background, "thumb");
		thumb.setPosition(thumbRect.left, thumbRect.top);
		dialogLayer.add(thumb);
		
		RectF sliderBarRect = params.getContainerRectXYWHParam(R.raw.raise_slider_background, "sliderBar");
		thumbMinX = sliderBarRect.left;
		// Example: a bar from 20 to 300 with a thumb 40 wide gives thumbMinX 20 and thumbMaxX 260.
		thumbMaxX = sliderBarRect.right - thumb.getBounds()
				.width();
		
		// Plus button
		ButtonSprite arrowUpButtonSprite = params
				.addScaledAndPositionedButtonSprite(R.raw.plus_button, atlas);
		arrowUpButtonSprite.setSelectSound(clickSound);
		arrowUpButtonSprite.setOnClick(new Runnable() {
			public void run() {
				incrementAmount(UP);
			}
		});
		RectF plusButtonRect = params.getContainerRectXYWHParam(
				R.raw.raise_slider_background, "plusButton");
		arrowUpButtonSprite.setPosition(plusButtonRect.left,
				plusButtonRect.top);
		dialogLayer.add(arrowUpButtonSprite);
		
		// Minus button
		ButtonSprite arrowDownButtonSprite = params
				.addScaledAndPositionedButtonSprite(R.raw.minus_button,
						atlas);
		arrowDownButtonSprite.setSelectSound(clickSound);
		arrowDownButtonSprite.setOnClick(new Runnable() {
			public void run() {
				incrementAmount(DOWN);
			}
		});
		RectF minusButtonRect = params.getContainerRectXYWHParam(
				R.raw.raise_slider_background, "minusButton");
		arrowDownButtonSprite.setPosition(minusButtonRect.left,
				minusButtonRect.top);
		dialogLayer.add(arrowDownButtonSprite);
		
		// Amount text indicator
		RectF amountRect = params.getContainerRectXYWHParam(
				R.raw.raise_slider_background, "amount");
		Font amountFont = Font.createUnstrokedFont(
				TypefaceFactory.getInstance().getAmountTypeface(),
				Math.round(amountRect.height()),
				context.getResources().getColor(
						R.color.raise_dialog_amount_color));
		amountFont.addSupportedCharacters(ChipUtils.AMOUNT_FONT_CHARS);
		amountFont.addToAtlas(atlas);
		amountText = new TextRenderable(amountFont, "0");
		amountText.align(TextRenderable.HorizontalAlignment.CENTER,
				(int) amountRect.width());
		
		dialogLayer.add(new PositionedRenderable(amountText, amountRect.left, amountRect.top));
		
		// Close button
		closeButton = params
			.addScaledAndPositionedButtonSprite(R.raw.dialog_close_button, atlas);
		closeButton.setSelectSound(clickSound);
		PointF closeButtonPosition = params.getScaledPosition(R.raw.raise_slider_background,  "closeButtonX", "closeButtonY");
		closeButton.setPosition(closeButtonPosition.x, closeButtonPosition.y);
		dialogLayer.add(closeButton);
		
		// Center Button
		GfxRuntimeParams.BitmapableTextResult textResult = new GfxRuntimeParams.BitmapableTextResult();
		confirmButton = params
			.addScaledAndPositionedButtonSpriteWithLabel(context,
			R.raw.generic_confirm_button, "",
                    R.color.raise_dialog_button_text_color,
                    TypefaceFactory.getInstance().getTextTypeface(), atlas, textResult);
		// The label handle is kept so that setAmount and the text setters can retitle the confirm
		// button later.
		confirmButtonLabelText = textResult.bitmapableText;
		
		confirmButton.setSelectSound(clickSound);
		RectF centerButtonRect = params.getContainerRectXYWHParam(R.raw.raise_slider_background,  "centerButton");
		confirmButton.setPosition(centerButtonRect.left, centerButtonRect.top);
		dialogLayer.add(confirmButton);

		// Pot buttons
		// Left button (half pot)
		ButtonSprite halfPotButton = params
				.addScaledAndPositionedButtonSpriteWithLabel(context,
						R.raw.generic_confirm_button,
						context.getString(R.string.half_pot_button_label),
						R.color.raise_dialog_button_text_color,
						TypefaceFactory.getInstance().getTextTypeface(), atlas);
		halfPotButton.setSelectSound(clickSound);
		RectF leftButtonRect = params.getContainerRectXYWHParam(
				R.raw.raise_slider_background, "leftButton");
		halfPotButton.setPosition(leftButtonRect.left, leftButtonRect.top);
		halfPotButton.setOnClick(new Runnable() {
			public void run() {
				onHalfPotClick();
			}
		});
		
		dialogLayer.add(halfPotButton);

		// Right button (full pot)
		ButtonSprite fullPotButton = params
				.addScaledAndPositionedButtonSpriteWithLabel(context,
						R.raw.generic_confirm_button,
						context.getString(R.string.full_pot_button_label),
						R.color.raise_dialog_button_text_color,
						TypefaceFactory.getInstance().getTextTypeface(), atlas);
		fullPotButton.setSelectSound(clickSound);
		RectF rightButtonRect = params.getContainerRectXYWHParam(
				R.raw.raise_slider_background, "rightButton");
		fullPotButton.setPosition(rightButtonRect.left, rightButtonRect.top);
		fullPotButton.setOnClick(new Runnable() {
			public void run() {
				onFullPotClick();
			}
		});
		dialogLayer.add(fullPotButton);

		// Position the dialog and center horizontally.
		dialogSprite.setPosition((newScreenWidth - bkgr.getBounds().width()) / 2,
					0);
		// Both labels must exist before setAmount below, which reads them; with min 0, max 100 and
		// amount 0, the label shows the bet text.
		setConfirmButtonAllInText("?AllIn?");
		setConfirmButtonText("?Bet?");
		
		minAmount = 0;
		maxAmount = 100;
		setAmount(0);
	}
	
	public PositionedRenderable getThumb() {
		return thumb;
	}
	
	public void setOnCloseButton(Runnable r) {
		closeButton.setOnClick(r);
	}
	
	public void setOnConfirmButton(Runnable r) {
		confirmButton.setOnClick(r);
	}
	
	public void setConfirmButtonAllInText(String s) {
		allInText = s;
	}
	
	/**
	 * The label updates at once even if the amount is at the maximum; the next setAmount picks the
	 * correct text again.
	 */
	public void setConfirmButtonText(String s) {
		confirmButtonText = s;
		confirmButtonLabelText.setText(s);
	}

	/**
	 * Re-clamps the current amount against the new bound; for example, amount 50 with a new
	 * minimum of 80 becomes 80.
	 */
	public void setMinAmount(long amount) {
		minAmount = amount;
		setAmount(this.amount);
	}

	public void setMaxAmount(long amount) {
		maxAmount = amount;
		setAmount(this.amount);
	}
	
	public void setPot(long amount) {
		pot = amount;
	}
	
	public long getAmount() {
		return amount;
	}
	
	public void setAmount(long suggestedAmount) {
		// Example with min 10 and max 100: a suggestion of 150 gives 100, and a suggestion of 5
		// gives 10.
		long newAmount = Math.max(Math.min(suggestedAmount, maxAmount), minAmount);
		amount = newAmount;
		
		// These locals shadow the fields with the same values and exist only to keep the following
		// arithmetic short.
		long maxAmount = this.maxAmount;
		long minAmount = this.minAmount;
		float maxX = thumbMaxX;
		float minX = thumbMinX;
		
		// Example: min 10, max 110 and amount 60 give a fraction of 0.5, which puts the thumb
		// halfway along; equal bounds give 1, placing it at the right end.
		float fraction = (maxAmount != minAmount) ? (float)(newAmount - minAmount)/(maxAmount - minAmount) : 1.0f;
		thumb.setPosition(minX + fraction*(maxX-minX), thumb.getY());
		amountText.setText(ChipUtils.formatChips(newAmount));

		// Compares the clamped value, so any request at or above the maximum shows the all-in
		// label.
		if (newAmount == this.maxAmount) {
			confirmButtonLabelText.setText(allInText);
		} else {
			confirmButtonLabelText.setText(confirmButtonText);
		}
	}
	/**
	 * @return true when amount / max amount slider is set to the All In position.
	 */
	public boolean isAllIn() {
		return amount == maxAmount;
	}
	
	public void show(Layer layer) {
		dragStarted = false;
		
		// Removing before adding means repeated show calls leave one entry for this dialog in the
		// layer.
		layer.remove(this);
		layer.add(this);
		
		// Set the starting position.
		dialogSprite.setPosition(dialogSprite.getX(), screenHeight);
		
		int endY = screenHeight - raiseDialogBaseHeight;
		
		// Slides up to endY over a duration of 300 with Bounce.OUT easing, then takes the action
		// out of the layer.
		layer.add(new UpdatableActionBuilder()
			.play(dialogOpenSound)
			.moveTo(dialogSprite, (int)dialogSprite.getX(), endY, 300, Linear.INSTANCE, Bounce.OUT)
			.removeSelf(layer)
			.getAction());
	}

	public void hide(Layer layer) {
		// Slides back down to screenHeight over a duration of 100, removes the dialog from the
		// layer and then removes the action itself.
		layer.add(new UpdatableActionBuilder()
			.play(dialogCloseSound)
			.moveTo(dialogSprite, (int)dialogSprite.getX(), screenHeight, 100, Linear.INSTANCE, Linear.INSTANCE)
			.removeItem(layer, this)
			.removeSelf(layer)
			.getAction());
	}
	
	private void onFullPotClick() {
		setAmount(pot);
	}
	
	private void onHalfPotClick() {
		// Integer division rounds down; a pot of 75 requests 37, which setAmount then clamps.
		setAmount(pot / 2);
	}
	
	private void incrementAmount(float directionSign) {
		// The step depends on maxAmount, not on the current amount, and casting the float product
		// to long truncates toward zero.
		long inc = ChipUtils.visibleDifferenceIncrement(maxAmount);
		
		setAmount((long)(amount + inc * directionSign));
	}
	
	

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Handle "Back"
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				{
					// Back on key release acts like the close button; with no close action set,
					// the event falls through to the superclass.
					if (closeButton.getOnClick() != null) {
						closeButton.getOnClick().run();
						return true;
					}
				}
			}
		}
		
		return super.onKeyEvent(keyCode, event);
	}

	@Override
	public boolean onMotion(MotionEvent event) {
		// Shifting into dialog coordinates lets this be compared with thumb bounds, which are
		// relative to the dialog sprite.
		float motionX = event.getX() - dialogSprite.getX();
		float motionY = event.getY() - dialogSprite.getY();
		
		// Check for a touch on the thumb.
		if (thumb.getBounds().contains((int)motionX, (int)motionY)) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Begin of a drag event on the thumb.
				dragStarted = true;
				return true; // Event consumed.
			}
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				// A move without an earlier press on the thumb is not treated as a drag and goes
				// to the superclass.
				if (dragStarted) {
					// Already started the drag, so move the thumb.
					float maxMinRange = maxAmount - minAmount;
					float maxXMinXRange = thumbMaxX - thumbMinX;
					
					// Center the thumb on the drag, then move the thumb, and get the normalized location on the slider.
					float newAmount =
						((motionX - (thumbMinX + thumb.getBounds().width() / 2)) / maxXMinXRange) *
						maxMinRange + minAmount + .5f;
					
					// Apply the amount; setAmount positions the thumb between the min and max x values.
					setAmount((long)newAmount);

					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Ends any drag but still passes the release to the superclass, so buttons under
				// the finger can react.
				dragStarted = false;
				break;
		}
		

		return super.onMotion(event);
	}
}
