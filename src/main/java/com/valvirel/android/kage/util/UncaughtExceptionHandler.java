package com.valvirel.android.kage.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught exception handler to report uncaught exceptions on the Android system. The method
 * install() must be called to set this in the system.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static Thread.UncaughtExceptionHandler previousHandler;
    /**
     * These placeholders appear in the log until initFromContext is called.
     */
    private static String appPackage = "???";
    private static String appVersionName = "???";

    /**
     * Install the uncaught exception handler
     */
    public static void install() {
        // Keeps the first handler seen, so calling install() again does not make this handler
        // chain to itself.
        if (previousHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
    }

    /**
     * Init version and package name from a Context.
     */
    public static void initFromContext(Context context) {
        appVersionName = AndroidUtils.getAppVersionName(context, "not set");
        appPackage = AndroidUtils.getAppPackageName(context, "not set");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Log the exception stack trace.
        StringWriter sw = new StringWriter(1000);
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        Log.e("UncaughtExceptionHandle", "App: " + appPackage + " Version: " + appVersionName +
                " Thread: " + thread.getName() + "\n" + sw.getBuffer().toString());

        // Report
        if (previousHandler != null) {
            // Passing on lets the earlier handler, usually the system default, still run after the
            // log line.
            previousHandler.uncaughtException(thread, e);
        } else {
            // e is kept as the cause so its stack trace is preserved.
            throw new Error("UncaughtExceptionHandler: " + e.toString(), e);
        }
    }
}
