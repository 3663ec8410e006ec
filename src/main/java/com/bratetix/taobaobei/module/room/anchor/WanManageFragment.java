/*
 * Lists the entries fetched with "get_room_wan" and passes back, add and row taps to the host
 * through Listener. afterOnCreate builds the adapter over mItems and then requests the list. On a
 * "200" response the items are replaced in place, and an empty WanListData is posted on EventBus.
 * Its main-thread subscriber then refreshes the adapter. Each row gets a click listener cached per
 * entry id, and the cache is cleared in onDestroy.
 */
package com.bratetix.taobaobei.module.room.anchor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.wan.WanItem;
import com.bratetix.taobaobei.pojo.wan.WanListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WanManageFragment extends BaseFragment {

    private Adapter mAdapter;
    private MyRecyclerView rv_list;
    /**
     * Filled by getWanList. The adapter was built with this list in initList.
     */
    private ArrayList<WanItem> mItems;

    /**
     * Cache of row click listeners, keyed by entry id. It is created lazily on the first bind.
     */
    private HashMap<String, ItemClick> mMsgClick;
    /**
     * Shown in place of the amount when an entry's money is empty or "-1".
     */
    private String defaultMoney;
    /**
     * One event instance is reposted after every successful load. It carries no data, only the
     * signal to refresh.
     */
    private WanListData wanListData = new WanListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wan_manage);
    }


    private ImageView iv_back;
    private TextView tv_add;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onListChange runs only while the fragment
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Must be set before rows are bound, since afterBindViewHolder shows it for entries
        // without an amount.
        defaultMoney = getResources().getString(R.string.Wan_txt_1);
        // initList must run first: the response handler writes into mItems, and while it is still
        // null the resulting exception would only show the parse error toast.
        initList();
        getWanList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_add = (TextView) findViewById(R.id.tv_add);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_add.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_add:
                if (listener != null) {
                    listener.onAddItem();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearMsgClick();
        super.onDestroy();
    }

    private void initList() {
        mItems = new ArrayList<>();
        mAdapter = new Adapter(getActivity(), mItems);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(mAdapter);
    }

    private void getWanList() {//获得已经发布的条目列表
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("get_room_wan");
        params.add("token", App.getApp().getUserInfo().token);
        // On a network failure, or any non-"200" response, the list keeps its previous items.
        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                dismissProgress();
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                super.onHttpSuccess(string);
                try {
                    Gson gson = new Gson();
                    WanListResponse responseResult = gson.fromJson(string, WanListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<WanItem> lives = responseResult.data;
                        // The list is cleared before adding, so a null or empty data field leaves
                        // an empty list on screen after the refresh below.
                        mItems.clear();
                        if (lives != null && lives.size() != 0) {
                            mItems.addAll(lives);
                        }
                        // The refresh goes through EventBus instead of calling the adapter
                        // directly. The subscriber runs on the main thread.
                        EventBus.getDefault().post(wanListData);
                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Wan_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)//列表数据加载完成后在主线程刷新列表
    public void onListChange(WanListData event) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the listener cached for item.id and creates it only on the first lookup. A later
     * WanItem with the same id, for example after a reload, gets the listener built with the
     * earlier object. All items with a null id share one entry, since HashMap accepts a null key.
     */
    private ItemClick addItemClick(WanItem item) {
        if (mMsgClick == null) {
            mMsgClick = new HashMap<>();
        }
        ItemClick click = mMsgClick.get(item.id);
        if (click == null) {
            click = new ItemClick(item);
            mMsgClick.put(item.id, click);
        }
        return click;
    }

    /**
     * Called from onDestroy so cached listeners, and the items they hold, are dropped with the
     * fragment.
     */
    private void clearMsgClick() {
        if (mMsgClick != null) {
            mMsgClick.clear();
        }
    }


    private class Adapter extends BaseAdapter<Holder, WanItem> {

        public Adapter(Context context, ArrayList<WanItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_wan_manage, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        /**
         * Example: money "50" is shown as "50", while money "" or "-1" is shown as defaultMoney.
         * The row's click listener comes from the per-id cache, not a new object per bind.
         */
        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            WanItem item = getItem(position);

            holder.tv_title.setText(item.title);
            holder.tv_intr.setText(item.introduce);
            String balance = item.money;
            if (TextUtils.isEmpty(balance) || "-1".equals(balance)) {
                holder.tv_balance.setText(defaultMoney);
            } else {
                holder.tv_balance.setText(balance);
            }

            holder.itemView.setOnClickListener(addItemClick(item));
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_title;
        public TextView tv_balance;
        public TextView tv_intr;


        public Holder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_balance = (TextView) itemView.findViewById(R.id.tv_balance);
            tv_intr = (TextView) itemView.findViewById(R.id.tv_intr);

        }
    }


    /**
     * Holds the entry it was built with and passes that object to onClickItem. With no listener
     * set, a tap does nothing.
     */
    private class ItemClick implements View.OnClickListener {

        public WanItem mItem;

        public ItemClick(WanItem item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClickItem(mItem);
            }
        }
    }

    /**
     * Set by the host. Without it, back, add and row taps do nothing.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks: close the page, open the add form, or open an existing entry, which receives
     * the WanItem from the row's cached listener.
     */
    public interface Listener {
        void onClose();

        void onAddItem();

        void onClickItem(WanItem item);
    }
}
