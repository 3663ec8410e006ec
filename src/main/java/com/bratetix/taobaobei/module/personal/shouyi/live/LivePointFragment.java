/*
 * Shows the user's point balance with derived amounts, submits a point withdrawal, and sizes a
 * background image to the screen. Setup runs through the base fragment callbacks: views are found,
 * labels are filled from app config, listeners are set, and on first visibility the user info and
 * the withdrawal settings are fetched. Results come back through EventBus. A WithDrawInfoResponse
 * or UserInfo event stores the rates and calls showPoint, which recomputes the withdraw amount
 * that a click on tv_lqhb posts to the server. Server rejections lead to login, identity or
 * binding screens, or to a reusable tip dialog.
 */
package com.bratetix.taobaobei.module.personal.shouyi.live;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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
import com.bratetix.taobaobei.module.personal.record.BalanceRecordActivity;
import com.bratetix.taobaobei.module.personal.shouyi.BitmapData;
import com.bratetix.taobaobei.module.personal.shouyi.ExchangeActivity;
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
 * The lint check is silenced because one constructor takes the background bitmap data.
 */
@SuppressLint("ValidFragment")
public class LivePointFragment extends BaseFragment {
    private ImageView iv_bg;
    private LinearLayout parentLL;
    private ImageView iv_pointrecord;
    private TextView tv_point;
    private TextView tv_hb;
    private TextView tv_rmb;
    private TextView tv_kdhhb;
    private TextView tv_dhhb;
    private TextView tv_pointname;
    private TextView tv_lqhb;

    /**
     * Multiplier from app config applied to the point count to fill tv_hb; set in afterOnCreate.
     */
    private float JF_XNB;
    /**
     * Divisor that turns points into the withdrawal amount and tv_rmb. It stays 0 until
     * onWidthDrawChanged sets it, so until then showPoint's divisions throw and its catch stops
     * after tv_point is set.
     */
    private int JF_TIXIAN;
    /**
     * Upper and lower point limits from the server, used by showPoint together with XNB_TI_MIN to
     * clamp withdraw.
     */
    private int XNB_TI_MAX;
    private int XNB_TI_MIN;
    /**
     * Amount sent by withdraw(); it stays 0 until showPoint computes it, so a click before the
     * settings arrive posts 0.
     */
    private long withdraw = 0;

    /**
     * Null when the no-argument constructor is used, which Android also uses when it recreates the
     * fragment; onBitmapData then leaves the background unset.
     */
    private BitmapData mBitmapData;

    public LivePointFragment() {
    }

    public LivePointFragment(BitmapData mBitmapData) {
        this.mBitmapData = mBitmapData;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_livepoint);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Height is 90% of the screen height minus 45dp, and width keeps a 0.658 ratio. For
        // example, a 1920px screen at density 3 gives (1920 − 135) × 0.9 = 1606 after truncation,
        // and a width of 1606 × 0.658 ≈ 1056. The background image gets the same box.
        parentLL.getLayoutParams().height = (int) ((DisplayUtil.getScreenHeight(getActivity()) - DisplayUtil.dip2px(45, getActivity()))* 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;

        JF_XNB = App.getApp().getAppConfig().duihuan_bili;
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The user info and the withdrawal settings are fetched only once, when the fragment first
        // becomes visible; refreshInfo's callbacks dismiss the progress indicator.
        getSelfUserInfo();
        showProgress();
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
        tv_dhhb = (TextView) findViewById(R.id.tv_dhhb);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);
        tv_kdhhb.setText(getResources().getString(R.string.ShouYi_txt_3) + App.getApp().getAppConfig().balance_name);
        tv_pointname.setText(getResources().getString(R.string.ShouYi_txt_4) + App.getApp().getAppConfig().point_name);

