/*
 * Runs the purchase screen for a LianghaoItem passed as the "lianghao" extra. It shows the item's
 * haoma, duration and price, and fills the recipient field with the current user's number and
 * nickname. The user can switch to another recipient, look up that person's nickname, and submit
 * the purchase as a GET request. The lookup callback stores the nickname in mUserName and posts an
 * event that this activity receives itself on the main thread, which refreshes tv_nick. EventBus
 * registration in onCreate and unregistration in onDestroy bracket that round trip.
 */
package com.bratetix.taobaobei.module.lianghao;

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
import com.bratetix.taobaobei.pojo.shop.LianghaoItem;
import com.bratetix.taobaobei.util.HttpUtils;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiangHaoBuyActivity extends BaseActivity {
    private ImageView iv_back;
    private LinearLayout otherLL;
    private LinearLayout otherokLL;
    private TextView tv_other;
    private TextView tv_time;
    private TextView tv_price;
    private TextView tv_haoma;
    private EditText et_usernumber;
    private TextView tv_nick;
    private TextView tv_submit;
    private TextView tv_balancename;

    private LianghaoItem mVIP;
    private int okMode = 0; // 0: 恢复为自己的账号, 1: 查询输入的用户

    /**
     * Written by the lookup callbacks and read by onUserInfoChange. It is set to "" on every
     * failure, so a previous nickname is never shown for a new number.
     */
    private String mUserName;

    /**
     * The same empty instance is posted after every lookup. It works only as a signal to refresh
     * the nickname.
     */
    private UserInfoData userInfoData = new UserInfoData();


    /**
     * An intent supplied by the caller keeps its extras and only gets its target class set.
     * Without a "lianghao" extra, the screen closes as soon as it is created.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, LiangHaoBuyActivity.class);
        } else {
            intent.setClass(context, LiangHaoBuyActivity.class);
        }

        context.startActivity(intent);
    }

    public static void startFrom(Context context, LianghaoItem lianghao) {
        Intent intent = new Intent(context, LiangHaoBuyActivity.class);
        intent.putExtra("lianghao", lianghao);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_lianghaobuy);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // This is null when the extra is missing, and showHorseInfo then finishes the activity.
        mVIP = (LianghaoItem) intent.getSerializableExtra("lianghao");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so it is in place before any code the base
        // class runs there.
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
                // Also fires on programmatic setText, so filling in or clearing the field from
                // code switches okMode too.
                // The shown nickname belongs to the old number, so it is cleared on every change.
                tv_nick.setText("");
                String usernumber = et_usernumber.getText().toString();
                // For example, typing "1" gives len 1, which sets okMode to 1 with the Shop_txt_16
                // label. Deleting back to empty sets okMode to 0 with Shop_txt_11.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
            case R.id.otherLL:
                otherLL.setVisibility(View.GONE);
                otherokLL.setVisibility(View.VISIBLE);
                et_usernumber.setEnabled(true);
                // Clearing the field triggers the watcher, which resets okMode to 0 and the label
                // to Shop_txt_11.
                et_usernumber.setText("");
                tv_nick.setText("");
                break;
            case R.id.otherokLL:
                // okMode 0 means the field is empty, so this restores the user's own number. That
                // setText also triggers the watcher, which clears tv_nick, so the nickname must be
                // set after it.
                if (okMode == 0) {
                    otherLL.setVisibility(View.VISIBLE);
                    otherokLL.setVisibility(View.GONE);
                    et_usernumber.setEnabled(false);
                    et_usernumber.setText(App.getApp().getUserInfo().usernumber);
                    tv_nick.setText(App.getApp().getUserInfo().nickname);
                } else if (okMode == 1) {
                    // The nickname arrives later through the EventBus round trip, not from this
                    // call.
                    queryUserInfo();
                }
                break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * If there is no item, the screen closes. Otherwise aging_unit is compared with the localized
     * day, month and year strings, and an empty aging counts as 1. For example, aging "3" with the
     * month unit gives "3" + Shop_txt_20 + unit. A unit matching none of the three leaves the time
     * empty.
     */
    private void showHorseInfo() {
        if (mVIP == null) {
            finish();
            return;
        }

        tv_haoma.setText(mVIP.haoma);
        et_usernumber.setText(App.getApp().getUserInfo().usernumber);
        // This comes after the number is filled in because that setText runs the watcher, which
        // clears tv_nick.
        tv_nick.setText(App.getApp().getUserInfo().nickname);
        String time = "";
        String aging = mVIP.aging;
        String aging_unit = mVIP.aging_unit;
        String tian = getResources().getString(R.string.Shop_txt_17);
        String yue = getResources().getString(R.string.Shop_txt_18);
        String nian = getResources().getString(R.string.Shop_txt_19);
        String ge = getResources().getString(R.string.Shop_txt_20);
        if (aging_unit.equals(tian)) {
            if (TextUtils.isEmpty(aging)) {
                // The int is concatenated into the string, giving "1" followed by the day unit.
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
        tv_price.setText(mVIP.price);
    }

    /**
     * This sends whatever number is in the field as bb_id, whether or not a lookup was done. An
     * api_code of "200" shows a success toast and closes the screen. Any other code shows the
     * server message via getApi_msg with Shop_tip_1 as its argument, and a parse failure shows the
     * JSON error toast.
     */
    private void submit() {
        String user = et_usernumber.getText().toString();
        if (TextUtils.isEmpty(user)) {
            showToastShort(getResources().getString(R.string.Shop_txt_9));
            return;
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("bb_id", user);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/haoma/buy/" + mVIP.haoma + "?", params, new HttpListener() {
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
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Shop_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }
        });
    }

    /**
     * Only reached with okMode 1, so the number is non-empty. Every outcome, success or not, sets
     * mUserName and posts the event, so tv_nick always ends up showing either the found nickname
     * or "".
     */
    private void queryUserInfo() {
        String usernumber = et_usernumber.getText().toString();


        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("type", "roomnumber");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/detail/" + usernumber + "?", params, new HttpListener() {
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
                        // A "200" reply without a nickname is treated like a failed lookup.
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
                // This sits after the try/catch so the refresh is posted on the parse-failure path
                // too.
                EventBus.getDefault().post(userInfoData);
            }
        });
    }

    /**
     * ThreadMode.MAIN runs this on the UI thread, whichever thread the HTTP callback posted from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData event) {
        tv_nick.setText(mUserName);
    }
}
