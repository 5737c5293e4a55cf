/*
 * Builds and runs a modal dialog for choosing table parameters: a stakes slider with plus and
 * minus buttons, a speed toggle, a player-count cycler and a match-up checkbox. The constructor
 * lays out every sprite in dialogContainer and wires each button's click handler to a setter that
 * updates both a field and its on-screen text or sprite. show restores the choices from
 * PokerSettings and hide saves them back, so setJoinParams must be called before show.
 * setSelectedIdx is the single place that clamps the slider index, moves the thumb, refreshes the
 * stakes and buy-in text and decides whether Confirm or Get Chips is visible, based on the
 * bankroll.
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
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * The stakes slider is driven by touch in onMotion and by the plus and minus buttons, and both
 * paths go through setSelectedIdx.
 */
public class FindTableDialog extends BaseModalDialog
{
    /**
     * Slider thumb, positioned in dialog coordinates; onMotion hit-tests against its bounds and
     * setSelectedIdx moves it horizontally.
     */
    private PositionedRenderable thumb;
    /**
     * Leftmost and rightmost thumb x positions; an index is mapped linearly between them.
     */
    private float thumbMinX;
    private float thumbMaxX;
    /**
     * Index into joinParams' blinds and buy-in ranges, always kept within 0 and the last range
     * index by setSelectedIdx.
     */
    private int selectedIdx;
    private TextRenderable stakeText;
    private TextRenderable buyInText;
    /**
     * Occupies the same position as the confirm button, and exactly one of the two is shown after
     * setSelectedIdx runs.
     */
    private ButtonSprite getChipsButton;
    /**
     * Set only by an ACTION_DOWN on the thumb, and cleared on ACTION_UP, show and hide;
     * ACTION_MOVE events reposition the slider only while it is true.
     */
    private boolean dragStarted;
    /**
     * Source of the selectable stake ranges and player counts; it must be set before show,
     * setSelectedIdx or any player-count click.
     */
    private PokerProtobuf.JoinParametersResponse joinParams;
    private PokerProtobuf.TableSpeed speed;
    private boolean matchUp;
    private int maxPlayers;
    /**
     * Display text for each table speed, indexed by enum ordinal; the constructor fills only the
     * NORMAL and FAST entries.
     */
    private String[] speedStrings = new String[PokerProtobuf.TableSpeed.values().length];
    private BitmapableText speedText;
    private BitmapableText maxPlayersText;
    private ButtonSprite matchUpButtonUnchecked;
    private ButtonSprite matchUpButtonChecked;
    /**
     * Starts at the largest long, so every range's minimum buy-in is affordable until setBankroll
     * is called.
     */
    private long bankroll = Long.MAX_VALUE;
    /**
     * Kept as a field so showCreatePrivateTableDialog can hide it along with the checkbox.
     */
    private Sprite matchUpLabel;

