/*
 * Runs the anchor's full-screen live broadcast. A camera streamer publishes to the user's push
 * address, the room's message connection is joined, and chat, gift, game and red-pack overlays sit
 * over the preview. Room callbacks inherited from AnchorActivity update shared state and post
 * small event objects through EventBus, and MAIN-thread subscribers then change the views and open
 * dialogs. Swipes on a touch layer slide the room controls sideways and the bottom panel up or
 * down, tracked by a few boolean flags. Streaming starts only when the anchor taps the ready
 * label, and the show itself starts once the streamer reports its stream open.
 */
package com.bratetix.taobaobei.module.room.anchor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.live.entity.AddAdmin;
import com.bratetix.live.entity.AlertInfo;
import com.bratetix.live.entity.ByeInfo;
import com.bratetix.live.entity.CostumFlyMsgExtra;
import com.bratetix.live.entity.DelAdmin;
import com.bratetix.live.entity.GameWinInfo;
import com.bratetix.live.entity.HBFInfo;
import com.bratetix.live.entity.HBQInfo;
import com.bratetix.live.entity.KickOutInfo;
import com.bratetix.live.entity.PKApplyInfo;
import com.bratetix.live.entity.PKEndInfo;
import com.bratetix.live.entity.PKStartInfo;
import com.bratetix.live.entity.PKValueInfo;
import com.bratetix.live.entity.PublicMsg;
import com.bratetix.live.entity.SANInfo;
import com.bratetix.live.entity.SFMInfo;
import com.bratetix.live.entity.SGGInfo;
import com.bratetix.live.entity.SKKInfo;
import com.bratetix.live.entity.SYSInfo;
import com.bratetix.live.entity.ShangMaiInfo;
import com.bratetix.live.entity.UAAInfo;
import com.bratetix.live.entity.WanApplyInfo;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.live.entity.XiaMaiInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.alipay.AliPayActivity;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.message.Conversation;
import com.bratetix.taobaobei.module.message.event.NewXmppMessageEvent;
import com.bratetix.taobaobei.module.room.RedPackResultData;
import com.bratetix.taobaobei.module.room.UnreadCount;
import com.bratetix.taobaobei.module.room.base.AnchorActivity;
import com.bratetix.taobaobei.module.room.contribution.ContributionFragment;
import com.bratetix.taobaobei.module.room.extra.CutOffTip;
import com.bratetix.taobaobei.module.room.extra.DaShangData;
import com.bratetix.taobaobei.module.room.extra.DaShangTip;
import com.bratetix.taobaobei.module.room.extra.DeviceErrorConfirm;
import com.bratetix.taobaobei.module.room.extra.DialogData;
import com.bratetix.taobaobei.module.room.extra.DianZanData;
import com.bratetix.taobaobei.module.room.extra.ForceCloseTip;
import com.bratetix.taobaobei.module.room.extra.GameListDialog;
import com.bratetix.taobaobei.module.room.extra.GameListListener;
import com.bratetix.taobaobei.module.room.extra.KickOutData;
import com.bratetix.taobaobei.module.room.extra.KickOutTip;
import com.bratetix.taobaobei.module.room.extra.PKEndData;
import com.bratetix.taobaobei.module.room.extra.PKFromZhuBoData;
import com.bratetix.taobaobei.module.room.extra.PKFromZhuBoDialog;
import com.bratetix.taobaobei.module.room.extra.PKStartData;
import com.bratetix.taobaobei.module.room.extra.PKToZhuBoDialog;
import com.bratetix.taobaobei.module.room.extra.PKValueData;
import com.bratetix.taobaobei.module.room.extra.PKValueView;
import com.bratetix.taobaobei.module.room.extra.ReceiveWanData;
import com.bratetix.taobaobei.module.room.extra.RtmpErrorConfirm;
import com.bratetix.taobaobei.module.room.extra.ShangMaiData;
import com.bratetix.taobaobei.module.room.extra.SocketErrorConfirm;
import com.bratetix.taobaobei.module.room.extra.Touch;
import com.bratetix.taobaobei.module.room.extra.WanFromViewer;
import com.bratetix.taobaobei.module.room.extra.XiaMaiData;
import com.bratetix.taobaobei.module.room.guanli.GuanLiFragment;
import com.bratetix.taobaobei.module.room.guanli.admin.AdminListFragment;
import com.bratetix.taobaobei.module.room.guanli.black.BlackListFragment;
import com.bratetix.taobaobei.module.room.guibin.GuiBinListFragment;
import com.bratetix.taobaobei.module.room.privatemsg.ChatFragment;
import com.bratetix.taobaobei.module.room.privatemsg.PrivateMsgFragment;
import com.bratetix.taobaobei.module.room.pwdshare.RoomPwdShareActivity;
import com.bratetix.taobaobei.module.room.shouhu.ShouHuListFragment;
import com.bratetix.taobaobei.module.room.userinfo.AddZhuBoTagActivity;
import com.bratetix.taobaobei.module.room.userinfo.UserCardFragment;
import com.bratetix.taobaobei.pojo.game.GameItem;
import com.bratetix.taobaobei.pojo.pay.AliPayResponse;
import com.bratetix.taobaobei.pojo.pay.WxPayResponse;
import com.bratetix.taobaobei.pojo.room.Admin;
import com.bratetix.taobaobei.pojo.room.AdminListResponse;
import com.bratetix.taobaobei.pojo.room.RoomInfo;
import com.bratetix.taobaobei.pojo.wan.WanItem;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.ShareActivity;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.dialog.PayTypeDialog;
import com.bratetix.taobaobei.widget.fragment.FaHongBaoFragment;
import com.bratetix.taobaobei.widget.view.FloatAdvFL;
import com.bratetix.taobaobei.widget.view.PeriscopeLayout;
import com.bratetix.taobaobei.widget.view.RedPackFramLayout;
import com.bratetix.taobaobei.widget.view.RoomBottomIconView;
import com.bratetix.taobaobei.widget.view.RoomEditView;
import com.bratetix.taobaobei.widget.view.RoomWebRL;
import com.bratetix.taobaobei.widget.view.ServiceRedPackFramLayout;
import com.bratetix.taobaobei.widget.view.roomflymsg.FlyMsgItem;
import com.bratetix.taobaobei.widget.view.roomflymsg.RoomFlyMsgFL;
import com.bratetix.taobaobei.widget.view.roomgift.RoomGiftRL;
import com.bratetix.taobaobei.widget.view.roomlux.LuxGiftView;
import com.bratetix.taobaobei.widget.view.roommsg.RoomMsgRL;
import com.bratetix.taobaobei.widget.view.roomuser.AnchorInfoRL;
import com.bratetix.taobaobei.widget.view.roomuser.RoomUserListRL;
import com.bratetix.taobaobei.widget.view.showinggift.ShowingGiftRL;
import com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYTextureView;
import com.ksyun.media.streamer.filter.audio.AudioFilterBase;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.notification.Configuration;
import lib.notification.Effects;
import lib.notification.NotificationView;
import lib.okhttp.simple.HttpListener;
import lib.okhttp.simple.RequestParam;
import lib.util.BitmapUtil;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the streamer's info and error listeners so push events land in onInfo and onError,
 * and the touch listener that drives the swipe layer; clicks arrive through onClick, which calls
 * the base handler first.
 */
public class FullScreenPushActivity extends AnchorActivity implements KSYStreamer.OnInfoListener, KSYStreamer.OnErrorListener, View.OnTouchListener {

    /**
     * Log tag shared by every streamer info and error message logged below.
     */
    private static final String RTMP_TAG = "RTMP_TAG";
    /**
     * Streamer behind camera preview, beauty filtering, publishing and the co-host RTC link;
     * obtained in initPush and stopped in releasePush.
     */
    private KSYAgoraStreamer mPublisher;
    private RelativeLayout parentRL;
    private ImageView iv_bg_surface;
    private GLSurfaceView mGLView;
    private FrameLayout glviewFL;
    private RoomGiftRL roomgiftRL;
    private RelativeLayout roomviewRL;
    private RoomWebRL roomwebRL;
    private PeriscopeLayout heartPL;
    private RoomBottomIconView roombottomiconView;
    private View touchView;
    private RoomEditView roomEditView;
    private LuxGiftView luxGiftView;
    private ShowingGiftRL showingGiftRL;
    private RoomFlyMsgFL roomFlyMsgFL;
    private AnchorInfoRL anchorInfoRL;
    private RoomUserListRL roomUserListRL;
    private ImageView iv_exit;
    private LinearLayout totalpointLL;
    private TextView tv_pointname;
    private TextView tv_totalpoint;
    private LinearLayout numberLL;
    private TextView tv_roomnumber;
    private LinearLayout pwdLL;
    private TextView tv_pwd;
    private RedPackFramLayout redpackFL;
    private ServiceRedPackFramLayout serviceredpackFL;

    private RoomMsgRL roomMsgRL;
    private FrameLayout extraFL;
    private ImageView iv_shouhu;
    private PKValueView pkvv;

    private RoomInfo mRoomInfo;
    private FragmentManager mFragmentManager;
    private ImgFilterBase mImgFilter;
    /**
     * Width used for both preview and push resolution; the matching height is derived from the
     * screen aspect ratio in initPush and again in stopRTC.
     */
    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    /**
     * Makes initRoomViews run on the first onResume only.
     */
    private boolean firstResume = true;

