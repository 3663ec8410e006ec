/*
 * Shows a single two-column grid of VIP plans, each cell with price, name and balance unit. On
 * first visibility it requests the plan list; the HTTP callback refills mVips and then posts a
 * VipListData event. The main-thread subscriber for that event hides the progress and refreshes
 * the grid. Tapping a cell opens VipBuyActivity with that plan directly, and UserInfo events
 * refresh the remaining-days row.
 */
package com.bratetix.taobaobei.module.vip;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.pojo.shop.Vip;
import com.bratetix.taobaobei.pojo.shop.VipListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipListFragment extends BaseFragment {

    private LinearLayout viptimeLL;
    private TextView tv_viptime;
    private MyRecyclerView rv_viplist;
    private ImageView iv_top;

    /**
     * Empty event object posted after every finished request.
     */
    private VipListData vipListData;

    private ArrayList<Vip> mVips;
    private Adapter mAdapter;

    /**
     * Listeners cached by plan id; each one holds the Vip object it was created for.
     */
    private HashMap<String, VipClick> mVipListeners;

    public VipListFragment() {
        vipListData = new VipListData();
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_viplist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initVipList must run before queryVipList, since the response callback clears and fills
        // mVips directly.
        showProgress();
        getSelfUserInfo();
        initVipList();
        queryVipList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        viptimeLL = (LinearLayout) findViewById(R.id.viptimeLL);
        tv_viptime = (TextView) findViewById(R.id.tv_viptime);
        rv_viplist = (MyRecyclerView) findViewById(R.id.rv_viplist);
        iv_top = (ImageView) findViewById(R.id.iv_top);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The banner height is the screen width divided by 2.62, truncated to an int.
        iv_top.getLayoutParams().height = (int)((float) (DisplayUtil.getDisplayMetrics(getActivity()).widthPixels) /2.62f);
    }


    @Override
    public void onResume() {
        super.onResume();
        getSelfUserInfo();
    }


    @Override
    public void onDestroy() {
        clearVipListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initVipList() {
        mVips = new ArrayList<>();
        mAdapter = new Adapter(getActivity(), mVips);
        //设置管理器
        rv_viplist.setLayoutManager(new AutoMeasureGrideLayoutManager(getActivity(), 2));
        rv_viplist.setAdapter(mAdapter);
    }

    private void queryVipList() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/vip/list?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // On failure mVips keeps its earlier contents, and the event still dismisses the
                // progress.
                EventBus.getDefault().post(vipListData);
            }

            @Override
            public void onHttpSuccess(String json) {

                try {
                    Gson gson = new Gson();
                    VipListResponse response = gson.fromJson(json, VipListResponse.class);
                    // Only a "200" code replaces the list; on any other code, or on a parse error
                    // caught below, the previous contents stay.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Vip> vips = response.data;
                        // The list is emptied even when the response has no plans, so an empty
                        // data array clears the grid.
                        mVips.clear();
                        // Cleared so that a plan id reused by the new response gets a listener
                        // holding the new Vip object rather than the old one.
                        clearVipListener();
                        if(vips!=null&&vips.size()!=0){
                            mVips.addAll(vips);
                        }
                    }
                } catch (Exception e) {
                }

                // Posted in every case; mAdapter is notified only in onVipListChange on the main
                // thread, after mVips has been changed here.
                EventBus.getDefault().post(vipListData);
            }
        });
    }

    private void chekVip() {
        long endTime = App.getApp().getUserInfo().getVipTimeUtilLong();
        // The end time is in seconds and is turned into milliseconds; a value of zero or less, or
        // an end in the past, hides the row.
        endTime = endTime * 1000;
        if (endTime > 0) {
            long now = DateUtil.getCurrentMS();
            long off = endTime - now;
            if (off > 0) {//大于零 就说明是有效的
                viptimeLL.setVisibility(View.VISIBLE);
                // Counts whole days left, truncated: 36 hours left gives 129,600,000 / 86,400,000
                // = 1.
                int days = (int) (off / (1000 * 60 * 60 * 24));
                tv_viptime.setText(String.valueOf(days));
            } else {
                viptimeLL.setVisibility(View.GONE);
            }
        } else {
            viptimeLL.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) {
        chekVip();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipListChange(VipListData event) {
        dismissProgress();
        // Redraws the grid from mVips as the callback filled it.
        mAdapter.notifyDataSetChanged();
    }


    private class Adapter extends BaseAdapter<Holder, Vip> {

        public Adapter(Context context, ArrayList<Vip> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_viplist, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new Holder(view);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Fits two cells per row with no spacing subtracted.
            int width = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 2;//一屏显示两个
            holder.itemView.getLayoutParams().width = width;
            Vip vip = getItem(position);
            holder.tv_price.setText(vip.price);
            holder.tv_vip.setText(vip.name);
            holder.tv_unit.setText(App.getApp().getAppConfig().balance_name);
            // The listener is looked up by plan id, so rebinding the same plan reuses it.
            holder.itemView.setOnClickListener(addVipListener(vip.id, vip));
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_price;
        public TextView tv_vip;
        public TextView tv_unit;

        public Holder(View itemView) {
            super(itemView);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_vip = (TextView) itemView.findViewById(R.id.tv_vip);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
        }
    }

    /**
     * Returns the listener cached under id, creating one bound to vip when none exists; a later
     * call with the same id returns that first listener even if vip differs.
     */
    private VipClick addVipListener(String id, Vip vip) {
        if (mVipListeners == null) {
            mVipListeners = new HashMap<>();
        }
        VipClick listener = mVipListeners.get(id);
        if (listener == null) {
            listener = new VipClick(vip);
            mVipListeners.put(id, listener);
        }
        return listener;
    }

    private void clearVipListener() {
        if (mVipListeners != null) {
            mVipListeners.clear();
        }
    }

    private class VipClick implements View.OnClickListener {
        private Vip mVip;

        public VipClick(Vip vip) {
            mVip = vip;
        }

        @Override
        public void onClick(View v) {

            // Opens the purchase screen for the plan captured when this listener was created.
            VipBuyActivity.startFrom(getContext(), mVip);
        }
    }
}
