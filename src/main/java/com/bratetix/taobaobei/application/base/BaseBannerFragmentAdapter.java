/*
 * Hands caller-supplied fragments to a ViewPager; FragmentPagerAdapter keeps each one and attaches
 * or detaches it by position.
 */
package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages made of a fixed list of fragments, in order.
 */
public class BaseBannerFragmentAdapter<F extends Fragment> extends FragmentPagerAdapter {

    private final Context mContext;
    private final ArrayList<F> mFragments;

    public BaseBannerFragmentAdapter(Context context, FragmentManager fm, ArrayList<F> fragments) {
        super(fm);
        mContext = context;
        mFragments = fragments;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public F getItem(int position) {
        // The pager asks only for positions below getCount, so when the list is null this method
        // is never reached.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }
}
