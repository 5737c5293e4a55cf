/*
 * Handles alarm broadcasts by the integer type in their extras; the free-chips type posts a
 * notification built by NotificationUtils, unless the app instance is missing or the user has
 * turned that notification off in settings. Any other or absent type is only logged, and the
 * broadcast result is set to OK either way.
 */
package com.zendedex.spoker;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valvirel.android.kage.util.FilteredLog;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    public static final String ALARM_TYPE_KEY = "alarmType";
    public static final int ALARM_FREE_CHIPS_READY = 1;

    private static final String CHIPS_CHANNEL_ID = "spoker_chip_alarm";

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1 and lands in the default branch.
        int alarmType = intent.getIntExtra(ALARM_TYPE_KEY, -1);
        switch (alarmType) {
            case ALARM_FREE_CHIPS_READY:
                notifyFreeChipsReady(context);
                break;

            default:
                FilteredLog.e(TAG, "Unknown alarm type: " + alarmType);
        }

        this.setResultCode(Activity.RESULT_OK);
    }

    private void notifyFreeChipsReady(Context context) {
        PokerApp pokerApp = PokerApp.getApp();
        // Settings are read through PokerApp, so without an app instance the alarm is dropped.
        if (pokerApp == null) {
            FilteredLog.e(TAG, "App not setup");
            return;
        }

        if (!PokerApp.getSettings().isNotifyFreeChipsEnabled()) {
            FilteredLog.d(TAG, "Free chips Notification ignored because it is disabled");
            return;
        }

        Intent notificationIntent = NotificationUtils.createNotificationIntent(context);
        PendingIntent pendingIntent = NotificationUtils.createPendingIntent(context, notificationIntent);

        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(context, pendingIntent, CHIPS_CHANNEL_ID);
        builder.setContentText(context.getString(R.string.notification_free_chips_ready));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; recreating an existing channel id on later alarms
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Syrious Poker Chips";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHIPS_CHANNEL_ID, description, importance);
            notificationManager.createNotificationChannel(channel);
        }
        // A fixed tag and id mean a new alarm replaces the previous free-chips notification
        // instead of adding another.
        notificationManager.notify(ALARM_TYPE_KEY, ALARM_FREE_CHIPS_READY, builder.build());
    }
}
