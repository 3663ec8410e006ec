/*
 * A short-lived entry screen that fetches a room's details, applies access checks and then opens
 * the matching viewer screen before finishing itself. On creation it loads the backdrop image on a
 * worker thread and shows a progress tip. Unless an anchor screen is open, it then requests room
 * info. The parsed RoomInfo goes to onGetRoomInfo. For non-root users that method checks paid
 * entry, the password and blocklevel, then settles mMode2 from the live and audio state and
 * dispatches. The pay dialog and the password screen both call onGetRoomInfo again with their flag
 * set. EventBus carries the loaded bitmap and the dialog request to main-thread subscribers.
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
import com.bratetix.taobaobei.module.room.base.AnchorActivity;
import com.bratetix.taobaobei.module.room.base.ViewerActivity;
import com.bratetix.taobaobei.module.room.extra.DialogData;
import com.bratetix.taobaobei.module.room.extra.PayModeInTip;
import com.bratetix.taobaobei.module.room.viewer.AudioPullActivity;
import com.bratetix.taobaobei.module.room.viewer.FullScreenPullActivity;
import com.bratetix.taobaobei.module.room.viewer.HalfScreenPullActivity;
import com.bratetix.taobaobei.module.room.viewer.RestRoomActivity;
import com.bratetix.taobaobei.module.room.viewer.VideoRoomActivity;
import com.bratetix.taobaobei.module.room.viewer.WebGameRoomActivity;
import com.bratetix.taobaobei.pojo.room.RoomInfo;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchLiveActivity extends BaseActivity {

    public static final int MODE1_NORMAL = 0;
    public static final int MODE1_BOTTOMGAME = 1;
    public static final int MODE1_FULLGAME = 2;
    public static final int MODE1_FULLBOTTOMGAME = 3;

    /**
     * Selects the target screen. The value comes from the "mode2" extra and may be rewritten by
     * onGetRoomInfo.
     */
    public static final int MODE2_NORMAL = 0;
    public static final int MODE2_GAME = 1;
    public static final int MODE2_VIDEO = 2;
    public static final int MODE2_AUDIO = 3;
    public static final int MODE2_REST = 4;

    public static final int MODE3_FULLSCREEN = 0;
    public static final int MODE3_HALFSCREEN = 1;

    private String mRoomNumber;
    /**
     * When true, the password prompt is skipped. It is set from the "pwdentry" extra, forced true
     * in video mode, and set after an OK result from the password screen.
     */
    private boolean pwdCanEntry=false;
    private int mMode2=MODE2_NORMAL;
    /**
     * Set from blocklevel; within this class it only decides whether the ROOM_tip_6 toast is
     * shown.
     */
    private boolean canSendMsg = true;

    private RoomInfo mRoomInfo;
    private ImageView iv_bg;
    /**
     * Guarded by synchronized on the activity, because the worker thread fills it and onDestroy
     * recycles and clears it.
     */
    private BitmapData bitmapData;

    /**
     * Created lazily in loadBitmap and shut down in onDestroy, so a task that has not yet run
     * returns without touching bitmapData.
     */
    private ExecutorService mExecutorService;

    private String mVideoPath;

    /**
     * A null intent gets a fresh one. Otherwise the caller's extras (roomnumber, pwdentry, mode2,
     * videopath or extraMap) are kept and only the target class is replaced.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WatchLiveActivity.class);
        } else {
            intent.setClass(context, WatchLiveActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_watchlive);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes for BitmapData and DialogData; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        showProgress(getResources().getString(R.string.ROOM_tip_1));
        // checkRoomActivity finishes this screen when an anchor screen is on the stack, so room
        // info is fetched only when it returns true.
        if (checkRoomActivity()) {
            getRoomInfo();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // A non-empty extraMap takes precedence and supplies only roomnumber. pwdCanEntry stays
        // false, mMode2 stays normal and mVideoPath stays null. Malformed JSON gives the room
        // number "-", which is still sent to the server.
        String extra = intent.getStringExtra("extraMap");
        if (TextUtils.isEmpty(extra)) {
            mRoomNumber = intent.getStringExtra("roomnumber");
            pwdCanEntry = intent.getBooleanExtra("pwdentry", false);
            mMode2=intent.getIntExtra("mode2",MODE2_NORMAL);
            mVideoPath=getIntent().getStringExtra("videopath");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                // optString yields an empty string when the key is absent.
                mRoomNumber = jsonObject.optString("roomnumber");
            } catch (JSONException e) {
                mRoomNumber="-";
            }
        }
    }

    @Override
    protected void onDestroy() {

        // After shutdown, a queued load task sees isShutdown under the lock and returns early.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // Takes the same lock as the worker, so recycling cannot interleave with a decode or with
        // the reuse check.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Decodes the drawable off the main thread and reuses an existing bitmap that has not been
     * recycled. The result is posted on EventBus and applied on the main thread by onLoadBitmap.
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
                synchronized (WatchLiveActivity.this) {
                    // Checked under the lock so that, once onDestroy has shut the executor, the
                    // task cannot recreate bitmapData after it was cleared.
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    Bitmap bitmap = bitmapData.bitmap;
                    if (bitmap == null || bitmap.isRecycled()) {
                        bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                        bitmapData.bitmap = bitmap;
                    }
                    data = bitmapData;
                }
                // Posted outside the lock. onLoadBitmap checks isRecycled again because onDestroy
                // may recycle the bitmap between the post and its delivery.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null && data.bitmap != null && data.bitmap.isRecycled() == false) {
            iv_bg.setImageBitmap(data.bitmap);
        }
    }

    /**
     * A network failure or an exception during handling shows a toast and finishes, so the screen
     * never stays open without room info.
     */
    private void getRoomInfo() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("get_room_info");
        params.add("roomnumber", mRoomNumber);
        params.add("platform", "android");
        params.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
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
     * Walks the whole activity stack. Any AnchorActivity blocks entry and finishes this screen.
     * Every ViewerActivity is finished, and the loop keeps going after a block, so those still
     * close.
     */
    private boolean checkRoomActivity() {
        boolean cannext = true;
        //统计当前主播活动
        for (Activity activity : App.getApp().getActivityStack()) {
            if (activity instanceof AnchorActivity) {
                cannext = false;
                showToastShort(getResources().getString(R.string.ROOM_tip_10));
                finish();
            } else if (activity instanceof ViewerActivity) {
                activity.finish();
            }
        }
        return cannext;
    }

    /**
     * Runs first with the server result and again after the pay dialog or the password screen
     * succeeds; the flags let the repeat pass skip the checks already cleared. Root users skip all
     * three checks.
     */
    private void onGetRoomInfo(RoomInfo roomInfo) {
        mRoomInfo = roomInfo;
        if(mMode2==MODE2_VIDEO){//点播页面可以不管这些东西，直接进入
            payModeCanEntry=true;
            pwdCanEntry=true;
        }
        if (App.getApp().getUserInfo().isRootUser() == false) {//管理员不做限，直接进入
            if(roomInfo.isPayMode()&&payModeCanEntry==false){
                //收费模式，提示用户先交钱。
                showPayModeTipEntry();
                // Returns with the screen still open; onShowDialog's listener either reruns this
                // method or finishes.
                return;
            }
            if (TextUtils.isEmpty(roomInfo.pwd) == false) {
                if (pwdCanEntry == false) {
                    //密码房间，当前需要输入密码。
                    PasswordEntryActivity.startFromForResult(this, roomInfo.pwd);
                    // Waits for onActivityResult to rerun or finish.
                    return;
                }
            }

            // Trace: "0" allows sending; "1" shows a toast and leaves; "2" or any other value,
            // including null, stays in the room but muted.
            if ("0".equals(roomInfo.blocklevel)) {//可以发消息
                canSendMsg = true;
            } else if ("1".equals(roomInfo.blocklevel)) {//找滚蛋
                this.showToastLong(getResources().getString(R.string.ROOM_tip_5));
                finish();
                return;
            } else if ("2".equals(roomInfo.blocklevel)) {//禁言
                canSendMsg = false;
            } else {
                canSendMsg = false;
            }
            if (canSendMsg == false) {
                this.showToastLong(getResources().getString(R.string.ROOM_tip_6));
            }
        }

        // Trace: normal and not live becomes REST; normal, live and audio becomes AUDIO; REST,
        // live and not audio becomes NORMAL, while REST, live and audio becomes AUDIO. GAME and
        // VIDEO pass through unchanged.
        if (mMode2 == MODE2_NORMAL) {//android 自己决定
            if (roomInfo.isLiving()) {//正在播放
                if (roomInfo.isAudioRoom()) {
                    mMode2=MODE2_AUDIO;
                }
            } else {
                mMode2=MODE2_REST;
            }
        } else if (mMode2 == MODE2_REST) {
            if (roomInfo.isLiving()) {//正在播放
                mMode2=MODE2_NORMAL;
                if (roomInfo.isAudioRoom()) {
                    mMode2=MODE2_AUDIO;
                }
            }
        }

        // Each branch starts a screen and finishes this one. A mode2 value outside 0–4 matches no
        // branch and starts nothing.
        if(mMode2==MODE2_NORMAL) {
            toFullScreenPullActivity();
        }else if(mMode2==MODE2_GAME){
            toGameRoomActivity();
        }else if(mMode2==MODE2_VIDEO){
            toVideoRoomActivity();
        }else if(mMode2==MODE2_AUDIO){
            toAudioPullActivity();
        }else if(mMode2==MODE2_REST){
            toRestRoomActivity();
        }
    }

    /**
     * Each to* method forwards the parsed RoomInfo and the room number, then finishes so this
     * entry screen leaves the back stack.
     */
    private void toFullScreenPullActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        FullScreenPullActivity.startFrom(this, intent);
        finish();
    }

    private void toHalfScreenPullActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        HalfScreenPullActivity.startFrom(this, intent);
        finish();
    }

    private void toAudioPullActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        AudioPullActivity.startFrom(this, intent);
        finish();
    }

    private void toGameRoomActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        WebGameRoomActivity.startFrom(this, intent);
        finish();
    }

    private void toVideoRoomActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        // Only the video screen also receives videopath.
        intent.putExtra("videopath",mVideoPath);
        VideoRoomActivity.startFrom(this, intent);
        finish();
    }

    private void toRestRoomActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        RestRoomActivity.startFrom(this, intent);
        finish();
    }


    //检测是否是收费模式，用户是否已是付费状态
    private boolean payModeCanEntry=false;
    /**
     * The dialog itself is built in onShowDialog when a DialogData tagged PAYMODE_IN_TIP is
     * delivered on the main thread.
     */
    private void showPayModeTipEntry() {
        //这边需要显示弹窗了
        dialogData.postPayModeInTip();
    }

    private DialogData dialogData=new DialogData();
    private PayModeInTip mPayModeInTip;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData data) {
        if(data.tag==DialogData.PAYMODE_IN_TIP){
            // Built once and reused on later posts, so the tip text reflects room_price at first
            // creation. Example: the text is PayMode_txt_5 + PayMode_txt_4 + price + balance_name,
            // and an empty price leaves only PayMode_txt_5.
            if(mPayModeInTip==null){
                mPayModeInTip=new PayModeInTip(WatchLiveActivity.this);
                String money="";
                if (TextUtils.isEmpty(mRoomInfo.room_price) == false) {
                    money = getResources().getString(R.string.PayMode_txt_4) + mRoomInfo.room_price + App.getApp().getAppConfig().balance_name;
                }
                mPayModeInTip.setTip(getResources().getString(R.string.PayMode_txt_5)+money);
                mPayModeInTip.setListener(new PayModeInTip.Listener() {
                    @Override
                    public void onEnter() {
                        // Marks paid entry and reruns the checks, so the pay gate passes and the
                        // password and blocklevel checks follow.
                        payModeCanEntry=true;
                        onGetRoomInfo(mRoomInfo);
                    }

                    @Override
                    public void onExit() {
                        payModeCanEntry=false;
                        finish();
                    }
                });
            }
            mPayModeInTip.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result sets the password flag and reruns onGetRoomInfo. Any other result,
        // including back, closes this screen.
        if(requestCode==16){
            if(resultCode==Activity.RESULT_OK){
                pwdCanEntry=true;
                onGetRoomInfo(mRoomInfo);
            }else{
                pwdCanEntry=false;
                finish();
            }
        }
    }
}
