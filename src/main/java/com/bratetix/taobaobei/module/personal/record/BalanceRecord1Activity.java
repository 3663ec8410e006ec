/*
 * Shows a user's records as three swipeable pages (charge, send, receive) in a ConvenientBanner,
 * with three tab labels above it that switch pages and show which page is current. A caller picks
 * the starting page with the "position" extra, read in onGetIntent and applied in afterOnCreate.
 * Tab clicks go through onClick to the show methods, which move the banner. Swipes go through the
 * page-change listener to changeTopTextSize, which recolors the tabs.
 */
package com.bratetix.taobaobei.module.personal.record;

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
import com.bratetix.taobaobei.module.personal.record.charge.ChargeRecordFragment;
import com.bratetix.taobaobei.module.personal.record.receive.ReceiveListFragment;
import com.bratetix.taobaobei.module.personal.record.send.SendListFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

public class BalanceRecord1Activity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_charge, tv_send, tv_receive;
    private ConvenientBanner cb_banner;
    /**
     * Page the caller asked to open. It comes from the "position" extra and defaults to 0.
     */
    private int mIndex;
    private String mUserId;
    /**
     * Both colors are resolved in afterOnCreate. The current tab gets txtColorOn and the other
     * tabs get txtColorNo.
     */
    private int txtColorOn;
    private int txtColorNo;


    /**
     * Reuses the caller's intent so any extras it carries reach this activity, and only retargets
     * its class. A null intent becomes a fresh one with no extras, which opens page 0.
     */
    public static void startFrom(Context ctx, Intent intent) {
        if (intent == null) {
            intent = new Intent(ctx, BalanceRecord1Activity.class);
        } else {
            intent.setClass(ctx, BalanceRecord1Activity.class);
        }
        ctx.startActivity(intent);
    }

    public static void startFrom(Context ctx, int index) {
        Intent intent = new Intent(ctx, BalanceRecord1Activity.class);
        intent.putExtra("position", index);
        ctx.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_balancerecord1);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // A missing extra yields 0, the charge page.
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // These must be set before changeTopTextSize runs below. Until then both fields are 0, and
        // setTextColor(0) would make the tab text transparent.
        txtColorOn = getResources().getColor(R.color.record_top_txt_on);
        txtColorNo = getResources().getColor(R.color.record_top_txt_no);

        // Order in this list fixes the page indices: 0 charge, 1 send, 2 receive. The show methods
        // and changeTopTextSize hardcode those numbers.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        ChargeRecordFragment weekRankFragment = new ChargeRecordFragment();
        SendListFragment actionRankFragment = new SendListFragment();
        ReceiveListFragment giftRankFragment = new ReceiveListFragment();
        fragments.add(weekRankFragment);
        fragments.add(actionRankFragment);
        fragments.add(giftRankFragment);
        Adapter mFAdapter = new Adapter(this, getSupportFragmentManager(), fragments);

        cb_banner.setAdapter(mFAdapter);
        // With three pages, a limit of 3 keeps every created page attached, so switching tabs does
        // not rebuild them.
        cb_banner.getViewPager().setOffscreenPageLimit(3);
        // Open the tab requested by the caller
        if (mIndex == 0) {
            // The highlight is set directly rather than left to the page listener. An index
            // outside 0 to 2 matches no branch, so the banner stays on its default page and no tab
            // is highlighted.
            showChargeFragment();
            changeTopTextSize(0);
        } else if (mIndex == 1) {
            showSendFragment();
            changeTopTextSize(1);
        } else if (mIndex == 2) {
            showReceiveFragment();
            changeTopTextSize(2);
        }
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_receive = (TextView) findViewById(R.id.tv_receive);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_charge = (TextView) findViewById(R.id.tv_charge);

        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // Passing this sends all four clicks to onClick below.
        iv_back.setOnClickListener(this);
        tv_charge.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        tv_receive.setOnClickListener(this);

        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlight right for swipes as well as for tab clicks.
                changeTopTextSize(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        // Tab clicks only move the banner, and the recoloring follows from onPageSelected. Any
        // other id is ignored.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_charge:
                showChargeFragment();
                break;
            case R.id.tv_send:
                showSendFragment();
                break;
            case R.id.tv_receive:
                showReceiveFragment();
                break;
        }
    }

    /**
     * Colors exactly one of the three tabs with txtColorOn, by page index. Any other position
     * changes nothing.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_charge.setTextColor(txtColorOn);
                tv_send.setTextColor(txtColorNo);
                tv_receive.setTextColor(txtColorNo);
                break;
            case 1:
                tv_charge.setTextColor(txtColorNo);
                tv_send.setTextColor(txtColorOn);
                tv_receive.setTextColor(txtColorNo);
                break;
            case 2:
                tv_charge.setTextColor(txtColorNo);
                tv_send.setTextColor(txtColorNo);
                tv_receive.setTextColor(txtColorOn);
                break;
        }
    }

    /**
     * Adds nothing to the base adapter and exists only to supply the fragment list.
     */
    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Adapter(Context ctx, FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(ctx, fm, fragments);
        }
    }

    /**
     * Each show method's index must match the fragment's place in the list built in afterOnCreate.
     */
    private void showChargeFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showSendFragment() {
        cb_banner.setCurrentItem(1);
    }


    private void showReceiveFragment() {
        cb_banner.setCurrentItem(2);
    }
}
