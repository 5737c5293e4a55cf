package com.valvirel.pokereval;

import com.zendedex.poker.common.entity.HandRank;

import java.util.HashMap;
import java.util.Map;

/**
 * A hand of 2 to 7 cards. Five cards get a value from 1 (royal flush) to 7462 (7-5-4-3-2 high):
 * lower is stronger and equal values tie. With six or seven cards the best five are chosen. The
 * value is found from the cards' rank primes (their product names the ranks held) and rank bits
 * (their OR names five distinct ranks, which matters for flushes and straights).
 */
public class Hand {

  /** Values by rank-bit mask: all five cards of one suit. */
  private static final short[] FLUSHES = new short[1 << 13];
  /** Values by rank-bit mask: five distinct ranks, not all of one suit. */
  private static final short[] UNIQUE_FIVE = new short[1 << 13];
  /** Values by product of rank primes: hands with a repeated rank. */
  private static final Map<Integer, Short> PAIRED = new HashMap<Integer, Short>();
  /** The strongest (lowest) value of each HandRank, by ordinal. */
  private static final short[] RANK_START = new short[HandRank.values().length];
  private static final short WEAKEST = 7462;

  static {
    // Every distinct five-card hand is numbered from the strongest down, category by category.
    int[] primes = new int[13];
    for (Card.Rank rank : Card.Rank.values()) {
      primes[rank.ordinal()] = rank.prime;
    }
    int[] straights = new int[10];
    for (int high = 12; high >= 4; high--) {
      straights[12 - high] = 0x1F << (high - 4);
    }
    straights[9] = 0x100F; // A-2-3-4-5, the lowest straight
    int v = 1;

    RANK_START[HandRank.StraightFlush.ordinal()] = (short) v;
    for (int mask : straights) {
      FLUSHES[mask] = (short) v++;
    }
    RANK_START[HandRank.FourOfAKind.ordinal()] = (short) v;
    for (int quad = 12; quad >= 0; quad--) {
      for (int kicker = 12; kicker >= 0; kicker--) {
        if (kicker != quad) {
          PAIRED.put(primes[quad] * primes[quad] * primes[quad] * primes[quad] * primes[kicker], (short) v++);
        }
      }
    }
    RANK_START[HandRank.FullHouse.ordinal()] = (short) v;
    for (int trip = 12; trip >= 0; trip--) {
      for (int pair = 12; pair >= 0; pair--) {
        if (pair != trip) {
          PAIRED.put(primes[trip] * primes[trip] * primes[trip] * primes[pair] * primes[pair], (short) v++);
        }
      }
    }
    // With exactly five bits set, a larger mask is a stronger run of high cards.
    RANK_START[HandRank.Flush.ordinal()] = (short) v;
    for (int mask = 0x1F00; mask >= 0x1F; mask--) {
      if (Integer.bitCount(mask) == 5 && !isStraight(straights, mask)) {
        FLUSHES[mask] = (short) v++;
      }
    }
    RANK_START[HandRank.Straight.ordinal()] = (short) v;
    for (int mask : straights) {
      UNIQUE_FIVE[mask] = (short) v++;
    }
    RANK_START[HandRank.ThreeOfAKind.ordinal()] = (short) v;
    for (int trip = 12; trip >= 0; trip--) {
      for (int k1 = 12; k1 >= 0; k1--) {
        for (int k2 = k1 - 1; k2 >= 0 && k1 != trip; k2--) {
          if (k2 != trip) {
            PAIRED.put(primes[trip] * primes[trip] * primes[trip] * primes[k1] * primes[k2], (short) v++);
          }
        }
      }
    }
    RANK_START[HandRank.TwoPair.ordinal()] = (short) v;
    for (int high = 12; high >= 0; high--) {
      for (int low = high - 1; low >= 0; low--) {
        for (int kicker = 12; kicker >= 0; kicker--) {
          if (kicker != high && kicker != low) {
            PAIRED.put(primes[high] * primes[high] * primes[low] * primes[low] * primes[kicker], (short) v++);
          }
        }
      }
    }
    RANK_START[HandRank.OnePair.ordinal()] = (short) v;
    for (int pair = 12; pair >= 0; pair--) {
      for (int k1 = 12; k1 >= 0; k1--) {
        for (int k2 = k1 - 1; k2 >= 0 && k1 != pair; k2--) {
          for (int k3 = k2 - 1; k3 >= 0 && k2 != pair; k3--) {
            if (k3 != pair) {
              PAIRED.put(primes[pair] * primes[pair] * primes[k1] * primes[k2] * primes[k3], (short) v++);
            }
          }
        }
      }
    }
    RANK_START[HandRank.HighCard.ordinal()] = (short) v;
    for (int mask = 0x1F00; mask >= 0x1F; mask--) {
      if (Integer.bitCount(mask) == 5 && !isStraight(straights, mask)) {
        UNIQUE_FIVE[mask] = (short) v++;
      }
    }
  }

