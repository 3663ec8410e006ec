package com.bratetix.taobaobei.llpay;

import android.app.Activity;
import android.os.Handler;

import com.lianlianpay.securepay.SecurePayService;

/**
 * Pays a LianLian order through the LianLian payment service. The result reaches the caller's
 * handler as message {@code what} whose obj is a JSON string with ret_code and ret_msg (see
 * Constant): "0000" paid, "2008" still processing, anything else failed or cancelled.
 */
public class MobileSecurePayer {

    /**
     * @param content4Pay  the PayOrder as JSON
     * @param isTestServer true to pay on LianLian's test server
     * @return false when the service could not read the order; no message follows then
     */
    public boolean pay(String content4Pay, Handler handler, int what, Activity activity, boolean isTestServer) {
        return SecurePayService.pay(content4Pay, handler, what, activity, isTestServer);
    }
}
