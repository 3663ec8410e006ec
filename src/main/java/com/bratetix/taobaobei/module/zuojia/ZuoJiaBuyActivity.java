/*
 * Shows the purchase screen for one HorseItem taken from the launching intent and sends the buy
 * request for the account number in et_usernumber. The field starts with the signed-in user's
 * number. Tapping otherLL unlocks it, and the text watcher sets okMode so the otherokLL row either
 * restores the own account (empty field) or looks up the typed number. The lookup stores the
 * returned nickname in mUserName and posts a UserInfoData event, which the main-thread subscriber
 * copies into tv_nick. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy, and showHorseInfo needs mHorse already read by onGetIntent.
 */
package com.bratetix.taobaobei.module.zuojia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.shop.HorseItem;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 坐驾购买
 */
public class ZuoJiaBuyActivity extends BaseActivity {
    private ImageView iv_back;
    private ImageView iv_car;
    private EditText et_usernumber;
    private TextView tv_name;
    private TextView tv_exp;
    private TextView tv_time;
    private TextView tv_price;
    private TextView tv_nick;
    private TextView tv_submit;
    private LinearLayout otherLL;
    private LinearLayout otherokLL;
    private TextView tv_other;

    /**
     * Decides what tapping otherokLL does: 0 returns to the signed-in user's own number, 1 looks
     * up the typed number; the text watcher keeps it at 1 whenever the field is non-empty.
     */
    private int okMode = 0;

    /**
     * One shared event instance reused for every post; it carries no data, and the result travels
     * in mUserName instead.
     */
    private UserInfoData userInfoData = new UserInfoData();

    /**
     * Nickname from the latest lookup, or empty when the lookup failed; onUserInfoChange reads it.
     */
    private String mUserName;
    private TextView tv_balancename;

