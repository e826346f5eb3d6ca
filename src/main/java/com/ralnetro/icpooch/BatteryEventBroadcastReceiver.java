/*
 * Re-posts every broadcast it receives, unchanged, on the app's LocalBroadcastManager, so
 * receivers registered there in-process can react to it.
 */
package com.ralnetro.icpooch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BatteryEventBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
