/*
 * Lists the user's exchange records from the server, with pull-to-refresh and paging. queryDynamic
 * fetches one page of pageNum items. Its callback either replaces or appends to mDynamics,
 * depending on currentMode, then sets whether the footer can be pulled and posts a DuiHuanListData
 * event. onDynamicsChange runs on the main thread: it ends the pull animations and the progress
 * indicator and, for an empty list, inserts a single null entry that the adapter renders as a
 * full-size empty-data view.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.record.ExchangeRecordItem;
import com.bratetix.taobaobei.pojo.record.ExchangeRecordResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DuiHuanRecordActivity extends BaseActivity {

    private ImageView iv_back;
    private PullLayout pullView;
    private MyRecyclerView rv_dynamic;

    /**
     * Sent as the page parameter; refresh resets it to 0, and load-more derives it from the list
     * size.
     */
    private int pageNo = 0;// 第几页
    /**
     * Page size, and also the divisor that decides whether another page may exist.
     */
    private int pageNum = 15;// 每页多少
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Tells the success callback whether to clear mDynamics before adding the page.
     */
    private int currentMode = MODE_REFRESH;

    private ArrayList<ExchangeRecordItem> mDynamics;
    private DynamicAdapter mDynamicAdapter;
    /**
     * One reused event instance; it carries no data, and only its type routes it to
     * onDynamicsChange.
     */
    private DuiHuanListData dynamicListData = new DuiHuanListData();
    /**
     * True when mDynamics holds real records; it sets the adapter's view type for every row.
     */
    private boolean hasDynamic = false;

    private String duihuanTxt;
    private String pointName;
    private String balanceName;

    /**
     * Reuses a caller's Intent, keeping its extras and retargeting it to this activity, or builds
     * a new one when the Intent is null.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, DuiHuanRecordActivity.class);
        } else {
            intent.setClass(context, DuiHuanRecordActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_duihuanrecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so events posted during the base class's create work
        // are already received.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        duihuanTxt = getResources().getString(R.string.ShouYi_txt_21);
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        initDynamicList();
        showProgress();
        queryDynamic();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_dynamic);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page index comes from the loaded count, e.g. 30 items / 15 = page 2.
                // The footer is enabled only when the count is a non-zero multiple of 15, so this
                // division is exact.
                pageNo = mDynamics.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryDynamic();
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initDynamicList() {
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    private void queryDynamic() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/exchange/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // A network failure leaves the list as it is, but the footer flag and the loading
                // state are still reset through the same event.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ExchangeRecordResponse responseResult = gson.fromJson(string, ExchangeRecordResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<ExchangeRecordItem> lives = responseResult.data;
                        // Refresh replaces the list and load-more appends to it; a non-200
                        // response leaves the list unchanged.
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                        }
                        if (lives != null & lives.size() != 0) {
                            mDynamics.addAll(lives);
                        }
                    }
                } catch (Exception e) {

                }
                // The footer pull stays enabled only when the last page was full: 30 items allow
                // it, while 37 or 0 do not. The single null placeholder gives a size of 1, which
                // disables it.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posting moves the UI update onto the main thread through onDynamicsChange.
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(DuiHuanListData event) {
        // Both headFinish and footFinish are called, because the event does not say which pull
        // started the query.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // An empty list, or one that still starts with the placeholder, becomes exactly one null
        // entry, so the adapter shows a single empty-data row.
        if (mDynamics == null || mDynamics.size() == 0 || mDynamics.get(0) == null) {
            hasDynamic = false;
            mDynamics.clear();
            mDynamics.add(null);
        } else {
            hasDynamic = true;
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

    private class DynamicAdapter extends BaseAdapter<DynamicHolder, ExchangeRecordItem> {

        public DynamicAdapter(Context context, ArrayList<ExchangeRecordItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one type: 0 for records and 1 for the empty-data layout, so flipping
            // hasDynamic switches the layout that gets inflated.
            return hasDynamic ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return hasDynamic ? LayoutInflater.from(getContext()).inflate(R.layout.item_exchange_record, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new DynamicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasDynamic) {
                ExchangeRecordItem item = getItem(position);
                if (item != null) {
                    holder.tv_rmb.setText(item.exchange_amount);
                    holder.tv_status.setText(item.receive_amount);
                    // created_at is read as epoch seconds and scaled to milliseconds, e.g. "120"
                    // becomes 120000.
                    holder.tv_time.setText(DateUtil.formatDate((Long.parseLong(item.created_at) * 1000), "yyyy-MM-dd HH:mm:ss"));
                    holder.tv_shell.setText(item.receive_amount);
                    holder.tv_unit.setText(balanceName);
                    holder.tv_unit1.setText(balanceName);
                    holder.tv_tip.setText(pointName + duihuanTxt);
                }
            } else {
                // The empty-data row is stretched to the RecyclerView's current size so it fills
                // the list area.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }
    }

    /**
     * Holds the views of item_exchange_record; for the empty-data layout the lookups find nothing,
     * and the bind step does not touch them.
     */
    private class DynamicHolder extends RecyclerView.ViewHolder {
        public TextView tv_shell;
        public TextView tv_status;
        public TextView tv_time;
        public TextView tv_rmb;
        public TextView tv_unit;
        public TextView tv_unit1;
        public TextView tv_tip;

        public DynamicHolder(View itemView) {
            super(itemView);
            tv_shell = (TextView) itemView.findViewById(R.id.tv_shell);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_rmb = (TextView) itemView.findViewById(R.id.tv_rmb);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
            tv_unit1 = (TextView) itemView.findViewById(R.id.tv_unit1);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

}
