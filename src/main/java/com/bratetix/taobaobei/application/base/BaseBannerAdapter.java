/*
 * Each time the pager needs a page, a new holder is built and bound, and its root view goes into
 * the container and serves as the page's key. destroyItem and isViewFromObject work on that same
 * view. Because getItemPosition always answers POSITION_NONE, notifyDataSetChanged makes the pager
 * drop and rebuild every live page, so changes to the list show after a notify.
 */
package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import lib.viewpager.banner.adapter.ViewHolder;

/**
 * A page adapter for banners over a list the caller owns: one page per item, built by
 * createItemView/createViewHolder and filled by onBindViewHolder each time it is shown.
 */
public abstract class BaseBannerAdapter<VH extends ViewHolder, T> extends PagerAdapter {

    private final Context mContext;
    private final ArrayList<T> mDatas;

    public BaseBannerAdapter(Context context, ArrayList<T> datas) {
        mContext = context;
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

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view type passed is always 0 and no holder is reused, so a subclass builds one page
        // layout and pays for a new view on every instantiation.
        VH holder = createViewHolder(container, createItemView(container, 0), 0);
        onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        // The returned key is the page view itself, which is why isViewFromObject compares by
        // identity and destroyItem casts back to View.
        return holder.itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public abstract View createItemView(ViewGroup parent, int viewType);

    public abstract VH createViewHolder(ViewGroup parent, View itemView, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);
}
