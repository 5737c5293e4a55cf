package com.zendedex.poker.common.entity;

/**
 * The nine poker hand categories, weakest first. The ordinal goes over the wire
 * (WinnerInfo.hand_rank, ProfileResponse.best_hand_rank_ordinal_value), so the order must not change.
 */
public enum HandRank {
    HighCard,
    OnePair,
    TwoPair,
    ThreeOfAKind,
    Straight,
    Flush,
    FullHouse,
    FourOfAKind,
    StraightFlush
}
