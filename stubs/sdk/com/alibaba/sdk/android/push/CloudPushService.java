// Stand-in for the Alibaba Cloud push SDK's service com.alibaba.sdk.android.push.CloudPushService (not
// served by any registry). There is no push channel here: binding an account succeeds locally and no
// messages ever arrive.
package com.alibaba.sdk.android.push;

public class CloudPushService {

    private String mAccount;

    public void bindAccount(String account, CommonCallback callback) {
        mAccount = account;
        if (callback != null) {
            callback.onSuccess(account);
        }
    }
}
