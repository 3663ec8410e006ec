/*
 * Shows custom fly-screen messages that slide across this layout. onGetFlyMsg hands each message
 * to a cached thread pool that is created on first use. On that pool, formatMsg copies the server
 * fields into the item, then loadCostumFlyMsg downloads the background image into a temp file,
 * copies it into the room directory, caches the decoded bitmap by file name and posts the item on
 * the EventBus. onCallToShowFlyMsg receives it on the main thread, adds a canvas view and animates
 * it from the right edge to the left, counting the views that use each bitmap so the last one to
 * finish recycles it. Items are shown only between registerEventBus and unregisterEventBus, and
 * release stops the pool and recycles every cached bitmap.
 */
package com.bratetix.taobaobei.widget.view.roomflymsg;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bratetix.live.entity.CostumFlyMsgExtra;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;
import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用于显示自定义飞屏的显示
 */
public class RoomFlyMsgFL extends FrameLayout {

    /**
     * Set to null by release; a later message creates a fresh pool, so loads can resume after a
     * release.
     */
    private ExecutorService mExecutorService;
    /**
     * Absolute temp-file paths now being downloaded, shared by pool threads and guarded by the
     * list's own monitor.
     */
    private ArrayList<String> mLoadingPngs = new ArrayList<>();
    /**
     * Decoded backgrounds keyed by the message's file name; access locks on the map because pool
     * threads and the main thread both use it.
     */
    private HashMap<String, Bitmap> mFlyMsgBgBmps = new HashMap<>();
    /**
     * Number of on-screen views per file name; it is touched only from main-thread code (the
     * subscriber and animation callbacks), so it has no lock.
     */
    private HashMap<String, Integer> mFlyMsgBgUse;
    private Listener listener;
    /**
     * Set by unregisterEventBus and cleared by registerEventBus; while it is true, onGetFlyMsg
     * drops messages.
     */
    private boolean isReleased = false;

    public RoomFlyMsgFL(@NonNull Context context) {
        super(context);
    }

    public RoomFlyMsgFL(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomFlyMsgFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomFlyMsgFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Works only when the parent gives RelativeLayout params; any other params type throws
     * ClassCastException.
     */
    public void setBottomHeight(int height) {
        ((RelativeLayout.LayoutParams) getLayoutParams()).bottomMargin = height;
    }

    public void setLeftAndRight(int left, int right) {
        ((RelativeLayout.LayoutParams) getLayoutParams()).leftMargin = left;
        ((RelativeLayout.LayoutParams) getLayoutParams()).rightMargin = right;
    }

    public void onGetFlyMsg(CostumFlyMsgExtra extra,FlyMsgItem flyMsgItem){
        if (isReleased) {
            return;
        }
        submitLoadFlyBm(extra,flyMsgItem);
    }

    /**
     * shutdownNow interrupts running loads, so a thread waiting on mLoadingPngs gives up its
     * message.
     */
    public void release() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }

