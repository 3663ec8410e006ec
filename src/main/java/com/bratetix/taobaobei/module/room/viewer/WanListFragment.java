/*
 * Lists a room's WanItems fetched from the server and reports item taps and back taps to a
 * Listener. onGetBundle reads the room number, and onCreate registers the fragment on EventBus.
 * afterOnCreate then builds the adapter over mItems and starts the request. On success the request
 * replaces the contents of mItems and posts a WanListData event. The fragment's own main-thread
 * subscriber receives it and refreshes the adapter. onDestroy unregisters and empties the click
 * cache.
 */
package com.bratetix.taobaobei.module.room.viewer;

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

/**
 * 玩法列表
 */
public class WanListFragment extends BaseFragment {
    private Listener listener;
    private ImageView iv_back;
    private MyRecyclerView rv_list;
    private Adapter mAdapter;
    private ArrayList<WanItem> mItems;
    /**
     * Created on first use, String-keyed by item id, and emptied in onDestroy.
     */
    private HashMap<String, ItemClick> mMsgClick;
    private String defaultMoney;

    /**
     * One shared instance that carries no data. Posting it only signals that mItems has changed.
     */
    private WanListData wanListData = new WanListData();
    private String mRoomNumber;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wan_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Needs a non-null bundle. A missing key leaves mRoomNumber null, and that null is then
        // sent as the roomnumber parameter.
        mRoomNumber = bundle.getString("roomnumber");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy. EventBus rejects a second registration of the
        // same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Read before the list is built, because afterBindViewHolder shows this text for items
        // without a usable price.
        defaultMoney = getResources().getString(R.string.Wan_txt_1);
        // Must run before getWanList, because the response callback writes into mItems and relies
        // on the adapter already holding that list.
        initList();
        getWanList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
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

    private void getWanList() {
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("get_room_wan_room");
        params.add("roomnumber", mRoomNumber);
        // Sends a GET to the HOST-based endpoint with action get_room_wan_room and the room
        // number.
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
                    // api_code is compared as the string "200". A null response or a null code
                    // throws, and the catch turns that into the JSON-parse toast.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<WanItem> lives = responseResult.data;
                        // Clears before adding, so each load replaces the list. Null or empty data
                        // leaves the list empty, and the refresh is still posted.
                        mItems.clear();
                        if (lives != null && lives.size() != 0) {
                            mItems.addAll(lives);
                        }
                        // Goes through the fragment's MAIN-thread subscriber, so
                        // notifyDataSetChanged runs on the main thread whatever thread this
                        // callback uses.
                        EventBus.getDefault().post(wanListData);

                    } else {
                        // A non-200 code keeps the old list cleared state unchanged and toasts
                        // what getApi_msg returns for the Wan_tip_1 string.
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Wan_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

                // Runs after the success, error-code and parse-failure paths alike, so the
                // progress never stays up after a response.
                dismissProgress();

            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(WanListData event) {
        // Redraws the whole list, because the event does not say which rows changed.
        mAdapter.notifyDataSetChanged();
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

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            WanItem item = getItem(position);
            holder.tv_title.setText(item.title);
            holder.tv_intr.setText(item.introduce);
            String balance = item.money;
            // A null, empty or "-1" money shows the default text. For example, "-1" shows
            // Wan_txt_1, while "50" is shown as "50".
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
     * Returns an ItemClick bound to this item and stores it in mMsgClick under item.id. The map is
     * created here on first use.
     */
    private ItemClick addItemClick(WanItem userid) {
        if (mMsgClick == null) {
            mMsgClick = new HashMap<>();
        }
        ItemClick click = mMsgClick.get(userid);
        if (click == null) {
            click = new ItemClick(userid);
            mMsgClick.put(userid.id, click);
        }
        return click;
    }

    private void clearMsgClick() {
        if (mMsgClick != null) {
            mMsgClick.clear();
        }
    }

    /**
     * Holds its item and reads the listener only at tap time, so a listener set after binding
     * still receives the tap.
     */
    private class ItemClick implements View.OnClickListener {
        public WanItem mItem;

        public ItemClick(WanItem userid) {
            this.mItem = userid;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClickItem(mItem);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host. onClickItem receives the tapped row's WanItem, and onClose is
     * called when the back icon is tapped.
     */
    public interface Listener {
        void onClickItem(WanItem item);

        void onClose();

    }
}
