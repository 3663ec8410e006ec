/*
 * Binds a WeChat account. WeChat authorization through UMShareAPI starts as soon as the screen is
 * created, and this activity is the listener that receives its callbacks. On completion, the
 * openid, screen name, access token and unionid go to the bind endpoint with type "4". The outcome
 * text is written into one shared WxResultData and posted on EventBus, and onWxResult then shows
 * it in tv_tip. onActivityResult passes results on to UMShareAPI so the SDK receives the outcome
 * of the WeChat screen.
 */
package com.bratetix.taobaobei.module.setting.bindwx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.login.Oauths;
import com.bratetix.taobaobei.pojo.setting.BindResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Map;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindWxActivity extends BaseActivity implements UMAuthListener {

    private TextView tv_tip;
    private ImageView iv_back;
    private UMShareAPI mUMShareAPI;
    /**
     * One instance serves every outcome; each path overwrites info and then posts this same
     * object.
     */
    private WxResultData wxResultData = new WxResultData();
    /**
     * Screen name from the authorization, used to fill a blank external_name in the bind response.
     */
    private String wxNick;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BindWxActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bindwx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // There is no button; authorization begins as soon as the screen is set up.
        login(SHARE_MEDIA.WEIXIN);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Leaving the screen clears the WeChat authorization and releases the SDK instance.
        UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.WEIXIN, null);
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    private void login(SHARE_MEDIA platform) {
        if (mUMShareAPI == null) {
            mUMShareAPI = UMShareAPI.get(this);
        }
        // Requests the user's WeChat profile; the result arrives in this activity's onStart,
        // onComplete, onError or onCancel.
        mUMShareAPI.getPlatformInfo(this, platform, this);
    }


    @Override
    public void onStart(SHARE_MEDIA platform) {
        //授权开始的回调
        showProgress();

    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        // Error and cancel both show the same authorization-failure text through the event path.
        dismissProgress();
        wxResultData.info = getResources().getString(R.string.Login_Oauth_failure);
        EventBus.getDefault().post(wxResultData);
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        dismissProgress();
        // Only WEIXIN is handled; for any other platform only the progress is hidden.
        switch (platform) {
            case WEIXIN:
                String openid_wx = data.get("openid");
                String screen_name_wx = data.get("screen_name");
                String token_wx = data.get("access_token");
                String unionid_wx = data.get("unionid");
                bindWX(openid_wx, screen_name_wx, token_wx, unionid_wx);
                break;

        }
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {
        dismissProgress();
        wxResultData.info = getResources().getString(R.string.Login_Oauth_failure);
        EventBus.getDefault().post(wxResultData);
    }

    private void bindWX(String openid, String external_name, String token, String unionid) {
        wxNick = external_name;
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Type "4" marks a WeChat bind, the value the response loop matches; the unionid is sent
        // as "other".
        params.add("type", "4");
        params.add("external_uid", openid);
        params.add("external_name", external_name);
        params.add("token", token);
        params.add("other", unionid);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users/bind?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // A network failure only shows a toast; nothing is posted, so tv_tip keeps its
                // earlier text.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    BindResponse responseResult = gson.fromJson(string, BindResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // A blank external_name on a type "4" entry is filled with the WeChat
                        // screen name before the data is saved.
                        ArrayList<Oauths> oauthses = responseResult.data.oauths;
                        if (oauthses != null && oauthses.size() != 0) {
                            for (Oauths oauths : oauthses) {
                                if ("4".equals(oauths.type)) {//微信绑定
                                    if (TextUtils.isEmpty(oauths.external_name)) {
                                        oauths.external_name = wxNick;
                                    }
                                }
                            }
                        }
                        boolean isNewUser = saveUserInfo(responseResult.data);
                        if (isNewUser) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                        wxResultData.info = getResources().getString(R.string.Bind_txt_2);
                    } else {
                        wxResultData.info = responseResult.getApi_msg(getResources().getString(R.string.Bind_txt_3));
                    }
                } catch (Exception e) {
                    wxResultData.info = getResources().getString(R.string.Tip_JSON_PARSE_E);
                }
                // Posted after success, a non-200 reply or a parse failure alike.
                EventBus.getDefault().post(wxResultData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxResult(WxResultData event) {
        // Reads the field rather than the event argument. Each post in this class sends
        // wxResultData itself, so the two are the same object here; empty info leaves the current
        // text.
        if (!TextUtils.isEmpty(wxResultData.info)) {
            tv_tip.setText(wxResultData.info);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
