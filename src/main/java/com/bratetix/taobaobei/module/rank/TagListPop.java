/*
 * Shows a popup that lists tags by gift_name in a vertical RecyclerView. Tapping a row reports
 * that row's position to the registered Listener, then dismisses the popup. afterOnCreate builds
 * the adapter over mTags. setTags either adopts the caller's list when none is held yet, or copies
 * into the held list and refreshes the adapter. Row clicks go through ItemClickListener objects
 * that are cached by adapter position.
 */
package com.bratetix.taobaobei.module.rank;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BasePopWindow;
import com.bratetix.taobaobei.pojo.rank.Tag;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.recyclerview.LinearLayoutManager;

public class TagListPop extends BasePopWindow {

    /**
     * Backing list of the adapter. After the first assignment it is only refilled in place, so the
     * adapter keeps the same reference.
     */
    private ArrayList<Tag> mTags;

    private MyRecyclerView rv_tags;
    private Adapter mAdapter;
    private Listener listener;
    private LinearLayout parentLL;
    /**
     * Click listeners cached by adapter position, so rebinding a row reuses one object instead of
     * allocating a new one on each bind.
     */
    private HashMap<Integer, TagListPop.ItemClickListener> mUserInfoListeners;

    public TagListPop(Context context) {
        super(context);
    }

    @Override
    public void onSetAttr() {
        setWidth(1f);
        setHeight(0.5f);
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.pop_rank_tag);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onSetListener() {
        // Tapping the root layout around the list closes the popup without reporting a selection.
        parentLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void afterOnCreate() {
        // setTags may already have supplied the list. Otherwise an empty list is used, so the
        // adapter never wraps null.
        if (mTags == null) {
            mTags = new ArrayList<Tag>();
        }
        rv_tags.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new Adapter(getContext(), mTags);
        rv_tags.setAdapter(mAdapter);
    }

    @Override
    protected void onFindView(View view) {
        parentLL = (LinearLayout) view.findViewById(R.id.parentLL);
        rv_tags = (MyRecyclerView) view.findViewById(R.id.rv_tags);
    }

    public void setTags(ArrayList<Tag> tags) {
        // On the first call, when no list is held, the caller's list itself is kept, and
        // afterOnCreate later hands this same list to the adapter.
        if (mTags == null) {
            mTags = tags;
        } else {
            // The copy is skipped when both are the same object, because clear() would also empty
            // the caller's list and addAll would then add nothing.
            if (mTags != tags) {
                mTags.clear();
                mTags.addAll(tags);
            }
            // This requires afterOnCreate to have run already, since mAdapter is created there.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onSelected receives the zero-based adapter position of the tapped tag, which is its index in
     * the list passed to setTags.
     */
    public interface Listener {
        public void onSelected(int selected);
    }

    private class Adapter extends BaseAdapter<Holder, Tag> {

        public Adapter(Context context, ArrayList<Tag> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_rank_tag_list, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            Tag tag = getItem(position);
            holder.tv_tag.setText(tag.gift_name);
            // The listener comes from the position cache, so every bind of row 2 gets the same
            // listener, and that listener reports 2.
            holder.itemView.setOnClickListener(addItemListener(position));
        }
    }

    /**
     * Returns the listener for a position, creating and caching it on the first request. The map
     * itself is created lazily.
     */
    private TagListPop.ItemClickListener addItemListener(int position) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<Integer, TagListPop.ItemClickListener>();
        }
        TagListPop.ItemClickListener clickListener = mUserInfoListeners.get(position);
        if (clickListener == null) {
            clickListener = new TagListPop.ItemClickListener(position);
            mUserInfoListeners.put(position, clickListener);
        }

        return clickListener;
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_tag;

        public Holder(View itemView) {
            super(itemView);
            tv_tag = (TextView) itemView.findViewById(R.id.tv_tag);
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private int mItem;

        public ItemClickListener(int item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {

            // The selection is reported only when a listener is set, but the popup is dismissed
            // either way.
            if (listener != null) {
                listener.onSelected(mItem);
            }
            dismiss();
        }
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }
}
