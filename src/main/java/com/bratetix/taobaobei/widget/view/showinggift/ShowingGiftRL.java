/*
 * Shows gift messages in two ShowingGiftView slots and queues the rest until a slot frees.
 * onGetGift appends gifts to a pending list that one background loader drains in order,
 * downloading a gift's animation package when its config version differs from the listed uptime,
 * and reading that config for flash mode and scale. operateGift puts each gift in a free slot,
 * refreshes a slot showing the same gift from the same sender, or parks it in an overflow queue. A
 * GiftHideData event frees a slot and starts a checker that re-offers queued gifts. Gift data
 * reaches the views as ShowGiftData events handled on the main thread.
 */
package com.bratetix.taobaobei.widget.view.showinggift;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bratetix.live.entity.SGGInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.shop.Gift;
import com.bratetix.taobaobei.pojo.shop.HorseGroup;
import com.bratetix.taobaobei.pojo.shop.HorseItem;
import com.bratetix.taobaobei.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.DataTransUtil;
import lib.util.DateUtil;
import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 礼物消息展示控件
 */
public class ShowingGiftRL extends RelativeLayout {
    /**
     * Every constructor ends in init, so the child layout, both slot views and the overflow queues
     * exist before any other method runs.
     */
    public ShowingGiftRL(Context context) {
        super(context);
        init();
    }

