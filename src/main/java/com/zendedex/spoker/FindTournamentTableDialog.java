/*
 * A modal dialog that lets the player pick one sit-and-go tournament from a server join-parameters
 * response, using a slider thumb or plus and minus buttons. It then shows the buy-in and up to
 * three prize amounts for the pick. Every change of selection goes through setSelectedIdx. That
 * method clamps the index, moves the thumb, rewrites the texts and shows either the confirm button
 * or the get-chips button, based on the bankroll. setTournamentJoinParams and setBankroll must be
 * called before show, because show immediately selects index 0 from those values. Callers read the
 * chosen entry through getTournamentParams.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;

/**
 * Dialog for allowing the player to select a sit and go to join and then to join it.
 */
public class FindTournamentTableDialog extends BaseModalDialog {
    /**
     * Compared against the selected buy-in only inside setSelectedIdx, so a new bankroll changes
     * the visible button only at the next selection change.
     */
    private long bankroll;

    private TextRenderable buyInText;
    /**
     * One amount text per place slot, in first, second and third order, matching the layout keys
     * built in the constructor.
     */
    private TextRenderable[] prizeText;
    private PositionedRenderable thumb;
    private ButtonSprite getChipsButton;
    /**
     * Bounds of the thumb's left edge, taken from the slider bar's left and right. Index 0 maps to
     * thumbMinX and the last index to thumbMaxX.
     */
    private float thumbMinX;
    private float thumbMaxX;
    /**
     * Kept within 0 to count minus one by setSelectedIdx, as long as the response has at least one
     * entry.
     */
    private int selectedIdx;
    private PokerProtobuf.TournamentJoinParametersResponse joinParams;
    /**
     * True only from an ACTION_DOWN on the thumb until ACTION_UP, show or hide. Move events change
     * the selection only while it is set.
     */
    private boolean dragStarted;

    /**
     * Step sizes passed to incrementSelectedIdx by the plus and minus buttons.
     */
    private static int UP = 1;
    private static int DOWN = -1;

