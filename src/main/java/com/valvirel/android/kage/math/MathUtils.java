/*
 * Rounds an int up to the nearest power of two using bit smearing.
 */
package com.valvirel.android.kage.math;

public class MathUtils {

    public static int getNextHighestPowerOf2(int n) {
        // Decrementing first keeps exact powers unchanged: 8 stays 8, while 5 becomes 8.
        --n;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n + 1;
    }

}
