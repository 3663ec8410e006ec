/*
 * Shows two fragment pages in a swipeable ConvenientBanner under two tab labels, and opens on the
 * page given by the "position" extra. Swipes, label taps and the starting index all lead to the
 * same page state: label taps only move the banner, and the banner's page-change callback then
 * slides the underline and recolors the labels. afterOnCreate needs the views from onFindView and
 * mIndex from onGetIntent before it runs.
 */
package com.bratetix.taobaobei.module.personal.wawa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;

import java.util.ArrayList;

import lib.util.DisplayUtil;
import lib.viewpager.banner.ConvenientBanner;

public class MyWaWaActivity extends BaseActivity {
    /**
     * Page to show first. It is read from the "position" extra and defaults to 0. Only 0 and 1 get
     * label colors in afterOnCreate.
     */
    private int mIndex = 0;
    private TextView tv_fav;
    private TextView tv_fan;
    private View underline;

    /**
     * Label colors for the selected tab and for the other tab, resolved once in afterOnCreate.
     */
    private int tColorOn;
    private int tColorNo;
    private ConvenientBanner cb_banner;

    /**
     * Reuses the caller's intent, and so its extras, when one is given. A null intent starts the
     * screen with no extras, so it opens on page 0.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyWaWaActivity.class);
        } else {
            intent.setClass(context, MyWaWaActivity.class);
        }
        context.startActivity(intent);
    }

    public static void startFrom(Context context, int position) {
        Intent intent = new Intent(context, MyWaWaActivity.class);
        // Stored under the same "position" key that onGetIntent reads back.
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mywawalist);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mIndex = intent.getIntExtra("position", 0);
    }

    private ImageView iv_back;


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        tColorOn = getResources().getColor(R.color.friend_top_txt_on);
        tColorNo = getResources().getColor(R.color.friend_top_txt_no);
        // The add order fixes the index mapping used everywhere else: index 0 is the
        // JiCunListFragment, selected by tv_fan, and index 1 is the FaHuoListFragment, selected by
        // tv_fav.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        JiCunListFragment fanListFragment = new JiCunListFragment();
        FaHuoListFragment favListFragment = new FaHuoListFragment();
        fragments.add(fanListFragment);
        fragments.add(favListFragment);
        Adapter adapter = new Adapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(adapter);
        // A limit of 2 keeps both fragments alive, so switching tabs recreates neither.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        cb_banner.setCurrentItem(mIndex);
        // Colors the labels for the starting page directly instead of relying on a page-change
        // callback.
        if (mIndex == 0) {
            onFanSelected();
        } else if (mIndex == 1) {
            onFavSelected();
        }

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        underline = findViewById(R.id.underline);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        tv_fav = (TextView) findViewById(R.id.tv_fav);
        tv_fan = (TextView) findViewById(R.id.tv_fan);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_fan.setOnClickListener(this);
        tv_fav.setOnClickListener(this);
        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Position plus fraction gives a continuous offset, e.g. 0.4 when 40% of the way
                // from page 0 to page 1. If DisplayUtil reports 300 px between the labels, the
                // underline sits at 120 px.
                float offset = position + positionOffset;
                underline.setTranslationX(DisplayUtil.getViewDistX(tv_fav, tv_fan) * offset);
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the label colors in step with the page after a swipe or a setCurrentItem
                // call.
                switch (position) {
                    case 0:
                        onFanSelected();
                        break;
                    case 1:
                        onFavSelected();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Label taps only move the banner. The colors and the underline follow through the
        // page-change listener.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_fan:
                cb_banner.setCurrentItem(0);
                break;
            case R.id.tv_fav:
                cb_banner.setCurrentItem(1);
                break;
        }
    }

    /**
     * Marks tv_fan, which is page 0, as the selected tab.
     */
    private void onFanSelected() {
        tv_fan.setTextColor(tColorOn);
        tv_fav.setTextColor(tColorNo);

    }

    private void onFavSelected() {
        tv_fan.setTextColor(tColorNo);
        tv_fav.setTextColor(tColorOn);

    }


    /**
     * Adds nothing to BaseBannerFragmentAdapter beyond binding its type parameter to BaseFragment.
     */
    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Adapter(Context context, FragmentManager manager, ArrayList<BaseFragment> datas) {
            super(context, manager, datas);
        }
    }
}
