// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which no registry
// serves: each event is written to the log (tag "FirebaseAnalytics") with its parameters and the defaults.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Bundle defaults = new Bundle();

    /** Names of event parameters. */
    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Parameters added to every later event; null clears them.
     */
    public synchronized void setDefaultEventParameters(Bundle parameters) {
        if (parameters == null) {
            defaults.clear();
        } else {
            defaults.putAll(parameters);
        }
    }

    public synchronized void logEvent(String name, Bundle params) {
        Bundle all = new Bundle(defaults);
        if (params != null) {
            all.putAll(params);
        }
        StringBuilder text = new StringBuilder("Logging event: name=").append(name).append(", params={");
        String sep = "";
        for (String key : all.keySet()) {
            text.append(sep).append(key).append('=').append(all.get(key));
            sep = ", ";
        }
        Log.i(TAG, text.append('}').toString());
    }
}
