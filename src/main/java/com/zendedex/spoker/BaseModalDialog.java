/*
 * Builds a modal dialog layer: a full-screen translucent scrim that swallows input, with a
 * centered dialog sprite holding a background, a close button and an optional title and confirm
 * button. show() attaches it to a parent layer and slides the dialog in from above the screen to
 * its centered position with the open sound; hide() slides it below the screen with the close
 * sound and then removes it, while hideQuick() removes it at once. The parent layer recorded by
 * show() is what the default close action and the Back key use, and every hide variant clears it.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.EventAbsorbingLayer;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;

/**
 * Subclasses put their content into dialogContainer, which dialogSprite wraps, so that content
 * moves with the dialog during the slide animations.
 */
public class BaseModalDialog extends EventAbsorbingLayer {

    private Context context;
    private Renderable dialogBackground;
    protected Layer dialogContainer;
    protected Sprite dialogSprite;
    private ButtonSprite closeButton;
    private BitmapableText titleText;
    private ButtonSprite confirmButton;
    private BitmapableText confirmButtonText;
    private Sound buttonClickSound;

    private Sound dialogOpenSound;
    private Sound dialogCloseSound;


    /**
     * Centered resting y; show() moves the dialog back to it and hide() moves it from wherever it
     * is to screenHeight.
     */
    private int dialogY;
    private int screenHeight;
    /**
     * Set only by show() and cleared by each hide variant; while null, hide() without arguments
     * does nothing.
     */
    private Layer parentLayer;

    /**
     * Dialog without a title or confirm button: -1 for their ids skips creating them, leaving
     * those fields null.
     */
    public BaseModalDialog(Context context, GfxRuntimeParams gfxRuntimeParams, TextureAtlas textureAtlas, int screenWidth,
                           int screenHeight, int dialogDrawableId,
                           Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound
    ) {
        this(context, gfxRuntimeParams, textureAtlas, screenWidth, screenHeight, dialogDrawableId,
                -1 , -1 , -1,
                buttonClickSound, dialogOpenSound, dialogCloseSound);
    }

    public BaseModalDialog(Context context, GfxRuntimeParams gfxRuntimeParams, TextureAtlas textureAtlas, int screenWidth, int screenHeight,
                           int dialogDrawableId, int titleTextResId,
                           int confirmButtonSpriteResId, int confirmButtonTextResId,
                           Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound
    ) {
        this(context, gfxRuntimeParams, textureAtlas, screenWidth, screenHeight, dialogDrawableId, null, titleTextResId,
                confirmButtonSpriteResId , confirmButtonTextResId, buttonClickSound,
                dialogOpenSound, dialogCloseSound);
    }

