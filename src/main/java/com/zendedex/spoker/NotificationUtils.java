/*
 * Static helpers for notifications that reopen GameActivity: createNotificationIntent targets the
 * activity, createPendingIntent wraps that intent, and createNotificationBuilder presets icons,
 * title, vibration and the wrapped intent as the tap action.
 */
package com.zendedex.spoker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private NotificationUtils() { }

    static Intent createNotificationIntent(Context context) {
        Intent notificationIntent = new Intent(context, GameActivity.class);
        // CLEAR_TOP brings a running GameActivity forward and closes activities above it instead
        // of stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return notificationIntent;
    }

    public static PendingIntent createPendingIntent(Context context, Intent intent) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching pending intent first, so
        // the newest intent replaces it; FLAG_IMMUTABLE keeps receivers from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context, PendingIntent pendingIntent, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.notification_icon);
        Resources res = context.getResources();
        Bitmap p = BitmapFactory.decodeResource(res, R.drawable.icon);
        // The app icon is scaled to 128x128 without filtering.
        Bitmap b = Bitmap.createScaledBitmap(p, 128, 128, false);
        builder.setLargeIcon(b);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setAutoCancel(true);
        // The vibration pattern in ms: wait 0, vibrate 300, pause 100, vibrate 300.
        builder.setVibrate(new long[] {0, 300, 100, 300});
        builder.setOnlyAlertOnce(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        return builder;
    }

}