    /**
     * Set once lockXY has chosen a direction for the current gesture, so later moves keep that
     * direction until clearTouch resets it on release.
     */
    private boolean lockXY = false;
    /**
     * Direction flags of the current gesture; lockXY and clearTouch keep at most one of the four
     * true.
     */
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    /**
     * True while the room controls rest slid right by the touch view's width.
     */
    private boolean hasTransViewRight = false;
    /**
     * True while the full-screen game rests slid right by the touch view's width, exposing the
     * room controls beneath it.
     */
    private boolean hasTransGameRight = false;
    /**
     * True while the bottom panel is collapsed, with icons and messages at translation 0 instead
     * of raised by the panel height.
     */
    private boolean hasTransViewDown = false;
    /**
     * Duration in milliseconds of every snap animation started by the swipe and layout code.
     */
    private long viewAniTime = 150;
    /**
     * Swipe distance that commits a move regardless of speed; both values are replaced in
     * onInitViews by screen width / 8 and screen height / 14.
     */
    private float OFF_MOVE_X = 150;
    private float OFF_MOVE_Y = 150;
    /**
     * Front-camera mirror state, applied in initPush and flipped from the more dialog.
     */
    private boolean mMirrorPush = false;
    /**
     * Pay-mode state, seeded from the base class in onGetIntent and flipped from the more dialog
     * once the show has started.
     */
    private boolean mPayMode = false;
    /**
     * Ready label laid over the preview; tapping it connects the room and starts the push.
     */
    private TextView tv_ready;
    private FloatAdvFL floadAdvFL;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fullscreenpush);
    }

    /**
     * Reuses the caller's intent, keeping its extras, and retargets it to this activity, or builds
     * a plain one when none is given.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, FullScreenPushActivity.class);
        } else {
            intent.setClass(context, FullScreenPushActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // mRoomInfo is read without null checks across most of the class, so the roominfo extra
        // must be present; the room number also comes from the intent.
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
        // Copies the base class's pay-mode flag so the more dialog starts from the server's
        // setting.
        mPayMode = mIsPayMode;
    }

    @Override
    protected void onStartShowResult(StartShowResult result) {
        // A showid of "0" marks a failed start: the server message, or a default text when it is
        // empty, is toasted and the activity finishes.
        if ("0".equals(result.showid)) {
            String msg = result.msg;
            if (TextUtils.isEmpty(msg)) {
                msg = getResources().getString(R.string.ROOM_tip_24);
            }
            showToastShort(msg);
            finish();
        } else {
            // A non-empty room password is posted as PwdShowData, which onGetRoomPwd turns into
            // the visible password row and the share screen.
            if (!TextUtils.isEmpty(result.roompwd)) {
                PwdShowData pwdShowData = new PwdShowData();
                pwdShowData.pwd = result.roompwd;
                EventBus.getDefault().post(pwdShowData);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate so events posted while the base class sets up still
        // reach the subscribers here.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        // The child views can register only after super.onCreate, because their fields are
        // assigned in onFindView, which must already have run inside it.
        showingGiftRL.registerEventBus();
        roomFlyMsgFL.registerEventBus();
        anchorInfoRL.registerEventBus();
        serviceredpackFL.registerEventBus();
        redpackFL.registerEventBus();
        roomUserListRL.registerEventBus();
        roomMsgRL.registerEventBus();
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Seeds the base class's anchor counters from the cached user info, then configures the
        // streamer before any preview starts.
        anchaor_fans_count = App.getApp().getUserInfo().fans_num;
        anchor_point = App.getApp().getUserInfo().totalpoint;
        initPush();
        // Fragments opened from this screen are placed into extraFL through this manager; it must
        // exist before any show* method runs.
        mFragmentManager = new FragmentManager(this, R.id.extraFL);
        // Starts loading the admin list that user cards and the management panel receive.
        getAdminList();
        floadAdvFL.showAdv(mRoomInfo.img_list);
    }

    /**
     * Binds room info to the overlays; runs once, from the first onResume. The fly-message floor
     * is taken from the message list's top and kept in step later by onMsgHeightChange.
     */
    private void initRoomViews() {
        roomgiftRL.initGiftList();
        roomwebRL.setRoomView(roomviewRL);
        anchorInfoRL.needShowFollow(false);
        roomwebRL.setRoomInfo(mRoomInfo);
        anchorInfoRL.setUserInfo(mRoomInfo);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        tv_totalpoint.setText(mRoomInfo.totalpoint);
        tv_roomnumber.setText(mRoomNumber);
        roomUserListRL.setRoomNumber(mRoomNumber);
        roomUserListRL.firstGetUserList();
        roomMsgRL.setRoomUerId(mRoomInfo.userid);
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());
        // Starts the first unread private-message count on the worker pool.
        countUnread();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        // Every field found here is used later without null checks, so the layout must contain
        // each of these ids.
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        iv_bg_surface = (ImageView) findViewById(R.id.iv_bg_surface);
        mGLView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
        glviewFL = (FrameLayout) findViewById(R.id.glviewFL);
        roomgiftRL = (RoomGiftRL) findViewById(R.id.roomgiftRL);
        roomviewRL = (RelativeLayout) findViewById(R.id.roomviewRL);
        roomwebRL = (RoomWebRL) findViewById(R.id.roomwebRL);
        heartPL = (PeriscopeLayout) findViewById(R.id.heartPL);
        roombottomiconView = (RoomBottomIconView) findViewById(R.id.roombottomiconView);
        touchView = findViewById(R.id.touchView);
        roomEditView = (RoomEditView) findViewById(R.id.roomEditView);
        luxGiftView = (LuxGiftView) findViewById(R.id.luxGiftView);
        showingGiftRL = (ShowingGiftRL) findViewById(R.id.showingGiftRL);
        roomFlyMsgFL = (RoomFlyMsgFL) findViewById(R.id.roomFlyMsgFL);
        anchorInfoRL = (AnchorInfoRL) findViewById(R.id.anchorInfoRL);
        roomUserListRL = (RoomUserListRL) findViewById(R.id.roomUserListRL);
        iv_exit = (ImageView) findViewById(R.id.iv_exit);
        totalpointLL = (LinearLayout) findViewById(R.id.totalpointLL);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_totalpoint = (TextView) findViewById(R.id.tv_totalpoint);
        numberLL = (LinearLayout) findViewById(R.id.numberLL);
        tv_roomnumber = (TextView) findViewById(R.id.tv_roomnumber);
        pwdLL = (LinearLayout) findViewById(R.id.pwdLL);
        tv_pwd = (TextView) findViewById(R.id.tv_pwd);
        redpackFL = (RedPackFramLayout) findViewById(R.id.redpackFL);
        serviceredpackFL = (ServiceRedPackFramLayout) findViewById(R.id.serviceredpackFL);
        roomMsgRL = (RoomMsgRL) findViewById(R.id.roomMsgRL);
        extraFL = (FrameLayout) findViewById(R.id.extraFL);
        iv_shouhu = (ImageView) findViewById(R.id.iv_shouhu);
        pkvv = (PKValueView) findViewById(R.id.pkvv);
        floadAdvFL = (FloatAdvFL) findViewById(R.id.floadAdvFL);
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Inflated with parentRL for its layout params but not attached, then added on top; the
        // tv_ready case in onClick removes it again.
        tv_ready = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_ready_push_txt, parentRL, false);
        parentRL.addView(tv_ready);
        tv_ready.setOnClickListener(this);
        // Both bounds are set to minus the screen width.
        roomFlyMsgFL.setLeftAndRight(-DisplayUtil.getDisplayMetrics(FullScreenPushActivity.this).widthPixels, -DisplayUtil.getDisplayMetrics(FullScreenPushActivity.this).widthPixels);
        // For a 1080×1920 screen: OFF_MOVE_X = 1080 / 8 = 135 and OFF_MOVE_Y = 1920 / 14 = 137
        // (integer division, then stored as float), and the gift height is 1920 / 2.5 = 768.
        OFF_MOVE_X = DisplayUtil.getDisplayMetrics(FullScreenPushActivity.this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtil.getDisplayMetrics(FullScreenPushActivity.this).heightPixels / 14;
        showingGiftRL.setGiftHeight((int) (DisplayUtil.getDisplayMetrics(FullScreenPushActivity.this).heightPixels / 2.5));

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        pwdLL.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        iv_shouhu.setOnClickListener(this);

        // All swipe gestures come from this full-area touch view; see onTouch.
        touchView.setOnTouchListener(this);

        // Tapping a message opens that sender's card; changes in the list's height move the floor
        // of the flying messages.
        roomMsgRL.setListener(new RoomMsgRL.Listener() {
            @Override
            public void onClickMsg(String userid) {
                showUserInfo(userid);
            }

            @Override
            public void onMsgHeightChange(int top) {
                roomFlyMsgFL.setBottomHeight(top);
            }


        });
        // Both red-pack layers claim a pack in this room by its uuid.
        redpackFL.setListener(new RedPackFramLayout.Listener() {
            @Override
            public void onOpen(String uuid) {
                takePacket(mRoomNumber, uuid);
            }
        });

        serviceredpackFL.setListener(new ServiceRedPackFramLayout.Listener() {
            @Override
            public void onOpen(String uuid) {
                takePacket(mRoomNumber, uuid);
            }
        });

        anchorInfoRL.setListener(new AnchorInfoRL.Listener() {
            @Override
            public void onClickAvatar() {
                showUserInfo(mRoomInfo.userid);
            }

            @Override
            public void onClickFollow() {
                followUser(mRoomInfo.userid);
            }
        });

        // The gift panel's red-pack button opens the red-pack sender and toggles the panel like
        // the arrow icon does.
        roomgiftRL.setListener(new RoomGiftRL.Listener() {
            @Override
            public void onHongBaoClick() {
                showHongBaoView();
                iconArrowClick();
            }

            @Override
            public void onBuyGift(String giftid, long price) {
                // A purchase stores the price and gift id for the payment requests; payTag 0 makes
                // wxPay and aliPay attach the gift id and the anchor as agent.
                payRMB = price + "";
                payGiftId = giftid;
                payTag = 0;
                showPayDialog();
            }

            @Override
            public void onSendGift(String giftid, int count, int attach) {
                // Sends from the current user to the anchor with an empty third text argument,
                // tagged with the show id and room number.
                sendGift(giftid, count, attach, mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
            }
        });

        roomwebRL.setListener(new RoomWebRL.Listener() {
            @Override
            public void onActionDown() {
                checkKeyBoard();
            }

            @Override
            public void onCloseClick() {
                finish();
            }

            @Override
            public void onChatClick() {
                roomEditView.showKeyBoard();
            }

            @Override
            public void onGiftClick() {
                doneTransViewUp();
            }

            // Bottom-game layout: icons and messages rise by the game height, the room controls
            // show and the panel counts as open.
            @Override
            public void onCheckedBottom() {
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(-roomwebRL.getGameHeight(), viewAniTime);
                roomMsgRL.animateRVY(-roomwebRL.getGameHeight(), viewAniTime);
                showRoomView();
                hasTransViewDown = false;
            }

            // Full-screen game: icons and messages drop to 0, the room controls hide, the panel
            // counts as collapsed and the game as not slid aside.
            @Override
            public void onCheckedFull() {
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(0, viewAniTime);
                roomMsgRL.animateRVY(0, viewAniTime);
                hideRoomView();
                hasTransViewDown = true;
                hasTransGameRight = false;
            }

            // No game: icons and messages drop to 0 and the room controls show; the panel counts
            // as collapsed.
            @Override
            public void onCheckedNoGame() {
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(0, viewAniTime);
                roomMsgRL.animateRVY(0, viewAniTime);
                showRoomView();
                hasTransViewDown = true;
            }


            // Drags reported by the game view reuse the same live-move and release handlers as the
            // touch layer.
            @Override
            public void onMoveDown(float offy) {
                transViewDown(offy);
            }

            @Override
            public void onMoveUp(float offy) {
                transViewUp(offy);
            }

            @Override
            public void onDoneDown(float offx, float offy, ArrayList<Touch> touches) {
                doneTransViewDown(offx, offy, touches);
            }

            @Override
            public void onDoneUp(float offx, float offy, ArrayList<Touch> touches) {
                doneTransViewUp(offx, offy, touches);
            }

            @Override
            public void onDoneRight(float offx, float offy, ArrayList<Touch> touches) {
                doneTransViewRight(offx, offy, touches);
            }


        });

        roombottomiconView.setListener(new RoomBottomIconView.Listener() {
            @Override
            public void onClickEdit() {
                // Collapses the bottom panel before the keyboard opens.
                doneTransViewDown();
                roomEditView.showKeyBoard();
            }

            @Override
            public void onClickWan() {
                showWanManage();
            }

            @Override
            public void onClickArrow() {
                iconArrowClick();
            }

            @Override
            public void onClickGift() {
                iconGiftClick();
            }

            @Override
            public void onClickGame() {
                iconGameClick();
            }

            @Override
            public void onClickPrivate() {
                showPrivateFragment();
            }

            @Override
            public void onClickShare() {
                // Share screen for this room, with the anchor's nickname, show title, room number
                // and cover image URL.
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
                intent.putExtra("nickname", mRoomInfo.nickname);
                intent.putExtra("showtitle", mRoomInfo.showtitle);
                intent.putExtra("roomnumber", mRoomNumber);
                intent.putExtra("sharepic", NetConfig.getImageUrl(mRoomInfo.upload_cover));
                ShareActivity.startFrom(FullScreenPushActivity.this, intent);
            }

            @Override
            public void onClickMore() {
                showMoreDialog();
            }

            // The icon bar's measured height becomes the message list's bottom margin so messages
            // sit above the icons.
            @Override
            public void onIconLayout(int height) {
                roomMsgRL.setMarginBottom(height);
            }
        });

        roomEditView.setListener(new RoomEditView.Listener() {
            @Override
            public void onSendPub(String txt) {
                // Each send button maps to a base-class send method carrying the anchor and
                // current user identities, the show id and the room number.
                sendMessage(txt);
            }

            @Override
            public void onSendDanMu(String txt) {
                sendFlyMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, txt, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void onSendLaBa(String txt) {
                sendServiceMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, txt, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void onSendSKip(String txt) {
                sendSkipMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, txt, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void onKeyBoardShow(int height) {
                // While the keyboard shows, icons and messages move up by its height; they return
                // to 0 when it hides.
                roombottomiconView.transIconsY(-height);
                roomMsgRL.transRVY(-height);
            }

            @Override
            public void onKeyBoardHide() {
                roombottomiconView.transIconsY(0);
                roomMsgRL.transRVY(0);
            }


        });

        // The user list opens the guest list or a tapped user's card.
        roomUserListRL.setListener(new RoomUserListRL.Listener() {
            @Override
            public void onClickGuiBin() {
                showGuiBinList();
            }

            @Override
            public void onClickUser(String userid) {
                showUserInfo(userid);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The base handler runs first; only the ids below are handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_exit:
                finish();
                break;
            case R.id.totalpointLL:
                showContriFragment();
                break;
            case R.id.iv_shouhu:
                showShouHuList();
                break;
            case R.id.pwdLL:
                showPwdDialog();
                break;
            // Close button of either co-host window; it is added by addLianMaiClose or
            // addLianMai1Close.
            case R.id.tv_lianmai_close:
                finishLianMai();
                break;
            case R.id.tv_ready:
                // Removed first so it can't be tapped twice; the room connection and the push
                // start together.
                parentRL.removeView(tv_ready);
                connectRoom();
                startPush();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages go first, so a delayed MSG_END_PK cannot reach stopRTC after the
        // streamer is released below.
        mHandler.removeCallbacksAndMessages(null);
        if (mExecutorService != null) {
            // shutdownNow follows shutdown to interrupt fly-item or unread-count tasks that are
            // still running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // An active co-host session is ended before stopRTC resets the split window and
        // releasePush stops the streamer.
        if (isLianMai) {
            finishLianMai();
        }
        stopRTC();
        // releasePush also detaches the streamer listeners, so no onInfo or onError reaches this
        // activity once it is gone.
        releasePush();
        stopLianmai1Video();
        EventBus.getDefault().unregister(this);
        // The show is ended after EventBus unregisters, so events posted in response no longer
        // reach this activity.
        endShow();
        roomgiftRL.release();
        roomwebRL.release();
        luxGiftView.release();
        showingGiftRL.unregisterEventBus();
        showingGiftRL.release();
        roomFlyMsgFL.unregisterEventBus();
        roomFlyMsgFL.release();
        anchorInfoRL.unregisterEventBus();
        serviceredpackFL.unregisterEventBus();
        redpackFL.unregisterEventBus();
        roomUserListRL.unregisterEventBus();
        roomUserListRL.release();
        roomMsgRL.unregisterEventBus();
        roomMsgRL.release();
        pkvv.destory();
        // Recycles the co-host background if stopRTC has not already done so.
        if (mBGBM != null) {
            if (!mBGBM.isRecycled()) {
                mBGBM.recycle();
            }
            mBGBM = null;
        }
        super.onDestroy();
    }

    /**
     * Each fragment field below follows one pattern: created lazily with its listener, shown
     * through mFragmentManager, and on close removed and set to null so the next open builds a
     * fresh instance with fresh arguments.
     */
    private WanManageFragment mWanManageFragment;

    /**
     * Adding or tapping an item opens the editor and then closes this list, and the editor's close
     * reopens the list, so only one of the two is shown at a time.
     */
    private void showWanManage() {
        if (mWanManageFragment == null) {
            mWanManageFragment = new WanManageFragment();
            mWanManageFragment.setListener(new WanManageFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mWanManageFragment);
                    mWanManageFragment = null;
                }

                @Override
                public void onAddItem() {
                    showWanEdit(null);
                    onClose();
                }

                @Override
                public void onClickItem(WanItem item) {
                    showWanEdit(item);
                    onClose();
                }
            });
        }
        mFragmentManager.showFragment(mWanManageFragment);
    }

    private WanEditFragment mWanEditFragment;

    /**
     * A null item passes no arguments, so the editor starts empty; an item sets mode 1 plus its
     * title, introduction, money and id for editing.
     */
    private void showWanEdit(WanItem item) {
        if (mWanEditFragment == null) {
            mWanEditFragment = new WanEditFragment();
            mWanEditFragment.setListener(new WanEditFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mWanEditFragment);
                    mWanEditFragment = null;
                    showWanManage();
                }
            });
        }
        if (item != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("mode", 1);
            bundle.putString("name", item.title);
            bundle.putString("desc", item.introduce);
            bundle.putString("money", item.money);
            bundle.putString("gameid", item.id);
            mWanEditFragment.setArguments(bundle);
        }

        mFragmentManager.showFragment(mWanEditFragment);
    }

    private UserCardFragment mUserCardFragment;

    /**
     * The keyboard is hidden first so the card isn't covered.
     */
    private void showUserInfo(String userid) {
        checkKeyBoard();
        if (mUserCardFragment == null) {
            mUserCardFragment = new UserCardFragment();
            mUserCardFragment.setListener(new UserCardFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mUserCardFragment);
                    mUserCardFragment = null;
                }

                @Override
                public void onGuanLi(String userid, boolean isban, boolean isjinbo) {
                    onClose();
                    showGuanLiFragment(userid, isban, isjinbo);
                }

                @Override
                public void onAtTa(String userid, String name) {
                    onClose();
                    roomEditView.setText("@" + name + " ");
                    roomEditView.showKeyBoard();
                }

                @Override
                public void onPrivate(String userid, String name) {
                    onClose();
                    showChatFragment(userid, name);
                }

                @Override
                public void onFollowUser(String userid) {
                    followUser(userid);
                }

                // Unfollowing only updates the local flag and the follow button; no request is
                // made here.
                @Override
                public void onUnFollowUser(String userid) {
                    mRoomInfo.isfav = "0";
                    anchorInfoRL.notifyFollowStatus("1".equals(mRoomInfo.isfav));
                }

                @Override
                public void onAddTag(String userid) {
                    onClose();
                    AddZhuBoTagActivity.startFrom(FullScreenPushActivity.this, mRoomNumber);
                }

                // Closes the card and asks the base class to start a co-host session with that
                // user.
                @Override
                public void onLianMai(String userid, String usernumber) {
                    onClose();
                    applyLianMai(mRoomNumber, usernumber, userid);
                }

                @Override
                public void onSendGift(String userid, String username) {
                    onClose();
                    iconGiftClick();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        // isanchor is true when the card shows the anchor's own profile.
        bundle.putBoolean("isanchor", userid.equals(mRoomInfo.userid));
        bundle.putString("roomnumber", mRoomNumber);
        // mAdminList is never null here, because getAdminList creates it in afterOnCreate before
        // any request completes.
        bundle.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(bundle);
        mFragmentManager.showFragment(mUserCardFragment);
    }

    private GuanLiFragment mGuanLiFragment;

    /**
     * Closing with a user id returns to that user's card. The more dialog opens this panel with a
     * null id, so closing then just removes it.
     */
    private void showGuanLiFragment(String userid, boolean isban, boolean isjinbo) {
        if (mGuanLiFragment == null) {
            mGuanLiFragment = new GuanLiFragment();
            mGuanLiFragment.setListener(new GuanLiFragment.Listener() {
                @Override
                public void onClose(String userid) {
                    mFragmentManager.removeFragment(mGuanLiFragment);
                    mGuanLiFragment = null;
                    if (!TextUtils.isEmpty(userid)) {
                        showUserInfo(userid);
                    }

                }

                @Override
                public void onCloseRoom() {
                    rootCloseRoom();
                }

                @Override
                public void onJinBo() {

                }

                @Override
                public void onKickOut(String userid) {
                    kickOut(mRoomNumber, userid);
                }

                @Override
                public void onSwitchChat(String userid) {
                    switchChat(mRoomNumber, userid);
                }

                @Override
                public void onSetAdmin(String userid, boolean isAdmin) {
                    // Toggles the admin role whatever isAdmin says; the server decides the new
                    // state.
                    toggleAdmin(mRoomNumber, userid);
                }

                @Override
                public void onOpenAdminList() {
                    showAdminList();
                }

                @Override
                public void onOpenBlockList() {
                    showBlockList();
                }
            });
        }

        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putBoolean("isban", isban);
        bundle.putBoolean("isjinbo", isjinbo);
        bundle.putStringArrayList("admins", mAdminList);
        mGuanLiFragment.setArguments(bundle);

        mFragmentManager.showFragment(mGuanLiFragment);
    }

    private AdminListFragment mAdminListFragment;

    /**
     * The admin list loads for this room; removing an entry uses the same toggle as the management
     * panel.
     */
    private void showAdminList() {
        if (mAdminListFragment == null) {
            mAdminListFragment = new AdminListFragment();
            mAdminListFragment.setListener(new AdminListFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mAdminListFragment);
                    mAdminListFragment = null;
                }

                @Override
                public void onRemoveAdmin(String userid) {
                    toggleAdmin(mRoomNumber, userid);
                }
            });
        }

        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mAdminListFragment.setArguments(bundle);

        mFragmentManager.showFragment(mAdminListFragment);
    }

    private BlackListFragment mBlackListFragment;

    private void showBlockList() {
        if (mBlackListFragment == null) {
            mBlackListFragment = new BlackListFragment();
            mBlackListFragment.setListener(new BlackListFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mBlackListFragment);
                    mBlackListFragment = null;
                }

                @Override
                public void onRemoveBan(String userid) {
                    // Removing a ban calls the same switchChat toggle the management panel uses
                    // for chat permission.
                    switchChat(mRoomNumber, userid);
                }
            });
        }

        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mBlackListFragment.setArguments(bundle);

        mFragmentManager.showFragment(mBlackListFragment);
    }


    private GuiBinListFragment mGuiBinListFragment;

    /**
     * The guest list gets the latest viewer and guest counts; while it is open, the count
     * callbacks push later values into it.
     */
    private void showGuiBinList() {
        checkKeyBoard();
        if (mGuiBinListFragment == null) {
            mGuiBinListFragment = new GuiBinListFragment();
            mGuiBinListFragment.setListener(new GuiBinListFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mGuiBinListFragment);
                    mGuiBinListFragment = null;
                }

                @Override
                public void onClickUser(String userid) {
                    onClose();
                    showUserInfo(userid);
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("pop_num", mViewerCount);
        bundle.putString("guibin_num", mGuiBinCount);
        bundle.putString("roomnumber", mRoomNumber);
        mGuiBinListFragment.setArguments(bundle);
        mFragmentManager.showFragment(mGuiBinListFragment);
    }

    private AnchorFunctionDialog mAnchorFunctionDialog;

    /**
     * The dialog is built once and kept; its status rows are refreshed from the live state before
     * every show.
     */
    private void showMoreDialog() {
        if (mAnchorFunctionDialog == null) {
            mAnchorFunctionDialog = new AnchorFunctionDialog(this);
            mAnchorFunctionDialog.setListener(new AnchorFunctionDialog.Listener() {
                @Override
                public void onClickCamera() {
                    // Switching cameras can change the torch state, so camera and light status are
                    // refreshed together.
                    toggleCamera();
                    mAnchorFunctionDialog.updateStatusFaceLight(isLightOn(), isFaceCamera());
                }

                @Override
                public void onClickAdmin() {
                    showGuanLiFragment(null, true, true);
                }

                @Override
                public void onClickBeauty() {
                    toggleBeauty();
                    mAnchorFunctionDialog.updateStatusBeauty(isBeautyOn());
                }

                @Override
                public void onClickLight() {
                    toggleLight();
                    mAnchorFunctionDialog.updateStatusFaceLight(isLightOn(), isFaceCamera());
                }

                @Override
                public void onClickGiftMusic() {
                    // Flips the setting, then reads it back from the view for the toast and the
                    // status row.
                    luxGiftView.enableLuxMusic(!luxGiftView.isGiftMusicOn());
                    if (luxGiftView.isGiftMusicOn()) {
                        showToastLong(getResources().getString(R.string.ROOM_tip_11));
                    } else {
                        showToastLong(getResources().getString(R.string.ROOM_tip_12));
                    }
                    mAnchorFunctionDialog.updateStatusMusic(luxGiftView.isGiftMusicOn());
                }

                @Override
                public void onClickAnimate() {
                    luxGiftView.enableLux(!luxGiftView.isGiftLuxOn());
                    if (luxGiftView.isGiftLuxOn()) {
                        showToastLong(getResources().getString(R.string.ROOM_tip_13));
                    } else {
                        showToastLong(getResources().getString(R.string.ROOM_tip_14));
                    }
                    mAnchorFunctionDialog.updateStatusAnimate(luxGiftView.isGiftLuxOn());
                }

                @Override
                public void onClickBeautyOP() {
                    showBeautyOpDialog();
                }

                @Override
                public void onClickMirror() {
                    // The flipped state goes straight to the streamer and is also kept for the
                    // next initPush.
                    mMirrorPush = !mMirrorPush;
                    mPublisher.setFrontCameraMirror((mMirrorPush));
                    mAnchorFunctionDialog.updateStatusMirror(mMirrorPush);
                }

                @Override
                public void onClickPayMode() {
                    // Pay mode can be flipped only after the show has started; earlier taps change
                    // nothing.
                    if (hasStartShow) {
                        mPayMode = !mPayMode;
                        mAnchorFunctionDialog.updateStatusPayMode(mPayMode);
                        if (mPayMode) {
                            beginPayMode();
                        } else {
                            endPayMode();

                        }
                    }
                }

                @Override
                public void onClickGame() {
                    showGameListDialog();
                }

                @Override
                public void onClickPK() {
                    showPKToDialog();
                }


            });
        }
        mAnchorFunctionDialog.updateStatusBeauty(isBeautyOn());
        mAnchorFunctionDialog.updateStatusFaceLight(isLightOn(), isFaceCamera());
        mAnchorFunctionDialog.updateStatusMusic(luxGiftView.isGiftMusicOn());
        mAnchorFunctionDialog.updateStatusAnimate(luxGiftView.isGiftLuxOn());
        mAnchorFunctionDialog.updateStatusMirror(mMirrorPush);
        mAnchorFunctionDialog.updateStatusPayMode(mPayMode);
        mAnchorFunctionDialog.show();
    }

    private GameListDialog mGameListDialog;

    /**
     * Picking a game builds its page URL with the game id, the current user's identifiers, the
     * room number and the platform.
     */
    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(FullScreenPushActivity.this);
            mGameListDialog.setListener(new GameListListener() {
                @Override
                public void onSelected(GameItem game) {
                    String url = NetConfig.HOST + "v2/goto_game_page";
                    url = url + "?gameid=" + game.gameid + "&token=" + App.getApp().getUserInfo().token + "&userid=" + App.getApp().getUserInfo().userid + "&usernumber=" + App.getApp().getUserInfo().usernumber + "&roomnumber=" + mRoomNumber + "&platform=android";

                    // A game marked full "1" becomes the full-screen game with its touch height
                    // and clears the bottom game; any other game becomes the bottom game at its
                    // height.
                    if ("1".equals(game.full)) {
                        mRoomInfo.game_url = url;
                        mRoomInfo.bottom_url = "";
                        mRoomInfo.bottom_url_height = game.height;
                        mRoomInfo.touch_height = game.touch_height;
                    } else {
                        mRoomInfo.game_url = "";
                        mRoomInfo.bottom_url = url;
                        mRoomInfo.bottom_url_height = game.height;
                    }
                    // Re-applies the edited room info so the web layer loads the chosen game.
                    roomwebRL.setRoomInfo(mRoomInfo);

                }
            });

        }
        mGameListDialog.show();
    }

    private BeautyOptionDialog mBeautyOpDialog;
    /**
     * Beauty slider values are kept on a 0..100 scale; initPush seeds them and toggleBeauty
     * reapplies them.
     */
    private float nowGrind;
    private float nowRed;
    private float nowWhite;

    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(FullScreenPushActivity.this);
            // The dialog is seeded only when first created; later it keeps its own slider
            // positions.
            mBeautyOpDialog.setInfo(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new BeautyOptionDialog.Listener() {
                @Override
                public void onGrindChange(float value) {

                    // A value is stored only when the filter supports it. Example: 40 gives a
                    // grind ratio of 0.4.
                    if (mImgFilter != null && mImgFilter.isGrindRatioSupported()) {
                        nowGrind = value;
                        mImgFilter.setGrindRatio(nowGrind / 100.0f);
                    }

                }

                @Override
                public void onRedChange(float value) {
                    if (mImgFilter != null && mImgFilter.isRuddyRatioSupported()) {
                        nowRed = value;
                        // Maps 0..100 onto -1..1: 0 gives -1, 50 gives 0, 75 gives 0.5.
                        mImgFilter.setRuddyRatio(nowRed / 50f - 1.0f);
                    }

                }

                @Override
                public void onWhiteChange(float value) {
                    if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                        nowWhite = value;
                        // Same 0..100 to 0..1 mapping as grind; 90 gives 0.9.
                        mImgFilter.setWhitenRatio(nowWhite / 100.0f);
                    }

                }
            });
        }

        mBeautyOpDialog.show();
    }

    private PKToZhuBoDialog mPKToDialog;

    private void showPKToDialog() {
        if (mPKToDialog == null) {
            mPKToDialog = new PKToZhuBoDialog(FullScreenPushActivity.this);
            mPKToDialog.setListener(new PKToZhuBoDialog.Listener() {
                @Override
                public void onPKRandom(String time) {
                    // A random PK sends an empty target room number. Both kinds need a duration,
                    // and the dialog closes only after a request is sent.
                    if (TextUtils.isEmpty(time)) {
                        showToastShort(getResources().getString(R.string.PK_tip_1));
                    } else {
                        applyZhuboPK(mRoomNumber, "", time);
                        mPKToDialog.cancel();
                    }

                }

                @Override
                public void onPKTo(String number, String time) {
                    if (TextUtils.isEmpty(number)) {
                        showToastShort(getResources().getString(R.string.PK_txt_1));
                    } else if (TextUtils.isEmpty(time)) {
                        showToastShort(getResources().getString(R.string.PK_tip_1));
                    } else {
                        applyZhuboPK(mRoomNumber, number, time);
                        mPKToDialog.cancel();
                    }
                }
            });
        }
        mPKToDialog.show();
    }

    private PrivateMsgFragment mPrivateMsgFragment;

    private void showPrivateFragment() {
        if (mPrivateMsgFragment == null) {
            mPrivateMsgFragment = new PrivateMsgFragment();
            mPrivateMsgFragment.setListener(new PrivateMsgFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mPrivateMsgFragment);
                    mPrivateMsgFragment = null;
                    // Recounts unread messages after the list closes, since reading chats may have
                    // cleared some.
                    countUnread();
                }

                @Override
                public void onClickChat(String userid, String username) {
                    showChatFragment(userid, username);
                    onClose();

                }
            });
        }
        mFragmentManager.showFragment(mPrivateMsgFragment);
    }

    private ChatFragment mChatFragment;

    /**
     * Closing a chat returns to the private-message list.
     */
    private void showChatFragment(String userid, String username) {
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment();
            mChatFragment.setListener(new ChatFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mChatFragment);
                    mChatFragment = null;
                    showPrivateFragment();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putString("nickname", username);
        mChatFragment.setArguments(bundle);
        mFragmentManager.showFragment(mChatFragment);

    }

    private ContributionFragment mContributionFragment;

    private void showContriFragment() {
        checkKeyBoard();
        if (mContributionFragment == null) {
            mContributionFragment = new ContributionFragment();
            mContributionFragment.setListener(new ContributionFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mContributionFragment);
                    mContributionFragment = null;
                }
            });
        }

        Bundle bundle = new Bundle();
        // Contribution ranking is requested for the anchor.
        bundle.putString("userid", mRoomInfo.userid);
        mContributionFragment.setArguments(bundle);

        mFragmentManager.showFragment(mContributionFragment);
    }

    private ShouHuListFragment mShouHuListFragment;

    private void showShouHuList() {
        checkKeyBoard();
        if (mShouHuListFragment == null) {
            mShouHuListFragment = new ShouHuListFragment();
            mShouHuListFragment.setListener(new ShouHuListFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mShouHuListFragment);
                    mShouHuListFragment = null;
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("nickname", mRoomInfo.nickname);
        bundle.putString("roomnumber", mRoomNumber);
        bundle.putString("userid", mRoomInfo.userid);
        // The guard list is always opened in anchor mode from this screen.
        bundle.putBoolean("isanchor", true);
        mShouHuListFragment.setArguments(bundle);
        mFragmentManager.showFragment(mShouHuListFragment);
    }

    private void followUser(String userid) {
        // Marks the anchor followed locally right after the base-class follow call.
        focusRoomer();
        mRoomInfo.isfav = "1";
        anchorInfoRL.notifyFollowStatus("1".equals(mRoomInfo.isfav));
    }

    private FaHongBaoFragment mFaHongBaoFragment;

    /**
     * This fragment is hidden rather than removed, so the instance and its input survive; the
     * balance is refreshed on each open.
     */
    private void showHongBaoView() {
        if (mFaHongBaoFragment == null) {
            mFaHongBaoFragment = new FaHongBaoFragment();
            mFaHongBaoFragment.setListener(new FaHongBaoFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.hideFragment(mFaHongBaoFragment);
                }

                @Override
                public void onSendPack(String count, String total, boolean service, String msg) {
                    // Passes total, count, "1" or "0" for the service-wide flag, and the message.
                    sendPacket(mRoomNumber, total, count, service ? "1" : "0", msg);
                }
            });
        }
        mFaHongBaoFragment.notifyBalance();
        mFragmentManager.showFragment(mFaHongBaoFragment);
    }

    private void showPwdDialog() {
        checkKeyBoard();
        // Shares the password currently shown in tv_pwd, which onGetRoomPwd fills in.
        RoomPwdShareActivity.startFrom(FullScreenPushActivity.this, mRoomInfo.showtitle, tv_pwd.getText().toString());
    }

    private ArrayList<String> mAdminList;

    private void getAdminList() {
        // The list is replaced before the request, so callers see an empty list until a response
        // arrives.
        mAdminList = new ArrayList<>();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("num", "0");
        // Sent as given: num "0" and page "1000".
        params.add("page", "1000");

        HttpUtils.getInstance().get(NetConfig.HOST + "w1//live/" + mRoomNumber + "/guard/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AdminListResponse response = gson.fromJson(string, AdminListResponse.class);
                    // Only an api_code of "200" repopulates the list; other codes leave it as it
                    // was, and exceptions are swallowed.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Admin> admins = response.data;
                        mAdminList.clear();
                        if (admins != null && admins.size() != 0) {
                            for (Admin admin : admins
                                    ) {
                                // Stores the guard user id of each returned entry.
                                mAdminList.add(admin.guard.userid);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }


        });
    }

    /**
     * Samples of the current gesture from down to up; cleared by clearTouch at the end of each
     * gesture.
     */
    private ArrayList<Touch> mTouches;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every event, so this view keeps receiving the move and up events of a
        // gesture; touches are ignored until room info is loaded.
        if (v.getId() == R.id.touchView) {
            if (mRoomInfo != null) {
                // 响应触摸事件
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Any touch first hides the keyboard; the down sample starts the gesture.
                        checkKeyBoard();
                        addTouch(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        addTouch(event);

                        // A release needs at least two samples. The locked direction gets the
                        // distance along its axis and the elapsed milliseconds between first and
                        // last sample.
                        if (mTouches.size() >= 2) {
                            Touch first = mTouches.get(0);
                            Touch last = mTouches.get(mTouches.size() - 1);
                            if (moveRight) {
                                doneTransViewRight(last.x - first.x, last.time - first.time, mTouches);
                            } else if (moveLeft) {
                                doneTransViewLeft(last.x - first.x, last.time - first.time, mTouches);
                            } else if (moveDown) {
                                doneTransViewDown(last.y - first.y, last.time - first.time, mTouches);
                            } else if (moveUp) {
                                doneTransViewUp(last.y - first.y, last.time - first.time, mTouches);
                            }
                            float offupx = last.x - first.x;
                            float offupy = last.y - first.y;
                            // A tap adds a heart: down at (200,500) and up at (204,497) move less
                            // than 10 px on both axes.
                            float upoff = 10;
                            if (Math.abs(offupx) < upoff && Math.abs(offupy) < upoff) {
                                heartPL.addHeart();
                            }
                        }

                        clearTouch();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        addTouch(event);

                        // Locks a direction on the first move that travels far enough, then each
                        // move moves the layers live by the distance from the first sample.
                        lockXY();
                        if (mTouches.size() >= 2) {
                            Touch first = mTouches.get(0);
                            Touch last = mTouches.get(mTouches.size() - 1);
                            if (moveRight) {
                                transViewRight(last.x - first.x);
                            } else if (moveLeft) {
                                transViewLeft(last.x - first.x);
                            } else if (moveDown) {
                                transViewDown(last.y - first.y);
                            } else if (moveUp) {
                                transViewUp(last.y - first.y);
                            }
                        }


                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }


    private void addTouch(MotionEvent event) {
        if (mTouches == null) {
            mTouches = new ArrayList<>();
        }
        // Each sample keeps position and wall-clock milliseconds, which the release handlers use
        // for speed.
        mTouches.add(new Touch(event.getX(), event.getY(), DateUtil.getCurrentMS()));
    }

    private void clearTouch() {
        // Unlocks and clears all direction flags so the next gesture decides afresh.
        lockXY = false;
        moveLeft = moveRight = moveUp = moveDown = false;
        if (mTouches != null) {
            mTouches.clear();
        }
    }

    /**
     * Compares the first and last samples. Within 10 px on both axes nothing locks; otherwise the
     * larger axis wins, and a tie goes vertical. Example: offx 30, offy -12 gives moveRight; offx
     * -20, offy 40 gives moveDown.
     */
    private void lockXY() {
        if (!lockXY) {
            moveLeft = false;
            moveRight = false;
            moveUp = false;
            moveDown = false;

            if (mTouches != null && mTouches.size() >= 2) {

                float offx = mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x;
                float offy = mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y;
                float off = 10;
                if (Math.abs(offx) < off && Math.abs(offy) < off) {

                } else {


                    // The single-axis branches give the same result as the general comparison
                    // below, one axis being zero.
                    if (offx == 0 && offy != 0) {
                        if (offy < 0) {
                            moveDown = false;
                            moveUp = true;
                            moveLeft = false;
                            moveRight = false;
                        } else {// offy >0
                            moveDown = true;
                            moveUp = false;
                            moveLeft = false;
                            moveRight = false;
                        }

                    } else if (offx != 0 && offy == 0) {
                        if (offx < 0) {
                            moveDown = false;
                            moveUp = false;
                            moveLeft = true;
                            moveRight = false;
                        } else {
                            moveDown = false;
                            moveUp = false;
                            moveLeft = false;
                            moveRight = true;
                        }
                    } else if (offx != 0 && offy != 0) {
                        if (Math.abs(offx) > Math.abs(offy)) {
                            if (offx < 0) {
                                moveDown = false;
                                moveUp = false;
                                moveLeft = true;
                                moveRight = false;
                            } else {
                                moveDown = false;
                                moveUp = false;
                                moveLeft = false;
                                moveRight = true;
                            }
                        } else {
                            if (offy < 0) {
                                moveDown = false;
                                moveUp = true;
                                moveLeft = false;
                                moveRight = false;
                            } else {
                                moveDown = true;
                                moveUp = false;
                                moveLeft = false;
                                moveRight = false;
                            }
                        }
                    }
                    // Locks only after a direction was picked; small movements keep retrying on
                    // later moves.
                    lockXY = true;
                }
            }
        }
    }

    /**
     * Follows the finger live. A bottom game moves with the room controls; a full-screen game
     * moves first and the controls only once it has been slid aside; with no game only the
     * controls move. Layers already slid stay put.
     */
    private void transViewRight(float offx) {
        if (roomwebRL.isBottomGame()) {
            if (!hasTransViewRight) {
                transRoomViewX(offx);
                roomwebRL.transGameX(offx);
            }
        } else if (roomwebRL.isFullGame()) {
            if (!hasTransGameRight) {
                roomwebRL.transGameX(offx);
            } else if (!hasTransViewRight) {
                transRoomViewX(offx);
            }
        } else if (roomwebRL.isNoGame()) {

            if (!hasTransViewRight) {
                transRoomViewX(offx);
            }
        }

    }

    /**
     * offx is negative here, so slid layers follow from the touch view's width: width 1080 and a
     * drag of -200 place them at 880.
     */
    private void transViewLeft(float offx) {
        if (roomwebRL.isBottomGame()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + offx);
                roomwebRL.transGameX(touchView.getWidth() + offx);
            }
        } else if (roomwebRL.isFullGame()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + offx);
            } else if (hasTransGameRight) {
                roomwebRL.transGameX(touchView.getWidth() + offx);
            }
        } else if (roomwebRL.isNoGame()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + offx);
            }
        }
    }

    /**
     * The drag starts from the raised position. With a 600 px panel and a drag of 100, icons and
     * messages sit at -500 and the panel at 100. In the bottom-game layout a gift icon moves the
     * game panel and a game icon moves the gift panel.
     */
    private void transViewDown(float offy) {
        if (roomwebRL.isBottomGame()) {
            if (!hasTransViewDown) {
                if (roombottomiconView.isGiftIcon()) {
                    roombottomiconView.transIconsY(offy - roomwebRL.getGameHeight());
                    roomMsgRL.transRVY(offy - roomwebRL.getGameHeight());
                    roomwebRL.transGameY(offy);
                } else if (roombottomiconView.isGameIcon()) {
                    roombottomiconView.transIconsY(offy - roomgiftRL.getViewHeight());
                    roomMsgRL.transRVY(offy - roomgiftRL.getViewHeight());
                    roomgiftRL.transGiftY(offy);
                }

            }
        } else if (roomwebRL.isFullGame()) {
            if (!hasTransViewDown) {
                roombottomiconView.transIconsY(offy - roomgiftRL.getViewHeight());
                roomMsgRL.transRVY(offy - roomgiftRL.getViewHeight());
                roomgiftRL.transGiftY(offy);
            }
        } else if (roomwebRL.isNoGame()) {
            if (!hasTransViewDown) {
                roombottomiconView.transIconsY(offy - roomgiftRL.getViewHeight());
                roomMsgRL.transRVY(offy - roomgiftRL.getViewHeight());
                roomgiftRL.transGiftY(offy);
            }
        }
    }

    /**
     * The drag starts from the collapsed position, so offy is negative. With a 600 px panel and a
     * drag of -100, icons and messages sit at -100 and the panel at 500.
     */
    private void transViewUp(float offy) {
        if (roomwebRL.isBottomGame()) {
            if (hasTransViewDown) {
                if (roombottomiconView.isGiftIcon()) {
                    roombottomiconView.transIconsY(offy);
                    roomMsgRL.transRVY(offy);
                    roomwebRL.transGameY(roomwebRL.getGameHeight() + offy);
                } else if (roombottomiconView.isGameIcon()) {
                    roombottomiconView.transIconsY(offy);
                    roomMsgRL.transRVY(offy);
                    roomgiftRL.transGiftY(roomgiftRL.getViewHeight() + offy);
                }

            }
        } else if (roomwebRL.isFullGame()) {
            if (hasTransViewDown) {
                roombottomiconView.transIconsY(offy);
                roomMsgRL.transRVY(offy);
                roomgiftRL.transGiftY(roomgiftRL.getViewHeight() + offy);
            }
        } else if (roomwebRL.isNoGame()) {
            if (hasTransViewDown) {
                roombottomiconView.transIconsY(offy);
                roomMsgRL.transRVY(offy);
                roomgiftRL.transGiftY(roomgiftRL.getViewHeight() + offy);
            }
        }
    }

    /**
     * Commits when the distance reaches OFF_MOVE_X. Shorter swipes snap back if any sample moved
     * left, or if the speed is at most 4 px per ms. Example, OFF_MOVE_X 135: 100 px in 20 ms is 5
     * and commits, 100 px in 50 ms is 2 and restores.
     */
    private void doneTransViewRight(float offx, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        if (offx >= OFF_MOVE_X) {
            restore = false;
        } else {

            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x < touches.get(i - 1).x) {
                    restore = true;
                }
            }
            if (!restore) {
                if ((double) offx / offtime > 4) {
                    restore = false;
                } else {
                    restore = true;
                }
            }
        }

        // Restoring snaps the moved layers back to 0 without changing the flags.
        if (restore) {
            if (roomwebRL.isBottomGame()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    roomwebRL.animateGameX(0, viewAniTime);
                }
            } else if (roomwebRL.isFullGame()) {
                if (!hasTransGameRight) {
                    roomwebRL.animateGameX(0, viewAniTime);
                } else if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                }
            } else if (roomwebRL.isNoGame()) {

                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                }
            }

        } else {
            // Committing slides layers to the touch view's width and sets the flags. In a
            // full-screen game the first commit slides the game away and shows the controls; a
            // second commit slides the controls.
            if (roomwebRL.isBottomGame()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
                }
            } else if (roomwebRL.isFullGame()) {
                if (!hasTransGameRight) {
                    roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                    hasTransGameRight = true;
                    showRoomView();
                } else if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
                }
            } else if (roomwebRL.isNoGame()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
                }
            }


        }
    }

    /**
     * Mirror of the right swipe: commits at -OFF_MOVE_X or below -4 px per ms, and restores on any
     * rightward step.
     */
    private void doneTransViewLeft(float offx, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        if (offx <= -OFF_MOVE_X) {
            restore = false;
        } else {

            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x > touches.get(i - 1).x) {
                    restore = true;
                }
            }
            if (!restore) {
                if ((double) offx / offtime < -4) {
                    restore = false;
                } else {
                    restore = true;
                }
            }
        }

        // Restoring puts slid layers back at the touch view's width.
        if (restore) {
            if (roomwebRL.isBottomGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                }
            } else if (roomwebRL.isFullGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                } else if (hasTransGameRight) {
                    roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                }
            } else if (roomwebRL.isNoGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                }
            }

        } else {
            // Committing brings layers back to 0; undoing the full-screen game's slide hides the
            // room controls again.
            if (roomwebRL.isBottomGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    roomwebRL.animateGameX(0, viewAniTime);
                    hasTransViewRight = false;
                }
            } else if (roomwebRL.isFullGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    hasTransViewRight = false;
                } else if (hasTransGameRight) {
                    roomwebRL.animateGameX(0, viewAniTime);
                    hasTransGameRight = false;
                    hideRoomView();
                }
            } else if (roomwebRL.isNoGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    hasTransViewRight = false;
                }
            }


        }
    }

    /**
     * Button-driven variant; with no samples nothing can restore, so the panel opens directly.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    private void doneTransViewUp(float offx, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        // 无滑动数据时（点击触发）不回弹，直接上移
        if (offx != 0 || offtime != 0 || touches != null) {
            // offx carries the vertical distance. Example, OFF_MOVE_Y 137: -80 px in 20 ms is -4,
            // below -3, so it commits; any downward step among the samples restores instead.
            if (offx <= -OFF_MOVE_Y) {
                restore = false;
            } else {

                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y > touches.get(i - 1).y) {
                        restore = true;
                    }
                }
                if (!restore) {
                    if ((double) offx / offtime < -3) {
                        restore = false;
                    } else {
                        restore = true;
                    }
                }
            }
        }

        // Restoring keeps the panel collapsed: icons and messages at 0 and the panel pushed down
        // by its own height.
        if (restore) {
            if (roomwebRL.isBottomGame()) {
                if (hasTransViewDown) {
                    if (roombottomiconView.isGiftIcon()) {
                        roombottomiconView.animateIconsY(0, viewAniTime);
                        roomMsgRL.animateRVY(0, viewAniTime);
                        roomwebRL.animateGameY(roomwebRL.getGameHeight(), viewAniTime);
                    } else if (roombottomiconView.isGameIcon()) {
                        roombottomiconView.animateIconsY(0, viewAniTime);
                        roomMsgRL.animateRVY(0, viewAniTime);
                        roomgiftRL.animateGiftY(roomgiftRL.getViewHeight(), viewAniTime);
                    }


                }
            } else if (roomwebRL.isFullGame()) {
                if (hasTransViewDown) {
                    roombottomiconView.animateIconsY(0, viewAniTime);
                    roomMsgRL.animateRVY(0, viewAniTime);
                    roomgiftRL.animateGiftY(roomgiftRL.getViewHeight(), viewAniTime);
                }
            } else if (roomwebRL.isNoGame()) {
                if (hasTransViewDown) {
                    roombottomiconView.animateIconsY(0, viewAniTime);
                    roomMsgRL.animateRVY(0, viewAniTime);
                    roomgiftRL.animateGiftY(roomgiftRL.getViewHeight(), viewAniTime);
                }
            }

        } else {
            // Committing raises icons and messages by the open panel's height, brings that panel
            // to 0 and clears hasTransViewDown.
            if (roomwebRL.isBottomGame()) {
                if (hasTransViewDown) {
                    if (roombottomiconView.isGiftIcon()) {
                        roombottomiconView.animateIconsY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomMsgRL.animateRVY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomwebRL.animateGameY(0, viewAniTime);
                        hasTransViewDown = false;
                    } else if (roombottomiconView.isGameIcon()) {
                        roombottomiconView.animateIconsY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomMsgRL.animateRVY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomgiftRL.animateGiftY(0, viewAniTime);
                        hasTransViewDown = false;
                    }

                }
            } else if (roomwebRL.isFullGame()) {
                if (hasTransViewDown) {
                    roombottomiconView.animateIconsY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateRVY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateGiftY(0, viewAniTime);
                    hasTransViewDown = false;
                }
            } else if (roomwebRL.isNoGame()) {
                if (hasTransViewDown) {
                    roombottomiconView.animateIconsY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateRVY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateGiftY(0, viewAniTime);
                    hasTransViewDown = false;
                }
            }
        }
    }

    /**
     * Button-driven variant that collapses the panel directly.
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    private void doneTransViewDown(float offx, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        // 无滑动数据时（点击触发）不回弹，直接下移
        if (offx != 0 || offtime != 0 || touches != null) {
            // Mirror of the upward swipe: commits at OFF_MOVE_Y or above 3 px per ms, and restores
            // on any upward step.
            if (offx >= OFF_MOVE_Y) {
                restore = false;
            } else {

                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y < touches.get(i - 1).y) {
                        restore = true;
                    }
                }
                if (!restore) {
                    if ((double) offx / offtime > 3.0) {
                        restore = false;
                    } else {
                        restore = true;
                    }
                }
            }
        }

        // Restoring keeps the panel raised: icons and messages at minus the panel height and the
        // panel at 0.
        if (restore) {
            if (roomwebRL.isBottomGame()) {
                if (!hasTransViewDown) {
                    if (roombottomiconView.isGiftIcon()) {
                        roombottomiconView.animateIconsY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomMsgRL.animateRVY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomwebRL.animateGameY(0, viewAniTime);
                    } else if (roombottomiconView.isGameIcon()) {
                        roombottomiconView.animateIconsY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomMsgRL.animateRVY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomgiftRL.animateGiftY(0, viewAniTime);
                    }


                }
            } else if (roomwebRL.isFullGame()) {
                if (!hasTransViewDown) {

                    roombottomiconView.animateIconsY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateRVY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateGiftY(0, viewAniTime);

                }
            } else if (roomwebRL.isNoGame()) {
                if (!hasTransViewDown) {
                    roombottomiconView.animateIconsY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateRVY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateGiftY(0, viewAniTime);
                }
            }
        } else {
            // Committing drops icons and messages to 0, pushes the panel down by its height and
            // sets hasTransViewDown.
            if (roomwebRL.isBottomGame()) {
                if (!hasTransViewDown) {
                    if (roombottomiconView.isGiftIcon()) {
                        roombottomiconView.animateIconsY(0, viewAniTime);
                        roomMsgRL.animateRVY(0, viewAniTime);
                        roomwebRL.animateGameY(roomwebRL.getGameHeight(), viewAniTime);
                        hasTransViewDown = true;
                    } else if (roombottomiconView.isGameIcon()) {
                        roombottomiconView.animateIconsY(0, viewAniTime);
                        roomMsgRL.animateRVY(0, viewAniTime);
                        roomgiftRL.animateGiftY(roomgiftRL.getViewHeight(), viewAniTime);
                        hasTransViewDown = true;
                    }


                }
            } else if (roomwebRL.isFullGame()) {
                if (!hasTransViewDown) {

                    roombottomiconView.animateIconsY(0, viewAniTime);
                    roomMsgRL.animateRVY(0, viewAniTime);
                    roomgiftRL.animateGiftY(roomgiftRL.getViewHeight(), viewAniTime);
                    hasTransViewDown = true;

                }
            } else if (roomwebRL.isNoGame()) {
                if (!hasTransViewDown) {
                    roombottomiconView.animateIconsY(0, viewAniTime);
                    roomMsgRL.animateRVY(0, viewAniTime);
                    roomgiftRL.animateGiftY(roomgiftRL.getViewHeight(), viewAniTime);
                    hasTransViewDown = true;
                }
            }
        }
    }

    /**
     * Counterpart of hideRoomView; the game view uses the pair when the full-screen game is slid
     * or returned.
     */
    private void showRoomView() {
        roombottomiconView.showIcons();
        anchorInfoRL.setVisibility(View.VISIBLE);
        iv_shouhu.setVisibility(View.VISIBLE);
        totalpointLL.setVisibility(View.VISIBLE);
        roomUserListRL.setVisibility(View.VISIBLE);
        iv_exit.setVisibility(View.VISIBLE);
        floadAdvFL.setVisibility(View.VISIBLE);
    }

    private void hideRoomView() {
        roombottomiconView.hideIcons();

        // INVISIBLE keeps each view's layout space, so nothing reflows when the controls return.
        anchorInfoRL.setVisibility(View.INVISIBLE);
        iv_shouhu.setVisibility(View.INVISIBLE);
        totalpointLL.setVisibility(View.INVISIBLE);
        roomUserListRL.setVisibility(View.INVISIBLE);
        iv_exit.setVisibility(View.INVISIBLE);
        floadAdvFL.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the room controls together; the exit button is not translated, so it stays in place
     * during swipes.
     */
    private void transRoomViewX(float x) {
        roombottomiconView.transIconsX(x);
        roomMsgRL.transRVX(x);
        anchorInfoRL.setTranslationX(x);
        iv_shouhu.setTranslationX(x);
        totalpointLL.setTranslationX(x);
        roomUserListRL.setTranslationX(x);
        floadAdvFL.setTranslationX(x);
    }

    /**
     * Same set of views as transRoomViewX, animated over dur milliseconds.
     */
    private void animateRoomViewX(float x, long dur) {
        roombottomiconView.animateIconsX(x, dur);
        roomMsgRL.animateRVX(x, dur);
        anchorInfoRL.animate().translationX(x).setDuration(dur);
        iv_shouhu.animate().translationX(x).setDuration(dur);
        totalpointLL.animate().translationX(x).setDuration(dur);
        roomUserListRL.animate().translationX(x).setDuration(dur);
        floadAdvFL.animate().translationX(x).setDuration(dur);
    }

    /**
     * Toggles the bottom panel between collapsed and raised.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * In the bottom-game layout this swaps which panel shows. When collapsed it switches the icon
     * and raises; when raised it collapses, switches and raises again. Other layouts just toggle.
     */
    private void iconGiftClick() {
        if (hasTransViewDown) {
            if (roomwebRL.isBottomGame()) {
                roombottomiconView.showGame();
            }

            doneTransViewUp();
        } else {
            doneTransViewDown();
            if (roomwebRL.isBottomGame()) {
                roombottomiconView.showGame();
                doneTransViewUp();
            }
        }
    }

    /**
     * Counterpart of iconGiftClick, switching the icon back to gift before raising.
     */
    private void iconGameClick() {
        if (hasTransViewDown) {
            if (roomwebRL.isBottomGame()) {
                roombottomiconView.showGift();
            }

            doneTransViewUp();
        } else {
            doneTransViewDown();
            if (roomwebRL.isBottomGame()) {
                roombottomiconView.showGift();
                doneTransViewUp();
            }
        }
    }

    private void checkKeyBoard() {
        // Only an open keyboard is hidden.
        if (roomEditView.isEditShow()) {
            roomEditView.hideKeyBoard();
        }
    }

    private void initPush() {
        // 初始化推流类，传入预览View
        mPublisher = Publisher.getInstance(getApplicationContext());
        mPublisher.setDisplayPreview(mGLView);
        float width = DisplayUtil.getDisplayMetrics(FullScreenPushActivity.this).widthPixels;
        float height = DisplayUtil.getScreenHeight(FullScreenPushActivity.this);
        float s = width / height;
        // 设置预览分辨率
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / s));

        // 设置推流分辨率
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / s));
        // 设置预览帧率
        mPublisher.setPreviewFps(15);
        // 设置推流帧率
        mPublisher.setTargetFps(15);
        // 设置视频码率
        mPublisher.setVideoKBitrate(800, 950, 650);
        // 设置音频采样率
        mPublisher.setAudioSampleRate(44100);
        // 设置音频码率
        mPublisher.setAudioKBitrate(48);
        // 设置编码方式
        mPublisher.setEncodeMethod(3);
        // 设置推流方向
        mPublisher.setRotateDegrees(0);
        // 设置前置摄像头
        mPublisher.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Applies the saved mirror state to the front camera.
        mPublisher.setFrontCameraMirror(mMirrorPush);
        // 设置美颜效果
        // 美白，磨皮，红润效果
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        // 获取并更新美颜滤镜参数
        mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
        // Defaults are grind 100 (ratio 1.0), white 90 (0.9) and red 50 (0.0); a value is stored
        // only when supported, otherwise it stays 0.
        if (mImgFilter.isGrindRatioSupported()) {
            nowGrind = 100;
            mImgFilter.setGrindRatio(nowGrind / 100.0f);
        }
        if (mImgFilter.isWhitenRatioSupported()) {
            nowWhite = 90;
            mImgFilter.setWhitenRatio(nowWhite / 100.0f);
        }
        if (mImgFilter.isRuddyRatioSupported()) {
            nowRed = 50;
            mImgFilter.setRuddyRatio(nowRed / 50f - 1.0f);
        }

        // 清空音频前置处理滤镜
        List<AudioFilterBase> filters = null;
        // A null list clears both the microphone and the background-music filter chains.
        mPublisher.getAudioFilterMgt().setFilter(filters);

        // 清空BGM前置滤镜
        mPublisher.getBGMAudioFilterMgt().setFilter(filters);

        // Streamer events come back to onInfo and onError.
        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);

        //   设置推流地址
        setPushAddress(App.getApp().getUserInfo().push_video_add);

    }

    /**
     * 是否是前置摄像头
     *
     * @return true:前置摄像头
     */
    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

    /**
     * Torch state is tracked here rather than read from the streamer.
     */
    private boolean lighton = false;

    /**
     * 切换闪光灯
     */
    protected void toggleLight() {
        lighton = !lighton;
        if (lighton) {
            turnLightOn();
        } else {
            turnLightOff();
        }
    }

    /**
     * 切换前后摄像头
     */
    protected void toggleCamera() {
        // The dialog refreshes the face-camera flag from the streamer afterwards.
        mPublisher.switchCamera();
    }

    /**
     * 打开闪光灯
     */
    protected void turnLightOn() {
        mPublisher.toggleTorch(true);
    }

    /**
     * 关闭闪光灯
     */
    protected void turnLightOff() {
        mPublisher.toggleTorch(false);
    }

    /**
     * Starts true because initPush installs the beauty filter.
     */
    private boolean mIsBeautyOn = true;

    /**
     * 切换美颜效果
     */
    protected void toggleBeauty() {
        // Turning on reinstalls the filter and reapplies the stored slider values; turning off
        // sets the filter to null.
        mIsBeautyOn = !mIsBeautyOn;
        if (mIsBeautyOn) {
            mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
            // 获取并更新美颜滤镜参数
            mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
            if (mImgFilter.isGrindRatioSupported()) {
                mImgFilter.setGrindRatio(nowGrind / 100.0f);
            }
            if (mImgFilter.isWhitenRatioSupported()) {
                mImgFilter.setWhitenRatio(nowWhite / 100.0f);
            }
            if (mImgFilter.isRuddyRatioSupported()) {
                mImgFilter.setRuddyRatio(nowRed / 50f - 1.0f);
            }
        } else {
            mPublisher.getImgTexFilterMgt().setFilter((ImgFilterBase) null);
        }
    }

    protected boolean isBeautyOn() {
        return mIsBeautyOn;
    }

    protected boolean isLightOn() {
        return lighton;
    }


    //设置推流地址
    private void setPushAddress(String pushAddress) {
        // Takes effect when startPush starts the stream.
        mPublisher.setUrl(pushAddress);
    }

    private boolean isStartPush = false;
    private boolean isStopPush = false;

    /**
     * Needs initPush to have set the streamer; otherwise nothing happens.
     */
    private void startPush() {
        if (mPublisher != null) {
            isStartPush = true;
            mPublisher.startStream();
        }
    }

    private void stopPush() {
        if (mPublisher != null) {
            isStopPush = true;
            mPublisher.stopStream();
        }
    }


    /**
     * Stops every streamer activity and detaches all listeners; onDestroy calls it after stopRTC.
     */
    private void releasePush() {
        if (mPublisher != null) {
            mPublisher.stopRecord();
            mPublisher.stopStream();
            mPublisher.stopRTC();
            mPublisher.stopBgm();
            mPublisher.stopImageCapture();
            mPublisher.stopCameraPreview();
            mPublisher.setOnInfoListener(null);
            mPublisher.setOnErrorListener(null);
            mPublisher.setOnLogEventListener(null);
        }
    }

    private void resumePush() {
        if (mPublisher != null) {
            // Resume restarts the preview before resuming the streamer and turns off
            // repeat-last-frame; pausePush does the reverse, in reverse order.
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setEnableRepeatLastFrame(false);
        }
    }

    private void pausePush() {
        if (mPublisher != null) {
            mPublisher.setEnableRepeatLastFrame(true);
            mPublisher.onPause();
            mPublisher.stopCameraPreview();
        }
    }


    // 下面是连麦代码
    private boolean isLianMai = false;

    /**
     * One close button shared by both co-host windows; each add method skips when it already
     * exists, so only one is shown at a time.
     */
    private TextView tv_lianmai_close;

    /**
     * Puts the button at the main window's top right: width 1080 with 55 dp at density 3 (165 px)
     * gives x 915, at the window's 120 dp offset.
     */
    private void addLianMaiClose() {
        if (tv_lianmai_close == null) {
            tv_lianmai_close = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_lianmai_close, roomviewRL, false);
            roomviewRL.addView(tv_lianmai_close);
            tv_lianmai_close.setOnClickListener(this);
            tv_lianmai_close.setTranslationY(lianmaiWindowY);
            tv_lianmai_close.setTranslationX(lianmaiWindowWidth - DisplayUtil.dip2px(55, this));
        }
    }

    /**
     * Same placement for the small window: x = 666 + 360 - 165 = 861 on a 1080×1920 screen.
     */
    private void addLianMai1Close() {
        if (tv_lianmai_close == null) {
            tv_lianmai_close = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_lianmai_close, roomviewRL, false);
            roomviewRL.addView(tv_lianmai_close);
            tv_lianmai_close.setOnClickListener(this);
            tv_lianmai_close.setTranslationY(lianmaiWindowY1);
            tv_lianmai_close.setTranslationX(lianmaiWindowX1 + lianmaiWindowWidth1 - DisplayUtil.dip2px(55, this));
        }
    }

    private void removeLianMaiClose() {
        if (tv_lianmai_close != null) {
            roomviewRL.removeView(tv_lianmai_close);
            tv_lianmai_close = null;
        }
    }

    private KSYTextureView vv_lianmai;

    /**
     * Plays the given address in a small window over the preview; if the data source can't be set,
     * the player is released and no close button is added.
     */
    private void startLianmai1Video(String address) {
        mesureLianmai1Position();// 测量窗口位置

        // The player is a new view on each call; stopLianmai1Video removes and releases it.
        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lianmaiWindowWidth1, lianmaiWindowHeight1);
        glviewFL.addView(vv_lianmai, lp);
        vv_lianmai.setTranslationY(lianmaiWindowY1);// 设置位置
        vv_lianmai.setTranslationX(lianmaiWindowX1);
        try {
            vv_lianmai.setDataSource(address);
        } catch (IOException e1) {
            vv_lianmai.release();
            vv_lianmai = null;
            return;
        }
        vv_lianmai.setTimeout(5, 30);//设置播放前及播放中的超时时间 front 5秒 ，middle 30秒
        vv_lianmai.prepareAsync();
        vv_lianmai.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Playback starts only once preparation completes.
                vv_lianmai.setVideoScalingMode(2);
                vv_lianmai.start();
            }
        });
        addLianMai1Close();
        isLianMaiVideo = true;
    }

    private boolean isLianMaiVideo = false;

    protected void stopLianmai1Video() {
        // Removing the close button comes first, so it can't be tapped after the player is gone.
        if (vv_lianmai != null) {
            removeLianMaiClose();
            vv_lianmai.stop();
            vv_lianmai.release();
            glviewFL.removeView(vv_lianmai);
            vv_lianmai = null;
        }
        isLianMaiVideo = false;
    }

    private void mesureLianmai1Position() {
        // Measured once per activity. A 1080×1920 screen gives a 360×640 window at x 666, y 800,
        // so its right edge sits at 95% of the width and its bottom at 75% of the height.
        if (lianmaiWindowHeight1 == 0 || lianmaiWindowWidth1 == 0) {
            lianmaiWindowWidth1 = DisplayUtil.getDisplayMetrics(this).widthPixels / 3;
            lianmaiWindowHeight1 = DisplayUtil.getDisplayMetrics(this).heightPixels / 3;

            lianmaiWindowY1 = (int) (DisplayUtil.getDisplayMetrics(this).heightPixels * 0.75 - lianmaiWindowHeight1);
            lianmaiWindowX1 = (int) (DisplayUtil.getDisplayMetrics(this).widthPixels * 0.95 - lianmaiWindowWidth1);
        }
    }

    private int lianmaiWindowHeight;
    private int lianmaiWindowWidth;
    /**
     * Width-to-height ratio of the split co-host window.
     */
    private double lianmaiWindowRate = 4f / 3f;
    private int lianmaiWindowY;
    private int lianmaiWindowY1;
    private int lianmaiWindowHeight1;
    private int lianmaiWindowWidth1;
    private int lianmaiWindowX1;

    /**
     * Background image shown behind the split window; loaded in startRTC and recycled in stopRTC
     * or onDestroy.
     */
    private Bitmap mBGBM;

    /**
     * The channel is the room number for a viewer co-host or "from" + "pk" + "to" for a PK. With a
     * 1080 px wide screen the preview becomes 1080×810, moved 120 dp down.
     */
    private void startRTC(String channel) {
        if (mBGBM == null || mBGBM.isRecycled()) {
            mBGBM = BitmapUtil.resToBitmap(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBM);
        }
        // 连麦窗口是否需要测量
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            //  widthPixels = 全屏宽度
            lianmaiWindowWidth = DisplayUtil.getDisplayMetrics(this).widthPixels;
            // 根据4：3比例计算高度
            lianmaiWindowHeight = (int) (((double) lianmaiWindowWidth) / lianmaiWindowRate);
        }

        //  设置窗口高宽
        ViewGroup.LayoutParams layoutParams = mGLView.getLayoutParams();
        // The new width and height take effect through setLayoutParams; stopRTC resets both to
        // MATCH_PARENT.
        layoutParams.width = lianmaiWindowWidth;
        layoutParams.height = lianmaiWindowHeight;
        mGLView.setLayoutParams(layoutParams);

        // 设置窗口位置，距离屏幕上边120dp
        if (lianmaiWindowY == 0) {
            lianmaiWindowY = DisplayUtil.dip2px(120, this);
        }
        mGLView.setTranslationY(lianmaiWindowY);


        // Only one close button can exist, so this does nothing when the small-window button is
        // already shown.
        addLianMaiClose();

        // 设置推流分辨率
        mPublisher.setTargetResolution(720, 540);
        // 设置主窗口位置及大小，居左
        mPublisher.setRTCMainScreenRect(0f, 0f, 0.5f, 1f, 0);
        // 设置小窗口位置及大小，居右
        mPublisher.setRTCSubScreenRect(0.5f, 0f, 0.5f, 1f, 0);
        // 设置连麦图像的显示顺序
        mPublisher.setRTCMainScreen(1);

        // onGetPKStart sets pkStart and mPKInfo before posting, so the PK view has its data when
        // the channel holds "pk".
        mPublisher.startRTC(channel);
        if (channel.contains("pk")) {
            changePKStatus();
        }


        // Mirrors the media volume onto the RTC speaker: 6 of 15 gives 0.4.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPublisher.setSpeakerphoneVolume(nowVolume / maxVolume);
        isLianMai = true;
    }

    /**
     * Only acts during a co-host session. It restores the full-screen preview and the push
     * resolution with the same ratio formula as initPush.
     */
    private void stopRTC() {
        if (isLianMai) {
            removeLianMaiClose();
            iv_bg_surface.setImageBitmap(null);
            if (mBGBM != null && !mBGBM.isRecycled()) {
                mBGBM.recycle();
                mBGBM = null;
            }


            mPublisher.stopRTC();

            mGLView.setTranslationY(0);
            ViewGroup.LayoutParams layoutParams = mGLView.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            mGLView.setLayoutParams(layoutParams);

            float width = DisplayUtil.getDisplayMetrics(FullScreenPushActivity.this).widthPixels;
            float height = DisplayUtil.getScreenHeight(FullScreenPushActivity.this);
            float s = width / height;
            mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / s));

            isLianMai = false;
        }
    }


    private void changePKStatus() {
        changePKStatus(null);
    }

    private PKStartInfo mPKInfo;

    /**
     * While the PK runs, colour mode 1 means this room started it. The countdown is the PK length
     * minus time since the start: "300" s after 12,000 ms gives 288,000 ms.
     */
    private void changePKStatus(String winner) {
        if (pkStart) {
            if (mRoomNumber.equals(mPKInfo.from)) {
                pkvv.setColorMode(1);
            } else {
                pkvv.setColorMode(2);
            }
            pkvv.setUser(mPKInfo.from_nickname, mPKInfo.to_nickname);
            pkvv.setBaseHeight(lianmaiWindowY, lianmaiWindowHeight);
            long time = DateUtil.getCurrentMS();
            Long lefttime = Long.valueOf(mPKInfo.time);
            pkvv.start(lefttime * 1000l - (time - mPkStartTime));
        } else {
            // The winner is compared with both sides; a winner matching neither side stops with no
            // winner marked.
            if (winner.equals(mPKInfo.from)) {
                pkvv.stop(true, false);
            } else if (winner.equals(mPKInfo.to)) {
                pkvv.stop(false, true);
            } else {
                pkvv.stop(false, false);
            }
            // The result stays on screen for 3 seconds before MSG_END_PK hides the view and ends
            // the RTC link.
            mHandler.sendEmptyMessageDelayed(MSG_END_PK, 3000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a co-host session the volume keys change the media stream and copy the new ratio
        // to the RTC speaker; otherwise they behave as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mPublisher != null && isLianMai) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(nowVolume / maxVolume);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mPublisher != null && isLianMai) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(nowVolume / maxVolume);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();

        luxGiftView.onResume();

        // 第一次进来时执行
        if (firstResume) {
            // Room views are bound only once, on the first resume.
            firstResume = false;
            initRoomViews();
        }

        resumePush();

        // Playback restarts only after the show has started.
        if (hasStartShow) {
            restartPlay();
        }
        roomwebRL.onResume();
    }


    @Override
    protected void onStop() {
        // Stops gift triggers and pauses the camera and push while hidden; onResume undoes both.
        super.onStop();
        luxGiftView.onPause();// 停止礼物触发监听
        pausePush();
        if (hasStartShow) {
            pausePlay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Left empty so the back key can't end a live broadcast; exit goes through iv_exit, the web
     * close button or the error dialogs.
     */
    @Override
    public void onBackPressed() {
        // 推流中屏蔽返回键
    }

    @Override
    public void onError(int what, int msg1, int msg2) {
        // Any error first pauses playback and stops the push. Network and connection errors then
        // open the reconnect dialog, and camera, microphone or encoder errors open the device
        // dialog.
        pausePlay();
        stopPush();
        switch (what) {
            // 推流请求rtmp流地址错误，请确认地址是否存在
            case KSYStreamer.KSY_STREAMER_ERROR_DNS_PARSE_FAILED: {
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                onPushDisConnected();
            }
            break;
            // 音频编码器打开失败
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_ERROR_PUBLISH_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                onPushDisConnected();
                break;
            // 打开rtmp发送连接失败，请确认流地址是否正确
            case KSYStreamer.KSY_STREAMER_ERROR_CONNECT_FAILED: {
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
                onPushDisConnected();
            }
            break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_AV_ASYNC:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                onPushDisConnected();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_CONNECT_BREAKED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                onPushDisConnected();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_SERVER_DIED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_EVICTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;
            // Unlisted error codes are treated as a lost connection.
            default:
                Log.d(RTMP_TAG, "what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
                onPushDisConnected();
                break;
        }
    }

    @Override
    public void onInfo(int what, int msg1, int msg2) {
        switch (what) {
            case KSYStreamer.KSY_STREAMER_FRAME_SEND_SLOW:
                Log.d(RTMP_TAG, "KSY_STREAMER_FRAME_SEND_SLOW " + msg1 + "ms");
                break;
            case KSYStreamer.KSY_STREAMER_EST_BW_RAISE:
                // msg1 is divided by 1000 for the log.
                Log.d(RTMP_TAG, "BW raise to " + msg1 / 1000 + "kbps");
                break;
            case KSYStreamer.KSY_STREAMER_EST_BW_DROP:
                Log.d(RTMP_TAG, "BW drop to " + msg1 / 1000 + "kpbs");
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_INIT_DONE:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
                break;
            case KSYStreamer.KSY_STREAMER_OPEN_FILE_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                break;
            case KSYStreamer.KSY_STREAMER_OPEN_STREAM_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                // The show starts only once the stream is open; a reconnect from the error dialog
                // reaches this point again.
                startShow();
                restartPlay();
                break;
            default:
                Log.d(RTMP_TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                break;
        }
    }

    private void onPushDisConnected() {
        // onShowDialog picks the dialog from the event's tag on the main thread.
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }

    private void connectRoom() {
        // Sets the room server before connecting with the current user's room number, nickname,
        // token, user number and id.
        setRoomAddress(NetConfig.ROOM_SERVER);// 设置房间连接地址
        connectToService(mRoomNumber,
                App.getApp().getUserInfo().nickname,
                App.getApp().getUserInfo().token,
                App.getApp().getUserInfo().usernumber,
                App.getApp().getUserInfo().userid);
    }

    /**
     * 检查是否刷新余额，是否需要刷新房间内的总收益
     */
    private void checkRefreshInfo(String fromuserid, String frombalance, String touserid, String tobalance, String topoint) {
        // If the current user sent or received, their cached balance is updated, broadcast, and
        // passed on to the game. Money to the anchor with a non-empty point total also updates the
        // room total. Example: an empty topoint leaves the total unchanged.
        if (fromuserid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = frombalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.callGameRefreshBalance();
        } else if (touserid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = tobalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.callGameRefreshBalance();
        }
        if (touserid.equals(mRoomInfo.userid)) {
            if (!TextUtils.isEmpty(topoint)) {
                mRoomInfo.totalpoint = topoint;
                EventBus.getDefault().post(roomPointChangeData);
            }
        }
    }

    @Override
    protected void onSomeOneConnected(WelcomInfo welcomInfo) {
        super.onSomeOneConnected(welcomInfo);
        // A welcome naming the current user triggers onSelfConnected.
        if (App.getApp().getUserInfo().userid.equals(welcomInfo.getUserinfo().getUserid())) {
            onSelfConnected();
        }

        WelcomInfo.Car car = welcomInfo.getCar();
        if (car != null) {
            String carname = car.getGiftname();
            // An arriving user's car with a name plays as a lux gift.
            if (!TextUtils.isEmpty(carname)) {
                luxGiftView.onGetGift(car.getGiftid());
            }
        }

        roomUserListRL.welcomUser(welcomInfo);
        roomMsgRL.welcomUser(welcomInfo);
    }

    @Override
    protected void onSomeOneDisConnected(ByeInfo byeInfo) {
        super.onSomeOneDisConnected(byeInfo);
        if (App.getApp().getUserInfo().userid.equals(byeInfo.getUserid())) {
            onSelfDisConnected();
        }
        roomUserListRL.removeUser(byeInfo.getUserid());

        roomMsgRL.byeUser(byeInfo);

    }

    /**
     * Viewer and guest counts arrive as strings from the count callbacks; the room number comes
     * from the intent.
     */
    private String mViewerCount, mGuiBinCount, mRoomNumber;


    @Override
    protected void onViewerCountChanged(String count) {
        super.onViewerCountChanged(count);
        anchorInfoRL.notifyViewerCount(count);
        mViewerCount = count;
        // Kept in the base class's counter field as well.
        anchaor_viewer_count = mViewerCount;
        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    @Override
    protected void onGuiBinCountChanged(String count) {
        super.onGuiBinCountChanged(count);
        roomUserListRL.notifyViewerCount(count);
        mGuiBinCount = count;
        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    @Override
    protected void onGetGift(SGGInfo giftinfo) {
        super.onGetGift(giftinfo);


        // Balances and room total update before any animation.
        checkRefreshInfo(giftinfo.getFromid(), giftinfo.getFromyue(), giftinfo.getToid(), giftinfo.getToyue(), giftinfo.getTopoint());


        if (giftinfo.isValiedGift()) {
            showingGiftRL.onGetGift(giftinfo);
            // Only valid gifts animate, and only a flash asset containing "swf" also plays the lux
            // effect.
            if (!TextUtils.isEmpty(giftinfo.getGiftflash()) && giftinfo.getGiftflash().contains("swf")) {
                luxGiftView.onGetGift(giftinfo.getGiftid());
            }
        }
        roomMsgRL.getGift(giftinfo);
    }

    @Override
    protected void onGetFlyMsg(SFMInfo sfmInfo) {
        super.onGetFlyMsg(sfmInfo);
        String toid = "";
        // A fly message sent in another room leaves the receiver id empty, so the anchor's total
        // is not touched.
        if (mRoomNumber.equals(sfmInfo.getRoomnumber())) {
            toid = mRoomInfo.userid;
        }
        checkRefreshInfo(sfmInfo.getFromid(), sfmInfo.getFromyue(), toid, sfmInfo.getToyue(), sfmInfo.getTopoint());

        operateSFMInfo(sfmInfo);

        roomMsgRL.flyMsg(sfmInfo);
    }

    private void operateSFMInfo(SFMInfo sfmInfo) {
        // The pool is created lazily and shared with countUnread; formatFlyItem, with its avatar
        // lookup, runs on a worker thread.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Type 0 marks a room fly message; service messages use 1 and service red packs 2.
                formatFlyItem(sfmInfo.getExtra(), 0, sfmInfo.getMsg(), sfmInfo.getFromid());
            }
        });
    }

    @Override
    protected void onGetServiceMsg(SANInfo sanInfo) {
        super.onGetServiceMsg(sanInfo);
        String toid = "";
        if (mRoomNumber.equals(sanInfo.getRoomnumber())) {
            toid = mRoomInfo.userid;
        }
        checkRefreshInfo(sanInfo.getFromid(), sanInfo.getFromyue(), toid, sanInfo.getToyue(), sanInfo.getTopoint());
        operateSANInfo(sanInfo);
        roomMsgRL.flyMsg(sanInfo);
    }

    private void operateSANInfo(SANInfo sanInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatFlyItem(sanInfo.getExtra(), 1, sanInfo.getMsg(), sanInfo.getFromid());
            }
        });
    }

    @Override
    protected void onGetServiceRedPack(HBFInfo hbfInfo) {
        super.onGetServiceRedPack(hbfInfo);

        // Only the sender's balance can change for a red pack.
        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");

        operateHBFInfo(hbfInfo);
        // The fly item shows for every service red pack, but the pack itself and its chat line
        // only in the room it was sent to.
        if (mRoomNumber.equals(hbfInfo.getRoomnumber())) {
            serviceredpackFL.addPack(hbfInfo);
            roomMsgRL.onHBFInfo(hbfInfo);
        }
    }

    private void operateHBFInfo(HBFInfo hbfInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatFlyItem(hbfInfo.getExtra(), 2, hbfInfo.getWord(), hbfInfo.getFromid());
            }
        });
    }


    @Override
    protected void onGetRedPack(HBFInfo hbfInfo) {
        super.onGetRedPack(hbfInfo);


        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");


        // Room red packs are added without a room check.
        redpackFL.addPack(hbfInfo);

        roomMsgRL.onHBFInfo(hbfInfo);
    }

    @Override
    protected void onTakeRedPackResult(HBQInfo hbqInfo) {
        super.onTakeRedPackResult(hbqInfo);
        // Only the current user's own claim changes the balance: "100" plus a claim of "25" gives
        // "125"; an unparsable value counts as 0.
        if (hbqInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            long yue = 0;
            long getlong = 0;
            try {
                yue = Long.parseLong(App.getApp().getUserInfo().balance);
            } catch (Exception e) {
            }
            try {
                getlong = Long.parseLong(hbqInfo.getGet());
            } catch (Exception e) {

            }
            checkRefreshInfo(hbqInfo.getUserid(), String.valueOf(yue + getlong), "", "", "");
        }
        RedPackResultData data = new RedPackResultData();
        data.hbqInfo = hbqInfo;
        // The notification is posted so onRedPackResult builds it on the main thread.
        EventBus.getDefault().post(data);

    }

    @Override
    protected void onGetSysMsg(SYSInfo SYSInfo) {
        super.onGetSysMsg(SYSInfo);
        roomMsgRL.sysInfo(SYSInfo);
    }

    @Override
    protected void onGetAlertMsg(AlertInfo alertInfo) {
        super.onGetAlertMsg(alertInfo);
        roomMsgRL.alertInfo(alertInfo);
    }

    @Override
    protected void onGetPublicMessage(PublicMsg publicMsg) {
        super.onGetPublicMessage(publicMsg);
        roomMsgRL.pubMsg(publicMsg);
    }

    @Override
    protected void onSomeOneDianZan(SKKInfo skkInfo) {
        super.onSomeOneDianZan(skkInfo);
        roomMsgRL.dianZan(skkInfo);
        // The heart is added in onShowHeart on the main thread.
        EventBus.getDefault().post(dianZanData);
    }

    private DianZanData dianZanData = new DianZanData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowHeart(DianZanData event) {
        heartPL.addHeart();
    }

    @Override
    protected void onAddAdmin(AddAdmin admin) {
        super.onAddAdmin(admin);

        // Keeps each admin id once in the list handed to cards and the management panel.
        if (!mAdminList.contains(admin.getUserid())) {
            mAdminList.add(admin.getUserid());
        }
        if (admin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.addAdmin();
        }

    }

    @Override
    protected void onDelAdmin(DelAdmin admin) {
        if (mAdminList.contains(admin.getUserid())) {
            mAdminList.remove(admin.getUserid());
        }
        if (admin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.delAdmin();
        }
    }

    /**
     * Pending viewer applications, shown one dialog at a time.
     */
    private ArrayList<WanApplyInfo> mWanApplays;
    private boolean isWanConfirmHanding = false;
    private WanFromViewer mWanFromViewer;

    @Override
    protected void onGetWanApply(WanApplyInfo wanifo) {
        super.onGetWanApply(wanifo);

        if (mWanApplays == null) {
            mWanApplays = new ArrayList<WanApplyInfo>();
        }
        mWanApplays.add(wanifo);

        // The first application starts the dialog chain; later ones wait in the queue.
        if (!isWanConfirmHanding) {
            isWanConfirmHanding = true;
            showReceiveWanConfirm();
        }

    }

    private ReceiveWanData receiveWanData = new ReceiveWanData();

    private void showReceiveWanConfirm() {
        EventBus.getDefault().post(receiveWanData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowReceiveWan(ReceiveWanData event) {
        // Shows the oldest queued application, or clears the busy flag when the queue is empty;
        // each answer calls this again to move on.
        if (mWanApplays.size() <= 0) {
            isWanConfirmHanding = false;
        } else {
            WanApplyInfo info = mWanApplays.remove(0);
            if (info != null) {
                if (mWanFromViewer == null) {
                    mWanFromViewer = new WanFromViewer(FullScreenPushActivity.this);
                    mWanFromViewer.setListener(new WanFromViewer.Listener() {
                        @Override
                        public void onReceive(WanApplyInfo info) {
                            returnZhuboPlay(info.getId(), info.getUserid(), info.getTitle(), info.getMoney());
                            onShowReceiveWan(null);
                        }

                        @Override
                        public void onRefuse(WanApplyInfo info) {
                            // An id of "0" answers the application as refused.
                            returnZhuboPlay("0", info.getUserid(), info.getTitle(), info.getMoney());
                            onShowReceiveWan(null);
                        }
                    });
                }
                mWanFromViewer.setInfo(info);
                mWanFromViewer.show();
            }
        }

    }

    @Override
    protected void onSomeOneShangMai(ShangMaiInfo info) {
        super.onSomeOneShangMai(info);
        // The user's own join is ignored; any other starts RTC on the room number channel.
        if (!info.getUsernumber().equals(App.getApp().getUserInfo().usernumber)) {
            shangMaiData.info = info;
            EventBus.getDefault().post(shangMaiData);
        }
    }

    @Override
    protected void onSomeOneXiaMai(XiaMaiInfo info) {
        super.onSomeOneXiaMai(info);
        EventBus.getDefault().post(xiaMaiData);
    }

    private ShangMaiData shangMaiData = new ShangMaiData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerShangMai(ShangMaiData event) {
        startRTC(mRoomNumber);
    }

    private XiaMaiData xiaMaiData = new XiaMaiData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerXiaMai(XiaMaiData event) {
        stopRTC();
    }

    @Override
    protected void onGetPKApply(PKApplyInfo info) {
        super.onGetPKApply(info);
        pkFromZhuBoData.info = info;
        EventBus.getDefault().post(pkFromZhuBoData);
    }

    private PKFromZhuBoData pkFromZhuBoData = new PKFromZhuBoData();
    private PKFromZhuBoDialog mPkFromDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowPKReceiveConfirm(PKFromZhuBoData event) {
        if (mPkFromDialog == null) {
            mPkFromDialog = new PKFromZhuBoDialog(this);
            mPkFromDialog.setListener(new PKFromZhuBoDialog.Listener() {
                @Override
                public void onAgree(PKApplyInfo from) {
                    // Answers with the challenger's room, this room and the proposed duration.
                    agreeZhuboPK(from.from, mRoomNumber, from.time);
                }

                @Override
                public void onRefuse(PKApplyInfo from) {
                    refuseZhuboPK(from.from, mRoomNumber, from.time);
                }
            });
        }
        mPkFromDialog.setFrom(event.info);
        mPkFromDialog.show();
    }

    @Override
    protected void onGetPKStart(PKStartInfo info) {
        super.onGetPKStart(info);
        // Start time and info are stored before posting; changePKStatus needs both for the
        // countdown.
        mPkStartTime = DateUtil.getCurrentMS();
        pkStart = true;
        mPKInfo = info;
        // Example channel for rooms 1001 and 1002: "1001pk1002".
        pkStartData.channel = info.from + "pk" + info.to;
        EventBus.getDefault().post(pkStartData);

    }

    private long mPkStartTime;
    private boolean pkStart;

    private PKStartData pkStartData = new PKStartData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKShangMai(PKStartData event) {
        startRTC(event.channel);
    }

    @Override
    protected void onGetPKEnd(PKEndInfo info) {
        super.onGetPKEnd(info);
        // Cleared before posting, so changePKStatus takes the end branch.
        pkStart = false;

        pkEndData.winner = info.winner;
        EventBus.getDefault().post(pkEndData);

    }

    private PKEndData pkEndData = new PKEndData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKEnd(PKEndData event) {
        changePKStatus(event.winner);
    }

    private static final int MSG_END_PK = 0;

    /**
     * Delayed PK cleanup: hides the PK view and ends the RTC link.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_END_PK:
                pkvv.hide();
                stopRTC();
                break;
        }
    }

    /**
     * Holds the activity weakly, so a queued message doesn't keep a finished activity alive, and
     * drops messages once it is collected.
     */
    private class MyHandler extends Handler {
        private WeakReference<FullScreenPushActivity> activity;

        public MyHandler(FullScreenPushActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FullScreenPushActivity activity = this.activity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Created while the activity is constructed, so it runs on that thread's looper.
     */
    private Handler mHandler = new MyHandler(this);


    @Override
    protected void onGetPKValue(PKValueInfo info) {
        super.onGetPKValue(info);
        pkValueData.info = info;
        EventBus.getDefault().post(pkValueData);
    }

    private PKValueData pkValueData = new PKValueData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKValueChange(PKValueData event) {
        // Updates both sides' PK values on the main thread.
        pkvv.notifyValue(event.info.from, event.info.to);
    }

    @Override
    protected void onCutOff(UAAInfo info) {
        super.onCutOff(info);
        // Only a cut-off of the current user stops the push and the room connection.
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            stopPush();
            disconnectFromService();
            dialogData.postCutOff();
        }
    }

    @Override
    protected void onForceClose() {
        super.onForceClose();
        // Ends the show, stops the push and leaves the room before telling the anchor.
        endShow();
        stopPush();
        disconnectFromService();
        dialogData.postForceColse();
    }

    @Override
    protected void onKickOut(KickOutInfo kickOutInfo) {
        super.onKickOut(kickOutInfo);

        // Stops the push, ends any co-host session and leaves the room before the tip is posted.
        kickOutData.info = kickOutInfo;
        stopPush();
        if (isLianMai) {
            finishLianMai();
        }
        disconnectFromService();
        EventBus.getDefault().post(kickOutData);

    }

    private KickOutData kickOutData = new KickOutData();
    private KickOutTip mKickOutTip;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowKickOutTip(KickOutData event) {
        // The tip is built once with the first kick info; later kicks show the same tip.
        if (mKickOutTip == null) {
            mKickOutTip = new KickOutTip(this);
            mKickOutTip.setKickOutInfo(event.info);
            mKickOutTip.setListener(new KickOutTip.Listener() {
                @Override
                public void onExit() {
                    FullScreenPushActivity.this.finish();
                }
            });
        }
        mKickOutTip.show();
    }

    @Override
    protected void onGameWin(GameWinInfo info) {
        super.onGameWin(info);
        daShangData.info = info;
        EventBus.getDefault().post(daShangData);
    }

    private DaShangData daShangData = new DaShangData();
    private DaShangTip mDaShangTip;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedDaShang(DaShangData event) {
        // Confirming sends one of the winning game's gift to the anchor.
        if (mDaShangTip == null) {
            mDaShangTip = new DaShangTip(this);
            mDaShangTip.setListener(new DaShangTip.Listener() {
                @Override
                public void onConfirm(String id) {
                    sendGift(id, 1, 1, mRoomInfo.userid, "", App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
                }
            });
        }
        GameWinInfo info = event.info;
        mDaShangTip.setInfo(info.getGiftid(), info.getGiftimg(), info.getGiftprice());
        mDaShangTip.show();
    }

    private void onSelfConnected() {

    }

    private void onSelfDisConnected() {

    }

    private void formatFlyItem(final CostumFlyMsgExtra extra, int type, String msg, String fromid) {

        FlyMsgItem item = new FlyMsgItem();
        item.msg = msg;
        item.type = type;
        try {
            // A user id of zero or less, or one that doesn't parse, such as "abc", gets no avatar.
            if (Long.valueOf(fromid) <= 0) {
                item.avatar = null;
            } else {
                item.avatar = getUserAvatar(fromid);
            }
        } catch (Exception e) {
            item.avatar = null;
        }


        // Called from a worker thread; the fly-message view receives the item there.
        roomFlyMsgFL.onGetFlyMsg(extra, item);
    }

    private HashMap<String, String> mAvatars;

    /**
     * Synchronized because the fly-item tasks call it from several pool threads. The anchor uses
     * the room's avatar timestamp; others are cached per user.
     */
    private synchronized String getUserAvatar(String userid) {
        String avatar;
        if (mRoomInfo.userid.equals(userid)) {
            avatar = NetConfig.getAvatar(userid, mRoomInfo.update_avatar_time);
        } else {
            if (mAvatars == null) {
                mAvatars = new HashMap<>();
            }
            avatar = mAvatars.get(userid);
            if (TextUtils.isEmpty(avatar)) {
                // The first lookup uses the current time as the avatar version, and the cached URL
                // then stays fixed for the session.
                avatar = NetConfig.getAvatar(userid, String.valueOf(DateUtil.getCurrentMS()));
            }
            mAvatars.put(userid, avatar);
        }

        return avatar;
    }

    @Override
    protected void onRoomConnectClosed() {
        super.onRoomConnectClosed();
        dialogData.postRoomDisconnect();
    }

    /**
     * One reusable event object; each post method sets the tag that onShowDialog reads.
     */
    private DialogData dialogData = new DialogData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData event) {
        if (event.tag == DialogData.PUSH_DISCONNECT) {
            showRtmpError();
        } else if (event.tag == DialogData.ROOM_DISCONNECT) {
            showSocketError();
        } else if (event.tag == DialogData.DEVICE_ERROR) {
            showDeviceError();
        } else if (event.tag == DialogData.CUT_OFF) {
            showCutOffTip();
        } else if (event.tag == DialogData.FORCE_CLOSE) {
            showForceClose();
        }
    }

    private RtmpErrorConfirm mRtmpErrorConfirm;

    private void showRtmpError() {
        if (mRtmpErrorConfirm == null) {
            mRtmpErrorConfirm = new RtmpErrorConfirm(this);
            mRtmpErrorConfirm.setListener(new RtmpErrorConfirm.Listener() {
                @Override
                public void onReConnect() {
                    // Reconnect resumes the streamer, restarts the preview and starts the push
                    // again; success comes back through onInfo.
                    mPublisher.onResume();
                    mPublisher.startCameraPreview();
                    startPush();
                }

                @Override
                public void onExit() {
                    FullScreenPushActivity.this.finish();
                }
            });
        }
        mRtmpErrorConfirm.show();
    }

    private SocketErrorConfirm mSocketErrorConfirm;

    private void showSocketError() {
        if (mSocketErrorConfirm == null) {
            mSocketErrorConfirm = new SocketErrorConfirm(this);
            mSocketErrorConfirm.setListener(new SocketErrorConfirm.Listener() {
                @Override
                public void onReConnect() {
                    // Only the room connection is retried; the push keeps running.
                    connectRoom();
                }

                @Override
                public void onExit() {
                    FullScreenPushActivity.this.finish();
                }
            });
        }
        mSocketErrorConfirm.show();
    }

    private DeviceErrorConfirm mDeviceErrorConfirm;

    private void showDeviceError() {
        if (mDeviceErrorConfirm == null) {
            mDeviceErrorConfirm = new DeviceErrorConfirm(this);
            mDeviceErrorConfirm.setListener(new DeviceErrorConfirm.Listener() {
                @Override
                public void onReConnect() {
                    // Same recovery path as the network error dialog.
                    mPublisher.onResume();
                    mPublisher.startCameraPreview();
                    startPush();
                }

                @Override
                public void onExit() {
                    FullScreenPushActivity.this.finish();
                }
            });
        }
        mDeviceErrorConfirm.show();
    }

    private ForceCloseTip mForceCloseTip;

    private void showForceClose() {
        if (mForceCloseTip == null) {
            mForceCloseTip = new ForceCloseTip(this);
            mForceCloseTip.setListener(new ForceCloseTip.Listener() {
                @Override
                public void onExit() {
                    FullScreenPushActivity.this.finish();
                }
            });
        }
        mForceCloseTip.show();
    }

    private CutOffTip mCutOffTip;

    private void showCutOffTip() {
        if (mCutOffTip == null) {
            mCutOffTip = new CutOffTip(this);
            mCutOffTip.setListener(new CutOffTip.Listener() {
                @Override
                public void onExit() {
                    FullScreenPushActivity.this.finish();
                }
            });
        }
        mCutOffTip.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRoomPwd(PwdShowData event) {
        // Shows the password row and opens the share screen with the new password.
        tv_pwd.setText(event.pwd);
        pwdLL.setVisibility(View.VISIBLE);
        showPwdDialog();
    }

    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomPointChange(RoomPointChangeData event) {
        // Reads the total that checkRefreshInfo stored in mRoomInfo.
        tv_totalpoint.setText(mRoomInfo.totalpoint);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(RedPackResultData event) {
        // A slide-in banner shows for 1000 ms with a 150 ms animation, naming the claimer, the
        // amount and the balance unit.
        Effects effect = Effects.slideOnTop;
        int layoutstyle = R.id.notifyFL;
        Configuration configuration = new Configuration.Builder()
                .setAnimDuration(150)
                .setDispalyDuration(1000)
                .build();
        View notifyview = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo hbqInfo = event.hbqInfo;
        ((TextView) notifyview.findViewById(R.id.tv_who)).setText(hbqInfo.getUsername());
        ((TextView) notifyview.findViewById(R.id.tv_num)).setText(hbqInfo.getGet());
        ((TextView) notifyview.findViewById(R.id.tv_unit)).setText(App.getApp().getAppConfig().balance_name);

        NotificationView view = NotificationView.build(FullScreenPushActivity.this, effect, layoutstyle, notifyview, configuration);
        view.show();

    }

    /**
     * Worker pool shared by the fly-item tasks and countUnread; onDestroy shuts it down.
     */
    private ExecutorService mExecutorService;

    private void countUnread() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Counts on a worker thread by calling the background subscriber directly with a null
        // event.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                onNewXmppMessage(null);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        ArrayList<Conversation> list = (ArrayList<Conversation>) App.getApp().getUserDB().getConversationDao().findAll();
        int count = 0;
        if (list != null && list.size() != 0) {
            for (Conversation conversation : list) {
                count = count + conversation.unreadcount;
            }
        }

        EventBus.getDefault().post(new UnreadCount(count));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUnreadCount(UnreadCount event) {
        // Any unread count above zero shows the badge.
        if (event.count > 0) {
            roombottomiconView.changeUnread(true);
        } else {
            roombottomiconView.changeUnread(false);
        }
    }

    /**
     * Payment context set by onBuyGift: price, gift id and payTag.
     */
    private PayTypeDialog payTypeDialog;
    private String payRMB;
    private String payGiftId;

    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.Listener() {
                @Override
                public void onSelectWX() {
                    wxPay();
                }

                @Override
                public void onSelectAli() {
                    aliPay();
                }
            });
        }
        payTypeDialog.show();
    }


    private IWXAPI WXApi;
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private int payTag = 0;

    private void wxPay() {
        // The API object is created and registered on first use only.
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
            WXApi.registerApp(WX_APP_ID);
        }

        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        // payTag 0 marks a gift purchase, adding the gift and the anchor as agent.
        if (payTag == 0) {
            params.add("paytype", "gift_" + payGiftId);
            params.add("agentid", mRoomInfo.userid);
        }

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/wx/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(string, WxPayResponse.class);
                    // Only an api_code of "200" builds the pay request from the returned fields;
                    // other codes toast the server message or a default text.
                    if (response.getApi_code().equals("200")) {
                        PayReq req = new PayReq();
                        req.appId = response.appid;
                        req.partnerId = response.partnerid;
                        req.prepayId = response.prepayid;
                        req.nonceStr = response.noncestr;
                        req.timeStamp = response.timestamp;
                        req.packageValue = response.packageValue;
                        req.sign = response.sign;
                        WXApi.sendReq(req);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }


        });
    }

    private void wxH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // The extra field joins user number and amount with "_", e.g. a user number "8800" and
        // "10" give "8800_10".
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "weixin");
        params.add("amount", payRMB);
        params.add("paytype", "gift_" + payGiftId);
        params.add("agentid", mRoomInfo.userid);

        // Joins the parameters in insertion order as key=value pairs separated by "&" and opens
        // the payment page in the web activity.
        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra = extra + kv.getKey() + "=" + kv.getValue();
            } else {
                extra = extra + "&" + kv.getKey() + "=" + kv.getValue();
            }

        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }

    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        // Same gift tagging as wxPay.
        if (payTag == 0) {
            params.add("paytype", "gift_" + payGiftId);
            params.add("agentid", mRoomInfo.userid);
        }

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/zfb/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(string, AliPayResponse.class);
                    // On "200" the returned order fields are passed to AliPayActivity with the
                    // price; other codes toast the server message or a default text.
                    if (response.getApi_code().equals("200")) {
                        Intent i = new Intent(FullScreenPushActivity.this, AliPayActivity.class);
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", response.orderid);
                        i.putExtra("body", response.info_order);
                        i.putExtra("notifyurl", response.notify_url);
                        i.putExtra("partner", response.partner);
                        i.putExtra("private", response.private_key);
                        i.putExtra("seller", response.seller_email);
                        FullScreenPushActivity.this.startActivity(i);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }


        });
    }

    /**
     * Same as wxH5Pay with the type set to alipay.
     */
    private void aliH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "alipay");
        params.add("amount", payRMB);
        params.add("paytype", "gift_" + payGiftId);
        params.add("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra = extra + kv.getKey() + "=" + kv.getValue();
            } else {
                extra = extra + "&" + kv.getKey() + "=" + kv.getValue();
            }

        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }

}