        if (mFlyMsgBgUse != null) {
            mFlyMsgBgUse.clear();
        }
        if (mFlyMsgBgBmps != null) {
            synchronized (mFlyMsgBgBmps) {
                for (Bitmap value : mFlyMsgBgBmps.values()) {
                    if (value != null && !value.isRecycled()) {
                        value.recycle();
                    }
                }
                mFlyMsgBgBmps.clear();
            }
        }

    }

    public void registerEventBus() {
        EventBus.getDefault().register(this);
        this.isReleased = false;
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
        this.isReleased = true;
    }

    /**
     * Both steps run in order on one pool thread because loadCostumFlyMsg needs the filename and
     * bg_url that formatMsg sets. A NumberFormatException from formatMsg is kept in the Future
     * that submit returns, which nothing reads, so that message is dropped without any sign.
     */
    private void submitLoadFlyBm(final CostumFlyMsgExtra extra, final FlyMsgItem flyMsgItem) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatMsg(extra, flyMsgItem);
                loadCostumFlyMsg(flyMsgItem);
            }
        });
    }

    /**
     * Parses the extra's numeric string fields into the item. filename keeps the raw background
     * name, which later serves as both the cache key and the on-disk name.
     */
    private void formatMsg(CostumFlyMsgExtra extra, FlyMsgItem flyMsgItem) {
        if (flyMsgItem.type == 2) {//默认消息，如果没有任何文字，给个默认的
            if (TextUtils.isEmpty(flyMsgItem.msg)) {
                flyMsgItem.msg = getResources().getString(R.string.ROOM_tip_20);
            }
        }
        flyMsgItem.bg_url = NetConfig.getCostumFly(extra.getBg());
        flyMsgItem.filename = extra.getBg();
        flyMsgItem.skiproomnumber = extra.getSkiproomnumber();
        ArrayList<CostumFlyMsgExtra.ColorRange> colors = extra.getColors();
        if (colors != null && colors.size() != 0) {
            ArrayList<MColor> colorArrayList = new ArrayList<>();
            for (CostumFlyMsgExtra.ColorRange color : colors) {
                MColor mColor = new MColor();
                mColor.color = color.getColor();
                mColor.start = Integer.valueOf(color.getStart());
                mColor.end = Integer.valueOf(color.getEnd());
                colorArrayList.add(mColor);
            }
            flyMsgItem.colors = colorArrayList;
        }
        flyMsgItem.txtsize = Float.valueOf(extra.getSize());
        flyMsgItem.txtcolor = extra.getColor();
        flyMsgItem.paddingleft = Integer.valueOf(extra.getPl());
        flyMsgItem.paddingright = Integer.valueOf(extra.getPr());
        flyMsgItem.paddingtop = Integer.valueOf(extra.getSizeTop());
        flyMsgItem.staytime = Long.valueOf(extra.getStaytime());
        flyMsgItem.nl = Integer.valueOf(extra.getNl());
        flyMsgItem.nt = Integer.valueOf(extra.getNt());
        flyMsgItem.nr = Integer.valueOf(extra.getNr());
        flyMsgItem.nb = Integer.valueOf(extra.getNb());
        flyMsgItem.positiony = Float.valueOf(extra.getPos());
        flyMsgItem.avatarsize = Integer.valueOf(extra.getAsize());

        flyMsgItem.avatar_marleft = Integer.valueOf(extra.getAleft());
        flyMsgItem.avatar_martop = Integer.valueOf(extra.getAtop());

    }

    /**
     * 下载自定义飞屏的图片
     */
    private void loadCostumFlyMsg(FlyMsgItem flyMsgItem) {
        // Runs on a pool thread. Downloading into the temp directory and only then copying means a
        // failed download never leaves a partial file under the final name.
        if (mLoadingPngs == null) {
            mLoadingPngs = new ArrayList<>();
        }

        File file = new File(DIR.ROOM + flyMsgItem.filename);
        File tempfile = new File(DIR.ROOMTEMP + flyMsgItem.filename);
        // A file name that resolves outside either directory, e.g. one containing ../, marks the
        // item failed, so it is never shown.
        if (!isInsideDir(DIR.ROOM, file) || !isInsideDir(DIR.ROOMTEMP, tempfile)) {
            flyMsgItem.success = false;
            return;
        }
        flyMsgItem.bg_file = file.getAbsolutePath();
        // Assumed true when the file already exists; the download branch below overwrites it with
        // the real outcome.
        flyMsgItem.success = true;
        if (!file.exists()) {

            // Another thread is downloading the same file, so poll every 500 ms until it finishes.
            // An interrupt abandons the wait and the message.
            synchronized (mLoadingPngs) {
                while (mLoadingPngs.size() > 0 && mLoadingPngs.contains(tempfile.getAbsolutePath())) {//有人在下了，等着
                    try {
                        mLoadingPngs.wait(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        flyMsgItem.success = false;
                        return;
                    }
                }
                // The path is claimed inside the same lock as the wait, which stops two threads
                // from downloading the same file at once.
                mLoadingPngs.add(tempfile.getAbsolutePath());
            }

            boolean success = HttpUtils.getInstance().executeLoad(flyMsgItem.bg_url, tempfile.getAbsolutePath(), new HttpListener());
            if (success) {
                boolean copysuccess = FileUtil.copyFileResult(tempfile.getAbsolutePath(), file.getAbsolutePath());
                if (copysuccess) {
                    flyMsgItem.success = true;
                } else {
                    flyMsgItem.success = false;
                }
            } else {
                flyMsgItem.success = false;
            }
            // Released whether or not the download worked; a thread that was waiting then claims
            // the path and runs its own download.
            synchronized (mLoadingPngs) {
                mLoadingPngs.remove(tempfile.getAbsolutePath());
            }
        }
        if (flyMsgItem.success) {
            if (mFlyMsgBgBmps == null) {
                mFlyMsgBgBmps = new HashMap<>();
            }
            Bitmap bitmap;
            // Reuses a bitmap already decoded for the same file name.
            synchronized (mFlyMsgBgBmps) {
                bitmap = mFlyMsgBgBmps.get(flyMsgItem.filename);
            }
            if (bitmap == null) {
                // Any Throwable, including OutOfMemoryError while decoding, leaves bitmap null, so
                // the item is not posted.
                try {
                    bitmap = BitmapUtil.getBitmapHD(flyMsgItem.bg_file);
                    synchronized (mFlyMsgBgBmps) {
                        mFlyMsgBgBmps.put(flyMsgItem.filename, bitmap);
                    }
                } catch (Throwable e) {

                }
            }
            if (bitmap != null) {
                // Delivered to onCallToShowFlyMsg on the main thread, but only while this view is
                // registered.
                EventBus.getDefault().post(flyMsgItem);
            }
        }
    }

    /**
     * Main-thread half of the pipeline: builds one view per item, places it and runs the fly
     * animation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToShowFlyMsg(final FlyMsgItem flyMsgItem) {
        Bitmap bitmap;
        synchronized (mFlyMsgBgBmps) {
            bitmap = mFlyMsgBgBmps.get(flyMsgItem.filename);
        }
        if (bitmap == null) {
            // The cached bitmap was dropped before this item arrived, so it is loaded again.
            if (mExecutorService != null) {
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        loadCostumFlyMsg(flyMsgItem);
                    }
                });
            }
            // If there is no pool, e.g. after release, the item is dropped; otherwise the reload
            // posts it again and it comes back here.
            return;
        }

        if (mFlyMsgBgUse == null) {
            mFlyMsgBgUse = new HashMap<>();
        }
        // Counts views that share this bitmap; a missing or non-positive count restarts at 1, e.g.
        // two overlapping items with the same background bring it to 2.
        Integer integer = mFlyMsgBgUse.get(flyMsgItem.filename);
        if (integer != null && integer > 0) {
            integer = integer + 1;
        } else {
            integer = 1;
        }
        mFlyMsgBgUse.put(flyMsgItem.filename, integer);

        final CostumFlyMsgCanvasView cfmcvw = new CostumFlyMsgCanvasView(getContext());
        cfmcvw.setMsgInfo(flyMsgItem, bitmap);
        addView(cfmcvw);
        if (listener != null) {
            cfmcvw.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(flyMsgItem);
                }
            });
        }

        DisplayMetrics displayMetrics = DisplayUtil.getDisplayMetrics(getContext());
        // Starts fully past the right edge, using the screen width rather than this layout's
        // width.
        float startx = displayMetrics.widthPixels;
        cfmcvw.setTranslationX(startx);

        float positiony = flyMsgItem.positiony;
        // positiony is a percentage of this layout's height; e.g. height 1000, positiony 90 and
        // view height 150 give y = 900, which overflows and is clamped to 850.
        if (positiony >= 0 && positiony <= 100) {//指定了位置
            int y = (int) (getHeight() * positiony / 100);
            if (y + cfmcvw.getMyHeight() > getHeight()) {
                y = getHeight() - cfmcvw.getMyHeight();
            }
            cfmcvw.setTranslationY(y);
        } else {
            // Any out-of-range value, such as a negative one, picks a random y between a tenth and
            // three fifths of the height, e.g. 100 to 600 for height 1000.
            int start = getHeight() / 10 * 1;
            int end = getHeight() / 5 * 3;
            int y = (int) (start + Math.random() * (end - start));
            cfmcvw.setTranslationY(y);
        }

        // The 42 keyframes are spread evenly over the animation fraction, giving 41 segments. The
        // view slides in during the first 1/41, holds at x = 0 and slides out to the left during
        // the last 1/41. With a staytime of 8200 ms each slide takes about 200 ms before the
        // default ease-in/ease-out timing shifts it.
        ObjectAnimator translationUp = ObjectAnimator.ofFloat(cfmcvw, "translationX"
                , startx
                , 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
                , 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
                , 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
                , 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
                , 0f - startx);

        // staytime is in milliseconds and covers the whole pass, slides included.
        translationUp.setDuration(flyMsgItem.staytime);
        translationUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once no view uses the bitmap, it is removed from the cache and recycled, so a
                // later item with the same background loads it again. Any exception here is
                // ignored.
                try {
                    removeView(cfmcvw);
                    Integer integer = mFlyMsgBgUse.get(flyMsgItem.filename);
                    integer = integer - 1;
                    mFlyMsgBgUse.put(flyMsgItem.filename, integer);
                    if (integer <= 0) {
                        Bitmap bitmap;
                        synchronized (mFlyMsgBgBmps) {
                            bitmap = mFlyMsgBgBmps.remove(flyMsgItem.filename);
                        }
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }

                } catch (Exception e) {
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translationUp.start();

    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. Appending x and taking
     * the parent yields the canonical form of a dir that ends with a separator, e.g. /a/room/
     * gives /a/room. The trailing separator added below keeps /a/roomb/f from matching /a/room,
     * and any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            File base = new File(dir + "x").getCanonicalFile().getParentFile();
            if (base == null) {
                return false;
            }
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only views created after this call get the click handler.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClick(FlyMsgItem flyMsgItem);
    }
}