    public FindTableDialog(Context context, GfxRuntimeParams runtimeParams, TextureAtlas textureAtlas,
                           int screenWidth, int screenHeight, Sound selectSound, Sound soundShow, Sound soundHide,
                           final MainScene mainScene, final Analytics analytics)
    {
        // The two -1 arguments are passed through to the base dialog unchanged; the title can
        // later be swapped by setTitle.
        super(context, runtimeParams, textureAtlas, screenWidth, screenHeight, R.raw.generic_dialog_background,
                R.string.find_table_title, -1, -1,
                selectSound, soundShow, soundHide);

        dialogContainer.add(runtimeParams.addScaledAndPositionedResource(R.raw.find_table_dialog_param_area,
                                                                         textureAtlas));

        // The bar is placed at the top-left corner of the findTableSliderBarBounds rectangle,
        // whose left and right edges also set the thumb's travel.
        Renderable bar = runtimeParams.addScaledResourceAndReturnPosition(R.raw.slider_bar, textureAtlas, null);
        // The bar goes in before the thumb so the thumb is drawn on top of it.
        RectF sliderBounds = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTableSliderBarBounds");
        dialogContainer.add(new PositionedRenderable(bar,
                                                     sliderBounds.left,
                                                     sliderBounds.top));

        PositionedRenderable label = runtimeParams.createPositionedBitmapableTextRenderable(context,
                                                                                           textureAtlas,
                                                                                           R.raw.generic_dialog_background,
                                                                                           "findTableStakes",
                                                                                           R.color.find_table_stakes_buy_in_label_color,
                                                                                           TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                                           R.string.find_table_stakes).positionedRenderable;
        dialogContainer.add(label);

        label = runtimeParams.createPositionedBitmapableTextRenderable(context,
                                                                       textureAtlas,
                                                                       R.raw.generic_dialog_background,
                                                                       "findTableBuyIn",
                                                                       R.color.find_table_stakes_buy_in_label_color,
                                                                       TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                       R.string.find_table_buy_in).positionedRenderable;
        dialogContainer.add(label);

        // The stakes amount is built from every character it may show; the buy-in amount
        // below reuses the resulting font.
        String amountFontChars = ChipUtils.AMOUNT_FONT_CHARS + "/-";

        // Passing null for the font makes this call build one from amountFontChars; the slash and
        // dash are appended because the stakes text uses "/" and the buy-in text uses " - ".
        GfxRuntimeParams.TextRenderableResult labelAndText =
        runtimeParams.createPositionedTextRenderable(context,
                                                     textureAtlas,
                                                     R.raw.generic_dialog_background,
                                                     "findTableStakesAmount",
                                                     R.color.find_table_stakes_buy_in_amount_color,
                                                     TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                     null,
                                                     amountFontChars);
        dialogContainer.add(labelAndText.positionedRenderable);
        stakeText = labelAndText.textRenderable;

        // Reuses the font returned by the previous call, so no character set is passed here.
        labelAndText =
        runtimeParams.createPositionedTextRenderable(context,
                                                     textureAtlas,
                                                     R.raw.generic_dialog_background,
                                                     "findTableBuyInAmount",
                                                     R.color.find_table_stakes_buy_in_amount_color,
                                                     TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                     labelAndText.font,
                                                     null);
        dialogContainer.add(labelAndText.positionedRenderable);
        buyInText = labelAndText.textRenderable;

        thumb = new PositionedRenderable(
            runtimeParams.addScaledResourceAndReturnPosition(R.raw.slider_thumb,
                                                             textureAtlas,
                                                             null));
        dialogContainer.add(thumb);

        // Position the thumb at the left and remember its extrema.
        thumbMinX = sliderBounds.left;
        thumbMaxX = sliderBounds.right;

        // Centres the thumb vertically on the bar; for example, bar top 100, bottom 140 and thumb
        // height 30 give y = 120 - 15 = 105.
        thumb.setPosition(thumbMinX,
                          (sliderBounds.top + sliderBounds.bottom) / 2f - thumb.getBounds().height() / 2);

        GfxRuntimeParams.BitmapableTextResult textResult = runtimeParams.createPositionedBitmapableTextRenderable(context,
                                                                                                                  textureAtlas,
                                                                                                                  R.raw.generic_dialog_background,
                                                                                                                  "findTableSpeedLabel",
                                                                                                                  R.color.find_table_labels_color,
                                                                                                                  TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                                                                  R.string.find_table_speed);
        textResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogContainer.add(textResult.positionedRenderable);

        textResult = runtimeParams.createPositionedBitmapableTextRenderable(context,
                                                                            textureAtlas,
                                                                            R.raw.generic_dialog_background,
                                                                            "findTablePlayersLabel",
                                                                            R.color.find_table_labels_color,
                                                                            TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                            R.string.find_table_players);
        textResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogContainer.add(textResult.positionedRenderable);

        textResult = runtimeParams.createPositionedBitmapableTextRenderable(context,
                                                                            textureAtlas,
                                                                            R.raw.generic_dialog_background,
                                                                            "findTableMatchUpLabel",
                                                                            R.color.find_table_labels_color,
                                                                            TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                            R.string.find_table_match_up);
        // The label is turned into a sprite so its visibility can be toggled later.
        matchUpLabel = textResult.positionedRenderable.toSprite();
        dialogContainer.add(matchUpLabel);
        textResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);

        ButtonSprite speedButton = runtimeParams.addScaledAndPositionedButtonSprite(R.raw.find_table_speed_button,
                                                                                    textureAtlas);
        speedButton.setSelectSound(selectSound);
        dialogContainer.add(speedButton);

        textResult = runtimeParams.createPositionedBitmapableTextRenderable(context,
                                                                            textureAtlas,
                                                                            R.raw.find_table_speed_button,
                                                                            "label",
                                                                            R.color.find_table_button_label_color,
                                                                            TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                            R.string.find_table_speed_normal);
        speedText = textResult.bitmapableText;

        // Wraps the button image and its label in one composite, so the label moves and draws with
        // the button.
        speedButton.setRenderable(new CompositeRenderable()
                                      .add(speedButton.getRenderable())
                                      .add(textResult.positionedRenderable));

        speedStrings[PokerProtobuf.TableSpeed.NORMAL.ordinal()] = context.getString(R.string.find_table_speed_normal);
        speedStrings[PokerProtobuf.TableSpeed.FAST.ordinal()] = context.getString(R.string.find_table_speed_fast);

