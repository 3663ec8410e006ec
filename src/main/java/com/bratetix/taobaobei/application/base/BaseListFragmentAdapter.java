/*
 * Fragments are made on demand. The pages added or removed during one pager update are gathered in
 * a single FragmentTransaction, which finishUpdate commits at once. Each new fragment starts with
 * its menu hidden and its user-visible hint off. setPrimaryItem moves those flags from the
 * previous current page to the new one. A removed fragment is not kept, so a page that scrolls
 * back into range gets a fresh fragment from createFragment.
 */
package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages over a list of items, each shown by a fragment made for it (createFragment). Only the
 * pages the pager keeps exist; the others are removed, so long lists stay light.
 */
public abstract class BaseListFragmentAdapter<F extends Fragment, T> extends PagerAdapter {

    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private final ArrayList<T> mDatas;
    private FragmentTransaction mTransaction;
    private Fragment mPrimary;

    public BaseListFragmentAdapter(Context context, FragmentManager fm, ArrayList<T> datas) {
        mContext = context;
        mFragmentManager = fm;
        mDatas = datas;
    }

    public Context getContext() {
        return mContext;
    }

    public T getItem(int position) {
        if (mDatas == null || position < 0 || position >= mDatas.size()) {
            return null;
        }
        return mDatas.get(position);
    }

    public abstract F createFragment(int position);

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mTransaction == null) {
            // The transaction is opened lazily and shared by instantiateItem and destroyItem until
            // finishUpdate commits it.
            mTransaction = mFragmentManager.beginTransaction();
        }
        F fragment = createFragment(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        // The fragment is hosted in the pager container by its view id, so the container needs an
        // id.
        mTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        mTransaction.remove((Fragment) object);
        // Forgetting a removed primary keeps setPrimaryItem from later toggling flags on a
        // fragment no longer in the pager.
        if (object == mPrimary) {
            mPrimary = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mPrimary) {
            if (mPrimary != null) {
                mPrimary.setMenuVisibility(false);
                mPrimary.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            // Committing now rather than later gives the added fragments their views before the
            // pager matches views to pages through isViewFromObject. The state-loss form allows
            // the commit after the activity's state has been saved.
            mTransaction.commitNowAllowingStateLoss();
            mTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's view, which exists only after the commit in
        // finishUpdate.
        return ((Fragment) object).getView() == view;
    }
}
