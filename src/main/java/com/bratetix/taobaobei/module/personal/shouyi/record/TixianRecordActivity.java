/*
 * Shows a paged list of withdrawal records from the w1/withdraw/list endpoint, with pull-down
 * refresh, pull-up loading of further pages, and a full-size empty view when nothing is returned.
 * queryDynamic sends the page index and page size. Its callback fills the shared mDynamics list,
 * decides whether the footer may be pulled, and posts a TiXianListData event. EventBus delivers
 * that event to onDynamicsChange on the main thread, which ends the pull animations and progress,
 * sets hasDynamic and refreshes the adapter. The adapter's bind step reads hasDynamic and the
 * status labels loaded in afterOnCreate.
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
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.record.WithDrawRecordItem;
import com.bratetix.taobaobei.pojo.record.WithDrawRecordResponse;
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

public class TixianRecordActivity extends BaseActivity {

    /**
     * currentMode tells the response handler whether to replace the list (refresh) or append to it
     * (load more).
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    private ImageView iv_back;
    private PullLayout pullView;
    private MyRecyclerView rv_dynamic;

    private DynamicAdapter mDynamicAdapter;
    /**
     * pageNo is the zero-based page index sent as "page". pageNum is the page size sent as "num",
     * and it is also the divisor used to find the next page and to judge whether more pages may
     * exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    /**
     * This list is shared with the adapter. It holds either the loaded records or a single null
     * entry after an empty result.
     */
    private ArrayList<WithDrawRecordItem> mDynamics;

    private int currentMode = MODE_REFRESH;

    /**
     * A single reusable event object: its arrival, not its content, triggers onDynamicsChange.
     */
    private TiXianListData dynamicListData = new TiXianListData();


    /**
     * Reuses a caller's intent, keeping its extras and only retargeting it at this activity, or
     * builds a new intent when null is passed.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, TixianRecordActivity.class);
        } else {
            intent.setClass(context, TixianRecordActivity.class);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tixianrecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so the subscription exists before any hook
        // that call runs. onDestroy removes it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The three status labels are read before the first query because the adapter's bind step
        // uses them.
        txsuccess=getResources().getString(R.string.ShouYi_txt_16);
        txing=getResources().getString(R.string.ShouYi_txt_17);
        txfail=getResources().getString(R.string.ShouYi_txt_18);

        // The list and adapter must exist before queryDynamic, whose callbacks read and fill
        // mDynamics.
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
                // Pull-down restarts at page 0 in refresh mode, so a successful response replaces
                // the list instead of extending it.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page index comes from how many records are loaded: with 30 records and
                // a page size of 15, pageNo becomes 2.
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
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Status labels for withdrawal records, filled in afterOnCreate and used when binding rows.
     */
    private String txsuccess,txing,txfail;

    private void initDynamicList() {
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    /**
     * Sends a GET with the current pageNo and pageNum. Both callbacks end by posting
     * dynamicListData, so the pull animations and the progress indicator are closed whether the
     * request succeeds or fails.
     */
    private void queryDynamic() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/withdraw/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                // After a failure the list is left as it was. The footer stays pullable only if
                // the loaded count is a nonzero multiple of pageNum, e.g. 15 or 30 but not 0 or
                // 22.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    WithDrawRecordResponse responseResult = gson.fromJson(result, WithDrawRecordResponse.class);
                    // Only a response whose api code is "200" changes the list. Any other code, or
                    // a parse error caught below, leaves the current records in place.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<WithDrawRecordItem> lives = responseResult.data;

                        // Refresh replaces the records; load-more appends the new page after them.
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                        }

                        if (lives != null & lives.size() != 0) {
                            mDynamics.addAll(lives);
                        }
                    }

                } catch (Exception e) {
                }
                // A full last page suggests more may follow: 30 records enables pull-up, while 22
                // means the last page was short and disables it.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }

    /**
     * ThreadMode.MAIN makes this run on the main thread, so the view and adapter calls happen
     * there whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(TiXianListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();

        // An empty list gets a single null entry so the adapter has exactly one row in which to
        // show the empty-data layout. Any entry left from an earlier empty result is dropped first.
        mDynamics.remove(null);
        if (mDynamics == null || mDynamics.size() == 0) {
            hasDynamic = false;
            mDynamics.add(null);
        } else {
            hasDynamic = true;
        }

        // hasDynamic must already be set here, because the adapter chooses both the layout and the
        // bind path from it.
        mDynamicAdapter.notifyDataSetChanged();

    }

    /**
     * The shared switch between the record layout and the empty layout, read by each adapter
     * method that chooses a view.
     */
    private boolean hasDynamic = false;


    /**
     * Renders mDynamics with one of two layouts, chosen by hasDynamic rather than by position, so
     * every row has the same type at any moment.
     */
    private class DynamicAdapter extends BaseAdapter<DynamicHolder, WithDrawRecordItem> {

        public DynamicAdapter(Context context, ArrayList<WithDrawRecordItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks record rows and 1 marks the single empty-data row. A change of type
            // makes RecyclerView build fresh holders instead of reusing ones inflated from the
            // other layout.
            return hasDynamic ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return hasDynamic ? LayoutInflater.from(getContext()).inflate(R.layout.item_withdraw_record, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }


        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            // One holder class serves both layouts. Its text views are only used when hasDynamic
            // is true, that is, with the record layout.
            return new DynamicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasDynamic) {
                WithDrawRecordItem item = getItem(position);
                if (item != null) {

                    // A status of 1 shows txsuccess, 0 shows txing, and any other value shows
                    // txfail.
                    if(item.status==1){
                        holder.tv_status.setText(txsuccess);
                    }else if(item.status==0){
                        holder.tv_status.setText(txing);
                    }else{
                        holder.tv_status.setText(txfail);
                    }

                    // created_at must hold whole seconds as a decimal string. Multiplying by 1000
                    // gives the milliseconds DateUtil expects, e.g. "60" becomes 60000.
                    holder.tv_time.setText(DateUtil.formatDate(Long.parseLong(item.created_at)*1000, "yyyy-MM-dd HH:mm:ss"));
                    holder.tv_shell.setText(item.amount);
                }
            } else {
                // The empty row is stretched to the recycler's current size so the empty-data
                // layout fills the visible area.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }

        }
    }


    /**
     * Holds the amount, status and time text views of a record row.
     */
    private class DynamicHolder extends RecyclerView.ViewHolder {

        public TextView tv_shell,tv_status,tv_time;


        public DynamicHolder(View view) {
            super(view);
            tv_shell = (TextView) view.findViewById(R.id.tv_shell);
            tv_status = (TextView) view.findViewById(R.id.tv_status);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
        }
    }
}
