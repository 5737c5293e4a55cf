/*
 * Application subclass that builds the app-wide singletons in onCreate and exposes them through
 * static getters that go through the single stored instance.
 */
package com.zendedex.spoker;

import com.valvirel.android.kage.BaseApp;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.UserPreferences;

public class PokerApp extends BaseApp {
    private static final String TAG = "PokerApp";
    private static PokerApp app;
    private PokerController controller;
    private UserPreferences userPreferences;
    private PokerSettings settings;
    private Analytics analytics;

    @Override
    public void onCreate() {
        FilteredLog.d(TAG, "App.onCreate()");
        super.onCreate();

        // The static getters dereference app, so getSettings, getController and getUserPreferences
        // throw NullPointerException if called before onCreate has run.
        app = this;
        FilteredLog.setLevel(5);

        analytics = new Analytics(this);
        // userPreferences is created before the controller and settings, which both take it.
        userPreferences = new UserPreferences(this);
        controller = new PokerController(this, userPreferences, analytics);
        settings = new PokerSettings(userPreferences);
        ChipUtils.initAmountChars(getResources());
    }

    public static PokerApp getApp() {
        return app;
    }

    public static PokerSettings getSettings() {
        return app.settings;
    }

    public static PokerController getController() {
        return app.getControllerInstance();
    }

    public PokerController getControllerInstance() {
        return controller;
    }

    public static UserPreferences getUserPreferences() {
        return app.userPreferences;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
