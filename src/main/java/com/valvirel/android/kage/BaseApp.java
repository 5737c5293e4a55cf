package com.valvirel.android.kage;

import android.app.Application;

import com.valvirel.android.kage.util.UncaughtExceptionHandler;

public class BaseApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the exception handler with the application context
        UncaughtExceptionHandler.initFromContext(this);
    }
}