    public ShowingGiftRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowingGiftRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = 21)
    public ShowingGiftRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private LinearLayout parentLL;
    private ShowingGiftView gift1;
    private ShowingGiftView gift2;
    private RelativeLayout.LayoutParams lpParent;
    /**
     * Current gift of gift1 and gift2, where null marks a free slot; both are read and written
     * only while holding this object's monitor.
     */
    private SGGInfo sggInfo1;
    private SGGInfo sggInfo2;

    private ExecutorService mExecutorService;
    /**
     * Minimum length in milliseconds of one checker pass, so the checker re-offers at most about
     * ten queued gifts per second.
     */
    private long dur = 100;
    /**
     * True while a checker task is submitted or running; changed only under this object's monitor,
     * so at most one checker exists at a time.
     */
    private boolean isChecking = false;
    /**
     * Overflow queues for gifts that found both slots busy with other gifts.
     */
    private ConcurrentLinkedQueue<SGGInfo> mTempGiftQueue1;
    private ConcurrentLinkedQueue<SGGInfo> mTempGiftQueue2;
    /**
     * Which overflow queue took the last gift; it is kept as is when both queues are non-empty.
     */
    private int tempIndex = 1;
    /**
     * Set by unregisterEventBus; the loader checks it before each gift and submitLoadSmallLux
     * starts nothing while it is true.
     */
    private boolean isReleaseed = false;
    private boolean isLoading = false;
    /**
     * Guards mGettedGifts and isLoading between onGetGift, registerEventBus and the loader thread.
     */
    private final Object mGiftsLock = new Object();

    /**
     * Gifts waiting for their resources, in arrival order; the head stays in the list while the
     * loader works on it.
     */
    private ArrayList<SGGInfo> mGettedGifts;
    /**
     * Gift ids whose download is in progress, so a second request for the same id waits for the
     * first to finish.
     */
    private ArrayList<String> mLoadingGifts;
    /**
     * The gift and horse lists are read from preferences on first lookup and then reused without
     * reloading.
     */
    private ArrayList<Gift> mAllGifts;
    private ArrayList<HorseGroup> mAllHorses;

    private void init() {
        // Inflating with this as root but not attaching gives the child RelativeLayout params,
        // which the cast below relies on.
        parentLL = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_showinggift, this, false);
        addView(parentLL);
        lpParent = (LayoutParams) parentLL.getLayoutParams();
        gift1 = (ShowingGiftView) parentLL.findViewById(R.id.gift1);
        gift2 = (ShowingGiftView) parentLL.findViewById(R.id.gift2);
        gift1.setVisibility(View.INVISIBLE);
        gift2.setVisibility(View.INVISIBLE);

        mTempGiftQueue1 = new ConcurrentLinkedQueue<>();
        mTempGiftQueue2 = new ConcurrentLinkedQueue<>();
    }

    public void setGiftHeight(int height) {
        // Sets the child layout's bottom margin in pixels; re-assigning the params makes the
        // layout take the new margin.
        lpParent.bottomMargin = height;
        parentLL.setLayoutParams(lpParent);
    }

    /**
     * 获取到的礼物对象，准备提交给对应控件显示,逻辑处理放到这
     * 获取数据后，等待对应的礼物资源下载完毕后，放到排队显示逻辑里去
     *
     * @param giftinfo
     */
    public void onGetGift(SGGInfo giftinfo) {
        synchronized (mGiftsLock) {
            if (mGettedGifts == null) {
                mGettedGifts = new ArrayList<>();
            }
            // Gifts added while unregistered stay listed without a loader, and registerEventBus
            // later resumes loading them.
            mGettedGifts.add(giftinfo);
            // Only a gift arriving while no loader runs starts one; the running loader keeps taking later
            // additions in arrival order.
            if (!isLoading) {
                submitLoadSmallLux();
            }
        }
    }

    private synchronized void addGift(SGGInfo sggInfo) {
        // Stamps the gift with the current time; operateGift stamps it again on each placement
        // attempt.
        sggInfo.setTime(DateUtil.getCurrentMS());
        // An empty queue 1 is chosen first, else an empty queue 2, else the queue used last; e.g.
        // with A in queue 1 and queue 2 empty, tempIndex becomes 2 and a new gift that finds both
        // slots busy waits in queue 2.
        if (mTempGiftQueue1.size() == 0) {
            tempIndex = 1;
        } else if (mTempGiftQueue2.size() == 0) {
            tempIndex = 2;
        }
        if (tempIndex == 1) {
            operateGift(sggInfo, mTempGiftQueue1);
        } else {
            operateGift(sggInfo, mTempGiftQueue2);
        }
    }

    private boolean isGift1Empty() {
        return sggInfo1 == null;

    }

    private boolean isGift2Empty() {
        return sggInfo2 == null;

    }

    /**
     * Matches on gift id and sender id; callers test isGift1Empty first, because sggInfo1 must be
     * non-null here.
     */
    private boolean isShow1Gift(SGGInfo sggInfo) {
        return sggInfo.getGiftid().equals(sggInfo1.getGiftid()) && sggInfo.getFromid().equals(sggInfo1.getFromid());
    }

    private boolean isShow2Gift(SGGInfo sggInfo) {
        return sggInfo.getGiftid().equals(sggInfo2.getGiftid()) && sggInfo.getFromid().equals(sggInfo2.getFromid());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowGift(ShowGiftData data) {
        // Handled on the main thread, so posts from the loader and checker threads reach the views
        // there; isnew starts a fresh display, otherwise the shown one is updated.
        if (data.isnew) {
            data.showingGiftView.newSgginfo(data.sggInfo);
        } else {
            data.showingGiftView.setSgginfo(data.sggInfo);
        }
    }

    /**
     * Registers both views and this; clearing isReleaseed under mGiftsLock and restarting the
     * loader resumes gifts left pending by an earlier unregister.
     */
    public void registerEventBus() {
        gift1.registerEventBus();
        gift2.registerEventBus();
        EventBus.getDefault().register(this);
        synchronized (mGiftsLock) {
            isReleaseed = false;
            if (mGettedGifts != null && mGettedGifts.size() > 0 && !isLoading) {
                submitLoadSmallLux();
            }
        }
    }

    /**
     * Only flags release: a running loader finishes its current gift, stops before the next one,
     * and the remaining gifts stay listed.
     */
    public void unregisterEventBus() {
        gift1.unregisterEventBus();
        gift2.unregisterEventBus();
        EventBus.getDefault().unregister(this);
        isReleaseed = true;
    }

    /**
     * Drops queued gifts but not the pending list; shutdownNow also interrupts running worker
     * threads and discards tasks not yet started.
     */
    public void release() {
        mTempGiftQueue1.clear();
        mTempGiftQueue2.clear();
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        gift1.finalRelease();
        gift2.finalRelease();
    }

    /**
     * 启动一个线程来迫切检查情况
     */
    private synchronized void startCheckGift() {
        // When a checker already runs, a later hide event adds nothing, since that checker's loop
        // keeps going while any queue holds gifts.
        if (!isChecking) {
            isChecking = true;
            if (mExecutorService == null) {
                mExecutorService = Executors.newCachedThreadPool();
            }
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Each pass takes one gift from a non-empty queue and re-offers it through
                    // operateGift; while both slots stay busy it lands in the other queue, so
                    // waiting gifts alternate between the queues until a slot frees.
                    while (mTempGiftQueue1.size() + mTempGiftQueue2.size() > 0) {
                        long start = DateUtil.getCurrentMS();
                        synchronized (ShowingGiftRL.this) {
                            if (mTempGiftQueue1.size() == 0) {
                                tempIndex = 1;
                            } else if (mTempGiftQueue2.size() == 0) {
                                tempIndex = 2;
                            }
                            if (tempIndex == 1) {
                                operateGift(mTempGiftQueue2.poll(), mTempGiftQueue1);
                            } else {
                                operateGift(mTempGiftQueue1.poll(), mTempGiftQueue2);
                            }
                        }
                        long end = DateUtil.getCurrentMS();
                        // Pads each pass to dur: a pass taking 30 ms sleeps 70 ms, one taking 120
                        // ms does not sleep.
                        long time = dur - (end - start);
                        if (time > 0) {
                            try {
                                Thread.sleep(time);
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                    // Re-checks under the monitor because addGift also holds it: a gift queued
                    // after the loop's last size check would otherwise wait until the next hide
                    // event.
                    synchronized (ShowingGiftRL.this) {
                        isChecking = false;
                        if (mTempGiftQueue1.size() + mTempGiftQueue2.size() > 0) {
                            startCheckGift();
                        }
                    }
                }
            });
        }
    }

    /**
     * Tests in order a free slot 1, the same gift from the same sender in slot 1, a free slot 2, a
     * match in slot 2, else the queue; a match updates the slot in place with isnew false, so
     * repeats join the shown display instead of waiting.
     */
    private synchronized void operateGift(SGGInfo sggInfo, ConcurrentLinkedQueue queue) {
        sggInfo.setTime(DateUtil.getCurrentMS());
        if (isGift1Empty()) {/************gift1空的情况****************/
            sggInfo1 = sggInfo;
            // Flash gifts get their animation preloaded with the scale read from config; other
            // gifts call release on the view first.
            if (sggInfo.isflash()) {
                gift1.preloadFlash(sggInfo.getGiftid(), sggInfo.getFlashscale());
            } else {
                gift1.release();
            }
            EventBus.getDefault().post(new ShowGiftData(sggInfo1, gift1, true));
        } else if (isShow1Gift(sggInfo)) {/************sggInfo 是否正在gift1播放****************/
            sggInfo1 = sggInfo;
            EventBus.getDefault().post(new ShowGiftData(sggInfo1, gift1, false));
        } else {
            if (isGift2Empty()) {/************gift2空的情况****************/
                sggInfo2 = sggInfo;
                if (sggInfo.isflash()) {
                    gift2.preloadFlash(sggInfo.getGiftid(), sggInfo.getFlashscale());
                } else {
                    gift2.release();
                }
                EventBus.getDefault().post(new ShowGiftData(sggInfo2, gift2, true));
            } else if (isShow2Gift(sggInfo)) {/************sggInfo 是否正在gift2播放****************/
                sggInfo2 = sggInfo;
                EventBus.getDefault().post(new ShowGiftData(sggInfo2, gift2, false));
            } else {/************排队等待****************/
                queue.add(sggInfo);
            }
        }

    }

    /**
     * Runs on an EventBus background thread; the view id selects the slot to free, and an id
     * matching neither view frees nothing but still starts a checker.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCallHideGift(GiftHideData event) {
        synchronized (this) {
            if (event.viewId == gift1.getId()) {
                sggInfo1 = null;
            } else if (event.viewId == gift2.getId()) {
                sggInfo2 = null;
            }
        }
        //启动迫切检查线程
        startCheckGift();
    }

    private void submitLoadSmallLux() {
        // Both callers hold mGiftsLock, so isLoading is set before any other onGetGift can test
        // it; while released, nothing starts and isLoading keeps its value.
        if (!isReleaseed) {
            isLoading = true;
            if (mExecutorService == null) {
                mExecutorService = Executors.newCachedThreadPool();
            }
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The head is removed only after it has been queued; the isLoading flag keeps
                    // onGetGift from starting a second loader meanwhile; the loop stops
                    // once released.
                    while (true) {
                        SGGInfo giftinfo;
                        synchronized (mGiftsLock) {
                            if (mGettedGifts.size() == 0 || isReleaseed) {
                                isLoading = false;
                                return;
                            }
                            giftinfo = mGettedGifts.get(0);
                        }
                        // Download and config reading run outside the lock so new gifts can be
                        // appended meanwhile; the loader blocks for the whole transfer.
                        downLoadLux(giftinfo.getGiftid());

                        onSmallLuxReady(giftinfo);

                        synchronized (mGiftsLock) {
                            // Removing index 0 removes the gift just handled, since in this class
                            // only the loader removes and other code only appends.
                            mGettedGifts.remove(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * 下载小动画到本地，并且解压
     *
     * @param giftid
     */
    private void downLoadLux(String giftid) {
        if (mLoadingGifts == null) {
            mLoadingGifts = new ArrayList<>();
        }
        // Waits in one-second steps while another download of the same id is marked in progress.
        while (mLoadingGifts.size() > 0 && mLoadingGifts.contains(giftid)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        mLoadingGifts.add(giftid);
        try {
            File configf = new File(DIR.ROOM + giftid + "/config.ini");
            // 配置文件config版本和最新的版本比较，如果不同则重新加载
            String uptime = "";
            boolean have = false;
            // Looks the id up in the gift list first, then in every horse group, and takes the
            // matching entry's uptime as the expected version.
            if (mAllGifts == null) {
                mAllGifts = App.getApp().getGiftListFromPreference();
            }
            for (Gift gift : mAllGifts) {
                try {
                    if (giftid.equals(gift.id)) {
                        uptime = gift.uptime;
                        have = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }
            if (!have) {
                if (mAllHorses == null) {
                    mAllHorses = App.getApp().getHorseListFromPreference();
                }
                for (HorseGroup group : mAllHorses) {
                    for (HorseItem gift : group.horses) {
                        try {
                            if (giftid.equals(gift.id)) {
                                uptime = gift.uptime;
                                have = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // An id found in neither list is not downloaded; onSmallLuxReady then decides from
            // whatever files already exist for it.
            if (!have) {
                mLoadingGifts.remove(giftid);
                return;
            }
            boolean needload ;
            // A download is needed when config.ini is missing or unreadable, fails to parse as
            // JSON, or holds a version string different from uptime.
            if (configf.exists()) {
                try {
                    String configjson = new String(DataTransUtil.File2byte(configf.getAbsolutePath()), "UTF-8");
                    String version = new JSONObject(configjson).optString("version");
                    if (version.equals(uptime)) {
                        needload = false;
                    } else {
                        needload = true;
                    }

                } catch (Exception e) {
                    needload = true;
                }

            } else {
                needload = true;
            }
            if (needload) {
                // uptime is put in the query string, so each new version gets a distinct URL.
                String url = NetConfig.getGift(giftid + ".zip?" + uptime);
                File tempfile = new File(DIR.ROOMTEMP + giftid + ".zip");
                boolean load = HttpUtils.getInstance().executeLoad(url, tempfile.getAbsolutePath(), new HttpListener());
                // Only a successful download is extracted into the gift's folder under DIR.ROOM; a
                // failed one leaves any existing files untouched.
                if (load) {
                    FileUtil.unZipFile(tempfile, DIR.ROOM + giftid, "ZIP_PASSWORD_PLACEHOLDER");
                }
            }

        } catch (Exception e) {
            // Any failure is logged, and the id is still unmarked below, so requests waiting for
            // it continue.
            Log.e("tag_e", "downLoadLux: ", e);
        }
        mLoadingGifts.remove(giftid);
    }

    private void onSmallLuxReady(SGGInfo giftinfo) {
        //判断是否是swf文件，如果是swf文件，设置isflash=false
        if (!TextUtils.isEmpty(giftinfo.getGiftflash()) && giftinfo.getGiftflash().contains("swf")) {
            giftinfo.setIsflash(false);
        } else {
            File configf = new File(DIR.ROOM + giftinfo.getGiftid() + "/config.ini");
            if (configf.exists()) {
                giftinfo.setIsflash(true);
                try {
                    String configjson = new String(DataTransUtil.File2byte(configf.getAbsolutePath()), "UTF-8");
                    // size_x becomes the flash scale, and optInt gives 0 when the key is absent; a
                    // read or parse failure turns flash mode off instead.
                    int size_xi = new JSONObject(configjson).optInt("size_x");
                    giftinfo.setFlashscale(size_xi);
                } catch (Exception e) {
                    giftinfo.setIsflash(false);
                }
            } else {
                giftinfo.setIsflash(false);
            }
        }
        // Ready gifts go to placement in the order the loader finishes them, which is their
        // arrival order.
        addGift(giftinfo);
    }
}
