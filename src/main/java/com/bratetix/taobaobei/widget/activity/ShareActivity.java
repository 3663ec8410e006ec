/*
 * Share screen that sends a web link card (title, description, thumbnail and URL) through the
 * Umeng share SDK to QQ, QZONE, WEIXIN, WEIXIN_CIRCLE or SINA. Intent extras supply the mode,
 * platform and share texts. Depending on the mode, share() first rebuilds those fields from the
 * app config plus either the current user or the viewed room. The activity is its own share
 * callback and notifies the server after a successful share. Its finish() override always sets
 * RESULT_OK with a shareresult flag. In MODE_STARTSHOW_KAIBO it shares immediately and hides the
 * chooser.
 */
package com.bratetix.taobaobei.widget.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.TransActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.util.HttpUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import lib.okhttp.simple.HttpListener;

public class ShareActivity extends TransActivity implements UMShareListener {

    /**
     * Values of the platform extra; share() maps them to SHARE_MEDIA only in MODE_STARTSHOW_KAIBO.
     */
    public static final int QQ = 0;
    public static final int QQZONE = 1;
    public static final int WX = 2;
    public static final int WXCIRCLE = 3;
    public static final int SINA = 4;
    /**
     * Values of the mode extra; a missing extra means MODE_ROOM_SHARE.
     */
    public static final int MODE_STARTSHOW_KAIBO = 0;//开播分享
    public static final int MODE_WEB_SHARE = 1;//网络数据分享
    public static final int MODE_ROOM_SHARE = 2;//直播间分享
    public static final int MODE_OTHER_SHARE = 3;//其他分享

    private int mMode = MODE_ROOM_SHARE;
    private int mPlatform = QQ;
    private String shareTitle;
    private String shareDes;
    private String shareUrl;
    private String shareImg;
    private String showTitle;
    private LinearLayout optionLL;
    private RelativeLayout cancelRL;
    private TextView tv_cancel;
    private LinearLayout wxcircleLL;
    private LinearLayout wxLL;
    private LinearLayout qqLL;
    private LinearLayout qzoneLL;
    private LinearLayout sinaLL;
    private RelativeLayout parentRL;
    private String nickName;
    private String roomNumber;
    /**
     * Returned as shareresult by finish(); it stays false unless onResult runs.
     */
    private boolean isShareSuccess = false;

    /**
     * Reuses the caller's intent with its extras, only retargeting the class, or creates an empty
     * one; no result is requested.
     */
    public static void startFrom(Context from, Intent intent) {
        if (intent == null) {
            intent = new Intent(from, ShareActivity.class);
        } else {
            intent.setClass(from, ShareActivity.class);
        }
        from.startActivity(intent);
    }

    /**
     * Started with request code 1, so the caller's onActivityResult receives shareresult under
     * that code.
     */
    public static void startFromResult(Activity from, Intent intent) {
        if (intent == null) {
            intent = new Intent(from, ShareActivity.class);
        } else {
            intent.setClass(from, ShareActivity.class);
        }
        from.startActivityForResult(intent, 1);
    }

