/*
 * Android broadcast receiver for install referrer intents; on receipt it only writes a debug log
 * line and does nothing else.
 */
package com.zendedex.spoker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvirel.android.kage.util.FilteredLog;

public class InstallReferrerReceiver extends BroadcastReceiver {

	private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		FilteredLog.d(TAG, "IRR Started...");
	}

}
