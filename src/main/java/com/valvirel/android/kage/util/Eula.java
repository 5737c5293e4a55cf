package com.valvirel.android.kage.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * End User License Agreement check.
 */
public class Eula {

    private static final String PREFERENCES_EULA = "eula";
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
    private static final String ASSET_EULA = "text/Eula.txt";

    /**
     * Shows EULA dialog if it's not yet accepted or forced.
     *
     * @param activity        activity from which this dialog is shown
     * @param titleId         dialog's title
     * @param acceptButtonId  [accept] button label
     * @param rejectButtonId  [reject] button label
     * @param showInInfoMode  true for forcing viewing even after acceptance
     * @return <code>true</code> if EULA has already been accepted, <code>false</code> if the dialog was shown
     */
    public static boolean show(final Activity activity, int titleId, int acceptButtonId, int rejectButtonId,
                               boolean showInInfoMode) {
        // Returns true when EULA was already accepted and info mode is off. Otherwise it shows the
        // dialog and returns false at once, without waiting for the user's choice.
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,
                Activity.MODE_PRIVATE);
        if (showInInfoMode || !preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(titleId);
            builder.setCancelable(true);
            if (showInInfoMode) {
                // Info mode offers only OK. The dismiss listener below still finishes the activity
                // if EULA was never accepted.
                builder.setPositiveButton(android.R.string.ok, null);
            } else {
                builder.setPositiveButton(acceptButtonId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() stores the flag before the dialog dismisses, so the dismiss
                        // check below sees the acceptance.
                        accept(preferences);
                    }
                });
                builder.setNegativeButton(rejectButtonId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refuse(activity);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        refuse(activity);
                    }
                });
            }
            builder.setMessage(readEula(activity));
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                /*
                 * If the message is dismissed for any other reason than accepting,
                 * consider it was not accepted
                 */
                public void onDismiss(DialogInterface dialog) {
                    // Covers every close path except accept, including the OK button in info mode.
                    if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
                        refuse(activity);
                    }
                }
            });
            AndroidUtils.show(dialog);
            return false;
        }
        return true;
    }

    private static void accept(SharedPreferences preferences) {
        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    }

    private static void refuse(Activity activity) {
        activity.finish();
    }

    /**
     * Each line is re-terminated with '\n'. A read failure yields an empty message rather than an
     * error.
     */
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            // Runs on every path. The null check in closeStream covers a failed open, where `in`
            // was never assigned.
            closeStream(in);
        }
    }

    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

}
