/*
 * Collects the settings for starting a live broadcast and then opens the live screen with them as
 * intent extras. The settings are title, tag, game, location, room password, paid mode, broadcast
 * type and an optional share platform. On creation it decodes the background image on a worker
 * thread and hands it back through EventBus. It also checks whether the account may broadcast and,
 * if so, asks for location so a city arrives later as an AMapLocation event. Tapping begin-live
 * saves the title, runs an optional share screen, then requests camera and microphone permission
 * before building the live intent in skipToPlay.
 */
package com.bratetix.taobaobei.module.room;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.module.identity.IdentingActivity;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.main.LocationManager;
import com.bratetix.taobaobei.module.room.extra.GameListDialog;
import com.bratetix.taobaobei.module.room.extra.GameListListener;
import com.bratetix.taobaobei.module.room.extra.TagListDialog;
import com.bratetix.taobaobei.module.room.extra.TagListListener;
import com.bratetix.taobaobei.module.room.extra.VerifyStartShowTip;
import com.bratetix.taobaobei.pojo.game.GameItem;
import com.bratetix.taobaobei.widget.activity.ShareActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates StartShowActivityPermissionsDispatcher from this annotation; the
 * WithPermissionCheck calls and onRequestPermissionsResult route through it to the annotated
 * methods below.
 */
@RuntimePermissions
public class StartShowActivity extends BaseActivity {

    private ImageView iv_bg;
    private ImageView iv_close;
    private TextView tv_beginlive;
    private ImageView iv_disablelocation;
    private ImageView iv_disabletag;
    private TextView tv_location;
    private TextView tv_addtag;
    private EditText et_title;

    private TextView tv_pwd;
    private ImageView iv_disablegame;
    private TextView tv_addgame;

    private ImageView iv_weixincircle;
    private ImageView iv_weixin;
    private ImageView iv_qqzone;
    private ImageView iv_qq;
    private ImageView iv_sina;


    private TextView tv_type_normal;//普通直播
    private TextView tv_type_screen;
    private TextView tv_type_audio;//语音直播

    private TextView tv_paymode;

    /**
     * Exactly one of these three is true once afterOnCreate has run, because each type selector
     * assigns all three before syncing the views; skipToPlay maps the true one to the "mode2"
     * extra.
     */
    private boolean isNormalType = false;//普通直播
    private boolean isScreenType = false;
    private boolean isAudioType = false;//语音直播


    /**
     * Flipped by tv_paymode and passed unchanged as the "ispaymode" extra.
     */
    private boolean mIsPayMode = false;

    /**
     * At most one share flag is true: every share selector flips its own flag and clears the other
     * four, so tapping the active icon again leaves no platform chosen.
     */
    private boolean isQQShare = false;
    private boolean isQQZone = false;
    private boolean isWeiXinShare = false;
    private boolean isWeiXinCircleShare = false;
    private boolean isSinaShare = false;

    /**
     * togglePwd switches between "0" and "1", and the string is passed as the "roompwd" extra.
     */
    private String mPwd = "0";//房间密码开关，"1"为开启
    /**
     * Starts true so the first located city is written to the label; it also becomes the
     * "enablelocation" extra.
     */
    private boolean mEnableLocation = true;

    private TagListDialog mTagDialog;
    private GameListDialog mGameDialog;


    /**
     * Null until a location event arrives; skipToPlay replaces an empty value with the default
     * location text before sending it.
     */
    private String mCity;
    /**
     * Game and tag ids stay null when nothing is chosen or after clearing, so the "gameid" and
     * "tagid" extras are then null.
     */
    private String mGameId;
    private String mTag;
    private String mTitle;


    /**
     * Created lazily by loadBitmap and shut down in onDestroy; the worker checks its shutdown
     * state to decide whether to keep the decoded bitmap.
     */
    private ExecutorService mExecutorService;
    /**
     * Holder shared by the worker thread and the main thread; its monitor guards storing and
     * recycling the bitmap.
     */
    private BitmapData bitmapData;

