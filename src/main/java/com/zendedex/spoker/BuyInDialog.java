package com.zendedex.spoker;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * Pops up the buy in dialog allowing the user to set the amount they want to spend.
 */
public class BuyInDialog extends BaseModalDialog {

  /**
   * Signs that incrementAmount multiplies by the step size.
   */
  private static float DOWN = -1;
  private static float UP = 1;
  /**
   * Amount of chips to buy in.
   */
  private long buyInAmount;

  private long minBuyIn;
  private long maxBuyIn;
  private long bankroll;
  private int seatIdx;
  private Sprite thumb;
  private float thumbMinX;
  private float thumbMaxX;
  private boolean dragStarted;
  private TextRenderable amountText;
  private TextRenderable minAmountText;
  private Sprite minBuyInAmountSprite;
  private Sprite minBuyInLabelSprite;
  private TextRenderable maxAmountText;
  private Sprite maxBuyInAmountSprite;
  private Sprite maxBuyInLabelSprite;
  private BitmapableText bankrollText;
  private String bankrollFmtStr;
  private ButtonSprite plusButton;
  private ButtonSprite minusButton;
  /**
   * Slider bar.
   */
  private Sprite sliderBarSprite;
  private ButtonSprite getChipsButton;


  public BuyInDialog(Context context,
                     final GfxRuntimeParams gfxParams,
                     TextureAtlas atlas,
                     int screenWidth,
                     int screenHeight,
                     final Sound selectSound,
                     Sound showSound,
                     Sound hideSound,
                     final MainScene mainScene,
                     final Analytics analytics) {
    super(context, gfxParams, atlas, screenWidth, screenHeight,
        R.raw.generic_dialog_background, R.string.buy_in_title, -1, -1, selectSound, showSound, hideSound);

    // The parameters layer is an invisible placeholder (sized to be centered on our
    // scene) that will also serve to hold place-holder rectangles for positioning labels
    // taken from other resources.
    dialogContainer.add(gfxParams.addScaledAndPositionedResource(R.raw.buy_in_dialog_param_area,
        atlas));

    // Slider bar sprite; added before the thumb so the thumb is drawn atop it.

    Renderable barRen = gfxParams.addScaledResourceAndReturnPosition(R.raw.slider_bar, atlas, null);
    // The bar rect also defines the thumb's travel (thumbMinX to thumbMaxX) below.
    RectF sliderBarRect = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "buyInSliderBarBounds");
    sliderBarSprite = new Sprite (barRen);
    sliderBarSprite.setPosition(sliderBarRect.left, sliderBarRect.top);
    dialogContainer.add(sliderBarSprite);

    // Min buy in and max buy in labels.
    minBuyInLabelSprite = gfxParams.createPositionedBitmapableTextRenderable(context, atlas,
        R.raw.generic_dialog_background, "buyInMinLabel", R.color.buy_in_min_max_label_color,
        TypefaceFactory.getInstance().getLightTextTypeface(), R.string.buy_in_min_label).positionedRenderable.toSprite();
    dialogContainer.add(minBuyInLabelSprite);
    maxBuyInLabelSprite = gfxParams.createPositionedBitmapableTextRenderable(context, atlas,
        R.raw.generic_dialog_background, "buyInMaxLabel", R.color.buy_in_min_max_label_color,
        TypefaceFactory.getInstance().getLightTextTypeface(), R.string.buy_in_max_label).positionedRenderable.toSprite();
    dialogContainer.add(maxBuyInLabelSprite);

    String amountCharList = ChipUtils.AMOUNT_FONT_CHARS;
    GfxRuntimeParams.TextRenderableResult amountRes = gfxParams.createPositionedTextRenderable(context,
        atlas, R.raw.generic_dialog_background, "buyInAmount", R.color.buy_in_amounts_color,
        TypefaceFactory.getInstance().getAmountTypeface(),
        null /* don't align */,
        amountCharList);
    dialogContainer.add(amountRes.positionedRenderable);
    amountText = amountRes.textRenderable;
    GfxRuntimeParams.TextRenderableResult minBuyInRes = gfxParams.createPositionedTextRenderable(context,
        atlas, R.raw.generic_dialog_background, "buyInMinAmount", R.color.buy_in_amounts_color,
        TypefaceFactory.getInstance().getAmountTypeface(),
        null /* don't align */,
        amountCharList);
    minBuyInAmountSprite = minBuyInRes.positionedRenderable.toSprite();
    dialogContainer.add(minBuyInAmountSprite);
    minAmountText = minBuyInRes.textRenderable;

    // Share the font for max amount with the min amount.
    GfxRuntimeParams.TextRenderableResult maxBuyIn = gfxParams.createPositionedTextRenderable(context,
        atlas, R.raw.generic_dialog_background, "buyInMaxAmount", R.color.buy_in_amounts_color,
        null, minBuyInRes.font,
        null /* don't align */);
    maxBuyInAmountSprite = maxBuyIn.positionedRenderable.toSprite();
    dialogContainer.add(maxBuyInAmountSprite);
    maxAmountText = maxBuyIn.textRenderable;

