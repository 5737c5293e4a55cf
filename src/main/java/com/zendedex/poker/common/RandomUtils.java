/*
 * Probability helpers over a caller-supplied Random: a long in a range, weight normalization,
 * weighted index choice and a yes/no trial.
 */
package com.zendedex.poker.common;

import java.util.Random;

public class RandomUtils {
    private RandomUtils() {
    }

    // Returns a random long in the range [0, n)
    public static long nextLong(Random random, long n) {
        // nextDouble is in [0, 1), so truncating the product stays below n; e.g. 0.75 with n = 8
        // gives 6.
        return (long)(random.nextDouble()*n);
    }

    /**
     * Walks cumulative weights against one draw, and the last index takes any remainder, so {0.2,
     * 0.5, 0.3} with a draw of 0.75 passes 0.2 and 0.7 and returns 2.
     */
    public static int distributeProbability(Random random, float... values)
    {
        float randomValue = random.nextFloat();
        int lastValueIdx = values.length - 1;
        float floor = 0;
        for (int i = 0; i < lastValueIdx; i++) {
            float top = floor + values[i];
            if (randomValue >= floor && randomValue < top) {
                return i;
            }
            floor = top;
        }

        return lastValueIdx;
    }

    /**
     * Rescales in place to fractions of the sum, with the last slot set to 1 minus the rest; {1,
     * 3} becomes {0.25, 0.75}, and all zeros give zeros with a final 1.
     */
    public static void levelDistributionTable(float[] values)
    {
        if (values.length == 0) {
            return;
        }

        float totalValue = 0;
        for (float value : values) {
            totalValue += value;
        }

        float total = 0;
        int lastValueIdx = values.length - 1;
        for (int i = 0; i < lastValueIdx; i++) {
            float normalizedValue = (totalValue==0)?0:values[i]/totalValue;
            values[i] = normalizedValue;
            total += normalizedValue;
        }

        values[lastValueIdx] = 1 - total;
    }

    public static boolean isProbableOccurrence(Random random, float probability)
    {
        float randomValue = random.nextFloat();
        return randomValue < probability;
    }
}
