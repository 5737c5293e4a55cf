/*
 * Shows a modal grid of six chip-purchase buttons and fills them from two sources before a
 * purchase can start. show asks the game server for its SKU list and starts a 20-second timer that
 * update checks. onSkuDetailsResponse takes the server list, queries Google Play billing for the
 * same SKU ids, and passes the Play results to populateSkuInfo on the update thread.
 * populateSkuInfo binds each server entry and its matching Play entry to a button in list order,
 * sets the button texts and stops the timer. A click hides the dialog and passes the bound Play
 * details to the controller's purchase flow.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.util.FilteredLog;

import java.util.ArrayList;
import java.util.List;

/**
 * UI for retrieving chips from Google Play.
 */
public class GetChipsDialog extends BaseModalDialog {
  private static final String TAG = GetChipsDialog.class.getSimpleName();

  private static final int NUM_COLS = 2;
  private static final int NUM_ROWS = 3;

  /**
   * Button that keeps handles to its own text images and badge, so populateSkuInfo can fill in
   * text after the buttons are built. The two detail fields stay null until a retrieval binds
   * them, and onBuyClick checks iapSkuDetail for that.
   */
  private static final class BuyButtonSprite extends ButtonSprite {
    PokerProtobuf.SkuDetail serverDetail;
    SkuDetails iapSkuDetail;
    BitmapableText titleText;
    BitmapableText numChipsText;
    BitmapableText priceText;
    BitmapableText bonusPctText;
    Sprite bonusBadge;

    BuyButtonSprite(Renderable image) {
      super(image);
    }
  }

  /**
   * Six slots filled row by row: index = row * NUM_COLS + col, so index 2 is the left button of
   * the middle row.
   */
  private BuyButtonSprite [] buttons = new BuyButtonSprite[NUM_COLS * NUM_ROWS];
  /**
   * Server SKU list from the latest response; show resets it to null, and populateSkuInfo walks it
   * to pick each button's entry.
   */
  private List<PokerProtobuf.SkuDetail> skuDetails;

  private static final long MAX_RETRIEVAL_TIME = 20000;
  /**
   * Zero means no retrieval is pending; show sets it to the current time and populateSkuInfo
   * clears it.
   */
  private long retrievalStartTime;

  public GetChipsDialog(Context context,
                        GfxRuntimeParams params,
                        TextureAtlas atlas,
                        int screenWidth, int screenHeight,
                        Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound) {
    super(context, params, atlas, screenWidth, screenHeight, R.raw.generic_dialog_background,
        R.string.get_chips_dialog_title, -1, -1,
        buttonClickSound, dialogOpenSound, dialogCloseSound);


    RectF buttonLayoutArea = params.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "getChipsButtonLayoutArea");

    Renderable buttonBackground = params.addScaledResourceAndReturnPosition(
        R.raw.get_chips_button, atlas, null);

    Renderable chipRenderable = params.addScaledAndPositionedResource(R.raw.get_chips_chip, atlas);

    Renderable bonusBadgeBackground = params.addScaledResourceAndReturnPosition(R.raw.bonus_badge,
        atlas, null);

    Rect  buttonBounds = buttonBackground.getBounds();
    // Splits the spare width into NUM_COLS + 1 equal gaps: left edge, between buttons and right
    // edge. For example, an area 900 wide with buttons 400 wide leaves 100, so each gap is about
    // 33.3.
    float horizPadding = (buttonLayoutArea.width() - buttonBounds.width() * NUM_COLS) /
        (NUM_COLS + 1);
    float vertPadding = (buttonLayoutArea.height() - buttonBounds.height() * NUM_ROWS) /
        (NUM_ROWS + 1);

    RectF titleArea = params.getContainerRectXYWHParam(R.raw.get_chips_button, "buttonTitle");
    RectF numChipsArea = params.getContainerRectXYWHParam(R.raw.get_chips_button, "numChipsLabel");
    RectF bonusBadgeArea = params.getContainerRectXYWHParam(R.raw.get_chips_button,
        "bonusBadgeArea");

