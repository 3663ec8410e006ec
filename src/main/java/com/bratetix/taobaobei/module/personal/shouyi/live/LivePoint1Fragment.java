/*
 * Shows the user's points converted to two display values and sends a withdrawal request for an
 * amount derived from those points. The conversion multiplier comes from the app config in
 * afterOnCreate. The divisor and point limits come from refreshInfo, which posts its response to
 * this fragment's own onWidthDrawChanged subscriber. showPoint recomputes the values whenever the
 * limits or a posted UserInfo arrive, and stores the amount that withdraw later sends. Withdraw
 * refusals are handled by code, ending in navigation, a toast or a TipData dialog. The EventBus
 * subscriptions only work between onCreate and onDestroy.
 */
package com.bratetix.taobaobei.module.personal.shouyi.live;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.personal.record.BalanceRecord1Activity;
import com.bratetix.taobaobei.module.personal.shouyi.BitmapData;
import com.bratetix.taobaobei.module.personal.shouyi.TipData;
import com.bratetix.taobaobei.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.taobaobei.module.setting.bindwx.BindWxActivity;
import com.bratetix.taobaobei.pojo.shouyi.WithDrawInfoResponse;
import com.bratetix.taobaobei.pojo.shouyi.WithDrawResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.NumberFixUtil;
import com.bratetix.taobaobei.widget.dialog.TipDialog;

import lib.okhttp.simple.HttpListener;
import lib.util.DisplayUtil;
import lib.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Code builds this fragment with the bitmap constructor, and the system recreates it with the
 * no-argument one. The lint check for the bitmap constructor is suppressed.
 */
@SuppressLint("ValidFragment")
public class LivePoint1Fragment extends BaseFragment {
    private TextView tv_hb;
    private TextView tv_point;
    private LinearLayout parentLL;
    private ImageView iv_bg;
    private TextView tv_rmb;
    private TextView tv_lqhb;
    private TextView tv_kdhhb;
    private TextView tv_pointname;
    private ImageView iv_pointrecord;
    /**
     * Divisor from the withdraw-time response, used for tv_rmb and the withdraw amount. It stays 0
     * until that response arrives, so an earlier showPoint divides by zero and its catch skips the
     * rest of the update.
     */
    private int JF_TIXIAN;
    /**
     * Multiplier taken once from the config's duihuan_bili and used for tv_hb.
     */
    private float JF_XNB;


    /**
     * Point bounds from the withdraw-time response. They are compared with raw points, not with
     * divided amounts.
     */
    private int XNB_TI_MAX;
    private int XNB_TI_MIN;
    /**
     * Amount sent by withdraw(). Only showPoint sets it, and it stays 0 until that succeeds.
     */
    private long withdraw = 0;


    private TipDialog mTipDialog;
    private TipData tipData = new TipData();
    private BitmapData mBitmapData;

    public LivePoint1Fragment() {
    }

    public LivePoint1Fragment(BitmapData mBitmapData) {
        this.mBitmapData = mBitmapData;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_livepoint1);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Needs the views from onFindView. Height is 90% of the screen height less 45 dp and width
        // is 0.658 of that. For example, a 1920 px screen with 45 dp = 135 px gives 1606 by 1056
        // px.
        parentLL.getLayoutParams().height = (int) ((DisplayUtil.getScreenHeight(getActivity()) - DisplayUtil.dip2px(45, getActivity())) * 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;

        // Read once here, so a later config change is not picked up until the fragment is
        // recreated.
        JF_XNB = App.getApp().getAppConfig().duihuan_bili;
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        getSelfUserInfo();
        showProgress();
        // showPoint needs both the user's points and the limits. Until the limits arrive, the zero
        // divisor stops the calculation.
        refreshInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        iv_pointrecord = (ImageView) findViewById(R.id.iv_pointrecord);
        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_hb = (TextView) findViewById(R.id.tv_hb);
        tv_rmb = (TextView) findViewById(R.id.tv_rmb);
        tv_kdhhb = (TextView) findViewById(R.id.tv_kdhhb);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_kdhhb.setText(getResources().getString(R.string.ShouYi_txt_3) + App.getApp().getAppConfig().balance_name);
        tv_pointname.setText(getResources().getString(R.string.ShouYi_txt_4) + App.getApp().getAppConfig().point_name);
        // Applies the constructor bitmap. A null one is ignored, and later posted BitmapData
        // events replace it.
        onBitmapData(mBitmapData);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_lqhb.setOnClickListener(this);
        iv_pointrecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_lqhb:
                withdraw();
                break;
            case R.id.iv_pointrecord:
                BalanceRecord1Activity.startFrom(getActivity(), 2);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData bitmapData) {
        if (bitmapData != null && bitmapData.bitmap1 != null && !bitmapData.bitmap1.isRecycled()) {
            iv_bg.setImageBitmap(bitmapData.bitmap1);
        }
    }

