/*
 * Shows a ranking screen with three swipeable pages in a ConvenientBanner: week at index 0, action
 * at 1 and gift at 2. Tapping weekRL, eventRL or giftRL moves the pager to the matching index, and
 * iv_back closes the screen. Page changes reported to the page-change listener call
 * changeTopTextSize, which highlights the matching header label and resets the other two.
 * afterOnCreate and onSetListener use the views found in onFindView, so those must be set first.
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
import com.bratetix.taobaobei.module.rank.action.ActionRankFragment;
import com.bratetix.taobaobei.module.rank.gift.GiftRankFragment;
import com.bratetix.taobaobei.module.rank.week.WeekRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * 排行榜
 */
public class RankActivity extends BaseActivity {

    private TextView tv_gift;
    private TextView tv_event;
    private TextView tv_week;
    private ImageView iv_back;
    private RelativeLayout eventRL;
    private RelativeLayout giftRL;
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

    /**
     * A caller's intent is reused and retargeted with setClass, so its extras reach this screen;
     * null builds a new bare intent.
     */
    public static void startFrom(Context mActivity, Intent intent) {
        if (intent == null) {
            intent = new Intent(mActivity, RankActivity.class);
        } else {
            intent.setClass(mActivity, RankActivity.class);
        }
        mActivity.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rank);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        ArrayList<BaseFragment> fragments = new ArrayList<>();

        WeekRankFragment weekRankFragment = new WeekRankFragment();
        ActionRankFragment actionRankFragment = new ActionRankFragment();
        GiftRankFragment giftRankFragment = new GiftRankFragment();

        // The list order fixes the indices used throughout: week 0, action 1, gift 2. The action
        // page is the one shown under the event tab.
        fragments.add(weekRankFragment);
        fragments.add(actionRankFragment);
        fragments.add(giftRankFragment);
        FragmentAdapter mFAdapter = new FragmentAdapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(mFAdapter);
        // A limit of 3 covers all three pages, so no rank fragment is torn down as the user moves
        // between tabs.
        cb_banner.getViewPager().setOffscreenPageLimit(3);

        // getDimension gives pixels, hence the COMPLEX_UNIT_PX unit in changeTopTextSize instead
        // of setTextSize's default sp.
        textSizeNormal = getResources().getDimension(R.dimen.rank_top_txt_no);
        textSizeLarge = getResources().getDimension(R.dimen.rank_top_txt_on);

        textColorLarge = getResources().getColor(R.color.rank_top_txt_on);
        textColorNormal = getResources().getColor(R.color.rank_top_txt_no);

        // The header is styled directly rather than left to onPageSelected, so the week label
        // starts highlighted even if selecting page 0 raises no page-change event.
        showWeekFragment();
        changeTopTextSize(0);

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_gift = (TextView) findViewById(R.id.tv_gift);
        tv_event = (TextView) findViewById(R.id.tv_event);
        tv_week = (TextView) findViewById(R.id.tv_week);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        eventRL = (RelativeLayout) findViewById(R.id.eventRL);
        giftRL = (RelativeLayout) findViewById(R.id.giftRL);
        weekRL = (RelativeLayout) findViewById(R.id.weekRL);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        eventRL.setOnClickListener(this);
        giftRL.setOnClickListener(this);
        weekRL.setOnClickListener(this);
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
        // Clicks from other views match no case and are ignored; super.onClick is not called here.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.weekRL:
                showWeekFragment();
                break;
            case R.id.eventRL:
                showEventFragment();
                break;
            case R.id.giftRL:
                showGiftFragment();
                break;
        }
    }

    /**
     * Exactly one label gets the large size and colour: week for 0, event for 1 and gift for 2.
     * The other two get the normal size and colour. Each case sets all three labels, so no earlier
     * highlight is left behind, and other positions change nothing.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_week.setTextColor(textColorLarge);

                tv_event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_gift.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);

                tv_event.setTextColor(textColorNormal);
                tv_gift.setTextColor(textColorNormal);
                break;
            case 1:
                tv_event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_event.setTextColor(textColorLarge);

                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_gift.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);

                tv_week.setTextColor(textColorNormal);
                tv_gift.setTextColor(textColorNormal);
                break;
            case 2:
                tv_gift.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_gift.setTextColor(textColorLarge);

                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);

                tv_week.setTextColor(textColorNormal);
                tv_event.setTextColor(textColorNormal);
                break;
        }
    }

    /**
     * The indices in these three helpers must match the list order built in afterOnCreate.
     */
    private void showWeekFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showEventFragment() {
        cb_banner.setCurrentItem(1);
    }

    private void showGiftFragment() {
        cb_banner.setCurrentItem(2);
    }

    /**
     * Adds nothing to BaseBannerFragmentAdapter beyond fixing its element type.
     */
    private class FragmentAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public FragmentAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> mFragments) {
            super(context, fm, mFragments);
        }
    }
}
