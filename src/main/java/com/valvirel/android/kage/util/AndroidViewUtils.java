package com.valvirel.android.kage.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Helpers for Android view trees.
 */
public class AndroidViewUtils {

    /** Sets the typeface on the given view, when it is a TextView, and on every TextView below it. */
    public static void setTypefacesOnViewTree(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypefacesOnViewTree(group.getChildAt(i), typeface);
            }
        }
    }
}