    /**
     * A non-null dialogRenderable replaces the drawable as background, but dialogDrawableId is
     * still needed because the close button and title positions are looked up by it.
     */
    public BaseModalDialog(Context context, GfxRuntimeParams gfxRuntimeParams, TextureAtlas textureAtlas, int screenWidth, int screenHeight,
                           int dialogDrawableId, Renderable dialogRenderable, int titleTextResId,
                           int confirmButtonSpriteResId, int confirmButtonTextResId,
                           Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound
    ) {
        super(true);
        this.context = context;

        this.buttonClickSound = buttonClickSound;

        this.dialogOpenSound = dialogOpenSound;
        this.dialogCloseSound = dialogCloseSound;

        this.screenHeight = screenHeight;
        setName("dialogScrim");

        setWantEvents(true); // absorb events
        // Full-screen bounds make the scrim catch input outside the dialog as well.
        setBounds(0, 0, screenWidth, screenHeight);

        // Translucent Background (if scrim color is transparent our target objects need to be placed accordingly)
        Sprite dialogScrim = new Sprite(new RectangleRenderable(screenWidth, screenHeight));
        dialogScrim.setARGB(context.getResources().getColor(R.color.dialog_scrim_color));
        add(dialogScrim);

        dialogContainer = new Layer();
        dialogContainer.setWantEvents(true); // absorb events

        // Dialog
        dialogBackground = (dialogRenderable == null ? gfxRuntimeParams.addScaledAndPositionedResource(dialogDrawableId, textureAtlas) : dialogRenderable);

        Rect bounds = dialogBackground.getBounds();
        // Integer centering, e.g. a 1080-wide screen and an 800-wide dialog gives x = 140; odd
        // differences lose half a pixel.
        int dialogX = (screenWidth - bounds.width()) / 2;
        dialogY = (screenHeight - bounds.height()) / 2;

        dialogContainer.add(dialogBackground);

        // Wrapping the container in one sprite lets the show and hide animations move the whole
        // dialog by changing a single position.
        dialogSprite = new Sprite(dialogContainer);
        dialogSprite.setName("dialogSprite");
        dialogSprite.setPosition(dialogX, dialogY);
        add(dialogSprite);

        // Close Button
        closeButton = gfxRuntimeParams.addScaledAndPositionedButtonSprite(R.raw.dialog_close_button, textureAtlas);
        closeButton.setSelectSound(buttonClickSound);
        closeButton.setName("closeButton");

        // Close button coordinates come from named parameters of the dialog drawable, not from the
        // background's bounds.
        PointF closeButtonPt = gfxRuntimeParams.getScaledPosition(dialogDrawableId, "closeButtonX", "closeButtonY");
        closeButton.setPosition(closeButtonPt.x, closeButtonPt.y);
        dialogContainer.add(closeButton);

        // Title Text
        if (titleTextResId != -1) {
            GfxRuntimeParams.BitmapableTextResult textResult = gfxRuntimeParams.createPositionedBitmapableTextRenderable(
                    context, textureAtlas, dialogDrawableId, "title",
                    R.color.dialog_title_color, TypefaceFactory.getInstance().getDialogTitleTypeface(), titleTextResId);
            textResult.bitmapableText.setAutoFit(true);
            titleText = textResult.bitmapableText;
            dialogContainer.add(textResult.positionedRenderable);
        }

        // Confirm Button
        if (confirmButtonSpriteResId != -1) {
            // Out-parameter: the call below fills in the label's text object, which is read back
            // right after.
            GfxRuntimeParams.BitmapableTextResult textResult = new GfxRuntimeParams.BitmapableTextResult();
            // Whenever a confirm sprite is given, confirmButtonTextResId must be a valid string
            // resource, since its text is loaded here.
            confirmButton = gfxRuntimeParams.addScaledAndPositionedButtonSpriteWithLabel(context, confirmButtonSpriteResId,
                    context.getString(confirmButtonTextResId), R.color.dialog_confirm_button_label_color,
                    TypefaceFactory.getInstance().getTextLabelTypeface(), textureAtlas, textResult);
            confirmButtonText= textResult.bitmapableText;
            dialogContainer.add(confirmButton);
            confirmButton.setSelectSound(buttonClickSound);
        }

        // getParentLayer() is read when the button is clicked, not now, so the default close
        // always targets the layer the dialog was last shown in.
        setOnCloseButton(new Runnable() {
            @Override
            public void run() {
                hide(getParentLayer());
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public Renderable getDialogBackground() {
        return dialogBackground;
    }

    public Renderable getDialogSprite() {
        return dialogSprite;
    }

    public ButtonSprite getCloseButton() {
        return closeButton;
    }

    public BitmapableText getTitleText() {
        return titleText;
    }

    /**
     * Needs a dialog built with a title resource id; without one getTitleText() returns null.
     */
    public void setTitle(int stringResId) {
        getTitleText().setText(context.getString(stringResId));
    }

    public ButtonSprite getConfirmButton() {
        return confirmButton;
    }

    public void setConfirmButton(ButtonSprite confirmButton) {
        this.confirmButton = confirmButton;
    }

    public BitmapableText getConfirmButtonText() {
        return confirmButtonText;
    }

    public void setConfirmButtonText(BitmapableText confirmButtonText) {
        this.confirmButtonText = confirmButtonText;
    }

    public Sound getButtonClickSound() {
        return buttonClickSound;
    }


    public Runnable getOnCloseButton() {
        return closeButton.getOnClick();
    }

    /**
     * Replacing this also changes the Back key, which runs the close button's current click
     * action.
     */
    public void setOnCloseButton(Runnable onCloseButton) {
        closeButton.setOnClick(onCloseButton);
    }


    /**
     * Needs a confirm button, created by the constructor or supplied through setConfirmButton.
     */
    public void setOnConfirmButton(Runnable onConfirmButton) {
        confirmButton.setOnClick(onConfirmButton);
    }

    public Layer getParentLayer() {
        return parentLayer;
    }

    public void show(Layer parentLayer) {
        show(parentLayer, null);
    }

    public void show(Layer parentLayer, final Runnable afterShowRunnable) {
        this.parentLayer = parentLayer;
        // Removing first means a repeated show() leaves this layer in the parent once, at the end
        // of its children.
        parentLayer.remove(this);
        parentLayer.add(this);
        // Start just above the top edge: a 600-tall dialog begins at y = -600 and slides down to
        // dialogY.
        dialogSprite.setPosition(dialogSprite.getX(), -dialogSprite.getBounds().height());

        // The animation runs as an item of the parent layer: open sound, move, afterShowRunnable
        // (null from the one-argument show), then the action removes itself.
        parentLayer.add(
                new UpdatableActionBuilder(dialogSprite)
                        .play(dialogOpenSound)
                        .moveTo(dialogSprite.getX(), dialogY, 200)
                        .execute(afterShowRunnable)
                        .removeSelf(parentLayer)
                        .getAction()
        );
    }

    /**
     * The dialog and this animation leave the layer only after the slide ends, but parentLayer is
     * cleared at once, so a second hide() during the slide does nothing. A null layer just clears
     * parentLayer.
     */
    public void hide(Layer layer) {
        if (layer != null) {
            layer.add(
                    new UpdatableActionBuilder(dialogSprite)
                            .play(dialogCloseSound)
                            .moveTo(dialogSprite.getX(), screenHeight, 200)
                            .removeItem(layer, this)
                            .removeSelf(layer)
                            .getAction()
            );
        }
        this.parentLayer = null;
    }

    public void hide() {
        if (this.parentLayer != null) {
            hide(this.parentLayer);
        }
    }

    /**
     * No sound or animation; dialogSprite keeps its current position, which show() resets anyway.
     */
    public void hideQuick(Layer layer) {
        if (layer != null) {
            layer.remove(this);
        }
        this.parentLayer = null;
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Only a Back key release is handled, by running the close button's click action; other
        // keys and actions fall through to the superclass.
        switch (event.getAction()) {
            case KeyEvent.ACTION_UP:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        closeButton.getOnClick().run();
                        return true;
                }
        }
        return super.onKeyEvent(keyCode, event);
    }

}
