package com.bratetix.taobaobei.module.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the connectivity broadcast on systems below API 24 (newer ones use a network
 * callback) and posts NetWorkStatus with whether a connected network is left.
 */
public class NetWorkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        NetWorkStatus event = new NetWorkStatus();
        event.available = info != null && info.isConnected();
        EventBus.getDefault().post(event);
    }
}
