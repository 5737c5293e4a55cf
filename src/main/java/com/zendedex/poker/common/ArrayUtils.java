/*
 * Randomly reorders an array in place, drawing every choice from the Random the caller passes in.
 */
package com.zendedex.poker.common;

import java.util.Random;

public class ArrayUtils {

    private ArrayUtils() {
    }

    // Fisher-Yates shuffle
    public static <T> void shuffle(Random random, T[] array)
    {
        for (int i = array.length - 1; i > 0; i--) {
            // The bound i + 1 lets an element stay where it is.
            int index = random.nextInt(i + 1);

            T temp = array[i];
            array[i] = array[index];
            array[index] = temp;
        }
    }
}