  private final Card[] cards;
  private HandEvaluation evaluation;

  public Hand(Card... cards) {
    this.cards = cards.clone();
  }

  /**
   * The best five cards and their value. With fewer than five cards there are no kickers to
   * compare, so the value is the weakest of the category the cards make (a pair, or a high card).
   */
  public HandEvaluation getEvaluation() {
    if (evaluation == null) {
      if (cards.length == 5) {
        evaluation = new HandEvaluation(this, evaluateFive(cards));
      } else if (cards.length > 5) {
        evaluation = evaluateBestFive();
      } else {
        evaluation = new HandEvaluation(this, evaluateFewer());
      }
    }
    return evaluation;
  }

  public static HandRank getHandRank(short value) {
    HandRank[] ranks = HandRank.values();
    for (HandRank rank : ranks) {
      if (value >= RANK_START[rank.ordinal()]) {
        return rank;
      }
    }
    throw new IllegalArgumentException("Invalid hand value: " + value);
  }

  /** The cards as strings such as "Ah", in the order given. */
  public String[] toStringArray() {
    String[] result = new String[cards.length];
    for (int i = 0; i < cards.length; i++) {
      result[i] = cards[i].toString();
    }
    return result;
  }

  @Override
  public String toString() {
    return String.join(" ", toStringArray());
  }

  private static boolean isStraight(int[] straights, int mask) {
    for (int straight : straights) {
      if (straight == mask) {
        return true;
      }
    }
    return false;
  }

  private static short evaluateFive(Card[] five) {
    int mask = 0;
    int product = 1;
    boolean flush = true;
    for (Card card : five) {
      mask |= card.getRankBitSortValue();
      product *= card.getRankPrimeValue();
      flush &= card.getSuit() == five[0].getSuit();
    }
    if (flush) {
      return FLUSHES[mask];
    }
    if (Integer.bitCount(mask) == 5) {
      return UNIQUE_FIVE[mask];
    }
    return PAIRED.get(product);
  }

  private HandEvaluation evaluateBestFive() {
    Card[] five = new Card[5];
    Card[] best = null;
    short bestValue = Short.MAX_VALUE;
    int n = cards.length;
    // Every choice of five from n cards, as increasing index tuples.
    for (int a = 0; a < n; a++) {
      for (int b = a + 1; b < n; b++) {
        for (int c = b + 1; c < n; c++) {
          for (int d = c + 1; d < n; d++) {
            for (int e = d + 1; e < n; e++) {
              five[0] = cards[a]; five[1] = cards[b]; five[2] = cards[c]; five[3] = cards[d]; five[4] = cards[e];
              short value = evaluateFive(five);
              if (value < bestValue) {
                bestValue = value;
                best = five.clone();
              }
            }
          }
        }
      }
    }
    return new HandEvaluation(new Hand(best), bestValue);
  }

  private short evaluateFewer() {
    int[] counts = new int[13];
    int pairs = 0;
    int most = 0;
    for (Card card : cards) {
      int count = ++counts[card.getRankIdx()];
      pairs += (count == 2) ? 1 : 0;
      most = Math.max(most, count);
    }
    HandRank rank = (most == 4) ? HandRank.FourOfAKind : (most == 3) ? HandRank.ThreeOfAKind
        : (pairs == 2) ? HandRank.TwoPair : (pairs == 1) ? HandRank.OnePair : HandRank.HighCard;
    return (rank == HandRank.HighCard) ? WEAKEST : (short) (RANK_START[rank.ordinal() - 1] - 1);
  }
}
