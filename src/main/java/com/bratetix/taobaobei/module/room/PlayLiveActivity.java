/*
 * Shows a loading screen while it fetches the signed-in user's own room details. It then hands off
 * to FullScreenPushActivity, AudioPushActivity or ScreenPushActivity, chosen by the "mode2" extra,
 * and closes itself. afterOnCreate starts the background decode and shows progress. Unless an
 * anchor page is already open, it then sends the get_room_info request; the reply is parsed into
 * RoomInfo and passed on with the extras read in onGetIntent. bitmapData and mDestroyed share the
 * activity's lock, so a bitmap decoded after onDestroy is recycled rather than stored.
 */
package com.bratetix.taobaobei.module.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.room.anchor.AudioPushActivity;
import com.bratetix.taobaobei.module.room.anchor.FullScreenPushActivity;
import com.bratetix.taobaobei.module.room.anchor.ScreenPushActivity;
import com.bratetix.taobaobei.module.room.base.AnchorActivity;
import com.bratetix.taobaobei.module.room.base.ViewerActivity;
import com.bratetix.taobaobei.pojo.room.RoomInfo;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayLiveActivity extends BaseActivity {

    /**
     * Reuses the caller's intent with its extras and points it at this page. A null intent starts
     * the page with no extras, so onGetIntent's defaults apply: mode2 normal, location enabled,
     * pay mode off.
     */
    public static void startFrom(Context context, Intent intent) {

        if (intent == null) {
            intent = new Intent(context, PlayLiveActivity.class);
        } else {
            intent.setClass(context, PlayLiveActivity.class);
        }
        context.startActivity(intent);
    }

    public static final int MODE1_NORMAL = 0;
    public static final int MODE1_BOTTOMGAME = 1;
    public static final int MODE1_FULLGAME = 2;
    public static final int MODE1_FULLBOTTOMGAME = 3;

    public static final int MODE2_NORMAL = 0;
    public static final int MODE2_AUDIO = 1;
    public static final int MODE2_SCREEN = 3;


    private ImageView iv_bg;

    private String mGameId;
    private String mTitle;
    private String mTag;
    private String mPwd;
    private String mCity;
    private boolean mEnableLocation;

    /**
     * Only the values 0, 1 and 3 lead to a hand-off in onGetRoomInfo.
     */
    private int mMode2 = MODE2_NORMAL;
    /**
     * Created lazily inside the decode task under the lock, and set to null by onDestroy.
     */
    private BitmapData bitmapData;
    // Guarded by this activity's lock, together with bitmapData.
    private boolean mDestroyed;

    private ExecutorService mExecutorService;
    private boolean mIsPayMode;


    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mMode2 = intent.getIntExtra("mode2", MODE2_NORMAL);
        mGameId = intent.getStringExtra("gameid");
        mTitle = intent.getStringExtra("title");
        mTag = intent.getStringExtra("tagid");
        mPwd = intent.getStringExtra("roompwd");
        mCity = intent.getStringExtra("cityname");
        // Location defaults to enabled and pay mode to off when these extras are absent.
        mEnableLocation = intent.getBooleanExtra("enablelocation", true);
        mIsPayMode = intent.getBooleanExtra("ispaymode", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the subscription is in place before anything
        // super.onCreate triggers.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_playlive);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        // Both HTTP callbacks dismiss the progress. If checkRoomActivity fails, the page finishes
        // without sending a request.
        showProgress(getResources().getString(R.string.ROOM_tip_1));
        if (checkRoomActivity()) {
            getRoomInfo();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = findViewById(R.id.iv_bg);
    }

    /**
     * The holder is created on the worker under the lock. The mDestroyed flag, rather than a
     * comparison of holders, tells the task that the page is gone.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.startshow_bg;
                BitmapData data;
                Bitmap bitmap;
                synchronized (PlayLiveActivity.this) {
                    // A task that starts after onDestroy does nothing.
                    if (mDestroyed) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                    bitmap = data.bitmap;
                }
                // The decode runs outside the lock so onDestroy is not held up waiting for it.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                    synchronized (PlayLiveActivity.this) {
                        // Checked again after decoding because onDestroy may have run in the
                        // meantime. The new bitmap is recycled instead of being stored in a holder
                        // that onDestroy has already cleared.
                        if (mDestroyed) {
                            if (bitmap != null && !bitmap.isRecycled()) {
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

    @Override
    protected void onDestroy() {
        // shutdown stops new tasks and shutdownNow interrupts a running one. A decode that still
        // finishes is caught by the mDestroyed check.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        synchronized (this) {
            // Set under the lock before the bitmap is recycled, so a decode that finishes later
            // sees it and throws away its own result.
            mDestroyed = true;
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }


    private void getRoomInfo() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("get_room_info");
        // The room number sent is the signed-in user's usernumber, so this fetches the user's own
        // room.
        params.add("roomnumber", App.getApp().getUserInfo().usernumber);
        params.add("platform", "android");
        params.add("token", App.getApp().getUserInfo().token);
        // gameid is added only when it is non-empty.
        if (!TextUtils.isEmpty(mGameId)) {
            params.add("gameid", mGameId);
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // A network failure dismisses the progress, shows a hint and closes the page.
                super.onException(e);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onHttpSuccess(String string) {
                super.onHttpSuccess(string);
                dismissProgress();
                try {
                    Gson gson = new Gson();
                    // Any exception while parsing, or in the hand-off that follows, is reported as
                    // a parse error and closes the page.
                    RoomInfo responseResult = gson.fromJson(string, RoomInfo.class);
                    onGetRoomInfo(responseResult);
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }

        });
    }

    /**
     * 检查还有没有主播或则观众页面
     */
    private boolean checkRoomActivity() {
        boolean cannext = true;
        // Walks every open activity. An open anchor page blocks this start and finishes this page,
        // while open viewer pages are finished and do not block.
        for (Activity activity : App.getApp().getActivityStack()) {
            if (activity instanceof AnchorActivity) {
                cannext = false;
                showToastShort(getResources().getString(R.string.ROOM_tip_10));
                finish();
                // The loop keeps going after finish(), so viewer pages later in the stack are
                // still closed.
                continue;
            }
            if (activity instanceof ViewerActivity) {
                activity.finish();
            }
        }
        return cannext;
    }


    /**
     * 获取到房间信息，跳转开始
     *
     * @param roomInfo 房间信息
     */
    private void onGetRoomInfo(RoomInfo roomInfo) {
        // A mode2 value other than these three starts nothing; the progress is already dismissed
        // and this page stays open.
        if (mMode2 == MODE2_NORMAL) {
            toFullPushActivity(roomInfo);
        } else if (mMode2 == MODE2_AUDIO) {
            toAudioPushActivity(roomInfo);
        } else if (mMode2 == MODE2_SCREEN) {
            toScreenPushActivity(roomInfo);
        }
    }


    private void toFullPushActivity(RoomInfo roomInfo) {
        Intent nextIntent = new Intent();
        nextIntent.putExtra("gameid", mGameId);
        nextIntent.putExtra("title", mTitle);
        nextIntent.putExtra("tagid", mTag);
        nextIntent.putExtra("roompwd", mPwd);
        // An empty city is replaced by the default location-failure text, which is also written
        // back to mCity.
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        nextIntent.putExtra("cityname", mCity);
        nextIntent.putExtra("enablelocation", mEnableLocation);
        // Only the FullScreenPushActivity hand-off passes the pay-mode flag.
        nextIntent.putExtra("ispaymode", mIsPayMode);
        nextIntent.putExtra("roominfo", roomInfo);
        // roomnumber again carries the user's usernumber, matching the value sent in getRoomInfo.
        nextIntent.putExtra("roomnumber", App.getApp().getUserInfo().usernumber);
        FullScreenPushActivity.startFrom(this, nextIntent);
        // Each hand-off finishes this page, so going back does not return to the loading screen.
        finish();
    }

    /**
     * Same extras as the full-screen hand-off, except ispaymode.
     */
    private void toAudioPushActivity(RoomInfo roomInfo) {
        Intent nextIntent = new Intent();
        nextIntent.putExtra("gameid", mGameId);
        nextIntent.putExtra("title", mTitle);
        nextIntent.putExtra("tagid", mTag);
        nextIntent.putExtra("roompwd", mPwd);
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        nextIntent.putExtra("cityname", mCity);
        nextIntent.putExtra("enablelocation", mEnableLocation);
        nextIntent.putExtra("roominfo", roomInfo);
        nextIntent.putExtra("roomnumber", App.getApp().getUserInfo().usernumber);
        AudioPushActivity.startFrom(this, nextIntent);
        finish();
    }

    /**
     * Same extras as the audio hand-off, sent to ScreenPushActivity.
     */
    private void toScreenPushActivity(RoomInfo roomInfo) {
        Intent nextIntent = new Intent();
        nextIntent.putExtra("gameid", mGameId);
        nextIntent.putExtra("title", mTitle);
        nextIntent.putExtra("tagid", mTag);
        nextIntent.putExtra("roompwd", mPwd);
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        nextIntent.putExtra("cityname", mCity);
        nextIntent.putExtra("enablelocation", mEnableLocation);
        nextIntent.putExtra("roominfo", roomInfo);
        nextIntent.putExtra("roomnumber", App.getApp().getUserInfo().usernumber);
        ScreenPushActivity.startFrom(this, nextIntent);
        finish();
    }
}
