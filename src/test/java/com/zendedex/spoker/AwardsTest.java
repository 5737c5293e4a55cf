/*
 * Starts the app against a server set up by serverSettings, plays as a guest and follows two chip
 * awards through the UI. The lottery grant's amount is parsed from the controller's logged event
 * and compared with the award dialog, the home bankroll and an analytics log line. The daily alarm
 * is then fired by hand to check the notification it posts. Finally a first hand at a table brings
 * a level-up, shown in the same dialog. The server and the UI's update thread run on their own, so
 * every check polls with a timeout.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.zendedex.standin.start.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The chip awards as the server grants them: the daily lottery at login (with its alarm) and a level-up. */
public class AwardsTest extends AppTestBase {
    @Override
    protected String[] serverSettings() {
        // Port 0 lets the server pick free ports; the short table and robot delays keep a hand
        // quick, and one hand per level makes the first finished hand a level-up.
        return new String[] { "httpPort=0", "tcpPort=0", "tableDelayMillis=200", "robotDelayMillis=200", "handsPerLevel=1" };
    }

    /** A private text field of a layer, as the screen shows it. */
    static String text(Object owner, String field) throws Exception {
        // Goes through the base class's field helper, so a renamed or retyped field fails here
        // with an exception.
        return ((BitmapableText) field(owner, field)).getText();
    }

    @Test
    public void lotteryGrantAtLoginSetsTheAlarmAndALevelUpShowsItsAward() throws Exception {
        startAndPlayAsGuest();
        Context context = RuntimeEnvironment.getApplication();
        MainScene scene = device.getActivity().getMainScene();
        ChipAwardDialog award = scene.getChipAwardDialog();
        assertTrue("award dialog", waitOnUpdateThread(() -> award.getParentLayer() != null, 10000));
        // The test does not fix the grant amount, so it is parsed from the first logged incoming
        // lottery grant event; get() throws if none was logged.
        Matcher grant = Pattern.compile("grantAmount: (\\d+)").matcher(ShadowLog.getLogsForTag("PokerController").stream()
            .filter(l -> l.msg.startsWith("<- Event { type: EVENT_LOTTERY_GRANT")).findFirst().get().msg);
        assertTrue(grant.find());
        long amount = Long.parseLong(grant.group(1));
        assertEquals(ChipUtils.formatChipsFully(amount), text(award, "amountText"));
        assertEquals(context.getString(R.string.lottery_grant_congrats), text(award, "congratsText"));
        // The home count must reach the starting 10000 plus the grant; a grant of 500, for
        // example, should show as formatChips(10500).
        String bankroll = ChipUtils.formatChips(10000 + amount);
        assertTrue("bankroll grows", device.runUntil(() -> {
            try {
                return bankroll.equals(text(scene.getHomeLayer(), "chipCountText"));
            } catch (Exception e) {
                // The polling lambda cannot throw a checked exception, so a reflection failure is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }, 5000));
        assertTrue("analytics event", waitForLog("FirebaseAnalytics", "name=lotteryGrant,", 1000));

        // The free-chips alarm, a day later and every day; when it fires the receiver posts the notification.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("alarm set", alarm);
        assertEquals(TimeUnit.HOURS.toMillis(24), alarm.getIntervalMs());
        // Sending the alarm's PendingIntent by hand takes the place of waiting a day for it.
        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("notification", device.runUntil(() -> shadowOf(notifications).size() == 1, 5000));
        Notification n = shadowOf(notifications).getNotification(AlarmReceiver.ALARM_TYPE_KEY, AlarmReceiver.ALARM_FREE_CHIPS_READY);
        assertEquals(context.getString(R.string.notification_free_chips_ready), n.extras.getString(Notification.EXTRA_TEXT));

        // Closing the award, then the first hand at a table: with one hand a level, it brings level 2 and 2000 chips.
        GameController.getInstance().queueEventForUpdateThread(() -> award.getOnCloseButton().run());
        assertTrue("award closed", device.runUntil(() -> award.getParentLayer() == null, 5000));
        PokerApp.getController().playNow();
        assertTrue("table screen", waitForScreen("TABLE", 10000));
        PokerApp.getController().sitIn(0, 2000);
        assertTrue("level-up award", waitOnUpdateThread(() -> award.getParentLayer() != null, 15000));
        assertEquals(context.getString(R.string.level_up_congrats), text(award, "congratsText"));
        assertEquals(ChipUtils.formatChipsFully(2000), text(award, "amountText"));
        // The youWon text is the resource string formatted with the new level, 2.
        assertEquals(String.format(context.getString(R.string.level_up_you_won), 2), text(award, "youWonText"));
    }
}
