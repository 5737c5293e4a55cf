/*
 * Static helpers that turn chip counts into display strings: short forms with unit suffixes, full
 * comma-grouped numbers, bracket ranges, and the step at which the short form visibly changes. The
 * suffixes are static, shared state that initAmountChars replaces with localized strings.
 */
package com.zendedex.spoker;

import android.content.res.Resources;

import java.text.DecimalFormat;

public class ChipUtils {
    private static final String BASE_AMOUNT_FONT_CHARS = "1234567890., ";
    private static String UNIT_THOUSANDS = "k";
    private static String UNIT_MILLIONS = "m";
    private static String UNIT_BILLIONS = "b";
    private static String UNIT_TRILLIONS = "t";
    /**
     * Characters any formatted amount may contain: digits, separators, space and the four unit
     * suffixes; initAmountChars rebuilds it to hold the localized suffixes.
     */
    public static String AMOUNT_FONT_CHARS = BASE_AMOUNT_FONT_CHARS + UNIT_THOUSANDS + UNIT_MILLIONS + UNIT_BILLIONS + UNIT_TRILLIONS;

    /**
     * Ascending bracket limits read by getChipRangeString.
     */
    private static final long[] ranges = {500, 1000, 2500, 5000, 10000, 25000, 50000, 100000, 250000, 500000, 1000000, 5000000, 10000000, 50000000, 100000000, 500000000, 1000000000, 5000000000L, 10000000000L, 50000000000L};

    /**
     * Must run before amounts are formatted or AMOUNT_FONT_CHARS is read; until then the built-in
     * suffixes are used.
     */
    public static void initAmountChars(Resources resources) {
        UNIT_THOUSANDS = resources.getString(R.string.chip_utils_thousands);
        UNIT_MILLIONS = resources.getString(R.string.chip_utils_millions);
        UNIT_BILLIONS = resources.getString(R.string.chip_utils_billions);
        UNIT_TRILLIONS = resources.getString(R.string.chip_utils_trillions);
        AMOUNT_FONT_CHARS = BASE_AMOUNT_FONT_CHARS + UNIT_THOUSANDS + UNIT_MILLIONS + UNIT_BILLIONS + UNIT_TRILLIONS;
    }

    public static String formatChips(long numChips) {
        // The unit is picked from the magnitude, but the signed value is divided, so -25,000 gives
        // -25k. Below 10,000 amounts stay whole (9,999); 12,345 becomes 12.3k and 2,500,000
        // becomes 2.5m.
        long absChips = Math.abs(numChips);
        String units;
        double divisor;
        if (absChips < 10000) {
            units = "";
            divisor = 1;
        } else if (absChips < 1000000) {
            units = UNIT_THOUSANDS;
            divisor = 1000;
        } else if (absChips < 1000000000) {
            units = UNIT_MILLIONS;
            divisor = 1000000;
        } else if (absChips < 1000000000000L) {
            units = UNIT_BILLIONS;
            divisor = 1000000000;
        } else  {
            units = UNIT_TRILLIONS;
            divisor = 1000000000000.;
        }
        DecimalFormat decimalFormat = new DecimalFormat(divisor == 1 ? "#,##0" : "#,##0.#");
        return decimalFormat.format(numChips / divisor) + units;
    }

    public static String formatChipsFully(long numChips) {
        DecimalFormat decimalFormat = new DecimalFormat("#,##0");
        return decimalFormat.format(numChips);
    }

    /**
     * Returns the pair of adjacent entries in ranges that bracket numChips; ranges must stay
     * ascending. For 3,000 the result is "2,500-5,000", below 500 it is "0-500", and at or above
     * the last entry it is that entry followed by "+".
     */
    public static String getChipRangeString(long numChips) {
        long first = 0;
        long second = 0;
        for (long range : ranges) {
            if (range > numChips) {
                second = range;
                break;
            }
            first = range;
        }
        if (second == 0) {
            return formatChips(first) + "+";
        }
        return formatChips(first) + "-" + formatChips(second);
    }

    /**
     * Returns one tenth of the unit formatChips uses for this amount (100 for thousands, 100,000
     * for millions), the smallest step that changes its one-decimal output; below 10,000 every
     * chip is shown, so the step is 1.
     */
    public static long visibleDifferenceIncrement(long chips) {
        if (chips < 10000) {
            return 1;
        } else if (chips < 1000000) {
            return 100;
        } else if (chips < 1000000000) {
            return 100000;
        } else if (chips < 1000000000000L) {
            return 100000000;
        } else {
            return 100000000000L;
        }
    }
}