    /**
     * A caller's intent is retargeted rather than replaced, so any extras it carries reach this
     * activity; a null intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, StartShowActivity.class);
        } else {
            intent.setClass(context, StartShowActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_startshow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the subscriber is already active for any event
        // posted during the base class's creation work.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The image load starts first, then normal broadcast becomes the default type; location is
        // only requested when checkVerify allows the user to continue.
        loadBitmap();
        typeNormalSelected();
        if (checkVerify()) {
            StartShowActivityPermissionsDispatcher.onLocationPermissionWithPermissionCheck(this);
        }

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = findViewById(R.id.iv_bg);
        iv_close = findViewById(R.id.iv_close);
        tv_beginlive = findViewById(R.id.tv_beginlive);
        iv_disablelocation = findViewById(R.id.iv_disablelocation);
        iv_disabletag = findViewById(R.id.iv_disabletag);
        tv_location = findViewById(R.id.tv_location);
        tv_addtag = findViewById(R.id.tv_addtag);
        et_title = findViewById(R.id.et_title);
        tv_pwd = findViewById(R.id.tv_pwd);
        iv_disablegame = findViewById(R.id.iv_disablegame);
        tv_addgame = findViewById(R.id.tv_addgame);
        iv_weixincircle = findViewById(R.id.iv_weixincircle);
        iv_weixin = findViewById(R.id.iv_weixin);
        iv_qqzone = findViewById(R.id.iv_qqzone);
        iv_qq = findViewById(R.id.iv_qq);
        iv_sina = findViewById(R.id.iv_sina);
        tv_type_normal = findViewById(R.id.tv_type_normal);
        tv_type_screen = findViewById(R.id.tv_type_screen);
        tv_type_audio = findViewById(R.id.tv_type_audio);

        tv_paymode = findViewById(R.id.tv_paymode);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The title falls back in three steps: the cached title, then the app config default, then
        // a string resource, e.g. no cache and an empty config value give the resource text.
        mTitle = getCacheTitle();
        if (TextUtils.isEmpty(mTitle)) {
            mTitle =  App.getApp().getAppConfig().default_kaibo_title;
            if (TextUtils.isEmpty(mTitle)) {
                mTitle = getResources().getString(R.string.StartShow_txt_2);
            }
        }
        et_title.setText(mTitle);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // Every listener is this activity, so all taps arrive in onClick and are dispatched by
        // view id.
        tv_beginlive.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_addtag.setOnClickListener(this);
        tv_location.setOnClickListener(this);
        iv_disabletag.setOnClickListener(this);
        iv_disablelocation.setOnClickListener(this);
        tv_pwd.setOnClickListener(this);
        iv_disablegame.setOnClickListener(this);
        tv_addgame.setOnClickListener(this);

        iv_weixincircle.setOnClickListener(this);
        iv_weixin.setOnClickListener(this);
        iv_qqzone.setOnClickListener(this);
        iv_qq.setOnClickListener(this);
        iv_sina.setOnClickListener(this);
        tv_type_normal.setOnClickListener(this);
        tv_type_screen.setOnClickListener(this);
        tv_type_audio.setOnClickListener(this);
        tv_paymode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_pwd:
                togglePwd();
                break;
            case R.id.iv_close:
                finish();
                break;
            case R.id.tv_addtag:
                chooseTag();
                break;
            case R.id.iv_disabletag:
                disableTag();
                break;
            case R.id.tv_location:
                enableLocation();
                break;
            case R.id.iv_disablelocation:
                disableLocation();
                break;
            case R.id.tv_addgame:
                chooseGame();
                break;
            case R.id.iv_disablegame:
                disableGame();
                break;
            case R.id.tv_paymode:
                payModeSelected();
                break;
            case R.id.iv_qq:
                qqShareSelected();
                break;
            case R.id.iv_weixin:
                weixinShareSelected();
                break;
            case R.id.iv_qqzone:
                qqzoneShareSelected();
                break;
            case R.id.iv_weixincircle:
                weixincircleShareSelected();
                break;
            case R.id.iv_sina:
                sinaShareSelected();
                break;
            case R.id.tv_type_normal:
                typeNormalSelected();
                break;
            case R.id.tv_type_screen:
                typeScreenSelected();
                break;
            case R.id.tv_type_audio:
                typeAudioSelected();
                break;
            // Begin-live is the only tap that can lead on to the live screen.
            case R.id.tv_beginlive:
                checkShare();
                break;
        }
    }

    /**
     * Decodes the background drawable off the main thread and posts the holder so onLoadBitmap can
     * show it; an already decoded, unrecycled bitmap is posted again without decoding.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        // Local copies are captured because onDestroy nulls bitmapData; the task keeps working on
        // the same holder and executor.
        final BitmapData data = bitmapData;
        final ExecutorService executor = mExecutorService;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.startshow_bg;
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                    // onDestroy calls shutdown before recycling under this same lock, so a bitmap
                    // decoded after destruction is recycled here instead of being stored where
                    // nothing would free it.
                    synchronized (data) {
                        if (executor.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted even when decoding produced null; onLoadBitmap ignores a missing or
                // recycled bitmap.
                EventBus.getDefault().post(data);
            }
        });
    }


    /**
     * The dialog is built once and reused; its listener shows the picked name, reveals the clear
     * icon and keeps the tag id for the live intent.
     */
    private void chooseTag() {
        if (mTagDialog == null) {
            mTagDialog = new TagListDialog(this);
            mTagDialog.setListener(new TagListListener() {
                @Override
                public void onSelected(String name, String id) {
                    iv_disabletag.setVisibility(View.VISIBLE);
                    tv_addtag.setText(name);
                    mTag = id;
                }
            });
        }
        mTagDialog.show();
    }


