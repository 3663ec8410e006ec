/*
 * Shows a live room's chat feed as a list inside a RelativeLayout, pinned to the bottom and capped
 * in height. Each public message method builds a RoomMsgItem on a lazily created cached thread
 * pool. It turns the incoming entity into a SpannableString with colored spans and a run of
 * leading full-width spaces, then notifyMsg posts it through EventBus. onCallNotifyAdapter
 * receives the post on the main thread, fixes the list height once the list grows, trims old
 * items, appends the new one and scrolls to it when the user is not scrolling. registerEventBus
 * must be called for posts to arrive, and unregisterEventBus makes later message methods return at
 * once.
 */
package com.bratetix.taobaobei.widget.view.roommsg;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.live.entity.AlertInfo;
import com.bratetix.live.entity.ByeInfo;
import com.bratetix.live.entity.HBFInfo;
import com.bratetix.live.entity.PublicMsg;
import com.bratetix.live.entity.SANInfo;
import com.bratetix.live.entity.SFMInfo;
import com.bratetix.live.entity.SGGInfo;
import com.bratetix.live.entity.SKKInfo;
import com.bratetix.live.entity.SYSInfo;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.shop.Gift;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.LevelView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.recyclerview.LinearLayoutManager;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * show room msg
 */

public class RoomMsgRL extends RelativeLayout {
    /**
     * Checked first by every message method. unregisterEventBus sets it to true and
     * registerEventBus sets it back to false, so it tracks whether posts can still be delivered.
     */
    private boolean isReleased = false;
    private Listener listener;
    private MyRecyclerView rv_msg;
    /**
     * A single LayoutParams object for rv_msg. setMarginBottom and onCallNotifyAdapter change it
     * in place and reapply it with setLayoutParams, and its bottomMargin also feeds setMaxHeight
     * and getMsgTop.
     */
    private RelativeLayout.LayoutParams lpRV;
    /**
     * The height the list is fixed at once it holds more than showsize items or lays out taller
     * than this. init sets it to a quarter of the screen height.
     */
    private int mMaxHeight;

    private MsgAdapter mMsgAdapter;
    /**
     * Messages in display order, oldest first. Only onCallNotifyAdapter adds or removes items, on
     * the main thread, while notifyMsg reads the tail of the list from worker threads.
     */
    private ArrayList<RoomMsgItem> mMsgs;
    /**
     * One click listener per user id, created lazily by addMsgClick and emptied by clearMsgClick.
     * Views already bound keep the listener they were given.
     */
    private HashMap<String, MsgClick> mMsgClick;
    private String mRoomUserId;

    /**
     * onCallNotifyAdapter removes items from the front while the list holds more than 20. It trims
     * before appending, so the list can hold 21 items right after an append.
     */
    private int maxMsgSize = 20;
    /**
     * Used twice: as the item count past which the list height is fixed, and to size the window
     * notifyMsg searches for an earlier like from the same user.
     */
    private int showsize = 8;
    /**
     * False while the list is being dragged or is settling, so new messages do not pull the scroll
     * position away from the user.
     */
    private boolean listidle = true;

    public RoomMsgRL(Context context) {
        super(context);
        init();
    }

