/*
 * Sizes a card to the screen, then loads the balance and shows it through an EventBus round trip.
 * refreshInfo stores and posts the parsed PointDetailResponse, and onWidthDrawChanged renders it
 * from the stored gamePointDetail. Exchange and withdraw post to the server and call refreshInfo
 * after a 200 code. Withdraw also maps specific error codes to LoginActivity, IdentityActivity,
 * BindWxActivity or BindMobileActivity, and sends any other error as a TipData event to a reusable
 * dialog. Bus registration lasts from onCreate to onDestroy.
 */
package com.bratetix.taobaobei.module.personal.shouyi.tuiguang;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.personal.shouyi.BitmapData;
import com.bratetix.taobaobei.module.personal.shouyi.TipData;
import com.bratetix.taobaobei.module.personal.shouyi.record.tuiguang.TuiGuangShouyiRecordActivity;
import com.bratetix.taobaobei.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.taobaobei.module.setting.bindwx.BindWxActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.shouyi.PointDetailResponse;
import com.bratetix.taobaobei.pojo.shouyi.WithDrawResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.dialog.TipDialog;

import lib.okhttp.simple.HttpListener;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the promotion balance from w1/game/shouyi and offers exchange and withdraw. It takes a
 * BitmapData through a constructor argument, which is what the ValidFragment lint suppression
 * covers. The no-argument constructor is used when the system recreates the fragment.
 */
@SuppressLint("ValidFragment")
public class TuiGuangPointFragment extends BaseFragment {
    private ImageView iv_bg;
    private LinearLayout parentLL;
    private ImageView iv_pointrecord;
    private TextView tv_point;
    private TextView tv_rmb;
    private TextView tv_dhhb;
    private TextView tv_lqhb;
    private TipDialog mTipDialog;
    /**
     * Holds the last parsed balance response, which showPoint reads. refreshInfo assigns it before
     * posting the event that leads to showPoint.
     */
    private PointDetailResponse gamePointDetail;
    /**
     * One instance reused for every tip. Its text is overwritten before each post.
     */
    private TipData tipData = new TipData();

    /**
     * Null when the fragment was built with the no-argument constructor. In that case no initial
     * background is applied.
     */
    private BitmapData mBitmapData;


    public TuiGuangPointFragment() {
    }

    public TuiGuangPointFragment(BitmapData bitmapData) {
        mBitmapData = bitmapData;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_tuiguangpoint);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The card takes 90% of the screen height left after subtracting 45dp. If the screen is
        // 1920 px and 45dp converts to 135 px, this gives (1920 - 135) * 0.9 = 1606.5, truncated
        // to 1606.
        parentLL.getLayoutParams().height = (int) ((DisplayUtil.getScreenHeight(getActivity()) - DisplayUtil.dip2px(45, getActivity())) * 0.9F);
        // Keeps a width-to-height ratio of 0.658. In the example above, a height of 1606 gives a
        // width of 1056.
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658F);
        // The background image is sized to match the card exactly.
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        showProgress();
        refreshInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        iv_pointrecord = (ImageView) findViewById(R.id.iv_pointrecord);
        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_rmb = (TextView) findViewById(R.id.tv_rmb);
        tv_dhhb = (TextView) findViewById(R.id.tv_dhhb);
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The label joins a resource string with balance_name taken from the app config.
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);
        // Applies the constructor bitmap once the views exist. Later bitmaps reach the same method
        // as EventBus events.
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
                TuiGuangShouyiRecordActivity.startFrom(getActivity(), null);
                break;
            // 兑换
            case R.id.tv_dhhb:
                exchange();
                break;
            //提现
            case R.id.tv_lqhb:
                withdraw();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this registration, the response posted by refreshInfo would never reach
        // onWidthDrawChanged and no balance would be shown.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap2;
            // Skips a missing or recycled bitmap, since drawing a recycled bitmap throws.
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    private void refreshInfo() {
        // A GET with no query parameters. It is also re-run after each successful exchange or
        // withdrawal.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/game/shouyi?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                // Closes the progress on a network failure as well, so the spinner from
                // afterOnCreateAndFirstVisible does not stay up.
                dismissProgress();
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {

                    Gson gson = new Gson();
                    gamePointDetail = gson.fromJson(string, PointDetailResponse.class);
                    if (gamePointDetail.getApi_code().equals("200")) {
                        // Hands the result to onWidthDrawChanged on the main thread instead of
                        // touching views here.
                        EventBus.getDefault().post(gamePointDetail);
                    } else {
                        // The toast shows getApi_msg, called with a resource string as its
                        // argument.
                        showToastShort(gamePointDetail.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Reached after success, after a server error code and after a parse error alike.
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthDrawChanged(PointDetailResponse response) {
        showPoint();
    }

    private void showPoint() {
        try {
            // xingtan_chongzhi is shown unchanged in both the point view and the money view. A
            // null or empty value shows as "0".
            String pointstring = gamePointDetail.xingtan_chongzhi;
            if (TextUtils.isEmpty(pointstring)) {
                pointstring = "0";
            }
            tv_point.setText(pointstring);
            tv_rmb.setText(pointstring);
        } catch (Exception e) {

        }
    }

    /**
     * Posts to w1/exchange with the xingtan_chongzhi source. A 200 shows the server message and
     * reloads the balance; any other code only shows a toast.
     */
    private void exchange() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("moneyfrom", "xingtan_chongzhi");
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/exchange?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_2)));
                        refreshInfo();
                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void withdraw() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("moneyfrom", "xingtan_chongzhi");
        params.add("tixian_type", "2");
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
                    // Reloads the balance so the shown amount reflects the withdrawal.
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(""));
                        refreshInfo();
                    } else {
                        switch (responseResult.getApi_code()) {
                            // Code 598 shows a toast, cancels the account, exits the application
                            // and then opens LoginActivity, in that order.
                            case "598":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_1)));
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "103":
                                // Code 103 opens IdentityActivity only when the user is not
                                // already verifying. Otherwise it only shows a toast.
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            // Code 104 shows a toast and opens BindWxActivity.
                            case "104":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            // Code 105 shows a toast and opens BindMobileActivity.
                            case "105":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            default:
                                // Any other code is shown in a dialog rather than a toast. The tip
                                // is routed through EventBus to onShowTip on the main thread.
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
    public void onShowTip(TipData tipData) {
        showTip(tipData.tip);
    }

    private void showTip(String tip) {
        // The dialog is built once, with its title and confirm text set only at creation. The tip
        // text is replaced on every call.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirm(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setTip(tip);
        mTipDialog.show();
    }
}