        // Applies the constructor-supplied background directly; BitmapData posted later reaches
        // the same method through the bus.
        onBitmapData(mBitmapData);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_lqhb.setOnClickListener(this);
        tv_dhhb.setOnClickListener(this);
        iv_pointrecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_pointrecord:
                BalanceRecordActivity.startFrom(getActivity(), 2);
                break;
            case R.id.tv_dhhb:
                ExchangeActivity.startFrom(getActivity(), null);
                break;
            case R.id.tv_lqhb:
                withdraw();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so the @Subscribe methods below receive BitmapData,
        // UserInfo, WithDrawInfoResponse and TipData events for that whole span.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData bitmapData) {
        // Null data and recycled bitmaps are skipped, because drawing a recycled Bitmap throws.
        if (bitmapData != null && bitmapData.bitmap1 != null && !bitmapData.bitmap1.isRecycled()) {
            iv_bg.setImageBitmap(bitmapData.bitmap1);
        }
    }

    private void refreshInfo() {
        // Fetches the withdrawal settings. On success the response is posted to the bus instead of
        // being applied here, so onWidthDrawChanged applies it on the main thread, as does any
        // other WithDrawInfoResponse subscriber.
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
                    WithDrawInfoResponse response = gson.fromJson(string, WithDrawInfoResponse.class);
                    // Only code "200" counts as success; any other code shows a toast and changes
                    // no fields.
                    if (response.getApi_code().equals("200")) {
                        EventBus.getDefault().post(response);
                    } else {
                        showToastShort(response.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Runs after success, an error code or a parse failure; onException dismisses the
                // indicator on its own path.
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) {
        showPoint();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthDrawChanged(WithDrawInfoResponse response) {
        // The settings are stored before showPoint runs, because it divides by JF_TIXIAN and
        // compares against the limits.
        this.JF_TIXIAN = response.JF_TIXIAN;
        this.XNB_TI_MAX = response.XNB_TI_MAX;
        this.XNB_TI_MIN = response.XNB_TI_MIN;
        showPoint();
    }

    /**
     * Recomputes the display and withdraw from the cached point string, using integer division
     * throughout. With JF_TIXIAN 100, XNB_TI_MIN 500 and XNB_TI_MAX 10000: 12345 points give
     * withdraw 10000/100 = 100, 3000 points give 30, and 300 points give 0.
     */
    private void showPoint() {
        try {
            String pointstring = App.getApp().getUserInfo().point;
            tv_point.setText(pointstring);
            // A non-numeric point string throws here, and the empty catch leaves tv_rmb, tv_hb and
            // withdraw as they were.
            long point = Long.parseLong(pointstring);
            // The long division drops the remainder before formatting, so 12345 / 100 shows 123.
            tv_rmb.setText(StringUtil.formatDecimal(point / JF_TIXIAN,"0"));
            tv_hb.setText(NumberFixUtil.fixWan(StringUtil.formatDecimal(point * JF_XNB, "0")));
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

    /**
     * Posts the withdraw amount computed by showPoint with type point. On success it reloads the
     * user info and the settings, so the display and the amount are recomputed.
     */
    private void withdraw() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", String.valueOf(withdraw));
        params.add("type", "point");

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/withdraw?", params, new HttpListener() {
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
                        showToastShort(responseResult.getApi_msg(""));
                        getSelfUserInfo();
                        refreshInfo();
                    } else {
                        // Non-200 codes lead to recovery steps. 598 cancels the account, exits and
                        // opens login. 103 opens identity verification unless one is pending. 104
                        // and 105 open the binding screens. Any other code shows the tip dialog.
                        switch (responseResult.getApi_code()) {
                            case "598":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_1)));
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "103":
                                // While verification is pending, only a toast is shown and
                                // IdentityActivity is not opened again.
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
                                // The one shared tipData is refilled for each error and posted on
                                // the bus, so onShowTip shows it on the main thread.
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

    /**
     * Created lazily by showTip and reused for every later tip.
     */
    private TipDialog mTipDialog;
    private TipData tipData = new TipData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTip(TipData tipData) {
        showTip(tipData.tip);
    }

    private void showTip(String tip) {
        // Title and confirm text are set once, when the dialog is created; each later call
        // replaces only the tip text.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirm(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setTip(tip);
        mTipDialog.show();
    }

}