    public RoomMsgRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomMsgRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomMsgRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Builds the list in code: full width, content height, pinned to the bottom of this layout
     * with a 25dp right margin, so it grows upward as messages arrive. setMaxHeight runs here
     * before any listener can be set, so only the stored height takes effect.
     */
    private void init() {
        rv_msg = new MyRecyclerView(getContext());
        lpRV = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpRV.rightMargin = DisplayUtil.dip2px(25, getContext());
        lpRV.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(rv_msg);
        rv_msg.setLayoutParams(lpRV);
        initMsgList();
        setMaxHeight((int) (DisplayUtil.getScreenHeight(getContext()) / 4f));
        rv_msg.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    listidle = true;
                } else {
                    listidle = false;
                }
            }
        });
    }

    private void initMsgList() {
        mMsgs = new ArrayList<>();
        mMsgAdapter = new MsgAdapter(getContext(), mMsgs);
        rv_msg.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_msg.setAdapter(mMsgAdapter);
        // With no item animator, inserts and the front removals made during trimming appear at
        // once.
        rv_msg.setItemAnimator(null);
    }

    /**
     * Runs on a worker thread and hands the item to the main thread through EventBus. For likes
     * (SKK) it scans the last showsize + 1 items. If the same user already has a like among them,
     * it posts an event with a null item instead. That event still makes onCallNotifyAdapter apply
     * its height cap and trimming, but adds nothing. Example: with 20 items and showsize 8, start
     * is 20 - 1 - 8 = 11, so items 11 to 19 (nine of them) are checked. With 3 items, start goes
     * negative and is clamped to 0.
     */
    private void notifyMsg(RoomMsgItem msgItem) {
        MsgListChangeData msgListChangeData = new MsgListChangeData();
        boolean needadd = true;
        if (msgItem.type == RoomMsgItem.SKK) {
            int start = mMsgs.size() - 1 - showsize;
            if (start < 0) {
                start = 0;
            }
            int end = mMsgs.size() - 1;
            for (int i = start; i <= end; i++) {
                // Any exception while reading an item ends the scan and keeps whatever needadd was
                // set so far.
                try {
                    RoomMsgItem temp = mMsgs.get(i);
                    if (temp.type == RoomMsgItem.SKK && temp.userid.equals(msgItem.userid)) {
                        needadd = false;
                    }
                } catch (Exception e) {
                    break;
                }
            }

        }
        if (needadd) {
            msgListChangeData.roomMsgItem = msgItem;
        }
        EventBus.getDefault().post(msgListChangeData);
    }

    /**
     * Stores the cap and tells the listener where the top of the message area would be: the cap
     * plus the current bottom margin. For example, a height of 480 with bottomMargin 120 reports
     * 600. The list only picks up the cap when onCallNotifyAdapter next fixes a list that still
     * has content height.
     */
    public void setMaxHeight(int height) {
        mMaxHeight = height;
        if (listener != null) {
            listener.onMsgHeightChange(height + lpRV.bottomMargin);
        }
    }

    /**
     * Returns the same sum that setMaxHeight reports, computed from the current values. It
     * therefore reflects later setMarginBottom calls, which do not notify the listener.
     */
    public int getMsgTop() {
        return mMaxHeight + lpRV.bottomMargin;
    }

    /**
     * Lifts the list by changing the shared layout params' bottom margin. The listener is not
     * told, so callers that need the new top should read getMsgTop.
     */
    public void setMarginBottom(int height) {
        if (lpRV.bottomMargin == height) {
            return; // called from the icon bar's every layout pass: an unchanged margin must not ask for another
        }
        lpRV.bottomMargin = height;
        rv_msg.setLayoutParams(lpRV);
    }


    /**
     * Must be set before any message is built or bound, because mesureMsgItemSpace and
     * afterBindViewHolder call equals on it. The result decides whether a sender gets the
     * iv_anchor badge and its extra space.
     */
    public void setRoomUerId(String userid) {
        mRoomUserId = userid;
    }


    /**
     * Builds an entry line for a joining user, and names the car they ride in when the entity
     * carries one. The name is colored room_message_1 and the car name room_message_2. Span
     * offsets are sums of the preceding piece lengths. For example, a 3-space prefix, the
     * 3-character greeting and a 3-letter name color characters 6 to 9.
     */
    public void welcomUser(WelcomInfo welcomInfo) {
        if (isReleased) {
            return;
        }
        // The first message method to run creates the pool. A cached pool can run tasks in
        // parallel, so two messages built at the same moment may reach the list in either order.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String costumimg = "";
                float costumimgh = 0;
                // Costume image data is optional. imgh is read as a width-to-height ratio only
                // when an image is present. A non-numeric imgh throws, which ends the submitted
                // task before notifyMsg, so that message is not shown.
                if (!TextUtils.isEmpty(welcomInfo.getImg())) {
                    costumimg = welcomInfo.getImg();
                    costumimgh = Float.valueOf(welcomInfo.getImgh());
                }
                String name = welcomInfo.getUserinfo().getNickname();
                String userid = welcomInfo.getUserinfo().getUserid();
                String level = String.valueOf(welcomInfo.getUserinfo().getRichlevel());
                String carname = "";
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.WELCOME;
                msgItem.costumImg = costumimg;
                msgItem.costumImgh = costumimgh;
                msgItem.level = level;
                msgItem.userid = userid;
                WelcomInfo.Car car = welcomInfo.getCar();
                if (car != null) {
                    carname = car.getGiftname();
                }
                SpannableString spanString;
                if (TextUtils.isEmpty(carname)) {
                    String badgeSpace = mesureMsgItemSpace(msgItem);
                    String welcome = "欢迎 ";
                    String entered = " 进入房间";

                    spanString = new SpannableString(badgeSpace + welcome + name + entered);
                    spanString.setSpan(
                            new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)),
                            badgeSpace.length() + welcome.length(), badgeSpace.length() + welcome.length() + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                } else {
                    String badgeSpace = mesureMsgItemSpace(msgItem);
                    String welcome = "欢迎 ";
                    String riding = " 乘坐 ";
                    String entered = " 进入房间";

                    spanString = new SpannableString(badgeSpace + welcome + name + riding + carname + entered);
                    spanString.setSpan(
                            new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)),
                            badgeSpace.length() + welcome.length(), badgeSpace.length() + welcome.length() + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanString.setSpan(
                            new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_2)),
                            badgeSpace.length() + welcome.length() + name.length() + riding.length(),
                            badgeSpace.length() + welcome.length() + name.length() + riding.length() + carname.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                msgItem.content = spanString;
                notifyMsg(msgItem);
            }
        });

    }

    public void byeUser(ByeInfo byeInfo) {
        if (isReleased) {
            return;
        }
    }

    public void pubMsg(PublicMsg publicMsg) {
        if (isReleased) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String costumimg = "";
                float costumimgh = 0;
                if (!TextUtils.isEmpty(publicMsg.getImg())) {
                    costumimg = publicMsg.getImg();
                    costumimgh = Float.valueOf(publicMsg.getImgh());
                }
                String name = publicMsg.getFromname();
                String userid = publicMsg.getFromid();
                String level = publicMsg.getFromlevel();
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.PUB;
                msgItem.costumImg = costumimg;
                msgItem.costumImgh = costumimgh;
                msgItem.level = level;
                msgItem.userid = userid;
                String badgeSpace = mesureMsgItemSpace(msgItem);
                String at = "";
                if (!"ALL".equals(publicMsg.getToname())) {
                    at = "@" + publicMsg.getToname() + " ";
                }

                SpannableString spanString = new SpannableString(badgeSpace + name + "：" + at + publicMsg.getContent());
                spanString.setSpan(
                        new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_3)),
                        badgeSpace.length(), badgeSpace.length() + name.length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                msgItem.content = spanString;
                notifyMsg(msgItem);
            }
        });

    }

    /**
     * Builds a like line that ends in a heart picture. A VerticalImageSpan covers the literal
     * placeholder text, and its drawable is picked at random from nine because nextInt(9) returns
     * 0 to 8. notifyMsg later drops the like if the same user already liked within its recent
     * window.
     */
    public void dianZan(SKKInfo skkInfo) {
        if (isReleased) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String costumimg = "";
                float costumimgh = 0;
                if (!TextUtils.isEmpty(skkInfo.getImg())) {
                    costumimg = skkInfo.getImg();
                    costumimgh = Float.valueOf(skkInfo.getImgh());
                }
                String name = skkInfo.getName();
                String userid = skkInfo.getUserid();
                String level = skkInfo.getLevel();
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.SKK;
                msgItem.costumImg = costumimg;
                msgItem.costumImgh = costumimgh;
                msgItem.level = level;
                msgItem.userid = userid;

                Random random = new Random();

                String badgeSpace = mesureMsgItemSpace(msgItem);
                String litUp = getResources().getString(R.string.ROOM_tip_23);
                String heartPlaceholder = "heart";
                SpannableString ss = new SpannableString(badgeSpace + name + litUp + heartPlaceholder);
                VerticalImageSpan verticalImageSpan = new VerticalImageSpan(getContext(), new int[]{
                        R.drawable.heart0,
                        R.drawable.heart1,
                        R.drawable.heart2,
                        R.drawable.heart3,
                        R.drawable.heart4,
                        R.drawable.heart5,
                        R.drawable.heart6,
                        R.drawable.heart7,
                        R.drawable.heart8
                }[random.nextInt(9)]);
                ss.setSpan(verticalImageSpan, badgeSpace.length() + name.length() + litUp.length(), badgeSpace.length() + name.length() + litUp.length() + heartPlaceholder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int color = getContext().getResources().getColor(R.color.room_message_3);
                ss.setSpan(new ForegroundColorSpan(color), badgeSpace.length(), badgeSpace.length() + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                msgItem.content = ss;

                notifyMsg(msgItem);
            }
        });
    }

    /**
     * Fills in the gift's display name by matching its id against the gift list. That list is read
     * from preferences once and cached in mAllGifts. The name is written back onto the passed
     * SGGInfo, and with no match the name already on the entity is kept. The text is sender, sent,
     * recipient, count, unit and gift name. Sender and recipient are colored room_message_1, and
     * everything from the gift name to the end is room_message_2.
     */
    public void getGift(SGGInfo sggInfo) {
        if (isReleased) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (mAllGifts == null) {
                    mAllGifts = App.getApp().getGiftListFromPreference();
                }
                for (Gift gift : mAllGifts) {
                    if (gift.id.equals(sggInfo.getGiftid())) {
                        sggInfo.setGiftname(gift.name);
                        break;
                    }
                }
                String costumimg = "";
                float costumimgh = 0;
                if (!TextUtils.isEmpty(sggInfo.getImg())) {
                    costumimg = sggInfo.getImg();
                    costumimgh = Float.valueOf(sggInfo.getImgh());
                }
                SGGInfo gift = sggInfo;
                String name = gift.getFromname();
                String userid = gift.getFromid();
                String level = gift.getFromlevel();
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.SGG;
                msgItem.costumImg = costumimg;
                msgItem.costumImgh = costumimgh;
                msgItem.level = level;
                msgItem.userid = userid;

                String badgeSpace = mesureMsgItemSpace(msgItem);
                String sent = "送了";
                String unit = "个";
                SpannableString ss = new SpannableString(badgeSpace + name + sent + gift.getToname() + gift.getGiftcount() + unit + gift.getGiftname());
                ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)), badgeSpace.length(), badgeSpace.length() + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)), badgeSpace.length() + name.length() + sent.length(), badgeSpace.length() + name.length() + sent.length() + gift.getToname().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                // The gift name span starts after all earlier pieces. For example, a 3-space
                // prefix, 2-letter sender and recipient, the 2-character sent, count "5" and the
                // 1-character unit put its start at 3+2+2+2+1+1 = 11.
                ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_2)), badgeSpace.length() + name.length() + sent.length() + gift.getToname().length() + gift.getGiftcount().length() + unit.length(), +ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                msgItem.content = ss;
                notifyMsg(msgItem);
            }
        });
    }

    /**
     * System notices carry no sender and get no space prefix. The whole text is colored
     * room_message_6, and costumImgh is zeroed so no costume image is drawn.
     */
    public void sysInfo(SYSInfo sysInfo) {
        if (isReleased) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                SpannableString ss = new SpannableString(sysInfo.getMsg());
                int color = getContext().getResources().getColor(R.color.room_message_6);
                ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.SYS;
                msgItem.content = ss;
                msgItem.costumImgh = 0f;
                notifyMsg(msgItem);
            }
        });
    }

    /**
     * Same shape as sysInfo, with a fixed string resource as the text. delAdmin differs only in
     * which resource it uses.
     */
    public void addAdmin() {
        if (isReleased) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                SpannableString ss = new SpannableString(getResources().getString(R.string.ROOM_tip_21));
                int color = getContext().getResources().getColor(R.color.room_message_6);
                ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.SYS;
                msgItem.content = ss;
                msgItem.costumImgh = 0f;
                notifyMsg(msgItem);
            }
        });
    }

    public void delAdmin() {
        if (isReleased) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                SpannableString ss = new SpannableString(getResources().getString(R.string.ROOM_tip_22));
                int color = getContext().getResources().getColor(R.color.room_message_6);
                ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.SYS;
                msgItem.content = ss;
                msgItem.costumImgh = 0f;
                notifyMsg(msgItem);
            }
        });
    }

    /**
     * Like sysInfo, but typed ALERT and colored room_message_7, so the adapter sees a different
     * view type for it.
     */
    public void alertInfo(AlertInfo alertInfo) {
        if (isReleased) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                SpannableString ss = new SpannableString(alertInfo.getMsg());
                int color = getContext().getResources().getColor(R.color.room_message_7);
                ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                RoomMsgItem msgItem = new RoomMsgItem();
                msgItem.type = RoomMsgItem.ALERT;
                msgItem.content = ss;
                msgItem.costumImgh = 0f;
                notifyMsg(msgItem);
            }
        });
    }

    public void flyMsg(SFMInfo sfmInfo) {
        if (isReleased) {
            return;
        }
    }

    public void flyMsg(SANInfo sanInfo) {
        if (isReleased) {
            return;
        }
    }

    public void onHBFInfo(HBFInfo hbfInfo) {
        if (isReleased) {
            return;
        }
    }

    /**
     * Created lazily by the message methods and stopped only by release.
     */
    private ExecutorService mExecutorService;
    /**
     * Loaded once on a worker thread by getGift and reused for every later gift.
     */
    private ArrayList<Gift> mAllGifts;

    /**
     * Returns a run of full-width spaces that reserves room at the start of the text, matching the
     * badges bound in afterBindViewHolder. The count adds three terms. The costume ratio counts
     * when an image is set and the ratio is at least 0.1. Another 2.5 is added when the sender is
     * the room's user, and 2.5 is always added. The loop runs while i < space, so the count is
     * space rounded up. A ratio of 1.2 from the room's user gives 6.2, which yields 7 spaces; a
     * plain sender gives 2.5, which yields 3.
     */
    private String mesureMsgItemSpace(RoomMsgItem item) {
        float space = 0;
        if (!TextUtils.isEmpty(item.costumImg) && !(item.costumImgh < 0.1)) {
            space += item.costumImgh;
        }
        if (mRoomUserId.equals(item.userid)) {
            space += 2.5f;
        }
        space += 2.5f;
        String spaces = "";
        for (int i = 0; i < space; i++) {
            spaces += "　";
        }
        return spaces;
    }

    /**
     * Must run before messages can appear, because onCallNotifyAdapter is the only place items are
     * added and it receives posts only while registered. Also clears isReleased so the message
     * methods work again.
     */
    public void registerEventBus() {
        EventBus.getDefault().register(this);
        isReleased = false;
    }

    /**
     * After this, message methods return at once. A task still running posts to no subscriber, so
     * its item is not added.
     */
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
        isReleased = true;
    }

    /**
     * shutdown refuses new tasks, and shutdownNow then interrupts running ones and drops queued
     * ones. isReleased is set by unregisterEventBus rather than here, so both calls are needed to
     * stop message handling.
     */
    public void release() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearMsgClick();
    }

    /**
     * Runs on the main thread for every post, including those whose item notifyMsg dropped. Once
     * the list has more than showsize items or has laid out taller than mMaxHeight, its content
     * height is swapped for mMaxHeight. That happens once, and nothing here resets the height
     * afterwards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNotifyAdapter(MsgListChangeData event) {
        if (mMsgs.size() > showsize || rv_msg.getHeight() > mMaxHeight) {//消息过多后，就要开始限制高度了

            if (lpRV.height == LayoutParams.WRAP_CONTENT) {
                lpRV.height = mMaxHeight;
                rv_msg.setLayoutParams(lpRV);
            }
        }

        // Trimming happens before the append and notifies removals one at a time at index 0. A
        // list of 21 therefore drops to 20, then returns to 21 after the insert.
        while (mMsgs.size() > maxMsgSize) {
            mMsgs.remove(0);
            mMsgAdapter.notifyItemRemoved(0);
        }
        if (event.roomMsgItem != null) {
            // Cached click listeners are dropped before each insert, so rows bound afterward get
            // fresh ones from addMsgClick.
            clearMsgClick();

            mMsgs.add(event.roomMsgItem);

            mMsgAdapter.notifyItemInserted(mMsgs.size() - 1);
            // Scrolls only when the list is idle, which leaves a user reading older lines where
            // they are.
            if (listidle) {
                rv_msg.scrollToPosition(mMsgs.size() - 1); //滚动到最下面
            }

        }
    }

    /**
     * Returns the cached listener for a user id, creating and storing it on the first request.
     * Rows from the same sender share one instance until the next clearMsgClick.
     */
    private MsgClick addMsgClick(String userid) {
        if (mMsgClick == null) {
            mMsgClick = new HashMap<>();
        }
        MsgClick click = mMsgClick.get(userid);
        if (click == null) {
            click = new MsgClick(userid);
            mMsgClick.put(userid, click);
        }
        return click;
    }

    private void clearMsgClick() {
        if (mMsgClick != null) {
            mMsgClick.clear();
        }
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Uses each item's type field directly as its view type and picks one of three row layouts for
     * it.
     */
    private class MsgAdapter extends BaseAdapter<MsgHolder, RoomMsgItem> {

        public MsgAdapter(Context context, ArrayList<RoomMsgItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // A null item gets view type 0, which uses the public message row layout.
            return getItem(position) == null ? 0 : getItem(position).type;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = null;
            // Types 0 to 4 and 7 are mapped to layouts. A type outside these cases returns no
            // view, so any new message type needs a case here.
            switch (viewType) {
                case 0:
                case 4:
                case 7:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_room_msg_pub, parent, false);
                    break;
                case 1:
                case 2:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_room_msg_sys, parent, false);
                    break;
                case 3:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_room_msg_skk, parent, false);
                    break;
            }
            return view;
        }

        @Override
        protected MsgHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new MsgHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(MsgHolder holder, int position) {
            RoomMsgItem item = getItem(position);
            if (holder.iv_costum != null) {
                if (TextUtils.isEmpty(item.costumImg)) {
                    holder.iv_costum.setVisibility(View.GONE);
                } else {
                    if (item.costumImgh < 0.1) {
                        holder.iv_costum.setVisibility(View.GONE);
                    } else {
                        // The costume image keeps its layout height and takes width = height times
                        // the ratio; for example, 40px high at ratio 2.0 gives 80px. The same
                        // ratio sized the leading spaces in mesureMsgItemSpace.
                        holder.iv_costum.getLayoutParams().width = (int) (holder.iv_costum.getLayoutParams().height * item.costumImgh);
                        ImageUtil.showUrl(getContext(), holder.iv_costum, NetConfig.getCostumTag(item.costumImg));
                        holder.iv_costum.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (holder.iv_anchor != null) {
                if (mRoomUserId.equals(item.userid)) {
                    holder.iv_anchor.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_anchor.setVisibility(View.GONE);
                }
            }
            if (holder.levelView != null) {
                holder.levelView.setLevel(item.level);
            }

            holder.tv_content.setText(item.content);
            // Rows of types 0, 3, 4 and 7 get the shared per-user listener, which reports the
            // sender's id on a tap.
            switch (item.type) {
                case 0:
                case 4:
                case 3:
                case 7:
                    holder.itemView.setOnClickListener(addMsgClick(item.userid));
                    break;
            }
        }
    }

    /**
     * Looks up the content text and the optional badge views once per inflated row. Views a layout
     * lacks stay null.
     */
    private class MsgHolder extends RecyclerView.ViewHolder {
        public TextView tv_content;
        public ImageView iv_costum;
        public ImageView iv_anchor;
        public LevelView levelView;

        public MsgHolder(View itemView) {
            super(itemView);
            tv_content = itemView.findViewById(R.id.tv_content);
            iv_costum = itemView.findViewById(R.id.iv_costum);
            iv_anchor = itemView.findViewById(R.id.iv_anchor);
            levelView = itemView.findViewById(R.id.levelView);
        }
    }

    /**
     * Reads listener at click time, so a listener set after binding is still used, and a tap is
     * ignored while it is null.
     */
    private class MsgClick implements OnClickListener {
        public String mUserId;

        public MsgClick(String userid) {
            mUserId = userid;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClickMsg(mUserId);
            }
        }
    }

    /**
     * Translation moves the drawn list without changing its layout position or the size of this
     * layout.
     */
    public void transRVX(float offx) {
        rv_msg.setTranslationX(offx);
    }

    public void animateRVX(float offx, long viewanitime) {
        rv_msg.animate().translationX(offx).setDuration(viewanitime);
    }

    /**
     * Cancelling after setting stops a running animateRVX or animateRVY animation from moving the
     * list further, so the new offset holds.
     */
    public void transRVY(float offy) {
        rv_msg.setTranslationY(offy);
        rv_msg.animate().cancel();
    }

    public void animateRVY(float offy, long viewanitime) {
        rv_msg.animate().translationY(offy).setDuration(viewanitime);
    }

    /**
     * onMsgHeightChange receives the top of the message area (maximum height plus bottom margin)
     * from setMaxHeight. onClickMsg receives the sender id of the tapped row.
     */
    public interface Listener {
        void onMsgHeightChange(int msgTop);

        void onClickMsg(String userid);
    }
}