    RectF bonusLabelArea = params.getContainerRectXYWHParam(R.raw.bonus_badge, "bonusLabel");
    RectF bonusPctArea = params.getContainerRectXYWHParam(R.raw.bonus_badge, "bonusPct");
    RectF priceArea = params.getContainerRectXYWHParam(R.raw.get_chips_button, "price");

    int titleColor = context.getResources().getColor(R.color.get_chips_text_color);
    int numChipsColor = context.getResources().getColor(R.color.get_chips_amount_color);
    int priceColor = context.getResources().getColor(R.color.get_chips_regular_price_color);
    int bonusTextColor = context.getResources().getColor(R.color.get_chips_bonus_text_color);

    String bonusLabel = context.getResources().getString(R.string.get_chips_bonus_label);

    // The "bonus" label has the same text on every button, so one image is built here and the same
    // renderable is added to each button's badge.
    BitmapableText bonusBitmapableLabel = params.createBitmapableText(atlas,
        TypefaceFactory.getInstance().getTextLabelTypeface(), bonusLabelArea, bonusLabel,
        bonusTextColor);
    bonusBitmapableLabel.setAutoFit(true);

    PositionedRenderable bonusLabelRenderable = new PositionedRenderable(
        bonusBitmapableLabel.getTextureAtlasImage(), bonusLabelArea.left, bonusLabelArea.top);

    int buttonIndex = 0;