    private void refreshInfo() {
        // GET of the withdrawal limits. The response is posted through EventBus to
        // onWidthDrawChanged rather than used directly.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/withdraw-time?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                dismissProgress();
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    WithDrawInfoResponse responseResult = gson.fromJson(string, WithDrawInfoResponse.class);
                    // A null code or a null parse result throws inside the try and shows the JSON
                    // parse-error toast.
                    if (responseResult.getApi_code().equals("200")) {
                        EventBus.getDefault().post(responseResult);
                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Runs after the catch too, so the progress closes on a parse failure.
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo userInfo) {
        showPoint();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthDrawChanged(WithDrawInfoResponse responseResult) {
        // Stores the limits before showPoint, because it reads these fields and not the event.
        JF_TIXIAN = responseResult.JF_TIXIAN;
        XNB_TI_MAX = responseResult.XNB_TI_MAX;
        XNB_TI_MIN = responseResult.XNB_TI_MIN;
        showPoint();
    }

    private void showPoint() {
        try {
            // tv_point is set before parsing, so a non-numeric or null point string is still shown
            // (null as empty), while the parse throws and the catch skips the derived values.
            String pointstring = App.getApp().getUserInfo().point;
            tv_point.setText(pointstring);
            long point = Long.parseLong(pointstring);
            // long/int division truncates. With JF_TIXIAN 100 and 12345 points this shows 123.
            tv_rmb.setText(StringUtil.formatDecimal(point / JF_TIXIAN, "0"));
            // The float product is formatted and then passed through fixWan before display.
            tv_hb.setText(NumberFixUtil.fixWan(StringUtil.formatDecimal(point * JF_XNB, "0")));
            // Clamps by points. With min 1000, max 50000 and JF_TIXIAN 100: 60000 points gives
            // 50000/100 = 500, 500 points gives 0, and 12345 gives 123.
            if (point > XNB_TI_MAX) {
                withdraw = XNB_TI_MAX / JF_TIXIAN;
            } else if (point < XNB_TI_MIN) {
                withdraw = 0;
            } else {
                withdraw = point / JF_TIXIAN;
            }
        } catch (Exception e) {

        }
    }


    private void withdraw() {
        HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        // Sends the amount from the last successful showPoint, with type=point.
        requestParam.add("amount", String.valueOf(withdraw));
        requestParam.add("type", "point");
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/withdraw?", requestParam, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    WithDrawResponse responseResult = gson.fromJson(string, WithDrawResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // On success it refetches the user info and the limits so the displayed
                        // values follow the new balance.
                        showToastShort(responseResult.getApi_msg(""));
                        getSelfUserInfo();
                        refreshInfo();
                    } else {
                        switch (responseResult.getApi_code()) {
                            // Code 598 clears the account, exits the application and opens login.
                            // 103 checks verification. 104 and 105 open the binding screens.
                            case "598":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_1)));
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "103":
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            case "104":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            default:
                                // Other codes post the shared TipData, which onShowTip and any
                                // other registered TipData subscriber receive.
                                tipData.tip = responseResult.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_1));
                                EventBus.getDefault().post(tipData);
                                break;
                        }
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTip(TipData data) {
        showTip(data.tip);
    }

    private void showTip(String tip) {
        // The dialog is created once with a fixed title and confirm text, and reused for every
        // later tip.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirm(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setTip(tip);
        mTipDialog.show();
    }
}
