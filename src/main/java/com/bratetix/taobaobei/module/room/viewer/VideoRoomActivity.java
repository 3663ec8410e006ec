/*
 * Plays one video, taken from the videopath extra, in a KSYTextureView with a seek bar, and lays
 * the room's layers over it: gifts, chat, user list, red packets, fly messages, games and overlay
 * fragments. Room socket events reach overridden on* callbacks from the base class. Dialogs,
 * counters and progress are passed through EventBus to @Subscribe methods on the main thread.
 * Touches on touchView lock one direction and slide the overlay sideways or collapse and expand
 * the bottom panel, with the hasTrans* flags holding where each layer rests. The first onResume
 * fills the room views and connects, and onDestroy stops the timers before it releases the player.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.SeekBar;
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
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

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
 * The streamer info and error callbacks belong to the camera publisher set up in initPush. The
 * touch callback is attached only to touchView, which turns raw touches into the overlay slide
 * gestures and the tap-to-like action.
 */
public class VideoRoomActivity extends ViewerActivity implements KSYStreamer.OnInfoListener, KSYStreamer.OnErrorListener, View.OnTouchListener {

    /**
     * The only payTag value assigned in this class; it makes wxPay and aliPay add the
     * gift-specific paytype and agentid parameters.
     */
    private static final int PAY_GIFT = 0;
    /**
     * Handler "what" that startRTC schedules one second later; handleMessage turns it into
     * startRTCDelay once the GL preview view exists.
     */
    private static final int MSG_START_RTC = 1;
    private static final int PULLACTIVITY_1 = 2;
    /**
     * Sent two seconds after the room owner's welcome arrives; handleMessage then posts
     * roomStatusData with end cleared.
     */
    private static final int MSG_ROOM_RESUMED = 3;
    /**
     * Shares the value 0 with PAY_GIFT, but the two never meet: PAY_GIFT is compared with payTag,
     * while this is compared only with Message.what.
     */
    private static final int MSG_END_PK = 0;
    private static final String RTMP_TAG = "RTMP_TAG";
    /**
     * Message that hides progressLL; showControl re-arms it so the progress bar disappears three
     * seconds after the last touch.
     */
    private static final int VIDEOACTIVITY_0 = 4;

    private RoomInfo mRoomInfo;
    /**
     * Room number from the intent; it is used for the socket connection, every room request and
     * the comparison that decides whether an incoming message belongs to this room.
     */
    private String mRoomNumber;
    /**
     * Becomes the pull address in startVideo; when it is empty, no playback starts and the cover
     * image stays up.
     */
    private String mVideoPath;

    private KSYTextureView vv_live;
    private String mPullAddress;
    private ImageView iv_bg_video;
    private ImageView iv_bg_surface;
    private KSYTextureView vv_lianmai;
    private GLSurfaceView mGLView;
    private FrameLayout glviewFL;
    private ImageView iv_cover;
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
    private RedPackFramLayout redpackFL;
    private ServiceRedPackFramLayout serviceredpackFL;
    private RoomMsgRL roomMsgRL;
    private FrameLayout extraFL;
    private ImageView iv_shouhu;
    private KSYAgoraStreamer mPublisher;
    /**
     * Read only to set the video status shown in the more-functions dialog.
     */
    private boolean mVideoOn = true;//是否启用视频
    /**
     * Set once per gesture by lockXY(), after which the four move* flags stay fixed until
     * clearTouch(). At most one of them is true at a time.
     */
    private boolean lockXY = false;
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;

    /**
     * True while the room overlay sits a full touchView width to the right, after a committed
     * right swipe.
     */
    private boolean hasTransViewRight = false;
    /**
     * True while a full-screen game has been slid off to the right, uncovering the room overlay.
     * It is only meaningful in full-game mode.
     */
    private boolean hasTransGameRight = false;
    /**
     * True when the bottom panel (the gift list or bottom game) is collapsed below the screen and
     * the icons rest at 0. False when the panel is open and the icons are lifted by its height.
     */
    private boolean hasTransViewDown = false;
    /**
     * Duration in milliseconds of every snap animation that finishes a slide.
     */
    private long viewAniTime = 150;
    /**
     * Commit distances for swipes. Both are replaced in onInitViews by screen width / 8 and height
     * / 14, e.g. 1080 / 8 = 135 px and 1920 / 14 = 137 px with integer division.
     */
    private float OFF_MOVE_X = 150;
    private float OFF_MOVE_Y = 150;
    /**
     * Samples of the current gesture in arrival order, created on first use and emptied at the end
     * of each gesture. Direction, distance and speed all come from its first and last entries.
     */
    private ArrayList<Touch> mTouches;
    private PKValueView pkvv;
    /**
     * Set to 1 after a source is prepared and decreased by stopVideo. startVideo resets the player
     * only when the count is above zero, so a first start skips the reset.
     */
    private int playcount = 0;
    private FloatAdvFL floadAdvFL;
    private TextView tv_progress;
    private SeekBar sb_progress;
    private LinearLayout progressLL;
    /**
     * Selects the layout in changeVideoSize: full screen, or the smaller window at lianmaiWindowY.
     */
    private boolean fullVideo = true;
    private TextView tv_lianmai_close;
    private boolean isLianMaiVideo = false;
    private ImageView iv_video_above;
    private TextView tv_video_above;
    private boolean mMirrorPush = false; // 镜像推流
    /**
     * Target width in pixels for pushing; the height is derived from the screen's aspect ratio in
     * initPush and stopRTC.
     */
    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    private boolean mIsBeautyOn = true;//是否启用美颜
    private boolean lighton = false;
    private boolean isLianMai = false;
    private HashMap<String, String> mAvatars;

    /**
     * The window geometry is computed once by mesureLianmaiPosition, while the width or height is
     * still zero. The rate 1.3333334 makes the window 4:3.
     */
    private int lianmaiWindowY;
    private int lianmaiWindowWidth;
    private int lianmaiWindowHeight;
    private double lianmaiWindowRate = 1.3333334f;

    /**
     * Makes the first onResume run initRoomViews and connectRoom exactly once; later resumes skip
     * both.
     */
    private boolean firstResume = true;
    /**
     * Event objects reused for every post. Their fields are overwritten just before each EventBus
     * post, so a subscriber sees whatever value was set last.
     */
    private RoomStatusData roomStatusData = new RoomStatusData();
    private String mGuiBinCount;
    private String mViewerCount;
    private float nowGrind;
    private float nowRed;
    private float nowWhite;
    private ImgFilterBase mImgFilter;
    private DianZanData dianZanData = new DianZanData();
    private boolean mVideoPause = false;
    private WanRefuseData wanRefuseData = new WanRefuseData();
    private LianMaiConfrimData lianMaiConfrimData = new LianMaiConfrimData();
    private ShangMaiData shangMaiData = new ShangMaiData();
    private XiaMaiData xiaMaiData = new XiaMaiData();
    private boolean pkStart;
    private PKStartInfo mPKInfo;
    private long mPkStartTime;
    private PKStartData pkStartData = new PKStartData();
    private PKEndData pkEndData = new PKEndData();
    private SocketErrorConfirm mSocketErrorConfirm;
    private KickOutTip mKickOutTip;
    private DaShangTip mDaShangTip;
    private CutOffTip mCutOffTip;
    private ForceCloseTip mForceCloseTip;
    private LianMaiRequestDialog mLianMaiRequestDialog;

