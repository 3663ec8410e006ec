/*
 * Screen that shows the user's level from App's user info: level name, level number, experience
 * within the current level, and a progress bar, plus a large badge image. The badge is decoded on
 * a worker thread into a BitmapData holder. The holder is then posted through EventBus, and the
 * activity, subscribed on the main thread, puts the bitmap into iv_large. A lock on the activity
 * instance coordinates the decode with onDestroy, so a bitmap finished after destruction is
 * recycled instead of kept.
 */
package com.bratetix.taobaobei.module.personal.level;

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
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.entity.UserLevel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.progressbar.roundcorner.RoundCornerProgressBar;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyLevelActivity extends BaseActivity {

    /**
     * Created lazily by loadBitmap and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private ImageView iv_back;
    private ImageView iv_large;
    private TextView tv_level;
    private TextView tv_levelname;
    private TextView tv_exp;
    private RoundCornerProgressBar progress;
    /**
     * Shared between the main thread and the decode task. onDestroy nulls it under the activity
     * lock, and that is how the task learns the page is gone.
     */
    private BitmapData bitmapData;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyLevelActivity.class);
        } else {
            intent.setClass(context, MyLevelActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mylevel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the rest of creation so the subscriber already exists when the decode
        // started in afterOnCreate posts its result.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        showInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_large = (ImageView) findViewById(R.id.iv_large);
        tv_level = (TextView) findViewById(R.id.tv_level);
        tv_levelname = (TextView) findViewById(R.id.tv_levelname);
        tv_exp = (TextView) findViewById(R.id.tv_exp);
        progress = (RoundCornerProgressBar) findViewById(R.id.progress);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the executor so no further decode starts. A decode already in progress may still
        // finish; the identity check in loadBitmap handles that case.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Uses the same lock as the task's check. Recycling the bitmap and nulling bitmapData
        // means a task finishing later sees bitmapData != data and recycles its own result.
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

    private void showInfo() {
        UserInfo info = App.getApp().getUserInfo();
        // With no rank_id, level 1 defaults are shown with an empty bar. If getLevel returns null,
        // the level views keep whatever the layout set.
        if (TextUtils.isEmpty(info.rank_id)) {
            tv_level.setText("LV 1");
            tv_levelname.setText("1级");
            progress.setMax(100);
            progress.setProgress(0);
            tv_exp.setText("0/0");
        } else {
            UserLevel level = App.getApp().getLevel(info.rank_id);
            if (level != null) {
                tv_levelname.setText(level.name);
                tv_level.setText("LV " + level.level);
                // Experience is shown relative to the level's range. For example, exp "350", min
                // "200" and max "500" give curexp 150 and maxexp 300, so the text reads "150/300"
                // and the bar sits at half.
                long curexp = Long.parseLong(info.exp) - Long.parseLong(level.min);
                long maxexp = Long.parseLong(level.max) - Long.parseLong(level.min);
                tv_exp.setText(curexp + "/" + maxexp);
                progress.setMax(maxexp);
                progress.setProgress(curexp);
            }
        }

    }

    /**
     * Reuses the existing holder, so a bitmap already decoded and not recycled is posted again
     * without a new decode. The task captures the holder as data and compares it with the field
     * under the lock to tell whether the activity was destroyed while it was decoding.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.badge;
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                    synchronized (MyLevelActivity.this) {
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

                // Posted from the worker thread. The MAIN thread mode on onLoadBitmap moves
                // delivery to the UI thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Receives every BitmapData posted on the default bus, not only this activity's own. The
     * isRecycled check keeps a bitmap freed in onDestroy off the ImageView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_large.setImageBitmap(bitmap);
            }
        }
    }
}
