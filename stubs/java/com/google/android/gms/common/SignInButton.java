// Stand-in for Google Sign-In's SignInButton (com.google.android.gms.common), which no registry serves:
// a plain button View, inflatable from XML, whose label follows its size.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;

    private final TextView label;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
        // Always starts standard: unlike the library's button, XML buttonSize and colorScheme
        // attributes are not read.
        setSize(SIZE_STANDARD);
    }

    public void setSize(int size) {
        label.setText(size == SIZE_WIDE ? "Sign in with Google" : size == SIZE_ICON_ONLY ? "G" : "Sign in");
    }
}
