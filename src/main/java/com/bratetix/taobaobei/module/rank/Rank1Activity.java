/*
 * Shows a ranking screen with two swipeable pages in a ConvenientBanner: the receive list at index
 * 0 and the send list at index 1. Tapping a header tab (receiveRL or sendRL) moves the pager to
 * that index. Each page change reported to the page-change listener calls changeTopTextSize, which
 * enlarges and recolours the current page's label and resets the other. afterOnCreate and
 * onSetListener use the views looked up in onFindView, so those fields must already be set when
 * either runs.
 */
package com.bratetix.taobaobei.module.rank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.rank.receive.ReceiveRankFragment;
import com.bratetix.taobaobei.module.rank.send.SendRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * 排行榜
 */
public class Rank1Activity extends BaseActivity {

    private TextView tv_receive;
    private TextView tv_send;
    private ImageView iv_back;
    private RelativeLayout receiveRL;
    private RelativeLayout sendRL;
    /**
     * These starting values are placeholders; afterOnCreate replaces them with the rank_top_txt
     * dimensions and colours before any label is styled.
     */
    private float textSizeLarge = 18;
    private float textSizeNormal = 16;
    private int textColorLarge = 0;
    private int textColorNormal = 1;
    private ConvenientBanner cb_banner;

    /**
     * A caller's intent is reused and only retargeted with setClass, so any extras it carries
     * reach this screen; with null, a bare intent is built instead.
     */
    public static void startFrom(Context mActivity, Intent intent) {
        if (intent == null) {
            intent = new Intent(mActivity, Rank1Activity.class);
        } else {
            intent.setClass(mActivity, Rank1Activity.class);
        }
        mActivity.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rank1);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The order of this list fixes the page indices the rest of the class uses: receive is 0
        // and send is 1.
        ArrayList<BaseFragment> fragments = new ArrayList<>();

        ReceiveRankFragment weekRankFragment = new ReceiveRankFragment();
        SendRankFragment giftRankFragment = new SendRankFragment();

        fragments.add(weekRankFragment);
        fragments.add(giftRankFragment);
        FragmentAdapter mFAdapter = new FragmentAdapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(mFAdapter);
        // A limit of 2 covers both pages, so neither fragment is torn down when the user swipes
        // away from it.
        cb_banner.getViewPager().setOffscreenPageLimit(2);

        // getDimension returns pixels, which is why changeTopTextSize passes COMPLEX_UNIT_PX
        // rather than relying on setTextSize's default sp unit.
        textSizeNormal = getResources().getDimension(R.dimen.rank_top_txt_no);
        textSizeLarge = getResources().getDimension(R.dimen.rank_top_txt_on);

        textColorLarge = getResources().getColor(R.color.rank_top_txt_on);
        textColorNormal = getResources().getColor(R.color.rank_top_txt_no);

        // The header is styled directly here instead of waiting for onPageSelected, so the receive
        // label starts highlighted even if selecting page 0 raises no page-change event.
        showReceiveFragment();
        changeTopTextSize(0);

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_receive = (TextView) findViewById(R.id.tv_receive);
        tv_send = (TextView) findViewById(R.id.tv_send);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        receiveRL = (RelativeLayout) findViewById(R.id.receiveRL);
        sendRL = (RelativeLayout) findViewById(R.id.sendRL);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        receiveRL.setOnClickListener(this);
        sendRL.setOnClickListener(this);
        iv_back.setOnClickListener(this);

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
    public void onClick(View view) {
        // Clicks from any other view match no case and do nothing; super.onClick is not called
        // here.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.receiveRL:
                showReceiveFragment();
                break;
            case R.id.sendRL:
                showSendFragment();
                break;
        }
    }

    /**
     * Position 0 gives the receive label the large size and colour and the send label the normal
     * ones, and 1 does the reverse. Any other position leaves both labels as they were.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_receive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_receive.setTextColor(textColorLarge);

                tv_send.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_send.setTextColor(textColorNormal);
                break;
            case 1:
                tv_send.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_send.setTextColor(textColorLarge);

                tv_receive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_receive.setTextColor(textColorNormal);
                break;
        }
    }

    private void showReceiveFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showSendFragment() {
        cb_banner.setCurrentItem(1);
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
