/*
 * Shows the end-of-broadcast summary screen: the current user's avatar, nickname and level, the
 * viewer count passed in the intent, and the fan and point gains. The gains are computed by
 * subtracting the intent's point and fan counts from fresh totals fetched from the users endpoint.
 * A background decode of the backdrop image and the user-info reply both come back as EventBus
 * events, which onLoadBitmap and onUserInfoChange handle on the main thread. The decoded bitmap
 * lives in a BitmapData that is shared under this activity's lock with onDestroy, which recycles
 * it.
 */
package com.bratetix.taobaobei.module.room.anchor.finish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FinishActivity extends BaseActivity {

    private InfoView infoView;
    private AvatarView avatarView;
    private TextView tv_backhome;
    private TextView tv_fans;
    private TextView tv_point;
    private TextView tv_point_align;
    private TextView tv_viewercount;
    private ImageView iv_bg;
    private ExecutorService mExecutorService;
    private BitmapData bitmapData;

    private String mViewerCount;
    private String mPoint;
    private String mFansCount;

    /**
     * Reuses the caller's intent so its extras (point, fanscount, viewercount) reach onGetIntent;
     * only its target class is overwritten.
     */
    public static void startFrom(Context context, Intent i) {
        if (i == null) {
            i = new Intent(context, FinishActivity.class);
        } else {
            i.setClass(context, FinishActivity.class);
        }
        context.startActivity(i);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_anchor_finish);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Extras are read as strings and parsed later in showInfo, so a missing or non-numeric
        // point or fan count counts as 0.
        mViewerCount = intent.getStringExtra("viewercount");
        mPoint = intent.getStringExtra("point");
        mFansCount = intent.getStringExtra("fanscount");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate so both subscriber methods are in place before the base
        // class's creation work runs.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Static info shows at once, while showInfo runs only after the user-info request posts
        // its event; the progress indicator stays up until that reply or a network failure.
        loadBitmap();
        showBaseInfo();
        showProgress();
        getUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = findViewById(R.id.iv_bg);
        tv_backhome = findViewById(R.id.tv_backhome);
        tv_fans = findViewById(R.id.tv_fans);
        tv_point = findViewById(R.id.tv_point);
        tv_point_align = findViewById(R.id.tv_point_align);
        tv_viewercount = findViewById(R.id.tv_viewercount);
        infoView = findViewById(R.id.infoView);
        avatarView = findViewById(R.id.avatarView);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_point_align.setText(getResources().getString(R.string.ROOM_txt_25) + App.getApp().getAppConfig().point_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_backhome.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_backhome:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Shutting the executor down before taking the lock lets a running loadBitmap task see
        // isShutdown under that same lock and drop its result.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same lock as the loadBitmap task, so the bitmap cannot be stored after it is recycled
        // here, nor recycled while it is being stored.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {

                    bitmap.recycle();

                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Fetches fresh user data with the stored token; the UserInfo object is posted even when the
     * code is not 200 or parsing throws, so showInfo still runs with the older values.
     */
    private void getUserInfo() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                dismissProgress();
                showToastShort(FinishActivity.this.getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(string, User.class);
                    if (responseResult.getApi_code().equals("200")) {
                        saveUserInfo(responseResult);
                    }
                } catch (Exception e) {
                    showToastShort(FinishActivity.this.getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                EventBus.getDefault().post(App.getApp().getUserInfo());
                dismissProgress();
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo bean) {
        showInfo();
    }

    private void showBaseInfo() {
        avatarView.setAvatarUrl(NetConfig.getAvatar(App.getApp().getUserInfo().userid,App.getApp().getUserInfo().update_avatar_time));
        avatarView.setVipTime(App.getApp().getUserInfo().vip_util);
        infoView.setNickStyle(150, getResources().getColor(R.color.finish_live_name));
        infoView.setNick(App.getApp().getUserInfo().nickname);
        infoView.setGender(App.getApp().getUserInfo().gender);
        infoView.setLevel(App.getApp().getUserInfo().rank_id);
        tv_viewercount.setText(mViewerCount);
    }

    private void showInfo() {
        long watcher = 0;
        long anchor = 0;
        // Each parse is wrapped on its own, so one bad string leaves only that value at 0.
        try {
            anchor = Long.valueOf(mPoint);
        } catch (Exception e) {
        }
        try {
            watcher = Long.valueOf(App.getApp().getUserInfo().totalpoint);
        } catch (Exception e) {
        }

        long fans = 0;
        long totalFans = 0;
        try {
            fans = Long.valueOf(mFansCount);
        } catch (Exception e) {
        }
        try {
            totalFans = Long.valueOf(App.getApp().getUserInfo().fans_num);
        } catch (Exception e) {
        }

        // Gains are the fresh total minus the value passed in: a totalpoint of "1500" and a point
        // of "1200" give 300, and a negative difference is shown as 0.
        long point = watcher - anchor;
        long fanPoint = totalFans - fans;
        if (point < 0) {
            point = 0;
        }
        if (fanPoint < 0) {
            fanPoint = 0;
        }
        tv_fans.setText(String.valueOf(fanPoint));
        tv_point.setText(String.valueOf(point));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Decodes the backdrop off the main thread, or reposts the bitmap if one is still held and not
     * recycled, and delivers it through onLoadBitmap.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.playfinishbg;
                BitmapData data;
                Bitmap bitmap;
                synchronized (FinishActivity.this) {
                    // If onDestroy has begun, nothing is created or posted.
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                    bitmap = data.bitmap;
                }
                // The decode runs outside the lock, so onDestroy is not blocked while it is slow.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(FinishActivity.this.getResources(), resid);
                    synchronized (FinishActivity.this) {
                        // onDestroy may have run during the decode; the new bitmap is then
                        // recycled here, since nothing else holds it.
                        if (mExecutorService.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                EventBus.getDefault().post(data);
            }
        });
    }
}
