/*
 * Shows the new-user reward text on a card sized to the screen width, over a background image
 * decoded off the main thread; the back button closes it. The loadBitmap worker reads or creates
 * the BalanceTipBitmap holder under the activity's lock, decodes outside the lock, stores the
 * result under the lock, and posts the holder through EventBus to onLoadBitmap on the main thread.
 * onDestroy sets destroyed under the same lock, recycles the bitmap and nulls the holder. The
 * worker checks that flag before and after decoding, so a late result is recycled instead of kept.
 */
package com.bratetix.taobaobei.module.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//新用户奖励提示
public class BalanceTipActivity extends BaseActivity {
    private ImageView iv_back;
    private ImageView iv_bg;
    private RelativeLayout signbgRL;
    private BalanceTipBitmap bitmapData;
    private ExecutorService mExecutorService;
    private TextView tv_balance;
    /**
     * Set only in onDestroy and never reset; read and written under the activity's lock.
     */
    private boolean destroyed;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BalanceTipActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_balancetip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        showData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        iv_bg = findViewById(R.id.iv_bg);
        signbgRL = findViewById(R.id.signbgRL);
        tv_balance = findViewById(R.id.tv_balance);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The card is 80% of the screen width, and its height is 1.273 times that width: a 1080 px
        // screen gives 864 by 1099.
        ViewGroup.LayoutParams layoutParams = signbgRL.getLayoutParams();
        layoutParams.width = (int) (DisplayUtil.getDisplayMetrics(this).widthPixels * 0.8f);
        layoutParams.height = (int) (layoutParams.width * 1.273f);
        signbgRL.setLayoutParams(layoutParams);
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
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same lock as the worker, so destroyed and the holder change together as the worker sees
        // them.
        synchronized (this) {
            destroyed = true;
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

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.getbalance;
                BalanceTipBitmap data;
                Bitmap bitmap;
                // The holder is created inside the lock and after the destroyed check, so it
                // cannot be recreated after onDestroy has nulled it.
                synchronized (BalanceTipActivity.this) {
                    if (destroyed) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BalanceTipBitmap();
                    }
                    data = bitmapData;
                    bitmap = data.bitmap;
                }
                if (bitmap == null || bitmap.isRecycled()) {
                    // Decoded outside the lock so onDestroy is not held up by a slow decode.
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    synchronized (BalanceTipActivity.this) {
                        // Destroyed during the decode: the new bitmap is recycled and never
                        // posted.
                        if (destroyed) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                EventBus.getDefault().post(data);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BalanceTipBitmap data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            // Skips a bitmap that onDestroy recycled after it was posted.
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    private void showData() {
        // Joins the configured balance name, a "+" and the new-user reward, so a name "Coins" and
        // a reward 100 read "Coins+100".
        tv_balance.setText(App.getApp().getAppConfig().balance_name + "+" + App.getApp().getAppConfig().new_user_reward);
    }
}
