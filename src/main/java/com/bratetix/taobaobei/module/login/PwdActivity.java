/*
 * Password reset screen: the user requests a verification code for a mobile number, then submits
 * the code with a new password entered twice. sendCode posts to users/code and, on success, starts
 * a background countdown that posts a shared SendCodeTimeData on EventBus each second.
 * onTimeChange, registered for the activity's lifetime, shows the remaining seconds and re-enables
 * the send button at zero. submit validates all four fields, posts to users/reset-pwd and closes
 * the screen on api_code "200". The flags sendcodeEnable and submitEnable block repeat taps while
 * a request or the countdown is in progress.
 */
package com.bratetix.taobaobei.module.login;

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
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PwdActivity extends BaseActivity {

    private EditText et_code;
    private TextView tv_submit;
    private ImageView iv_back;
    private EditText et_pwd;
    private EditText et_pwd_confirm;
    private EditText et_mobile;
    private TextView tv_sendcode;
    /**
     * Created on the first successful code send and shut down in onDestroy, which interrupts a
     * running countdown.
     */
    private ExecutorService mExecutorService;
    /**
     * Seconds left; counts down to -1 inside the countdown thread and is then reset to 60.
     */
    private int delayTime = 60;
    /**
     * A single instance reused for every tick; its time field is overwritten before each post.
     */
    private SendCodeTimeData timeData;
    /**
     * False from the moment a code request starts until that request fails or the countdown ends.
     */
    private boolean sendcodeEnable = true;
    /**
     * Blocks double submission; only the failure paths set it back to true, since success closes
     * the screen.
     */
    private boolean submitEnable = true;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, PwdActivity.class);
        } else {
            intent.setClass(context, PwdActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes onTimeChange for the countdown ticks; onDestroy unregisters it.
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
            // shutdown alone would let the running countdown continue, while shutdownNow
            // interrupts its sleep.
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd_confirm = (EditText) findViewById(R.id.et_pwd_confirm);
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
    public void onClick(View view) {
        switch (view.getId()) {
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
        // Ignored while a code request is pending or the countdown is running.
        if (!sendcodeEnable) {
            return;
        }

        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_2));
            return;
        }
        // Disabled before the request so repeated taps send only one request; every failure branch
        // below restores it.
        sendcodeEnable = false;
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("mobile", mobile);
        params.add("from", "findpwd");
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
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_2)));
                        // On success the button stays disabled, and it becomes usable again only
                        // when the countdown reaches zero.
                        timeStart();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_6)));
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

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Timeline: one second after start it posts "60", then "59" and so on. The 61st
                // post, about 61 s in, is "0", which onTimeChange turns back into the send label.
                // delayTime is then -1, which ends the loop.
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
                timeData.time = String.valueOf(delayTime);
                while (delayTime >= 0) {
                    {

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return; // the screen closed (shutdownNow): its countdown ends with it
                        }
                        timeData.time = String.valueOf(delayTime);
                        EventBus.getDefault().post(timeData);
                        delayTime--;
                    }
                }
                // Reset so that the next countdown starts again from 60 seconds.
                delayTime = 60;
                sendcodeEnable = true;
            }

        });
    }


    private void submit() {
        if (!submitEnable) {
            return;
        }
        // Checks run in order: mobile, code, password, confirmation, then equality. The first
        // failure shows its toast and nothing is sent; both empty password fields share Pwd_txt_8.
        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_2));
            return;
        }
        String code = et_code.getText().toString();
        if (TextUtils.isEmpty(code)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_3));
            return;
        }
        String pwd = et_pwd.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_8));
            return;
        }
        String pwd2 = et_pwd_confirm.getText().toString();
        if (TextUtils.isEmpty(pwd2)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_8));
            return;
        }
        if (!pwd.equals(pwd2)) {
            showToastShort(getResources().getString(R.string.Pwd_tip_3));
            return;
        }
        // Set only after validation passes, so a failed check leaves the button usable.
        submitEnable = false;
        showProgress();
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("mobile", mobile);
        param.add("password", pwd);
        param.add("code", code);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users/reset-pwd?", param, new HttpListener() {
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
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_1)));
                        // submitEnable stays false here because the screen is closing.
                        finish();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_5)));
                        submitEnable = true;
                    }

                } catch (Exception ex) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    submitEnable = true;
                }
                dismissProgress();
            }
        });
    }

    /**
     * Runs on the main thread so it may update the view. "0" restores the Pwd_txt_4 label and
     * re-enables sending, while any other value shows the seconds and keeps sending disabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data == null) {
            return;
        }
        if ("0".equals(data.time)) {
            sendcodeEnable = true;
            tv_sendcode.setText(getResources().getString(R.string.Pwd_txt_4));
        } else {
            sendcodeEnable = false;
            tv_sendcode.setText(data.time);
        }

    }

}
