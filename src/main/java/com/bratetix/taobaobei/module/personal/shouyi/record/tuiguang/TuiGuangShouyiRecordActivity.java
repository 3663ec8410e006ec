/*
 * Shows a paged list of earnings records for the current user between two chosen dates.
 * afterOnCreate fills the default date range, builds the list and sends the first query. A
 * pull-down reloads from page 0, a pull-up loads the next page, and confirming a date clears the
 * list and queries again. Each HTTP callback updates mDynamics and then posts an event through
 * EventBus. onDynamicsChange, run on the main thread, ends the pull animations, hides progress and
 * switches the adapter between record rows and one full-size empty placeholder.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.tuiguang;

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
import com.bratetix.taobaobei.module.personal.shouyi.record.game.GameShouyiRecordListData;
import com.bratetix.taobaobei.pojo.record.TuiGuangShouyiRecordItem;
import com.bratetix.taobaobei.pojo.record.TuiGuangShouyiRecordResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.dialog.DateDialog;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TuiGuangShouyiRecordActivity extends BaseActivity {


    private ImageView iv_back;

    private PullLayout pullView;

    private MyRecyclerView rv_dynamic;
    private TextView tv_start;
    private TextView tv_end;
    /**
     * Backing list shared with the adapter; after onDynamicsChange it holds either real records or
     * exactly one null that stands for the empty view.
     */
    private ArrayList<TuiGuangShouyiRecordItem> mDynamics;
    private DynamicAdapter mDynamicAdapter;
    /**
     * Zero-based page index sent as "page": 0 on refresh or a date change, derived from the list
     * size on load-more.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num", also used to decide whether another page may exist.
     */
    private int pageNum = 15;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * MODE_REFRESH makes a successful response replace the list; MODE_LOADMORE makes it append.
     */
    private int currentMode = 0;

    /** Incremented per query; only the latest query's response changes the list. */
    private int querySeq = 0;

    /**
     * Posted after each handled response; only its type matters here, since it routes the event to
     * onDynamicsChange.
     */
    private GameShouyiRecordListData dynamicListData = new GameShouyiRecordListData();
    /**
     * True when the list holds real records; it picks the view type and binding for every position
     * at once.
     */
    private boolean hasDynamic = false;
    private DateDialog mDateDialog;
    private int mWhich;
    private long startTime;
    private long endTime;
    /**
     * yyyy-MM-dd strings sent as the start and end parameters, kept in step with the times by
     * selecteStart and selecteEnd.
     */
    private String startString;
    private String endString;
    private String mPointName;

    /**
     * Reuses a given intent, keeping its extras, by pointing it at this activity; with null it
     * builds a new one.
     */
    public static void startFrom(Context context, Intent intent) {

        if (intent == null) {
            intent = new Intent(context, TuiGuangShouyiRecordActivity.class);
        } else {
            intent.setClass(context, TuiGuangShouyiRecordActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tuiguangshouyirecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers for the list-change events that every query posts; onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        mPointName = App.getApp().getAppConfig().point_name;
        // selecteStart and selecteEnd write tv_start and tv_end and fill startString and
        // endString, so they need the found views and must run before the first query reads those
        // strings.
        startTime = DateUtil.getDateOffCurrent(5, -30);
        selecteStart();
        endTime = DateUtil.getCurrentMS();
        selecteEnd();
        pullView.setDelayDist(150.0F);
        // The list and adapter must exist before queryDynamic, because its callbacks read and
        // change mDynamics.
        initDynamicList();

        showProgress();
        queryDynamic();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_record);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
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
                // The foot is only enabled when the size is a non-zero multiple of pageNum, so
                // this division is exact: 30 records with pageNum 15 give pageNo 2, the third
                // page.
                pageNo = (mDynamics.size() / pageNum);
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
            case R.id.tv_start:
                showStart();
                break;
            case R.id.tv_end:
                showEnd();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Here 0 edits the start date and 1 edits the end date. The choice is kept in mWhich because
     * the single reused dialog gets a new listener on every call.
     */
    private void showDateDialog(int which) {
        mWhich = which;
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
        }
        // Preselects the current value of whichever date is being edited.
        mDateDialog.selecteTime(which == 0 ? startTime : endTime);
        mDateDialog.setListener(new DateDialog.Listener() {
            @Override
            public void onConfirm(long timeMs, String time) {
                if (mWhich == 0) {
                    startTime = timeMs;
                    selecteStart();
                } else if (mWhich == 1) {
                    endTime = timeMs;
                    selecteEnd();
                }
                // Clears old-range rows at once and resets to a refresh from page 0, so the reply
                // for the new range replaces rather than appends.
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
        startString = DateUtil.formatDate(startTime, "yyyy-MM-dd");
        tv_start.setText(startString);
    }

    private void selecteEnd() {
        endString = DateUtil.formatDate(endTime, "yyyy-MM-dd");
        tv_end.setText(endString);
    }

    private void initDynamicList() {
        mDynamics = new ArrayList<TuiGuangShouyiRecordItem>();
        mDynamicAdapter = new DynamicAdapter(TuiGuangShouyiRecordActivity.this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    private void queryDynamic() {
        // Captures this query's number; any later query makes this one's success response stale.
        final int seq = ++querySeq;
        HttpUtils.RequestParam p = new HttpUtils.RequestParam();
        p.add("page", String.valueOf(pageNo));
        p.add("num", String.valueOf(pageNum));
        p.add("userid", App.getApp().getUserInfo().userid);
        p.add("start", startString);
        p.add("end", endString);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/xingtan/tuiguang?", p, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Allows load-more only when the list is non-empty and an exact multiple of
                // pageNum; for example 30 of 15 allows it, 22 does not, since the last page came
                // back short. The event is still posted so the spinner and pull animations stop.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String json) {
                // A stale response is dropped without touching the list, the pull state or the
                // event, leaving that to the newer query.
                if (seq != querySeq) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    TuiGuangShouyiRecordResponse responseResult = gson.fromJson(json, TuiGuangShouyiRecordResponse.class);
                    // Only api_code "200" changes the list; in refresh mode it is cleared first,
                    // so an empty page empties it, while load-more just appends.
                    if (responseResult.getApi_code().equals("200")) { // 返回获取动态列表正确
                        ArrayList<TuiGuangShouyiRecordItem> lives = responseResult.data;
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                        }
                        if (lives != null && lives.size() != 0) { // 解析到新的动态
                            mDynamics.addAll(lives);
                        }
                    }
                } catch (Exception e) {

                }

                // Runs whether parsing succeeded or threw, so the pull state and event always
                // follow; the rule matches the one in onException.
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
    public void onDynamicsChange(GameShouyiRecordListData event) {
        // Ends both head and foot animations, since either one may have started this query.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // The null placeholder is removed before counting so it is never taken for a record; when
        // no records remain, one null is added back so the adapter shows a single empty item.
        mDynamics.remove(null);
        if (mDynamics != null && mDynamics.size() != 0) {
            hasDynamic = true;
        } else {
            hasDynamic = false;
            mDynamics.add(null);
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

    private class DynamicAdapter extends BaseAdapter<DynamicHolder, TuiGuangShouyiRecordItem> {

        public DynamicAdapter(Context context, ArrayList<TuiGuangShouyiRecordItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, so flipping hasDynamic and calling
            // notifyDataSetChanged swaps all rows between the two layouts.
            return hasDynamic ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return hasDynamic ? LayoutInflater.from(getContext()).inflate(R.layout.item_tuiguang_shouyi, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new DynamicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasDynamic) {
                // Skips binding when the item is null.
                TuiGuangShouyiRecordItem item = this.getItem(position);
                if (item != null) {
                    holder.tv_nick.setText(item.nickname);

                    holder.tv_long.setText(item.money);
                    holder.tv_num.setText(item.shouyi);
                    holder.tv_time.setText(item.date);
                    holder.tv_usernumber.setText(item.usernumber);
                    holder.tv_pointname.setText(mPointName);
                }

            } else {
                // Stretches the single empty placeholder to the RecyclerView's current size so it
                // fills the list area.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }

    }

    /**
     * Used for both layouts; its text views are only read when hasDynamic, so the empty layout
     * need not contain them.
     */
    private class DynamicHolder extends RecyclerView.ViewHolder {

        public TextView tv_num;
        public TextView tv_nick;
        public TextView tv_long;
        public TextView tv_usernumber;
        public TextView tv_time;
        public TextView tv_pointname;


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
