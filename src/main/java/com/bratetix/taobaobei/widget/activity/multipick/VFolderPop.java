/*
 * Shows a popup list of folders and reports the tapped one. The host first gives the list with
 * setFolders, the list height with setHeight and the callback with setListener. afterOnCreate then
 * builds the adapter over that list. Each row gets a cached click listener. A tap passes its
 * folder to Listener.onSelect, redraws the rows and closes the popup.
 */
package com.bratetix.taobaobei.widget.activity.multipick;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BasePopWindow;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.recyclerview.LinearLayoutManager;

/**
 * Popup listing video folders. The host supplies the folder list, the selection listener and the
 * list height.
 */
public class VFolderPop extends BasePopWindow {
    private MyRecyclerView rv_folder;
    private ArrayList<VFolder> mFolders;
    private FolderAdapter mAdapter;
    private Listener listener;
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;
    private int mHeight;

    public VFolderPop(Context context) {
        super(context);
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.pop_multipick_folder);
    }

    @Override
    protected void onFindView(View view) {
        rv_folder = (MyRecyclerView) view.findViewById(R.id.rv_folder);
    }

    @Override
    public void onSetAttr() {
        super.onSetAttr();
        setWidth(1f);
    }

    @Override
    protected void afterOnCreate() {
        // The adapter is built over whatever list mFolders holds now. A later setFolders only
        // replaces the field and does not reach the adapter. With no list given, the popup shows
        // an empty list.
        if (mFolders == null) {
            mFolders = new ArrayList<>();
        }
        rv_folder.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new FolderAdapter(getContext(), mFolders);
        rv_folder.setAdapter(mAdapter);
        // setHeight may run before onFindView, when rv_folder is still null, so its stored value
        // is applied here. If setHeight was never called, mHeight keeps its default of 0.
        rv_folder.getLayoutParams().height = mHeight;
    }

    @Override
    public void setHeight(int height) {
        mHeight = height;
        if (rv_folder != null) {
            rv_folder.getLayoutParams().height = height;
        }
    }

    public void setFolders(ArrayList<VFolder> folders) {
        mFolders = folders;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * One listener is made for each position and reused when that row is bound again. It keeps the
     * folder first seen at that position until clearItemListener empties the cache. Rebinding
     * therefore makes no new objects.
     */
    private ItemClickListener addItemListener(int position, VFolder item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(position);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(position, listener);
        }
        return listener;
    }

    public void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class FolderAdapter extends BaseAdapter<FolderHolder, VFolder> {


        public FolderAdapter(Context context, ArrayList<VFolder> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_multipick_folder, parent, false);
            return view;
        }

        @Override
        protected FolderHolder createViewHolder(ViewGroup parent, View v, int viewType) {
            FolderHolder holder = new FolderHolder(v);
            return holder;
        }

        @Override
        protected void afterBindViewHolder(FolderHolder holder, int position) {
            VFolder folder = getItem(position);
            // INVISIBLE keeps the space of the check mark, so unselected rows lay out the same as
            // the selected one.
            if (folder.isselected) {
                holder.iv_status.setVisibility(View.VISIBLE);
            } else {
                holder.iv_status.setVisibility(View.INVISIBLE);
            }
            holder.tv_folder.setText(folder.name);
            holder.itemView.setOnClickListener(addItemListener(position, folder));
        }
    }

    private class FolderHolder extends RecyclerView.ViewHolder {
        public TextView tv_folder;
        public ImageView iv_status;

        public FolderHolder(View itemView) {
            super(itemView);
            tv_folder = (TextView) itemView.findViewById(R.id.tv_folder);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
        }
    }

    public interface Listener {
        void onSelect(VFolder folder);
    }

    private class ItemClickListener implements View.OnClickListener {
        private VFolder mItem;

        public ItemClickListener(VFolder item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // The switch has only a default branch, so a click on any view takes this path.
            switch (v.getId()) {
                default:
                    // The redraw makes the check marks follow the isselected flags as the listener
                    // left them. With no listener set, the popup still closes and nothing is
                    // reported.
                    if (listener != null) {
                        listener.onSelect(mItem);
                        mAdapter.notifyDataSetChanged();
                    }
                    VFolderPop.this.dismiss();
                    break;
            }
        }
    }
}
