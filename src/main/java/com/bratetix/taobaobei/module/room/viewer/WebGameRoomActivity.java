/*
 * Runs a viewer's game live room: a stream player surface, a web game layer (roomwebRL), a gift
 * panel, a message list, a user list, red packets and overlay fragments, all driven by room socket
 * callbacks inherited from ViewerActivity. Setup runs in this order: onGetIntent reads the room
 * extras, onFindView binds the views, onSetListener wires their listeners, afterOnCreate loads the
 * admin list, and the first onResume builds the room views and connects to the room server. Swipe
 * gestures arrive through the RoomWebRL listener and are applied by the trans and doneTrans
 * methods, whose state lives in hasTransViewRight, hasTransGameRight and hasTransViewDown. Many
 * socket callbacks post reusable data objects to EventBus, so the UI work runs in main-thread
 * @Subscribe handlers. It also holds a KSYTextureView player, a KSYAgoraStreamer publisher with a
 * beauty filter, RTC window layout helpers, and WX/Ali payment requests for bought gifts.
 */
package com.bratetix.taobaobei.module.room.viewer;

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
import com.bratetix.live.entity.LianMaiRequestInfo;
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
import com.bratetix.live.entity.WanRefuseInfo;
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
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.room.anchor.BeautyOptionDialog;
import com.bratetix.taobaobei.module.room.anchor.Publisher;
import com.bratetix.taobaobei.module.room.anchor.RoomPointChangeData;
import com.bratetix.taobaobei.module.room.base.ViewerActivity;
import com.bratetix.taobaobei.module.room.contribution.ContributionFragment;
import com.bratetix.taobaobei.module.room.extra.CutOffTip;
import com.bratetix.taobaobei.module.room.extra.DaShangData;
import com.bratetix.taobaobei.module.room.extra.DaShangTip;
import com.bratetix.taobaobei.module.room.extra.DialogData;
import com.bratetix.taobaobei.module.room.extra.DianZanData;
import com.bratetix.taobaobei.module.room.extra.ForceCloseTip;
import com.bratetix.taobaobei.module.room.extra.GameListDialog;
import com.bratetix.taobaobei.module.room.extra.GameListListener;
import com.bratetix.taobaobei.module.room.extra.KickOutData;
import com.bratetix.taobaobei.module.room.extra.KickOutTip;
import com.bratetix.taobaobei.module.room.extra.LianMaiConfrimData;
import com.bratetix.taobaobei.module.room.extra.LianMaiRequestDialog;
import com.bratetix.taobaobei.module.room.extra.PKEndData;
import com.bratetix.taobaobei.module.room.extra.PKStartData;
import com.bratetix.taobaobei.module.room.extra.PKToZhuBoDialog;
import com.bratetix.taobaobei.module.room.extra.PKValueData;
import com.bratetix.taobaobei.module.room.extra.PKValueView;
import com.bratetix.taobaobei.module.room.extra.RoomStatusData;
import com.bratetix.taobaobei.module.room.extra.ShangMaiData;
import com.bratetix.taobaobei.module.room.extra.SocketErrorConfirm;
import com.bratetix.taobaobei.module.room.extra.Touch;
import com.bratetix.taobaobei.module.room.extra.VideoStatusData;
import com.bratetix.taobaobei.module.room.extra.WanRefuseData;
import com.bratetix.taobaobei.module.room.extra.WanRefusedDialog;
import com.bratetix.taobaobei.module.room.extra.XiaMaiData;
import com.bratetix.taobaobei.module.room.guanli.GuanLiFragment;
import com.bratetix.taobaobei.module.room.guanli.admin.AdminListFragment;
import com.bratetix.taobaobei.module.room.guanli.black.BlackListFragment;
import com.bratetix.taobaobei.module.room.guibin.GuiBinListFragment;
import com.bratetix.taobaobei.module.room.privatemsg.ChatFragment;
import com.bratetix.taobaobei.module.room.privatemsg.PrivateMsgFragment;
import com.bratetix.taobaobei.module.room.shouhu.ShouHuListFragment;
import com.bratetix.taobaobei.module.room.userinfo.AddZhuBoTagActivity;
import com.bratetix.taobaobei.module.room.userinfo.UserCardFragment;
import com.bratetix.taobaobei.module.room.viewer.finished.FinishedFragment;
import com.bratetix.taobaobei.pojo.game.GameItem;
import com.bratetix.taobaobei.pojo.pay.AliPayResponse;
import com.bratetix.taobaobei.pojo.pay.WxPayResponse;
import com.bratetix.taobaobei.pojo.room.Admin;
import com.bratetix.taobaobei.pojo.room.AdminListResponse;
import com.bratetix.taobaobei.pojo.room.RoomInfo;
import com.bratetix.taobaobei.pojo.wan.WanItem;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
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
import com.ksyun.media.player.KSYHardwareDecodeWhiteList;
import com.ksyun.media.player.KSYMediaPlayer;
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
 * 观众 游戏房间
 */
public class WebGameRoomActivity extends ViewerActivity implements KSYStreamer.OnInfoListener, KSYStreamer.OnErrorListener, View.OnTouchListener {
    /**
     * Log tag shared by the streamer onError and onInfo logging.
     */
    private static final String RTMP_TAG = "RTMP_TAG";
    /**
     * msg.what codes handled by handleMessage through MyHandler. They share one int space, so each
     * value must stay distinct.
     */
    private static final int MSG_END_PK = 0;
    private static final int MSG_START_RTC = 1;
    private static final int PULLACTIVITY_1 = 2;
    private static final int MSG_ROOM_RESUMED = 3;

    private RelativeLayout parentRL;
    private FrameLayout glviewFL;
    /**
     * Main player for the pull address. changeVideoSize sizes and positions it, and
     * startLianmaiVideo shifts it left to make room for a second player.
     */
    private KSYTextureView vv_live;
    private ImageView iv_cover;
    /**
     * Close button for the co-stream window. addLianMaiClose inflates it at runtime and
     * removeLianMaiClose takes it away. It is not part of the layout.
     */
    private TextView tv_lianmai_close;
    private ImageView iv_bg_video;
    private ImageView iv_bg_surface;
    /**
     * Second player built at runtime by startLianmaiVideo and torn down by stopLianmaiVideo. It is
     * null whenever no co-stream video is showing.
     */
    private KSYTextureView vv_lianmai; //连麦
    /**
     * Camera preview surface for RTC. startRTC creates it and stopRTC removes it, and
     * startRTCDelay dereferences it, so that method needs startRTC to have run first.
     */
    private GLSurfaceView mGLView;
    private PeriscopeLayout heartPL;
    private RoomBottomIconView roombottomiconView;
    private View touchView;
    private RoomGiftRL roomgiftRL;
    /**
     * Web game layer. Its isBottomGame, isFullGame and isNoGame state decides which views every
     * swipe and panel method moves.
     */
    private RoomWebRL roomwebRL;
    private RoomEditView roomEditView;
    private RelativeLayout roomviewRL;
    private LuxGiftView luxGiftView;
    private ShowingGiftRL showingGiftRL;
    private RoomFlyMsgFL roomFlyMsgFL;
    private AnchorInfoRL anchorInfoRL;
    private ImageView iv_video_above;
    private TextView tv_video_above;
    private RoomUserListRL roomUserListRL;
    private ImageView iv_exit;
    private LinearLayout totalpointLL;
    private TextView tv_pointname;
    private TextView tv_totalpoint;
    private LinearLayout numberLL;
    private TextView tv_roomnumber;
    private RedPackFramLayout redpackFL;
    private ServiceRedPackFramLayout serviceredpackFL;
    private RoomMsgRL roomMsgRL;
    private FrameLayout extraFL;
    private PKValueView pkvv;
    private FloatAdvFL floadAdvFL;

    private FragmentManager mFragmentManager;
    private KSYAgoraStreamer mPublisher;
    private ImgFilterBase mImgFilter;

    /**
     * Passed to the function dialog as the video status. Nothing in this class changes it.
     */
    private boolean mVideoOn = true; //播放
    /**
     * True once lockXY has chosen a direction for the current gesture. clearTouch resets it on
     * ACTION_UP and ACTION_CANCEL, so the direction is chosen at most once per gesture.
     */
    private boolean lockXY = false;
    /**
     * Direction flags written by lockXY. After a successful lock at most one of the four is true,
     * and each lockXY call clears all four first.
     */
    private boolean moveDown = false; // 0-向下；1-向上
    private boolean moveUp = false; // 0-向下；1-向上
    private boolean moveLeft = false; // 0-向右；1-向左
    private boolean moveRight = false; // 0-向右；1-向左

    /**
     * True while the room overlays sit translated off to the right by the full touchView width.
     */
    private boolean hasTransViewRight = false;
    /**
     * Full-game mode only: true while the game layer is slid right, which shows the room chrome
     * again.
     */
    private boolean hasTransGameRight = false;
    /**
     * True when the bottom panel (game or gift) is lowered out of view and the icons and messages
     * rest at translation 0. False when the panel is raised and the icons are lifted by its
     * height.
     */
    private boolean hasTransViewDown = false;

    /**
     * Duration in milliseconds shared by every slide animation.
     */
    private long viewAniTime = 150;
    /**
     * Distance thresholds for committing a swipe. onInitViews replaces these defaults with width/8
     * and height/14; a 1080x2160 screen gives 135 and 154, because the integer division happens
     * before the value is stored as a float.
     */
    private float OFF_MOVE_X = 150;
    private float OFF_MOVE_Y = 150;
    /**
     * startVideo sets this to 1 after prepareAsync and stopVideo decrements it. When it is above
     * 0, startVideo stops and resets the player before loading a new source.
     */
    private int playcount = 0;
    /**
     * True for a portrait frame (height greater than width), which fills the screen. False for
     * landscape or square frames, which are drawn in the window measured by mesureLianmaiPosition.
     */
    private boolean fullVideo = true;
    private boolean isLianMaiVideo = false;
    private boolean mMirrorPush = false;
    /**
     * Width used for both the push target and the preview. The height is derived from the screen
     * aspect in initPush and stopRTC.
     */
    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    /**
     * Lazily created cached pool shared by the fly-message, red-pack and unread-count tasks.
     * onDestroy shuts it down.
     */
    private ExecutorService mExecutorService;
    /**
     * Background bitmaps behind the RTC surface and the windowed video. Each is decoded on demand
     * and recycled when its mode ends or in onDestroy.
     */
    private Bitmap mBGBMSurface;
    private Bitmap mBGBMVideo;
    private Bitmap mBGBMAbove;
    private boolean mIsBeautyOn = true;
    /**
     * Beauty slider values on a 0 to 100 scale. They are kept here so toggleBeauty can reapply
     * them to a new filter instance.
     */
    private float nowGrind;
    private float nowWhite;
    private float nowRed;
    private BeautyOptionDialog mBeautyOpDialog;
    private boolean lighton = false;
    private ViewFunctionDialog mViewFunctionDialog;
    private GameListDialog mGameListDialog;
    private ChatFragment mChatFragment;
    private PKToZhuBoDialog mPKToDialog;
    private PrivateMsgFragment mPrivateMsgFragment;
    private ContributionFragment mContributionFragment;
    private ShouHuListFragment mShouHuListFragment;
    private UserCardFragment mUserCardFragment;
    private GuanLiFragment mGuanLiFragment;
    private AdminListFragment mAdminListFragment;
    private BlackListFragment mBlackListFragment;
    private WanListFragment mWanListFragment;
    private GuiBinListFragment mGuiBinListFragment;
    private FaHongBaoFragment mFaHongBaoFragment;
    private LianMaiRequestDialog mLianMaiRequestDialog;

