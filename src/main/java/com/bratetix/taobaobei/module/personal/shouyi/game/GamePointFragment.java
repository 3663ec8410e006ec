/*
 * Shows the user's game earnings summary and lets them withdraw or exchange it. refreshInfo
 * fetches the summary, stores it in gamePointDetail and posts it on EventBus, and the fragment's
 * own onWidthDrawChanged subscriber then fills the text views through showPoint. The withdraw and
 * exchange buttons each POST a request and call refreshInfo again when it succeeds. A withdraw
 * refused with a known code sends the user to the login, identity or binding screen. Any other
 * refusal posts a TipData, which onShowTip shows in a dialog. The EventBus subscriptions only work
 * between onCreate and onDestroy.
 */
package com.bratetix.taobaobei.module.personal.shouyi.game;

import android.annotation.SuppressLint;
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
import com.bratetix.taobaobei.module.personal.shouyi.record.game.GameShouyiRecordActivity;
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
 * Fragments are re-created by the system through a public no-argument constructor. This class also
 * has a bitmap constructor for code that builds it, and the lint check for that is
 * suppressed.
 */
@SuppressLint("ValidFragment")
public class GamePointFragment extends BaseFragment {
    /**
     * Last summary parsed by refreshInfo. showPoint reads this field rather than the event
     * argument, so refreshInfo must assign it before it posts the event.
     */
    private PointDetailResponse gamePointDetail;
    private TextView tv_point;
    private LinearLayout parentLL;
    private TextView tv_taifei;
    private ImageView iv_bg;
    private TextView tv_choushui;
    private TextView tv_gailv;
    private TextView tv_lqhb;
    private TextView tv_dhhb;
    private ImageView iv_pointrecord;


    private TipDialog mTipDialog;
    /**
     * One TipData object is reused. Each withdraw refusal that falls to the default branch
     * overwrites its tip and posts the same instance.
     */
    private TipData tipData = new TipData();
    /**
     * Bitmap passed to the bitmap constructor. It is null when the fragment was built with the
     * no-argument constructor.
     */
    private BitmapData mBitmapData;

    public GamePointFragment() {
    }

    public GamePointFragment(BitmapData mBitmapData) {
        this.mBitmapData = mBitmapData;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_gamepoint);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Needs parentLL and iv_bg to be set already by onFindView. Height is 90% of the screen
        // height less 45 dp, and width keeps a 0.658 ratio. For example, a 1920 px screen where 45
        // dp is 135 px gives (1920-135)*0.9 = 1606 px high and 1606*0.658 = 1056 px wide, after
        // int truncation.
        parentLL.getLayoutParams().height = (int) ((DisplayUtil.getScreenHeight(getActivity()) - DisplayUtil.dip2px(45, getActivity())) * 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);
        // Sizes the background image to the container so the bitmap covers the same box.
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // refreshInfo dismisses this progress on a network exception, on success and on a parse
        // failure alike.
        showProgress();
        refreshInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        iv_pointrecord = (ImageView) findViewById(R.id.iv_pointrecord);
        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_taifei = (TextView) findViewById(R.id.tv_taifei);
        tv_choushui = (TextView) findViewById(R.id.tv_choushui);
        tv_gailv = (TextView) findViewById(R.id.tv_gailv);
        tv_dhhb = (TextView) findViewById(R.id.tv_dhhb);
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Button label is a string resource followed by the balance_name from the app config.
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);
        // Applies the bitmap from the constructor. onBitmapData ignores null, so a fragment built
        // without one keeps its layout background until a BitmapData is posted.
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
                GameShouyiRecordActivity.startFrom(getActivity(), null);
                break;
            case R.id.tv_lqhb:
                withdraw();
                break;
            case R.id.tv_dhhb:
                exchange();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Events posted while the fragment is registered reach its subscriber methods on the main
        // thread, including the PointDetailResponse and TipData events it posts itself.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData bitmapData) {
        // Skips a null holder, a null bitmap or a recycled bitmap, because drawing a recycled
        // bitmap throws.
        if (bitmapData != null && bitmapData.bitmap1 != null && !bitmapData.bitmap1.isRecycled()) {
            iv_bg.setImageBitmap(bitmapData.bitmap1);
        }
    }

    private void refreshInfo() {
        // GET with no parameters. The result is not drawn here. It goes through EventBus to
        // onWidthDrawChanged.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/game/shouyi?", null, new HttpListener() {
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
                    gamePointDetail = gson.fromJson(string, PointDetailResponse.class);

                    // api_code is compared as the string "200". A null code or a null parse result
                    // throws inside the try and shows the JSON parse-error toast.
                    if (gamePointDetail.getApi_code().equals("200")) {
                        EventBus.getDefault().post(gamePointDetail);
                    } else {
                        showToastShort(gamePointDetail.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Placed after the try/catch so the progress also closes when parsing fails.
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthDrawChanged(PointDetailResponse gamePointDetail) {
        showPoint();
    }

    private void showPoint() {
        try {
            // A null or empty total is shown as "0". The other three fields are shown as received.
            // An exception, such as a null gamePointDetail, is swallowed and leaves the views as
            // they were.
            String pointstring = gamePointDetail.total;
            if (TextUtils.isEmpty(pointstring)) {
                pointstring = "0";
            }
            tv_point.setText(pointstring);
            tv_choushui.setText(gamePointDetail.choushui);
            tv_gailv.setText(gamePointDetail.gailv);
            tv_taifei.setText(gamePointDetail.taifei);
        } catch (Exception e) {
        }
    }

    /**
     * POSTs moneyfrom=game. No progress is shown. On code "200" it toasts the message and reloads
     * the summary through refreshInfo.
     */
    private void exchange() {
        HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        requestParam.add("moneyfrom", "game");
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/exchange?", requestParam, new HttpListener() {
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

    /**
     * POSTs moneyfrom=game and tixian_type=2. On "200" it toasts the server message and reloads
     * the summary. Otherwise it branches on the code.
     */
    private void withdraw() {
        HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        requestParam.add("moneyfrom", "game");
        requestParam.add("tixian_type", "2");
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
                        showToastShort(responseResult.getApi_msg(""));
                        refreshInfo();
                    } else {
                        switch (responseResult.getApi_code()) {
                            // Code 598 clears the account, exits the application and opens the
                            // login screen.
                            case "598":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_1)));
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            // Code 103 only shows a toast while verification is pending. Otherwise
                            // it opens the identity screen.
                            case "103":
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            // Codes 104 and 105 open the WeChat binding and phone binding screens.
                            case "104":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            default:
                                // Other codes post the shared TipData. Every registered TipData
                                // subscriber receives it, including onShowTip here.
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
        // The dialog is built once and its title and confirm text are set once. Later calls only
        // replace the tip text before showing it.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirm(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setTip(tip);
        mTipDialog.show();
    }
}
