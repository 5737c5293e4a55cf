/*
 * Builds every card face and the shared face-down and placeholder images once, at construction,
 * from scaled resources placed in the given atlas, then hands them out through getters. Each face
 * is a composite of a suit card image and a rank label placed at the "cardLabel" rectangle of the
 * club card resource. Clubs and spades get the black label font, and any other suit gets the red
 * one. Faces are cached in a suit-by-rank table, so every lookup returns the same shared
 * renderable. The empty placeholders are invisible renderables with the bounds of the real card
 * art.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.InvisibleRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.pokereval.Card;

/**
 * Default factory to produce card renderables from card resources.
 */
public class CardFactory {

  private Renderable oneDownCard;
  private Renderable twoDownCards;
  /**
   * indexed by suit then rank
   */
  private Renderable[][] cardRenderableMap;

  /**
   * Covers every rank label, including the two characters of "10".
   */
  private static final String CARD_FONT_CHARS = "1234567890JQKA";
  private Renderable cardBack;
  private Renderable emptyDownCards;
  private Renderable emptyUpCard;

  public CardFactory(Context context,
                     GfxRuntimeParams gfxRuntimeParams,
                     TextureAtlas atlas) {
    initCards(context, gfxRuntimeParams, atlas);
  }

  private void initCards(Context context, GfxRuntimeParams gfxRuntimeParams,
                         TextureAtlas atlas) {

    // One and two down cards, and card back.
    oneDownCard = gfxRuntimeParams.addScaledAndPositionedResource (R.raw.cards_down_one, atlas);
    twoDownCards = gfxRuntimeParams.addScaledAndPositionedResource (R.raw.cards_down_two, atlas);
    Rect twoDbounds = twoDownCards.getBounds();
    // Takes the same bounds as the two-down-cards art but draws nothing.
    emptyDownCards = new InvisibleRenderable(twoDbounds.left, twoDbounds.top, twoDbounds.right, twoDbounds.bottom);
    Renderable clubCard = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.card_club, atlas);
    Renderable spadeCard = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.card_spade, atlas);
    Renderable diamondCard = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.card_diamond, atlas);
    Renderable heartCard = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.card_heart, atlas);
    cardBack = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.card_back, atlas);
    Rect bounds = clubCard.getBounds();
    // Takes the club card's bounds for an undrawn single up card.
    emptyUpCard = new InvisibleRenderable(bounds.left, bounds.top, bounds.right, bounds.bottom);

    // Provide position and font for card rank labels.
    RectF rankRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.card_club, "cardLabel");
    // Rounds the label rectangle's height up to a whole pixel size; for example, a height of 17.2
    // gives a font size of 18.
    int fontSize = (int) Math.ceil(rankRect.height());
    Typeface typeface = TypefaceFactory.getInstance().getCardRankTypeface();

    // Black and red fonts
    Font font = Font.createUnstrokedFont(
        typeface,
        fontSize,
        context.getResources().getColor(R.color.card_label_black));
    font.addSupportedCharacters(CARD_FONT_CHARS);
    font.addToAtlas(atlas);
    Font redFont = Font.createUnstrokedFont(
        typeface,
        fontSize,
        context.getResources().getColor(R.color.card_label_red));
    redFont.addSupportedCharacters(CARD_FONT_CHARS);
    redFont.addToAtlas(atlas);

    // Create PositionedRenderables with text in both fonts for every rank
    Renderable[] redEls = new Renderable[13];
    Renderable[] blackEls = new Renderable[13];
    for (Card.Rank r : Card.Rank.values()) {
      char rankChar = r.getRankChar();
      // Ten is shown as "10" and every other rank as its single rank character.
      String rankText = rankChar == Card.Rank.Ten.getRankChar() ? "10" : String.valueOf(rankChar);
      // Indexed by rank ordinal; the arrays hold 13 entries, so a Rank enum with more values would
      // throw ArrayIndexOutOfBoundsException here.
      redEls[r.ordinal()] = new PositionedRenderable(new TextRenderable(redFont, rankText), rankRect.left, rankRect.top);
      blackEls[r.ordinal()] = new PositionedRenderable(new TextRenderable(font, rankText), rankRect.left, rankRect.top);
    }

    // Create composites of suits and ranks for finished product
    cardRenderableMap = new Renderable[4][];
    for (Card.Suit s : Card.Suit.values()) {
      Renderable suitRenderable = null;
      // Red labels are the default, and only the clubs and spades branches switch to black.
      Renderable[] rankEls = redEls;
      if (s == Card.Suit.Clubs) {
        suitRenderable = clubCard;
        rankEls = blackEls;
      } else if (s == Card.Suit.Spades) {
        suitRenderable = spadeCard;
        rankEls = blackEls;
      } else if (s == Card.Suit.Hearts) {
        suitRenderable = heartCard;
      } else {
        // Any suit not matched above, diamonds included, uses the diamond art with red labels.
        suitRenderable = diamondCard;
      }

      cardRenderableMap[s.ordinal()] = new Renderable[13];
      // rankIdx doubles as the rank ordinal, matching how the label arrays were filled, so
      // getUpCardRenderable can index by rank.ordinal().
      for (int rankIdx = 0; rankIdx < 13; rankIdx++) {
        CompositeRenderable cardRenderable = new CompositeRenderable();
        // The same suit image and rank label instances are shared by every card that uses them.
        cardRenderable.add(suitRenderable);
        cardRenderable.add(rankEls[rankIdx]);
        cardRenderableMap[s.ordinal()][rankIdx] = cardRenderable;
      }
    }
  }

  /**
   * Create a new sprite for the given card.
   */
  public Sprite getUpCardSprite (Card card) {
    return getUpCardSprite(card.getRank(), card.getSuit());
  }

  /**
   * Create a new sprite for a card with the given rank, suit.
   */
  public Sprite getUpCardSprite (Card.Rank rank, Card.Suit suit) {
    // Each call wraps the one cached renderable in a fresh Sprite, so callers can position sprites
    // separately.
    return new Sprite(getUpCardRenderable(rank, suit));
  }

  public Renderable getUpCardRenderable (Card card) {
    return getUpCardRenderable(card.getRank(), card.getSuit());
  }

  public Renderable getUpCardRenderable (Card.Rank rank, Card.Suit suit) {
    // Indexes by suit ordinal, then rank ordinal, and returns the cached instance rather than a
    // new one.
    return cardRenderableMap[suit.ordinal()][rank.ordinal()];
  }


  public Renderable getEmptyUpCard() {
    return emptyUpCard;
  }

  public Renderable getCardBack() {
    return cardBack;
  }

  public Renderable getEmptyDownCards() {
    return emptyDownCards;
  }

  public Renderable getOneDownCard() {
    return oneDownCard;
  }

  public Renderable getTwoDownCards() {
    return twoDownCards;
  }
}
