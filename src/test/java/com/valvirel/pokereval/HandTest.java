package com.valvirel.pokereval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendedex.poker.common.entity.HandRank;

import org.junit.Test;

public class HandTest {

  private static HandEvaluation eval(String cards) {
    String[] strs = cards.split(" ");
    Card[] hand = new Card[strs.length];
    for (int i = 0; i < strs.length; i++) {
      hand[i] = Card.valueOf(strs[i]);
    }
    return new Hand(hand).getEvaluation();
  }

  @Test
  public void ranksAndOrdersHandsOfEachCategory() {
    // Seven-card hands from strongest to weakest, one or two per category.
    String[] hands = {
        "Ah Kh Qh Jh Th 2c 3d", "9s 8s 7s 6s 5s Ad Ac", "As 2s 3s 4s 5s Kd Kc",
        "Qd Qc Qh Qs 2d 3c 4h", "Jd Jc Jh 9s 9d 3c 4h", "Jd Jc Jh 8s 8d 9c 4h",
        "Ad Jd 9d 6d 3d Ks Kc", "Kd Qd Jd 9d 7d 2s 2c",
        "Ts 9h 8d 7c 6s 2d 2h", "Ah 2d 3c 4s 5h 9d 9h",
        "7s 7d 7c Ah Kd 2c 3h", "Ks Kd Qs Qd 2h 2c 9s", "Ks Kd Qs Qd 8h 7c 3s",
        "As Ad 9s 8d 6h 3c 2d", "Ah Qd 9c 7s 5h 3d 2c"};
    HandRank[] ranks = {
        HandRank.StraightFlush, HandRank.StraightFlush, HandRank.StraightFlush, HandRank.FourOfAKind,
        HandRank.FullHouse, HandRank.FullHouse, HandRank.Flush, HandRank.Flush, HandRank.Straight,
        HandRank.Straight, HandRank.ThreeOfAKind, HandRank.TwoPair, HandRank.TwoPair, HandRank.OnePair,
        HandRank.HighCard};
    short previous = 0;
    for (int i = 0; i < hands.length; i++) {
      HandEvaluation eval = eval(hands[i]);
      assertEquals(hands[i], ranks[i], Hand.getHandRank(eval.value));
      assertTrue(hands[i], eval.value > previous);
      assertEquals(5, eval.eligibleHand.toStringArray().length);
      previous = eval.value;
    }

    // The whole scale: royal flush is 1, 7-5-4-3-2 offsuit is the weakest, 7462.
    assertEquals(1, eval("Ah Kh Qh Jh Th").value);
    assertEquals(7462, eval("7h 5d 4c 3s 2h").value);
    // The best five are picked: the flush over the straight, the kicker from the board.
    assertArrayEquals(new String[] {"Ad", "Jd", "9d", "6d", "3d"},
        eval("Ad Jd 9d 6d 3d Ks Kc").eligibleHand.toStringArray());
    assertEquals(eval("As Ad Kh 9s 4c").value, eval("As Ad Kc 9h 4d 3c 2h").value);
    // Ties: same ranks in other suits, or a board that plays for both.
    assertEquals(eval("Ks Kd Qs Qd 2h 2c 9s").value, eval("Kh Kc Qh Qc 3h 3c 9d").value);
    assertEquals(eval("2c 3d Ah Kh Qs Js Td").value, eval("4c 5d Ah Kh Qs Js Td").value);
    // A kicker decides; a six-card hand works too.
    assertTrue(eval("As Ad Ks 8d 6h 3c").value < eval("Ah Ac Qs 8h 6d 3s").value);
  }
}