    private PKValueData pkValueData = new PKValueData();
    private KickOutData kickOutData = new KickOutData();
    private DaShangData daShangData = new DaShangData();
    private DialogData dialogData = new DialogData();
    private IWXAPI WXApi;
    private PayTypeDialog payTypeDialog;
    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();
    /**
     * Decides which extra parameters the payment requests carry. onBuyGift sets it together with
     * payGiftId and payRMB.
     */
    private int payTag = PAY_GIFT;
    private String payGiftId;
    private String payRMB;
    /**
     * User ids of the room's admins. It is replaced with an empty list at the start of
     * getAdminList and then kept in step by onAddAdmin and onDelAdmin. The user card and
     * management fragments receive it as the "admins" argument.
     */
    private ArrayList<String> mAdminList;
    private ProgressData progressData = new ProgressData();
    /**
     * Runs PlayTimeTask. onDestroy shuts it down inside the same lock that guards vv_live.release.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    private ViewFunctionDialog mViewFunctionDialog;
    private GameListDialog mGameListDialog;
    private BeautyOptionDialog mBeautyOpDialog;
    private PKToZhuBoDialog mPKToDialog;
    private ChatFragment mChatFragment;
    private PrivateMsgFragment mPrivateMsgFragment;
    private UserCardFragment mUserCardFragment;
    private ContributionFragment mContributionFragment;
    private ShouHuListFragment mShouHuListFragment;
    private GuanLiFragment mGuanLiFragment;
    private AdminListFragment mAdminListFragment;
    private BlackListFragment mBlackListFragment;
    private GuiBinListFragment mGuiBinListFragment;
    private WanListFragment mWanListFragment;
    private WanApplyConfrim mWanApplyConfirm;
    private WanRefusedDialog mWanRefusedDialog;
    private FinishedFragment mFinishedFragment;
    /**
     * Created on the main thread during construction, so handleMessage always runs on the main
     * thread. onDestroy drops all pending messages first.
     */
    private android.os.Handler mHandler = new MyHandler(this);
    /**
     * Background bitmaps decoded from lianmai_bg, for the small video window, the RTC surface and
     * the area above the video. Each is recycled and nulled when its view no longer needs it and
     * again in onDestroy.
     */
    private Bitmap mBGBMVideo;
    private Bitmap mBGBMSurface;
    private Bitmap mBGBMAbove;
    private FaHongBaoFragment mFaHongBaoFragment;
    private FragmentManager mFragmentManager;
    /**
     * Cached pool created lazily by whichever caller needs it first. It runs fly-message
     * formatting and the unread-count database query off the main thread.
     */
    private ExecutorService mExecutorService;

    /**
     * Reuses the caller's intent when there is one, so its extras (roominfo, roomnumber,
     * videopath) reach onGetIntent unchanged; otherwise it starts with a bare intent.
     */
    public static void startFrom(Context context, Intent data) {
        if (data == null) {
            data = new Intent(context, VideoRoomActivity.class);
        } else {
            data.setClass(context, VideoRoomActivity.class);
        }
        context.startActivity(data);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_videoroom);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
        mVideoPath = intent.getStringExtra("videopath");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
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
        mRoomInfo.game_url = "";
        mRoomInfo.bottom_url = "";
        ImageUtil.showUrl(this, iv_cover, NetConfig.getImageUrl(mRoomInfo.upload_cover));
        startVideo();

        // Every overlay fragment below is shown and removed through this manager inside extraFL.
        mFragmentManager = new FragmentManager(this, R.id.extraFL);

        getAdminList();