    for (int row = 0; row < NUM_ROWS; ++row) {
      for (int col = 0; col < NUM_COLS; ++col) {
        buttons[buttonIndex] = createButton(params, atlas, buttonBackground, chipRenderable,
            titleArea, numChipsArea, bonusBadgeArea, bonusLabelArea, bonusPctArea,
            bonusBadgeBackground, priceArea, titleColor, numChipsColor, priceColor, buttonClickSound,
            bonusTextColor, bonusLabelRenderable);

        // With the padding example above, column 1 starts at left + 2 * 33.3 + 400, that is two
        // gaps plus one button width. Rows use the same rule with vertPadding and the button
        // height.
        buttons[buttonIndex].setPosition(
            buttonLayoutArea.left + horizPadding * (col + 1) + buttonBounds.width() * col,
            buttonLayoutArea.top + vertPadding * (row + 1) + buttonBounds.height() * row
        );
        dialogContainer.add(buttons[buttonIndex]);
        buttonIndex++;
      }
    }
  }

  /**
   * Builds one button whose composite draws, in order, the background, the chip image, the title,
   * chip count and price texts, and the bonus badge. Later items are added later, so they sit on
   * top. The texts start empty and are set in populateSkuInfo. The background, chip and
   * bonus-label renderables passed in are shared by all six buttons.
   */
  private BuyButtonSprite createButton(GfxRuntimeParams params,
                                       TextureAtlas atlas,
                                       Renderable buttonBackground,
                                       Renderable chipRenderable,
                                       RectF titleArea,
                                       RectF chipTextArea,
                                       RectF bonusBadgeArea,
                                       RectF bonusLabelArea,
                                       RectF bonusPctArea,
                                       Renderable bonusBadgeBackground,
                                       RectF priceArea,
                                       int titleColor,
                                       int numChipsColor,
                                       int priceColor,
                                       Sound clickSound,
                                       int bonusTextColor,
                                       Renderable bonusLabelRenderable) {
    final BuyButtonSprite button = new BuyButtonSprite(buttonBackground);
    CompositeRenderable buttonRenderable = new CompositeRenderable();
    buttonRenderable.add(buttonBackground);
    buttonRenderable.add(chipRenderable);

    Typeface textLabelTypeface = TypefaceFactory.getInstance().getTextLabelTypeface();
    Typeface amountTypeface = TypefaceFactory.getInstance().getAmountTypeface();

    button.titleText = params.createBitmapableText(atlas, textLabelTypeface, titleArea, "",
        titleColor);
    button.titleText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);

    buttonRenderable.add(new PositionedRenderable(button.titleText.getTextureAtlasImage(),
        titleArea.left, titleArea.top));

    button.numChipsText = params.createBitmapableText(atlas, amountTypeface,
        chipTextArea, "", numChipsColor);
    button.numChipsText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);

    buttonRenderable.add(new PositionedRenderable(button.numChipsText.getTextureAtlasImage(),
        chipTextArea.left, chipTextArea.top));

    button.priceText = params.createBitmapableText(atlas, amountTypeface,
        priceArea, "", titleColor);
    button.priceText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.RIGHT);

    buttonRenderable.add(new PositionedRenderable(button.priceText.getTextureAtlasImage(),
        priceArea.left, priceArea.top));

    CompositeRenderable bonusBadgeRenderable = new CompositeRenderable();
    bonusBadgeRenderable.add(bonusBadgeBackground);
    bonusBadgeRenderable.add(bonusLabelRenderable);

    button.bonusPctText = params.createBitmapableText(atlas,
        TypefaceFactory.getInstance().getTextLabelTypeface(),
        bonusPctArea, "", bonusTextColor);
    // Turns auto-fit off for the percentage text, while the shared bonus label keeps it on.
    button.bonusPctText.setAutoFit(false);

    bonusBadgeRenderable.add(new PositionedRenderable(button.bonusPctText.getTextureAtlasImage(),
        bonusPctArea.left, bonusPctArea.top));

    // The badge is a Sprite of its own so populateSkuInfo can hide it on buttons that have no
    // bonus.
    button.bonusBadge = new Sprite(bonusBadgeRenderable);
    button.bonusBadge.setPosition(bonusBadgeArea.left, bonusBadgeArea.top);

    buttonRenderable.add(button.bonusBadge);

    button.setRenderable(buttonRenderable);

    button.setSelectSound(clickSound);

    button.setOnClick(new Runnable() {
      public void run() {
        onBuyClick(button);
      }
    });

    return button;
  }

  @Override
  public void show(Layer parentLayer) {
    // If the billing client is not ready, only a message is shown and no server request is made.
    if (!PokerApp.getController().getBillingClient().isReady()) {
      PokerApp.getController().displayMessage(R.string.in_app_purchases_not_available_on_device);
    } else {
      super.show(parentLayer);

      // The spinner stays up until populateSkuInfo or hide removes it.
      GameController.showIndeterminateProgressDialog("");
      this.skuDetails = null;
      // Starts the timeout clock that update checks against MAX_RETRIEVAL_TIME.
      this.retrievalStartTime = System.currentTimeMillis();

      // Ask the server for the SKU details.
      PokerApp.getController().requestSkuDetails();
    }
  }

  @Override
  public void hide() {
    // Removes the spinner even when the dialog is not attached. The parent-layer hide runs only
    // when a parent layer is set.
    GameController.hideIndeterminateProgressDialog();
    Layer layer = getParentLayer();
    if (layer != null) {
      hide(layer);
    }
  }

  @Override
  public void update() {
    super.update();

    // Fires once more than 20000 ms (20 s) have passed since show with no populateSkuInfo call to
    // reset the start time to zero.
    if (retrievalStartTime != 0 &&
        (System.currentTimeMillis() - retrievalStartTime > MAX_RETRIEVAL_TIME)) {
      complainAboutRetrievalError();
    }
  }

  private void complainAboutRetrievalError() {
    hide();
    PokerApp.getController().displayMessage(R.string.retrieval_error);
  }

  public void onSkuDetailsResponse(final PokerProtobuf.SkuDetailsResponse serverResponse) {
    final BillingClient billingClient = PokerApp.getController().getBillingClient();
    // When billing is not ready this returns without clearing the timer, so update reports the
    // retrieval error once the 20 seconds run out.
    if (!billingClient.isReady()) {
      return;
    }

    FilteredLog.d(TAG, "Got server SKU details");
    // Kept on the instance because the Play query answers later and populateSkuInfo needs this
    // list to match its results.
    this.skuDetails = serverResponse.getSkuDetailList();

    // Get the SKU info from Google Play
    List<String> skuList = new ArrayList<String>();
    for (PokerProtobuf.SkuDetail skuDetail : skuDetails) {
      skuList.add(skuDetail.getSkuId());
    }
    SkuDetailsParams querySkuDetailsParams = SkuDetailsParams.newBuilder()
        .setType(BillingClient.SkuType.INAPP)
        .setSkusList(skuList)
        .build();

    billingClient.querySkuDetailsAsync(querySkuDetailsParams, new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
        // The Play callback may run on another thread. It re-queues itself with the same arguments
        // so that the code below, which changes the dialog, runs only on the update thread.
        if (!GameController.getInstance().isUpdateThread()) {
          final SkuDetailsResponseListener callback = this;
          GameController.getInstance().queueEventForUpdateThread(new Runnable() {
            public void run() {
              callback.onSkuDetailsResponse(billingResult, skuDetailsList);
            }
          });
          return;
        }

        // Any non-OK Play result hides the dialog and shows the retrieval error, and no button
        // gets its details.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          FilteredLog.e(TAG, "Get of SKU details failed: " + billingResult.getDebugMessage());
          complainAboutRetrievalError();
          return;
        }

        populateSkuInfo(skuDetailsList);
      }
    });
  }

  /**
   * Fills buttons in server-list order: the nth server SKU goes to buttons[n]. Its Play entry is
   * found by SKU id, and the title, chip count, price and bonus badge are set from them. Clearing
   * the start time stops the timeout check in update.
   */
  private void populateSkuInfo(List<SkuDetails> iapSkuDetails) {
    GameController.hideIndeterminateProgressDialog();
    retrievalStartTime = 0L;

    int buttonIndex = 0;

    for (PokerProtobuf.SkuDetail skuDetail : skuDetails) {
      SkuDetails iapSkuDetail = findSkuDetails(iapSkuDetails, skuDetail.getSkuId());
      FilteredLog.d(TAG, "SKU id=" + skuDetail.getSkuId() +
          " numChips=" + skuDetail.getNumChips() +
          " name=" + iapSkuDetail.getDescription() +
          " price=" + iapSkuDetail.getPrice());
      BuyButtonSprite button = buttons[buttonIndex++];
      button.serverDetail = skuDetail;
      button.iapSkuDetail = iapSkuDetail;
      button.titleText.setText(iapSkuDetail.getDescription());

      button.numChipsText.setText(ChipUtils.formatChipsFully(skuDetail.getNumChips()));

      // Values at or below 0.01 count as no bonus and hide the badge. For example, 0.25 shows, and
      // Math.round(0.25 * 100) passes "25" into the bonus format string.
      boolean hasBonus = (skuDetail.getBonusPct() > 0.01);
      button.bonusBadge.setVisible(hasBonus);
      if (hasBonus) {
        button.bonusPctText.setText(getContext().getString(R.string.get_chips_bonus_pct,
            String.valueOf(Math.round(skuDetail.getBonusPct() * 100f))));
      }

      button.priceText.setText(iapSkuDetail.getPrice());
    }
  }

  /**
   * Linear search by SKU id. Returns the first match, or null when Play returned no entry for that
   * id.
   */
  private SkuDetails findSkuDetails(List<SkuDetails> list, String skuId) {
    for (SkuDetails skuDetails : list) {
      if (skuDetails.getSku().equals(skuId)) {
        return skuDetails;
      }
    }

    return null;
  }

  private void onBuyClick(BuyButtonSprite button) {
    // The dialog is closed before either outcome. A null iapSkuDetail means the button was never
    // bound by populateSkuInfo, so a general error is shown instead of a purchase.
    hide();
    if (button.iapSkuDetail == null) {
      PokerApp.getController().displayMessage(R.string.general_error);
    } else {
      PokerApp.getController().purchaseItem(button.iapSkuDetail);
    }
  }
}
