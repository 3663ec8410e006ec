/*
 * Shows a personal-earnings banner with four fragments (live, game, xingtan and tuiguang points),
 * plus back, withdrawal-record and customer-service call buttons. A worker thread decodes two
 * background drawables into a shared BitmapData and posts it on EventBus after each bitmap is
 * attached. The same BitmapData field value is given to all four fragments when they are created.
 * Decoding runs outside the activity lock. The lock is held only to create the BitmapData and to
 * attach and post each bitmap, and each of those steps first checks whether onDestroy has shut the
 * pool down.
 */
package com.bratetix.taobaobei.module.personal.shouyi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.personal.shouyi.game.GamePointFragment;
import com.bratetix.taobaobei.module.personal.shouyi.live.LivePointFragment;
import com.bratetix.taobaobei.module.personal.shouyi.record.TixianRecordActivity;
import com.bratetix.taobaobei.module.personal.shouyi.tuiguang.TuiGuangPointFragment;
import com.bratetix.taobaobei.module.personal.shouyi.xingtan.XingTanPointFragment;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.SysUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.transform.ABaseTransformer;

import org.greenrobot.eventbus.EventBus;

/**
 * 个人收益
 */
public class MyShouYiActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_withdrawrecord;
    private ImageView iv_kefu;

    private ExecutorService mExecutorService;

    /**
     * The activity monitor guards its creation, attaching, recycling and clearing; the loader
     * keeps its own reference in a local variable.
     */
    private BitmapData bitmapData;
    private ConvenientBanner cb_banner;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyShouYiActivity.class);
        } else {
            intent.setClass(context, MyShouYiActivity.class);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_myshouyi);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        ArrayList<BaseFragment> strings = new ArrayList<>();
        // All four fragments get the field as it is now. Loading runs on the worker, so it can
        // still be null here; the bitmaps are also posted through EventBus.
        LivePointFragment livePointFragment = new LivePointFragment(bitmapData);
        GamePointFragment gamePointFragment = new GamePointFragment(bitmapData);

        XingTanPointFragment xingtanPointFragment = new XingTanPointFragment(bitmapData);
        TuiGuangPointFragment tuiGuangPointFragment = new TuiGuangPointFragment(bitmapData);

        strings.add(livePointFragment);
        strings.add(gamePointFragment);
        strings.add(xingtanPointFragment);
        strings.add(tuiGuangPointFragment);
        Adapter adapter = new Adapter(this, getSupportFragmentManager(), strings);
        cb_banner.setAdapter(adapter);
        // Keeps up to four pages on each side alive, so all four fragments stay created while the
        // user pages.
        cb_banner.getViewPager().setOffscreenPageLimit(4);
        cb_banner.getViewPager().setPageTransformer(true, new MyTransformer());

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_withdrawrecord = (TextView) findViewById(R.id.tv_withdrawrecord);
        iv_kefu = (ImageView) findViewById(R.id.iv_kefu);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_kefu.setOnClickListener(this);
        tv_withdrawrecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_withdrawrecord:
                TixianRecordActivity.startFrom(this, null);
                break;
            case R.id.iv_kefu:
                SysUtil.callPhone(this, App.getApp().getAppConfig().kefu_phone_number);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Shutting the pool down first makes each later isShutdown check in the loader return
        // early.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Waits until the loader leaves any locked section, so a bitmap is not recycled while it
        // is being attached or posted.
        synchronized (this) {
            if (bitmapData != null) {
                if (bitmapData.bitmap1 != null && !bitmapData.bitmap1.isRecycled()) {
                    bitmapData.bitmap1.recycle();
                }
                if (bitmapData.bitmap2 != null && !bitmapData.bitmap2.isRecycled()) {
                    bitmapData.bitmap2.recycle();
                }
                // Cleared after recycling; the loader still holds its local reference but stops at
                // its next shutdown check.
                bitmapData = null;
            }
        }
        super.onDestroy();
    }

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid1 = R.drawable.shouyibg1;
                int resid2 = R.drawable.shouyibg2;
                // Local copy of the shared object, taken under the lock, so the task can keep
                // using it after onDestroy sets the field to null.
                BitmapData data;
                synchronized (MyShouYiActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                // Decoded without holding the lock, so a slow decode does not block onDestroy.
                Bitmap bitmap = data.bitmap1;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), resid1);
                }
                synchronized (MyShouYiActivity.this) {
                    // Checked again after decoding. If the activity was destroyed in the meantime,
                    // the new bitmap is neither attached nor posted.
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    data.bitmap1 = bitmap;
                    // The first post has only bitmap1 set; the second post below sends the same
                    // object with bitmap2 as well.
                    EventBus.getDefault().post(data);
                }

                bitmap = data.bitmap2;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), resid2);
                }
                synchronized (MyShouYiActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    data.bitmap2 = bitmap;
                    EventBus.getDefault().post(data);
                }
            }
        });
    }

    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Adapter(Context context, FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(context, fm, fragments);
        }
    }

    //处理banner翻页效果
    private class MyTransformer extends ABaseTransformer {
        @Override
        protected void onTransform(View view, float position) {
            // The pivot fraction is 1 - 0.4|position|, floored at 0.6. The centre page pivots at
            // its bottom edge, and a neighbour at position 1 pivots at 60% of its height.
            float ty = Math.abs(position) * -0.4f + 1;
            if (ty < 0.6f) {
                ty = 0.6f;
            }

            view.setPivotX(view.getWidth() * 0.5f);
            view.setPivotY(view.getHeight() * ty);
            // Scale is 0.9 - 0.4|position|, so 0.9 at the centre and 0.5 at ±1. The floor of 0.5
            // only matters for pages farther away.
            float scale = Math.abs(position) * -0.4f + (0.5f + 0.4f);
            if (scale < 0.5f) {
                scale = 0.5f;
            }
            view.setScaleX(scale);

            scale = Math.abs(position) * -0.4f + (0.5f + 0.4f);
            if (scale < 0.5f) {
                scale = 0.5f;
            }
            view.setScaleY(scale);

            // Shifts a page opposite to its position by 0.335 of its width, so a page at position
            // -1 moves right by about a third of its width.
            float x = -0.335f * position * view.getWidth();
            view.setTranslationX(x);

            float alpha = 1;
            view.setAlpha(alpha);
        }
    }
}
