/*
 * Shows a cached launch image with a skip countdown before opening Main2Activity, or goes straight
 * there when no image can be shown. When the image named by "picpath" is not in DIR.CACHE_PICTURE,
 * it is downloaded for a later launch and this launch moves on. A worker thread decodes a cached
 * file and posts a BitmapData event, then a TimeData event every second. EventBus delivers these
 * on the main thread, and nextActivity runs at most once whether the skip button, the timer or a
 * missing image calls it.
 */
package com.bratetix.taobaobei.module.welcome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.util.HttpUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 欢迎页面
 */
public class WelcomImgActivity extends BaseActivity {

    private ImageView iv_welcome;
    private TextView tv_skip;
    /**
     * The worker decrements this each second, so a start of 3 posts 3, 2, 1 and 0, about four
     * seconds in all.
     */
    private int delayTime = 3;
    private String txt = "";
    /**
     * Set once by nextActivity; the countdown loop reads it to stop early after a skip.
     */
    private boolean isExited = false;
    /**
     * onDestroy sets this to null under the activity lock, and the worker compares its captured
     * reference with it.
     */
    private BitmapData bitmapData;
    private TimeData timeData;
    private ExecutorService mExecutorService;
    private String mLauncherImg;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WelcomImgActivity.class);
        } else {
            intent.setClass(context, WelcomImgActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_welcomimg);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mLauncherImg = intent.getStringExtra("picpath");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so both @Subscribe
        // methods receive events for the activity's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txt = getResources().getString(R.string.Welcome_txt_1);
        if (TextUtils.isEmpty(mLauncherImg)) {
            nextActivity();
        } else {

            // Example: a path ending in "/a/launch.jpg" gives the filename "launch.jpg", looked up
            // as DIR.CACHE_PICTURE + "launch.jpg". A string without "/" is used whole.
            String[] spstr = mLauncherImg.split("/");
            String filename = spstr[spstr.length - 1];
            File launPic = new File(DIR.CACHE_PICTURE + filename);
            if (launPic.exists()) {
                loadBitmap(launPic.getAbsolutePath());
            } else {
                //本地没有缓存，先下载，本次不展示
                HttpUtils.getInstance().load(mLauncherImg, launPic.getAbsolutePath(), new HttpListener());

                nextActivity();
            }
        }
    }

    /**
     * 加载图片
     */
    private void loadBitmap(final String filepath) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        // Captured so the worker can tell by identity whether onDestroy has since cleared
        // bitmapData.
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.getBitmapHD(filepath);
                    synchronized (WelcomImgActivity.this) {
                        if (bitmapData != data) {
                            // The page was destroyed during the decode, so the bitmap is not kept.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }

                if (timeData == null) {
                    timeData = new TimeData();
                }
                timeData.time = String.valueOf(delayTime);

                EventBus.getDefault().post(data);
                // Trace with delayTime 3: each pass sleeps one second, posts the current value and
                // decrements. At -1 the loop ends, and nextActivity does nothing if a skip has
                // already left the page.
                while (delayTime >= 0) {
                    if (isExited) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // shutdownNow in onDestroy interrupts this sleep, and returning here stops
                        // the destroyed page from navigating.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    timeData.time = String.valueOf(delayTime);
                    EventBus.getDefault().post(timeData);
                    delayTime--;
                }
                nextActivity();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_welcome.setImageBitmap(bitmap);

                float sW = DisplayUtil.getDisplayMetrics(this).widthPixels;
                float sH = DisplayUtil.getDisplayMetrics(this).heightPixels;
                float bW = bitmap.getWidth();
                float bH = bitmap.getHeight();
                // Fills the screen and keeps the aspect ratio. On a 1080x1920 screen a 1000x1000
                // bitmap first gives scaledHeight = 1080, less than 1920, so it is rescaled by 1.92
                // to 1920x1920.
                float scale = sW / bW;
                float scaledHeight = bH * scale;

                // Example for the other branch: a 1000x2500 bitmap on a 1080x1920 screen scales by
                // 1.08 to 1080x2700, which is taller than the screen.
                if (scaledHeight < sH) {
                    scale = sH / bH;
                    int scaledWidth = (int) (bW * scale);
                    iv_welcome.getLayoutParams().width = scaledWidth;
                    iv_welcome.getLayoutParams().height = (int) sH;
                } else {
                    iv_welcome.getLayoutParams().width = (int) sW;
                    iv_welcome.getLayoutParams().height = (int) scaledHeight;
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeNotify(TimeData data) {
        if (data != null) {
            tv_skip.setText(txt + " " + data.time);
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            // shutdown refuses new tasks, and shutdownNow then interrupts a running countdown.
            mExecutorService.shutdownNow();
        }
        // Uses the same lock as the worker, so a decode that finishes now either stores its bitmap
        // before it is recycled here or sees null and recycles its own.
        synchronized (this) {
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

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_welcome = (ImageView) findViewById(R.id.iv_welcome);
        tv_skip = (TextView) findViewById(R.id.tv_skip);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_skip.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_skip:
                //跳过
                nextActivity();
                break;
        }
    }

    /**
     * 跳转主页面
     */
    private synchronized void nextActivity() {
        // The timer thread and a skip tap may both reach this point, but the lock and the flag
        // start Main2Activity only once.
        if (!isExited) {
            isExited = true;
            Main2Activity.startFrom(this, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole application instead of returning to an earlier page.
        App.getApp().exitApplication(false);
    }
}
