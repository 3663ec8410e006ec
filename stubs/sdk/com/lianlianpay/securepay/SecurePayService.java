// Stand-in for the LianLian Pay (连连支付) Android SDK's pay entry, which the app's own
// com.bratetix.taobaobei.llpay.MobileSecurePayer calls (no LianLian SDK is served by any registry).
// Payment is billing and no payment channel exists here: every order answers unpaid. The result reaches the
// app's Handler as the SDK's would: message `what` = the app's code, obj = a JSON string with ret_code /
// ret_msg, here {"ret_code":"1006","ret_msg":"用户中途取消支付"} (never "0000" = paid, nor "2008" = processing).
package com.lianlianpay.securepay;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecurePayService {

    private static final String RET_CODE_USER_CANCEL = "1006";

    private SecurePayService() {
    }

    /**
     * Starts paying the order (the order bean as JSON). Returns false when the order could not be read;
     * otherwise the result is posted to the handler later.
     */
    public static boolean pay(String content4Pay, Handler handler, int what, Activity activity, boolean isTestServer) {
        try {
            new JSONObject(content4Pay);
            JSONObject result = new JSONObject();
            result.put("ret_code", RET_CODE_USER_CANCEL);
            result.put("ret_msg", "用户中途取消支付");
            handler.sendMessage(handler.obtainMessage(what, result.toString()));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