        floadAdvFL.showAdv(mRoomInfo.img_list);
        // Begins the 250 ms progress sampling; showControl then makes the progress bar visible for
        // its first three seconds.
        startVideoTimeTask();
        showControl();
    }

    /**
     * Runs once, on the first onResume. The follow button is hidden when the logged-in user owns
     * the room. The fly-message area's bottom edge is tied to the top of the message list so the
     * two never overlap. The unread badge is counted on start.
     */
    private void initRoomViews() {
        roomgiftRL.initGiftList();
        roomwebRL.setRoomView(roomviewRL);
        if (mRoomInfo.userid.equals(App.getApp().getUserInfo().userid)) {
            //自己
            anchorInfoRL.needShowFollow(false);
        } else {
            anchorInfoRL.needShowFollow(true);
        }
        roomwebRL.setRoomInfo(mRoomInfo);
        anchorInfoRL.setUserInfo(mRoomInfo);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        tv_totalpoint.setText(mRoomInfo.totalpoint);
        tv_roomnumber.setText(mRoomNumber);
        roomUserListRL.setRoomNumber(mRoomNumber);
        roomUserListRL.firstGetUserList();
        roomMsgRL.setRoomUerId(mRoomInfo.userid);
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());

        countUnread();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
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
        redpackFL = (RedPackFramLayout) findViewById(R.id.redpackFL);
        serviceredpackFL = (ServiceRedPackFramLayout) findViewById(R.id.serviceredpackFL);
        roomMsgRL = (RoomMsgRL) findViewById(R.id.roomMsgRL);
        extraFL = (FrameLayout) findViewById(R.id.extraFL);
        iv_shouhu = (ImageView) findViewById(R.id.iv_shouhu);
        pkvv = (PKValueView) findViewById(R.id.pkvv);
        floadAdvFL = (FloatAdvFL) findViewById(R.id.floadAdvFL);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        sb_progress = (SeekBar) findViewById(R.id.sb_progress);
        progressLL = (LinearLayout) findViewById(R.id.progressLL);
    }


    private RelativeLayout parentRL;

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        roomFlyMsgFL.setLeftAndRight(-DisplayUtil.getDisplayMetrics(this).widthPixels, -DisplayUtil.getDisplayMetrics(this).widthPixels);

        OFF_MOVE_X = DisplayUtil.getDisplayMetrics(this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtil.getDisplayMetrics(this).heightPixels / 14;

        showingGiftRL.setGiftHeight((int) (DisplayUtil.getDisplayMetrics(this).heightPixels / 2.5));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        iv_shouhu.setOnClickListener(this);
        touchView.setOnTouchListener(this);
        sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags made by the user seek, and playback restarts if it was paused. The
            // progress ticker also calls setProgress, but with fromUser false, so its updates
            // never feed back into seekTo.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    vv_live.seekTo(progress);
                    if (!vv_live.isPlaying()) {
                        vv_live.start();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        vv_live.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            // Once the source is ready, the cover is cleared, playback starts and the seek bar is
            // enabled. Its maximum is the duration in milliseconds, the same unit PlayTimeTask
            // posts as current.
            @Override
            public void onPrepared(IMediaPlayer mp) {
                iv_cover.setImageBitmap(null);
                iv_cover.setVisibility(View.INVISIBLE);
                vv_live.setVideoScalingMode(1);
                vv_live.start();
                sb_progress.setEnabled(true);
                sb_progress.setMax((int) mp.getDuration());
                sb_progress.setProgress((int) mp.getCurrentPosition());
                dismissProgress();
            }
        });
        // A tapped message opens that user's card. Changes in list height move the fly-message
        // floor so flying text stays above the list.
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
        // The room-local and the service red-pack layers both claim a packet through the inherited
        // takePacket, scoped to this room number.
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
        // onBuyGift only records the gift id and price and opens the payment chooser; wxPay and
        // aliPay read those fields when the user picks a provider. Sending a gift always targets
        // the room owner and this show.
        roomgiftRL.setListener(new RoomGiftRL.Listener() {
            @Override
            public void onHongBaoClick() {
                showHongBaoView();
                iconArrowClick();
            }

            @Override
            public void onBuyGift(String giftid, long price) {
                payRMB = String.valueOf(price);
                payGiftId = giftid;
                payTag = PAY_GIFT;
                showPayDialog();
            }

            @Override
            public void onSendGift(String giftid, int count, int attach) {
                sendGift(giftid, count, attach, mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
            }
        });
        // Lets the web/game layer drive the same slide methods as touchView. The onChecked*
        // callbacks reset the panel layout and flags when the game mode changes.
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

            // Bottom-game mode opens with the game panel up, so the icons and messages are lifted
            // by the game height and hasTransViewDown is cleared.
            @Override
            public void onCheckedBottom() {
                //1.显示底部icon，显示礼物列表
                roombottomiconView.showGift();
                //2.底部icon跟着Y变化
                roombottomiconView.animateIconsY(-roomwebRL.getGameHeight(), viewAniTime);
                roomMsgRL.animateRVY(-roomwebRL.getGameHeight(), viewAniTime);
                showRoomView();
                hasTransViewDown = false;
            }

            // A full-screen game hides the room overlay and resets hasTransGameRight, so the next
            // right swipe moves the game rather than the overlay.
            @Override
            public void onCheckedFull() {
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(0, viewAniTime);
                roomMsgRL.animateRVY(0, viewAniTime);
                hideRoomView();
                hasTransViewDown = true;
                hasTransGameRight = false;
            }

            // Without a game, the panel counts as collapsed and the room overlay is shown.
            @Override
            public void onCheckedNoGame() {
                roombottomiconView.showGift();
                roombottomiconView.animateIconsY(0, viewAniTime);
                roomMsgRL.animateRVY(0, viewAniTime);
                showRoomView();
                hasTransViewDown = true;
            }

            @Override
            public void onMoveDown(float offy) {
                transViewDown(offy);
            }

            @Override
            public void onMoveUp(float offy) {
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
            public void onDoneRight(float offx, float time, ArrayList<Touch> touches) {
                doneTransViewRight(offx, time, touches);
            }
        });
        // Bottom icon actions. The edit action collapses the panel first so the keyboard opens
        // over a clear bottom, and share passes the room data to ShareActivity.
        roombottomiconView.setListener(new RoomBottomIconView.Listener() {
            @Override
            public void onClickEdit() {
                //显示编辑框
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
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
                intent.putExtra("nickname", mRoomInfo.nickname);
                intent.putExtra("showtitle", mRoomInfo.showtitle);
                intent.putExtra("roomnumber", mRoomNumber);
                intent.putExtra("sharepic",NetConfig.getImageUrl(mRoomInfo.upload_cover));
                ShareActivity.startFrom(VideoRoomActivity.this, intent);
            }

            @Override
            public void onClickMore() {
                showMoreDialog();
            }

            // Keeps the message list's bottom margin equal to the icon bar's height so messages
            // sit just above it.
            @Override
            public void onIconLayout(int height) {
                roomMsgRL.setMarginBottom(height);
            }
        });
        // The four send actions go to different inherited senders: public chat, fly message,
        // service message and skip message. The last three carry the owner and sender ids and
        // names, the show id and the room number.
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

            // Shifts the icons and messages up by exactly the keyboard height, and back to 0 when
            // it hides. These calls set an absolute translation, replacing any panel offset.
            @Override
            public void onKeyBoardShow(int height) {
                roombottomiconView.transIconsY(-height);
                roomMsgRL.transRVY(-height);
            }

            @Override
            public void onKeyBoardHide() {
                roombottomiconView.transIconsY(0);
                roomMsgRL.transRVY(0);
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
        // A fly message jumps to another room only when it names a room number that differs from
        // the current one. Messages without one, or naming this room, do nothing.
        roomFlyMsgFL.setListener(new RoomFlyMsgFL.Listener() {
            @Override
            public void onClick(FlyMsgItem item) {
                if (!TextUtils.isEmpty(item.skiproomnumber)) {
                    if (!mRoomNumber.equals(item.skiproomnumber)) {
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", item.skiproomnumber);
                        WatchLiveActivity.startFrom(VideoRoomActivity.this, intent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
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
            case R.id.tv_lianmai_close:
                finishLianMai();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mExecutorService != null) {
            // shutdown stops new tasks from being accepted, and shutdownNow then also interrupts
            // any formatting or unread-count task that is still running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService.shutdownNow();
        }
        stopRTC();
        releasePush();
        stopVideo();
        stopLianmaiVideo();
        synchronized (this) {
            vv_live.release();
        }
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
        pkvv.destory();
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


    private void showWanList() {
        // The list fragment is created once and reused until it closes itself. Choosing an item
        // opens the apply confirmation and then closes the list through the same onClose path.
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
                    showApplyWanConfirm(item);
                    onClose();
                }
            });
        }
        Bundle data = new Bundle();
        data.putString("roomnumber", mRoomNumber);
        mWanListFragment.setArguments(data);
        mFragmentManager.showFragment(mWanListFragment);
    }

    /**
     * The dialog is built once. The confirm callback uses the item the dialog hands back, so
     * setInfo before each show decides which item is applied for.
     */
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
     * Any open user card is removed and rebuilt, so every card starts from fresh arguments for the
     * tapped user. The card's actions close it before opening their follow-up screens, which keeps
     * only one overlay visible.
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
                    // Pre-fills the input with "@name " and a trailing space so the user can type
                    // the message straight after the mention.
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

                // Only the local follow flag and the follow button change here; no request is made
                // from this callback.
                @Override
                public void onUnFollowUser(String userid) {
                    mRoomInfo.isfav = "0";
                    anchorInfoRL.notifyFollowStatus("1".equals(mRoomInfo.isfav));
                }

                @Override
                public void onAddTag(String userid) {
                    onClose();
                    AddZhuBoTagActivity.startFrom(VideoRoomActivity.this, mRoomNumber);
                }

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
        Bundle data = new Bundle();
        data.putString("userid", userid);
        // isanchor is true only when the card belongs to the room owner, compared by user id.
        data.putBoolean("isanchor", userid.equals(mRoomInfo.userid));
        data.putString("roomnumber", mRoomNumber);
        data.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(data);
        mFragmentManager.showFragment(mUserCardFragment);
    }

    /**
     * Rebuilt on every call, like the user card. Closing with a user id returns to that user's
     * card, and closing with an empty id just dismisses.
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

                // The isAdmin argument is not consulted: toggleAdmin asks the server to flip the
                // user's admin state. The local list is updated later by onAddAdmin or onDelAdmin.
                @Override
                public void onSetAdmin(String userid, boolean isAdmin) {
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
        Bundle data = new Bundle();
        data.putString("userid", userid);
        data.putBoolean("isban", isban);
        data.putBoolean("isjinbo", isjinbo);
        data.putStringArrayList("admins", mAdminList);
        mGuanLiFragment.setArguments(data);
        mFragmentManager.showFragment(mGuanLiFragment);
    }

    /**
     * Reused until closed. Removing an admin goes through the same toggleAdmin call used by the
     * management screen.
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
        Bundle data = new Bundle();
        data.putString("roomnumber", mRoomNumber);
        mAdminListFragment.setArguments(data);
        mFragmentManager.showFragment(mAdminListFragment);
    }

    /**
     * Lifting a ban uses switchChat, the same call the management screen uses to toggle a user's
     * chat permission.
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
        Bundle data = new Bundle();
        data.putString("roomnumber", mRoomNumber);
        mBlackListFragment.setArguments(data);
        mFragmentManager.showFragment(mBlackListFragment);
    }

    /**
     * The popularity and GuiBin counts are the last values cached from the count callbacks; they
     * can still be null before the first count event. Later changes reach the open fragment
     * through setPopAndGuiBin.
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
        Bundle data = new Bundle();
        data.putString("pop_num", mViewerCount);
        data.putString("guibin_num", mGuiBinCount);
        data.putString("roomnumber", mRoomNumber);
        mGuiBinListFragment.setArguments(data);
        mFragmentManager.showFragment(mGuiBinListFragment);
    }

    /**
     * Each toggle flips the lux-gift setting, shows a toast for the new state and refreshes the
     * dialog's indicator. All three indicators are refreshed before every show, in case they
     * changed while the dialog was closed.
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
                    showGameListDialog();
                }

                @Override
                public void onClickVideo() {
                    showToastShort(getResources().getString(R.string.ROOM_tip_18));
                }
            });
        }
        mViewFunctionDialog.updateStatusVideo(mVideoOn);
        mViewFunctionDialog.updateStatusMusic(luxGiftView.isGiftMusicOn());
        mViewFunctionDialog.updateStatusAnimate(luxGiftView.isGiftLuxOn());
        mViewFunctionDialog.show();
    }

    /**
     * The game URL carries the user's token, id and number together with this room. A game whose
     * full flag is "1" becomes the full-screen game_url with its touch height; any other becomes
     * the bottom_url. roomwebRL then re-reads the room info.
     */
    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(this);
            mGameListDialog.setListener(new GameListListener() {
                @Override
                public void onSelected(GameItem game) {
                    String url = NetConfig.HOST + "v2/goto_game_page?gameid=" + game.gameid + "&token=" + App.getApp().getUserInfo().token + "&userid=" + App.getApp().getUserInfo().userid + "&usernumber=" + App.getApp().getUserInfo().usernumber + "&roomnumber=" + mRoomNumber + "&platform=android";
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

    /**
     * Slider values are stored so beauty strength survives toggleBeauty. Grind and whiten map
     * value / 100, e.g. 90 to 0.9. Ruddy maps value / 50 − 1, so 50 gives 0, 0 gives −1 and 100
     * gives 1. Each change applies only if the filter exists and supports that ratio.
     */
    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(this);
            // The current values are handed over only when the dialog is first built.
            mBeautyOpDialog.setInfo(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new BeautyOptionDialog.Listener() {
                @Override
                public void onGrindChange(float value) {
                    if (mImgFilter != null && mImgFilter.isGrindRatioSupported()) {
                        nowGrind = value;
                        mImgFilter.setGrindRatio(nowGrind / 100.0f);
                    }
                }

                @Override
                public void onRedChange(float value) {
                    if (mImgFilter != null && mImgFilter.isRuddyRatioSupported()) {
                        nowRed = value;
                        mImgFilter.setRuddyRatio(nowRed / 50.0f - 1.0f);
                    }
                }

                @Override
                public void onWhiteChange(float value) {
                    if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                        nowWhite = value;
                        mImgFilter.setWhitenRatio(nowWhite / 100.0f);
                    }
                }
            });
        }
        mBeautyOpDialog.show();
    }

    /**
     * A random PK needs only a time; a targeted PK also needs the other room's number. Both go
     * through applyZhuboPK, with the empty string standing for "no target" in the random case, and
     * the dialog closes only after a request was made.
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
     * Closing the private list re-counts the unread badge. Opening a chat removes the list, and
     * closing the chat shows the list again, so the user moves back and forth between the two.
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
                    showChatFragment(userid, username);
                    onClose();
                }
            });
        }
        mFragmentManager.showFragment(mPrivateMsgFragment);
    }

    /**
     * Rebuilt for every conversation so the arguments always name the chosen user.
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
        Bundle data = new Bundle();
        data.putString("userid", userid);
        data.putString("nickname", username);
        mChatFragment.setArguments(data);
        mFragmentManager.showFragment(mChatFragment);
    }

    /**
     * Always shows the room owner's contribution list, rebuilt on every open.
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
        Bundle data = new Bundle();
        data.putString("userid", mRoomInfo.userid);
        mContributionFragment.setArguments(data);
        mFragmentManager.showFragment(mContributionFragment);
    }

    /**
     * isanchor is false here because this screen is the viewer's side of the room.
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
        Bundle data = new Bundle();
        data.putString("nickname", mRoomInfo.nickname);
        data.putString("roomnumber", mRoomNumber);
        data.putString("userid", mRoomInfo.userid);
        data.putBoolean("isanchor", false);
        mShouHuListFragment.setArguments(data);
        mFragmentManager.showFragment(mShouHuListFragment);
    }

    /**
     * Follows the room owner through the inherited focusRoomer, then marks the room as followed
     * locally so the follow button updates.
     */
    private void followUser(String userid) {
        focusRoomer();
        mRoomInfo.isfav = "1";
        anchorInfoRL.notifyFollowStatus("1".equals(mRoomInfo.isfav));
    }


    /**
     * Created once and only hidden on close, so the fragment and its input survive between
     * openings. The balance is refreshed before every show, and the service choice is sent as "1"
     * or "0".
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
                    sendPacket(mRoomNumber, total, count, service ? "1" : "0", msg);
                }
            });
        }
        mFaHongBaoFragment.notifyBalance();
        mFragmentManager.showFragment(mFaHongBaoFragment);
    }


    /**
     * The list is replaced with an empty one before the request, so contains() checks never see
     * null while the response is pending. On a non-200 code or a parse failure it stays empty.
     * clear() before filling keeps repeated responses from adding duplicates.
     */
    private void getAdminList() {
        mAdminList = new ArrayList<>();
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("num", "0");
        param.add("page", "1000");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1//live/" + mRoomNumber + "/guard/list?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AdminListResponse response = gson.fromJson(string, AdminListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Admin> admins = response.data;
                        mAdminList.clear();
                        if (admins == null || admins.size() == 0) {
                            return;
                        }
                        for (Admin ad : admins) {
                            mAdminList.add(ad.guard.userid);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Forwards each message to the activity's handleMessage for as long as the activity can still
     * be reached through the reference.
     */
    private class MyHandler extends android.os.Handler {
        //持有弱引用，GC时可被回收
        private WeakReference<VideoRoomActivity> activity;

        public MyHandler(VideoRoomActivity owner) {
            activity = new WeakReference<VideoRoomActivity>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoRoomActivity owner = activity.get();
            if (owner != null) {
                owner.handleMessage(msg);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.touchView && mRoomInfo != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    checkKeyBoard();
                    addTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    addTouch(event);
                    lockXY();
                    if (mTouches.size() >= 2) {
                        Touch first = mTouches.get(0);
                        Touch latest = mTouches.get(mTouches.size() - 1);
                        if (moveRight) {
                            transViewRight(latest.x - first.x);
                        } else if (moveLeft) {
                            transViewLeft(latest.x - first.x);
                        } else if (moveDown) {
                            transViewDown(latest.y - first.y);
                        } else if (moveUp) {
                            transViewUp(latest.y - first.y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    addTouch(event);
                    if (mTouches.size() >= 2) {
                        Touch first = mTouches.get(0);
                        Touch latest = mTouches.get(mTouches.size() - 1);
                        if (moveRight) {
                            doneTransViewRight(latest.x - first.x, latest.time - first.time, mTouches);
                        } else if (moveLeft) {
                            doneTransViewLeft(latest.x - first.x, latest.time - first.time, mTouches);
                        } else if (moveDown) {
                            doneTransViewDown(latest.y - first.y, latest.time - first.time, mTouches);
                        } else if (moveUp) {
                            doneTransViewUp(latest.y - first.y, latest.time - first.time, mTouches);
                        }
                        float offupx = latest.x - first.x;
                        float offupy = latest.y - first.y;
                        // Down plus up gives two samples, so a plain tap reaches this point. For
                        // example, down at (100,200) and up at (104,203) give offsets of 4 and 3,
                        // both under 10, so a like is sent; no direction was locked, so no slide
                        // finishes.
                        if (Math.abs(offupx) < 10 && Math.abs(offupy) < 10) {
                            //点击事件
                            dianZan(mRoomInfo.userid, mRoomNumber);
                        }
                    }
                    // Every finished gesture re-shows the progress bar and restarts its
                    // three-second hide timer. The samples and direction flags are then reset for
                    // the next gesture.
                    showControl();
                    clearTouch();
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Each sample keeps the touch position and the current time in milliseconds; speed checks
     * later divide distance by that time difference.
     */
    private void addTouch(MotionEvent event) {
        if (mTouches == null) {
            mTouches = new ArrayList<>();
        }
        mTouches.add(new Touch(event.getX(), event.getY(), DateUtil.getCurrentMS()));
    }

    private void clearTouch() {
        lockXY = false;
        moveLeft = moveRight = moveUp = moveDown = false;
        if (mTouches != null) {
            mTouches.clear();
        }
    }

    /**
     * While both offsets stay under 10 px the function returns without locking, so small jitter
     * does not fix a direction. The larger axis wins, and a tie goes vertical: offx −40 with offy
     * 15 locks moveLeft, and offx 20 with offy −20 locks moveUp.
     */
    private void lockXY() {
        //1.判断四个方向
        //2.由preX比较nowX，preY比较nowY，来判断x还是y的分量更重
        //3.在active为move下，横向还是竖向移动界面
        if (!lockXY) {
            moveLeft = false;
            moveRight = false;
            moveUp = false;
            moveDown = false;
            if (mTouches != null) {
                if (mTouches.size() >= 2) {
                    //开始计算锁定那个方向
                    float offx = mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x;
                    float offy = mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y;
                    if (Math.abs(offx) < 10 && Math.abs(offy) < 10) {
                        return;
                    } else if (offx == 0 && offy != 0) {
                        //纵向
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
                        //横向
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
                            //横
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
                            //纵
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
                    lockXY = true;
                }
            }
        }

    }

    /**
     * Right drags move layers only if they are not already off to the right. In bottom-game mode
     * the overlay and game move together. In full-game mode the game moves first, and only after
     * it has gone does the overlay follow.
     */
    private void transViewRight(float offx) {
        //1.判断是否有游戏，对应不同的实现方式
        if (roomwebRL.isBottomGame()) {
            //transViewRight直接执行
            if (!hasTransViewRight) {
                transRoomViewX(offx);
                roomwebRL.transGameX(offx);
            }
        } else if (roomwebRL.isFullGame()) {
            //如果有transGame就transGame，否则transView
            if (!hasTransGameRight) {
                roomwebRL.transGameX(offx);
            } else {
                if (!hasTransViewRight) {
                    transRoomViewX(offx);
                }
            }
        } else if (roomwebRL.isNoGame()) {
            //transViewRight直接执行
            if (!hasTransViewRight) {
                transRoomViewX(offx);
            }
        }
    }

    /**
     * Left drags pull an off-screen layer back: its translation is width + offx, so with a 1080 px
     * view and offx −300 the layer sits at 780.
     */
    private void transViewLeft(float offx) {
        //1.判断是否有游戏，对应不同的实现方式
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
     * Collapsing drag. The icons and messages start lifted by the panel height and follow offy
     * downward, while the panel itself moves down by offy. With a 400 px game panel and offy 120,
     * the icons sit at −280 and the game at 120. In bottom-game mode the gift icon state means the
     * game panel is the one shown.
     */
    private void transViewDown(float offy) {
        //1.判断是否有游戏，对应不同的实现方式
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
     * The reverse of transViewDown, used only while collapsed. offy is negative, the icons follow
     * it, and the panel rises from its own height, e.g. a 400 px panel with offy −150 sits at 250.
     */
    private void transViewUp(float offy) {
        //1.判断是否有游戏，对应不同的实现方式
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
     * A swipe is committed when its distance reaches OFF_MOVE_X. Otherwise it is undone if any
     * sample moved back left, and if not, it is kept only when faster than 4 px/ms: 100 px in 20
     * ms (5) commits, while 100 px in 50 ms (2) snaps back. Committing slides layers by
     * touchView's width and sets the matching flag.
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
                //判断速度
                if (((double) offx / (double) offtime) > 4) {
                    restore = false;
                } else {
                    restore = true;
                }
            }
        }

        if (restore) {
            //恢复
            if (roomwebRL.isBottomGame()) {
                //恢复transViewRight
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
            //执行
            if (roomwebRL.isBottomGame()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
                }
            } else if (roomwebRL.isFullGame()) {
                if (!hasTransGameRight) {
                    roomwebRL.animateGameX(touchView.getWidth(), viewAniTime);
                    // After the full game slides away, the room overlay is made visible so the
                    // controls below it can be used.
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
     * Mirror of doneTransViewRight with the signs flipped: commit at −OFF_MOVE_X or beyond, at a
     * speed below −4 px/ms, or with no rightward step. In full-game mode, bringing the game back
     * also hides the room overlay again.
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
                //判断速度
                if (((double) offx / (double) offtime) < -4) {
                    restore = false;
                } else {
                    restore = true;
                }
            }
        }

        if (restore) {
            //恢复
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
            //执行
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
     * Programmatic expand. The all-zero, null-touches call skips the gesture checks, so restore
     * stays false and the panel always opens if it was collapsed.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    private void doneTransViewUp(float offy, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        // Also keeps the null touches list from being read; real gestures pass mTouches, which is
        // never null by then.
        if (offy == 0 && offtime == 0 && touches == null) {

        } else {
            // Upward distance at or beyond −OFF_MOVE_Y commits. Otherwise any downward step undoes
            // the gesture, and a speed below −3 px/ms commits. Committing opens the panel at 0,
            // lifts the icons and messages by its height and clears hasTransViewDown.
            if (offy <= -OFF_MOVE_Y) {
                restore = false;
            } else {
                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y > touches.get(i - 1).y) {
                        restore = true;
                    }
                }
                if (!restore) {
                    //判断速度
                    if (((double) offy / (double) offtime) < -3) {
                        restore = false;
                    } else {
                        restore = true;
                    }
                }
            }
        }

        if (restore) {
            //恢复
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
            //执行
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
     * Programmatic collapse, the counterpart of the no-argument doneTransViewUp; it always commits
     * if the panel is open.
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    /**
     * Mirror of doneTransViewUp. A downward distance of OFF_MOVE_Y or more commits; otherwise any
     * upward step undoes it, and a speed above 3 px/ms commits. Committing drops the panel by its
     * height, returns the icons to 0 and sets hasTransViewDown.
     */
    private void doneTransViewDown(float offy, float offtime, ArrayList<Touch> touches) {
        boolean restore = false;
        if (offy == 0 && offtime == 0 && touches == null) {

        } else {
            if (offy >= OFF_MOVE_Y) {
                restore = false;
            } else {
                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y < touches.get(i - 1).y) {
                        restore = true;
                    }
                }
                if (!restore) {
                    //判断速度
                    if (((double) offy / (double) offtime) > 3) {
                        restore = false;
                    } else {
                        restore = true;
                    }
                }
            }
        }


        if (restore) {
            //恢复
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
            //执行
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
     * INVISIBLE rather than GONE keeps each view's layout space, so positions do not jump when the
     * overlay reappears.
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
        anchorInfoRL.setVisibility(View.INVISIBLE);
        iv_shouhu.setVisibility(View.INVISIBLE);
        totalpointLL.setVisibility(View.INVISIBLE);
        roomUserListRL.setVisibility(View.INVISIBLE);
        iv_exit.setVisibility(View.INVISIBLE);
        floadAdvFL.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the same views that animateRoomViewX animates. iv_exit is not among them, so it stays
     * in place during horizontal slides.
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
     * Toggles the bottom panel according to its current collapsed state.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * In bottom-game mode, switching to the game icon brings up the gift list, so this always ends
     * with the gift list open: it collapses whatever was up, switches, then expands. In other
     * modes it just toggles the panel.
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
     * The counterpart of iconGiftClick: in bottom-game mode it always ends with the game panel
     * open, otherwise it toggles.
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
     * Called before showing overlays or starting gestures so the soft keyboard does not cover
     * them.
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
     * A player that was used before (playcount above 0) is stopped and reset before the new source
     * is set. A bad source shows a network toast and returns with the cover still up. Hardware
     * decoding is chosen only when the whitelist status equals 12 and it supports H.264 or H.265.
     * The seek bar stays disabled with a placeholder maximum of 100 until onPrepared.
     */
    private void startVideo() {
        setPullAddress(mVideoPath);

        if (!TextUtils.isEmpty(mPullAddress)) {
            if (playcount > 0) {
                stopVideo();
                vv_live.reset();
            }
            try {
                vv_live.setDataSource(mPullAddress);
            } catch (IOException e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                return;
            }
            if (KSYHardwareDecodeWhiteList.getInstance().getCurrentStatus() == 12) {
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH264())
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH265())
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
            }
            vv_live.prepareAsync();
            sb_progress.setMax(100);
            sb_progress.setProgress(0);
            sb_progress.setEnabled(false);
            showProgress();
            playcount = 1;
        }
    }

    /**
     * Each call lowers playcount by one, so repeated stops can go below zero, e.g. 1 → 0 → −1.
     * startVideo only tests for a value above zero.
     */
    private void stopVideo() {
        if (vv_live != null) {
            vv_live.stop();
            playcount--;
        }
    }

    /**
     * Removing the pending hide first means repeated calls extend the visible time instead of
     * hiding early.
     */
    private void showControl() {
        progressLL.setVisibility(View.VISIBLE);
        mHandler.removeMessages(VIDEOACTIVITY_0);
        mHandler.sendEmptyMessageDelayed(VIDEOACTIVITY_0, 3000);
    }

    /**
     * Full mode drops the background bitmap and fills the parent with scaling mode 2. Window mode
     * loads the lianmai_bg background once, places the player at lianmaiWindowY with the window
     * size and uses scaling mode 1.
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
     * Adds a second player on the right half of the window: lianmaiWindowWidth / 2 wide and
     * shifted right by that amount, while the main player shifts left by a quarter. With a 1080 px
     * window, the second view is 540 px wide at x 540 and vv_live moves −270. A bad address
     * releases the view and returns.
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
     * 停止连麦播放
     */
    protected void stopLianmaiVideo() {
        // With no second player this still clears vv_live's horizontal shift and the flag.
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
     * Output height follows the screen's aspect ratio: 1080 × 1920 gives a ratio of 0.5625, so 640
     * / 0.5625 = 1137. The beauty filter's first entry is kept for later ratio changes and starts
     * at grind 100 (1.0), whiten 90 (0.9) and ruddy 50 (0.0). The null lists leave both audio
     * chains without filters.
     */
    private void initPush() {
        mPublisher = Publisher.getInstance(getApplicationContext());

        float width = DisplayUtil.getDisplayMetrics(this).widthPixels;
        float height = DisplayUtil.getScreenHeight(this);
        float ratio = width / height;
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / ratio));
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / ratio));
        mPublisher.setPreviewFps(15.0f);
        mPublisher.setTargetFps(15.0f);
        mPublisher.setVideoKBitrate(800, 950, 650);
        mPublisher.setAudioSampleRate(44100);
        mPublisher.setAudioKBitrate(48);

        mPublisher.setEncodeMethod(3);//设置编码方式
        mPublisher.setRotateDegrees(0);//设置产生视频在任意角度旋转后的画面
        mPublisher.setCameraFacing(1);
        mPublisher.setFrontCameraMirror(mMirrorPush);//启用镜像

        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
        if (mImgFilter.isGrindRatioSupported()) {
            nowGrind = 100;
            mImgFilter.setGrindRatio(nowGrind / 100.0f);//设置美颜时磨皮的强度
        }
        if (mImgFilter.isWhitenRatioSupported()) {
            nowWhite = 90;
            mImgFilter.setWhitenRatio(nowWhite / 100.0f);//设置美颜时美白的强度
        }
        if (mImgFilter.isRuddyRatioSupported()) {
            nowRed = 50;
            mImgFilter.setRuddyRatio(nowRed / 50.0f - 1.0f);//设置美颜时红润的强度
        }

        List<AudioFilterBase> audioFilters = null;
        mPublisher.getAudioFilterMgt().setFilter(audioFilters);
        mPublisher.getBGMAudioFilterMgt().setFilter(audioFilters);

        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);

        setPushAddress(App.getApp().getUserInfo().push_video_add2);
    }

    /**
     * 判断是否为前置摄像头
     */
    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

    /**
     * The flag flips first and the torch is then set to match it, so isLightOn reports the state
     * that was last requested.
     */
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
     * Turning beauty back on reinstalls the filter and reapplies the stored grind, whiten and
     * ruddy values, so the user's strengths survive the toggle. Turning it off removes the image
     * filter.
     */
    protected void toggleBeauty() {
        mIsBeautyOn = !mIsBeautyOn;
        if (mIsBeautyOn) {
            mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
            mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
            if (mImgFilter.isGrindRatioSupported()) {
                mImgFilter.setGrindRatio(nowGrind / 100.0f);//设置美颜时磨皮的强度
            }
            if (mImgFilter.isWhitenRatioSupported()) {
                mImgFilter.setWhitenRatio(nowWhite / 100.0f);//设置美颜时美白的强度
            }
            if (mImgFilter.isRuddyRatioSupported()) {
                mImgFilter.setRuddyRatio(nowRed / 50.0f - 1.0f);//设置美颜时红润的强度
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
     * Stops recording, streaming, RTC, background music, capture and preview, then detaches the
     * listeners so no streamer callback reaches this activity after destroy.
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
     * Only acts while isLianMai is set. Resuming brings back the camera and video; pausing in
     * onStop keeps only the audio and stops the camera preview.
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
     * Inflated once and placed at the top-right of the window: X = window width − 55 dp, e.g. 1080
     * − 165 = 915 on a 3× density screen. Clicks reach onClick through this activity.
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
     * The GL preview is created once, drawn on top and bound to the publisher before the camera
     * starts. isLianMai is set at once so pause, resume and the volume keys apply, while the
     * actual RTC start waits one second for MSG_START_RTC.
     */
    private void startRTC() {
        if (mBGBMSurface == null || mBGBMSurface.isRecycled()) {
            mBGBMSurface = BitmapUtil.resToBitmap(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBMSurface);
        }
        if (mGLView == null) {
            mGLView = new GLSurfaceView(this);
            glviewFL.addView(mGLView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
     * The window spans the screen width with a 4:3 height and starts 120 dp from the top, e.g.
     * 1080 / 1.3333334 ≈ 810 px. It is computed once and reused.
     */
    private void mesureLianmaiPosition() {
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            lianmaiWindowWidth = DisplayUtil.getDisplayMetrics(this).widthPixels;
            lianmaiWindowHeight = (int) (lianmaiWindowWidth / lianmaiWindowRate);
            lianmaiWindowY = DisplayUtil.dip2px(120, this);
        }
    }

    /**
     * Needs the mGLView created by startRTC. The GL view is resized to the window, the output is
     * set to 720 × 540 to match its 4:3 shape, and the two RTC pictures split it: main on the
     * right half, sub on the left. The speaker volume mirrors the system music stream, e.g. 7 of
     * 15 gives about 0.47.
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
        mPublisher.setRTCMainScreenRect(0.5f, 0, 0.5f, 1, 0);
        mPublisher.setRTCSubScreenRect(0, 0, 0.5f, 1, 0);
        mPublisher.setRTCMainScreen(1);
        mPublisher.startRTC(mRoomNumber);

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float now = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPublisher.setSpeakerphoneVolume(now / max);
    }

    /**
     * Does nothing unless RTC was started. It removes the close button, background and GL view,
     * pauses the camera and restores the screen-shaped target resolution used by initPush.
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
            float ratio = width / height;
            mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / ratio));
            isLianMai = false;
        }
    }

    private void changePKStatus() {
        changePKStatus(null);
    }

    private void changePKStatus(String winner) {
    }

    /**
     * While isLianMai is set, the volume keys adjust the music stream and copy the new level to
     * the RTC speaker as a 0–1 ratio, consuming the key. All other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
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
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        luxGiftView.onResume();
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
        //不处理
    }

    @Override
    public void onError(int what, int msg1, int msg2) {
        finishLianMai();
        switch (what) {
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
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
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_SERVER_DIED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_EVICTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_ERROR_AV_ASYNC:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                onPushDisConnected();
                break;
            default:
                Log.d(RTMP_TAG, "what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
                onPushDisConnected();
                break;
        }
    }

    @Override
    public void onInfo(int what, int msg1, int msg2) {
        switch (what) {
            case KSYStreamer.KSY_STREAMER_OPEN_STREAM_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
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
            case KSYStreamer.KSY_STREAMER_OPEN_FILE_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                break;
            default:
                Log.d(RTMP_TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                break;
        }
    }

    /**
     * These go through DialogData so onShowDialog, which runs on the main thread, shows the UI no
     * matter which thread the streamer reported from.
     */
    private void onPushDisConnected() {
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }

    /**
     * Also called by the reconnect action of the socket error dialog, so a reconnect uses the same
     * address and credentials.
     */
    private void connectRoom() {
        setRoomAddress(NetConfig.ROOM_SERVER);
        connectToService(mRoomNumber, App.getApp().getUserInfo().nickname, App.getApp().getUserInfo().token, App.getApp().getUserInfo().usernumber, App.getApp().getUserInfo().userid);
    }

    /**
     * If the current user sent the event, the sender's balance is stored; if the user received it,
     * the receiver's balance is. Either way the user info is re-posted and the game is asked to
     * refresh. Separately, when the room owner is the receiver and topoint is present, the room
     * total is updated and a RoomPointChangeData is posted. fromuserid and touserid must be
     * non-null; callers pass "" when there is none.
     */
    private void checkRefreshInfo(String fromuserid, String frombalance, String touserid, String tobalance, String topoint) {
        if (fromuserid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = frombalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.callGameRefreshBalance();
        } else if (touserid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = tobalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.callGameRefreshBalance();
        }

        if (touserid.equals(mRoomInfo.userid) && !TextUtils.isEmpty(topoint)) {
            mRoomInfo.totalpoint = topoint;
            EventBus.getDefault().post(roomPointChangeData);
        }
    }

    @Override
    protected void onSomeOneConnected(WelcomInfo welcomInfo) {
        super.onSomeOneConnected(welcomInfo);
        if (mRoomInfo.userid.equals(welcomInfo.getUserinfo().getUserid())) {
            mHandler.sendEmptyMessageDelayed(MSG_ROOM_RESUMED, 2000);
        }
        if (App.getApp().getUserInfo().userid.equals(welcomInfo.getUserinfo().getUserid())) {
            onSelfConnected();
        }
        WelcomInfo.Car car = welcomInfo.getCar();
        if (car != null) {
            String carname = car.getGiftname();
            if (!TextUtils.isEmpty(carname)) { //豪华座驾
                luxGiftView.onGetGift(car.getGiftid());
            }
        }

        roomUserListRL.welcomUser(welcomInfo);
        roomMsgRL.welcomUser(welcomInfo);
    }

    @Override
    protected void onSomeOneDisConnected(ByeInfo byeInfo) {
        super.onSomeOneDisConnected(byeInfo);
        if (mRoomInfo.userid.equals(byeInfo.getUserid())) {
            roomStatusData.end = true;
            EventBus.getDefault().post(roomStatusData);
        }
        if (App.getApp().getUserInfo().userid.equals(byeInfo.getUserid())) {
            onSelfDisConnected();
        }
        roomUserListRL.removeUser(byeInfo.getUserid());
        roomMsgRL.byeUser(byeInfo);
    }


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
        Bundle data = new Bundle();
        data.putString("count", mViewerCount);
        mFinishedFragment.setArguments(data);
        mFragmentManager.showFragment(mFinishedFragment);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomStatusChange(RoomStatusData event) {
    }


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
        checkRefreshInfo(giftinfo.getFromid(), giftinfo.getFromyue(), giftinfo.getToid(), giftinfo.getToyue(), giftinfo.getTopoint());


        if (giftinfo.isValiedGift()) {
            showingGiftRL.onGetGift(giftinfo);
            if (!TextUtils.isEmpty(giftinfo.getGiftflash())) {
                if (giftinfo.getGiftflash().contains("swf")) {
                    luxGiftView.onGetGift(giftinfo.getGiftid());
                }
            }
        }
        roomMsgRL.getGift(giftinfo);
    }

    @Override
    protected void onGetFlyMsg(SFMInfo sfmInfo) {
        super.onGetFlyMsg(sfmInfo);
        String toid = "";
        if (mRoomNumber.equals(sfmInfo.getRoomnumber())) {
            toid = mRoomInfo.userid;
        }

        checkRefreshInfo(sfmInfo.getFromid(), sfmInfo.getFromyue(), toid, sfmInfo.getToyue(), sfmInfo.getTopoint());

        operateSFMInfo(sfmInfo);

        roomMsgRL.flyMsg(sfmInfo);
    }

    /**
     * Formatting runs on the pool because it fetches avatars through the synchronized
     * getUserAvatar. Type 0 marks fly messages, 1 service messages and 2 service red packs.
     */
    private void operateSFMInfo(SFMInfo sfmInfo) {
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
        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");
        operateHBFInfo(hbfInfo);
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
                // Carrying the red pack's room number lets a tap on the fly item jump to that room
                // through the fly-message click handler.
                hbfInfo.getExtra().setSkiproomnumber(hbfInfo.getRoomnumber());
                formatFlyItem(hbfInfo.getExtra(), 2, hbfInfo.getWord(), hbfInfo.getFromid());
            }
        });
    }

    @Override
    protected void onGetRedPack(HBFInfo hbfInfo) {
        super.onGetRedPack(hbfInfo);
        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");
        redpackFL.addPack(hbfInfo);
        roomMsgRL.onHBFInfo(hbfInfo);
    }

    @Override
    protected void onTakeRedPackResult(HBQInfo hbqInfo) {
        super.onTakeRedPackResult(hbqInfo);
        if (hbqInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {//自己抢的红包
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

    @Override
    protected void onGetWanRefuse(WanRefuseInfo wanifo) {
        super.onGetWanRefuse(wanifo);
        wanRefuseData.info = wanifo;
        EventBus.getDefault().post(wanRefuseData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWanRefuseTip(WanRefuseData event) {
        if (mWanRefusedDialog == null) {
            mWanRefusedDialog = new WanRefusedDialog(this);
        }
        mWanRefusedDialog.setInfo(event.info);
        mWanRefusedDialog.show();
    }


    @Override
    protected void onLianMaiRequest(LianMaiRequestInfo info) {
        super.onLianMaiRequest(info);
    }

    @Override
    protected void onAgreeLianMaiSuccess() {
        super.onAgreeLianMaiSuccess();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLianmaiRequest(LianMaiConfrimData event) {
        if (mLianMaiRequestDialog == null) {
            mLianMaiRequestDialog = new LianMaiRequestDialog(this);
            mLianMaiRequestDialog.setListener(new LianMaiRequestDialog.Listener() {
                @Override
                public void onCancel(LianMaiRequestInfo info) {
                    dissentLianMai(mRoomNumber, info.getUsernumber());
                }

                @Override
                public void onConfirm(LianMaiRequestInfo info) {
                    agreeLianMai(mRoomNumber, info.getUsernumber());
                }
            });
        }
        mLianMaiRequestDialog.setLianmaiInfo(event.info);
        mLianMaiRequestDialog.show();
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
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            stopVideo();
            finishLianMai();
            disconnectFromService();
            dialogData.postCutOff();
        }
    }

    @Override
    protected void onForceClose() {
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
        if (isLianMai) {
            finishLianMai();
        }
        disconnectFromService();
        EventBus.getDefault().post(kickOutData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowKickOutTip(KickOutData event) {
        // Created once; its only action finishes the activity.
        if (mKickOutTip == null) {
            mKickOutTip = new KickOutTip(this);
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


    /**
     * Runs on a pool thread. A sender id of zero or below gives no avatar, and so does one that
     * does not parse as a number: "0" and "abc" both leave avatar null.
     */
    private void formatFlyItem(CostumFlyMsgExtra extra, int type, String msg, String fromid) {
        FlyMsgItem item = new FlyMsgItem();
        item.msg = msg;
        item.type = type;
        try {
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
     * Synchronized because several pool threads share mAvatars. The owner's URL uses the room's
     * avatar update time. Other users get a URL stamped with the time of their first lookup, then
     * cached, so later messages reuse the same URL.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData event) {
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
     * Built once; reconnect reruns connectRoom and exit finishes the screen.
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


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(RedPackResultData event) {
        Configuration configuration = new Configuration.Builder()
                .setAnimDuration(150)
                .setDispalyDuration(1000)
                .build();

        View notifyview = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo hbqInfo = event.hbqInfo;
        ((TextView) notifyview.findViewById(R.id.tv_who)).setText(hbqInfo.getUsername());
        ((TextView) notifyview.findViewById(R.id.tv_num)).setText(hbqInfo.getGet());
        ((TextView) notifyview.findViewById(R.id.tv_unit)).setText(App.getApp().getAppConfig().balance_name);
        NotificationView view = NotificationView.build(this, Effects.slideOnTop, R.id.notifyFL, notifyview, configuration);
        view.show();
    }

    /**
     * Runs the BACKGROUND subscriber directly on the pool so the database is not read on the main
     * thread at startup or after the private list closes.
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

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        ArrayList<Conversation> list = (ArrayList<Conversation>) App.getApp().getUserDB().getConversationDao().findAll();
        int chat = 0;
        if (list != null && list.size() != 0) {
            for (Conversation conversation : list) {
                chat += conversation.unreadcount;
            }
        }
        EventBus.getDefault().post(new UnreadCount(chat));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUnreadCount(UnreadCount event) {
        if (event.count > 0) {
            roombottomiconView.changeUnread(true);
        } else {
            roombottomiconView.changeUnread(false);
        }
    }


    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.Listener() {

                @Override
                public void onSelectWX() {
                    wxPay();//选择微信
                }

                @Override
                public void onSelectAli() {
                    aliPay();//选择支付宝
                }
            });
        }
        payTypeDialog.show();
    }


    /**
     * Ticks every 250 ms with no initial delay. The executor has a single thread, so ticks never
     * overlap.
     */
    private void startVideoTimeTask() {
        if (mScheduledExecutorService == null) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        mScheduledExecutorService.scheduleAtFixedRate(new PlayTimeTask(), 0, 250, TimeUnit.MILLISECONDS);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChange(ProgressData data) {
        tv_progress.setText(data.time);
        sb_progress.setProgress(data.current);
    }

    /**
     * Rounds to the nearest second, then shows hours only when there are any. 3,725,600 ms rounds
     * to 3,726 s, giving "01:02:06"; 65,400 ms gives "01:05".
     */
    private String second2String(int time) {
        String result = "";
        int second = 1000;
        int minute = second * 60;
        int hour = minute * 60;
        time = (int) Math.round((double) time / second) * second;
        int showhour = time / hour;
        int showminute = (time % hour) / minute;
        int showsecond = (int) Math.round((double) ((time % hour) % minute) / (double) second);
        if (showhour <= 0) {
            result += "";
        } else if (showhour > 0 && showhour < 10) {
            result += "0" + showhour + ":";
        } else {
            result += showhour + ":";
        }

        if (showminute <= 0) {
            result += "00:";
        } else if (showminute > 0 && showminute < 10) {
            result += "0" + showminute + ":";
        } else {
            result += showminute + ":";
        }

        if (showsecond <= 0) {
            result += "00";
        } else if (showsecond > 0 && showsecond < 10) {
            result += "0" + showsecond;
        } else {
            result += showsecond;
        }
        return result;
    }

    /**
     * A gift purchase adds the gift-specific paytype and the room owner as agentid. On code 200
     * the response fields fill a PayReq handed to the WeChat app; otherwise the server message is
     * shown, or Balance_tip_1 when it has none, and a parse failure shows a JSON toast.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(VideoRoomActivity.this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("amount", payRMB);
        if (payTag == PAY_GIFT) {
            param.add("paytype", "gift_" + payGiftId);
            param.add("agentid", mRoomInfo.userid);
        }
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/wx/android?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse wxPayResponse = gson.fromJson(string, WxPayResponse.class);
                    if (wxPayResponse.getApi_code().equals("200")) {
                        PayReq request = new PayReq();
                        request.appId = wxPayResponse.appid;
                        request.partnerId = wxPayResponse.partnerid;
                        request.prepayId = wxPayResponse.prepayid;
                        request.nonceStr = wxPayResponse.noncestr;
                        request.timeStamp = wxPayResponse.timestamp;
                        request.packageValue = wxPayResponse.packageValue;
                        request.sign = wxPayResponse.sign;
                        WXApi.sendReq(request);
                    } else {
                        showToastShort(wxPayResponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void wxH5Pay() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.add("from", "android");
        param.add("type", "weixin");
        param.add("amount", payRMB);
        param.add("paytype", "gift_" + payGiftId);
        param.add("agentid", mRoomInfo.userid);
        ArrayList<RequestParam.ParamKV> kvs = param.getParams();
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

    /**
     * Same request shape as wxPay. On code 200 the order fields from the response are passed as
     * extras to AliPayActivity, which carries out the payment.
     */
    private void aliPay() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("amount", payRMB);
        if (payTag == PAY_GIFT) {
            param.add("paytype", "gift_" + payGiftId);
            param.add("agentid", mRoomInfo.userid);
        }
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/zfb/android?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse payResponse = gson.fromJson(string, AliPayResponse.class);
                    if (payResponse.getApi_code().equals("200")) {
                        Intent i = new Intent(VideoRoomActivity.this, AliPayActivity.class);
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", payResponse.orderid);
                        i.putExtra("body", payResponse.info_order);
                        i.putExtra("notifyurl", payResponse.notify_url);
                        i.putExtra("partner", payResponse.partner);
                        i.putExtra("private", payResponse.private_key);
                        i.putExtra("seller", payResponse.seller_email);
                        startActivity(i);
                    } else {
                        showToastShort(payResponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void aliH5Pay() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.add("from", "android");
        param.add("type", "alipay");
        param.add("amount", payRMB);
        param.add("paytype", "gift_" + payGiftId);
        param.add("agentid", mRoomInfo.userid);
        ArrayList<RequestParam.ParamKV> kvs = param.getParams();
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

    /**
     * Runs on the main thread. The separate if checks dispatch on Message.what: ending PK, the
     * delayed RTC start, the room-resumed post and hiding the progress bar.
     */
    private void handleMessage(Message msg) {
        if (msg.what == MSG_END_PK) {
            pkvv.hide();
            stopLianmaiVideo();
        }
        if (msg.what == MSG_START_RTC) {
            startRTCDelay();
        }
        if (msg.what == MSG_ROOM_RESUMED) {
            roomStatusData.end = false;
            EventBus.getDefault().post(roomStatusData);
        }
        if (msg.what == VIDEOACTIVITY_0) {
            progressLL.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the activity lock for the whole sample so onDestroy cannot release vv_live in the
     * middle of a tick. A new ProgressData is posted on each tick so the main-thread subscriber
     * never reads an object that is being overwritten.
     */
    private class PlayTimeTask implements Runnable {

        @Override
        public void run() {
            synchronized (VideoRoomActivity.this) {
                // shut down in onDestroy before vv_live is released
                if (mScheduledExecutorService.isShutdown()) {
                    return;
                }
                int total = (int) vv_live.getDuration();
                int current = (int) vv_live.getCurrentPosition();
                int cache = vv_live.getBufferPercentage();
                String showtime = second2String(current) + "/" + second2String(total);
                // a new ProgressData per tick, read later on the main thread
                ProgressData data = new ProgressData();
                data.time = showtime;
                data.current = current;
                data.cache = cache;
                EventBus.getDefault().post(data);
            }
        }
    }

    /**
     * Payload for onProgressChange; current is in milliseconds, the same unit as the seek bar's
     * maximum set in onPrepared.
     */
    private class ProgressData implements Serializable {
        public String time;
        public int cache;
        public int current;
    }

}