    // Bankroll text
    GfxRuntimeParams.BitmapableTextResult bankrollRes = gfxParams.createPositionedBitmapableTextRenderable(context,
        atlas, R.raw.generic_dialog_background, "buyInBankrollText", R.color.buy_in_bankroll_color,
        TypefaceFactory.getInstance().getTextLabelTypeface(), "");
    dialogContainer.add(bankrollRes.positionedRenderable);
    bankrollText = bankrollRes.bitmapableText;
    bankrollFmtStr = context.getString(R.string.buy_in_bankroll_fmt);

    // The plus button.
    RectF buttonRect = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "buyInPlusButton");
    plusButton = gfxParams.addScaledAndPositionedButtonSprite(R.raw.plus_button, atlas);
    plusButton.setPosition(buttonRect.left, buttonRect.top);
    plusButton.setSelectSound(selectSound);
    plusButton.setOnClick(new Runnable() {
      @Override
      public void run() {
        incrementAmount (UP);
      }
    });
    dialogContainer.add(plusButton);

    // The minus button.
    RectF minusRect = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "buyInMinusButton");
    minusButton = gfxParams.addScaledAndPositionedButtonSprite(R.raw.minus_button, atlas);
    minusButton.setPosition(minusRect.left, minusRect.top);
    minusButton.setSelectSound(selectSound);
    minusButton.setOnClick(new Runnable() {
      @Override
      public void run() {
        incrementAmount (DOWN);
      }
    });
    dialogContainer.add(minusButton);

    // Thumb (must be after bar)
    Renderable thumbRen = gfxParams.addScaledResourceAndReturnPosition(R.raw.slider_thumb, atlas, null);
    thumb = new Sprite (thumbRen);
    dialogContainer.add(thumb);

    // Set up our min, max for the thumb. Its position is the left edge of the drawable.
    thumbMinX = sliderBarRect.left;
    thumbMaxX = sliderBarRect.right;
    // Centres the thumb vertically on the bar. For example, a bar spanning y 100 to 120 with a
    // 30-high thumb gives y = 95.
    thumb.setPosition (thumbMinX,
        (sliderBarRect.top + sliderBarRect.bottom) / 2f - thumb.getBounds().height() / 2);

    // Confirm button
    ButtonSprite confirmButton = gfxParams.addScaledAndPositionedButtonSpriteWithLabel(context,
        R.raw.generic_confirm_button, context.getString(R.string.buy_in_confirm),
        R.color.dialog_confirm_button_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), atlas);
    RectF confirmRect = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "buyInConfirmButton");
    confirmButton.setPosition(confirmRect.left, confirmRect.top);
    confirmButton.setSelectSound(selectSound);
    setConfirmButton(confirmButton);
    dialogContainer.add(confirmButton);

    // Get Chips button -- shown in place of the confirm button when the bankroll is too small.
    getChipsButton = gfxParams.addScaledAndPositionedButtonSpriteWithLabel(context,
        R.raw.generic_cancel_button, context.getString(R.string.find_table_get_chips),
        R.color.dialog_cancel_button_label_color,
        TypefaceFactory.getInstance().getTextLabelTypeface(), atlas);
    // Shares the confirm button's rect. setBuyInAmount keeps exactly one of the two visible.
    getChipsButton.setPosition(confirmRect.left, confirmRect.top);
    getChipsButton.setSelectSound(selectSound);
    getChipsButton.setOnClick(new Runnable() {
      @Override
      public void run() {
        analytics.sendEvent("UI", "buyInDialogGetChips", null, null);
        hide();
        mainScene.showGetChipsDialog();
      }
    });
    getChipsButton.setVisible(false);
    dialogContainer.add(getChipsButton);

  }

  public Sprite getThumb() {
    return thumb;
  }

  /**
   * Set the min / max buy in amount for the current table.
   */
  public void setBuyInAmounts (long minBuyIn, long maxBuyIn, long currentBuyInAmount) {
    // Min and max must be stored before setBuyInAmount, which clamps to them.
    this.minBuyIn = minBuyIn;
    this.maxBuyIn = maxBuyIn;
    // If the current buy in is below the minimum, start in the middle of the range.
    if (currentBuyInAmount < minBuyIn)
      currentBuyInAmount = (minBuyIn + maxBuyIn) / 2;
    minAmountText.setText(ChipUtils.formatChips(minBuyIn));
    maxAmountText.setText(ChipUtils.formatChips(maxBuyIn));
    // Button visibility here uses the current bankroll. Until setBankroll runs it is 0, so confirm
    // stays hidden for any positive amount.
    setBuyInAmount(currentBuyInAmount);

    // If the min buy in is equal to the max buy in, then just hide these elements.
    boolean visible = minBuyIn < maxBuyIn;
    // When min equals max the amount is fixed, so the slider, the +/- buttons and the min/max
    // labels are hidden.
    sliderBarSprite.setVisible (visible);
    plusButton.setVisible(visible);
    minusButton.setVisible(visible);
    thumb.setVisible(visible);
    minBuyInAmountSprite.setVisible(visible);
    minBuyInLabelSprite.setVisible(visible);
    maxBuyInAmountSprite.setVisible(visible);
    maxBuyInLabelSprite.setVisible(visible);
  }

  public void setBankroll(long bankroll) {
    this.bankroll = bankroll;
    bankrollText.setText(String.format (bankrollFmtStr,  ChipUtils.formatChips (bankroll)));
    // Set buy in to itself; this will enable/disable buy in button based on the bankroll.
    setBuyInAmount (buyInAmount);
  }

  public void setSeatIdx (int seatIdx) {
    this.seatIdx = seatIdx;
  }

  public int getSeatIdx () {
    return seatIdx;
  }

  @Override
  public void show (Layer pendingLayer) {
    super.show(pendingLayer);
    // Refresh the buttons from the bankroll and reset the title in case this dialog was shown right after one got hidden.
    getConfirmButton().setVisible(buyInAmount <= bankroll);
    getChipsButton.setVisible(buyInAmount > bankroll);
    setTitle(R.string.buy_in_title);
    dragStarted = false;
  }

  public void showForSitAndGo (Layer pendingLayer) {
    show (pendingLayer);
    // Must follow show, which resets the title to the regular buy-in title.
    setTitle(R.string.sit_and_go_buy_in_title);
  }

  @Override
  public void hide(Layer pendingLayer) {
    super.hide(pendingLayer);
    dragStarted = false;
  }

  public long getBuyInAmount() {
    return buyInAmount;
  }

  /**
   * Increment amount via + or - button.
   * @param factor positive if amount should be increased, negative otherwise.
   */
  private void incrementAmount (float factor) {
    // Step size is derived from maxBuyIn. The cast truncates toward zero, and setBuyInAmount
    // clamps the result.
    long inc = ChipUtils.visibleDifferenceIncrement(maxBuyIn);
    setBuyInAmount((long) (buyInAmount + inc * factor));
  }

  /**
   * Set the buy in amount, and move thumb accordingly. Make sure it's between min and max.
   * Also enables / disabled buy in button.
   * @param amount amount to set.
   */
  private void setBuyInAmount(long amount) {
    // Clamp to [minBuyIn, maxBuyIn]. For example, 1500 with range 100..1000 gives 1000. The min is
    // applied last, so it wins if min > max.
    buyInAmount = Math.max(Math.min(amount, maxBuyIn), minBuyIn);
    float dist = (maxBuyIn - minBuyIn);
    // Zero range would divide by zero, so the thumb stays at thumbMinX. For example, min 100, max
    // 1100 and amount 600 give ratio 0.5, putting the thumb at mid-travel.
    float ratio = dist != 0 ? (buyInAmount - minBuyIn) / dist : 0;
    float range = thumbMaxX - thumbMinX;
    float dx = ratio * range;
    float newThumbX = thumbMinX + dx;
    thumb.setPosition(newThumbX, thumb.getY());
    amountText.setText(ChipUtils.formatChips(buyInAmount));
    // Enable / disable buy in button based on actual chips.
    boolean canBuyIn = buyInAmount <= bankroll;
    getConfirmButton().setVisible(canBuyIn);
    getChipsButton.setVisible(!canBuyIn);
  }

  @Override
  public boolean onMotion(MotionEvent event) {
    // Converts to dialog-local coordinates, which the thumb bounds and thumbMinX/MaxX use.
    float x = event.getX() - dialogSprite.getX();
    float y = event.getY() - dialogSprite.getY();
    // A drag starts only on a DOWN inside the thumb. That DOWN is consumed.
    if (thumb.getBounds().contains((int) x, (int) y) && event.getAction() == MotionEvent.ACTION_DOWN) {
      dragStarted = true;
      return true;
    }

    switch (event.getAction()) {

      case MotionEvent.ACTION_UP:
        dragStarted = false;
        break;

      case MotionEvent.ACTION_MOVE:
        if (dragStarted) {
          long buyInAmountRange = maxBuyIn - minBuyIn;
          float thumbXRange = thumbMaxX - thumbMinX;
          // Maps finger x to an amount, offset by half the thumb width so the finger stays at the
          // thumb's centre. The +0.5f rounds. For example, min 0, max 1000, thumbMinX 50, range
          // 200 and width 20 give x = 160 → 0.5 → 500.
          setBuyInAmount((long) (minBuyIn + buyInAmountRange * ((x - (thumbMinX + thumb.getBounds().width() / 2)) / thumbXRange) + 0.5f));
          return true;
        }
          break;
    }

    // Everything else, including button taps, goes to the base dialog.
    return super.onMotion(event);
  }

}
