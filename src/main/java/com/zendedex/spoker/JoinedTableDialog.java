/*
 * Builds a modal dialog that reports the stakes, buy-in range, speed and seat count of a table the
 * player has just joined. The constructor lays out one fixed text line and four label/value text
 * pairs at named spots in the background layout. It also caches localized speed names indexed by
 * enum ordinal. show first displays the base dialog, then fills the four value texts from the join
 * response. hide closes the dialog against whichever parent layer it is attached to.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;

/**
 * Dialog that is shown after joining a table.
 */
public class JoinedTableDialog extends BaseModalDialog
{
    /**
     * Order must match the value slots written in show: 0 stakes, 1 buy-in, 2 speed, 3 players;
     * the constructor reads one label per value slot.
     */
    private static final int[] labelStringIds = new int[] {
        R.string.find_table_stakes,
        R.string.find_table_buy_in,
        R.string.find_table_speed,
        R.string.find_table_players,
    };

    /**
     * Slot i pairs with labelStringIds[i]; each text starts empty and gets its content only in
     * show.
     */
    private BitmapableText[] values = new BitmapableText[4];
    /**
     * Sized by the enum's constant count so any TableSpeed ordinal indexes inside the array; the
     * constructor fills the NORMAL and FAST entries.
     */
    private String[] speedStrings = new String[PokerProtobuf.TableSpeed.values().length];

    private BitmapableText line1Text;

    public JoinedTableDialog(Context context, GfxRuntimeParams gfxRuntimeParams,
                             TextureAtlas menuAtlas,
                             int screenWidth, int screenHeight,
                             Sound showSound, Sound hideSound,
                             Sound buttonClickSound)
    {
        super(context, gfxRuntimeParams, menuAtlas, screenWidth, screenHeight, R.raw.generic_dialog_background, R.string.joined_table_title, R.raw.generic_confirm_button, R.string.dialog_ok_button_label, showSound, hideSound, buttonClickSound);

        GfxRuntimeParams.BitmapableTextResult bitmapableTextResult = gfxRuntimeParams.createPositionedBitmapableTextRenderable(context, menuAtlas, R.raw.generic_dialog_background, "joinedTableDialogLine1", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), context.getString(R.string.joined_table_normal_line1));
        line1Text = bitmapableTextResult.bitmapableText;
        dialogContainer.add(bitmapableTextResult.positionedRenderable);

        for (int i = 0; i < values.length; ++i)
        {
            // Layout keys are 1-based, so slot 0 uses "joinedTableDialogLabel1" and
            // "joinedTableDialogValue1".
            bitmapableTextResult = gfxRuntimeParams.createPositionedBitmapableTextRenderable(context, menuAtlas, R.raw.generic_dialog_background, "joinedTableDialogLabel" + (i+1), R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), context.getString(labelStringIds[i]));
            dialogContainer.add(bitmapableTextResult.positionedRenderable);

            bitmapableTextResult = gfxRuntimeParams.createPositionedBitmapableTextRenderable(context, menuAtlas, R.raw.generic_dialog_background, "joinedTableDialogValue" + (i+1), R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
            values[i] = bitmapableTextResult.bitmapableText;
            dialogContainer.add(bitmapableTextResult.positionedRenderable);
        }

        speedStrings[PokerProtobuf.TableSpeed.NORMAL.ordinal()] = context.getString(R.string.find_table_speed_normal);
        speedStrings[PokerProtobuf.TableSpeed.FAST.ordinal()] = context.getString(R.string.find_table_speed_fast);

        // Dialog buttons
        PointF pos = gfxRuntimeParams.getScaledPosition(R.raw.generic_dialog_background, "confirmDialogSingleButtonX", "confirmDialogSingleButtonY");
        // Moves the confirm button to the single-button position from the layout.
        getConfirmButton().setPosition(pos.x, pos.y); // Only show one button
    }

    public void show(Layer parentLayer, PokerProtobuf.JoinResponse joinResponse)
    {
        // The base dialog is shown before the value texts are filled.
        super.show(parentLayer);
        PokerProtobuf.BlindsAndBuyInRange blindsAndBuyInRange = joinResponse.getBlindsAndBuyInRange();

        // Blinds read as "small/big" and the buy-in as "min - max", each amount formatted by
        // ChipUtils.
        values[0].setText(ChipUtils.formatChips(blindsAndBuyInRange.getSmallBlind()) + "/" + ChipUtils.formatChips(blindsAndBuyInRange.getBigBlind()));
        values[1].setText(ChipUtils.formatChips(blindsAndBuyInRange.getMinBuyIn()) + " - " + ChipUtils.formatChips(blindsAndBuyInRange.getMaxBuyIn()));
        // Looks up the localized name cached in the constructor by the speed's ordinal.
        values[2].setText(speedStrings[joinResponse.getTableSpeed().ordinal()]);
        values[3].setText(String.valueOf(joinResponse.getMaxPlayers()));
    }

    @Override
    public void hide()
    {
        // With no parent layer nothing is hidden, so calling hide on a dialog that has no parent
        // does nothing.
        Layer parentLayer = getParentLayer();
        if (parentLayer != null)
        {
            hide(parentLayer);
        }
    }
}
