/*
 * Hosts three swipeable ranking boards (day, month and total) for one user in a ConvenientBanner,
 * with three text tabs above it. The user id comes from the "userid" intent extra, is read in
 * onGetIntent and is handed to each board's constructor. A tab click moves the banner to that
 * board's page. A page change, whether from a click or a swipe, recolors the tabs through
 * onPageSelected. Page indexes 0, 1 and 2 must match the order the boards are added to the list.
 */
package com.bratetix.taobaobei.module.rank.contribu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.rank.contribu.daylist.DayRankFragment;
import com.bratetix.taobaobei.module.rank.contribu.monthlist.MonthRankFragment;
import com.bratetix.taobaobei.module.rank.contribu.totallist.TotalRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

public class ContributionActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_total;
    private TextView tv_month;
    private TextView tv_day;
    private ConvenientBanner cb_banner;

    /**
     * Selected and unselected tab colors; they are loaded in afterOnCreate before
     * changeTopTextSize first uses them.
     */
    private int txtColorOn;
    private int txtColorNo;

    /**
     * Reuses the caller's intent, so its extras (such as "userid") survive and only the target
     * class is replaced. A null intent starts the screen with no extra, which leaves mUserId null.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ContributionActivity.class);
        } else {
            intent.setClass(context, ContributionActivity.class);
        }
        context.startActivity(intent);
    }
    /**
     * Stores the id under the "userid" key that onGetIntent reads back.
     */
    public static void startFrom(Context context,String userid) {
        Intent intent = new Intent(context, ContributionActivity.class);
        intent.putExtra("userid",userid);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_contribution);
    }

    /**
     * Id whose rankings are shown; null when the intent carries no "userid" extra, and passed to
     * every board unchanged.
     */
    private String mUserId;

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mUserId = intent.getStringExtra("userid");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txtColorOn = getResources().getColor(R.color.contribu_top_txt_on);
        txtColorNo = getResources().getColor(R.color.contribu_top_txt_no);
        // The add order fixes the page indexes: day is 0, month is 1 and total is 2.
        // showDayFragment, showMonthFragment, showTotalFragment and changeTopTextSize all rely on
        // them.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        DayRankFragment day=new DayRankFragment(mUserId);
        MonthRankFragment month=new MonthRankFragment(mUserId);
        TotalRankFragment total=new TotalRankFragment(mUserId);

        fragments.add(day);
        fragments.add(month);
        fragments.add(total);

        Adapter mFAdapter = new Adapter(this, getSupportFragmentManager(), fragments);
        // Needs cb_banner to have been found in onFindView already.
        cb_banner.setAdapter(mFAdapter);
        // With exactly three boards, a limit of 3 keeps every board inside the range the pager
        // retains.
        cb_banner.getViewPager().setOffscreenPageLimit(3);
        showDayFragment();
        // The tabs are colored directly, because moving to the page already shown does not have to
        // raise onPageSelected.
        changeTopTextSize(0);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back=(ImageView)findViewById(R.id.iv_back);
        tv_title=(TextView) findViewById(R.id.tv_title);
        tv_total=(TextView) findViewById(R.id.tv_total);
        tv_month=(TextView) findViewById(R.id.tv_month);
        tv_day=(TextView) findViewById(R.id.tv_day);
        cb_banner=(ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Title is the configured point_name followed by a fixed string resource.
        tv_title.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_day.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_total.setOnClickListener(this);
        // Only onPageSelected does work: it keeps the tab colors in step with swipes as well as
        // tab clicks.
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

    /**
     * 单击事件回调
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Tab clicks only change the banner page; the recoloring then follows through the page
        // change listener.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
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
     * Gives the tab at the index the "on" color and the other two the "no" color; for example, 1
     * highlights the month tab. An index outside 0..2 leaves all colors as they were.
     */
    private void changeTopTextSize(int index){
        switch (index){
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

    /**
     * Binds the fragment list to the banner; all of its behavior comes from
     * BaseBannerFragmentAdapter.
     */
    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Adapter(Context context, FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(context, fm, fragments);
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
}
