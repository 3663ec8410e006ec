/*
 * Shows a room's password as a card of per-character cells and lets the user share it to WeChat or
 * QQ, or copy it to the clipboard. The password and room title arrive as intent extras;
 * onGetIntent stores them and derives passwordlen, which the view setup uses to decide how many of
 * the six character cells and five separators stay visible. The card background is decoded on a
 * worker thread and handed back to the main thread through EventBus, so the activity registers in
 * onCreate and unregisters in onDestroy. Sharing builds a web link whose description embeds the
 * password, and every share outcome closes the screen.
 */
package com.bratetix.taobaobei.module.room.pwdshare;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.TransActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播密码分享
 */
public class RoomPwdShareActivity extends TransActivity implements UMShareListener {
    private RelativeLayout parentRL;
    private RelativeLayout cardRL;
    private ImageView iv_card;
    private ImageView iv_close;
    private LinearLayout qqLL;
    private LinearLayout wxLL;
    private LinearLayout fzLL;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;
    private View v_p_1;
    private View v_p_2;
    private View v_p_3;
    private View v_p_4;
    private View v_p_5;
    private String mPwd;
    /**
     * Number of cells to show. It stays 4 when no password extra is given; otherwise onGetIntent
     * sets it to the password's length.
     */
    private int passwordlen = 4;

    private String showTitle;//分享标题中 房间的标题
    private String shareTitle;//分享标题
    private String shareDes;//分享描述
    private String shareImg;//分享图
    private String shareUrl;//分享地址

