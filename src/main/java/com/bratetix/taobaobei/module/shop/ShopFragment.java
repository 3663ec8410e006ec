/*
 * Shows three list pages (ZuoJia, LiangHao, Vip, in that order) in a ConvenientBanner pager, with
 * three text tabs above it. The starting page comes from the index given to the constructor, which
 * is stored in the arguments and read back in onCreate so a recreated fragment keeps it. Tapping a
 * tab only moves the pager; the page-change listener then recolours the tabs, so the highlight
 * follows taps and swipes alike. Positions 0, 1 and 2 tie the list order in afterOnCreate to the
 * tab methods and to both index switches.
 */
package com.bratetix.taobaobei.module.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.lianghao.LiangHaoListFragment;
import com.bratetix.taobaobei.module.vip.VipListFragment;
import com.bratetix.taobaobei.module.zuojia.ZuoJiaListFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

@SuppressLint("ValidFragment")
public class ShopFragment extends BaseFragment {

    private TextView tv_zuojia;
    private TextView tv_lianghao;
    private TextView tv_vip;

    private ConvenientBanner cb_shop;

    /**
     * Tab text colours for unselected and selected tabs, loaded in afterOnCreate; both are 0 until
     * then.
     */
    private int textColorNo;
    private int textColorOn;
    private int mIndex;

    /**
     * The system recreates the shop through this one, and onCreate takes the index back from the
     * arguments.
     */
    public ShopFragment() {
    }

    /**
     * Storing the index in the arguments as well as in the field lets onCreate restore it after
     * the system recreates the fragment through the empty constructor.
     */
    public ShopFragment(int index) {
        mIndex = index;
        Bundle args = new Bundle();
        args.putInt("index", index);
        setArguments(args);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_shop);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        textColorNo = getResources().getColor(R.color.shop_top_txt_no);
        textColorOn = getResources().getColor(R.color.shop_top_txt_on);

        ArrayList<BaseFragment> fragments = new ArrayList<>();

        ZuoJiaListFragment mZuojiaListFragment = new ZuoJiaListFragment();
        LiangHaoListFragment mLianghaoListFragment = new LiangHaoListFragment();
        VipListFragment mVipListFragment = new VipListFragment();

        // The add order fixes the page positions: ZuoJia is 0, LiangHao 1, Vip 2, matching the tab
        // methods below.
        fragments.add(mZuojiaListFragment);
        fragments.add(mLianghaoListFragment);
        fragments.add(mVipListFragment);
        Adapter adapter = new Adapter(getActivity(), getChildFragmentManager(), fragments);
        cb_shop.setAdapter(adapter);
        // A limit of 3 with only three pages keeps every page created while the user moves between
        // them.
        cb_shop.getViewPager().setOffscreenPageLimit(3);

        // 0 picks the first page, 1 the second, and any other value (2, -1 or 7 alike) the third.
        // The colours are also set here directly, so the first highlight does not depend on the
        // page-change listener firing for the initial page.
        if (mIndex == 0) {
            selecteZuojia();
            onSelectedZuojia();
        } else if (mIndex == 1) {
            selecteLianghao();
            onSelectedLianghao();
        } else {
            selecteVIP();
            onSelectedVIP();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the index is in place before the base class's creation
        // work runs.
        if (getArguments() != null) {
            mIndex = getArguments().getInt("index");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        cb_shop = findViewById(R.id.cb_shop);
        tv_zuojia = findViewById(R.id.tv_zuojia);
        tv_lianghao = findViewById(R.id.tv_lianghao);
        tv_vip = findViewById(R.id.tv_vip);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_zuojia.setOnClickListener(this);
        tv_lianghao.setOnClickListener(this);
        tv_vip.setOnClickListener(this);
        cb_shop.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Same mapping as afterOnCreate: any position other than 0 or 1 highlights the VIP
                // tab.
                if (i == 0) {
                    onSelectedZuojia();
                } else if (i == 1) {
                    onSelectedLianghao();
                } else {
                    onSelectedVIP();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // These only change the current item; the recolouring arrives through onPageSelected.
        switch (view.getId()) {
            case R.id.tv_zuojia:
                selecteZuojia();
                break;
            case R.id.tv_lianghao:
                selecteLianghao();
                break;
            case R.id.tv_vip:
                selecteVIP();
                break;
        }
    }


    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Adapter(Context ctx, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(ctx, fm, list);
        }
    }

    /**
     * Each of these three methods sets exactly one tab to textColorOn and the other two to
     * textColorNo.
     */
    private void onSelectedZuojia() {
        tv_zuojia.setTextColor(textColorOn);
        tv_lianghao.setTextColor(textColorNo);
        tv_vip.setTextColor(textColorNo);
    }

    private void onSelectedLianghao() {
        tv_zuojia.setTextColor(textColorNo);
        tv_lianghao.setTextColor(textColorOn);
        tv_vip.setTextColor(textColorNo);
    }

    private void onSelectedVIP() {
        tv_zuojia.setTextColor(textColorNo);
        tv_lianghao.setTextColor(textColorNo);
        tv_vip.setTextColor(textColorOn);
    }

    private void selecteZuojia() {
        cb_shop.setCurrentItem(0);
    }

    private void selecteLianghao() {
        cb_shop.setCurrentItem(1);
    }

    private void selecteVIP() {
        cb_shop.setCurrentItem(2);
    }

}
