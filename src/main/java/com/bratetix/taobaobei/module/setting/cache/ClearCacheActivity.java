/*
 * Shows the size of three on-disk caches (DIR.CACHE_GLIDE, DIR.ROOM, and DIR.TEMP plus
 * DIR.ROOMTEMP) and clears one when its row is tapped. Size scans and deletions run on a cached
 * thread pool created on first use. Each result is stored in one holder object per cache and
 * posted through EventBus, and main-thread subscribers copy the stored string into the matching
 * TextView. A per-cache clear counter makes a scan that started before a clear discard its result.
 * The three caches follow the same pattern in parallel methods.
 */
package com.bratetix.taobaobei.module.setting.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.util.ImageUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClearCacheActivity extends BaseActivity {

    private ImageView iv_back;
    private LinearLayout picLL;
    private LinearLayout tempLL;
    private LinearLayout luxLL;
    private TextView tv_pic;
    private TextView tv_temp;
    private TextView tv_lux;
    /**
     * The pool is created lazily by whichever size or clear call runs first, shared by all tasks,
     * and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    /**
     * Each holder is both the event payload and the lock for its cache, and the subscribers read
     * the size from these same instances.
     */
    private PicCacheData picCacheData = new PicCacheData();
    private LuxCacheData luxCacheData = new LuxCacheData();
    private TempCacheData tempCacheData = new TempCacheData();
    /**
     * Each clear method increments its counter on the main thread, and worker threads read it to
     * tell whether a clear started after their scan began.
     */
    private volatile int picClears;
    private volatile int luxClears;
    private volatile int tempClears;


    public static void startFrom(Context context) {
        Intent intent = new Intent(context, ClearCacheActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_clearcache);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the subscribers exist before anything run from
        // super.onCreate starts a scan that could post.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The three scans run concurrently. Each first sets a loading text that stays until its
        // size is posted.
        picSize();
        luxSize();
        tempSize();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);

        tv_pic = (TextView) findViewById(R.id.tv_pic);
        picLL = (LinearLayout) findViewById(R.id.picLL);

        tv_temp = (TextView) findViewById(R.id.tv_temp);
        tempLL = (LinearLayout) findViewById(R.id.tempLL);

        tv_lux = (TextView) findViewById(R.id.tv_lux);
        luxLL = (LinearLayout) findViewById(R.id.luxLL);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        picLL.setOnClickListener(this);
        tempLL.setOnClickListener(this);
        luxLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.picLL:
                clearPic();
                break;
            case R.id.luxLL:
                clearLux();
                break;
            case R.id.tempLL:
                clearTemp();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow also tries to interrupt scans or deletions still running. Events posted
            // after the unregister below reach no subscriber here.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void picSize() {
        tv_pic.setText(getResources().getString(R.string.Setting_txt_10));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Snapshot of the clear count. Example: the scan starts with picClears 0, a tap on clear
        // raises it to 1, and the scan then sees 0 != 1 and returns without posting, so the
        // clearing text stays until the clear task posts the size left after deletion.
        final int clears = picClears;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String size = cachePicSize();
                // Holding the lock keeps the check, the write and the post together against the
                // clear task's write to the same holder.
                synchronized (picCacheData) {
                    if (clears != picClears) {
                        return;
                    }
                    picCacheData.size = size;
                    EventBus.getDefault().post(picCacheData);
                }
            }
        });
    }

    private void clearPic() {
        // The counter is incremented before submitting, so any scan already in flight sees a
        // different count.
        picClears++;
        tv_pic.setText(getResources().getString(R.string.Cache_txt_5));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ImageUtil.clearDiskCache(ClearCacheActivity.this);
                FileUtil.deleteFile(DIR.CACHE_GLIDE);
                // The size is measured again after deletion, so the label shows whatever is left
                // rather than assuming zero.
                String size = cachePicSize();
                synchronized (picCacheData) {
                    picCacheData.size = size;
                    EventBus.getDefault().post(picCacheData);
                }
            }
        });
        // The memory cache is cleared on the calling thread right after the disk work is
        // submitted, without waiting for it.
        ImageUtil.clearMemoryCache(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(PicCacheData event) {
        // This reads the shared holder rather than the event parameter; they are the same object.
        tv_pic.setText(picCacheData.size);
    }

    private void luxSize() {
        tv_lux.setText(getResources().getString(R.string.Setting_txt_10));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int clears = luxClears;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String size = cacheLuxSize();
                synchronized (luxCacheData) {
                    if (clears != luxClears) {
                        return;
                    }
                    luxCacheData.size = size;
                    EventBus.getDefault().post(luxCacheData);
                }
            }
        });
    }

    private void clearLux() {
        luxClears++;
        tv_lux.setText(getResources().getString(R.string.Cache_txt_5));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Only DIR.ROOM is deleted, and it is the same directory cacheLuxSize measures.
                FileUtil.deleteFile(DIR.ROOM);
                String size = cacheLuxSize();
                synchronized (luxCacheData) {
                    luxCacheData.size = size;
                    EventBus.getDefault().post(luxCacheData);
                }
            }
        });
        ImageUtil.clearMemoryCache(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(LuxCacheData event) {
        tv_lux.setText(luxCacheData.size);
    }

    private void tempSize() {
        tv_temp.setText(getResources().getString(R.string.Setting_txt_10));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int clears = tempClears;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String size = cacheTempSize();
                synchronized (tempCacheData) {
                    if (clears != tempClears) {
                        return;
                    }
                    tempCacheData.size = size;
                    EventBus.getDefault().post(tempCacheData);
                }
            }
        });
    }

    private void clearTemp() {
        tempClears++;
        tv_temp.setText(getResources().getString(R.string.Cache_txt_5));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Both directories are deleted, matching cacheTempSize, which sums their sizes.
                FileUtil.deleteFile(DIR.TEMP);
                FileUtil.deleteFile(DIR.ROOMTEMP);
                String size = cacheTempSize();
                synchronized (tempCacheData) {
                    tempCacheData.size = size;
                    EventBus.getDefault().post(tempCacheData);
                }
            }
        });
        ImageUtil.clearMemoryCache(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(TempCacheData event) {
        tv_temp.setText(tempCacheData.size);
    }

    // 小数部分截取至最多两位，再拼上单位
    private String fixSize(float size, String dw) {

        // The decimal digits are cut, not rounded. 1.5 stays "1.5", giving "1.5M" with unit "M",
        // and 1.4305115 becomes "1.43". A string that does not split into exactly two parts on the
        // dot is kept whole.
        String s = String.valueOf(size);
        String[] strings = s.split("\\.");
        String s1;
        if (strings.length != 2) {
            s1 = s + dw;
        } else {
            String xiaoshu = strings[1];
            if (xiaoshu.length() > 2) {
                xiaoshu = xiaoshu.substring(0, 2);
            }
            s1 = strings[0] + "." + xiaoshu + dw;
        }
        return s1;
    }


    private String cachePicSize() {
        // The thresholds are strict, so a boundary value drops to the smaller unit. Exactly
        // 1048576 bytes is not greater than m and shows as "1024.0K"; 1500000 bytes gives
        // 1.4305115, shown as "1.43M". Sizes up to 1024 bytes still use K, so 512 bytes shows as
        // "0.5K".
        long size = FileUtil.getFileSize(DIR.CACHE_GLIDE);
        long k = 1024;
        long m = k * 1024;
        long g = m * 1024;
        String s;
        if (size > g) {
            float sizef = (float) size / g;
            s = fixSize(sizef, "G");
        } else if (size > m) {
            float sizef = (float) size / m;
            s = fixSize(sizef, "M");
        } else if (size > k) {
            float sizef = (float) size / k;
            s = fixSize(sizef, "K");
        } else {
            float sizef = (float) size / k;
            s = fixSize(sizef, "K");
        }
        return s;
    }

    private String cacheLuxSize() {
        // Uses the same unit thresholds and formatting as cachePicSize, applied to DIR.ROOM.
        long size = FileUtil.getFileSize(DIR.ROOM);
        long k = 1024;
        long m = k * 1024;
        long g = m * 1024;
        String s;
        if (size > g) {
            float sizef = (float) size / g;
            s = fixSize(sizef, "G");
        } else if (size > m) {
            float sizef = (float) size / m;
            s = fixSize(sizef, "M");
        } else if (size > k) {
            float sizef = (float) size / k;
            s = fixSize(sizef, "K");
        } else {
            float sizef = (float) size / k;
            s = fixSize(sizef, "K");
        }
        return s;
    }

    private String cacheTempSize() {
        long size = FileUtil.getFileSize(DIR.TEMP);
        // The temp size is the sum of both temp directories, formatted with the same thresholds as
        // the other caches.
        size += FileUtil.getFileSize(DIR.ROOMTEMP);
        long k = 1024;
        long m = k * 1024;
        long g = m * 1024;
        String s;
        if (size > g) {
            float sizef = (float) size / g;
            s = fixSize(sizef, "G");
        } else if (size > m) {
            float sizef = (float) size / m;
            s = fixSize(sizef, "M");
        } else if (size > k) {
            float sizef = (float) size / k;
            s = fixSize(sizef, "K");
        } else {
            float sizef = (float) size / k;
            s = fixSize(sizef, "K");
        }
        return s;
    }

}
