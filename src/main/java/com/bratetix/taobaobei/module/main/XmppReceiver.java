/*
 * Unpacks the serialized XmppEvent from a broadcast's "xmppevent" extra and posts it on EventBus;
 * MainActivity registers this receiver for ACTION and subscribes to the event.
 */
package com.bratetix.taobaobei.module.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public class XmppReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.bratetix.taobaobei.XmppReceiver_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        XmppEvent event = (XmppEvent) intent.getSerializableExtra("xmppevent");
        EventBus.getDefault().post(event);
    }
}
