/*
 * One dialog reused for three kinds of chip award: a lottery grant (with a bankruptcy-protection
 * variant), a level-up reward and a claimed in-app purchase. The constructor builds five empty
 * text renderables, each placed by a named key on the background resource, and reads every mode's
 * strings once. Each show overload shows the base dialog, then fills all five slots with that
 * mode's wording and a fully formatted chip amount.
 */
package com.zendedex.spoker;

import android.content.Context;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;

public class ChipAwardDialog extends BaseModalDialog {
    /**
     * Five text slots shared by every mode; each show overload writes all five, so nothing from an
     * earlier mode stays on screen.
     */
    private BitmapableText congratsText;
    private BitmapableText youWonText;
    private BitmapableText chipsTodayText;
    private BitmapableText comeBackText;
    private BitmapableText amountText;

    /**
     * Kept alongside amountText so getAmountRenderable can hand callers the positioned wrapper
     * rather than only its text.
     */
    private PositionedRenderable amountRenderable;

    /**
     * Each mode's strings are read from resources once in the constructor, so show only picks and
     * formats them; names ending in Fmt are format patterns filled in by show.
     */
    private String purchaseTitle;
    private String purchaseTitle1;
    private String purchaseTitle2;
    private String lotteryCongratsString;
    private String lotteryYouWonString;
    private String lotteryChipsTodayString;
    private String lotteryComeBackFmt;
    private String levelUpCongratsString;
    private String levelUpYouWonFmt;
    private String levelUpChipsString;
    private String levelUpComeBackString;
    private String bankruptcyProtectionTitleString;
    private String bankruptcyProtectionLine1String;
    private String bankruptcyProtectionLine2String;
    private String bankruptcyProtectionFooterFmt;

    public ChipAwardDialog(Context context, GfxRuntimeParams runtimeParams, TextureAtlas textureAtlas, int screenWidth,
                           int screenHeight, Sound selectSound, Sound showSound, Sound hideSound) {
        super(context, runtimeParams, textureAtlas, screenWidth, screenHeight,
            R.raw.lottery_grant_dialog_background, selectSound, showSound, hideSound);

        // Each text starts empty; its positioned wrapper goes into dialogContainer so it draws
        // with the dialog, while the BitmapableText is kept for later setText calls.
        GfxRuntimeParams.BitmapableTextResult bitmapableTextResult = runtimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas,
                R.raw.lottery_grant_dialog_background, "congratsText", R.color.lottery_grant_text_color,
                TypefaceFactory.getInstance().getTextTypeface(), "");
        congratsText = bitmapableTextResult.bitmapableText;
        dialogContainer.add(bitmapableTextResult.positionedRenderable);
        lotteryCongratsString = context.getString(R.string.lottery_grant_congrats);
        levelUpCongratsString = context.getString(R.string.level_up_congrats);

