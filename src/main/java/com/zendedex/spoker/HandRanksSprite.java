/*
 * Builds a single sprite listing the nine poker hand ranks, from straight flush down to high card.
 * Each row shows five sample cards and a text label, laid out from the named rectangles of the
 * generic dialog background. The cards of each row are scaled so five fit across the row's width,
 * and cards that are not part of the rank are dimmed. getRankRenderable returns one row's sprite
 * by its rank number.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.RectF;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.LinesRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.pokereval.Card;

public class HandRanksSprite extends Sprite {
  /**
   * Aggregate class for all hand rank data.
   */
  private static final class HandRankRow {
    /**
     * Count of leading cards drawn at full opacity. Cards from this index on get alpha 0.3. For
     * four of a kind that is 4, so only the fifth card, "6s", is dimmed.
     */
    int numToHighlight;
    int stringResourceId;
    String [] cardStrs;

    Sprite rowSprite;

    HandRankRow(int numToHighlight, int stringResourceId, String ... cardStrs) {
      this.numToHighlight = numToHighlight;
      this.stringResourceId = stringResourceId;
      this.cardStrs = cardStrs;
    }
  }

  /**
   * Ordered from strongest to weakest. The position in this array is rank - 1 for
   * getRankRenderable, and i + 1 picks the "handRankCards" rectangle for each row.
   */
  private HandRankRow [] handRanks = new HandRankRow[] {
      new HandRankRow(5, R.string.hand_rank_straight_flush, "2s", "3s", "4s", "5s", "6s"),
      new HandRankRow(4, R.string.hand_rank_four_of_a_kind, "Js", "Jh", "Jc", "Jd", "6s"),
      new HandRankRow(5, R.string.hand_rank_full_house, "Qh", "Qs", "Qc", "8s", "8d"),
      new HandRankRow(5, R.string.hand_rank_flush, "Ad", "Qd", "6d", "Jd", "8d"),
      new HandRankRow(5, R.string.hand_rank_straight, "Kh", "Qs", "Jc", "Ts", "9d"),
      new HandRankRow(3, R.string.hand_rank_three_of_a_kind, "Ks", "Kh", "Kc", "7d", "3s"),
      new HandRankRow(4, R.string.hand_rank_two_pair, "Ts", "Tc", "7d", "7c", "3s"),
      new HandRankRow(2, R.string.hand_rank_one_pair, "Ad", "Ac", "2s", "7c", "9s"),
      new HandRankRow(1, R.string.hand_rank_high_card, "Kc", "Jd", "3h", "5c", "2s")
    };

  public HandRanksSprite(Context context,
                         GfxRuntimeParams params,
                         TextureAtlas atlas,
                         CardFactory cardFactory) {
    Layer contents = new Layer(false);

    RectF backgroundDims =
        params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "handRankBackground");
    Sprite background = new Sprite(new RectangleRenderable(Math.round(backgroundDims.width()),
        Math.round(backgroundDims.height())));
    background.setARGB(context.getResources().getColor(R.color.table_menu_outer_color));
    contents.add(background);

    RectF textDims =
        params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "handRankText1");

    // Width of one unscaled card image, measured from the ace of spades, used as the base for
    // every row's scale factor.
    float baseCardWidth = cardFactory.getUpCardRenderable(Card.valueOf("As")).getBounds().width();
    float cardX = 0;
    float textOffsetY = 0;

    // Create the Sprites for each row of hand rank info.
    for (int i = 0; i < handRanks.length; ++i) {
      HandRankRow row = handRanks[i];
      String rectName = "handRankCards" + (i + 1);
      RectF rowDims =
          params.getContainerRectXYWHParam(R.raw.generic_dialog_background, rectName);

      // Vertical offset of the text relative to its row, taken from the first row's rectangles and
      // reused for every row.
      if (textOffsetY == 0) {
        textOffsetY = textDims.top - rowDims.top;
      }

      CompositeRenderable rowRenderable = new CompositeRenderable();

      // Add the cards.
      float cardLayoutWidth = rowDims.width() / 5;
      // For example, a row 500 wide gives 100 per card; with a 200-wide card image the scale is
      // 0.5.
      float scaleFactor = cardLayoutWidth / baseCardWidth;
      for (int j = 0; j < 5; ++j) { // All hands are 5 cards
        Card card = Card.valueOf(row.cardStrs[j]);
        Sprite cardSprite = new Sprite(cardFactory.getUpCardRenderable(card));
        cardSprite.setPosition(cardX, 0);
        cardSprite.setScale(scaleFactor, scaleFactor, 0, 0);
        if (j >= row.numToHighlight) {
          cardSprite.setAlpha(0.3f);
        }
        rowRenderable.add(cardSprite);
        cardX += cardLayoutWidth;
      }
      // Each row's cards are placed relative to the row sprite, so x starts again at 0 for the
      // next row.
      cardX = 0;

      // Add a line beneath the text.
      rowRenderable.add(new PositionedRenderable(new LinesRenderable(
          new int[] {0, 0, (int)(textDims.right - rowDims.left), 0}),
          0, rowDims.height() - 1));

      // Add the text.
      GfxRuntimeParams.BitmapableTextResult textResult =
          params.createPositionedBitmapableTextRenderable(context, atlas,
              R.raw.generic_dialog_background, "handRankText1", R.color.dialog_label_color,
              TypefaceFactory.getInstance().getLightTextTypeface(), row.stringResourceId);
      textResult.bitmapableText.setAutoFit(false);
      textResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
      // Every row uses the "handRankText1" rectangle. Only the horizontal position comes from it
      // directly, and the vertical position is the shared row-relative offset.
      textResult.positionedRenderable.setPosition(textDims.left, textOffsetY);

      rowRenderable.add(textResult.positionedRenderable);
      row.rowSprite = new Sprite(rowRenderable);
      row.rowSprite.setPosition(rowDims.left, rowDims.top);
      contents.add(row.rowSprite);
    }

    setRenderable(contents);
  }

  /**
   * Valid ranks are 1 (straight flush) to 9 (high card). Any other value is outside the array.
   */
  public Renderable getRankRenderable(int rank) {
    return handRanks[rank - 1].rowSprite;
  }
}
