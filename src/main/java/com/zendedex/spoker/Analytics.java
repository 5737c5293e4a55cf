/*
 * Wraps Firebase Analytics behind simple calls for generic category events, activity start and
 * stop, app views, screen names and purchases. Every call builds a fresh Bundle and logs it under
 * an event name, except setScreenName, which sets a default parameter instead.
 */
package com.zendedex.spoker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Category values for sendEvent's first argument, stored under the "category" key.
     */
    public static final String CATG_STATE = "State";
    public static final String CATG_STATE_EVENT = "StateEvent";
    public static final String CATG_APP = "App";
    public static final String CATG_HELP = "Help";
    public static final String CATG_IAP = "IAP";
    public static final String CATG_UI = "UI";
    public static final String CATG_POKER_ACTION = "PokerAction";

    public static final String ACTION_LIFECYCLE = "lifecycle";

    public Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logged as event "start" in category "activity", labelled with the activity's full class
     * name.
     */
    public void activityStart(Activity activity) {
        sendEvent("activity", "start", activity.getClass().getName(), null);
    }

    public void activityStop(Activity activity) {
        sendEvent("activity", "stop", activity.getClass().getName(), null);
    }

    /**
     * The name becomes a default parameter carried by events logged afterwards, not an event of
     * its own.
     */
    public void setScreenName(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        firebaseAnalytics.setDefaultEventParameters(bundle);
    }

    public void sendAppView() {
        sendEvent("app", "view", null, null);
    }

    /**
     * Label and value are left out of the bundle when null; the value key is upper-case "VALUE",
     * unlike the other keys.
     */
    public void sendEvent(String category, String name, String label, Long value) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);

        if (label != null) {
            bundle.putString("label", label);
        }

        if (value != null) {
            bundle.putLong("VALUE", value);
        }

        firebaseAnalytics.logEvent(name, bundle);
    }

    /**
     * revenue is unboxed by putDouble, so it must not be null; the same holds for price and
     * quantity in sendItem.
     */
    public void sendTransaction(String transactionId, Double revenue, String currency) {
        Bundle bundle = new Bundle();
        bundle.putString("transaction_id", transactionId);
        bundle.putDouble("revenue", revenue);
        bundle.putString("currencyCode", currency);
        firebaseAnalytics.logEvent("purchase_transaction", bundle);
    }

    public void sendItem(String transactionId, String name, String sku, Double price, Long quantity, String currency) {
        Bundle bundle = new Bundle();
        bundle.putString("transaction_id", transactionId);
        bundle.putString("name", name);
        bundle.putString("sku", sku);
        bundle.putDouble("price", price);
        bundle.putLong("quantity", quantity);
        bundle.putString("currencyCode", currency);
        firebaseAnalytics.logEvent("purchase", bundle);
    }

}