    /**
     * Launched from the fragment so the result reaches the fragment's onActivityResult; the
     * fragment must be attached, because the intent needs its activity as Context.
     */
    public static void startFromResult(Fragment from, Intent intent) {
        if (intent == null) {
            intent = new Intent(from.getActivity(), ShareActivity.class);
        } else {
            intent.setClass(from.getActivity(), ShareActivity.class);
        }
        from.startActivityForResult(intent, 1);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_share);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Text extras stay null when absent. In room and MODE_STARTSHOW_KAIBO modes, share()
        // overwrites the title, description and URL.
        mMode = intent.getIntExtra("mode", MODE_ROOM_SHARE);
        mPlatform = intent.getIntExtra("platform", QQ);
        shareTitle = intent.getStringExtra("sharetitle");
        shareDes = intent.getStringExtra("sharedes");
        shareUrl = intent.getStringExtra("shareurl");
        shareImg = intent.getStringExtra("sharepic");
        showTitle = intent.getStringExtra("showtitle");
        nickName = intent.getStringExtra("nickname");
        roomNumber = intent.getStringExtra("roomnumber");

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The QQ argument is only a placeholder here; in this mode share() replaces it from the
        // platform extra.
        if (mMode == MODE_STARTSHOW_KAIBO) {
            share(SHARE_MEDIA.QQ);
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        if (mMode == MODE_STARTSHOW_KAIBO) {//点击开播界面的分享
            // INVISIBLE hides the option and cancel rows but keeps their space, so the layout does
            // not shift.
            optionLL.setVisibility(View.INVISIBLE);
            cancelRL.setVisibility(View.INVISIBLE);
        } else {//观众点击直播间的分享
            optionLL.setVisibility(View.VISIBLE);
            cancelRL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        optionLL = (LinearLayout) findViewById(R.id.optionLL);
        cancelRL = (RelativeLayout) findViewById(R.id.cancelRL);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        wxcircleLL = (LinearLayout) findViewById(R.id.wxcircleLL);
        wxLL = (LinearLayout) findViewById(R.id.wxLL);
        qqLL = (LinearLayout) findViewById(R.id.qqLL);
        qzoneLL = (LinearLayout) findViewById(R.id.qzoneLL);
        sinaLL = (LinearLayout) findViewById(R.id.sinaLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);

        parentRL.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        wxcircleLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        qqLL.setOnClickListener(this);
        qzoneLL.setOnClickListener(this);
        sinaLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // A tap on the background or on the cancel text closes the screen, reporting no
            // success.
            case R.id.parentRL:
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.wxLL:
                share(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.qqLL:
                share(SHARE_MEDIA.QQ);
                break;
            case R.id.wxcircleLL:
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.qzoneLL:
                share(SHARE_MEDIA.QZONE);
                break;
            case R.id.sinaLL:
                share(SHARE_MEDIA.SINA);
                break;
        }
    }

    private void share(SHARE_MEDIA platform) {
        // The platform extra takes priority here: values 0 to 4 replace the passed platform, and
        // any other value keeps it.
        if (mMode == MODE_STARTSHOW_KAIBO) {//点击开播界面的分享
            shareKaiBoSet();
            if (mPlatform == QQ) {
                platform = SHARE_MEDIA.QQ;
            } else if (mPlatform == QQZONE) {
                platform = SHARE_MEDIA.QZONE;
            } else if (mPlatform == WX) {
                platform = SHARE_MEDIA.WEIXIN;
            } else if (mPlatform == WXCIRCLE) {
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
            } else if (mPlatform == SINA) {
                platform = SHARE_MEDIA.SINA;
            }
        } else if (mMode == MODE_WEB_SHARE) {
            //等待实现
        } else if (mMode == MODE_ROOM_SHARE) {
            shareRoomSet();
        } else if (mMode == MODE_OTHER_SHARE) {
            //等待实现
        }

        // Web and other modes reach this point with the intent's own fields unchanged. The card
        // links to shareUrl with shareImg as its thumbnail, and this activity receives the start,
        // result, error and cancel callbacks.
        ShareAction sa = new ShareAction(this);
        UMImage image = new UMImage(this, shareImg);
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(shareTitle);
        web.setThumb(image);
        web.setDescription(shareDes);
        sa.setPlatform(platform).withMedia(web).setCallback(this);
        sa.share();
    }

    @Override
    public void onStart(SHARE_MEDIA platform) {
        // The progress dialog stays up until one of the three end callbacks dismisses it.
        showProgress();
    }

    @Override
    public void onResult(SHARE_MEDIA platform) {
        // Reports the successful share to the server with a parameterless GET handled by a plain
        // HttpListener. The screen closes without waiting for the response.
        String userShareurl = NetConfig.HOST + "w1/share/success?";
        HttpUtils.getInstance().get(userShareurl, null, new HttpListener());
        dismissProgress();
        isShareSuccess = true;
        finish();
    }

    @Override
    public void onError(SHARE_MEDIA platform, Throwable t) {
        // Errors and cancels both report false to the caller.
        dismissProgress();
        isShareSuccess = false;
        finish();
    }

    @Override
    public void onCancel(SHARE_MEDIA platform) {
        dismissProgress();
        isShareSuccess = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the UMShareAPI instance obtained for this activity before the base teardown.
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every finish() call returns RESULT_OK, so callers must read the shareresult boolean, not
        // the result code, to tell whether the share succeeded.
        Intent intent = new Intent();
        intent.putExtra("shareresult", isShareSuccess);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Config templates fall back to the user's nickname plus the default text, then [nickname] and
     * [title] are substituted. For example, "[nickname] is live: [title]" with Ann and Cooking
     * gives "Ann is live: Cooking".
     */
    private void shareKaiBoSet() {
        UserInfo userInfo = App.getApp().getUserInfo();
        AppConfig appConfig = App.getApp().getAppConfig();
        shareTitle = appConfig.room_share_name;
        shareDes = appConfig.room_share_des;
        if (TextUtils.isEmpty(shareTitle)) {
            shareTitle = userInfo.nickname + getResources().getString(R.string.Share_default);
        }
        shareTitle = shareTitle.replace("[nickname]", userInfo.nickname);
        shareTitle = shareTitle.replace("[title]", showTitle);
        if (TextUtils.isEmpty(shareDes)) {
            shareDes = userInfo.nickname + getResources().getString(R.string.Share_default);
        }
        shareDes = shareDes.replace("[nickname]", userInfo.nickname);
        shareDes = shareDes.replace("[title]", showTitle);
        // The thumbnail is the avatar URL built from the user id and the avatar update time.
        shareImg = NetConfig.getAvatar(userInfo.userid, userInfo.update_avatar_time);
        // The link is the configured share address plus /live/ and the user's number, for example
        // address/live/1001.
        shareUrl = appConfig.room_share_address + "/live/" + userInfo.usernumber;
    }

    /**
     * Same templating as shareKaiBoSet, but with the nickname and room number from the intent;
     * shareImg stays as the sharepic extra.
     */
    private void shareRoomSet() {
        AppConfig appConfig = App.getApp().getAppConfig();
        shareTitle = appConfig.room_share_name;
        shareDes = appConfig.room_share_des;
        if (TextUtils.isEmpty(shareTitle)) {
            shareTitle = nickName + getResources().getString(R.string.Share_default);
        }
        shareTitle = shareTitle.replace("[nickname]", nickName);
        shareTitle = shareTitle.replace("[title]", showTitle);
        if (TextUtils.isEmpty(shareDes)) {
            shareDes = nickName + getResources().getString(R.string.Share_default);
        }
        shareDes = shareDes.replace("[nickname]", nickName);
        shareDes = shareDes.replace("[title]", showTitle);
        shareUrl = appConfig.room_share_address + "/live/" + roomNumber;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to UMShareAPI so the SDK can complete share flows that return
        // through this activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