        bitmapableTextResult = runtimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas,
                R.raw.lottery_grant_dialog_background, "youWonText", R.color.lottery_grant_text_color,
                TypefaceFactory.getInstance().getLightTextTypeface(), "");
        youWonText = bitmapableTextResult.bitmapableText;
        dialogContainer.add(bitmapableTextResult.positionedRenderable);
        lotteryYouWonString = context.getString(R.string.lottery_grant_you_won);
        levelUpYouWonFmt = context.getString(R.string.level_up_you_won);

        bitmapableTextResult = runtimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas,
                R.raw.lottery_grant_dialog_background, "chipsTodayText", R.color.lottery_grant_text_color,
                TypefaceFactory.getInstance().getLightTextTypeface(), "");
        chipsTodayText = bitmapableTextResult.bitmapableText;
        dialogContainer.add(bitmapableTextResult.positionedRenderable);
        lotteryChipsTodayString = context.getString(R.string.lottery_grant_chips_today);
        levelUpChipsString = context.getString(R.string.level_up_chips_text);

        bitmapableTextResult = runtimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas,
                R.raw.lottery_grant_dialog_background, "comeBackText", R.color.lottery_grant_come_back_text_color,
                TypefaceFactory.getInstance().getLightTextTypeface(), "");
        dialogContainer.add(bitmapableTextResult.positionedRenderable);
        comeBackText = bitmapableTextResult.bitmapableText;
        lotteryComeBackFmt = context.getString(R.string.lottery_grant_come_back_fmt);
        levelUpComeBackString = context.getString(R.string.level_up_come_back_fmt);

        bitmapableTextResult = runtimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas,
                R.raw.lottery_grant_dialog_background, "amountText", R.color.lottery_grant_amount_color,
                TypefaceFactory.getInstance().getTextTypeface(), "");
        dialogContainer.add(bitmapableTextResult.positionedRenderable);
        amountText = bitmapableTextResult.bitmapableText;
        // Stored so getAmountRenderable returns the same wrapper that was added to
        // dialogContainer.
        amountRenderable = bitmapableTextResult.positionedRenderable;

        purchaseTitle = context.getString(R.string.purchase_title);
        purchaseTitle1 = context.getString(R.string.purchase_title1);
        purchaseTitle2 = context.getString(R.string.purchase_title2);

        bankruptcyProtectionTitleString = context.getString(R.string.bankruptcy_protection_title);
        bankruptcyProtectionLine1String = context.getString(R.string.bankruptcy_protection_line1);
        bankruptcyProtectionLine2String = context.getString(R.string.bankruptcy_protection_line2);
        bankruptcyProtectionFooterFmt = context.getString(R.string.bankruptcy_protection_footer_fmt);

    }

    public PositionedRenderable getAmountRenderable() {
        return amountRenderable;
    }

    /**
     * The grant's bankruptcy-protection flag chooses between two sets of wording; both show the
     * grant amount in full and fill the footer pattern with the fully formatted max winnable
     * amount, so 1500 becomes 1,500 in an English locale.
     */
    public void show(Layer layer, PokerProtobuf.LotteryGrant lotteryGrant) {
        super.show(layer);
        amountText.setText(ChipUtils.formatChipsFully(lotteryGrant.getGrantAmount()));
        if (lotteryGrant.getIsBankruptcyProtection()) {
            congratsText.setText(bankruptcyProtectionTitleString);
            youWonText.setText(bankruptcyProtectionLine1String);
            chipsTodayText.setText(bankruptcyProtectionLine2String);
            comeBackText.setText(String.format(bankruptcyProtectionFooterFmt, ChipUtils.formatChipsFully(lotteryGrant.getMaxWinnableAmount())));
        } else {
            congratsText.setText(lotteryCongratsString);
            youWonText.setText(lotteryYouWonString);
            chipsTodayText.setText(lotteryChipsTodayString);
            comeBackText.setText(String.format(lotteryComeBackFmt, ChipUtils.formatChipsFully(lotteryGrant.getMaxWinnableAmount())));
        }
    }

    /**
     * Level-up wording: the you-won pattern is filled with the new level number, and the amount
     * shows the chips won.
     */
    public void show(Layer layer, PokerProtobuf.LevelUpInfo levelUpInfo) {
        super.show(layer);
        congratsText.setText(levelUpCongratsString);
        youWonText.setText(String.format(levelUpYouWonFmt, levelUpInfo.getNewLevel()));
        amountText.setText(ChipUtils.formatChipsFully(levelUpInfo.getAmountWon()));
        chipsTodayText.setText(levelUpChipsString);
        comeBackText.setText(levelUpComeBackString);
    }

    /**
     * Purchase mode has no footer, so the come-back line is set to an empty string to clear any
     * text left by an earlier mode.
     */
    public void show(Layer layer, PokerProtobuf.ClaimIapPurchasesResponse claimIapPurchasesResponse) {
        super.show(layer);
        congratsText.setText(purchaseTitle);
        youWonText.setText(purchaseTitle1);
        amountText.setText(ChipUtils.formatChipsFully(claimIapPurchasesResponse.getNumChipsPurchased()));
        chipsTodayText.setText(purchaseTitle2);
        comeBackText.setText("");
    }
}
