/*
 * Shows one incoming gift in a panel that slides in from the left: sender avatar and name,
 * recipient, a still image or a flash animation of the gift, a pulsing count, and an optional
 * reward multiplier. Each setSgginfo call refreshes the contents and restarts a background poll.
 * About 3000 ms after the last refresh, the poll posts a HideGiftData event, and the view whose id
 * matches slides out through hide; when that animation ends, it posts GiftHideData. Multipliers of
 * 300 or more are drawn as digit images and start a worker loop that posts one of 14 frames every
 * 100 ms for the main thread to display. Every registered view counts the RewardBmUsingData events
 * from all views, and recycles the frames when that count returns to zero.
 */
package com.bratetix.taobaobei.widget.view.showinggift;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.live.entity.SGGInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.AvatarView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.flashsupport.FlashView;
import lib.shapeview.magictextview.MagicTextView;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowingGiftView extends LinearLayout implements Animator.AnimatorListener {

    private TextView tv_name;
    private TextView tv_content;
    private ImageView iv_gift;

    private AvatarView avatarView;
    private FlashView iv_flash;

    private MagicTextView tv_count;
    /**
     * Built once on the first setSgginfo and reused, so each update restarts the same pulse on the
     * count.
     */
    private AnimatorSet txtAnimator;

    private SpannableString spannedString;
    private int color1;
    /**
     * Length in milliseconds of both the slide-in and the slide-out.
     */
    private int duration = 200;
    /**
     * Cleared by newSgginfo and hide, so only the first setSgginfo of a gift chooses between the
     * still image and the flash view; later combo updates keep that choice.
     */
    private boolean inited = false;
    /**
     * Tells the shared animator callbacks whether the running translation is the slide-in (true)
     * or the slide-out (false).
     */
    private boolean isStart = true;
    /**
     * One event object is reused for every slide-out notice; only its viewId changes.
     */
    private GiftHideData giftHideData = new GiftHideData();///消失
    /**
     * Written by startTimeTask on the calling thread and read by the polling worker through
     * isTimeArrive.
     */
    private long lastShowTime;//点亮时间

    private RelativeLayout rewardRL;
    private ImageView iv_bei;
    private ImageView iv_ge;
    private ImageView iv_shi;
    private ImageView iv_bai;
    private ImageView iv_qian;
    private ImageView iv_wan;
    private ImageView iv_shiwan;
    private ImageView iv_baiwan;
    private TextView tv_reward;
    /**
     * Holds the getTime value of the last update with a nonzero multiplier, while a value of 0
     * after hide lets the next plain gift clear the reward display.
     */
    private long lastRewardTime;//最近一次大奖的时间
    /**
     * Digit slots ordered from the millions place down to the ones place, so index 6 always holds
     * the last digit.
     */
    private ImageView[] numbers;
    /**
     * Target period of one reward frame, in milliseconds.
     */
    private long bigRewardDur = 100;
    private boolean isShowingBigReward = false;
    /**
     * Volatile because the reward worker polls it while the main thread clears it.
     */
    private volatile boolean needShowBigReward = false;
    /**
     * Each startBigReward captures a new value, and a loop runs only while its captured value is
     * current, so an older loop stops even if needShowBigReward is set again.
     */
    private volatile int bigRewardGen = 0;
    private ImageView iv_reward;
    private Bitmap bigRewardBm;
    /**
     * Reused event whose userid and giftid are set by newSgginfo; the reward loop fills in bitmap
     * before each post.
     */
    private BitmapData rewardBitmapData = new BitmapData();
    /**
     * Keeps startTimeTask from submitting a second poll while one is still waiting; the worker
     * clears it just before posting the hide event.
     */
    private boolean isCheckingTime = false;
    private HideGiftData hideGiftData = new HideGiftData();
    /**
     * Changed only in onRewardBMUsing, which runs on the main thread.
     */
    private int rewardBMUsingCount = 0;

    public ShowingGiftView(Context context) {
        super(context);
        init();
    }

    public ShowingGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowingGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("NewApi")
    public ShowingGiftView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the layout, adds it to fill this view, then caches the child views that later
     * updates write to.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_showinggift_view, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_content = (TextView) findViewById(R.id.tv_content);

        iv_gift = (ImageView) findViewById(R.id.iv_showing_gift);
        iv_flash = (FlashView) findViewById(R.id.iv_showing_flash);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        tv_count = (MagicTextView) findViewById(R.id.tv_count);
        rewardRL = (RelativeLayout) findViewById(R.id.rewardRL);
        iv_bei = (ImageView) findViewById(R.id.iv_bei);
        iv_ge = (ImageView) findViewById(R.id.iv_ge);
        iv_shi = (ImageView) findViewById(R.id.iv_shi);
        iv_bai = (ImageView) findViewById(R.id.iv_bai);
        iv_qian = (ImageView) findViewById(R.id.iv_qian);
        iv_wan = (ImageView) findViewById(R.id.iv_wan);
        iv_shiwan = (ImageView) findViewById(R.id.iv_shiwan);
        iv_baiwan = (ImageView) findViewById(R.id.iv_baiwan);
        iv_reward = (ImageView) findViewById(R.id.iv_reward);
        tv_reward = (TextView) findViewById(R.id.tv_reward);
        // The order here defines the place values used by the digit loops in setSgginfo.
        numbers = new ImageView[]{iv_baiwan, iv_shiwan, iv_wan, iv_qian, iv_bai, iv_shi, iv_ge};
        color1 = getContext().getResources().getColor(R.color.room_showing_gift_username);
        iv_bei.setImageBitmap(ResBitmapCache.get(R.drawable.bei));
    }

    /**
     * Starts a new gift: it resets the media choice, stores the sender and gift ids for reward
     * frame events, and fills the contents. Then it moves the view one width to the left and
     * animates it back to 0 over 200 ms.
     */
    public void newSgginfo(SGGInfo sggInfo) {
        inited = false;
        rewardBitmapData.userid = sggInfo.getFromid();
        rewardBitmapData.giftid = sggInfo.getGiftid();
        setSgginfo(sggInfo);
        setTranslationX(-getWidth());
        // Set before start so onAnimationStart makes the view visible for the slide-in.
        isStart = true;
        animate().translationX(0).setListener(this).setDuration(duration).start();
    }

    public void hide() {
        // With this at 0, the next plain gift's time minus lastRewardTime exceeds 2000 in
        // setSgginfo, so stale reward digits or text are hidden.
        lastRewardTime = 0;
        inited = false;
        iv_flash.stop();
        // Makes onAnimationEnd treat this translation as the slide-out, then hide the view and
        // post GiftHideData.
        isStart = false;
        stopBigReward();
        animate().translationX(-getWidth()).setListener(this).setDuration(duration).start();
    }


    public void release() {
        iv_flash.stop();
        iv_flash.clearBitmap();
    }

    /**
     * Clearing the flag before shutdownNow means an interrupted reward sleep is followed by a loop
     * check that fails, so the reward loop exits.
     */
    public void finalRelease() {
        needShowBigReward = false;
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        release();
    }

    /**
     * The scale is the flash view's width divided by size_xi; for example, a width of 300 with a
     * size_xi of 150 gives 2.0. The gift is then loaded from DIR.ROOM plus giftid, and playback
     * starts.
     */
    public void preloadFlash(String giftid, float size_xi) {
        release();
        float scale = iv_flash.getWidth() / size_xi;
        iv_flash.reload(giftid, DIR.ROOM + giftid, scale);
        iv_flash.play(0);
    }

    public void setSgginfo(SGGInfo sgginfo) {
        // A null info only hides the view; no countdown starts, so no hide event follows from this
        // call.
        if (sgginfo == null) {
            setVisibility(INVISIBLE);
            return;
        }
        if (!inited) {
            boolean flash = sgginfo.isflash();
            inited = true;
            if (!flash) {
                iv_gift.setVisibility(VISIBLE);
                iv_flash.setVisibility(GONE);
                // A plain gift is loaded as a 150 by 150 image from its URL, while a flash gift
                // relies on preloadFlash having loaded it.
                ImageUtil.showUrl(getContext(), iv_gift, 150, 150, NetConfig.getGift(sgginfo.getGiftimg()));
            } else {
                iv_gift.setVisibility(GONE);
                iv_flash.setVisibility(VISIBLE);
            }
        }
        avatarView.setAvatarUrl(NetConfig.getAvatar(sgginfo.getFromid(), sgginfo.getUpdate_avatar_time()));
        avatarView.setVipTime("0");

        // The count comes from attach when it is not empty, otherwise from giftcount. A parse
        // failure leaves 0, and 0 is shown as 1; for example, an empty attach and a giftcount of
        // "abc" display "1".
        long count = 0;
        if (TextUtils.isEmpty(sgginfo.getAttach())) {
            try {
                count = Long.valueOf(sgginfo.getGiftcount());
            } catch (Exception e) {
            }
        } else {
            try {
                count = Long.valueOf(sgginfo.getAttach());
            } catch (Exception e) {
            }
        }

        if (count == 0) {
            count = 1;
        }
        tv_count.setText(String.valueOf(count));

        String rewardmultiple = sgginfo.getReward_multiple();
        // An empty multiplier or "0" means this update carries no reward.
        if (TextUtils.isEmpty(rewardmultiple) || "0".equals(rewardmultiple)) {
            //无大奖
            if (sgginfo.getTime() - lastRewardTime > 2000) {
                //超过2S无大奖
                stopBigReward();
                rewardRL.setVisibility(INVISIBLE);
                tv_reward.setVisibility(INVISIBLE);
            }
        } else {
            lastRewardTime = sgginfo.getTime();
            // Multipliers below 300 are shown as text only, and any running frame loop is stopped.
            if (Long.parseLong(rewardmultiple) < 300) {
                stopBigReward();
                tv_reward.setVisibility(VISIBLE);
                rewardRL.setVisibility(INVISIBLE);
                tv_reward.setText("中" + rewardmultiple + "倍大奖");
            } else {
                tv_reward.setVisibility(INVISIBLE);
                rewardRL.setVisibility(VISIBLE);
                //不小于300为大奖
                int len = rewardmultiple.length();
                // Strings longer than seven characters cannot fit the seven slots, so every slot
                // shows nine.
                if (len > 7) {
                    //超过7位全部显示9
                    for (int i = 0; i < 7; i++) {
                        numbers[i].setVisibility(VISIBLE);
                        numbers[i].setImageResource(R.drawable.number9);
                    }
                } else {
                    // Leading slots are hidden and the string is right-aligned. For "1234", len is
                    // 4, slots 0 to 2 are gone, and slots 3 to 6 read characters 0 to 3, giving 1,
                    // 2, 3 and 4.
                    for (int i = 0; i < 7 - len; i++) {
                        numbers[i].setVisibility(GONE);
                    }
                    for (int i = 7 - len; i < 7; i++) {
                        numbers[i].setVisibility(VISIBLE);
                        setNumber(numbers[i], Integer.parseInt("" + rewardmultiple.charAt(i - 7 + len)));
                    }
                }
                // If a loop is already running, this returns at once, so a combo only updates the
                // digits.
                startBigReward();
            }
        }

        String s = "送了";
        spannedString = new SpannableString(s + sgginfo.getToname());
        // Only the recipient name after the two-character prefix is coloured; for a name "Ann",
        // the span covers offsets 2 to 5.
        spannedString.setSpan(new ForegroundColorSpan(color1), s.length(), s.length() + sgginfo.getToname().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_content.setText(spannedString);
        tv_name.setText(sgginfo.getFromname());

        if (txtAnimator == null) {
            txtAnimator = new AnimatorSet();
            txtAnimator.playTogether(
                    ObjectAnimator.ofFloat(tv_count, "scaleX", 1, 0.5f, 1.4f, 1).setDuration(250),
                    ObjectAnimator.ofFloat(tv_count, "scaleY", 1, 0.5f, 1.4f, 1).setDuration(250)
            );
        }
        // Cancelling first makes rapid updates restart the pulse (scale 1, 0.5, 1.4, 1 over 250
        // ms) from its beginning.
        txtAnimator.cancel();

        setVisibility(VISIBLE);
        txtAnimator.start();

        // Every refresh pushes the 3000 ms hide deadline forward.
        startTimeTask();
    }

    /**
     * Maps a digit from 0 to 9 to its cached bitmap; any other value leaves the slot's current
     * image unchanged.
     */
    private void setNumber(ImageView iv, int i) {
        switch (i) {
            case 0:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number0));
                break;
            case 1:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number1));
                break;
            case 2:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number2));
                break;
            case 3:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number3));
                break;
            case 4:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number4));
                break;
            case 5:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number5));
                break;
            case 6:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number6));
                break;
            case 7:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number7));
                break;
            case 8:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number8));
                break;
            case 9:
                iv.setImageBitmap(ResBitmapCache.get(R.drawable.number9));
                break;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // The callback is shared by both slides, and only the slide-in has to make the view
        // visible before it moves.
        if (isStart) {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // After the slide-out, the view is hidden and its id is posted, so whoever listens for
        // GiftHideData knows which slot is free.
        if (!isStart) {
            setVisibility(View.INVISIBLE);
            giftHideData.viewId = getId();
            EventBus.getDefault().post(giftHideData);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    /**
     * Created lazily by the first startBigReward or startTimeTask; it is a cached pool, so the
     * reward loop and the poll can run at the same time on separate threads.
     */
    private ExecutorService mExecutorService;


    /**
     * Synchronized with the loop's final block, so the running flag and the generation counter
     * change together.
     */
    private synchronized void startBigReward() {
        if (isShowingBigReward) {
            return;
        }
        isShowingBigReward = true;
        needShowBigReward = true;
        final int gen = ++bigRewardGen;
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Every registered view raises its usage count; stopBigReward posts the matching false
        // event.
        EventBus.getDefault().post(new RewardBmUsingData(true));// 登记正在使用大奖图片，避免被释放
        //开启一个线程来控制大奖动画

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                while (needShowBigReward && gen == bigRewardGen) {
                    long start = DateUtil.getCurrentMS();
                    // The index walks frames 0 to 13 and wraps back to 0 below.
                    if (index == 0) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward0);
                    } else if (index == 1) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward1);
                    } else if (index == 2) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward2);
                    } else if (index == 3) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward3);
                    } else if (index == 4) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward4);
                    } else if (index == 5) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward5);
                    } else if (index == 6) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward6);
                    } else if (index == 7) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward7);
                    } else if (index == 8) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward8);
                    } else if (index == 9) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward9);
                    } else if (index == 10) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward10);
                    } else if (index == 11) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward11);
                    } else if (index == 12) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward12);
                    } else if (index == 13) {
                        bigRewardBm = ResBitmapCache.get(R.drawable.reward13);
                    }

                    rewardBitmapData.bitmap = bigRewardBm;
                    // Posted from the worker thread; onBitMapLoad then runs on the main thread and
                    // draws the frame.
                    EventBus.getDefault().post(rewardBitmapData);

                    index++;
                    index = index % 14;
                    long end = DateUtil.getCurrentMS();
                    // Sleeps only for what is left of the 100 ms period. If loading took 30 ms, it
                    // sleeps 70 ms; at 100 ms or more, the next frame starts at once.
                    long time = bigRewardDur - (end - start);
                    if (time > 0) {
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                synchronized (ShowingGiftView.this) {
                    // A loop replaced by a newer start must not clear the flag that the newer loop
                    // owns.
                    if (gen == bigRewardGen) {
                        isShowingBigReward = false;
                    }
                }
            }
        });

    }

    /**
     * The deadline is refreshed on every call, but a new poll is submitted only when none is
     * pending.
     */
    private void startTimeTask() {
        lastShowTime = DateUtil.getCurrentMS();
        if (!isCheckingTime) {
            isCheckingTime = true;
            if (mExecutorService == null) {
                mExecutorService = Executors.newCachedThreadPool();
            }
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    for (; ; ) {
                        // The check runs every 250 ms, so the hide event arrives between 3000 and
                        // about 3250 ms after the last refresh.
                        if (isTimeArrive()) {
                            isCheckingTime = false;
                            //时间到了，通知隐藏当前视图
                            hideGiftData.viewId = getId();
                            EventBus.getDefault().post(hideGiftData);
                            return;
                        }
                        try {
                            Thread.sleep(250);//250毫秒轮询检查一次
                        } catch (InterruptedException e) {
                        }
                    }
                }
            });
        }

    }

    /**
     * Hide events from all views arrive here, and only the one whose id matches this view's id is
     * acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallHideGift(HideGiftData event) {// 只隐藏当前窗口，其他的忽略
        if (event.viewId == getId()) {
            hide();
        }
    }

    /**
     * 时间是否到了：最后一次点亮后超过3000毫秒
     */
    private boolean isTimeArrive() {
        long current = DateUtil.getCurrentMS();
        // The deadline passes only when strictly more than 3000 ms have gone by since the last
        // refresh.
        return current - lastShowTime > 3000;
    }


    /**
     * The loop sees the cleared flag at its next check, after at most one frame period. The
     * release event is posted only when a loop was marked running, which keeps the add and remove
     * events paired.
     */
    private void stopBigReward() {
        needShowBigReward = false;
        //停止大奖逻辑 处理
        if (isShowingBigReward) {
            isShowingBigReward = false;
            EventBus.getDefault().post(new RewardBmUsingData(false));// 取消登记，计数归零后允许释放大奖图片
        }
    }

    /**
     * This must be called for the hide, usage count and frame events to reach this view; pair it
     * with unregisterEventBus.
     */
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * The count never drops below zero. For example, two views starting rewards make it 2, one
     * stopping makes it 1, and the second stopping makes it 0, which releases the frames.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardBMUsing(RewardBmUsingData event) {
        if (event.add) {
            rewardBMUsingCount++;
        } else if (rewardBMUsingCount > 0) {
            rewardBMUsingCount--;
            if (rewardBMUsingCount == 0) {
                // 无人使用时释放所有大奖帧图片
                releaseBigReward();
            }
        }
    }

    /**
     * The event's payload is not read; the frame comes from this view's own bigRewardBm field, and
     * a recycled frame is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitMapLoad(BitmapData data) {
        if (bigRewardBm != null && !bigRewardBm.isRecycled()) {
            iv_reward.setImageBitmap(bigRewardBm);
        }
    }

    private void releaseBigReward() {
        // The image is cleared first, so the view no longer draws a bitmap that is about to be
        // recycled.
        iv_reward.setImageBitmap(null);
        // Takes each of the 14 frames from the cache, recycles it if it is not already recycled,
        // and leaves bigRewardBm null at the end.
        for (int index = 0; index < 14; index++) {
            if (index == 0) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward0);
            } else if (index == 1) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward1);
            } else if (index == 2) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward2);
            } else if (index == 3) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward3);
            } else if (index == 4) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward4);
            } else if (index == 5) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward5);
            } else if (index == 6) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward6);
            } else if (index == 7) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward7);
            } else if (index == 8) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward8);
            } else if (index == 9) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward9);
            } else if (index == 10) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward10);
            } else if (index == 11) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward11);
            } else if (index == 12) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward12);
            } else if (index == 13) {
                bigRewardBm = ResBitmapCache.get(R.drawable.reward13);
            }
            if (bigRewardBm != null) {
                if (!bigRewardBm.isRecycled()) {
                    bigRewardBm.recycle();
                }
                bigRewardBm = null;
            }
        }
    }
}
