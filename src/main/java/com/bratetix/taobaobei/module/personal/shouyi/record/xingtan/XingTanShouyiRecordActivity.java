/*
 * Shows two pages in a swipeable ConvenientBanner, each a fragment, under two tab labels. Page 0
 * is the XingTanUserListFragment behind tv_fan, and page 1 is the XingTanShouyiRecordFragment
 * behind tv_fav. Tapping a label moves the pager to its page. Page changes recolor the labels, and
 * scrolling slides the underline between them. The text colors are read in afterOnCreate before
 * the first recolor uses them.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.xingtan;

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

public class XingTanShouyiRecordActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_fav;
    private TextView tv_fan;
    private ConvenientBanner cb_banner;
    private View underline;
    private int tColorOn;
    private int tColorNo;

    /**
     * A null intent gets a new explicit intent. Otherwise the caller's intent is retargeted at
     * this activity, so any extras it carries are kept.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, XingTanShouyiRecordActivity.class);
        }else{
            intent.setClass(context, XingTanShouyiRecordActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_xingtanshouyirecord);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Both colors are cached here because onFanSelected and onFavSelected use them on every
        // page change.
        tColorOn = getResources().getColor(R.color.friend_top_txt_on);
        tColorNo = getResources().getColor(R.color.friend_top_txt_no);
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        XingTanUserListFragment fan = new XingTanUserListFragment();
        XingTanShouyiRecordFragment fav = new XingTanShouyiRecordFragment();
        // The order of adding sets the page indices, fan at 0 and fav at 1. The switches in
        // onClick and onPageSelected depend on that order.
        fragments.add(fan);
        fragments.add(fav);
        Adapter adapter = new Adapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both fragments alive while the user switches
        // between them.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        cb_banner.setCurrentItem(0);
        // The labels are colored directly here, so the first state doesn't depend on a page-change
        // callback firing for the initial item.
        onFanSelected();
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
                // The value runs from 0.0 on page 0 to 1.0 on page 1. For example, halfway through
                // a swipe, position 0 with offset 0.5 shifts the underline by half the distance
                // between the two labels.
                float now = position + positionOffset;
                underline.setTranslationX(DisplayUtil.getViewDistX(tv_fav, tv_fan) * now);
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, so any other value is ignored.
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


    private void onFanSelected() {
        tv_fan.setTextColor(tColorOn);
        tv_fav.setTextColor(tColorNo);
    }

    private void onFavSelected() {
        tv_fan.setTextColor(tColorNo);
        tv_fav.setTextColor(tColorOn);
    }

    /**
     * Adds nothing to the base fragment adapter. It only fixes its type to BaseFragment.
     */
    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Adapter(Context context, FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(context, fm, fragments);
        }
    }
}
