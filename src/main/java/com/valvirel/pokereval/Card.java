/*
 * Models the 52 playing cards as rank/suit pairs, with one shared instance per pair built once and
 * handed out by valueOf and createAllCards. Each rank carries a character, a prime and a
 * single-bit value, which callers read through the card getters. Cards convert to and from the
 * CardSF message by enum ordinals. Restored cards are new objects, so they match the shared
 * instances under equals but not under ==.
 */
package com.valvirel.pokereval;

import com.zendedex.mp.common.Protobufable;
import com.zendedex.poker.common.PokerProtobuf;

import java.util.Arrays;
import java.util.Comparator;

public class Card implements Protobufable<PokerProtobuf.CardSF> {

  /**
   * Filled suit by suit with ranks inside each suit, so a card sits at suit ordinal times 13 plus
   * rank ordinal: the Ace of Clubs is at 12, the Two of Diamonds at 13 and the Ace of Spades at
   * 51.
   */
  private static final Card[] ALL_CARDS = new Card[52];
  static {
    int cardCount = 0;

    for (Card.Suit suit : Card.Suit.values()) {
      for (Card.Rank rank : Card.Rank.values()) {
        ALL_CARDS[cardCount++] = new Card(rank, suit);
      }
    }
  }

  public enum Suit {
    Clubs('c'),
    Diamonds('d'),
    Hearts('h'),
    Spades('s');

    char suitChar;

    Suit(char suitChar) {
      this.suitChar = suitChar;
    }

    public static Suit valueOf(char suitChar) {
      for (Suit suit : values()) {
        if (suit.suitChar == suitChar) {
          return suit;
        }
      }
      throw new IllegalArgumentException("Invalid Suit: " + suitChar);
    }
  }

  public enum Rank {
    Two('2', 2, 1 << 0),
    Three('3', 3, 1 << 1),
    Four('4', 5, 1 << 2),
    Five('5', 7, 1 << 3),
    Six('6', 11, 1 << 4),
    Seven('7', 13, 1 << 5),
    Eight('8', 17, 1 << 6),
    Nine('9', 19, 1 << 7),
    Ten('T', 23, 1 << 8),
    Jack('J', 29, 1 << 9),
    Queen('Q', 31, 1 << 10),
    King('K', 37, 1 << 11),
    Ace('A', 41, 1 << 12);

    char rankChar;
    /**
     * Each rank has a distinct prime and a distinct bit from 1 to 4096. The largest prime, 41,
     * fits a byte and 4096 fits a short, so the narrowing casts lose nothing.
     */
    byte prime;
    short sortBit;

    Rank(char rankChar, int prime, int sortBit) {
      this.rankChar = rankChar;
      this.prime = (byte) prime;
      this.sortBit = (short) sortBit;
    }

    public char getRankChar() {
      return rankChar;
    }

    public static Rank valueOf(char rankChar) {
      for (Rank rank : values()) {
        if (rank.rankChar == rankChar) {
          return rank;
        }
      }
      throw new IllegalArgumentException("Invalid Rank: " + rankChar);
    }
  }

  private Rank rank;
  private Suit suit;

  private Card() {}

  /**
   * Card constructor, only for internal use.  Use #valueOf() to create new Cards.
   */
  public Card(Rank rank, Suit suit) {
    this.rank = rank;
    this.suit = suit;
  }

  public static Card[] createAllCards() {
    return ALL_CARDS.clone();
  }

  /**
   * Returns the shared instance by linear scan. The table holds every rank and suit pair, so null
   * comes back only when an argument is null.
   */
  public static Card valueOf(Rank rank, Suit suit) {
    for (Card card : ALL_CARDS) {
      if (card.rank == rank && card.suit == suit) {
        return card;
      }
    }
    return null;
  }

  /**
   * Reads only the first two characters, so "Ah" gives the Ace of Hearts. Extra characters are
   * ignored, and a shorter string throws from charAt.
   */
  public static Card valueOf(String strCard) {
    return valueOf(Rank.valueOf(strCard.charAt(0)),
        Suit.valueOf(strCard.charAt(1)));
  }

  public static Card createFrom(PokerProtobuf.CardSF receivedMessage) {
    Card result = new Card();
    result.restoreFrom(receivedMessage);
    return result;
  }

  public byte getRankPrimeValue() {
    return rank.prime;
  }

  public short getRankBitSortValue() {
    return rank.sortBit;
  }

  public int getRankIdx() {
    return rank.ordinal();
  }

  public Rank getRank() {
    return rank;
  }

  public Suit getSuit() {
    return suit;
  }

  public char getRankChar() {
    return rank.getRankChar(); 
  }

  /**
   * Orders by rank only. Arrays.sort on objects is stable, so cards of equal rank keep their input
   * order. Ordinals run 0 to 12, so the subtraction cannot overflow.
   */
  public static void sort(Card[] cardArray) {
    Arrays.sort(cardArray, new Comparator<Card>() {
      @Override
      public int compare(Card lhs, Card rhs) {
        // Ascending by rank.
        return lhs.getRankIdx() - rhs.getRankIdx();
      }
    });
  }

  @Override
  public String toString() {
    return String.valueOf(getRankChar()) + suit.suitChar; 
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Card)) {
      return false;
    }
    Card that = (Card) obj;
    if (this.rank == that.rank && this.suit == that.suit) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return rank.hashCode() ^ suit.hashCode();
  }

  @Override
  public PokerProtobuf.CardSF createMessageLite() {
    return PokerProtobuf.CardSF.newBuilder()
        .setRank(rank.ordinal())
        .setSuit(suit.ordinal()).build();
  }

  /**
   * Decoding depends on declaration order, so reordering either enum changes how stored cards
   * decode. An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
   */
  @Override
  public Card restoreFrom(PokerProtobuf.CardSF cardSF) {
    int rankOrdinal = cardSF.getRank();
    int suitOrdinal = cardSF.getSuit();
    rank = Rank.values()[rankOrdinal];
    suit = Suit.values()[suitOrdinal];
    return this;
  }
}
