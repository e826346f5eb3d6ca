package com.ralnetro.icpooch.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Enabled by ElviriaService while the SDK could not start; starts it again once the
 * network is back.
 */
public class ConnectivityChangeBroadcaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            context.startService(ElviriaService.intentToInitialize(context));
        }
    }
}
