/*
 * Shows a paged list of earnings records for a chosen date range, with pull-to-refresh at the head
 * and load-more at the foot. The range defaults to the last 30 days, and picking a new date clears
 * the list and requests page 0 again. queryDynamic fetches one page into mDynamics, then posts a
 * XingTanShouyiRecordListData event on EventBus. onDynamicsChange receives that event on the main
 * thread. It stops the loading indicators and, when the list is empty, inserts a null placeholder
 * so the adapter shows a full-size empty view. requestSeq lets a success callback tell whether a
 * newer request has started since it was sent.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.xingtan;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.record.TuiGuangShouyiRecordItem;
import com.bratetix.taobaobei.pojo.record.TuiGuangShouyiRecordResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.dialog.DateDialog;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XingTanShouyiRecordFragment extends BaseFragment {
    private MyRecyclerView rv_dynamic;
    private TextView tv_start;
    private TextView tv_end;
    private PullLayout pullView;
    private DynamicAdapter mDynamicAdapter;
    private ArrayList<TuiGuangShouyiRecordItem> mDynamics;
    private DateDialog mDateDialog;
    private String startString;
    private String endString;

    private long startTime;
    private long endTime;
    private int mWhich;//0开始时间，1结束时间
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * A zero-based page index sent as "page". It is reset to 0 for a refresh and derived from the
     * list size for load-more.
     */
    private int pageNo = 0;
    /**
     * The page size, sent as "num". A full last page is how the code decides that more pages may
     * exist.
     */
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;
    private XingTanShouyiRecordListData dynamicListData = new XingTanShouyiRecordListData();
    private String mPointName;
    private boolean hasDynamic = false;
    /**
     * Increments on every request. Only the most recent request's success is applied.
     */
    private int requestSeq = 0;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_xingtanshouyirecord);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration is paired with the unregister in onDestroy. It must be in place before any
        // request completes, or the posted event would reach no handler here.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        mPointName = App.getApp().getAppConfig().point_name;
        // Sets the start 30 days before now and the end at now, both in milliseconds.
        startTime = DateUtil.getDateOffCurrent(Calendar.DATE, -30);
        endTime = DateUtil.getCurrentMS();
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // selecteStart and selecteEnd fill startString and endString, which queryDynamic sends.
        // initDynamicList creates mDynamics, which the callbacks read. Both must therefore run
        // before the first query.
        selecteStart();
        selecteEnd();
        initDynamicList();
        showProgress();
        queryDynamic();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_record);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Turns the loaded row count into the next page index. For example, 30 rows with a
                // page size of 15 gives page 2.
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
            case R.id.tv_start:
                showStart();
                break;
            case R.id.tv_end:
                showEnd();
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showDateDialog(int which) {
        mWhich = which;
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(getActivity());
        }
        // One dialog is reused for both dates. mWhich records which field the confirmed date is
        // written to, and a new listener is set on every open.
        mDateDialog.selecteTime(which == 0 ? startTime : endTime);
        mDateDialog.setListener(new DateDialog.Listener() {
            @Override
            public void onConfirm(long timel, String time) {
                if (mWhich == 0) {
                    startTime = timel;
                    selecteStart();
                } else if (mWhich == 1) {
                    endTime = timel;
                    selecteEnd();
                }
                // Clearing and notifying right away removes the old range's rows before the new
                // response arrives.
                mDynamics.clear();
                mDynamicAdapter.notifyDataSetChanged();
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }
        });
        mDateDialog.show();
    }

    private void showStart() {
        showDateDialog(0);
    }

    private void showEnd() {
        showDateDialog(1);
    }

    private void selecteStart() {
        // The yyyy-MM-dd text is both what the label shows and what is sent as the start and end
        // request parameters.
        startString = DateUtil.formatDate(startTime, "yyyy-MM-dd");
        tv_start.setText(startString);
    }

    private void selecteEnd() {
        endString = DateUtil.formatDate(endTime, "yyyy-MM-dd");
        tv_end.setText(endString);
    }

    private void initDynamicList() {
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(getActivity(), mDynamics);
        rv_dynamic.setLayoutManager(new lib.recyclerview.LinearLayoutManager(getActivity()));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }


    private void queryDynamic() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Captures this request's number. A later call raises requestSeq, so this request's
        // success handler returns early.
        final int seq = ++requestSeq;
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        params.add("userid", App.getApp().getUserInfo().userid);
        params.add("start", startString);
        params.add("end", endString);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/xingtan/yongjin?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Load-more is enabled only when the list holds a whole number of full pages. A
                // lone null placeholder has size 1, which disables it. The event is still posted,
                // so the indicators stop even after a failure.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                if (seq != requestSeq) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    TuiGuangShouyiRecordResponse responseResult = gson.fromJson(string, TuiGuangShouyiRecordResponse.class);
                    // Only an api_code of "200" changes the list. Any other code, or a parse error
                    // swallowed below, leaves the list as it was.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<TuiGuangShouyiRecordItem> lives = responseResult.data;
                        // A refresh replaces the rows, while load-more appends the new page after
                        // them.
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                        }
                        if (lives != null && lives.size() != 0) {
                            mDynamics.addAll(lives);
                        }

                    }
                } catch (Exception e) {
                }

                // For example, 15 or 30 rows enable the foot pull. Seven rows mean a short last
                // page, and zero rows mean nothing to load, so both disable it.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(XingTanShouyiRecordListData listData) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Drops the placeholder row if one is present, so it is never counted as data. It is added
        // back below only when no real rows remain.
        mDynamics.remove(null);
        if (mDynamics == null || mDynamics.size() == 0) {
            hasDynamic = false;
            mDynamics.add(null);
        } else {
            hasDynamic = true;
        }

        mDynamicAdapter.notifyDataSetChanged();
    }


    // 动态适配器
    private class DynamicAdapter extends BaseAdapter<DynamicHolder, TuiGuangShouyiRecordItem> {

        public DynamicAdapter(Context context, ArrayList<TuiGuangShouyiRecordItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row shares one view type, chosen by hasDynamic. The list is therefore either
            // all data rows or the single empty row.
            return hasDynamic ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Inflates the record row when data exists, or the empty-data layout for the single
            // null placeholder.
            return hasDynamic ? LayoutInflater.from(getContext()).inflate(R.layout.item_xingtan_shouyi, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new DynamicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasDynamic) {
                // A null check guards against the placeholder ever being bound as a data row.
                TuiGuangShouyiRecordItem item = getItem(position);
                if (item != null) {
                    holder.tv_nick.setText(item.nickname);
                    holder.tv_long.setText(item.money);
                    holder.tv_num.setText(item.shouyi);
                    holder.tv_time.setText(item.date);
                    holder.tv_usernumber.setText(item.usernumber);
                    holder.tv_pointname.setText(mPointName);
                }
            } else {
                // 空数据视图铺满列表
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }
    }

    // 动态型的holder
    private class DynamicHolder extends RecyclerView.ViewHolder {

        public TextView tv_num;
        public TextView tv_nick;
        public TextView tv_long;
        public TextView tv_usernumber;
        public TextView tv_time;
        public TextView tv_pointname;

        /**
         * The same holder also wraps the empty-data layout. In that case afterBindViewHolder never
         * touches these text fields.
         */
        public DynamicHolder(View itemView) {
            super(itemView);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_nick = (TextView) itemView.findViewById(R.id.tv_nick);
            tv_long = (TextView) itemView.findViewById(R.id.tv_long);
            tv_usernumber = (TextView) itemView.findViewById(R.id.tv_usernumber);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_pointname = (TextView) itemView.findViewById(R.id.tv_pointname);

        }
    }
}
