/*
 * Shows a three-page, non-looping image guide, then opens WelcomImgActivity and passes on the
 * "picpath" string it was started with. Its hooks find cb_guide, read the extra, attach the
 * adapter and indicator, and register the activity as the page listener. The adapter decodes each
 * page's bitmap on first bind and keeps it in a field for later binds. The user leaves by tapping
 * the third image or by dragging past the end, and onDestroy recycles the cached bitmaps.
 */
package com.bratetix.taobaobei.module.welcome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseBannerAdapter;

import java.util.ArrayList;

import lib.util.BitmapUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.ViewHolder;

/**
 * 应用引导页
 */
public class AppGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ConvenientBanner cb_guide;
    /**
     * Set false when a drag starts and true once the pager settles or goes idle, so an idle state
     * with it still false means a drag ended without a settling phase.
     */
    private boolean misScrolled = false;
    private Bitmap guide1, guide2, guide3;
    private String mLauncherImg;

    /**
     * A caller's intent keeps its extras and is only pointed at this class; a null intent is
     * replaced by a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, AppGuideActivity.class);
        } else {
            intent.setClass(context, AppGuideActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_appguide);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // The values 0, 1 and 2 are page positions, and this count also fixes the last index that
        // onPageScrollStateChanged checks.
        ArrayList<Integer> datas = new ArrayList<>();
        datas.add(0);
        datas.add(1);
        datas.add(2);
        cb_guide.setAdapter(new Adapter(this, datas));
        // Without looping, the last page has no next page, which the scroll-state exit check
        // depends on.
        cb_guide.setCanLoop(false);

        cb_guide.setPageIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);//指示器横向
        cb_guide.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
        cb_guide.setPageIndicatorVisible(true);//指示器可见
        cb_guide.setPageIndicator(new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}, 3);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        cb_guide = (ConvenientBanner) findViewById(R.id.cb_guide);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mLauncherImg = intent.getStringExtra("picpath");
    }

    /**
     * Finishing after the start means back navigation from the welcome page cannot return to the
     * guide.
     */
    private void nextActivity() {
        Intent intent = new Intent();
        intent.putExtra("picpath", mLauncherImg);
        WelcomImgActivity.startFrom(this, intent);
        finish();
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        cb_guide.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // The exit fires only on reaching idle at the last index with no settling since
                // the last drag, as when a drag on the last page cannot move anywhere. Arriving by
                // a swipe from page 1 passes through settling, so it does not exit by itself.
                if (cb_guide.getCurrentItem() == cb_guide.getAdapter().getCount() - 1 && !misScrolled) {
                    nextActivity();
                }
                // Marks this idle state as handled, so a later idle without a new drag does not
                // exit.
                misScrolled = true;
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                misScrolled = false;
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                misScrolled = true;
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Each bitmap is recycled at most once and its field nulled, so a later bind would decode
        // again instead of using a recycled bitmap.
        if (guide1 != null) {
            if (!guide1.isRecycled()) {
                guide1.recycle();
            }
            guide1 = null;
        }
        if (guide2 != null) {
            if (!guide2.isRecycled()) {
                guide2.recycle();
            }
            guide2 = null;
        }
        if (guide3 != null) {
            if (!guide3.isRecycled()) {
                guide3.recycle();
            }
            guide3 = null;
        }
        super.onDestroy();
    }

    private class Adapter extends BaseBannerAdapter<Holder, Integer> {
        public Adapter(Context Context, ArrayList<Integer> datas) {
            super(Context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_appguide, parent, false);
        }

        @Override
        public Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Clearing the listener means a reused holder that was last bound to page 2 does not
            // keep its exit-on-tap handler.
            if (position == 0) {
                if (guide1 == null) {
                    guide1 = BitmapUtil.resToBitmapHD(getResources(), R.drawable.guide1);
                }
                holder.iv_img.setImageBitmap(guide1);
                holder.iv_img.setOnClickListener(null);
            } else if (position == 1) {
                if (guide2 == null) {
                    guide2 = BitmapUtil.resToBitmapHD(getResources(), R.drawable.guide2);
                }
                holder.iv_img.setImageBitmap(guide2);
                holder.iv_img.setOnClickListener(null);
            } else if (position == 2) {
                if (guide3 == null) {
                    guide3 = BitmapUtil.resToBitmapHD(getResources(), R.drawable.guide3);
                }
                holder.iv_img.setImageBitmap(guide3);
                holder.iv_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextActivity();
                    }
                });
            }

        }
    }


    private class Holder extends ViewHolder {
        public ImageView iv_img;

        public Holder(View itemView) {
            super(itemView);
            iv_img=(ImageView)itemView.findViewById(R.id.iv_img);
        }
    }
}