    /**
     * Hides the clear icon, restores the placeholder text and drops the tag id.
     */
    private void disableTag() {
        iv_disabletag.setVisibility(View.INVISIBLE);
        tv_addtag.setText(getResources().getString(R.string.StartShow_txt_3));
        mTag = null;
    }


    /**
     * Shows whatever city is known; before any location event mCity is null and the label shows no
     * text.
     */
    private void enableLocation() {
        iv_disablelocation.setVisibility(View.VISIBLE);
        tv_location.setText(mCity);
        mEnableLocation = true;
    }

    /**
     * Only the label and flag change; location updates still arrive and update mCity, but the
     * label is left alone.
     */
    private void disableLocation() {
        iv_disablelocation.setVisibility(View.INVISIBLE);
        tv_location.setText(getResources().getString(R.string.StartShow_txt_4));
        mEnableLocation = false;
    }


    /**
     * Same pattern as chooseTag: one reusable dialog whose listener stores the game id and
     * displays the game name.
     */
    private void chooseGame() {
        if (mGameDialog == null) {
            mGameDialog = new GameListDialog(this);
            mGameDialog.setListener(new GameListListener() {
                @Override
                public void onSelected(GameItem game) {
                    iv_disablegame.setVisibility(View.VISIBLE);
                    tv_addgame.setText(game.name);
                    mGameId = game.gameid;
                }
            });
        }
        mGameDialog.show();
    }


    /**
     * Resets the game label and clears the id so no game is sent.
     */
    private void disableGame() {
        iv_disablegame.setVisibility(View.INVISIBLE);
        tv_addgame.setText(getResources().getString(R.string.StartShow_txt_5));
        mGameId = null;
    }

    /**
     * Any value other than "1" counts as off, so the first tap always moves to "1" and selects the
     * view.
     */
    private void togglePwd() {
        if ("1".equals(mPwd)) {
            mPwd = "0";
            tv_pwd.setSelected(false);
        } else {
            mPwd = "1";
            tv_pwd.setSelected(true);
        }
    }

    private void typeNormalSelected() {
        isNormalType = true;
        isScreenType = false;
        isAudioType = false;
        checkTypeSelected();
    }

    private void typeScreenSelected() {
        isNormalType = false;
        isScreenType = true;
        isAudioType = false;
        checkTypeSelected();
    }

    private void typeAudioSelected() {
        isNormalType = false;
        isScreenType = false;
        isAudioType = true;
        checkTypeSelected();
    }

    /**
     * Mirrors the three type flags onto the views' selected state, which the layout uses to mark
     * the chosen type.
     */
    private void checkTypeSelected() {
        tv_type_normal.setSelected(isNormalType);
        tv_type_screen.setSelected(isScreenType);
        tv_type_audio.setSelected(isAudioType);
    }


    /**
     * Each tap inverts paid mode and its selected state.
     */
    private void payModeSelected() {
        mIsPayMode = !mIsPayMode;
        tv_paymode.setSelected(mIsPayMode);
    }

    /**
     * The share selectors follow one rule: flip the tapped platform and clear the rest, e.g. QQ on
     * then QQ again leaves all five off.
     */
    private void qqShareSelected() {
        isQQShare = !isQQShare;
        isQQZone = false;
        isWeiXinShare = false;
        isWeiXinCircleShare = false;
        isSinaShare = false;
        checkShareSelected();
    }

    private void qqzoneShareSelected() {
        isQQShare = false;
        isQQZone = !isQQZone;
        isWeiXinShare = false;
        isWeiXinCircleShare = false;
        isSinaShare = false;
        checkShareSelected();
    }

    private void sinaShareSelected() {
        isQQShare = false;
        isQQZone = false;
        isWeiXinShare = false;
        isWeiXinCircleShare = false;
        isSinaShare = !isSinaShare;
        checkShareSelected();
    }

