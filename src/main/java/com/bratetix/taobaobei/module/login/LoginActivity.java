/*
 * Sign-in screen that accepts either a mobile number and password or a QQ, WeChat or Weibo
 * authorization through the Umeng social SDK. Password sign-in posts to users_login. A platform
 * sign-in first fetches the user's profile via getPlatformInfo, whose UMAuthListener callbacks on
 * this activity feed loginQQ, loginWX or loginSina, and each of those sends a GET to users_oauth.
 * Both paths parse a LoginResponse, store its token and user id through App, then call checkUser,
 * which posts LoginSuccessData on EventBus and closes the screen. The chosen login type is kept in
 * App so onDestroy can revoke that platform's authorization.
 */
package com.bratetix.taobaobei.module.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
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
import com.bratetix.taobaobei.pojo.login.LoginResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseActivity implements UMAuthListener {

    private TextView tv_login;
    private TextView tv_regist;
    private TextView tv_forget;
    private EditText et_mobile;
    private EditText et_pwd;
    private TextView login_tv_clause;
    private ImageView login_iv_weichat;
    private ImageView login_iv_qq;
    private ImageView login_iv_weibo;
    private ImageView iv_back;
    /**
     * Created on the first platform login and reused after that; onDestroy and onActivityResult
     * call UMShareAPI.get directly instead of using this field.
     */
    private UMShareAPI mUMShareAPI;

    /**
     * Reuses a caller's intent, keeping its extras, and retargets it at LoginActivity, or builds a
     * fresh intent when intent is null.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, LoginActivity.class);
        } else {
            intent.setClass(context, LoginActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a screen reopened while a user is already stored
        // closes at once instead of asking again.
        checkUser();
    }

    @Override
    protected void onDestroy() {
        try{
            // Login type "3" is QQ, "4" WeChat and "2" Weibo, matching the codes that loginQQ,
            // loginWX and loginSina store. Only that platform's authorization is deleted, and the
            // empty type set by password login deletes none. Exceptions are swallowed so the
            // release and super call below still run.
            if("3".equals(App.getApp().getLoginType())){
                UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.QQ,null);
            }
            else if("4".equals(App.getApp().getLoginType())){
                UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.WEIXIN,null);
            }
            else if("2".equals(App.getApp().getLoginType())){
                UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.SINA,null);
            }
        }
        catch (Exception e){

        }
        // Releases the SDK instance for this activity after the revoke call above has been issued.
        UMShareAPI.get( this ).release();
        super.onDestroy();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Underlines the terms link by setting the paint flags directly; setFlags replaces any
        // other flags the paint had.
        login_tv_clause.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_regist = (TextView) findViewById(R.id.tv_regist);
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        login_tv_clause = (TextView) findViewById(R.id.login_tv_clause);
        login_iv_weichat = (ImageView) findViewById(R.id.login_iv_weichat);
        login_iv_qq = (ImageView) findViewById(R.id.login_iv_qq);
        login_iv_weibo = (ImageView) findViewById(R.id.login_iv_weibo);
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_regist.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
        login_iv_weichat.setOnClickListener(this);
        login_iv_qq.setOnClickListener(this);
        login_iv_weibo.setOnClickListener(this);
        login_tv_clause.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Calls the base handler first, then routes by view id; each third-party icon passes its
        // own platform to login.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_login:
                checkLogin();
                break;
            case R.id.tv_regist:
                toRegistActivity();
                break;
            case R.id.tv_forget:
                toPwdActivity();
                break;
            case R.id.login_iv_weichat:
                login(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.login_iv_qq:
                login(SHARE_MEDIA.QQ);
                break;
            case R.id.login_iv_weibo:
                login(SHARE_MEDIA.SINA);
                break;
            case R.id.login_tv_clause: {
                Intent intent = new Intent();
                // The terms page opens in WebActivity, with its URL and title passed as the "url"
                // and "title" extras.
                intent.putExtra("url", NetConfig.HOST + "iumobile_beibei/apis/help_page.php?userid=4&type=new");
                intent.putExtra("title", getResources().getString(R.string.Login_txt_11));
                WebActivity.startFrom(this, intent);
                break;
            }
            default:
                break;
        }
    }

    // ========用户事件========

    private void toRegistActivity() {
        RegistActivity.startFrom(this, null);
    }

    private void toPwdActivity() {
        PwdActivity.startFrom(this, null);
    }

    /**
     * 检查用户是否已经存在
     */
    private void checkUser() {
        // A non-null stored UserInfo counts as signed in; after a server login, saveLoginInfo is
        // what makes it non-null.
        if (App.getApp().getUserInfo() != null) {
            nextActivity();
        }
    }

    /**
     * 检查输入
     */
    private void checkLogin() {
        // Fields are checked in order, mobile then password, and the first empty one shows its
        // prompt and returns before any request is sent.
        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Login_txt_2));
            return;
        }
        String pwd = et_pwd.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            showToastShort(getResources().getString(R.string.Login_txt_3));
            return;
        }
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("username", mobile);
        params.add("password", pwd);
        // Clears any earlier platform login type so that onDestroy does not revoke a third-party
        // authorization after a password sign-in.
        App.getApp().setLoginType("");
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users_login?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    LoginResponse responseResult = gson.fromJson(string, LoginResponse.class);
                    // Success needs api_code "200" and a successful save, after which checkUser
                    // finds the new UserInfo and finishes the screen. A non-200 reply shows the
                    // server message, falling back to Login_tip_1.
                    if (responseResult.getApi_code().equals("200")) {
                        if (saveLoginInfo(responseResult)) {
                            checkUser();
                        }else {
                            showToastShort(getResources().getString(R.string.Login_tip_1));
                        }
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Login_tip_1)));
                    }

                } catch (Exception ex) {
                    // Any parse failure or missing field in the handling above, such as a null
                    // api_code, lands here, so a malformed body shows the JSON error toast instead
                    // of crashing.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Progress is dismissed after every outcome of a received reply, including the one
                // where finish has already been requested.
                dismissProgress();
            }
        });
    }

    private void login(SHARE_MEDIA platform){
        // The SDK instance is fetched once and cached; the profile result comes back through this
        // activity's UMAuthListener methods.
        if(mUMShareAPI == null){
            mUMShareAPI = UMShareAPI.get( this );
        }
        mUMShareAPI.getPlatformInfo( this, platform, this);
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        // The progress shown here is dismissed by whichever of onComplete, onError or onCancel
        // follows.
        showProgress();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
        dismissProgress();
        showToastShort(getResources().getString(R.string.Login_Oauth_failure));
    }

    @Override
    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
        // The profile map's keys differ per platform, so each branch picks its own id fields.
        // Gender becomes "0" when it equals that platform's value ("女" for QQ, "0" for WeChat, "f"
        // for Weibo) and "1" otherwise. The gender key must be present, because equals is called
        // on the value it returns.
        dismissProgress();
        switch (share_media){
            case QQ:
                loginQQ(map.get("openid"),map.get("access_token"),map.get("screen_name"),map.get("profile_image_url"),map.get("gender").equals("女")?"0":"1");
                break;
            case WEIXIN:
                loginWX(map.get("unionid"),map.get("openid"),map.get("screen_name"),map.get("profile_image_url"),map.get("gender").equals("0")?"0":"1");
                break;
            case SINA:
                loginSina(map.get("uid"),map.get("screen_name"),map.get("profile_image_url"),map.get("gender").equals("f")?"0":"1");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media, int i) {
        dismissProgress();
        showToastShort(getResources().getString(R.string.Login_Oauth_failure));
    }

    private void loginQQ(String openid,String access_token,String external_name,String avatar,String gender){
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // QQ sends its openid as the external id, together with the access token.
        params.add("type","3");//3是qq
        params.add("external_uid",openid);
        params.add("access_token",access_token);
        params.add("external_name",external_name);
        params.add("avatar",avatar);
        params.add("gender",gender);
        App.getApp().setLoginType("3");//3是qq
        loginPlatform(params);
    }

    private void loginWX(String unionid,String openid,String external_name,String avatar,String gender){
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("type","4");//4是微信
        params.add("external_uid",unionid);
        // WeChat sends unionid as both external_uid and other, and sends openid separately.
        params.add("other",unionid);
        params.add("openid",openid);
        params.add("external_name",external_name);
        params.add("avatar",avatar);
        params.add("gender",gender);
        App.getApp().setLoginType("4");//4是微信
        loginPlatform(params);
    }

    private void loginSina(String unionid,String external_name,String avatar,String gender){
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("type","2");//2是微博
        // Weibo's uid travels as external_uid, and no token is sent.
        params.add("external_uid",unionid);
        params.add("external_name",external_name);
        params.add("avatar",avatar);
        params.add("gender",gender);
        App.getApp().setLoginType("2");//2是微博
        loginPlatform(params);
    }

    private void loginPlatform(HttpUtils.RequestParam params) {
        showProgress();
        // Unlike password login, this is a GET to users_oauth; the reply handling mirrors
        // checkLogin apart from the is_reg check.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users_oauth?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    LoginResponse responseResult = gson.fromJson(string, LoginResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        if (saveLoginInfo(responseResult)) {
                            // Only the exact string "true" in is_reg sets the registration tag in
                            // App, and it is set before checkUser finishes the screen.
                            if ("true".equals(responseResult.is_reg)){
                                App.getApp().saveRegistTag(true);
                            }
                            checkUser();
                        }else {
                            showToastShort(getResources().getString(R.string.Login_tip_1));
                        }
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Login_tip_1)));
                    }
                } catch (Exception ex) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    private boolean saveLoginInfo(LoginResponse loginResponse) {
        // The token and the user id (which the chat service signs in with) are copied into UserInfo;
        // the rest is fetched afterwards. Returns false if saving throws, and callers then show
        // Login_tip_1.
        UserInfo userInfo = new UserInfo();
        boolean success = false;
        try {
            userInfo.token = loginResponse.token;
            userInfo.userid = loginResponse.user.userid;
            App.getApp().saveUserInfo(userInfo);
            success = true;
        }catch (Exception e){
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the Umeng SDK, which is how platform authorization results
        // reach onComplete, onError or onCancel.
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
    }

    private void nextActivity(){
        // Posts a fresh LoginSuccessData to EventBus subscribers before closing this screen.
        EventBus.getDefault().post(new LoginSuccessData());
        finish();
    }

}
