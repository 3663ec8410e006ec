/*
 * Collects an identity verification form and sends it as one POST that also carries two chosen
 * photo files. The form holds name, mobile, SMS code, ID number, job, bank type and account, and
 * agent. Each text edit and each picker result runs checkSubmit, which enables the submit button
 * only while every value is present. A successful code request starts a background countdown that
 * posts SendCodeTimeData through EventBus, and onTimeChange shows it on the main thread. After a
 * successful upload the user profile is fetched again, saved and broadcast, and the screen closes.
 */
package com.bratetix.taobaobei.module.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.identity.agent.AgentChooseActivity;
import com.bratetix.taobaobei.module.login.SendCodeTimeData;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IdentityActivity extends BaseActivity implements TextWatcher{
    private ImageView iv_back;
    private ImageView iv_id_1;
    private ImageView iv_id_2;
    private EditText et_name;
    private EditText et_mobile;
    private EditText et_code;
    private EditText et_identify;
    private EditText et_job;
    private TextView tv_sendcode;
    private TextView tv_submit;
    /**
     * Created on the first successful code request, so it stays null if no code was ever sent.
     */
    private ExecutorService mExecutorService;
    /**
     * One instance is reused for every countdown post.
     */
    private SendCodeTimeData timeData;
    /**
     * Seconds left in the countdown. The worker thread counts it down and resets it to 60 once the
     * loop ends.
     */
    private int delayTime = 60;
    private boolean sendcodeEnable=true;//标记验证码发送是否可用
    /**
     * Local file paths from the photo picker. photo_1 is uploaded as id_hand_pic and photo_2 as
     * id_pic.
     */
    private String photo_1;
    private String photo_2;
    /**
     * Base progress text, kept so the upload percentage can be appended to the same message.
     */
    private String tip1;
    private LinearLayout bankLL;
    private LinearLayout agentLL;
    private EditText et_count;
    private TextView tv_bank;
    /**
     * banktype and agentid come from the "code" extra of picker results and have no text field of
     * their own.
     */
    private String banktype;
    private String agentid;
    private TextView tv_agent;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, IdentityActivity.class);
        } else {
            intent.setClass(context, IdentityActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_identity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so onTimeChange receives countdown events
        // only while this screen exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow interrupts a running countdown, which then returns without posting
            // again.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_id_1 = (ImageView) findViewById(R.id.iv_id_1);
        iv_id_2 = (ImageView) findViewById(R.id.iv_id_2);
        et_name = (EditText) findViewById(R.id.et_name);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_code = (EditText) findViewById(R.id.et_code);
        et_identify = (EditText) findViewById(R.id.et_identify);
        et_job = (EditText) findViewById(R.id.et_job);
        tv_sendcode = (TextView) findViewById(R.id.tv_sendcode);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_count = (EditText) findViewById(R.id.et_count);
        tv_bank = (TextView) findViewById(R.id.tv_bank);
        bankLL = (LinearLayout) findViewById(R.id.bankLL);
        agentLL = (LinearLayout) findViewById(R.id.agentLL);
        tv_agent = (TextView) findViewById(R.id.tv_agent);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_sendcode.setOnClickListener(this);
        iv_id_1.setOnClickListener(this);
        iv_id_2.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        // Each watched field runs checkSubmit through afterTextChanged. Values set by pickers get
        // the same check in onActivityResult instead.
        et_code.addTextChangedListener(this);
        et_identify.addTextChangedListener(this);
        et_job.addTextChangedListener(this);
        et_mobile.addTextChangedListener(this);
        et_name.addTextChangedListener(this);
        et_count.addTextChangedListener(this);
        bankLL.setOnClickListener(this);
        agentLL.setOnClickListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkSubmit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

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
            case R.id.bankLL:
                chooseBank();
                break;
            case R.id.agentLL:
                chooseAgent();
                break;
            case R.id.iv_id_1:
                takePhoto1();
                break;
            case R.id.iv_id_2:
                takePhoto2();
                break;
        }
    }

    private void checkSubmit() {
        // Disabled first so that every early return below leaves it off. It is enabled only when
        // all ten values (name, mobile, code, bank type, account, ID number, job, both photos,
        // agent) are non-empty.
        tv_submit.setEnabled(false);
        if (TextUtils.isEmpty(et_name.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_mobile.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_code.getText().toString())) {
            return;
        }
        if(TextUtils.isEmpty(banktype)){
            return;
        }
        if(TextUtils.isEmpty(et_count.getText().toString())){
            return;
        }
        if (TextUtils.isEmpty(et_identify.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_job.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(photo_1)) {
            return;
        }
        if (TextUtils.isEmpty(photo_2)) {
            return;
        }
        if(TextUtils.isEmpty(agentid)){
            return;
        }
        tv_submit.setEnabled(true);
    }

    private void sendCode() {
        if(!sendcodeEnable)//验证码还在发送过程
            return;
        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Iden_tip_4));
            return;
        }
        // Cleared before the request so taps made during it do nothing. Every failure path sets it
        // back, while success leaves it false until the countdown ends.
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
                    // Only api_code "200" starts the countdown. If parsing or this check throws,
                    // the catch reports a parse error and allows sending again.
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_2)));
                        timeStart();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_3)));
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
     * Starting at 60, each pass sleeps one second, posts the current value and then decrements.
     * The events carry 60, 59, … 0, which is 61 posts over about 61 seconds, and the loop stops at
     * -1.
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
                timeData.time = String.valueOf(delayTime);
                // The loop runs off the main thread, so text changes happen only in onTimeChange,
                // which EventBus delivers on MAIN.
                while (delayTime >= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return; // the screen is gone (onDestroy's shutdownNow): its countdown ends too
                    }
                    timeData.time = String.valueOf(delayTime);
                    EventBus.getDefault().post(timeData);
                    delayTime--;
                }
                delayTime = 60;//复原
                sendcodeEnable = true;//标记发送可以点击了
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data != null) {
            // "0" is the last value a countdown posts. It restores the button label and allows
            // sending, while any other value shows the seconds left and keeps sending blocked.
            if("0".equals(data.time)){
                sendcodeEnable = true;
                tv_sendcode.setText(getResources().getString(R.string.Iden_txt_8));
            }else{
                sendcodeEnable = false;
                tv_sendcode.setText(data.time);
            }
        }
    }

    /**
     * onActivityResult matches request code 13, stores the chosen file's path in photo_1 and shows
     * it on iv_id_1.
     */
    private void takePhoto1() {
        // 选择照片，结果在onActivityResult中处理
        SysUtil.choosePhoto(this,13);
    }
    /**
     * Request code 14 fills photo_2 and iv_id_2 the same way.
     */
    private void takePhoto2() {
        // 选择照片，结果在onActivityResult中处理
        SysUtil.choosePhoto(this,14);
    }

    /**
     * Reached only through the submit button, which checkSubmit enables only when every value,
     * both photo paths included, is set.
     */
    private void submit() {
        tip1 = getResources().getString(R.string.Iden_tip_5);
        showProgress(tip1);
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("name",et_name.getText().toString());
        params.add("phone",et_mobile.getText().toString());
        // The SMS code is sent under the parameter name token.
        params.add("token",et_code.getText().toString());
        params.add("id_card_no",et_identify.getText().toString());
        params.add("job_desc",et_job.getText().toString());
        params.add("id_hand_pic",new File(photo_1));
        params.add("id_pic",new File(photo_2));
        params.add("banktype",banktype);
        params.add("banknumber",et_count.getText().toString());
        if(!TextUtils.isEmpty(agentid))//有值才加
            params.add("agentid",agentid);

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/userVerify?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onRequestProgress(long cur, long total, boolean done) {
                // Worked example: cur 512 of total 2048 gives 25.0. A longer value such as 33.333…
                // is cut to its first five characters, 33.33, before being appended to tip1.
                float per = (float) cur / total * 100.0F;
                String pers = String.valueOf(per);
                if(pers.length()>5){
                    pers = pers.substring(0,5);
                }
                showProgress(tip1 + " " + pers + "%");
            }

            @Override
            public void onHttpSuccess(String string) {
                dismissProgressAll();
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    // Only a "200" reply leads to a profile refresh. Any other reply keeps the
                    // screen open so the form can be sent again.
                    if(responseResult.getApi_code().equals("200")){
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_6)));
                        getUserInfo();//获取信息
                    }else{
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_7)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Reloads the profile using the stored login token. The screen closes in every case, including
     * a network error, a parse error or a non-200 code, and in those cases the cached user is not
     * replaced.
     */
    private void getUserInfo() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                finish();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(string, User.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // The user object is broadcast only when saveUserInfo reports true, and
                        // the object posted is the one read back from App after saving.
                        if (saveUserInfo(responseResult)) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                    }
                } catch (Exception e) {
                }
                finish();
            }
        });
    }

    private void chooseBank() {
        // The choice comes back through onActivityResult, which stores its code and shows its
        // name.
        BankChooseActivity.startFromResult(this,null);
    }

    private void chooseAgent() {
        AgentChooseActivity.startFromResult(this,null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers change nothing. data is read only after RESULT_OK.
        if(resultCode!= RESULT_OK){
            return;
        }
        if(requestCode == 13){
            photo_1 = SysUtil.getRealpathFromUri(this,data.getData());
            ImageUtil.showFile(this,iv_id_1,150,150,photo_1);
            checkSubmit();
        }else if(requestCode == 14){
            photo_2 = SysUtil.getRealpathFromUri(this,data.getData());
            ImageUtil.showFile(this,iv_id_2,150,150,photo_2);
            checkSubmit();
        }else if(requestCode == 15){
            banktype = data.getStringExtra("code");
            tv_bank.setText(data.getStringExtra("name"));
            checkSubmit();
        }else if(requestCode == 17){
            agentid = data.getStringExtra("code");
            tv_agent.setText(data.getStringExtra("name"));
            checkSubmit();
        }
    }
}