    private void weixinShareSelected() {
        isQQShare = false;
        isQQZone = false;
        isWeiXinShare = !isWeiXinShare;
        isWeiXinCircleShare = false;
        isSinaShare = false;
        checkShareSelected();
    }

    private void weixincircleShareSelected() {
        isQQShare = false;
        isQQZone = false;
        isWeiXinShare = false;
        isWeiXinCircleShare = !isWeiXinCircleShare;
        isSinaShare = false;
        checkShareSelected();
    }


    /**
     * Redraws all five icons from the flags, choosing the on or off drawable for each.
     */
    private void checkShareSelected() {
        if (isQQShare) {
            iv_qq.setImageResource(R.drawable.qq_on);
        } else {
            iv_qq.setImageResource(R.drawable.qq_no);
        }
        if (isQQZone) {
            iv_qqzone.setImageResource(R.drawable.qqkj_on);
        } else {
            iv_qqzone.setImageResource(R.drawable.qqkj_no);
        }
        if (isWeiXinCircleShare) {
            iv_weixincircle.setImageResource(R.drawable.pyq_on);
        } else {
            iv_weixincircle.setImageResource(R.drawable.pyq_no);
        }
        if (isWeiXinShare) {
            iv_weixin.setImageResource(R.drawable.wx_on);
        } else {
            iv_weixin.setImageResource(R.drawable.wx_no);
        }
        if (isSinaShare) {
            iv_sina.setImageResource(R.drawable.sina_on);
        } else {
            iv_sina.setImageResource(R.drawable.sina_no);
        }
    }


    /**
     * An empty title shows a tip and stops; otherwise the title is cached and the flow goes to the
     * chosen share platform, or straight on when none is chosen.
     */
    private void checkShare() {
        mTitle = et_title.getText().toString();
        if (TextUtils.isEmpty(mTitle)) {
            showToastLong(getResources().getString(R.string.StartShow_tip_1));
        } else {
            // Cached before sharing, so the title is kept even if the share is cancelled or the
            // live screen never opens.
            setCacheTitle(mTitle);
            // With no share chosen, the flow goes straight to the permission check and the live
            // screen.
            if (isQQShare) {
                shareKaibo(ShareActivity.QQ);
            } else if (isQQZone) {
                shareKaibo(ShareActivity.QQZONE);
            } else if (isWeiXinShare) {
                shareKaibo(ShareActivity.WX);
            } else if (isWeiXinCircleShare) {
                shareKaibo(ShareActivity.WXCIRCLE);
            } else if (isSinaShare) {
                shareKaibo(ShareActivity.SINA);
            } else {
                nextActivity();
            }
        }
    }


    /**
     * The camera and microphone check runs here; skipToPlay executes only once both are granted.
     */
    private void nextActivity() {
        StartShowActivityPermissionsDispatcher.skipToPlayWithPermissionCheck(this);
    }


    /**
     * Opens the share screen for a result; a RESULT_OK reply with request code 1 continues the
     * flow in onActivityResult.
     */
    private void shareKaibo(int platform) {
        Intent intent = new Intent();
        intent.putExtra("mode", ShareActivity.MODE_STARTSHOW_KAIBO);
        intent.putExtra("platform", platform);
        intent.putExtra("showtitle", mTitle);
        ShareActivity.startFromResult(this, intent);
    }

    @Override
    protected void onDestroy() {
        // shutdown marks the executor so a running decode sees isShutdown inside its lock;
        // shutdownNow also interrupts running tasks and drops queued ones.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            // The bitmap is read again under the lock, so a value the worker stored just before
            // this point is recycled too.
            synchronized (bitmapData) {
                bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            // Dropping the field is enough here; the worker still holds its own reference to the
            // holder.
            bitmapData = null;
        }
        EventBus.getDefault().unregister(this);
        // Dialogs are cleared only if they were ever created.
        if (mGameDialog != null) {
            mGameDialog.clearAllField();
        }
        if (mTagDialog != null) {
            mTagDialog.clearAllField();
        }
        super.onDestroy();
    }


    /**
     * There are three outcomes: a barred account sees a tip and the screen closes (false); a
     * verified account continues (true); an unverified one continues only when the config does not
     * require identity verification, otherwise the verification tip is shown and false is
     * returned.
     */
    private boolean checkVerify() {
        boolean goon = false;
        if (App.getApp().getUserInfo().isNoPlay()) {
            showToastLong(getResources().getString(R.string.StartShow_tip_3));
            finish();
        } else if (App.getApp().getUserInfo().isVerified()) {
            goon = true;
        } else {
            if (App.getApp().getAppConfig().need_person_verify) {
                showVerifyTip();
            } else {
                goon = true;
            }
        }
        return goon;
    }