    private RoomInfo mRoomInfo;
    private PKStartInfo mPKInfo;
    private boolean pkStart;
    private String mPullAddress;
    private boolean isLianMai = false;
    /**
     * Width-to-height ratio of the co-stream window. A 1080 px wide screen gives a window of 1080
     * / (4/3) = 810 px tall.
     */
    private double lianmaiWindowRate = 4.0 / 3.0;
    private int lianmaiWindowY;
    private int lianmaiWindowWidth;
    private int lianmaiWindowHeight;
    private String mRoomNumber;
    /**
     * Makes initRoomViews and connectRoom run only on the first onResume, not on every return to
     * the foreground.
     */
    private boolean firstResume = true;
    /**
     * Touch samples of the current gesture, each with x, y and a millisecond timestamp. lockXY
     * reads its first and last entries.
     */
    private ArrayList<Touch> mTouches;
    /**
     * Reusable EventBus payloads. The same instance is reposted each time with its fields
     * overwritten just before posting.
     */
    private RoomStatusData roomStatusData = new RoomStatusData();
    private DianZanData dianZanData = new DianZanData();
    private boolean mVideoPause = false;
    private WanRefuseData wanRefuseData = new WanRefuseData();
    private LianMaiConfrimData lianMaiConfrimData = new LianMaiConfrimData();
    private ShangMaiData shangMaiData = new ShangMaiData();
    private XiaMaiData xiaMaiData = new XiaMaiData();
    private PKStartData pkStartData = new PKStartData();
    private PKEndData pkEndData = new PKEndData();
    private PKValueData pkValueData = new PKValueData();
    private KickOutData kickOutData = new KickOutData();
    private DaShangData daShangData = new DaShangData();
    private DialogData dialogData = new DialogData();
    private long mPkStartTime;
    private String mViewerCount;
    private String mGuiBinCount;
    /**
     * Cache of avatar URLs by userid. It is filled from executor threads, which is why
     * getUserAvatar is synchronized.
     */
    private HashMap<String, String> mAvatars;
    /**
     * Userids of the room's guard list. getAdminList fills it, onAddAdmin and onDelAdmin keep it
     * current, and it is handed to the user card and management fragments as "admins".
     */
    private ArrayList<String> mAdminList;
    /**
     * Selects which extra parameters the pay requests send. PAY_GIFT is the only value assigned in
     * this class.
     */
    private int payTag = 0;
    private static final int PAY_GIFT = 0;
    private String payRMB;
    private String payGiftId;
    private IWXAPI WXApi;

    private PayTypeDialog payTypeDialog;
    private FinishedFragment mFinishedFragment;
    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();

