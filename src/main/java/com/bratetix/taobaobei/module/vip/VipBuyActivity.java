/*
 * Shows a purchase screen for one VIP plan taken from the launching intent, and buys it for a user
 * number that is prefilled or typed into a field. The field starts with the signed-in user's own
 * number. A toggle row lets the user clear it and enter another number, after which the same row
 * becomes a lookup that fetches that user's nickname over HTTP. The lookup stores its result in
 * mUserName and posts an empty UserInfoData event through EventBus, and a main-thread subscriber
 * copies mUserName into the nickname view. Submitting sends the field's number to the buy endpoint
 * for the plan's id and closes the screen when api_code is "200".
 */
package com.bratetix.taobaobei.module.vip;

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
import com.bratetix.taobaobei.module.zuojia.UserInfoData;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.shop.Vip;
import com.bratetix.taobaobei.util.HttpUtils;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipBuyActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_other;
    private TextView tv_time;
    private TextView tv_price;
    private TextView tv_haoma;
    private EditText et_usernumber;
    private TextView tv_nick;
    private TextView tv_submit;

    private LinearLayout otherLL;//点击切换别的用户ID
    private LinearLayout otherokLL;//查询别的用户ID信息
    private int okMode = 0;      //okLL的内容模式， 0 切换。1 查询
    /**
     * Read from the "vip" extra in onGetIntent; when it is null, showHorseInfo finishes the
     * activity, so the click handlers rely on it being set.
     */
    private Vip mVIP;
    private TextView tv_balancename;

    /**
     * One shared instance is posted as the EventBus signal after each lookup; it carries no data
     * itself, and the nickname travels through mUserName.
     */
    private UserInfoData userInfoData = new UserInfoData();
    /**
     * Set to the looked-up nickname, or to "" on any failure, just before the event is posted;
     * onUserInfoChange reads it.
     */
    private String mUserName;

    /**
     * Reuses the caller's intent so its extras are kept; with null the new intent has no "vip"
     * extra, so showHorseInfo finishes the screen at once.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, VipBuyActivity.class);
        } else {
            intent.setClass(context, VipBuyActivity.class);
        }
        context.startActivity(intent);
    }

    public static void startFrom(Context context, Vip vip) {
        Intent intent = new Intent(context, VipBuyActivity.class);
        intent.putExtra("vip", vip);
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_vipbuy);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // The key must match the one written in startFrom(Context, Vip).
        mVIP = (Vip) intent.getSerializableExtra("vip");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so onUserInfoChange can
        // receive events for the whole life of the activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showHorseInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

        iv_back = (ImageView) findViewById(R.id.iv_back);
        otherLL = (LinearLayout) findViewById(R.id.otherLL);
        otherokLL = (LinearLayout) findViewById(R.id.otherokLL);

        tv_other = (TextView) findViewById(R.id.tv_other);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_haoma = (TextView) findViewById(R.id.tv_haoma);
        et_usernumber = (EditText) findViewById(R.id.et_usernumber);
        tv_nick = (TextView) findViewById(R.id.tv_nick);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_balancename = (TextView) findViewById(R.id.tv_balancename);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        otherokLL.setOnClickListener(this);
        otherLL.setOnClickListener(this);

        et_usernumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also fires on programmatic setText (the clear in onClick, the restore of
                // the own number, the initial fill), so okMode always follows the field: any text
                // means query mode (1), empty means switch-back mode (0).
                // The shown nickname belongs to the old number, so it is cleared on every change.
                tv_nick.setText("");
                String usernumber = et_usernumber.getText().toString();
                int len = usernumber.length();
                if (len > 0) {
                    //查询
                    tv_other.setText(getResources().getString(R.string.Shop_txt_16));
                    okMode = 1;
                } else {
                    tv_other.setText(getResources().getString(R.string.Shop_txt_11));
                    okMode = 0;
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
            // Clearing the field runs the watcher with empty text, which sets okMode to 0 and the
            // row label to Shop_txt_11 until the user types.
            case R.id.otherLL:
                otherLL.setVisibility(View.GONE);
                otherokLL.setVisibility(View.VISIBLE);
                et_usernumber.setEnabled(true);
                et_usernumber.setText("");
                tv_nick.setText("");
                break;
            case R.id.otherokLL:
                if (okMode == 0) {
                    otherLL.setVisibility(View.VISIBLE);
                    otherokLL.setVisibility(View.GONE);
                    et_usernumber.setEnabled(false);
                    // Restoring the own number runs the watcher, which clears tv_nick and sets
                    // okMode to 1, so the nickname has to be set after the number; okMode being 1
                    // has no effect while otherokLL is hidden, and the next tap on otherLL clears
                    // the field back to mode 0.
                    et_usernumber.setText(App.getApp().getUserInfo().usernumber);
                    tv_nick.setText(App.getApp().getUserInfo().nickname);
                } else if (okMode == 1) {
                    // Reached only with okMode 1, which the watcher sets only for non-empty text,
                    // so the lookup never runs with an empty number.
                    queryUserInfo();
                }
                break;
        }

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The balance label text comes from the app-wide config rather than from a string
        // resource.
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showHorseInfo() {
        if (mVIP == null) {
            finish();
        } else {
            tv_haoma.setText(mVIP.name);
            // The number is set before the nickname for the same reason as in onClick: the watcher
            // clears tv_nick on every change.
            et_usernumber.setText(App.getApp().getUserInfo().usernumber);
            tv_nick.setText(App.getApp().getUserInfo().nickname);

            String time = "";
            String aging = mVIP.aging;
            String aging_unit = mVIP.aging_unit;
            String tian = this.getResources().getString(R.string.Shop_txt_17);
            String yue = this.getResources().getString(R.string.Shop_txt_18);
            String nian = this.getResources().getString(R.string.Shop_txt_19);
            String ge = this.getResources().getString(R.string.Shop_txt_20);
            // Builds the duration label by comparing aging_unit with the localized strings tian,
            // yue and nian, and an empty aging counts as 1. Only yue gets ge inserted between
            // count and unit, e.g. aging "3" gives "3" + ge + yue, while the other units are plain
            // concatenation. A unit matching none of the three leaves time empty.
            if (aging_unit.equals(tian)) {
                if (TextUtils.isEmpty(aging)) {
                    time = "1" + tian;
                } else {
                    time = aging + aging_unit;
                }
            } else if (aging_unit.equals(yue)) {
                if (TextUtils.isEmpty(aging)) {
                    time = "1" + ge + yue;
                } else {
                    time = aging + ge + aging_unit;
                }
            } else if (aging_unit.equals(nian)) {
                if (TextUtils.isEmpty(aging)) {
                    time = "1" + nian;
                } else {
                    time = aging + aging_unit;
                }
            }
            tv_time.setText(time);
            tv_price.setText(mVIP.price);
        }
    }

    private void submit() {
        // The number sent is whatever the field holds, whether or not a lookup was made for it.
        String user = et_usernumber.getText().toString();
        //确认购买
        if (TextUtils.isEmpty(user)) {
            this.showToastShort(this.getResources().getString(R.string.Shop_txt_9));
            return;
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("bb_id", user);
        // The plan id goes into the URL path, and the target user number goes in as the bb_id
        // parameter.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/vip/buy/" + mVIP.id + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    // A reply that fails to parse, or that has no api_code (equals on null
                    // throws), lands in the catch and shows the parse-error toast.
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(getResources().getString(R.string.Shop_tip_2));
                        // The screen closes only on success; on any failure it stays open so the
                        // purchase can be retried.
                        finish();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Shop_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }
        });
    }

    private void queryUserInfo() {
        String usernumber = et_usernumber.getText().toString();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("type", "roomnumber");
        // The typed number goes into the URL path, with type=roomnumber as a query parameter.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/detail/" + usernumber + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                // Every outcome, network error included, sets mUserName and posts the event, so
                // the nickname view is always refreshed, to "" on failure.
                mUserName = "";
                EventBus.getDefault().post(userInfoData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(string, User.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mUserName = responseResult.nickname;
                        // A 200 reply with an empty nickname is treated the same as a failed
                        // lookup.
                        if (TextUtils.isEmpty(mUserName)) {
                            mUserName = "";
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Shop_tip_3)));
                        }
                    } else {
                        mUserName = "";
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Shop_tip_3)));
                    }
                } catch (Exception e) {
                    mUserName = "";
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                EventBus.getDefault().post(userInfoData);
            }
        });
    }

    /**
     * ThreadMode.MAIN delivers on the main thread whatever thread posted, so tv_nick can be
     * updated here; any other subscriber registered for UserInfoData also receives these posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData event) {
        tv_nick.setText(mUserName);
    }
}
