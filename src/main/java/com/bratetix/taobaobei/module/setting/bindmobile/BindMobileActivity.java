/*
 * Binds a mobile number to the account in two server calls: one asks for a verification code, the
 * other sends the number and the typed code to the bind endpoint. sendCode and submit each block
 * repeat taps with a flag that is cleared when the request starts and set again on every failure
 * path. After a code is sent, a pool thread counts down from 60 and posts SendCodeTimeData through
 * EventBus once a second. onTimeChange receives each post on the main thread and shows the seconds
 * on the send-code label. A successful bind saves the returned user data and closes the screen.
 */
package com.bratetix.taobaobei.module.setting.bindmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.login.SendCodeTimeData;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.Oauths;
import com.bratetix.taobaobei.pojo.setting.BindResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindMobileActivity extends BaseActivity {

    private EditText et_mobile;
    private EditText et_code;
    private TextView tv_sendcode;
    private TextView tv_submit;
    /**
     * Seconds left in the resend countdown; the worker thread in timeStart decrements it and
     * resets it to 60 when its loop ends.
     */
    private int delayTime = 60;
    /**
     * Cleared when a code request starts. It is set again on a network error, a non-200 reply or a
     * parse failure, and when the countdown ends (in onTimeChange on "0" and at the end of the
     * worker loop).
     */
    private boolean sendcodeEnable = true;
    /**
     * Created on the first countdown and reused for later ones; onDestroy shuts it down.
     */
    private ExecutorService mExecutorService;
    private SendCodeTimeData timeData;
    private ImageView iv_back;
    /**
     * Blocks a second bind request while one is pending; every failure path sets it again, while
     * success leaves it false because the screen finishes.
     */
    private boolean submitEnable = true;
    /**
     * Number from the last submit, used to fill a blank external_name in the bind response.
     */
    private String bindMobile;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BindMobileActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bindmobile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes onTimeChange to the countdown events; onDestroy removes the subscription.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            // shutdownNow interrupts the running countdown thread, so its sleep throws and the
            // loop returns; shutdown alone would let it keep posting until it reached zero.
            mExecutorService.shutdownNow();
        }
        // After this, posts from a countdown still running no longer reach the destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_sendcode = (TextView) findViewById(R.id.tv_sendcode);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_sendcode.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sendcode:
                sendCode();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    private void sendCode() {
        // Ignores taps while a code request is pending or the countdown is running.
        if (!sendcodeEnable) {
            return;
        }

        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Bind_txt_6));
            return;
        }

        // Cleared before the request goes out, so taps during the network call are dropped too.
        sendcodeEnable = false;

        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("mobile", mobile);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users/code?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                sendcodeEnable = true;
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    // Only api_code "200" starts the countdown. A null api_code throws here, and
                    // the catch below re-enables sending.
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Bind_txt_8)));
                        timeStart();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Bind_txt_9)));
                        sendcodeEnable = true;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    sendcodeEnable = true;
                }
            }
        });
    }

    private void timeStart() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // The countdown runs off the main thread, so the one-second sleeps do not block the UI.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // One SendCodeTimeData is reused for every tick and every later countdown; each
                // post carries the same object with a new time.
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
                timeData.time = String.valueOf(delayTime);
                // With delayTime at 60 the loop sleeps and then posts "60", "59", … "0": 61 posts
                // over about 61 seconds. The "0" post makes onTimeChange restore the label.
                while (delayTime >= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return; // the screen closed (shutdownNow): its countdown ends with it
                    }
                    timeData.time = String.valueOf(delayTime);
                    EventBus.getDefault().post(timeData);
                    delayTime--;
                }
                // Reset so the next successful code request counts from 60 again.
                delayTime = 60;
                sendcodeEnable = true;
            }
        });
    }

    private void submit() {
        if (!submitEnable) {
            return;
        }

        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Bind_txt_6));
            return;
        }
        // Stored before the code check, so it holds the typed number even when submit then stops
        // on an empty code.
        bindMobile = mobile;

        String code = et_code.getText().toString();
        if (TextUtils.isEmpty(code)) {
            showToastShort(getResources().getString(R.string.Bind_txt_5));
            return;
        }
        // Set only after both fields pass, so a failed check leaves submit usable.
        submitEnable = false;

        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Type "1" marks a mobile bind, the same value the response loop matches. The number goes
        // as both external_uid and external_name, and the code as token.
        params.add("type", "1");
        params.add("external_uid", mobile);
        params.add("external_name", mobile);
        params.add("token", code);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users/bind?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                submitEnable = true;
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    BindResponse responseResult = gson.fromJson(string, BindResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // A blank external_name on a type "1" entry is filled with the number the
                        // user typed, so the saved user info shows it.
                        ArrayList<Oauths> oauthses = responseResult.data.oauths;
                        if (oauthses != null && oauthses.size() != 0) {
                            for (Oauths oauths : oauthses) {
                                if ("1".equals(oauths.type)) {//手机绑定
                                    if (TextUtils.isEmpty(oauths.external_name)) {
                                        oauths.external_name = bindMobile;
                                    }
                                }
                            }
                        }
                        // The boolean from saveUserInfo decides whether the app's current user
                        // info is posted on EventBus for other subscribers.
                        boolean isNewUser = saveUserInfo(responseResult.data);
                        if (isNewUser) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Bind_txt_2)));
                        finish();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Bind_txt_3)));
                        submitEnable = true;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    submitEnable = true;
                }
                // Runs for every response body that arrives, including one that fails to parse;
                // network errors dismiss the progress in onException instead.
                dismissProgress();
            }
        });
    }


    /**
     * Runs on the main thread even though the posts come from the worker, so the view can be
     * updated directly. "0" restores the label and re-enables sending; any other value shows the
     * seconds and keeps it disabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data != null) {
            if ("0".equals(data.time)) {
                sendcodeEnable = true;
                tv_sendcode.setText(getResources().getString(R.string.Bind_txt_4));
            } else {
                sendcodeEnable = false;
                tv_sendcode.setText(data.time);
            }
        }
    }

}
