/*
 * Shows a points balance inside a card sized to the screen, and offers exchange, withdrawal and a
 * records screen. When the fragment is first visible it shows progress and sends a GET for the
 * balance. A successfully parsed response is stored in gamePointDetail and posted on EventBus, and
 * its main-thread subscriber fills the text views. Exchange and withdrawal both POST
 * moneyfrom=xingtan_tixian and call refreshInfo again on code "200", so the balance reloads after
 * each success. The subscribers run only between register in onCreate and unregister in onDestroy,
 * and the withdrawal fallback message also travels through EventBus to reach the dialog.
 */
package com.bratetix.taobaobei.module.personal.shouyi.xingtan;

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
import com.bratetix.taobaobei.module.personal.shouyi.record.xingtan.XingTanShouyiRecordActivity;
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
 * Lint's fragment-constructor check is suppressed because one constructor takes the bitmap
 * holder. The no-argument constructor is used when the system recreates the fragment.
 */
@SuppressLint("ValidFragment")
public class XingTanPointFragment extends BaseFragment {

    private ImageView iv_bg;
    private LinearLayout parentLL;
    private ImageView iv_pointrecord;

    /**
     * One instance is reused for every fallback withdrawal message; only its tip text is
     * overwritten before each post.
     */
    private TipData tipData = new TipData();
    private TipDialog mTipDialog;

    private TextView tv_point;
    private TextView tv_rmb;
    private TextView tv_lqhb;
    private TextView tv_dhhb;

    /**
     * Set only by the one-argument constructor, so it is null after the system recreates the
     * fragment through the no-argument constructor.
     */
    private BitmapData mBitmapData;

    public XingTanPointFragment() {
    }

    public XingTanPointFragment(BitmapData mBitmapData) {
        this.mBitmapData = mBitmapData;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_xingtanpoint);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Card height is 90% of the screen height minus 45dp, and width keeps a 0.658 ratio to it;
        // e.g. a 1920 px screen where dip2px gives 135 px yields (1920-135)*0.9 = 1606 px high and
        // 1606*0.658 ≈ 1056 px wide.
        parentLL.getLayoutParams().height = (int) ((DisplayUtil.getScreenHeight(getActivity()) - DisplayUtil.dip2px(45.0f, getActivity())) * 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);
        // The background image is forced to the card's size so it covers the whole card.
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The matching dismissProgress runs in every refreshInfo callback path, including parse
        // failure.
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
        // The label is a string resource with the configured balance_name appended.
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);
        // Applies the constructor-supplied bitmap at once; later BitmapData posts reach the same
        // method through EventBus.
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
                XingTanShouyiRecordActivity.startFrom(getActivity(), null);
                break;
            case R.id.tv_dhhb:
                exchange();
                break;
            case R.id.tv_lqhb:
                withdraw();

                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here and unregistration in onDestroy bound the period when onBitmapData,
        // onWidthDrawChanged and onShowTip can receive posts.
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
            Bitmap b = data.bitmap2;
            // Setting a recycled bitmap on an ImageView would fail when it draws, so null or
            // recycled bitmaps leave the current image unchanged.
            if (b != null && !b.isRecycled()) {
                iv_bg.setImageBitmap(b);
            }
        }
    }

    private void refreshInfo() {
        // GET with no parameters; on failure only a network toast is shown and the old balance
        // stays on screen.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/game/shouyi?", null, new HttpListener() {
            @Override
            public void onException(Throwable exception) {
                super.onException(exception);
                dismissProgress();
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    gamePointDetail = gson.fromJson(result, PointDetailResponse.class);
                    // A null api_code throws here and falls into the catch, which shows the
                    // parse-error toast instead of a server message.
                    if (gamePointDetail.getApi_code().equals("200")) {
                        // The view is not updated directly: the post is delivered to
                        // onWidthDrawChanged on the main thread, whatever thread this callback
                        // runs on.
                        EventBus.getDefault().post(gamePointDetail);
                    } else {
                        showToastShort(gamePointDetail.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Placed after the try so that progress is dismissed on both success and parse
                // failure.
                dismissProgress();
            }
        });

    }

    /**
     * Holds the last successful balance response; it stays null until the first refresh succeeds.
     */
    private PointDetailResponse gamePointDetail;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthDrawChanged(PointDetailResponse response) {
        // The posted argument is ignored; showPoint reads the gamePointDetail field instead.
        showPoint();
    }


    private void showPoint() {
        try {
            // A null gamePointDetail throws here, and the empty catch leaves both text views
            // unchanged.
            String pointstring = gamePointDetail.xingtan_tixian;
            if (TextUtils.isEmpty(pointstring)) {
                // A missing or empty value is shown as 0, not as blank text.
                pointstring = "0";
            }
            tv_point.setText(pointstring);
            // Both views receive the same string with no conversion.
            tv_rmb.setText(pointstring);
        } catch (Exception e) {
        }
    }


    private void exchange() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Names the balance to exchange from, the same value withdraw sends.
        params.add("moneyfrom", "xingtan_tixian");
        // No progress indicator is shown for this request; a success triggers refreshInfo, which
        // handles its own progress dismissal.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/exchange?", params, new HttpListener() {
            @Override
            public void onException(Throwable exception) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.ShouYi_tip_2)));
                        // Reloads the balance, so the view reflects the exchange only once the GET
                        // returns.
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
        params.add("moneyfrom", "xingtan_tixian");
        // Sent along with moneyfrom to select the withdrawal type; its value is fixed here.
        params.add("tixian_type", "2");
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/withdraw?", params, new HttpListener() {
            @Override
            public void onException(Throwable exception) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    WithDrawResponse responseResult = gson.fromJson(result, WithDrawResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // Passes an empty string as the argument when the request succeeds.
                        showToastShort(responseResult.getApi_msg(""));
                        refreshInfo();
                    } else {
                        switch (responseResult.getApi_code()) {
                            // Clears the account, exits the application and opens the login
                            // screen.
                            case "598":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_1)));
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "103":
                                // If the user is already being verified, only a toast is shown;
                                // otherwise the identity screen is opened.
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            // Opens WeChat binding for 104 and mobile binding for 105, each after
                            // a toast.
                            case "104":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105":
                                showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            default:
                                // Any other code is shown in the dialog, not as a toast, by
                                // posting the shared TipData to onShowTip.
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
        // Called on the main thread, so the dialog is built and shown there.
        showTip(tipData.tip);
    }

    private void showTip(String tip) {
        // The dialog is created once and reused; title and confirm text are set only at creation,
        // while the tip text is replaced on every call.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirm(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setTip(tip);
        mTipDialog.show();
    }

}