        // Toggles speed between NORMAL and FAST; any value other than NORMAL switches to NORMAL.
        speedButton.setOnClick(new Runnable() {
            @Override
            public void run()
            {
                PokerProtobuf.TableSpeed newSpeed;
                if (speed == PokerProtobuf.TableSpeed.NORMAL)
                    newSpeed = PokerProtobuf.TableSpeed.FAST;
                else
                    newSpeed = PokerProtobuf.TableSpeed.NORMAL;

                setTableSpeed(newSpeed);
            }
        });

        ButtonSprite numPlayersButton = runtimeParams.addScaledAndPositionedButtonSprite(R.raw.find_table_num_players_button,
                                                                                         textureAtlas);
        numPlayersButton.setSelectSound(selectSound);
        dialogContainer.add(numPlayersButton);

        // The initial text is replaced by setMaxPlayers when show runs.
        textResult = runtimeParams.createPositionedBitmapableTextRenderable(context,
                                                                            textureAtlas,
                                                                            R.raw.find_table_num_players_button,
                                                                            "label",
                                                                            R.color.find_table_button_label_color,
                                                                            TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                            String.valueOf(9));
        maxPlayersText = textResult.bitmapableText;

        numPlayersButton.setRenderable(new CompositeRenderable()
                                           .add(numPlayersButton.getRenderable())
                                           .add(textResult.positionedRenderable));

        // Steps to the next player count in joinParams, wrapping to the first; for example, with
        // counts [2, 6, 9] and maxPlayers 9, i becomes 3, equals the size and resets to 0,
        // selecting 2. If maxPlayers is not in the list, the loop ends without changing anything.
        numPlayersButton.setOnClick(new Runnable() {
            @Override
            public void run()
            {
                // Find the matching tableSize idx and increment it.
                int size = joinParams.getMaxPlayersCount();
                int i = 0;
                for (; i < size; ++i)
                {
                    if (joinParams.getMaxPlayers(i) == maxPlayers)
                    {
                        ++i;
                        if (i == size)
                            i = 0;
                        setMaxPlayers(joinParams.getMaxPlayers(i));
                        break;
                    }
                }
            }
        });

        // Both checkbox sprites share this position and only one is visible at a time, so they act
        // as one toggling control.
        RectF buttonBounds = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTableMatchUpButton");

        matchUpButtonUnchecked = runtimeParams.addScaledAndPositionedButtonSprite(R.raw.checkbox_button_unchecked, textureAtlas);
        matchUpButtonUnchecked.setPosition(buttonBounds.left, buttonBounds.top);
        matchUpButtonUnchecked.setSelectSound(selectSound);
        dialogContainer.add(matchUpButtonUnchecked);

        matchUpButtonChecked = runtimeParams.addScaledAndPositionedButtonSprite(R.raw.checkbox_button_checked, textureAtlas);
        matchUpButtonChecked.setPosition(buttonBounds.left, buttonBounds.top);
        matchUpButtonChecked.setSelectSound(selectSound);
        dialogContainer.add(matchUpButtonChecked);

        matchUpButtonUnchecked.setOnClick(new Runnable() {
            @Override
            public void run()
            {
                setMatchUp(!matchUp);
            }
        });

        // Both sprites run the same handler, which flips matchUp and swaps which sprite is
        // visible.
        matchUpButtonChecked.setOnClick(matchUpButtonUnchecked.getOnClick());

        ButtonSprite button = runtimeParams.addScaledAndPositionedButtonSprite(R.raw.plus_button, textureAtlas);
        button.setSelectSound(selectSound);
        button.setOnClick(new Runnable()
        {
            @Override
            public void run()
            {
                // UP adds 1 to the index; setSelectedIdx clamps it at the last range.
                incrementSelectedIdx(UP);
            }
        });

        buttonBounds = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTablePlusButton");
        button.setPosition(buttonBounds.left, buttonBounds.top);
        dialogContainer.add(button);

        button = runtimeParams.addScaledAndPositionedButtonSprite(R.raw.minus_button, textureAtlas);
        button.setSelectSound(selectSound);
        button.setOnClick(new Runnable()
        {
            @Override
            public void run()
            {
                // DOWN subtracts 1; setSelectedIdx clamps it at 0.
                incrementSelectedIdx(DOWN);
            }
        });

        buttonBounds = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTableMinusButton");
        button.setPosition(buttonBounds.left, buttonBounds.top);
        dialogContainer.add(button);

