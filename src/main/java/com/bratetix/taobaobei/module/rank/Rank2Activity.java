/*
 * Shows a ranking screen with a day page (index 0) and a week page (index 1) in a
 * ConvenientBanner, plus a bottom bar that opens other top-level screens. The starting page comes
 * from the "position" extra read in onGetIntent. Page changes reported to the listener restyle the
 * day and week labels through changeTopTextSize. The background image is decoded on a worker
 * thread in loadBitmap, posted on EventBus inside a BitmapData, and set by onLoadBitmap on the
 * main thread. onDestroy and the worker share the bitmapData field under a lock on the activity,
 * so a decode that finishes after destruction is recycled instead of stored.
 */
package com.bratetix.taobaobei.module.rank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.module.rank.rank2.BitmapData;
import com.bratetix.taobaobei.module.rank.rank2.day.DayRankFragment;
import com.bratetix.taobaobei.module.rank.rank2.week.WeekRankFragment;
import com.bratetix.taobaobei.module.shop.WaWaShopActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.viewpager.banner.ConvenientBanner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 排行榜
 */

public class Rank2Activity extends MainBaseActivity {

    /**
     * Of the bottom-bar containers, homeLL, foundLL and personalLL get click listeners in
     * onSetListener and are handled in onClick.
     */
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    private TextView tv_day;
    private TextView tv_week;
    private RelativeLayout dayRL;
    private RelativeLayout weekRL;
    /**
     * Placeholders; afterOnCreate replaces them from the rank_top_txt resources before any label
     * is styled.
     */
    private float textSizeLarge = 18;
    private float textSizeNormal = 16;
    private int textColorLarge = 0;
    private int textColorNormal = 1;
    private ConvenientBanner cb_banner;

    private ImageView iv_bg;
    /**
     * Holds the decoded background and is shared by the main thread and the loader task. onDestroy
     * sets it to null under the activity lock, and the loader compares against it to tell whether
     * the page still exists.
     */
    private BitmapData bitmapData;

    /**
     * Created on the first loadBitmap call and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    /**
     * The page to open on: 0 is day and 1 is week.
     */
    private int mIndex;

    /**
     * Announces MainTag.RANK to EventBus subscribers before starting the screen; with no
     * "position" extra, onGetIntent falls back to the week page.
     */
    public static void startFrom(Context mActivity) {
        EventBus.getDefault().post(new MainTag(MainTag.RANK));
        Intent intent = new Intent(mActivity, Rank2Activity.class);
        mActivity.startActivity(intent);
    }

    /**
     * indexTag travels as the "position" extra, which onGetIntent reads into mIndex with a default
     * of 1 (the week page).
     */
    public static void startFrom(Context mActivity, int indexTag) {
        EventBus.getDefault().post(new MainTag(MainTag.RANK));
        Intent intent = new Intent(mActivity, Rank2Activity.class);
        intent.putExtra("position", indexTag);
        mActivity.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rank2);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mIndex = intent.getIntExtra("position", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts onLoadBitmap in place before the activity's setup
        // runs, so the subscriber exists before the background load can post its result.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The decode is started first so that it overlaps with building the pages below.
        loadBitmap();//加载背景

        ArrayList<BaseFragment> fragments = new ArrayList<>();

        DayRankFragment giftRankFragment = new DayRankFragment();
        WeekRankFragment weekRankFragment = new WeekRankFragment();

        // List order sets the indices: day is 0 and week is 1, matching changeTopTextSize,
        // showDayFragment and showWeekFragment.
        fragments.add(giftRankFragment);
        fragments.add(weekRankFragment);
        FragmentAdapter mFAdapter = new FragmentAdapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(mFAdapter);
        // A limit of 2 covers both pages, so neither fragment is discarded when the user swipes
        // away.
        cb_banner.getViewPager().setOffscreenPageLimit(2);

        // getDimension yields pixels, hence the COMPLEX_UNIT_PX unit in changeTopTextSize.
        textSizeNormal = getResources().getDimension(R.dimen.rank_top_txt_no);
        textSizeLarge = getResources().getDimension(R.dimen.rank_top_txt_on);

        textColorLarge = getResources().getColor(R.color.rank_top_txt_on);
        textColorNormal = getResources().getColor(R.color.rank_top_txt_no);

        // The screen opens on the page asked for (the week page, index 1, by default), and the
        // header is styled for it directly.
        cb_banner.setCurrentItem(mIndex);
        changeTopTextSize(mIndex);

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);

        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);

        tv_day = (TextView) findViewById(R.id.tv_day);
        tv_week = (TextView) findViewById(R.id.tv_week);
        dayRL = (RelativeLayout) findViewById(R.id.dayRL);
        weekRL = (RelativeLayout) findViewById(R.id.weekRL);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        dayRL.setOnClickListener(this);
        weekRL.setOnClickListener(this);
        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeTopTextSize(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class receives every click before the cases below are matched.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.weekRL:
                showWeekFragment();
                break;
            case R.id.dayRL:
                showDayFragment();
                break;
            case R.id.homeLL:
                // Moving to another bottom tab finishes this screen, so the tab screens replace
                // one another instead of stacking up.
                ZhuaWaWaActivity.startFrom(this);
                this.finish();
                break;
            case R.id.foundLL:
                WaWaShopActivity.startFrom(this);
                this.finish();
                break;
            case R.id.personalLL:
                // With no user info the login screen opens on top and this screen stays
                // underneath. Only when a user is present does it move to the personal screen and
                // finish.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                } else {
                    Personal2Activity.startFrom(this);
                    this.finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // shutdown refuses new tasks, and shutdownNow also tries to interrupt a running decode and
        // drops queued ones.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // The loader takes the same lock for its check. So either it stored its bitmap before this
        // block and the bitmap is recycled here, or it later finds bitmapData no longer equal to
        // its data and recycles its own.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // The loader compares against this null to detect that the page is gone.
                bitmapData = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Each call submits one decode task. The BitmapData object is created once and reused, and the
     * task captures it as data so it can later check whether the activity still holds that same
     * object.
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
                int resid = R.drawable.rank2bg;

                Bitmap bitmap = data.bitmap;
                // A live bitmap already in data is reused and only posted again; a missing or
                // recycled one is decoded again off the main thread.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    synchronized (Rank2Activity.this) {
                        // The check and the store happen under the lock onDestroy takes, so they
                        // cannot interleave with the release there. On a mismatch nothing is
                        // posted.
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
                // This post is made on the worker thread; the MAIN thread mode on onLoadBitmap
                // moves delivery onto the UI thread. If the decode returned null, data.bitmap is
                // null and the subscriber ignores it.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Sets the background only for a non-null, unrecycled bitmap, so a null decode result or a
     * bitmap already recycled by onDestroy is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Position 0 gives the day label the large size and colour and resets the week label, 1 does
     * the reverse, and any other value changes nothing.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_day.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_day.setTextColor(textColorLarge);

                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_week.setTextColor(textColorNormal);
                break;
            case 1:
                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_week.setTextColor(textColorLarge);

                tv_day.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_day.setTextColor(textColorNormal);
                break;

        }
    }

    private void showWeekFragment() {
        cb_banner.setCurrentItem(1);
    }

    private void showDayFragment() {
        cb_banner.setCurrentItem(0);
    }

    /**
     * Adds nothing to BaseBannerFragmentAdapter beyond fixing its element type to BaseFragment.
     */
    private class FragmentAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public FragmentAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> mFragments) {
            super(context, fm, mFragments);
        }
    }
}