    /**
     * Reuses a caller-built intent and retargets it at this activity, so its extras ("roompwd" and
     * "showtitle" are the ones read) are kept; with null it starts the screen with no extras at
     * all.
     */
    public static void startFrom(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RoomPwdShareActivity.class);
        } else {
            intent.setClass(context, RoomPwdShareActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Packs the room title and password under the same keys that onGetIntent reads back.
     */
    public static void startFrom(Activity context, String showtitle, String pwd) {
        Intent intent = new Intent(context, RoomPwdShareActivity.class);
        intent.putExtra("showtitle", showtitle);
        intent.putExtra("roompwd", pwd);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_room_pwd_share);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mPwd = intent.getStringExtra("roompwd");
        showTitle = intent.getStringExtra("showtitle");
        // Only a non-empty password changes the cell count; for example, "835201" gives
        // passwordlen 6.
        if (!TextUtils.isEmpty(mPwd)) {
            passwordlen = mPwd.length();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means any BitmapData posted during the base class's
        // creation work already finds onLoadBitmap subscribed.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the background decode first; the image arrives later through onLoadBitmap, while
        // the text cells are filled right away.
        loadBitmap();
        // Puts character i into cell i+1; "4719" fills tv_1 with "4" through tv_4 with "9". There
        // is no cell after tv_6, so characters at index 6 and beyond are not shown.
        for (int i = 0; i < passwordlen; i++) {
            if (i == 0) {
                tv_1.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 1) {
                tv_2.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 2) {
                tv_3.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 3) {
                tv_4.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 4) {
                tv_5.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 5) {
                tv_6.setText(String.valueOf(mPwd.charAt(i)));
            }
        }


    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        cardRL = (RelativeLayout) findViewById(R.id.cardRL);
        iv_card = (ImageView) findViewById(R.id.iv_card);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        qqLL = (LinearLayout) findViewById(R.id.qqLL);
        wxLL = (LinearLayout) findViewById(R.id.wxLL);
        fzLL = (LinearLayout) findViewById(R.id.fzLL);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        tv_6 = (TextView) findViewById(R.id.tv_6);
        v_p_1 = (View) findViewById(R.id.v_p_1);
        v_p_2 = (View) findViewById(R.id.v_p_2);
        v_p_3 = (View) findViewById(R.id.v_p_3);
        v_p_4 = (View) findViewById(R.id.v_p_4);
        v_p_5 = (View) findViewById(R.id.v_p_5);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Card width is three quarters of the screen, and its height is 1.115 times that width; on
        // a 1080-pixel-wide screen this gives 810 by 903 (903.15 truncated by the int cast).
        int screenWidth = DisplayUtil.getDisplayMetrics(this).widthPixels;
        float scalew = 0.75f;
        float iw = screenWidth * scalew;
        float ih = iw * 1.115f;//图片宽高

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardRL.getLayoutParams();
        layoutParams.width = (int) iw;
        layoutParams.height = (int) ih;
        cardRL.setLayoutParams(layoutParams);


        // Walks all six cells so each one is explicitly shown or hidden: cell i+1 and separator
        // v_p_(i+1) are visible only while i is below passwordlen. With passwordlen 4, tv_1 to
        // tv_4 and v_p_1 to v_p_4 show, while tv_5, v_p_5 and tv_6 are gone. tv_6 has no separator
        // of its own.
        for (int i = 0; i < 6; i++) {
            if (i < passwordlen) {
                if (i == 0) {
                    tv_1.setVisibility(View.VISIBLE);
                    v_p_1.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    tv_2.setVisibility(View.VISIBLE);
                    v_p_2.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    tv_3.setVisibility(View.VISIBLE);
                    v_p_3.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    tv_4.setVisibility(View.VISIBLE);
                    v_p_4.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    tv_5.setVisibility(View.VISIBLE);
                    v_p_5.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    tv_6.setVisibility(View.VISIBLE);
                }
            } else {
                if (i == 0) {
                    tv_1.setVisibility(View.GONE);
                    v_p_1.setVisibility(View.GONE);
                } else if (i == 1) {
                    tv_2.setVisibility(View.GONE);
                    v_p_2.setVisibility(View.GONE);
                } else if (i == 2) {
                    tv_3.setVisibility(View.GONE);
                    v_p_3.setVisibility(View.GONE);
                } else if (i == 3) {
                    tv_4.setVisibility(View.GONE);
                    v_p_4.setVisibility(View.GONE);
                } else if (i == 4) {
                    tv_5.setVisibility(View.GONE);
                    v_p_5.setVisibility(View.GONE);
                } else if (i == 5) {
                    tv_6.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // The backdrop and the close icon both end in finish(); the share rows and the copy row
        // are handled separately in onClick.
        parentRL.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        qqLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        fzLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.parentRL:
            case R.id.iv_close:
                finish();
                break;
            case R.id.wxLL:
                share(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.qqLL:
                share(SHARE_MEDIA.QQ);
                break;
            case R.id.fzLL:
                // Copies the raw password, not the share text, then confirms with a long toast.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(mPwd);
                showToastLong(getResources().getString(R.string.Pwd_txt_9));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so a bitmap posted after this point no longer reaches the destroyed
        // views.
        EventBus.getDefault().unregister(this);
        if (mExecutorService != null) {
            // shutdown stops new submissions, and shutdownNow then interrupts a decode that is
            // still running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Releases the share SDK's hold on this activity.
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    /**
     * Created lazily by loadBitmap; a cached pool starts a new thread for a submission when no
     * idle one exists.
     */
    private ExecutorService mExecutorService;
    /**
     * Caches the decoded card image across loadBitmap calls; the worker thread writes it and the
     * main thread reads it through the event.
     */
    private BitmapData bitmapData;

    /**
     * Decodes the card drawable off the main thread and publishes the result as a BitmapData
     * event. A bitmap already held and not recycled is reused rather than decoded again. EventBus
     * delivers the event to every registered subscriber of this BitmapData type, not only this
     * instance.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.card_room_pwd;
                if (bitmapData == null) {
                    bitmapData = new BitmapData();
                }
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    bitmapData.bitmap = bitmap;
                }
                EventBus.getDefault().post(bitmapData);
            }
        });
    }


    /**
     * ThreadMode.MAIN makes EventBus switch to the main thread before calling this, so setting the
     * image after the worker's post is allowed on the UI thread. A null or recycled bitmap is
     * ignored, and the card keeps its current image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_card.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Builds the share link for one platform. Title and description come from app config
     * templates, falling back to the nickname plus a default string when empty. "[nickname]" and
     * "[title]" are then replaced, so a template "[nickname] live: [title]" with nickname "Ann"
     * and room title "Chat" becomes "Ann live: Chat". The link is the config's share address plus
     * "/live/" and the user's number, with the avatar URL as thumbnail.
     */
    private void share(SHARE_MEDIA platform) {
        //分享直播间密码
        UserInfo userInfo = App.getApp().getUserInfo();
        AppConfig config = App.getApp().getAppConfig();
        shareTitle = config.room_share_name;
        shareDes = config.room_share_des;
        if (TextUtils.isEmpty(shareTitle)) {
            shareTitle = userInfo.nickname + getResources().getString(R.string.Share_default);
        }
        // Placeholders are replaced after the fallback is chosen, so they are filled in whichever
        // text ends up being used.
        shareTitle = shareTitle.replace("[nickname]", userInfo.nickname);
        shareTitle = shareTitle.replace("[title]", showTitle);
        if (TextUtils.isEmpty(shareDes)) {
            shareDes = userInfo.nickname + getResources().getString(R.string.Share_default);
        }
        shareDes = shareDes.replace("[nickname]", userInfo.nickname);
        shareDes = shareDes.replace("[title]", showTitle);
        shareImg = NetConfig.getAvatar(userInfo.userid, userInfo.update_avatar_time);
        shareUrl = config.room_share_address + "/live/" + userInfo.usernumber;
        ShareAction shareAction = new ShareAction(this);
        UMImage image = new UMImage(this, shareImg);
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(shareTitle);//标题
        web.setThumb(image);  //缩略图
        // Description is a fixed prefix string, the password, a comma, then the filled description
        // text.
        web.setDescription(getResources().getString(R.string.Pwd_txt_10) + mPwd + "," + shareDes);//描述
        // This activity is the callback, so the share outcome arrives in onStart, onResult,
        // onError or onCancel below.
        shareAction.setPlatform(platform).withMedia(web).setCallback(this);
        shareAction.share();
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        // Progress stays up while the share runs; the three outcome callbacks each dismiss it and
        // close the screen, so success, failure and cancel all end the same way.
        showProgress();
    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        dismissProgress();
        finish();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        dismissProgress();
        finish();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        dismissProgress();
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from platform screens back to the share SDK so it can report the share
        // outcome to this listener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
