/*
 * Looks up the group of a pair of hole cards in PocketCardTable and checks groups from one to
 * nine.
 */
package com.valvirel.pokereval;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PocketCardTableTest {

    /** The group of two hole cards: suited hands at table[high][low], offsuit at table[low][high]. */
    private static int group(String first, String second) {
        Card a = Card.valueOf(first);
        Card b = Card.valueOf(second);
        int high = Math.max(a.getRankIdx(), b.getRankIdx());
        int low = Math.min(a.getRankIdx(), b.getRankIdx());
        // One square table holds both kinds: suited hands read the cell below the diagonal and
        // offsuit hands the mirrored cell above it, so As Kd and Kd Ad hit opposite cells, and a
        // pair always lands on the diagonal.
        return a.getSuit() == b.getSuit() ? PocketCardTable.table[high][low] : PocketCardTable.table[low][high];
    }

    @Test
    public void ranksStartingHandsInGroupsOneToNine() {
        assertEquals(1, group("Ah", "As"));
        assertEquals(1, group("Kd", "Ad"));
        assertEquals(2, group("As", "Kd"));
        assertEquals(2, group("Qc", "Ac"));
        assertEquals(3, group("Ac", "Qd"));
        assertEquals(4, group("Ts", "9s"));
        assertEquals(5, group("7h", "7c"));
        assertEquals(7, group("2h", "2c"));
        assertEquals(9, group("7h", "2c"));
    }
}
