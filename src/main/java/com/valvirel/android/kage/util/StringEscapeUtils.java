package com.valvirel.android.kage.util;

/**
 * Utilities for escaping Strings.
 */
public class StringEscapeUtils {
    /**
     * Converts non-ASCII character and some HTML special characters to their NCR
     * representation equivalents.
     */
    public static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 127 || c == '\'' | c == '"' | c == '<' | c == '>') {
                // e.g. 'é' becomes "&#233;" and '<' becomes "&#60;"; '&' passes through unchanged.
                sb.append("&#" + (int) c + ";");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
