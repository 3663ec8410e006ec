/*
 * Loads the show tags over HTTP and lists them in a RecyclerView. The request starts in
 * afterOnCreate and sends no parameters. Its callback may come on any thread; it parses the reply
 * and passes the result to showTags. showTags refills mTags on the main thread and notifies the
 * adapter. mTags is the list the adapter was built over, so it is changed in place and never
 * swapped. A row tap sends that tag's name and id to the listener and dismisses the sheet;
 * tv_cancel only dismisses.
 */
package com.bratetix.taobaobei.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseDialog;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.common.TagItem;
import com.bratetix.taobaobei.pojo.common.TagResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

/**
 * Bottom sheet listing the category tags a show can carry (w1/post/cate). A tap reports the tag's
 * name and id to the listener and closes the sheet. The list is loaded when the sheet is created.
 */
public class TagListDialog extends BaseDialog {

    private TextView tv_tip;
    private TextView tv_cancel;
    private RecyclerView rv_tags;
    /**
     * Starts empty so the adapter has a list before the reply; only showTags changes its contents.
     */
    private ArrayList<TagItem> mTags = new ArrayList<>();
    private Adapter mAdapter;
    /**
     * May stay null: the row tap checks it and dismisses either way.
     */
    private TagListListener listener;

    public TagListDialog(@NonNull Context context) {
        super(context);
    }

    public TagListDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected TagListDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_taglist);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the request. Its reply uses tv_tip and mAdapter, which onFindView and onInitViews
        // set up.
        getTags();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        rv_tags = (RecyclerView) findViewById(R.id.rv_tags);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(1, 0, Gravity.BOTTOM);
        // The adapter is built over mTags, the same list object that showTags clears and refills.
        mAdapter = new Adapter(getActivity(), mTags);
        rv_tags.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_tags.setAdapter(mAdapter);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Closes without calling the listener, so no tag is reported.
                dismiss();
                break;
        }
    }

    private void getTags() {
        // A null parameter object is passed, so nothing is added to the query.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/cate?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // A network failure is handled like an empty list and shows the tip.
                showTags(null);
            }

            @Override
            public void onHttpSuccess(String result) {
                List<TagItem> tags = null;
                // Malformed JSON, a null parse result or a missing api_code all throw into the
                // empty catch and leave tags null.
                try {
                    TagResponse responseResult = new Gson().fromJson(result, TagResponse.class);
                    // Only api_code "200" takes the data. Any other code, for example "404",
                    // leaves tags null, so no rows appear.
                    if (responseResult.getApi_code().equals("200")) {
                        tags = responseResult.data;
                    }
                } catch (Exception e) {
                }
                showTags(tags);
            }
        });
    }

    /**
     * Runs the list change on the main thread, whatever thread the reply came on. A failed or
     * empty reply leaves the tip saying there are no tags.
     */
    private void showTags(final List<TagItem> tags) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes each reply replace the rows instead of adding to them.
                mTags.clear();
                if (tags != null) {
                    mTags.addAll(tags);
                }
                // Always set but shown only when empty. Five tags hide it; a null reply or zero
                // tags show it.
                tv_tip.setText("暂无标签");
                tv_tip.setVisibility(mTags.size() == 0 ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public void setListener(TagListListener listener) {
        this.listener = listener;
    }

    private class Adapter extends BaseAdapter<Holder, TagItem> {

        public Adapter(Context context, ArrayList<TagItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_text, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Held as final so the click reports the tag this row was last bound to.
            final TagItem item = getItem(position);
            holder.tv_name.setText(item.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Only the tag's name and id are passed, not the TagItem itself.
                        listener.onSelected(item.name, item.id);
                    }
                    // Closes whether or not a listener is set.
                    dismiss();
                }
            });
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_name;

        public Holder(View itemView) {
            super(itemView);
            // tv_name comes from item_dialog_text, the same row layout the game list uses.
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
