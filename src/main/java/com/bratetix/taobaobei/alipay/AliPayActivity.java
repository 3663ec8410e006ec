package com.bratetix.taobaobei.alipay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pays one server order with Alipay. The caller passes the order from the charge reply as extras
 * (price, orderid, body, notifyurl, partner, private, seller); the order is signed with the
 * partner's RSA key and handed to the Alipay SDK off the main thread. The outcome is posted as
 * AliPayData for whoever waits on it, shown as a toast, and the screen closes.
 */
public class AliPayActivity extends BaseActivity {

    private static final String RESULT_SUCCESS = "9000";
    private static final String RESULT_PROCESSING = "8000";
    private static final String RESULT_CANCEL = "6001";

    private String mPrice;
    private String mOrderId;
    private String mBody;
    private String mNotifyUrl;
    private String mPartner;
    private String mPrivateKey;
    private String mSeller;

    private ExecutorService mExecutorService;
    private static volatile String mResultStatus;
    private static volatile boolean sPaying;

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mPrice = intent.getStringExtra("price");
        mOrderId = intent.getStringExtra("orderid");
        mBody = intent.getStringExtra("body");
        mNotifyUrl = intent.getStringExtra("notifyurl");
        mPartner = intent.getStringExtra("partner");
        mPrivateKey = intent.getStringExtra("private");
        mSeller = intent.getStringExtra("seller");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alipay);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null || !sPaying) {
            pay();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The SDK call cannot be taken back; the screen closes once it has answered.
    }

    private void pay() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        sPaying = true;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String status = null;
                try {
                    String orderInfo = getOrderInfo();
                    String sign = URLEncoder.encode(sign(orderInfo), "UTF-8");
                    String payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
                    String result = new PayTask(AliPayActivity.this).pay(payInfo, true);
                    status = getResultStatus(result);
                } catch (Exception e) {
                    // A missing or broken key or order counts as a failed payment.
                }
                mResultStatus = status;
                sPaying = false;
                EventBus.getDefault().post(new AliPayData(RESULT_SUCCESS.equals(status)));
            }
        });
    }

    /**
     * Every AliPayData reaches here too; the one this screen posted closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliPayResult(AliPayData data) {
        if (data.success) {
            showToastShort("支付成功");
        } else if (RESULT_PROCESSING.equals(mResultStatus)) {
            showToastShort("支付结果确认中");
        } else if (RESULT_CANCEL.equals(mResultStatus)) {
            showToastShort("支付已取消");
        } else {
            showToastShort("支付失败");
        }
        finish();
    }

    /**
     * The order in Alipay's mobile payment form: key="value" pairs joined by '&'.
     */
    private String getOrderInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("partner=\"").append(mPartner).append("\"");
        sb.append("&seller_id=\"").append(mSeller).append("\"");
        sb.append("&out_trade_no=\"").append(mOrderId).append("\"");
        sb.append("&subject=\"").append(mBody).append("\"");
        sb.append("&body=\"").append(mBody).append("\"");
        sb.append("&total_fee=\"").append(mPrice).append("\"");
        sb.append("&notify_url=\"").append(mNotifyUrl).append("\"");
        sb.append("&service=\"mobile.securitypay.pay\"");
        sb.append("&payment_type=\"1\"");
        sb.append("&_input_charset=\"utf-8\"");
        sb.append("&it_b_pay=\"30m\"");
        return sb.toString();
    }

    /**
     * RSA (SHA1) signature of the order with the partner's PKCS#8 key, Base64 encoded.
     */
    private String sign(String content) throws Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(mPrivateKey, Base64.DEFAULT));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
        Signature signature = Signature.getInstance("SHA1WithRSA");
        signature.initSign(key);
        signature.update(content.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * The SDK answers "resultStatus={code};memo={...};result={...}"; this returns the code.
     */
    private String getResultStatus(String result) {
        if (result == null) {
            return null;
        }
        String key = "resultStatus={";
        int start = result.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = result.indexOf("}", start);
        return end < 0 ? null : result.substring(start, end);
    }
}
