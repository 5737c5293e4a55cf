/*
 * Blends two colors packed as ARGB ints, one 8-bit channel at a time.
 */
package com.valvirel.android.kage.util;

public class ColorUtils {
    public static int interpolateColors(int a, int b, float percentage) {
        final float inversePercentage = 1f - percentage;
        // percentage weights a, not b: with 0.25, channels of 200 in a and 100 in b give
        // 200*0.25+100*0.75 = 125.
        int red = Math.round(((a >>> 16) & 0xff) * percentage + ((b >>> 16) & 0xff) * inversePercentage);
        int green = Math.round(((a >>> 8) & 0xff) * percentage + ((b >>> 8) & 0xff) * inversePercentage);
        int blue = Math.round((a & 0xff) * percentage + (b & 0xff) * inversePercentage);
        int alpha = Math.round(((a >>> 24) & 0xff) * percentage + ((b >>> 24) & 0xff) * inversePercentage);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
