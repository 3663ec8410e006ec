/*
 * Shows three contribution rank lists for one user (day, month and total) as pages of a
 * ConvenientBanner, with three header labels acting as tabs. The user id comes from the "userid"
 * bundle entry and is passed to each page fragment's constructor. Tapping a label moves the banner
 * to that page. Every page change, by tap or swipe, comes back through onPageSelected, which
 * recolors the labels. Page indices 0, 1 and 2 depend on the order the fragments are added, so
 * that order, the show methods and changeTopTextSize must change together; the back icon only
 * notifies an optional Listener.
 */
package com.bratetix.taobaobei.module.room.contribution;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.rank.contribu.daylist.DayRankFragment;
import com.bratetix.taobaobei.module.rank.contribu.monthlist.MonthRankFragment;
import com.bratetix.taobaobei.module.rank.contribu.totallist.TotalRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

public class ContributionFragment extends BaseFragment {
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_total;
    private TextView tv_month;
    private TextView tv_day;
    private ConvenientBanner cb_banner;
    private String mUserId;
    private LinearLayout parentLL;

    private int txtColorOn;
    private int txtColorNo;
    private Listener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_contribution);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Bundle.getString returns null when the key is missing, and that null would then be
        // handed to all three rank fragments.
        mUserId = bundle.getString("userid");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Resolved once here so changeTopTextSize can switch label colors without looking up
        // resources again.
        txtColorOn = getResources().getColor(R.color.contribu_top_txt_on);
        txtColorNo = getResources().getColor(R.color.contribu_top_txt_no);
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        DayRankFragment weekRankFragment = new DayRankFragment(mUserId);
        MonthRankFragment actionRankFragment = new MonthRankFragment(mUserId);
        TotalRankFragment giftRankFragment = new TotalRankFragment(mUserId);

        // Add order fixes the page indices: day is 0, month is 1, total is 2.
        fragments.add(weekRankFragment);
        fragments.add(actionRankFragment);
        fragments.add(giftRankFragment);
        Adapter mFAdapter = new Adapter(getActivity(), getChildFragmentManager(), fragments);

        // Relies on onFindView having already assigned cb_banner.
        cb_banner.setAdapter(mFAdapter);
        // Lets the pager keep up to three pages on each side of the current one alive, so
        // switching among the three lists need not rebuild them.
        cb_banner.getViewPager().setOffscreenPageLimit(3);
        showDayFragment();
        // Colors are set directly because moving to the page already shown may not raise
        // onPageSelected.
        changeTopTextSize(0);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_total = findViewById(R.id.tv_total);
        tv_month = findViewById(R.id.tv_month);
        tv_day = findViewById(R.id.tv_day);
        cb_banner = findViewById(R.id.cb_banner);
        parentLL = findViewById(R.id.parentLL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_title.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_day.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_total.setOnClickListener(this);
        // parentLL has no case in onClick, so taps on it are taken and do nothing.
        parentLL.setOnClickListener(this);
        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for the setCurrentItem calls made by label taps, keeping the
                // label colors in step with the page.
                changeTopTextSize(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // With no listener set, the back tap is ignored.
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_day:
                showDayFragment();
                break;
            case R.id.tv_month:
                showMonthFragment();
                break;
            case R.id.tv_total:
                showTotalFragment();
                break;
        }
    }

    /**
     * Gives the label of the selected page txtColorOn and the other two txtColorNo; for position
     * 1, month turns on while day and total turn off. Any other position leaves all colors as they
     * were.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_day.setTextColor(txtColorOn);
                tv_month.setTextColor(txtColorNo);
                tv_total.setTextColor(txtColorNo);
                break;
            case 1:
                tv_day.setTextColor(txtColorNo);
                tv_month.setTextColor(txtColorOn);
                tv_total.setTextColor(txtColorNo);
                break;
            case 2:
                tv_day.setTextColor(txtColorNo);
                tv_month.setTextColor(txtColorNo);
                tv_total.setTextColor(txtColorOn);
                break;
        }
    }

    private void showDayFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showMonthFragment() {
        cb_banner.setCurrentItem(1);
    }

    private void showTotalFragment() {
        cb_banner.setCurrentItem(2);
    }


    /**
     * Adds nothing to BaseBannerFragmentAdapter; it only fixes the item type to BaseFragment.
     */
    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Adapter(Context context, FragmentManager fm, ArrayList<BaseFragment> data) {
            super(context, fm, data);
        }
    }

    /**
     * Must be set for the back icon to have any effect.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();
    }
}