    /**
     * Reuses the caller's intent so its extras, such as "horse", reach onGetIntent; with a null
     * intent no item is passed and showHorseInfo closes the screen.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ZuoJiaBuyActivity.class);
        } else {
            intent.setClass(context, ZuoJiaBuyActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Passes the item as a Serializable extra under "horse", the key onGetIntent reads back.
     */
    public static void startFrom(Context context, HorseItem horse) {
        Intent intent = new Intent(context, ZuoJiaBuyActivity.class);
        intent.putExtra("horse", horse);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zuojiabuy);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mHorse = (HorseItem) intent.getSerializableExtra("horse");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy so onUserInfoChange receives UserInfoData events
        // while the activity exists.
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
        iv_car = (ImageView) findViewById(R.id.iv_car);
        otherLL = (LinearLayout) findViewById(R.id.otherLL);
        otherokLL = (LinearLayout) findViewById(R.id.otherokLL);
        tv_other = (TextView) findViewById(R.id.tv_other);

        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_price = (TextView) findViewById(R.id.tv_price);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_exp = (TextView) findViewById(R.id.tv_exp);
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
                // Any text switches the label and okMode to "look up this number". An empty field
                // switches back to "use my own account".
                // The shown nickname belongs to the old number, so it is cleared on every change.
                tv_nick.setText("");
                String usernumber = et_usernumber.getText().toString();
                int len = usernumber.length();
                if (len > 0) {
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
            // Switches to entry mode: clearing the text also fires the watcher, which sets okMode
            // to 0 and the own-account label until something is typed.
            case R.id.otherLL:
                otherLL.setVisibility(View.GONE);
                otherokLL.setVisibility(View.VISIBLE);
                et_usernumber.setEnabled(true);
                et_usernumber.setText("");
                tv_nick.setText("");
                break;
            // With okMode 0 (empty field) this returns to the own number and locks the field; with
            // okMode 1 it starts a lookup of the typed number.
            case R.id.otherokLL:
                if (okMode == 0) {
                    otherLL.setVisibility(View.VISIBLE);
                    otherokLL.setVisibility(View.GONE);

                    et_usernumber.setEnabled(false);
                    // setText fires the text watcher, which clears tv_nick and recomputes okMode,
                    // so the nickname must be written after this line, not before.
                    et_usernumber.setText(App.getApp().getUserInfo().usernumber);
                    tv_nick.setText(App.getApp().getUserInfo().nickname);
                } else if (okMode == 1) {
                    queryUserInfo();
                }
                break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The balance label text comes from the app configuration rather than from a string
        // resource.
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private HorseItem mHorse;

    /**
     * Leaves the screen when no item was passed. Otherwise it fills the views and builds the
     * duration text by matching aging_unit against the localized day, month and year strings, so
     * aging_unit must be non-null.
     */
    private void showHorseInfo() {
        if (mHorse == null) {
            finish();
            return;
        }
        ImageUtil.showUrl(this, iv_car, 150, 150, NetConfig.getImageUrl(mHorse.images));
        tv_name.setText(mHorse.name);
        tv_exp.setText(mHorse.need_exp);
        et_usernumber.setText(App.getApp().getUserInfo().usernumber);
        tv_nick.setText(App.getApp().getUserInfo().nickname);
        // 时效已天为例，则显示 给1天 或 10天 年为单位 仅显示 10年 月 要显示 2个月
        String time = "";
        String aging = mHorse.aging;
        String aging_unit = mHorse.aging_unit;
        String tian = getResources().getString(R.string.Shop_txt_17);
        String yue = getResources().getString(R.string.Shop_txt_18);
        String nian = getResources().getString(R.string.Shop_txt_19);
        String ge = getResources().getString(R.string.Shop_txt_20);
        // Empty aging counts as 1. For months the Shop_txt_20 string ge goes between number and
        // unit: aging "2" with the month unit gives "2" + ge + unit, while days and years join
        // number and unit directly. A unit matching none of the three leaves the time blank.
        if (aging_unit.equals(tian)) {
            if (TextUtils.isEmpty(aging)) {
                time = 1 + tian;
            } else {
                time = aging + aging_unit;
            }
        } else if (aging_unit.equals(yue)) {
            if (TextUtils.isEmpty(aging)) {
                time = 1 + ge + yue;
            } else {
                time = aging + ge + aging_unit;
            }
        } else if (aging_unit.equals(nian)) {
            if (TextUtils.isEmpty(aging)) {
                time = 1 + nian;
            } else {
                time = aging + aging_unit;
            }
        }

        tv_time.setText(time);
        tv_price.setText(mHorse.price);
    }


    /**
     * Sends the purchase for mHorse.id with bb_id set to whatever number is in the field, own or
     * another; an empty field stops with a toast before any request. Code "200" shows Shop_tip_2
     * and closes the screen. Any other code shows the server message with Shop_tip_1 passed as the
     * fallback, and a network error or unparseable reply only shows a toast, leaving the screen
     * open.
     */
    private void submit() {
        String user = et_usernumber.getText().toString();
        if (TextUtils.isEmpty(user)) {
            showToastShort(getResources().getString(R.string.Shop_txt_9));
            return;
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("bb_id", user);

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/horse/buy/" + mHorse.id + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(getResources().getString(R.string.Shop_tip_2));
                        finish();
                        return;
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Shop_tip_1)));
                        return;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Looks up the typed number as type roomnumber, with Uri.encode keeping characters such as
     * spaces or slashes from breaking the path segment. Every outcome (network error, non-200
     * code, empty nickname or parse failure) sets mUserName, empty except on success, and then
     * posts the event, so tv_nick is refreshed after each lookup.
     */
    private void queryUserInfo() {
        String usernumber = et_usernumber.getText().toString();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("type", "roomnumber");

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/detail/" + Uri.encode(usernumber) + "?", params, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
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
                        // A 200 reply with no nickname counts as not found and is reported with
                        // the same toast as an error code.
                        if (!TextUtils.isEmpty(mUserName)) {
                        } else {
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
     * ThreadMode.MAIN makes EventBus run this on the main thread whatever thread posted, so
     * tv_nick can be touched here; the event object itself is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData event) {
        tv_nick.setText(mUserName);
    }
}
