/*
 * Checks that an install-referrer broadcast sent to the app's own package reaches its receiver. It
 * does this by looking for the receiver's start message in Robolectric's captured log.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.valvirel.android.kage.util.FilteredLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InstallReferrerJobTest {
    @Test
    public void theStoresInstallBroadcastReachesTheReceiverWhichLogsIt() {
        // the dev environment's config logs at this level (PokerController)
        FilteredLog.setLevel(Log.VERBOSE);
        Context app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit to this app's package. The referrer extra
        // carries a query-string style value.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
            .putExtra("referrer", "utm_source=friend_invite"));
        // Robolectric delivers broadcasts through the main looper, so idling it runs the receiver
        // before the log is read; without it the assertion would find no entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("InstallReferrerReceiver").stream().anyMatch(l -> l.msg.contains("IRR Started")));
    }
}
