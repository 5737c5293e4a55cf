/*
 * Holds an ordered array of cards and a top index. shuffle reorders the whole array and resets the
 * index, and draw then hands out cards in array order. Randomness comes from one shared
 * SecureRandom unless setRandomSeed has installed a seeded Random, which then applies to every
 * deck.
 */
package com.valvirel.pokereval;

import com.zendedex.mp.common.Protobufable;
import com.zendedex.poker.common.ArrayUtils;
import com.zendedex.poker.common.PokerProtobuf;

import java.security.SecureRandom;
import java.util.Random;

public class Deck implements Protobufable<PokerProtobuf.DeckSF> {

  private static final Random random = new SecureRandom();

  private static volatile Random seededRandom = null;

  private Card[] deck = new Card[52];;

  protected int topOfDeck = 0;

  public Deck() {
    deck = Card.createAllCards();
  }

  private Deck(boolean keepEmpty) {
  }

  public Deck(Card[] cards) {
    deck = cards;
  }

  public static Deck createFrom(PokerProtobuf.DeckSF receivedMessage) {
    return new Deck(true).restoreFrom(receivedMessage);
  }

  public static void setRandomSeed(long seed) {
    seededRandom = new Random(seed);
  }

  public Card[] getCards() { return deck;  }
  public void setCards(Card[] cards) { this.deck = cards; }

  public void shuffle() {
    topOfDeck = 0;
    // Read once into a local, so the null check and the shuffle use the same value even if another
    // thread sets a seed in between.
    Random seeded = seededRandom;
    ArrayUtils.shuffle(seeded != null ? seeded : random, deck);
  }

  public Card draw() {
    if (isEmpty()) {
      throw new ArrayIndexOutOfBoundsException("Deck is empty");
    }
    return deck[topOfDeck++];
  }

  public boolean isEmpty() {
    return topOfDeck >= deck.length;
  }

  @Override
  public PokerProtobuf.DeckSF createMessageLite() {
    PokerProtobuf.DeckSF.Builder deckSFBuilder = PokerProtobuf.DeckSF.newBuilder()
        .setTopOfDeck(topOfDeck);
    // Every card, drawn ones included, is written along with topOfDeck, so a restored deck resumes
    // drawing where it stopped.
    for (Card card : deck) {
      deckSFBuilder.addDeck(card.createMessageLite());
    }
    return deckSFBuilder.build();
  }

  @Override
  public Deck restoreFrom(PokerProtobuf.DeckSF deckSF) {
    topOfDeck = deckSF.getTopOfDeck();
    deck = new Card[deckSF.getDeckCount()];
    for (int deckIdx = 0; deckIdx < deck.length; ++deckIdx) {
      deck[deckIdx] = Card.createFrom(deckSF.getDeck(deckIdx));
    }
    return this;
  }

}
