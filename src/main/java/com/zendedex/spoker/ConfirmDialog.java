/*
 * General confirm dialog with a title, two centered text lines, a confirm button from the base
 * class and an optional cancel button. The constructor reads layout positions once. Each show call
 * removes the extra graphics and moves the confirm button for a one- or two-button layout. A logo
 * or trophy may be added after show, and the cancel button hides the dialog before running any
 * callback set through setOnCancelButton.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;

public class ConfirmDialog extends BaseModalDialog {
    /**
     * Optional graphics: show always removes both, so showGameLogo or showTrophy must be called
     * after show to display one.
     */
    private Renderable gameLogo;
    private Renderable trophyGraphic;
    private BitmapableText line1Text;
    private BitmapableText line2Text;
    /**
     * Confirm button spots for the two-button and single-button layouts; show picks one by whether
     * a cancel label is given.
     */
    private PointF confirmTwoButtonPos;
    private PointF confirmSingleButtonPos;
    private ButtonSprite cancelButton;
    private BitmapableText cancelButtonText;
    /**
     * Extra action run after the dialog hides when cancel is tapped; null means cancel only hides.
     */
    private Runnable onCancelButton;

    public ConfirmDialog(Context context, GfxRuntimeParams runtimeParams,
                         TextureAtlas textureAtlas, int screenWidth,
                         int screenHeight, Sound selectSound, Sound showSound,
                         Sound hideSound) {
        // The title and confirm label passed here are overwritten by every show call.
        super(context, runtimeParams, textureAtlas, screenWidth, screenHeight,
                R.raw.generic_dialog_background, R.string.friend_request_title,
                R.raw.generic_confirm_button, R.string.friend_request_accept, selectSound,
                showSound, hideSound);

        // The scaled resource is then wrapped in a PositionedRenderable, so it sits at the
        // top-left of the logo area read from the background.
        gameLogo = runtimeParams.addScaledResourceAndReturnPosition(R.raw.sp_logo, textureAtlas, null);
        RectF logoBounds = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "confirmDialogLogoArea");
        gameLogo = new PositionedRenderable(gameLogo, logoBounds.left, logoBounds.top);

        trophyGraphic = runtimeParams.addScaledAndPositionedResource(R.raw.trophy, textureAtlas);

        GfxRuntimeParams.BitmapableTextResult bitmapableTextResult;
        bitmapableTextResult = runtimeParams.createPositionedBitmapableTextRenderable(context,
                textureAtlas, R.raw.generic_dialog_background, "confirmDialogLine1",
                R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        line1Text = bitmapableTextResult.bitmapableText;
        dialogContainer.add(bitmapableTextResult.positionedRenderable);

        bitmapableTextResult = runtimeParams.createPositionedBitmapableTextRenderable(context,
                textureAtlas, R.raw.generic_dialog_background, "confirmDialogLine2",
                R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        line2Text = bitmapableTextResult.bitmapableText;
        dialogContainer.add(bitmapableTextResult.positionedRenderable);

        confirmTwoButtonPos = runtimeParams.getScaledPosition(R.raw.generic_dialog_background,
                "confirmDialogConfirmButtonX", "confirmDialogConfirmButtonY");
        confirmSingleButtonPos = runtimeParams.getScaledPosition(R.raw.generic_dialog_background,
                "confirmDialogSingleButtonX", "confirmDialogSingleButtonY");

        // An empty result holder is passed so the call can hand back the label's BitmapableText,
        // which show later fills with the cancel text.
        GfxRuntimeParams.BitmapableTextResult textResult = new GfxRuntimeParams.BitmapableTextResult();
        cancelButton = runtimeParams.addScaledAndPositionedButtonSpriteWithLabel(context,
                R.raw.generic_cancel_button, "",
                R.color.dialog_cancel_button_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(),
                textureAtlas, textResult);
        cancelButtonText = textResult.bitmapableText;
        PointF cancelButtonPos = runtimeParams.getScaledPosition(R.raw.generic_dialog_background,
                "confirmDialogCancelButtonX", "confirmDialogCancelButtonY");
        cancelButton.setPosition(cancelButtonPos.x, cancelButtonPos.y);
        dialogContainer.add(cancelButton);
        cancelButton.setSelectSound(selectSound);
        cancelButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                // Hides first, then runs the optional callback.
                hide();
                if (onCancelButton != null) onCancelButton.run();
            }
        });
    }

    public Runnable getOnCancelButton() {
        return onCancelButton;
    }

    public void setOnCancelButton(Runnable onCancelButton) {
        this.onCancelButton = onCancelButton;
    }

    public BitmapableText getLine1Text() {
        return line1Text;
    }

    public BitmapableText getLine2Text() {
        return line2Text;
    }

    public void showGameLogo() {
        dialogContainer.add(gameLogo);
    }

    public void showTrophy() {
        dialogContainer.add(trophyGraphic);
    }

    /**
     * A null line2 becomes empty, and a null cancelText selects the single-button layout and hides
     * cancel; auto-fit and centering are applied again on each call.
     */
    public void show(Layer layer, String title, String line1, String line2, String confirmText, String cancelText) {
        super.show(layer);
        dialogContainer.remove(gameLogo);
        dialogContainer.remove(trophyGraphic);

        getTitleText().setText(title);
        line1Text.setText(line1);
        line2Text.setText(line2 == null ? "" : line2);
        line1Text.setAutoFit(true);
        line1Text.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
        line2Text.setAutoFit(true);
        line2Text.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);

        if (cancelText == null) {
            getConfirmButton().setPosition(confirmSingleButtonPos.x, confirmSingleButtonPos.y);
            cancelButton.setVisible(false);
        } else {
            getConfirmButton().setPosition(confirmTwoButtonPos.x, confirmTwoButtonPos.y);
            cancelButton.setVisible(true);
            cancelButtonText.setText(cancelText);
        }
        getConfirmButtonText().setText(confirmText);
    }

    /**
     * Hides only when attached to a layer, so a second hide has no effect.
     */
    @Override
    public void hide() {
        Layer parentLayer = getParentLayer();
        if (parentLayer != null) hide(parentLayer);
    }
}
