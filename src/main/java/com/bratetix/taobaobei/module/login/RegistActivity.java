/*
 * Registration screen where the user enters a mobile number, requests a verification code, then
 * submits the number, code and a matching password pair; on a "200" reply the returned token and
 * user id are stored and the screen closes. A successful code request starts a background
 * countdown that posts SendCodeTimeData through EventBus once a second, and onTimeChange receives
 * it on the main thread and shows the remaining seconds on the send button. The flags
 * sendcodeEnable and submitEnable make repeat taps do nothing while a request or countdown runs.
 * EventBus registration in onCreate is undone in onDestroy, which also stops the countdown thread.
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
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.LoginResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegistActivity extends BaseActivity {
    private ImageView iv_back;
    private EditText et_pwd;
    private EditText et_pwd_confirm;
    private EditText et_mobile;
    private EditText et_code;
    private TextView tv_sendcode;
    private TextView tv_submit;

    /**
     * Created on the first successful code request and shut down in onDestroy, which interrupts a
     * running countdown.
     */
    private ExecutorService mExecutorService;
    /**
     * One instance is reused for every tick, so each posted event is the same object with its time
     * overwritten.
     */
    private SendCodeTimeData timeData;
    /**
     * Read and decremented on the worker thread; put back to 60 once a countdown finishes.
     */
    private int delayTime = 60;//延迟时间60s

    /**
     * Cleared when a code request starts; set again on request or parse failure, on a non-"200"
     * reply, on the "0" tick, and after the countdown loop ends.
     */
    private boolean sendcodeEnable = true;
    private boolean submitEnable = true;

    /**
     * A caller's intent is reused, keeping its extras, with only its target class changed.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RegistActivity.class);
        } else {
            intent.setClass(context, RegistActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_regist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be registered for onTimeChange to get countdown ticks; onDestroy undoes it.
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
            // shutdownNow interrupts the countdown's sleep, so its InterruptedException handler
            // returns and no further ticks are posted.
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
        // The activity is the click handler for all three views; onClick picks the action by view
        // id.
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
        if (!sendcodeEnable) {
            return;
        }
        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_2));
            return;
        }
        // Cleared before the request is sent, so taps while it is in flight are ignored.
        sendcodeEnable = false;
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("mobile", mobile);
        params.add("from", "reg");

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users_code?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                sendcodeEnable = true;
            }

            @Override
            public void onHttpSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(t, ResponseResult.class);
                    // Only "200" starts the countdown and leaves the button disabled; any other
                    // code or a parse failure enables it again.
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_2)));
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


    /**
     * With delayTime at 60, ticks "60", "59" … "0" are posted one second apart, 61 events in all;
     * when delayTime reaches -1 the loop ends.
     */
    private void timeStart() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
                // Gives timeData a value before the first tick, which only comes after a
                // one-second sleep.
                timeData.time = String.valueOf(delayTime);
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
                // Puts the start value back so the next countdown begins at 60 again.
                delayTime = 60;//回复60s
                sendcodeEnable = true;
            }
        });
    }


    /**
     * Fields are checked in order: mobile, code, password, confirmation; the first empty one shows
     * its toast and stops. Both password fields share one message, and a mismatch shows another.
     */
    private void submit() {
        if (!submitEnable) {
            return;
        }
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
        // Set back to true on request, parse or save failure; on success the screen finishes.
        submitEnable = false;
        showProgress();
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("type", "1");
        // The mobile number is sent as both external_uid and external_name, and the verification
        // code as token.
        param.add("external_uid", mobile);
        param.add("external_name", mobile);
        param.add("password", pwd);
        param.add("token", code);
        App.getApp().setLoginType("");
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users_oauth?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                submitEnable = true;
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    LoginResponse responseResult = gson.fromJson(t, LoginResponse.class);
                    if (responseResult.getApi_code().equals("200")) //注册成功
                    {
                        // The registration tag is saved and the screen closed only once the user
                        // info has been stored.
                        if (saveLoginInfo(responseResult)) {
                            App.getApp().saveRegistTag(true);
                            finish();//关闭当前界面
                        } else {
                            showToastShort(getResources().getString(R.string.Login_tip_1));
                            submitEnable = true;
                        }
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Regist_tip_2)));
                        submitEnable = true;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    submitEnable = true;
                }
                // Placed after the try/catch, so the progress closes on every outcome of this
                // callback, including a parse error.
                dismissProgress();
            }
        });
    }

    /**
     * Copies the token and the user id into a new UserInfo; returns false if saving throws.
     */
    private boolean saveLoginInfo(LoginResponse loginResponse) {
        UserInfo userInfo = new UserInfo();
        boolean saveflag = false;
        try {
            userInfo.token = loginResponse.token;
            // If the response has no user object this line throws a NullPointerException, which
            // the catch turns into a false return.
            userInfo.userid = loginResponse.user.userid;
            App.getApp().saveUserInfo(userInfo);

            saveflag = true;
        } catch (Exception e) {

        }
        return saveflag;
    }

    /**
     * Runs on the main thread, so the button text can be changed safely from ticks posted by the
     * worker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data != null) {
            // The "0" tick puts back the send-code label and allows a new request; any other value
            // shows the seconds and keeps sending blocked.
            if ("0".equals(data.time)) {
                sendcodeEnable = true;
                tv_sendcode.setText(getResources().getString(R.string.Pwd_txt_4));
            } else {
                sendcodeEnable = false;
                tv_sendcode.setText(data.time);
            }
        }
    }
}
