/*
 * Shows a modal pop-up menu: a full-screen tinted scrim layer that takes input, holding a centered
 * panel of stacked buttons built from PopUpMenuItem objects. setupItems must be called once before
 * show. It sizes the panel from layout rectangles in GfxRuntimeParams, creates one button per
 * item, and gives every button label one shared text size. show attaches the layer to a parent,
 * lets each item refresh its text through configure, and plays an elastic grow animation. hide can
 * be triggered by a button click, a touch release reaching the scrim's listener, or the back key.
 * It plays a shrink animation that removes the menu from that parent.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.easing.Elastic;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.listeners.MotionEventListener;
import com.valvirel.android.kage.renderable.EventAbsorbingLayer;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.FilteredLog;

public class PopUpMenu extends EventAbsorbingLayer {

    // Refs
    private static final String TAG = PopUpMenu.class.getSimpleName();
    private Context context;
    private Layer parentLayer;
    private Sprite menuSprite;
    /**
     * Null until setupItems runs; show reads it and menuSprite, so calling show first throws
     * NullPointerException.
     */
    private PopUpMenu.PopUpMenuItem[] items;
    private Sound buttonClickSound;
    private Analytics analytics;
    private Sound dialogOpenSound;
    private Sound dialogCloseSound;
    private GfxRuntimeParams gfxParams;
    private TextureAtlas textureAtlas;
    private int screenWidth;
    private int screenHeight;

    // APIs
    public PopUpMenu(Context context, GfxRuntimeParams gfxParams, TextureAtlas textureAtlas,
                     int screenWidth, int screenHeight, Sound buttonClickSound,
                     Sound dialogOpenSound, Sound dialogCloseSound, Analytics analytics) {
        this.context = context;
        this.dialogOpenSound = dialogOpenSound;
        this.dialogCloseSound = dialogCloseSound;
        this.analytics = analytics;

        this.gfxParams = gfxParams;
        this.textureAtlas = textureAtlas;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        this.buttonClickSound = buttonClickSound;

        // Bounds cover the whole screen, so touches outside the panel still reach this layer.
        setName("menuScrim");
        setWantEvents(true);
        setBounds(0, 0, screenWidth, screenHeight);

        Sprite scrimSprite = new Sprite(new RectangleRenderable(screenWidth, screenHeight));
        int argb = context.getResources().getColor(R.color.dialog_scrim_color);
        scrimSprite.setARGB(argb);
        add(scrimSprite);
    }

    protected void setupItems(PopUpMenu.PopUpMenuItem[] items) {
        // A second call is logged and ignored, keeping the first items and buttons.
        if(this.items != null) {
            FilteredLog.e(TAG,"Items already setup");
            return;
        }

        this.items = items;

        // Hide the menu when a touch is released
        add(new MotionEventListener() {
            @Override
            public boolean onMotion(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                    return true;
                }
                return false;
            }
        });

        RectF outerRectXYWH = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "tableMenuOuterArea");
        RectF innerRectXYWH = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "tableMenuInnerArea");
        RectF firstButtonRectXYWH = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "tableMenuFirstButtonSpace");
        // The inner height is one button slot per item plus the first slot's top offset. The outer
        // height keeps the layout's margin between outer and inner areas. Example: slot 100, top
        // 20 and three items give innerH 320; with an outer height of 500 and an inner height of
        // 400, outerH = 500 - 400 + 320 = 420.
        float innerH = firstButtonRectXYWH.height() * items.length + firstButtonRectXYWH.top;
        float outerH = outerRectXYWH.height() - innerRectXYWH.height() + innerH;

        Layer menuLayer = new Layer();
        menuLayer.setWantEvents(true);

        Sprite outerSprite = new Sprite(new RectangleRenderable(Math.round(outerRectXYWH.width()), Math.round(outerH)));
        outerSprite.setARGB(context.getResources().getColor(R.color.table_menu_outer_color));

        Sprite innerSprite = new Sprite(new RectangleRenderable(Math.round(innerRectXYWH.width()), Math.round(innerH)));
        innerSprite.setARGB(context.getResources().getColor(R.color.table_menu_inner_color));
        innerSprite.setPosition(innerRectXYWH.left, innerRectXYWH.top);

        menuLayer.add(outerSprite);
        menuLayer.add(innerSprite);

        float top = firstButtonRectXYWH.top;
        GfxRuntimeParams.BitmapableTextResult[] btnTextResults = new GfxRuntimeParams.BitmapableTextResult[items.length];
        float minTextSize = Float.MAX_VALUE;
        for(int i = 0; i < items.length; i++) {
            final PopUpMenuItem item = items[i];

            btnTextResults[i] = new GfxRuntimeParams.BitmapableTextResult();

            // Both labels are resolved here; with the one-id constructor they are the same string.
            item.label = context.getString(item.labelId);
            item.label2 = context.getString(item.labelId2);

            // The button is created with an empty label; its text is set only in the sizing loop
            // below.
            ButtonSprite buttonSprite = gfxParams.addScaledAndPositionedButtonSpriteWithLabel(context, R.raw.generic_confirm_button, "",
                    R.color.dialog_confirm_button_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), textureAtlas, btnTextResults[i]);
            buttonSprite.setPosition(firstButtonRectXYWH.left, top);
            buttonSprite.setSelectSound(buttonClickSound);
            buttonSprite.setOnClick(new Runnable() {
                @Override
                public void run() {
                    // onSelect runs before hide, so the item acts while the menu is still
                    // attached.
                    item.onSelect();
                    hide();
                }
            });

            menuLayer.add(buttonSprite);

            // Autofit is used only to measure. Each label is set and recalculated in turn, and the
            // smallest size over all buttons and both labels is kept. Example: sizes 24, 20, 22
            // and 21 leave minTextSize 20.
            btnTextResults[i].bitmapableText.setAutoFit(true);
            String[] labels = { item.label, item.label2 };
            for (String label : labels) {
                btnTextResults[i].bitmapableText.setText(label);
                btnTextResults[i].bitmapableText.recalc();
                float thisTextSize = btnTextResults[i].bitmapableText.getTextSize();
                if (thisTextSize < minTextSize) {
                    minTextSize = thisTextSize;
                }
            }

            // After the loop this text shows label2; configure sets it back to label when the menu
            // is shown.
            item.itemText = btnTextResults[i].bitmapableText;
            top += firstButtonRectXYWH.height();
        } // for()

        // Post-process autofit text
        for(int i = 0; i < btnTextResults.length; i++) {
            GfxRuntimeParams.BitmapableTextResult textResult = btnTextResults[i];
            textResult.bitmapableText.setAutoFit(false);
            textResult.bitmapableText.setTextSize(minTextSize);
        }

        // The panel is centered with integer division. Example: screen width 1080 and panel width
        // 420 give x = 330.
        Rect menuRect = outerSprite.getBounds();
        int x = (screenWidth - menuRect.width()) / 2;
        int y = (screenHeight - menuRect.height()) / 2;
        menuSprite = new Sprite(menuLayer);
        menuSprite.setName("menuSprite");
        menuSprite.setPosition(x,y);
        add(menuSprite);
    } // setupItems


    public Layer getParentLayer() {
        return parentLayer;
    }

    public Context getContext() {
        return context;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public void show(Layer parent) {
        // Removing before adding keeps the menu from being added to the parent twice when it is
        // shown again.
        parentLayer = parent;
        parent.remove(this);
        parent.add(this);

        for(int i = 0; i < items.length; i++) {
            items[i].configure();
        }

        // The panel starts at half scale and grows to full size around its center, with duration
        // 300 and elastic easing. The action removes itself from the parent when it finishes.
        menuSprite.setScale(0.5f, 0.5f, 0.5f, 0.5f);

        parent.add(
                new UpdatableActionBuilder(menuSprite)
                .play(dialogOpenSound).scale(0.5f, 0.5f, 1.0f, 1.0f, 0.5f, 0.5f, 300, Elastic.OUT)
                .removeSelf(parent).getAction());
    }

    public void hide() {
        // A null parentLayer means the menu is already hidden. Clearing it below makes later
        // calls, such as the ACTION_UP that follows a button click, do nothing.
        if(parentLayer != null) {
            parentLayer.add(new UpdatableActionBuilder(menuSprite).play(dialogCloseSound).scale(1.0f, 1.0f, 0, 0, 0.5f, 0.5f, 100, Linear.INSTANCE)
                    .removeItem(parentLayer, PopUpMenu.this).removeSelf(parentLayer).getAction());

            parentLayer = null;
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
        // Back closes the menu and is consumed; every other key goes to the base layer.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            hide();
            return true;
        }

        return super.onKeyEvent(keyCode, keyEvent);
    }


    /**
     * Describes one menu entry: setupItems resolves labelId and labelId2 into label and label2 and
     * assigns itemText. configure therefore needs setupItems to have run.
     */
    public static class PopUpMenuItem {
        int labelId;
        int labelId2;
        String label;
        String label2;
        BitmapableText itemText;

        PopUpMenuItem(int labelId) {
            this.labelId = labelId;
            this.labelId2 = labelId;
        }

        PopUpMenuItem(int labelId, int labelId2) {
            this.labelId = labelId;
            this.labelId2 = labelId2;
        }

        void configure() {
            itemText.setText(label);
        }

        /**
         * Empty here, so a click on a plain item only closes the menu; an override supplies the
         * entry's action.
         */
        void onSelect() {
        }
    }
}
