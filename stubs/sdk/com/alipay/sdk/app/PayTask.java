// Stand-in for the Alipay app-payment SDK's com.alipay.sdk.app.PayTask (not served by any registry).
// Payment is billing and no payment channel exists here: every order answers unpaid, with the result string
// of a payment the user cancelled: resultStatus={6001};memo={用户中途取消};result={}.
// ("9000" would be a successful payment; this stand-in never answers it.)
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String RESULT_USER_CANCEL = "6001";

    public PayTask(Activity activity) {
    }

    /** Pays the signed order string; returns the result string at once (a device SDK blocks, call it off the main thread). */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={" + RESULT_USER_CANCEL + "};memo={用户中途取消};result={}";
    }
}