    /**
     * Retargets the caller's intent so its extras ("roominfo", "roomnumber") reach onGetIntent. A
     * null intent starts the activity with no extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WebGameRoomActivity.class);
        } else {
            intent.setClass(context, WebGameRoomActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webgameroom);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Most methods dereference mRoomInfo without a null check, so the launching intent must
        // carry a serializable "roominfo".
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy. Every @Subscribe method
        // in this class depends on this registration.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        // These views are assigned only in onFindView, so they must already be bound here. Each
        // child unregisters its own EventBus subscription in onDestroy.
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
        // The cover image shows until the player's onPrepared clears and hides it.
        ImageUtil.showUrl(this, iv_cover, NetConfig.getImageUrl(mRoomInfo.upload_cover));
        // Hosts every overlay fragment inside extraFL. All of the show* methods depend on it, so
        // it must exist before any listener opens a fragment.
        mFragmentManager = new FragmentManager(this, R.id.extraFL);
        getAdminList();
    }

    /**
     * Called once from the first onResume. roomwebRL receives roomviewRL before setRoomInfo and
     * gameRoomInit. The fly-message layer takes its bottom from the current top of the message
     * list, and countUnread sets the private-message badge.
     */
    private void initRoomViews() {
        roomgiftRL.initGiftList();
        roomwebRL.setRoomView(roomviewRL);
        anchorInfoRL.needShowFollow(false);
        roomwebRL.setRoomInfo(mRoomInfo);
        roomwebRL.gameRoomInit();
        anchorInfoRL.setUserInfo(mRoomInfo);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        tv_totalpoint.setText(mRoomInfo.totalpoint);
        tv_roomnumber.setText(mRoomNumber);
        roomUserListRL.setRoomNumber(mRoomNumber);
        roomUserListRL.firstGetUserList();

        roomMsgRL.setRoomUerId(mRoomInfo.userid);
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());
        roombottomiconView.gameRoomInit();
        countUnread();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        // tv_lianmai_close, vv_lianmai and mGLView are not looked up here because they are created
        // at runtime.
        vv_live = (KSYTextureView) findViewById(R.id.vv_live);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        iv_video_above = (ImageView) findViewById(R.id.iv_video_above);
        tv_video_above = (TextView) findViewById(R.id.tv_video_above);
        iv_bg_video = (ImageView) findViewById(R.id.iv_bg_video);
        iv_bg_surface = (ImageView) findViewById(R.id.iv_bg_surface);
        glviewFL = (FrameLayout) findViewById(R.id.glviewFL);
        roomgiftRL = (RoomGiftRL) findViewById(R.id.roomgiftRL);
        roomviewRL = (RelativeLayout) findViewById(R.id.roomviewRL);
        roomwebRL = (RoomWebRL) findViewById(R.id.roomwebRL);
        heartPL = (PeriscopeLayout) findViewById(R.id.heartPL);
        roombottomiconView = (RoomBottomIconView) findViewById(R.id.roombottomiconView);
        touchView = (View) findViewById(R.id.touchView);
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
        redpackFL = (RedPackFramLayout) findViewById(R.id.redpackFL);
        serviceredpackFL = (ServiceRedPackFramLayout) findViewById(R.id.serviceredpackFL);
        roomMsgRL = (RoomMsgRL) findViewById(R.id.roomMsgRL);
        extraFL = (FrameLayout) findViewById(R.id.extraFL);
        pkvv = (PKValueView) findViewById(R.id.pkvv);
        floadAdvFL = (FloatAdvFL) findViewById(R.id.floadAdvFL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        roomFlyMsgFL.setLeftAndRight(-DisplayUtil.getDisplayMetrics(WebGameRoomActivity.this).widthPixels, -DisplayUtil.getDisplayMetrics(WebGameRoomActivity.this).widthPixels);

        // Swipe thresholds: one eighth of the screen width horizontally and one fourteenth of the
        // height vertically.
        OFF_MOVE_X = DisplayUtil.getDisplayMetrics(WebGameRoomActivity.this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtil.getDisplayMetrics(WebGameRoomActivity.this).heightPixels / 14;
        // The showing-gift area gets 40% of the screen height; a 2160 px screen gives 864 px.
        showingGiftRL.setGiftHeight((int) (DisplayUtil.getDisplayMetrics(WebGameRoomActivity.this).heightPixels / 2.5));


        //只做宽高更改，占位
        totalpointLL.getLayoutParams().height = 0;
        // With zero width and height the view stays in the hierarchy, so the visibility and
        // translation calls in showRoomView, hideRoomView and transRoomViewX still apply, but it
        // takes no space.
        totalpointLL.getLayoutParams().width = 0;

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        // onTouch handles every event on touchView and always returns true, so touchView consumes
        // the whole gesture.
        touchView.setOnTouchListener(this);
        // Recomputes the layout whenever the stream's frame size changes. For example, 1280x720
        // gives fullVideo false (windowed) and 720x1280 gives true (full screen).
        vv_live.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                if (mp.getVideoWidth() >= mp.getVideoHeight()) {
                    fullVideo = false;
                } else {
                    fullVideo = true;
                }
                changeVideoSize();
            }
        });
        // Runs after prepareAsync in startVideo. It drops the cover image, sizes the view from the
        // prepared frame and only then starts playback.
        vv_live.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                iv_cover.setImageBitmap(null);
                iv_cover.setVisibility(View.INVISIBLE);
                if (iMediaPlayer.getVideoWidth() >= iMediaPlayer.getVideoHeight()) {
                    fullVideo = false;
                } else {
                    fullVideo = true;
                }
                changeVideoSize();
                vv_live.start();
            }
        });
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
        // Both red-pack layers claim a pack by its uuid in this room. The outcome arrives later
        // through onTakeRedPackResult.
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
            }

            @Override
            public void onClickFollow() {
            }
        });
        roomgiftRL.setListener(new RoomGiftRL.Listener() {
            // Opens the send-red-pack fragment and then toggles the bottom panel through
            // iconArrowClick.
            @Override
            public void onHongBaoClick() {
                showHongBaoView();
                iconArrowClick();
            }

            // Keeps the price as a string and the gift id in fields that wxPay and aliPay read
            // later, so both must be set before showPayDialog.
            @Override
            public void onBuyGift(String giftid, long price) {
                payRMB = String.valueOf(price);
                payGiftId = giftid;
                payTag = PAY_GIFT;
                showPayDialog();
            }

            @Override
            public void onSendGift(String giftid, int count, int attach) {
                // Sends from the current user to the anchor of this show, with the count and
                // attach values the gift panel chose.
                sendGift(giftid, count, attach, mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
            }
        });
        // The web game layer reports mode changes and vertical or rightward drags. Live drags go
        // to transViewDown and transViewUp, and finished drags go to the doneTrans methods, which
        // decide whether to commit or restore.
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
                //滑到清屏
                doneTransViewUp();
            }

            // Game docked at the bottom: icons and messages are raised by the game height so they
            // sit above it. With a 600 px game they end up at -600, and hasTransViewDown becomes
            // false to mark the panel as raised.
            @Override
            public void onCheckedBottom() {
                //底部
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(-roomwebRL.getGameHeight(), viewAniTime);
                roomMsgRL.animateRVY(-roomwebRL.getGameHeight(), viewAniTime);
                showRoomView();
                hasTransViewDown = false;
            }

            // Full-screen game: icons and messages drop back to 0 and the room chrome is hidden.
            // hasTransGameRight is cleared because the game again covers the room view.
            @Override
            public void onCheckedFull() {
                //清屏
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(0, viewAniTime);
                roomMsgRL.animateRVY(0, viewAniTime);
                hideRoomView();
                hasTransViewDown = true;
                hasTransGameRight = false;
            }

            // No game: icons and messages rest at 0, the chrome is shown, and the panel counts as
            // lowered.
            @Override
            public void onCheckedNoGame() {
                // 取消
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(0, viewAniTime);
                roomMsgRL.animateRVY(0, viewAniTime);
                showRoomView();
                hasTransViewDown = true;
            }

            @Override
            public void onMoveDown(float offy) {
                //滑到清屏
                transViewDown(offy);
            }

            @Override
            public void onMoveUp(float offy) {
                //滑到底部
                transViewUp(offy);
            }

            @Override
            public void onDoneDown(float offy, float time, ArrayList<Touch> touches) {
                doneTransViewDown(offy, time, touches);
            }

            @Override
            public void onDoneUp(float offy, float time, ArrayList<Touch> touches) {
                doneTransViewUp(offy, time, touches);
            }

            @Override
            public void onDoneRight(float offx, float offy, ArrayList<Touch> touches) {
                //持续右滑
                doneTransViewRight(offx, offy, touches);
            }
        });
        // Bottom icon bar callbacks. Most of them either toggle the bottom panel or open an
        // overlay fragment or dialog.
        roombottomiconView.setListener(new RoomBottomIconView.Listener() {
            @Override
            public void onClickEdit() {
                //底部编辑按钮--输入框展开
                doneTransViewDown();
                roomEditView.showKeyBoard();
            }

            @Override
            public void onClickWan() {
                showWanList();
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
                // The share activity receives the mode, anchor nickname, show title, room number
                // and the cover image URL.
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
                intent.putExtra("nickname", mRoomInfo.nickname);
                intent.putExtra("showtitle", mRoomInfo.showtitle);
                intent.putExtra("roomnumber", mRoomNumber);
                intent.putExtra("sharepic", NetConfig.getImageUrl(mRoomInfo.upload_cover));
                ShareActivity.startFrom(WebGameRoomActivity.this, intent);
            }

            @Override
            public void onClickMore() {
                showMoreDialog();
            }

            // The icon bar's measured height becomes the message list's bottom margin, so the list
            // starts just above the icons.
            @Override
            public void onIconLayout(int height) {
                roomMsgRL.setMarginBottom(height);

            }
        });
        roomEditView.setListener(new RoomEditView.Listener() {
            @Override
            public void onSendPub(String txt) {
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

            // Lifts the icons and messages by the keyboard height. onKeyBoardHide puts them back
            // at 0 as soon as the keyboard closes.
            @Override
            public void onKeyBoardShow(int height) {
                roombottomiconView.transIconsY(-height);
                roomMsgRL.transRVY(-height);
            }

            @Override
            public void onKeyBoardHide() {
                roombottomiconView.transIconsY(0);
                roomMsgRL.transRVY(0);

                //键盘隐藏 并确定为底部样式
                if (roomwebRL.isBottomGame()) {
                    // In bottom-game mode onClickEdit lowered the panel before showing the
                    // keyboard, so closing the keyboard raises it again.
                    doneTransViewUp();
                }
            }
        });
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
        roomFlyMsgFL.setListener(new RoomFlyMsgFL.Listener() {
            @Override
            public void onClick(FlyMsgItem item) {
                // Tapping a fly message opens another room only when the message names a room and
                // that room differs from this one. A tap on a message for this room does nothing.
                if (!TextUtils.isEmpty(item.skiproomnumber)) {
                    if (!mRoomNumber.equals(item.skiproomnumber)) {
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", item.skiproomnumber);
                        WatchLiveActivity.startFrom(WebGameRoomActivity.this, intent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // tv_lianmai_close reaches this switch because addLianMaiClose registers the activity as
        // its click listener.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_exit:
                finish();
                break;
            case R.id.totalpointLL:
                showContriFragment();
                break;
            case R.id.tv_lianmai_close:
                finishLianMai();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending MSG_START_RTC and MSG_ROOM_RESUMED messages first, so no delayed handler
        // code runs against views that are being released.
        mHandler.removeCallbacksAndMessages(null);
        if (mExecutorService != null) {
            // shutdownNow also interrupts running tasks and discards queued ones, such as pending
            // fly-message formatting or unread counting.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Stops the publisher and detaches its listeners before the views and players are released
        // below.
        releasePush();
        EventBus.getDefault().unregister(this);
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
        stopRTC();
        stopLianmaiVideo();
        pkvv.destory();
        stopVideo();
        vv_live.release();
        // Each background bitmap is recycled only when it is not already recycled, and then nulled
        // so later checks see it as gone.
        if (mBGBMSurface != null) {
            if (!mBGBMSurface.isRecycled()) {
                mBGBMSurface.recycle();
            }
            mBGBMSurface = null;
        }
        if (mBGBMVideo != null) {
            if (!mBGBMVideo.isRecycled()) {
                mBGBMVideo.recycle();
            }
            mBGBMVideo = null;
        }
        if (mBGBMAbove != null) {
            if (!mBGBMAbove.isRecycled()) {
                mBGBMAbove.recycle();
            }
            mBGBMAbove = null;
        }
        super.onDestroy();
    }

    /**
     * Reuses one list fragment while it lives and gives it fresh arguments each time. Closing
     * removes it and clears the field, so the next open builds a new one.
     */
    private void showWanList() {
        if (mWanListFragment == null) {
            mWanListFragment = new WanListFragment();
            mWanListFragment.setListener(new WanListFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mWanListFragment);
                    mWanListFragment = null;
                }

                @Override
                public void onClickItem(WanItem item) {
                    // The confirm dialog opens before onClose removes the list, so choosing an
                    // item swaps the list for the confirmation.
                    showApplyWanConfirm(item);
                    onClose();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mWanListFragment.setArguments(bundle);
        mFragmentManager.showFragment(mWanListFragment);
    }

    /**
     * One confirm dialog is reused for every item. setInfo swaps in the chosen item, and
     * confirming sends a play request for that item's id.
     */
    private WanApplyConfrim mWanApplyConfirm;

    private void showApplyWanConfirm(WanItem item) {
        if (mWanApplyConfirm == null) {
            mWanApplyConfirm = new WanApplyConfrim(this);
            mWanApplyConfirm.setListener(new WanApplyConfrim.Listener() {
                @Override
                public void onConfirm(WanItem item) {
                    applyZhuboPlay(item.id);
                }
            });
        }
        mWanApplyConfirm.setInfo(item);
        mWanApplyConfirm.show();

    }

    /**
     * Always builds a fresh card: any existing card is removed first, so the following null check
     * always passes and the arguments reflect the latest admin list.
     */
    private void showUserInfo(String userid) {
        checkKeyBoard();
        if (mUserCardFragment != null) {
            mFragmentManager.removeFragment(mUserCardFragment);
            mUserCardFragment = null;
        }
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
                    // "@name " prefills the input so the next public message addresses that user.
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

                @Override
                public void onUnFollowUser(String userid) {
                    // Only local state changes here. The follow badge is refreshed from isfav,
                    // which is now "0".
                    mRoomInfo.isfav = "0";
                    anchorInfoRL.notifyFollowStatus("1".equals(mRoomInfo.isfav));
                }

                @Override
                public void onAddTag(String userid) {
                    onClose();
                    AddZhuBoTagActivity.startFrom(WebGameRoomActivity.this, mRoomNumber);
                }

                @Override
                public void onLianMai(String userid, String usernumber) {
                    onClose();
                    // Sends a co-stream request for this room, targeting the user's number and id.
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
        // isanchor tells the card whether the tapped user is this room's anchor.
        bundle.putBoolean("isanchor", userid.equals(mRoomInfo.userid));
        bundle.putString("roomnumber", mRoomNumber);
        bundle.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(bundle);
        mFragmentManager.showFragment(mUserCardFragment);
    }


    /**
     * Rebuilt on each open, like the user card. Closing with a non-empty userid reopens that
     * user's card, and an empty userid just closes.
     */
    private void showGuanLiFragment(String userid, boolean isban, boolean isjinbo) {
        if (mGuanLiFragment != null) {
            mFragmentManager.removeFragment(mGuanLiFragment);
            mGuanLiFragment = null;
        }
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
                    // toggleAdmin receives only the room and user. The same call handles removal
                    // from the admin list in showAdminList.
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

    /**
     * The admin list fragment is kept until closed. Removing an admin goes through toggleAdmin for
     * this room.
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

    /**
     * Unbanning from the blacklist uses switchChat, the same call the management fragment uses to
     * switch a user's chat state.
     */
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
                    switchChat(mRoomNumber, userid);
                }

            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mBlackListFragment.setArguments(bundle);
        mFragmentManager.showFragment(mBlackListFragment);
    }

    /**
     * Rebuilt on each open and fed the latest counts. Both counts stay null until the first
     * onViewerCountChanged and onGuiBinCountChanged arrive.
     */
    private void showGuiBinList() {
        checkKeyBoard();
        if (mGuiBinListFragment != null) {
            mFragmentManager.removeFragment(mGuiBinListFragment);
            mGuiBinListFragment = null;
        }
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

    /**
     * After each toggle the state is read back from luxGiftView, so the toast and the dialog
     * always show what the view actually applied.
     */
    private void showMoreDialog() {
        if (mViewFunctionDialog == null) {
            mViewFunctionDialog = new ViewFunctionDialog(this);
            mViewFunctionDialog.setListener(new ViewFunctionDialog.Listener() {
                @Override
                public void onClickGiftMusic() {
                    luxGiftView.enableLuxMusic(!luxGiftView.isGiftMusicOn());
                    if (luxGiftView.isGiftMusicOn()) {
                        showToastLong(getResources().getString(R.string.ROOM_tip_11));
                    } else {
                        showToastLong(getResources().getString(R.string.ROOM_tip_12));
                    }
                    mViewFunctionDialog.updateStatusMusic(luxGiftView.isGiftMusicOn());
                }

                @Override
                public void onClickAnimate() {
                    luxGiftView.enableLux(!luxGiftView.isGiftLuxOn());
                    if (luxGiftView.isGiftLuxOn()) {
                        showToastLong(getResources().getString(R.string.ROOM_tip_13));
                    } else {
                        showToastLong(getResources().getString(R.string.ROOM_tip_14));
                    }
                    mViewFunctionDialog.updateStatusAnimate(luxGiftView.isGiftLuxOn());
                }

                @Override
                public void onClickGame() {
                    showToastShort(getResources().getString(R.string.ROOM_tip_19));
                }

                @Override
                public void onClickVideo() {
                    showToastShort(getResources().getString(R.string.ROOM_tip_18));
                }
            });
        }
        // The dialog is created once, but its status rows are refreshed on every open.
        mViewFunctionDialog.updateStatusVideo(mVideoOn);
        mViewFunctionDialog.updateStatusMusic(luxGiftView.isGiftMusicOn());
        mViewFunctionDialog.updateStatusAnimate(luxGiftView.isGiftLuxOn());
        mViewFunctionDialog.show();
    }

    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(this);
            mGameListDialog.setListener(new GameListListener() {
                @Override
                public void onSelected(GameItem game) {
                    // Game page URL with the game id, the user's token, id and number, the room
                    // number and platform=android.
                    String url = NetConfig.HOST + "v2/goto_game_page?gameid=" + game.gameid + "&token=" + App.getApp().getUserInfo().token + "&userid=" + App.getApp().getUserInfo().userid + "&usernumber=" + App.getApp().getUserInfo()
                            .usernumber
                            + "&roomnumber=" + mRoomNumber + "&platform=android";
                    // full "1" loads the game full screen and clears the bottom URL, also copying
                    // touch_height. Any other value loads it as a bottom panel of the game's
                    // height. setRoomInfo then makes roomwebRL reload from the updated info.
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
                    roomwebRL.setRoomInfo(mRoomInfo);
                }
            });
        }
        mGameListDialog.show();
    }

    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(this);
            // setInfo runs only when the dialog is first built. Later opens keep the dialog's own
            // slider state.
            mBeautyOpDialog.setInfo(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new BeautyOptionDialog.Listener() {
                @Override
                public void onGrindChange(float value) {
                    // Values change only when a filter exists and supports the setting, so with
                    // beauty off (mImgFilter never created) slider moves are ignored.
                    if (mImgFilter != null && mImgFilter.isGrindRatioSupported()) {
                        nowGrind = value;
                        mImgFilter.setGrindRatio(nowGrind / 100);
                    }
                }

                @Override
                public void onRedChange(float value) {
                    if (mImgFilter != null && mImgFilter.isRuddyRatioSupported()) {
                        nowRed = value;
                        // Maps the 0 to 100 slider onto -1 to 1: 50 gives 0 and 75 gives 0.5.
                        mImgFilter.setRuddyRatio(nowRed / 50 - 1.0f); // 0-2, 1为不调整
                    }
                }

                @Override
                public void onWhiteChange(float value) {
                    if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                        nowWhite = value;
                        mImgFilter.setWhitenRatio(nowWhite / 100);
                    }
                }
            });
        }
        mBeautyOpDialog.show();
    }

    /**
     * A random PK sends an empty opponent number. A directed PK needs both a number and a time,
     * and the dialog is cancelled only after a request has gone out.
     */
    private void showPKToDialog() {
        if (mPKToDialog == null) {
            mPKToDialog = new PKToZhuBoDialog(this);
            mPKToDialog.setListener(new PKToZhuBoDialog.Listener() {

                @Override
                public void onPKRandom(String time) {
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

    /**
     * Closing the list also recounts unread messages so the icon badge stays current.
     */
    private void showPrivateFragment() {
        if (mPrivateMsgFragment == null) {
            mPrivateMsgFragment = new PrivateMsgFragment();
            mPrivateMsgFragment.setListener(new PrivateMsgFragment.Listener() {
                @Override
                public void onClose() {
                    mFragmentManager.removeFragment(mPrivateMsgFragment);
                    mPrivateMsgFragment = null;
                    countUnread();
                }

                @Override
                public void onClickChat(String userid, String username) {
                    // The chat opens before the list's onClose clears mPrivateMsgFragment. The
                    // chat's own close reopens the list.
                    showChatFragment(userid, username);
                    onClose();
                }
            });
        }

        mFragmentManager.showFragment(mPrivateMsgFragment);
    }

    /**
     * Rebuilt for each conversation. Closing the chat returns to the private message list instead
     * of the room.
     */
    private void showChatFragment(String userid, String username) {
        if (mChatFragment != null) {
            mFragmentManager.removeFragment(mChatFragment);
            mChatFragment = null;
        }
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

    /**
     * Contribution ranking for the anchor of this room, rebuilt on each open.
     */
    private void showContriFragment() {
        checkKeyBoard();
        if (mContributionFragment != null) {
            mFragmentManager.removeFragment(mContributionFragment);
            mContributionFragment = null;
        }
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
        bundle.putString("userid", mRoomInfo.userid);
        mContributionFragment.setArguments(bundle);
        mFragmentManager.showFragment(mContributionFragment);
    }


    /**
     * Guard list for the anchor. isanchor is false because this is the viewer side.
     */
    private void showShouHuList() {
        checkKeyBoard();
        if (mShouHuListFragment != null) {
            mFragmentManager.removeFragment(mShouHuListFragment);
            mShouHuListFragment = null;
        }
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
        bundle.putBoolean("isanchor", false);
        mShouHuListFragment.setArguments(bundle);
        mFragmentManager.showFragment(mShouHuListFragment);
    }

    /**
     * focusRoomer sends the follow request, and the local isfav and follow badge update right away
     * without waiting for a reply.
     */
    private void followUser(String userid) {
        focusRoomer();
        mRoomInfo.isfav = "1";
        anchorInfoRL.notifyFollowStatus("1".equals(mRoomInfo.isfav));
    }


    private void showHongBaoView() {
        if (mFaHongBaoFragment == null) {
            mFaHongBaoFragment = new FaHongBaoFragment();
            mFaHongBaoFragment.setListener(new FaHongBaoFragment.Listener() {
                @Override
                public void onClose() {
                    // Hidden, not removed, so the same fragment and its inputs come back on the
                    // next open.
                    mFragmentManager.hideFragment(mFaHongBaoFragment);
                }

                @Override
                public void onSendPack(String count, String total, boolean service, String msg) {
                    // sendPacket takes the total before the count, which is the reverse of the
                    // listener's order. service becomes "1" or "0".
                    sendPacket(mRoomNumber, total, count, service ? "1" : "0", msg);
                }
            });
        }
        // Refreshes the balance before showing, since it may have changed through gifts or red
        // packs.
        mFaHongBaoFragment.notifyBalance();
        mFragmentManager.showFragment(mFaHongBaoFragment);
    }

    private void getAdminList() {
        // A new empty list is in place before the request, so the fragments never receive null
        // even when the request fails.
        mAdminList = new ArrayList<>();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("num", "0");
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
                    // Only a "200" code replaces the list, with each guard's userid. An empty or
                    // missing data array leaves it empty, and parse errors are swallowed, which
                    // also leaves it empty.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Admin> admins = response.data;
                        mAdminList.clear();
                        if (admins == null || admins.size() == 0) {
                            return;
                        } else {
                            for (Admin admin : admins) {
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
     * Acts only on touchView once the room info exists. ACTION_DOWN closes the keyboard and starts
     * sampling, ACTION_MOVE samples and tries to lock a direction, and UP or CANCEL records a
     * final sample before clearing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.touchView && mRoomInfo != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    checkKeyBoard();
                    addTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    addTouch(event);
                    clearTouch();
                    break;
                case MotionEvent.ACTION_MOVE:
                    addTouch(event);
                    lockXY();
                    break;
            }


        }
        return true;
    }


    private void addTouch(MotionEvent event) {
        if (mTouches == null) {
            mTouches = new ArrayList<>();
        }
        // Each sample keeps its millisecond timestamp, so elapsed time between samples can be
        // measured.
        mTouches.add(new Touch(event.getX(), event.getY(), DateUtil.getCurrentMS()));
    }

    private void clearTouch() {
        lockXY = false;
        if (mTouches != null) {
            mTouches.clear();
        }
    }


    /**
     * 判断上下左右方向
     */
    private void lockXY() {
        // The direction stays as first decided until the gesture ends.
        if (lockXY) {
            return;
        }
        moveLeft = false;
        moveRight = false;
        moveUp = false;
        moveDown = false;
        // Compares the newest sample with the first. Moves under 10 px on both axes leave the
        // gesture undecided, so the next ACTION_MOVE tries again.
        if (mTouches != null && mTouches.size() >= 2) {
            float offx = mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x;
            float offy = mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y;
            if (Math.abs(offx) < 10 && Math.abs(offy) < 10) {
                return;
            }
            if (offx == 0 && offy != 0) {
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
                // The larger axis wins: offx -30, offy 12 gives moveLeft. Equal magnitudes fall to
                // the vertical branch.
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
            // Set only once a direction is chosen, so undecided small moves keep retrying.
            lockXY = true;
        }
    }

    /**
     * Live rightward drag. In bottom-game mode the overlays and the game move together. In
     * full-game mode the game layer moves first, and the overlays follow only once the game is
     * already slid right. With no game only the overlays move, and nothing moves once they are
     * already off screen.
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
            } else {
                if (!hasTransViewRight) {
                    transRoomViewX(offx);
                }
            }

        } else if (roomwebRL.isNoGame()) {
            if (!hasTransViewRight) {
                transRoomViewX(offx);
            }
        }
    }

    /**
     * Live leftward drag back from the slid position. offx is negative, so the target is width +
     * offx; dragging 200 px on a 1080 px view puts the layer at 880.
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
            } else {
                if (hasTransGameRight) {
                    roomwebRL.transGameX(touchView.getWidth() + offx);
                }
            }
        } else if (roomwebRL.isNoGame()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + offx);
            }
        }
    }

    /**
     * Live downward drag from the raised state. Icons sit at offy minus the panel height: with a
     * 600 px game, a 200 px drag puts the icons at -400 and the game at 200.
     */
    private void transViewDown(float offy) {
        if (roomwebRL.isBottomGame()) {
            if (!hasTransViewDown) {
                // In bottom mode the gift icon means the game panel is up and the game icon means
                // the gift panel is up. The drag moves whichever panel is up.
                if (roombottomiconView.isGiftIcon()) {
                    //礼物
                    roombottomiconView.transIconsY(offy - roomwebRL.getGameHeight());
                    roomMsgRL.transRVY(offy - roomwebRL.getGameHeight());
                    roomwebRL.transGameY(offy);
                } else if (roombottomiconView.isGameIcon()) {
                    //游戏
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
     * Live upward drag from the lowered state. offy is negative, so the panel sits at height +
     * offy and the icons at offy; a -150 drag with a 600 px game puts the game at 450.
     */
    private void transViewUp(float offy) {
        if (roomwebRL.isBottomGame()) {
            if (hasTransViewDown) {
                if (roombottomiconView.isGiftIcon()) {
                    //礼物
                    roombottomiconView.transIconsY(offy);
                    roomMsgRL.transRVY(offy);
                    roomwebRL.transGameY(roomwebRL.getGameHeight() + offy);
                } else if (roombottomiconView.isGameIcon()) {
                    //游戏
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
     * Commits when offx reaches OFF_MOVE_X. Otherwise any leftward step among the samples
     * restores, and a steady rightward move commits only when offx/offtime exceeds 4 (100 over 20
     * gives 5, which commits).
     */
    private void doneTransViewRight(float offx, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        if (offx >= OFF_MOVE_X) {
            restore = false;
        } else {
            boolean isLeft = false;
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x < touches.get(i - 1).x) {
                    isLeft = true;
                }
            }
            if (isLeft) {
                restore = true;
            } else {
                if (offx / offtime > 4) {
                    restore = false;
                } else {
                    restore = true;
                }
            }
        }
        // Restore animates back to 0. Commit animates to the full touchView width and sets the
        // matching flag. In full-game mode the first commit moves the game and shows the room
        // chrome.
        if (restore) {
            if (roomwebRL.isBottomGame()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    roomwebRL.animateGameX(0, viewAniTime);
                }
            } else if (roomwebRL.isFullGame()) {
                if (!hasTransGameRight) {
                    roomwebRL.animateGameX(0, viewAniTime);
                } else {
                    if (!hasTransViewRight) {
                        animateRoomViewX(0, viewAniTime);
                    }
                }

            } else if (roomwebRL.isNoGame()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                }
            }
        } else {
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
                } else {
                    if (!hasTransViewRight) {
                        animateRoomViewX(touchView.getWidth(), viewAniTime);
                        hasTransViewRight = true;
                    }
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
     * Mirror of doneTransViewRight: commit at -OFF_MOVE_X or a speed below -4, and restore if any
     * sample moved right.
     */
    private void doneTransViewLeft(float offx, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        if (offx <= -OFF_MOVE_X) {
            restore = false;
        } else {
            boolean isRight = false;
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x > touches.get(i - 1).x) {
                    isRight = true;
                }
            }
            if (isRight) {
                restore = true;
            } else {
                if (offx / offtime < -4) {
                    restore = false;
                } else {
                    restore = true;
                }
            }
        }
        if (restore) {
            if (roomwebRL.isBottomGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                }
            } else if (roomwebRL.isFullGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                } else {
                    if (hasTransGameRight) {
                        roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                    }
                }
            } else if (roomwebRL.isNoGame()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                }
            }
        } else {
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
                } else {
                    if (hasTransGameRight) {
                        roomwebRL.animateGameX(0, viewAniTime);
                        hasTransGameRight = false;
                        // The game covers the screen again, so the room chrome is hidden as in
                        // onCheckedFull.
                        hideRoomView();
                    }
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
     * All-zero arguments skip the gesture tests, so restore stays false and the panel is always
     * raised.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    private void doneTransViewUp(float offy, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;

        if (offy != 0 || offtime != 0 || touches != null) {
            // Commits at -OFF_MOVE_Y. Otherwise any downward step restores, and a speed below -3
            // commits; for example -60 over 15 gives -4.
            if (offy <= -OFF_MOVE_Y) {
                restore = false;
            } else {
                boolean isDown = false;
                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y > touches.get(i - 1).y) {
                        isDown = true;
                    }
                }
                if (isDown) {
                    restore = true;
                } else {
                    if (offy / offtime < -3) {
                        restore = false;
                    } else {
                        restore = true;
                    }
                }
            }
        }

        // Restore keeps the panel lowered: icons and messages at 0 and the panel translated by its
        // own height.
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
            // Commit raises the panel to 0, lifts the icons and messages by its height, and marks
            // the panel as raised.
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
     * All-zero arguments skip the gesture tests, so the panel is always lowered.
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    private void doneTransViewDown(float offy, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        if (offy != 0 || offtime != 0 || touches != null) {
            // Mirror of the upward rule: commit at OFF_MOVE_Y or a speed above 3, and restore if
            // any sample moved up.
            if (offy >= OFF_MOVE_Y) {
                restore = false;
            } else {
                boolean isUp = false;
                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y < touches.get(i - 1).y) {
                        isUp = true;
                    }
                }
                if (isUp) {
                    restore = true;
                } else {
                    if (offy / offtime > 3) {
                        restore = false;
                    } else {
                        restore = true;
                    }
                }
            }
        }

        // Restore keeps the panel raised, with the icons lifted by the game or gift height.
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
            // Commit lowers the panel by its own height and marks hasTransViewDown so the next
            // upward drag can raise it.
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
     * INVISIBLE rather than GONE, so the layout keeps its space and positions while hidden.
     */
    private void showRoomView() {
        roombottomiconView.showIcons();
        anchorInfoRL.setVisibility(View.VISIBLE);
        totalpointLL.setVisibility(View.VISIBLE);
        roomUserListRL.setVisibility(View.VISIBLE);
        iv_exit.setVisibility(View.VISIBLE);
        floadAdvFL.setVisibility(View.VISIBLE);
    }


    private void hideRoomView() {
        roombottomiconView.hideIcons();
        anchorInfoRL.setVisibility(View.INVISIBLE);
        totalpointLL.setVisibility(View.INVISIBLE);
        roomUserListRL.setVisibility(View.INVISIBLE);
        iv_exit.setVisibility(View.INVISIBLE);
        floadAdvFL.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves every room overlay together by the same x. animateRoomViewX moves the same set over
     * dur milliseconds.
     */
    private void transRoomViewX(float x) {
        roombottomiconView.transIconsX(x);
        roomMsgRL.transRVX(x);
        anchorInfoRL.setTranslationX(x);
        totalpointLL.setTranslationX(x);
        roomUserListRL.setTranslationX(x);
        floadAdvFL.setTranslationX(x);
    }

    private void animateRoomViewX(float x, long dur) {
        roombottomiconView.animateIconsX(x, dur);
        roomMsgRL.animateRVX(x, dur);
        anchorInfoRL.animate().translationX(x).setDuration(dur);
        totalpointLL.animate().translationX(x).setDuration(dur);
        roomUserListRL.animate().translationX(x).setDuration(dur);
        floadAdvFL.animate().translationX(x).setDuration(dur);

    }


    /**
     * Lowers the panel when it is raised and raises it when it is lowered.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * In bottom-game mode the gift panel replaces the game: if the panel is lowered, the icon
     * switches to game (selecting the gift panel) and the panel rises. If it is raised, the
     * current panel is lowered, the icon is switched, and the panel rises again. In other modes
     * the gift panel is simply toggled.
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
     * Reverse of iconGiftClick: in bottom-game mode it brings back the game panel by switching the
     * icon to gift before raising.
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

    /**
     * Called before opening overlays and on touch-down so the keyboard never stays over a new
     * view.
     */
    private void checkKeyBoard() {
        if (roomEditView.isEditShow()) {
            roomEditView.hideKeyBoard();
        }
    }

    private void setPullAddress(String pullAddress) {
        mPullAddress = pullAddress;
    }

    /**
     * Loads the pull address from the room info and does nothing when it is empty. If
     * setDataSource throws, playback is abandoned. prepareAsync finishes in onPrepared, which
     * starts playback.
     */
    private void startVideo() {
        setPullAddress(mRoomInfo.download_video_add);
        if (!TextUtils.isEmpty(mPullAddress)) {

            // A reused player has to be stopped and reset before it accepts a new data source.
            if (playcount > 0) {
                stopVideo();
                vv_live.reset();
            }

            try {
                vv_live.setDataSource(mPullAddress);
            } catch (IOException e) {
                return;
            }

            // Hardware decoding is chosen only when the whitelist status equals 12 and the device
            // supports H.264 or H.265. Otherwise the player's default decode mode stays.
            if (KSYHardwareDecodeWhiteList.getInstance().getCurrentStatus() == 12) {

                // 支持h264和h265硬解，使用硬解码
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH264()) {
                    // 打开视频硬件解码
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH265()) {
                    // 打开视频硬件解码
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
            }
            vv_live.setTimeout(5, 30);
            vv_live.prepareAsync();

            playcount = 1;
        }
    }

    /**
     * Each stop lowers playcount by one. Once it is 0 or less, startVideo skips its stop and reset
     * step.
     */
    private void stopVideo() {
        if (vv_live != null) {
            vv_live.stop();
            --playcount;
        }
    }

    /**
     * Full mode frees the window background and fills the parent with scaling mode 2. Windowed
     * mode decodes the background once, places the player at lianmaiWindowY with the measured
     * window size, and uses scaling mode 1.
     */
    private void changeVideoSize() {
        if (fullVideo) {
            iv_bg_video.setImageBitmap(null);
            if (mBGBMVideo != null && !mBGBMVideo.isRecycled()) {
                mBGBMVideo.recycle();
                mBGBMVideo = null;
            }
            vv_live.setTranslationY(0);
            ViewGroup.LayoutParams layoutParams = vv_live.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            vv_live.setLayoutParams(layoutParams);
            vv_live.setVideoScalingMode(2);
        } else {
            if (mBGBMVideo == null || mBGBMVideo.isRecycled()) {
                mBGBMVideo = BitmapUtil.resToBitmap(getResources(), R.drawable.lianmai_bg);
                iv_bg_video.setImageBitmap(mBGBMVideo);
            }
            mesureLianmaiPosition();
            vv_live.setTranslationY(lianmaiWindowY);
            ViewGroup.LayoutParams layoutParams = vv_live.getLayoutParams();
            layoutParams.width = lianmaiWindowWidth;
            layoutParams.height = lianmaiWindowHeight;
            vv_live.setLayoutParams(layoutParams);
            vv_live.setVideoScalingMode(1);
        }

    }

    /**
     * Puts a second player in the right half of the co-stream window, width/2 by height, and
     * shifts the main player left by a quarter. On a 1080 px window the co-player is 540 wide at
     * x=540 and vv_live shifts by -270.
     */
    private void startLianmaiVideo(String address) {
        mesureLianmaiPosition();
        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lianmaiWindowWidth / 2, lianmaiWindowHeight);
        glviewFL.addView(vv_lianmai, lp);
        vv_lianmai.setTranslationY(lianmaiWindowY);
        vv_lianmai.setTranslationX(lianmaiWindowWidth / 2);
        vv_live.setTranslationX(-lianmaiWindowWidth / 4);
        try {
            vv_lianmai.setDataSource(address);
        } catch (IOException e) {
            vv_lianmai.release();
            vv_lianmai = null;
            return;
        }
        vv_lianmai.setTimeout(5, 30);
        vv_lianmai.prepareAsync();
        // The listener is attached after prepareAsync. It starts playback with scaling mode 2 once
        // prepared.
        vv_lianmai.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                vv_lianmai.setVideoScalingMode(2);
                vv_lianmai.start();
            }
        });
        isLianMaiVideo = true;
    }

    /**
     * Removes the co-player when present, and always moves vv_live back to x=0 and clears
     * isLianMaiVideo.
     */
    protected void stopLianmaiVideo() {
        if (vv_lianmai != null) {
            vv_lianmai.stop();
            vv_lianmai.release();
            glviewFL.removeView(vv_lianmai);
            vv_lianmai = null;
        }
        vv_live.setTranslationX(0);
        isLianMaiVideo = false;
    }

    /**
     * Configures the shared publisher. Target and preview width is 640, with height 640/s where s
     * is width/height: a 1080x1920 screen gives s=0.5625 and 640x1137. Other settings are 15 fps,
     * video bitrates of 800, 950 and 650 kbit, 44.1 kHz audio at 48 kbit, and filter id 23 with
     * default beauty values.
     */
    private void initPush() {
        mPublisher = Publisher.getInstance(getApplicationContext());
        float width = DisplayUtil.getDisplayMetrics(this).widthPixels;
        float height = DisplayUtil.getScreenHeight(this);
        float s = (float) width / height;
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / s));
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / s));
        mPublisher.setPreviewFps(15);
        mPublisher.setTargetFps(15);
        mPublisher.setVideoKBitrate(800, 950, 650);
        mPublisher.setAudioSampleRate(44100);
        mPublisher.setAudioKBitrate(48);
        mPublisher.setEncodeMethod(3);
        mPublisher.setRotateDegrees(0);
        mPublisher.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mPublisher.setFrontCameraMirror(mMirrorPush);
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
        if (mImgFilter.isGrindRatioSupported()) {
            // Default beauty levels: grind 100 gives ratio 1.0, white 90 gives 0.9, and red 50
            // gives 0.
            nowGrind = 100;
            mImgFilter.setGrindRatio(nowGrind / 100);
        }
        if (mImgFilter.isWhitenRatioSupported()) {
            nowWhite = 90;
            mImgFilter.setWhitenRatio(nowWhite / 100);
        }
        if (mImgFilter.isRuddyRatioSupported()) {
            nowRed = 50;
            mImgFilter.setRuddyRatio(nowRed / 50 - 1.0f); // 0-2, 1为不调整
        }
        List<AudioFilterBase> filters = null;
        // A null list clears both the audio and the BGM filter chains.
        mPublisher.getAudioFilterMgt().setFilter(filters);
        mPublisher.getBGMAudioFilterMgt().setFilter(filters);
        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);

        setPushAddress(App.getApp().getUserInfo().push_video_add2);

    }

    /**
     * These publisher controls need mPublisher, so initPush must have run first.
     */
    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

    protected void toggleLight() {
        lighton = !lighton;
        if (lighton) {
            turnLightOn();
        } else {
            turnLightOff();
        }
    }

    protected void toggleCamera() {
        mPublisher.switchCamera();
    }

    protected void turnLightOn() {
        mPublisher.toggleTorch(true);
    }

    protected void turnLightOff() {
        mPublisher.toggleTorch(false);
    }

    /**
     * Turning beauty back on builds a new filter and reapplies the stored slider values. Turning
     * it off removes the filter, leaving mImgFilter pointing at the old instance.
     */
    protected void toggleBeauty() {
        mIsBeautyOn = !mIsBeautyOn;
        if (mIsBeautyOn) {
            mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
            mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
            if (mImgFilter.isGrindRatioSupported()) {
                mImgFilter.setGrindRatio(nowGrind / 100);
            }
            if (mImgFilter.isWhitenRatioSupported()) {
                mImgFilter.setWhitenRatio(nowWhite / 100);
            }
            if (mImgFilter.isRuddyRatioSupported()) {
                mImgFilter.setRuddyRatio(nowRed / 50 - 1.0f); // 0-2, 1为不调整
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

    private void setPushAddress(String pushAddress) {
        mPublisher.setUrl(pushAddress);
    }

    private void startPush() {
        mPublisher.startStream();
    }

    private void stopPush() {
        if (mPublisher != null) {
            mPublisher.stopStream();
        }
    }

    /**
     * Stops record, stream, RTC, BGM, capture and preview, then drops the listeners so no streamer
     * callbacks reach the finished activity.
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

    /**
     * Acts only during co-streaming: on resume the camera preview and video come back; on stop
     * (pausePush) only audio keeps streaming.
     */
    private void resumePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setAudioOnly(false);
        }
    }

    private void pausePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.setAudioOnly(true);
            mPublisher.onPause();
            mPublisher.stopCameraPreview();
        }
    }

    /**
     * Inflated once. It is placed at the window's top, 55dp in from the window's right edge.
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


    private void removeLianMaiClose() {
        if (tv_lianmai_close != null) {
            roomviewRL.removeView(tv_lianmai_close);
            tv_lianmai_close = null;
        }
    }

    /**
     * Sets up the background and an on-top GL surface and starts the camera preview, then defers
     * the RTC start by 1 s through MSG_START_RTC. isLianMai is set immediately, so stopRTC cleans
     * up even before the delayed start runs.
     */
    private void startRTC() {
        if (mBGBMSurface == null || mBGBMSurface.isRecycled()) {
            mBGBMSurface = BitmapUtil.resToBitmap(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBMSurface);
        }
        if (mGLView == null) {
            mGLView = new GLSurfaceView(this);
            glviewFL.addView(mGLView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mGLView.setZOrderOnTop(true);
            mGLView.setZOrderMediaOverlay(true);
            mPublisher.setDisplayPreview(mGLView);
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setAudioOnly(false);
        }
        mHandler.sendEmptyMessageDelayed(MSG_START_RTC, 1000);
        isLianMai = true;
    }

    /**
     * Measured once and cached while both sizes are nonzero: width is the screen width, height is
     * width/(4/3), and Y is 120dp. A 1080 px screen gives 1080x810.
     */
    private void mesureLianmaiPosition() {
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            lianmaiWindowWidth = DisplayUtil.getDisplayMetrics(this).widthPixels;
            lianmaiWindowHeight = (int) (lianmaiWindowWidth / lianmaiWindowRate);
            lianmaiWindowY = DisplayUtil.dip2px(120, this);
        }
    }

    /**
     * Sizes the GL view to the window, switches the target resolution to 720x540 (the same 4:3
     * ratio), puts the main screen in the right half and the sub screen in the left, and starts
     * RTC in this room.
     */
    private void startRTCDelay() {
        mesureLianmaiPosition();
        ViewGroup.LayoutParams layoutParams = mGLView.getLayoutParams();
        layoutParams.width = lianmaiWindowWidth;
        layoutParams.height = lianmaiWindowHeight;
        mGLView.setLayoutParams(layoutParams);
        mGLView.setTranslationY(lianmaiWindowY);
        addLianMaiClose();
        mPublisher.setTargetResolution(720, 540);
        mPublisher.setRTCMainScreenRect(0.5f, 0.f, 0.5f, 1.0f, 0);
        mPublisher.setRTCSubScreenRect(0, 0.f, 0.5f, 1.0f, 0);
        mPublisher.setRTCMainScreen(1);
        mPublisher.startRTC(mRoomNumber);

        //音量控制,初始化定义
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float now = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Speaker volume is the music stream's current level over its maximum, so 9 of 15 gives
        // 0.6.
        mPublisher.setSpeakerphoneVolume(now / max);
    }

    /**
     * Acts only while co-streaming. It removes the close button, the background and the GL view,
     * and restores the default target resolution from the screen aspect.
     */
    private void stopRTC() {
        if (isLianMai) {
            removeLianMaiClose();
            iv_bg_surface.setImageBitmap(null);
            if (mBGBMSurface != null && !mBGBMSurface.isRecycled()) {
                mBGBMSurface.recycle();
                mBGBMSurface = null;
            }
            mPublisher.stopRTC();
            mPublisher.stopCameraPreview();
            mPublisher.onPause();
            glviewFL.removeView(mGLView);
            mGLView = null;
            float width = DisplayUtil.getDisplayMetrics(this).widthPixels;
            float height = DisplayUtil.getScreenHeight(this);
            float s = (float) width / height;
            mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / s));
            isLianMai = false;
        }

    }

    private void changePKStatus() {
        changePKStatus(null);
    }

    private void changePKStatus(String winner) {
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // During co-streaming the volume keys change the music stream without a UI (flags 0) and
        // copy the new ratio to the publisher. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mPublisher != null && isLianMai) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            float max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float now = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(now / max);

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mPublisher != null && isLianMai) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            float max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float now = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(now / max);

        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }


    @Override
    protected void onResume() {
        super.onResume();
        luxGiftView.onResume();
        // The room views and the socket connection are set up only once. Push, player and web
        // layer resume on every onResume.
        if (firstResume) {
            firstResume = false;
            initRoomViews();
            connectRoom();
        }
        resumePush();
        vv_live.runInForeground();
        roomwebRL.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses gift animation, drops the push to audio-only, and sends the player to background
        // mode.
        luxGiftView.onPause();
        pausePush();
        vv_live.runInBackground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
    }


    /*************************** streamer listener Start ************/
    @Override
    public void onError(int what, int msg1, int msg2) {
        // Any streamer error ends co-streaming first. Network errors then post a push-disconnect
        // notice, encoder, camera and recorder errors post a device-error notice, and unlisted
        // codes count as disconnects.
        finishLianMai();
        switch (what) {
            case KSYStreamer.KSY_STREAMER_ERROR_DNS_PARSE_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                onPushDisConnected();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_CONNECT_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
                onPushDisConnected();
                break;
            case KSYStreamer.KSY_STREAMER_ERROR_PUBLISH_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                onPushDisConnected();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_CONNECT_BREAKED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                onPushDisConnected();
                break;
            case KSYStreamer.KSY_STREAMER_ERROR_AV_ASYNC:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                onPushDisConnected();
                break;

            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_EVICTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_SERVER_DIED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;

            default:
                Log.d(RTMP_TAG, "what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
                onPushDisConnected();
                break;
        }
    }

    /**
     * Logs only. Bandwidth events report msg1 divided by 1000 as kbps.
     */
    @Override
    public void onInfo(int what, int msg1, int msg2) {
        switch (what) {
            case KSYStreamer.KSY_STREAMER_OPEN_STREAM_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                break;
            case KSYStreamer.KSY_STREAMER_OPEN_FILE_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                break;
            case KSYStreamer.KSY_STREAMER_FRAME_SEND_SLOW:
                Log.d(RTMP_TAG, "KSY_STREAMER_FRAME_SEND_SLOW " + msg1 + "ms");
                break;
            case KSYStreamer.KSY_STREAMER_EST_BW_RAISE:
                Log.d(RTMP_TAG, "BW raise to " + msg1 / 1000 + "kbps");
                break;
            case KSYStreamer.KSY_STREAMER_EST_BW_DROP:
                Log.d(RTMP_TAG, "BW drop to " + msg1 / 1000 + "kpbs");
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_INIT_DONE:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
                break;

            default:
                Log.d(RTMP_TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                break;

        }

    }

    private void onPushDisConnected() {
        // Routed through dialogData so onShowDialog shows the toast on the main thread, whatever
        // thread the streamer calls back on.
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }


    /*************************** streamer listener end ************/


    private void connectRoom() {
        // Runs on the first onResume and again from the reconnect action of the socket error
        // dialog.
        setRoomAddress(NetConfig.ROOM_SERVER);
        connectToService(mRoomNumber, App.getApp().getUserInfo().nickname, App.getApp().getUserInfo().token, App.getApp().getUserInfo().usernumber, App.getApp().getUserInfo().userid);
    }


    /**
     * 更新余额
     */
    private void checkRefreshInfo(String fromuserid, String frombalance, String touserid, String tobalance, String topoint) {
        //更新余额
        if (fromuserid.equals(App.getApp().getUserInfo().userid)) {
            // A matching sender takes precedence over a matching receiver. Both ids must be
            // non-null, and callers pass "" when there is no receiver so neither match applies.
            App.getApp().getUserInfo().balance = frombalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.callGameRefreshBalance();
        } else if (touserid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = tobalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.callGameRefreshBalance();
        }

        //更新热度
        if (touserid.equals(mRoomInfo.userid)) {
            // The room's heat total changes only when the receiver is this anchor and a point
            // value is present; the EventBus post refreshes tv_totalpoint.
            if (!TextUtils.isEmpty(topoint)) {
                mRoomInfo.totalpoint = topoint;
                EventBus.getDefault().post(roomPointChangeData);
            }
        }
    }

    @Override
    protected void onSomeOneConnected(WelcomInfo welcomInfo) {
        super.onSomeOneConnected(welcomInfo);
        // When the anchor joins, the room is marked live again after a 2 s delay through
        // MSG_ROOM_RESUMED.
        if (mRoomInfo.userid.equals(welcomInfo.getUserinfo().getUserid())) {
            //主播进入房间
            mHandler.sendEmptyMessageDelayed(MSG_ROOM_RESUMED, 2000);
        }
        if (App.getApp().getUserInfo().userid.equals(welcomInfo.getUserinfo().getUserid())) {
            onSelfConnected();
        }


        WelcomInfo.Car car = welcomInfo.getCar();
        // A joining user's car plays its lux animation only when the car has a gift name.
        if (car != null) {
            String carname = car.getGiftname();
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
        // When the anchor leaves, an end=true status is posted.
        if (mRoomInfo.userid.equals(byeInfo.getUserid())) {
            //主播离开房间
            roomStatusData.end = true;
            EventBus.getDefault().post(roomStatusData);
        }
        if (App.getApp().getUserInfo().userid.equals(byeInfo.getUserid())) {
            onSelfDisConnected();
        }

        roomUserListRL.removeUser(byeInfo.getUserid());
        roomMsgRL.byeUser(byeInfo);
    }

    /**
     * Built once. Each show passes the latest viewer count, and its home action closes the room.
     */
    private void showFinishedFragment() {
        if (mFinishedFragment == null) {
            mFinishedFragment = new FinishedFragment();
            mFinishedFragment.setListener(new FinishedFragment.Listener() {
                @Override
                public void onHome() {
                    finish();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("count", mViewerCount);
        mFinishedFragment.setArguments(bundle);
        mFragmentManager.showFragment(mFinishedFragment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomStatusChange(RoomStatusData event) {
        if (event.end) {
        }
    }

    /**
     * Both counts are kept so the guest list fragment always receives the current pair.
     */
    @Override
    protected void onViewerCountChanged(String count) {
        super.onViewerCountChanged(count);
        anchorInfoRL.notifyViewerCount(count);
        mViewerCount = count;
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
        //更新余额
        checkRefreshInfo(giftinfo.getFromid(), giftinfo.getFromyue(), giftinfo.getToid(), giftinfo.getToyue(), giftinfo.getTopoint());
        // The balance is updated before the display decision. Only valid gifts appear in the
        // showing list, and a lux animation plays only when the flash name contains "swf".
        if (giftinfo.isValiedGift()) {
            showingGiftRL.onGetGift(giftinfo);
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
        // Heat points apply to this anchor only when the message belongs to this room. Otherwise
        // toid stays "" and only balances may change.
        if (mRoomNumber.equals(sfmInfo.getRoomnumber())) {
            toid = mRoomInfo.userid;
        }
        //更新余额
        checkRefreshInfo(sfmInfo.getFromid(), sfmInfo.getFromyue(), toid, sfmInfo.getToyue(), sfmInfo.getTopoint());
        operateSFMInfo(sfmInfo);
        roomMsgRL.flyMsg(sfmInfo);
    }

    /**
     * Formats the fly item off the main thread, because building it may look up an avatar. Type 0
     * marks SFM messages, 1 SAN and 2 HBF.
     */
    private void operateSFMInfo(final SFMInfo sfmInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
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
        //更新余额
        checkRefreshInfo(sanInfo.getFromid(), sanInfo.getFromyue(), toid, sanInfo.getToyue(), sanInfo.getTopoint());
        operateSANInfo(sanInfo);

        roomMsgRL.flyMsg(sanInfo);
    }


    private void operateSANInfo(final SANInfo sanInfo) {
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
    protected void onGetServiceRedPack(final HBFInfo hbfInfo) {
        super.onGetServiceRedPack(hbfInfo);
        //更新余额
        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");
        operateHBFInfo(hbfInfo);
        if (mRoomNumber.equals(hbfInfo.getRoomnumber())) {
            serviceredpackFL.addPack(hbfInfo);
            roomMsgRL.onHBFInfo(hbfInfo);

        }

    }

    private void operateHBFInfo(final HBFInfo hbfInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Setting skiproomnumber makes a tap on the fly message open the room where the
                // pack was sent.
                hbfInfo.getExtra().setSkiproomnumber(hbfInfo.getRoomnumber());
                formatFlyItem(hbfInfo.getExtra(), 2, hbfInfo.getWord(), hbfInfo.getFromid());
            }
        });
    }

    @Override
    protected void onGetRedPack(HBFInfo hbfInfo) {
        super.onGetRedPack(hbfInfo);
        //更新余额
        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");
        redpackFL.addPack(hbfInfo);
        roomMsgRL.onHBFInfo(hbfInfo);
    }

    @Override
    protected void onTakeRedPackResult(HBQInfo hbqInfo) {
        super.onTakeRedPackResult(hbqInfo);
        //更新余额
        if (hbqInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            // The new balance is the current balance plus the amount taken, and values that fail
            // to parse count as 0: "1000" plus "25" gives "1025".
            long yue = 0;
            try {
                yue = Long.parseLong(App.getApp().getUserInfo().balance);
            } catch (Exception e) {
            }
            long getlong = 0;
            try {
                getlong = Long.parseLong(hbqInfo.getGet());
            } catch (Exception e) {
            }

            checkRefreshInfo(hbqInfo.getUserid(), String.valueOf(yue + getlong), "", "", "");
        }
        // The result is posted for every claim, including other users' claims, and is shown by
        // onRedPackResult.
        RedPackResultData data = new RedPackResultData();
        data.hbqInfo = hbqInfo;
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
        EventBus.getDefault().post(dianZanData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowHeart(DianZanData event) {
        heartPL.addHeart();
    }

    @Override
    protected void onVideoPause() {
        super.onVideoPause();
    }

    @Override
    protected void onVideoRestart() {
        super.onVideoRestart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoStatusChange(VideoStatusData event) {
    }

    @Override
    protected void onAddAdmin(AddAdmin admin) {
        super.onAddAdmin(admin);
        // contains keeps the list free of duplicates. Local admin state in the message list
        // changes only when the current user is affected.
        if (!mAdminList.contains(admin.getUserid())) {
            mAdminList.add(admin.getUserid());
        }
        if (admin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.addAdmin();
        }
    }

    @Override
    protected void onDelAdmin(DelAdmin admin) {
        // remove(Object) is chosen because the userid is a String, so the entry is removed by
        // value.
        if (mAdminList.contains(admin.getUserid())) {
            mAdminList.remove(admin.getUserid());
        }
        if (admin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.delAdmin();
        }
    }

    @Override
    protected void onGetWanRefuse(WanRefuseInfo wanifo) {
        super.onGetWanRefuse(wanifo);
        wanRefuseData.info = wanifo;
        EventBus.getDefault().post(wanRefuseData);
    }

    private WanRefusedDialog mWanRefusedDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWanRefuseTip(WanRefuseData event) {
        // One refusal dialog is reused, and setInfo shows the latest refusal.
        if (mWanRefusedDialog == null) {
            mWanRefusedDialog = new WanRefusedDialog(this);
        }
        mWanRefusedDialog.setInfo(event.info);
        mWanRefusedDialog.show();

    }

    /**
     * 连麦被点
     */
    @Override
    protected void onLianMaiRequest(LianMaiRequestInfo info) {
        super.onLianMaiRequest(info);
    }

    /**
     * 连麦同意
     */
    @Override
    protected void onAgreeLianMaiSuccess() {
        super.onAgreeLianMaiSuccess();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLianmaiRequest(LianMaiConfrimData event) {
    }

    @Override
    protected void onSomeOneShangMai(ShangMaiInfo info) {
        super.onSomeOneShangMai(info);
    }

    @Override
    protected void onSomeOneXiaMai(XiaMaiInfo info) {
        super.onSomeOneXiaMai(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerShangMai(ShangMaiData event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerXiaMai(XiaMaiData event) {
    }

    @Override
    protected void onGetPKStart(PKStartInfo info) {
        super.onGetPKStart(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKShangMai(PKStartData event) {
        changePKStatus();
    }

    @Override
    protected void onGetPKEnd(PKEndInfo info) {
        super.onGetPKEnd(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKEnd(PKEndData event) {
    }

    @Override
    protected void onGetPKValue(PKValueInfo info) {
        super.onGetPKValue(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKValueChange(PKValueData event) {
    }

    @Override
    protected void onCutOff(UAAInfo info) {
        super.onCutOff(info);
        // Applies only when the current user is the one cut off: playback stops, co-streaming
        // ends, the socket disconnects, and the tip opens on the main thread.
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            stopVideo();
            finishLianMai();
            disconnectFromService();
            dialogData.postCutOff();
        }
    }

    @Override
    protected void onForceClose() {
        // The same teardown as a cut-off, but unconditional, followed by the force-close tip.
        super.onForceClose();
        stopVideo();
        finishLianMai();
        disconnectFromService();
        dialogData.postForceColse();
    }

    @Override
    protected void onKickOut(KickOutInfo kickOutInfo) {
        super.onKickOut(kickOutInfo);
        kickOutData.info = kickOutInfo;
        stopVideo();
        // The co-stream is ended only if one is active, then the socket is dropped and the tip is
        // posted.
        if (isLianMai) {
            finishLianMai();
        }
        disconnectFromService();
        EventBus.getDefault().post(kickOutData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowKickOutTip(KickOutData event) {
        // The kick info is set only when the tip is first built. A later kick shows the same tip
        // again.
        if (mKickOutTip == null) {
            mKickOutTip = new KickOutTip(WebGameRoomActivity.this);
            mKickOutTip.setKickOutInfo(event.info);
            mKickOutTip.setListener(new KickOutTip.Listener() {
                @Override
                public void onExit() {
                    finish();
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedDaShang(DaShangData event) {
        // Confirming sends one gift with attach 1 to the anchor, using the gift id from the win
        // info.
        if (mDaShangTip == null) {
            mDaShangTip = new DaShangTip(WebGameRoomActivity.this);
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

    private void formatFlyItem(CostumFlyMsgExtra extra, int type, String msg, String fromid) {
        FlyMsgItem item = new FlyMsgItem();
        item.msg = msg;
        item.type = type;
        try {
            // A fromid of zero or less, or one that is not a number, gets no avatar. Otherwise the
            // avatar comes from getUserAvatar.
            if (Long.valueOf(fromid) <= 0) {
                item.avatar = null;
            } else {
                item.avatar = getUserAvatar(fromid);
            }
        } catch (Exception e) {
            item.avatar = null;
        }
        roomFlyMsgFL.onGetFlyMsg(extra, item);
    }

    /**
     * The anchor's URL uses the room's avatar update time. Other users get a URL keyed on the time
     * of first lookup, cached so it stays the same for the activity's lifetime.
     */
    private synchronized String getUserAvatar(String userid) {
        String avatar = "";
        if (mRoomInfo.userid.equals(userid)) {
            avatar = NetConfig.getAvatar(userid, mRoomInfo.update_avatar_time);
        } else {
            if (mAvatars == null) {
                mAvatars = new HashMap<>();
            }
            avatar = mAvatars.get(userid);
            if (TextUtils.isEmpty(avatar)) {
                avatar = NetConfig.getAvatar(userid, String.valueOf(DateUtil.getCurrentMS()));
            }
            mAvatars.put(userid, avatar);
        }
        return avatar;
    }

    private KickOutTip mKickOutTip;
    private CutOffTip mCutOffTip;
    private ForceCloseTip mForceCloseTip;
    private SocketErrorConfirm mSocketErrorConfirm;
    private DaShangTip mDaShangTip;

    @Override
    protected void onRoomConnectClosed() {
        super.onRoomConnectClosed();
        dialogData.postRoomDisconnect();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData event) {
        // Maps each DialogData tag to a toast or dialog on the main thread. Unknown tags are
        // ignored.
        if (event.tag == DialogData.PUSH_DISCONNECT) {
            showToastShort(getResources().getString(R.string.RTMP_txt_2));
        } else if (event.tag == DialogData.ROOM_DISCONNECT) {
            showSocketError();
        } else if (event.tag == DialogData.DEVICE_ERROR) {
            showToastShort(getResources().getString(R.string.ROOM_tip_2));
        } else if (event.tag == DialogData.CUT_OFF) {
            showCutOffTip();
        } else if (event.tag == DialogData.FORCE_CLOSE) {
            showForceClose();
        }

    }

    /**
     * Built once. Reconnect calls connectRoom again and exit finishes the room.
     */
    private void showSocketError() {
        if (mSocketErrorConfirm == null) {
            mSocketErrorConfirm = new SocketErrorConfirm(this);
            mSocketErrorConfirm.setListener(new SocketErrorConfirm.Listener() {
                @Override
                public void onReConnect() {
                    connectRoom();
                }

                @Override
                public void onExit() {
                    finish();
                }
            });
        }
        mSocketErrorConfirm.show();
    }

    private void showForceClose() {
        if (mForceCloseTip == null) {
            mForceCloseTip = new ForceCloseTip(this);
            mForceCloseTip.setListener(new ForceCloseTip.Listener() {
                @Override
                public void onExit() {
                    finish();
                }
            });
        }
        mForceCloseTip.show();
    }

    private void showCutOffTip() {
        if (mCutOffTip == null) {
            mCutOffTip = new CutOffTip(this);
            mCutOffTip.setListener(new CutOffTip.Listener() {
                @Override
                public void onExit() {
                    finish();
                }
            });
        }
        mCutOffTip.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomPointChange(RoomPointChangeData event) {
        tv_totalpoint.setText(mRoomInfo.totalpoint);
    }

    /**
     * Only the three message codes are handled. MSG_END_PK hides the PK view and removes the
     * co-player.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_END_PK:
                pkvv.hide();
                stopLianmaiVideo();
                break;
            case MSG_START_RTC:
                startRTCDelay();
                break;
            case MSG_ROOM_RESUMED:
                roomStatusData.end = false;
                EventBus.getDefault().post(roomStatusData);
                break;
        }
    }

    private Handler mHandler = new MyHandler(this);

    /**
     * Holds the activity weakly, so a delayed message that arrives after collection is dropped.
     */
    private class MyHandler extends Handler {
        private WeakReference<WebGameRoomActivity> activity;

        public MyHandler(WebGameRoomActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebGameRoomActivity activity = this.activity.get();

            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(final RedPackResultData event) {
        // Slides the notification down into notifyFL, animating for 150 ms and staying visible for
        // 1000 ms.
        Configuration configuration = new Configuration.Builder()
                .setAnimDuration(150)
                .setDispalyDuration(1000)
                .build();

        View notifyview = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo hbqInfo = event.hbqInfo;
        TextView tv_who = (TextView) notifyview.findViewById(R.id.tv_who);
        tv_who.setText(hbqInfo.getUsername());
        TextView tv_num = (TextView) notifyview.findViewById(R.id.tv_num);
        tv_num.setText(hbqInfo.getGet());
        TextView tv_unit = (TextView) notifyview.findViewById(R.id.tv_unit);
        tv_unit.setText(App.getApp().getAppConfig().balance_name);

        NotificationView view = NotificationView.build(this, Effects.slideOnTop, R.id.notifyFL, notifyview, configuration);
        view.show();
    }

    /**
     * Counts unread messages on the executor by calling the subscriber directly with a null event.
     */
    private void countUnread() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                onNewXmppMessage(null);
            }
        });
    }

    /**
     * Sums unreadcount over every stored conversation, giving 0 when there are none, and posts the
     * total so showUnreadCount can update the badge on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        int count = 0;
        ArrayList<Conversation> list = (ArrayList<Conversation>) App.getApp().getUserDB().getConversationDao().findAll();
        if (list == null || list.size() == 0) {
        } else {
            for (Conversation c : list) {
                count += c.unreadcount;
            }
        }
        EventBus.getDefault().post(new UnreadCount(count));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUnreadCount(UnreadCount event) {
        // Any positive count turns the badge on, and zero turns it off.
        if (event.count > 0) {
            roombottomiconView.changeUnread(true);
        } else {
            roombottomiconView.changeUnread(false);
        }
    }


    /**
     * Built once. The chosen method reads payRMB and payGiftId, which onBuyGift set.
     */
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

    private void wxPay() {
        // The WX API object is created and registered only on the first payment.
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        // Gift purchases add "gift_" plus the gift id and the anchor as agent.
        if (payTag == PAY_GIFT) {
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
                    // A "200" reply is turned into a PayReq for the WX app. Other codes show the
                    // server message with a fallback text, and parse errors show a JSON error
                    // toast.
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
        // Builds the H5 pay query by hand in insertion order, for example
        // extra=1001_50&from=android&type=weixin&amount=50&..., and opens it in WebActivity.
        params.add("extra", String.format("%s_%s", App.getApp().getUserInfo().usernumber, payRMB));
        params.add("from", "android");
        params.add("type", "weixin");
        params.add("amount", payRMB);
        params.add("paytype", "gift_" + payGiftId);
        params.add("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra += kv.getKey() + "=" + kv.getValue();
            } else {
                extra += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }


        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }


    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        if (payTag == PAY_GIFT) {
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
                    // A "200" reply passes the order fields to AliPayActivity. Failures are
                    // reported the same way as in wxPay.
                    if (response.getApi_code().equals("200")) {
                        Intent i = new Intent(WebGameRoomActivity.this, AliPayActivity.class);
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", response.orderid);
                        i.putExtra("body", response.info_order);
                        i.putExtra("notifyurl", response.notify_url);
                        i.putExtra("partner", response.partner);
                        i.putExtra("private", response.private_key);
                        i.putExtra("seller", response.seller_email);
                        startActivity(i);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }


            }
        });
    }


    private void aliH5Pay() {
        // Same as wxH5Pay except that type is alipay.
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", String.format("%s_%s", App.getApp().getUserInfo().usernumber, payRMB));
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
                extra += kv.getKey() + "=" + kv.getValue();
            } else {
                extra += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }


        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }


}
