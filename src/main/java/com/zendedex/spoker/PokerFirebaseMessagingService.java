/*
 * Turns Firebase Cloud Messaging data messages that carry a "notificationId" field into system
 * notifications. onMessageReceived parses that id and dispatches on it; the only case handled is
 * the invite-to-play id. Before posting, notifyInviteToPlay checks three things in order: the app
 * is set up, the user's invite setting in PokerSettings is on, and GameActivity is not active. It
 * then builds a notification whose click intent carries the invite code. The message's collapse
 * key is used as the notification tag, so tag and id together decide which earlier notification a
 * new one replaces.
 */
package com.zendedex.spoker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvirel.android.kage.util.FilteredLog;

import java.util.Map;

public class PokerFirebaseMessagingService extends FirebaseMessagingService {
    // Refs
    private static final String TAG = PokerFirebaseMessagingService.class.getSimpleName();

    // Statics
    private static final int NOTIFICATION_ID_INVITE_TO_PLAY = 1;

    /**
     * Firebase calls this when a registration token is issued or replaced; here the token is only
     * logged.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken - FCM token: " + token);
    }

    /**
     * A message whose data has no "notificationId" entry is dropped without any notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: " + remoteMessage.getData());

        Map<String,String> dataMap = remoteMessage.getData();
        String notificationIdStr = dataMap.get("notificationId");
        if(notificationIdStr == null) {
            return;
        }

        String collapseKey = remoteMessage.getCollapseKey();
        // Example: "1" parses to 1 and selects the invite case, while "7" matches no case and
        // shows nothing. A non-numeric value makes parseInt throw NumberFormatException.
        int notificationId = Integer.parseInt(notificationIdStr);

        switch (notificationId) {
            case NOTIFICATION_ID_INVITE_TO_PLAY:
                notifyInviteToPlay(dataMap, collapseKey, notificationId);
                break;

        } // switch()
    } // onMessageReceived

    ///////////////////////////////////////////////////////////////////////
    // NOTIFICATIONS
    ///////////////////////////////////////////////////////////////////////
    private void notifyInviteToPlay(Map<String,String> dataMap, String collapseId, int notificationId) {
        // Checked first because the settings lookup below goes through PokerApp.
        if(PokerApp.getApp() == null) {
            FilteredLog.e(TAG, "App not setup");
            return;
        }

        // Obey user preference - if disabled, do not notify
        if (!PokerApp.getSettings().isNotifyInviteToPlayEnabled()) {
            FilteredLog.d(TAG, "Invite Notification ignored because it is disabled");
            return;
        }

        // Do not notify if user is in game already
        if(GameActivity.isActivityActive()) {
            FilteredLog.d(TAG, "Invite Notification ignored because game is active");
            return;
        }

        String inviterNickName = dataMap.get("nickName");
        String inviteCode = dataMap.get("inviteCode");
        // The "inviteCode" extra travels inside the pending intent to whatever it launches; a
        // message without that field puts a null extra.
        Intent clickIntent = NotificationUtils.createNotificationIntent(this);
        clickIntent.putExtra("inviteCode", inviteCode);

        PendingIntent pendingClickIntent = NotificationUtils.createPendingIntent(this, clickIntent);

        // Get an instance of the Notification manager
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(this, pendingClickIntent, "spoker_invite_channel");
        // The nickname fills the resource's format placeholder; a missing "nickName" field is
        // formatted as the text "null".
        builder.setContentText(String.format(getString(R.string.notification_friend_invites_to_play), inviterNickName));

        // From API 26 a notification posted to a channel that was never created is not shown, so
        // the channel is registered before notify. Its id must match the one given to the builder,
        // and re-creating an existing channel keeps the user's changes to it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "spoker_invite_channel", "Syrious Poker Invites",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyMgr.createNotificationChannel(channel);
        }

        // Build the notification and issue it with the notification manager.
        mNotifyMgr.notify(collapseId, notificationId, builder.build());
    } // notifyInviteToPlay
}
