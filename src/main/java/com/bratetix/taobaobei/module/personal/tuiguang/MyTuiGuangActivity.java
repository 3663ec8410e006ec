/*
 * Shows the signed-in user's promotion screen: the user id as text, a QR image loaded from the
 * current user info, a tap on the QR to enlarge it, and a share button. The activity registers
 * with EventBus in onCreate and unregisters in onDestroy, so user-info events posted in between
 * reload the QR image. afterOnCreate reads tv_code, so onFindView must already have assigned the
 * views by then.
 */
package com.bratetix.taobaobei.module.personal.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.ShareActivity;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的推广
 */
public class MyTuiGuangActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_code;
    private ImageView iv_code;
    private ImageView iv_share;

    /**
     * Reuses the caller's intent when given, so its extras carry over and only the target class
     * changes; with null, a fresh intent is built.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyTuiGuangActivity.class);
        } else {
            intent.setClass(context, MyTuiGuangActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_mytuiguang);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts the subscription in place before the base class
        // setup runs; without the matching unregister in onDestroy, EventBus would keep a
        // reference to the finished activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        tv_code.setText(App.getApp().getUserInfo().userid);

        // Calls the subscriber directly so the QR shows at once, since events only arrive on later
        // user-info changes.
        onUserInfoChange(App.getApp().getUserInfo());
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) this.findViewById(R.id.iv_back);
        tv_code = (TextView) this.findViewById(R.id.tv_code);
        iv_code = (ImageView) this.findViewById(R.id.iv_code);
        iv_share = (ImageView) this.findViewById(R.id.iv_share);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_code.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Lets the base class handle the click first; ids not listed here fall through with no
        // effect.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                showShareDialog();
                break;
            case R.id.iv_code:
                LargePicActivity.startFrom(this, App.getApp().getUserInfo().qr_code);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN thread mode is needed because the handler updates an ImageView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        ImageUtil.showUrl(this, iv_code, info.qr_code);
    }

    private void showShareDialog() {
        Intent intent = new Intent();
        // The shared picture is the QR image URL and the shared link is qr_link, both read from
        // the current user info at click time.
        intent.putExtra("mode", ShareActivity.MODE_OTHER_SHARE);
        intent.putExtra("sharetitle", getResources().getString(R.string.Share_default1)); // 分享标题
        intent.putExtra("sharedes", getResources().getString(R.string.Share_default1)); // 分享简介
        intent.putExtra("sharepic", App.getApp().getUserInfo().qr_code);
        intent.putExtra("shareurl", App.getApp().getUserInfo().qr_link);


        // 启动分享页面

        ShareActivity.startFrom(this, intent);
    }
}