    private VerifyStartShowTip mVerifyStartShowTip;

    /**
     * The tip is created once; confirming opens the identity form when the user is neither
     * verified nor verifying, or the in-progress screen otherwise, and dismissing closes this
     * activity.
     */
    private void showVerifyTip() {
        if (mVerifyStartShowTip == null) {
            mVerifyStartShowTip = new VerifyStartShowTip(this);
            mVerifyStartShowTip.setListener(new VerifyStartShowTip.Listener() {
                @Override
                public void onConfirm() {
                    if (!App.getApp().getUserInfo().isVerified() && !App.getApp().getUserInfo().isVerifing()) {
                        IdentityActivity.startFrom(StartShowActivity.this, null);
                    } else {
                        IdentingActivity.startFrom(StartShowActivity.this, null);
                    }
                }

                @Override
                public void onDismiss() {
                    StartShowActivity.this.finish();
                }
            });
        }
        mVerifyStartShowTip.show();
    }

    /**
     * Starts positioning once location permission is granted; the result comes back as an
     * AMapLocation event handled by onLocationChanged.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        LocationManager.get().startLocation();
    }

    /**
     * The rationale step shows nothing and continues the request at once.
     */
    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(PermissionRequest request) {
        request.proceed();

    }

    /**
     * A refusal is silent; mCity stays empty and skipToPlay later falls back to the default text.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Location_failure));
    }


    /**
     * Reused across calls, so repeated attempts overwrite the same extras.
     */
    private Intent nextIntent;

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void skipToPlay() {
        // 跳转直播页面
        if (nextIntent == null) {
            nextIntent = new Intent();
        }
        // If no type flag were set, no "mode2" extra would be added; afterOnCreate selects normal
        // first, so one is present.
        if (isNormalType) {
            nextIntent.putExtra("mode2", PlayLiveActivity.MODE2_NORMAL);
        } else if (isScreenType) {
            nextIntent.putExtra("mode2", PlayLiveActivity.MODE2_SCREEN);
        } else if (isAudioType) {
            nextIntent.putExtra("mode2", PlayLiveActivity.MODE2_AUDIO);
        }

        nextIntent.putExtra("gameid", mGameId);
        nextIntent.putExtra("title", mTitle);
        nextIntent.putExtra("ispaymode", mIsPayMode);
        nextIntent.putExtra("tagid", mTag);
        nextIntent.putExtra("roompwd", mPwd);
        // Covers denied permission or no event yet, so "cityname" is never sent empty.
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        nextIntent.putExtra("cityname", mCity);
        nextIntent.putExtra("enablelocation", mEnableLocation);
        PlayLiveActivity.startFrom(this, nextIntent);
        // This screen closes after launching the live screen, so going back does not return to the
        // setup form.
        finish();
    }

    /**
     * As with location, the rationale step continues without showing anything.
     */
    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void showMediaPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    /**
     * Forwarding the results lets the dispatcher call the granted, denied or never-ask method
     * matching the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StartShowActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    /**
     * An error code of 0 is treated as success and yields the city; any other result or a null
     * event yields the default text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation aMapLocation) {
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            mCity = aMapLocation.getCity();
        } else {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        // mCity holds either the resolved city or the default text; the label shows it only while
        // location is enabled.
        if (mEnableLocation) {
            tv_location.setText(mCity);
        }

        // Positioning stops after the first result, so one reading is used for the whole setup.
        LocationManager.get().stopLocation();

    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, so the worker's bitmap can be set on the
     * view here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled share or any other request code leaves the user on this screen with settings
        // intact.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                //分享后判断跳转
                nextActivity();
            }
        }
    }

    /**
     * Title storage uses a private preferences file and key of the same name; the empty default
     * triggers the fallback chain in onInitViews.
     */
    private String getCacheTitle() {
        SharedPreferences prefs = getSharedPreferences("showtitle", Context.MODE_PRIVATE);
        return prefs.getString("showtitle", "");
    }

    private void setCacheTitle(String title) {
        SharedPreferences showtitle = getSharedPreferences("showtitle", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = showtitle.edit();
        edit.putString("showtitle", title);
        // commit writes synchronously, so the title is stored before the share or live screen
        // starts.
        edit.commit();
    }
}
