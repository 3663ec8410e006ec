// Stand-in for the Alibaba Cloud push SDK's factory com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
// (not served by any registry): hands out the one local CloudPushService.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static final CloudPushService SERVICE = new CloudPushService();

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
