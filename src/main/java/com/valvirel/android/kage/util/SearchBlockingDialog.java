/*
 * A Dialog whose constructors pass straight to the platform Dialog; its only change is that it
 * declines search requests.
 */
package com.valvirel.android.kage.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * {@link android.app.Dialog} that prevents the search key from appearing while visible.
 */
public class SearchBlockingDialog extends Dialog {
    public SearchBlockingDialog(Context context) {
        super(context);
    }

    public SearchBlockingDialog(Context context, int theme) {
        super(context, theme);
    }

    public SearchBlockingDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Returning false reports that no search was started and skips the default Dialog handling
     * that would open search.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