    public FindTournamentTableDialog(final Context context,
                                     GfxRuntimeParams gfxRuntimeParams,
                                     final TextureAtlas textureAtlas,
                                     int displayWidth,
                                     int displayHeight,
                                     Sound buttonPressSound,
                                     Sound showSound,
                                     Sound closeSound,
                                     final MainScene mainScene,
                                     final Analytics analytics) {
        super(context,
                gfxRuntimeParams,
                textureAtlas,
                displayWidth,
                displayHeight,
                R.raw.generic_dialog_background,
                R.string.find_sit_and_go_table_title,
                -1,
                -1,
                buttonPressSound,
                showSound,
                closeSound);

        // Items are added to dialogContainer in order, so later ones such as the thumb and buttons
        // are placed over the parameter area and slider bar.
        dialogContainer.add(gfxRuntimeParams.addScaledAndPositionedResource(R.raw.find_table_dialog_param_area, textureAtlas));
        Renderable sliderBarRenderable = gfxRuntimeParams.addScaledResourceAndReturnPosition(R.raw.slider_bar, textureAtlas, null);
        // The same rect positions the bar and fixes the thumb's travel range below.
        RectF sliderBarRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTourneyTableSliderBarBounds");
        dialogContainer.add(new PositionedRenderable(sliderBarRenderable, sliderBarRect.left, sliderBarRect.top));

        GfxRuntimeParams.BitmapableTextResult label = gfxRuntimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas,
                R.raw.generic_dialog_background, "findTourneyTableBuyInLabel", R.color.find_table_stakes_buy_in_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), R.string.find_table_buy_in);
        dialogContainer.add(label.positionedRenderable);

        // The buy-in amount text is built from this character set. Its font is then reused for the
        // prize amounts, so prize strings draw from the same characters.
        String buyInAmountChars = ChipUtils.AMOUNT_FONT_CHARS + "/-";
        GfxRuntimeParams.TextRenderableResult buyInAmountRenderable = gfxRuntimeParams.createPositionedTextRenderable(context, textureAtlas,
                R.raw.generic_dialog_background, "findTourneyTableBuyInAmount", R.color.find_table_stakes_buy_in_amount_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), null, buyInAmountChars);
        dialogContainer.add(buyInAmountRenderable.positionedRenderable);
        buyInText = buyInAmountRenderable.textRenderable;

        thumb = new PositionedRenderable(gfxRuntimeParams.addScaledResourceAndReturnPosition(R.raw.slider_thumb, textureAtlas, null));
        dialogContainer.add(thumb);
        thumbMinX = sliderBarRect.left;
        thumbMaxX = sliderBarRect.right;
        // Centres the thumb vertically on the bar. With a bar from y 200 to 240 and a 30-high
        // thumb, y = 220 - 15 = 205.
        thumb.setPosition(thumbMinX, (sliderBarRect.top + sliderBarRect.bottom) / 2f - thumb.getBounds().height() / 2);

        // Each key is suffixed with "Label" or "Amount" to look up two layout rects, for example
        // "findTourneyTableFirstPlaceAmount".
        String[] placePrizes = {"findTourneyTableFirstPlace", "findTourneyTableSecondPlace", "findTourneyTableThirdPlace"};
        int[] strings = {R.string.find_tournament_table_first_place_label,
                R.string.find_tournament_table_second_place_label,
                R.string.find_tournament_table_third_place_label};
        prizeText = new TextRenderable[placePrizes.length];
        for (int i = 0; i < placePrizes.length; i++) {
            label = gfxRuntimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas,
                    R.raw.generic_dialog_background, placePrizes[i] + "Label", R.color.find_table_labels_color,
                    TypefaceFactory.getInstance().getTextLabelTypeface(), strings[i]);
            label.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
            dialogContainer.add(label.positionedRenderable);
            // Prize amounts share the buy-in amount font
            GfxRuntimeParams.TextRenderableResult prizeAmountRenderable = gfxRuntimeParams.createPositionedTextRenderable(context, textureAtlas,
                    R.raw.generic_dialog_background, placePrizes[i] + "Amount", R.color.find_table_stakes_buy_in_amount_color,
                    TypefaceFactory.getInstance().getTextLabelTypeface(), buyInAmountRenderable.font, null);
            dialogContainer.add(prizeAmountRenderable.positionedRenderable);
            prizeText[i] = prizeAmountRenderable.textRenderable;
        }

        ButtonSprite plusButton = gfxRuntimeParams.addScaledAndPositionedButtonSprite(R.raw.plus_button, textureAtlas);
        plusButton.setSelectSound(buttonPressSound);
        plusButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                // Steps one index up. Past the last entry, setSelectedIdx clamps it back, so the
                // selection stays put.
                incrementSelectedIdx(UP);
            }
        });
        RectF plusRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTourneyTablePlusButton");
        plusButton.setPosition(plusRect.left, plusRect.top);
        dialogContainer.add(plusButton);

        ButtonSprite minusButton = gfxRuntimeParams.addScaledAndPositionedButtonSprite(R.raw.minus_button, textureAtlas);
        minusButton.setSelectSound(buttonPressSound);
        minusButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                // Steps one index down, with 0 as the floor.
                incrementSelectedIdx(DOWN);
            }
        });
        RectF minusRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTourneyTableMinusButton");
        minusButton.setPosition(minusRect.left, minusRect.top);
        dialogContainer.add(minusButton);

        ButtonSprite confirmButton = gfxRuntimeParams.addScaledAndPositionedButtonSpriteWithLabel(context,
                R.raw.generic_confirm_button, context.getString(R.string.find_table_confirm),
                R.color.dialog_confirm_button_label_color,  TypefaceFactory.getInstance().getTextLabelTypeface(), textureAtlas);
        RectF buttonRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTourneyTableConfirmButton");
        confirmButton.setPosition(buttonRect.left, buttonRect.top);
        confirmButton.setSelectSound(buttonPressSound);
        // Hands the button to the base dialog. show and setSelectedIdx later reach it through
        // getConfirmButton to toggle its visibility.
        setConfirmButton(confirmButton);
        dialogContainer.add(confirmButton);

        getChipsButton = gfxRuntimeParams.addScaledAndPositionedButtonSpriteWithLabel(context,
                R.raw.generic_cancel_button, context.getString(R.string.find_table_get_chips), R.color.dialog_cancel_button_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), textureAtlas);
        // Placed on the same rect as the confirm button, so exactly one of the two is made visible
        // at a time.
        getChipsButton.setPosition(buttonRect.left, buttonRect.top);
        getChipsButton.setSelectSound(buttonPressSound);
        getChipsButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                // Logs the choice, hides this dialog and only then opens the get-chips dialog.
                analytics.sendEvent("UI", "findTournamentTableGetChips", null, null);
                hide();
                mainScene.showGetChipsDialog();
            }
        });
        // Stays hidden until a selection with a buy-in above the bankroll swaps it in.
        getChipsButton.setVisible(false);

        dialogContainer.add(getChipsButton);
    }

    public void setTournamentJoinParams(PokerProtobuf.TournamentJoinParametersResponse tournamentJoinParams) {
        // Must be set before show, since show reads entry 0 from it right away.
        joinParams = tournamentJoinParams;
    }

    public void setBankroll(long bankroll) {
        this.bankroll = bankroll;
    }

    @Override
    public void show(Layer layer) {
        super.show(layer);
        // Resets to the confirm button first, and setSelectedIdx may swap it for get-chips if the
        // first buy-in is unaffordable.
        getConfirmButton().setVisible(true);
        getChipsButton.setVisible(false);
        // Each opening starts at the first tournament, whatever was selected last time.
        setSelectedIdx(0);
        dragStarted = false;
    }

    @Override
    public void hide(Layer layer) {
        super.hide(layer);
        // Clears a drag cut short by hiding, so a later move event does not keep sliding the
        // thumb.
        dragStarted = false;
    }

    private void incrementSelectedIdx(int increment) {
        setSelectedIdx(selectedIdx + increment);
    }

    private void setSelectedIdx(int idx) {
        // Requires at least one entry, because index 0 is read even after clamping.
        int numTournaments = joinParams.getTournamentParamsCount();
        int maxIdx = numTournaments - 1;
        // Clamps from above, then below. With 4 tournaments, 5 becomes 3 and -1 becomes 0.
        idx = Math.min(idx, maxIdx);
        idx = Math.max(idx, 0);
        selectedIdx = idx;
        // Spreads the indexes evenly along the travel. With min 100, max 500, 4 tournaments and
        // index 2: 2 / 3 × 400 ≈ 266.7, plus 100 gives 366.7. A single entry skips the division by
        // zero that maxIdx 0 would cause.
        float idxPos = numTournaments == 1 ? 0 : (((float) idx / (float) maxIdx) * (thumbMaxX - thumbMinX));
        idxPos += thumbMinX;
        thumb.setPosition(idxPos, thumb.getY());
        PokerProtobuf.TournamentParameters tournamentParams = joinParams.getTournamentParams(idx);
        buyInText.setText(ChipUtils.formatChips(tournamentParams.getBuyIn()));
        // Writes as many prizes as the response carries into the three prize slots created in the
        // constructor and blanks the slots it does not fill.
        for (int i = 0; i < prizeText.length; i++) {
            prizeText[i].setText(i < tournamentParams.getPrizeAmountsCount()
                    ? ChipUtils.formatChips(tournamentParams.getPrizeAmounts(i)) : "");
        }
        // A buy-in exactly equal to the bankroll counts as affordable.
        boolean canAfford = tournamentParams.getBuyIn() <= bankroll;
        getConfirmButton().setVisible(canAfford);
        getChipsButton.setVisible(!canAfford);
    }

    public PokerProtobuf.TournamentParameters getTournamentParams() {
        // Returns the entry last chosen through setSelectedIdx, which is reset to index 0 at each
        // show.
        return joinParams.getTournamentParams(selectedIdx);
    }

    @Override
    public boolean onMotion(MotionEvent ev) {
        // Converts screen coordinates into the dialog's own space, where the thumb bounds are
        // kept.
        float x = ev.getX() - dialogSprite.getX();
        float y = ev.getY() - dialogSprite.getY();

        // A drag starts only when the press lands on the thumb. The press is consumed and the base
        // class never sees it.
        if (thumb.getBounds().contains((int) x, (int) y) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            dragStarted = true;
            return true;
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Ends any drag but still falls through, so the base dialog also receives the
                    // release.
                    dragStarted = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dragStarted) {
                        // Map the drag position along the slider bar to a tournament index
                        int numTournaments = joinParams.getTournamentParamsCount();
                        // Measures the finger from where the thumb centre sits at the first index,
                        // scales by the tournament count minus one and adds 0.5 to round. With a
                        // bar from 100 to 500, a 20-wide thumb, 4 tournaments and x = 310:
                        // (310 - 110) / 400 * 3 + 0.5 = 2.0, giving index 2. Out-of-range results
                        // are clamped by setSelectedIdx.
                        int newIdx = (int) (((x - (thumbMinX + thumb.getBounds().width() / 2)) / (thumbMaxX - thumbMinX)) * (numTournaments - 1) + 0.5f);
                        setSelectedIdx(newIdx);
                        // Moves used for dragging are consumed and not passed to the base dialog.
                        return true;
                    }
                    break;

                default:
                    break;
            }
        }

        // Events not handled above, including presses off the thumb, go to the base dialog's
        // handling.
        return super.onMotion(ev);
    }
}