        button = runtimeParams.addScaledAndPositionedButtonSpriteWithLabel(context,
                                                                           R.raw.generic_confirm_button, context.getString(R.string.find_table_confirm),
                                                                           R.color.dialog_confirm_button_label_color,
                                                                           TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                           textureAtlas);
        buttonBounds = runtimeParams.getContainerRectXYWHParam(R.raw.generic_dialog_background, "findTableConfirmButton");
        button.setPosition(buttonBounds.left, buttonBounds.top);
        button.setSelectSound(selectSound);
        // Registers the button with the base dialog, which is where its click behaviour is
        // defined; show and setSelectedIdx reach it through getConfirmButton.
        setConfirmButton(button);
        dialogContainer.add(button);

        button = runtimeParams.addScaledAndPositionedButtonSpriteWithLabel(context,
                                                                           R.raw.generic_cancel_button, context.getString(R.string.find_table_get_chips),
                                                                           R.color.dialog_cancel_button_label_color,
                                                                           TypefaceFactory.getInstance().getTextLabelTypeface(),
                                                                           textureAtlas);
        // buttonBounds still holds the confirm button's rectangle, so Get Chips sits exactly on
        // top of Confirm.
        button.setPosition(buttonBounds.left, buttonBounds.top);
        button.setSelectSound(selectSound);
        button.setOnClick(new Runnable() {
            @Override
            public void run()
            {
                analytics.sendEvent("UI", "findTableGetChips", null, null);

                // Calls the no-argument hide, then opens the chip purchase dialog.
                hide();
                mainScene.showGetChipsDialog();
            }
        });
        getChipsButton = button;
        // Starts hidden; setSelectedIdx shows it only when the selected range's minimum buy-in
        // exceeds the bankroll.
        getChipsButton.setVisible(false);
        dialogContainer.add(getChipsButton);
    }

    public void setJoinParams(PokerProtobuf.JoinParametersResponse joinParams)
    {
        this.joinParams = joinParams;
    }

    /**
     * Does not re-evaluate the current range; the new bankroll takes effect at the next
     * setSelectedIdx call.
     */
    public void setBankroll(long _bankroll)
    {
        bankroll = _bankroll;
    }

    /**
     * Step values passed to incrementSelectedIdx by the plus and minus buttons.
     */
    private static int UP = 1;
    private static int DOWN = -1;

    @Override
    public void show(Layer layer)
    {
        super.show(layer);
        // These defaults are overridden by setSelectedIdx on the next line, which picks one of the
        // two buttons from the bankroll.
        getConfirmButton().setVisible(true);
        getChipsButton.setVisible(false);
        PokerSettings settings = PokerApp.getSettings();
        // A saved index beyond the current ranges is clamped rather than rejected.
        setSelectedIdx(settings.getFindTableBuyInRangeIdx());
        setTableSpeed(settings.getFindTableTableSpeed());
        setMaxPlayers(settings.getFindTableMaxPlayers());
        setMatchUp(settings.isFindTableMatchUp());
        // Restores the label that showCreatePrivateTableDialog may have hidden during an earlier
        // showing.
        matchUpLabel.setVisible(true);
        setTitle(R.string.find_table_title);
        dragStarted = false;
    }

    /**
     * Reuses the whole find-table flow, then changes the title and hides the match-up controls.
     * Calling show first matters because show makes the label visible and setMatchUp shows one
     * checkbox.
     */
    public void showCreatePrivateTableDialog(Layer layer)
    {
        show(layer);
        setTitle(R.string.create_private_table_title);
        matchUpButtonChecked.setVisible(false);
        matchUpButtonUnchecked.setVisible(false);
        matchUpLabel.setVisible(false);
    }

    /**
     * Settings are written before the base hide runs, so the next show restores the same choices,
     * including a match-up value that stayed hidden in the private-table variant.
     */
    @Override
    public void hide(Layer layer)
    {
        PokerSettings settings = PokerApp.getSettings();
        settings.setFindTableBuyInRangeIdx(selectedIdx);
        settings.setFindTableMaxPlayers(getMaxPlayers());
        settings.setFindTableTableSpeed(getTableSpeed());
        settings.setFindTableMatchUp(isMatchUp());
        super.hide(layer);
        dragStarted = false;
    }

    private void incrementSelectedIdx(int direction)
    {
        setSelectedIdx(selectedIdx + direction);
    }

    /**
     * For example, with thumbMinX 50, thumbMaxX 250 and 5 ranges (maxIdx 4), idx 7 clamps to 4 and
     * puts the thumb at 250, while idx 2 gives 50 + 0.5 * 200 = 150.
     */
    private void setSelectedIdx(int idx)
    {
        int maxIdx = joinParams.getBlindsAndBuyInRangesCount() - 1;
        int adjustedIdx = Math.min(idx, maxIdx);
        // Applied after the min so that negative input, from the minus button or a drag left of
        // the bar, ends at 0.
        adjustedIdx = Math.max(adjustedIdx, 0);
        selectedIdx = adjustedIdx;
        float distance = thumbMaxX - thumbMinX;
        // With a single range, maxIdx is 0 and the thumb stays at the left instead of dividing by
        // zero; the y position is kept.
        thumb.setPosition(thumbMinX + (maxIdx > 0 ? adjustedIdx / (float)maxIdx : 0f) * distance, thumb.getY());
        PokerProtobuf.BlindsAndBuyInRange range = joinParams.getBlindsAndBuyInRanges(selectedIdx);
        stakeText.setText(ChipUtils.formatChips(range.getSmallBlind()) +
                          "/" + ChipUtils.formatChips(range.getBigBlind()));
        buyInText.setText(ChipUtils.formatChips(range.getMinBuyIn()) +
                          " - " + ChipUtils.formatChips(range.getMaxBuyIn()));
        // Only the minimum buy-in is compared with the bankroll; equal amounts count as
        // affordable.
        boolean canGetIn = range.getMinBuyIn() <= bankroll;
        getConfirmButton().setVisible(canGetIn);
        getChipsButton.setVisible(!canGetIn);
    }

    /**
     * Returns the range under the current index, so it reflects the last slider or button change.
     */
    public PokerProtobuf.BlindsAndBuyInRange getBlindsAndBuyInRange()
    {
        return joinParams.getBlindsAndBuyInRanges(selectedIdx);
    }

    public PokerProtobuf.TableSpeed getTableSpeed()
    {
        return speed;
    }

    public void setTableSpeed(PokerProtobuf.TableSpeed speed)
    {
        this.speed = speed;
        // Looks up the display string by ordinal in speedStrings.
        speedText.setText(speedStrings[speed.ordinal()]);
    }

    public int getMaxPlayers()
    {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers)
    {
        this.maxPlayers = maxPlayers;
        maxPlayersText.setText(String.valueOf(maxPlayers));
    }

    public boolean isMatchUp()
    {
        return matchUp;
    }

    /**
     * Shows the checked sprite for true and the unchecked one for false, keeping exactly one
     * visible.
     */
    public void setMatchUp(boolean matchUp)
    {
        this.matchUp = matchUp;
        matchUpButtonChecked.setVisible(matchUp);
        matchUpButtonUnchecked.setVisible(!matchUp);
    }

    /**
     * Handles slider dragging itself and passes any other event to the base dialog.
     */
    @Override
    public boolean onMotion(MotionEvent event)
    {
        // Converts screen coordinates to the dialog's own coordinate space, which is the space the
        // thumb bounds are compared in.
        float x = event.getX() - dialogSprite.getX();
        float y = event.getY() - dialogSprite.getY();
        // A press on the thumb starts a drag and consumes the event; a press elsewhere falls
        // through to the base handler.
        if (thumb.getBounds().contains((int)x, (int)y))
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                dragStarted = true;
                return true;
            }
        }
        switch (event.getAction())
        {
            case (MotionEvent.ACTION_UP):
                // Ending the touch stops the drag, but the event still reaches the base handler,
                // so buttons can receive their release.
                dragStarted = false;
                break;
            case (MotionEvent.ACTION_MOVE):
                // While dragging, the position is read even when the finger has left the thumb, so
                // the slider follows the whole gesture.
                if (dragStarted)
                {
                    float distTraversed = thumbMaxX - thumbMinX;
                    // Measures from the thumb's centre at its leftmost position, so a finger on
                    // the centre of a thumb resting at thumbMinX maps to 0.
                    float thumbCurPos = x - (thumbMinX + thumb.getBounds().width() / 2);
                    int range = joinParams.getBlindsAndBuyInRangesCount() - 1;
                    // Rounds to the nearest index by adding 0.5 before truncating. For example,
                    // with a distance of 200, 5 ranges (maximum index 4) and thumbCurPos 100,
                    // 100 / 200 * 4 + 0.5 = 2.5, so the index is 2. Out-of-range results,
                    // including negative ones, are clamped by setSelectedIdx.
                    int newIdx = (int)(thumbCurPos / distTraversed * range + 0.5f);
                    setSelectedIdx(newIdx);
                    return true;
                }
                break;
        }
        // Moves that are not part of a drag, and all other actions, go to the base dialog.
        return super.onMotion(event);
    }
}
