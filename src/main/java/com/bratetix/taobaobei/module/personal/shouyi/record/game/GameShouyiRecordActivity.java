/*
 * Shows a paged list of game earnings records within a chosen date range, fetched from
 * w1/game/shouyi_jilu, with pull-down refresh, pull-up paging and an empty view. The range
 * defaults to the last 30 days up to now. Changing either end through a DateDialog clears the list
 * and starts a fresh query. queryDynamic numbers each request with querySeq, fills the shared
 * mDynamics list in its callback and posts a GameShouyiRecordListData event. EventBus delivers
 * that event to onDynamicsChange on the main thread, which ends the pull animations and progress,
 * sets hasDynamic and refreshes the adapter.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.game;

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
import com.bratetix.taobaobei.pojo.record.GameShouyiRecordItem;
import com.bratetix.taobaobei.pojo.record.GameShouyiRecordResponse;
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

public class GameShouyiRecordActivity extends BaseActivity {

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
     * pageNo is the zero-based page index sent as "page". pageNum is the page size sent as "num"
     * and the divisor for paging decisions.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    /**
     * This list is shared with the adapter. It holds either the records or a single null entry
     * after an empty result.
     */
    private ArrayList<GameShouyiRecordItem> mDynamics;

    private int currentMode = MODE_REFRESH;

    /** Incremented per query; only the latest query's response changes the list. */
    private int querySeq = 0;

    /**
     * A single reusable event object whose arrival triggers onDynamicsChange.
     */
    private GameShouyiRecordListData dynamicListData = new GameShouyiRecordListData();


    /**
     * Reuses a caller's intent with its extras, only retargeting it at this activity, or builds a
     * new intent when null is passed.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, GameShouyiRecordActivity.class);
        } else {
            intent.setClass(context, GameShouyiRecordActivity.class);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gameshouyirecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration precedes super.onCreate so the subscription exists before any hook that
        // call runs.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Both date strings must be set before queryDynamic, which sends them as "start" and
        // "end". selecteStart and selecteEnd write to tv_start and tv_end, so the views found in
        // onFindView must already exist.
        startTime = DateUtil.getDateOffCurrent(Calendar.DAY_OF_MONTH, -30);
        selecteStart();

        endTime = DateUtil.getCurrentMS();
        selecteEnd();

        pullView.setDelayDist(150.0F);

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
                // Pull-down restarts at page 0 in refresh mode, so a successful response replaces
                // the list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page follows from the loaded count: 15 records with a page size of 15
                // requests page 1.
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
            // Either date label opens the shared date dialog for its own end of the range.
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

    private int mWhich;
    private DateDialog mDateDialog;

    /**
     * which 0 edits the start date and 1 edits the end date. The dialog is created once and
     * reused; its listener is replaced on each open, and mWhich records which field a confirm
     * applies to.
     */
    private void showDateDialog(int which) {
        mWhich = which;
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
        }
        // The dialog opens showing the chosen field's current time in milliseconds.
        mDateDialog.selecteTime(which == 0 ? startTime : endTime);
        mDateDialog.setListener(new DateDialog.Listener() {
            @Override
            public void onConfirm(long ms, String time) {
                if (mWhich == 0) {
                    startTime = ms;
                    selecteStart();
                } else if (mWhich == 1) {
                    endTime = ms;
                    selecteEnd();
                }
                // Records from the old range no longer apply, so the list is emptied and redrawn
                // at once, then a page-0 refresh runs for the new range. Because queryDynamic
                // bumps querySeq, a success response for any earlier request is ignored.
                mDynamics.clear();
                mDynamicAdapter.notifyDataSetChanged();
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();

            }
        });

        mDateDialog.show();
    }


    /**
     * startTime and endTime are in milliseconds. startString and endString are their yyyy-MM-dd
     * forms, which are sent to the server and shown in the two labels.
     */
    private long startTime=0;
    private long endTime=0;
    private String startString,endString;
    private TextView tv_start;
    private TextView tv_end;

    private void showStart() {
        showDateDialog(0);
    }

    private void showEnd() {
        showDateDialog(1);
    }

    /**
     * Keeps startString and tv_start in step with startTime, so it must be called after each
     * change to startTime.
     */
    private void selecteStart() {
        startString = DateUtil.formatDate(startTime, "yyyy-MM-dd");
        tv_start.setText(startString);
    }

    /**
     * Keeps endString and tv_end in step with endTime, so it must be called after each change to
     * endTime.
     */
    private void selecteEnd() {
        endString = DateUtil.formatDate(endTime, "yyyy-MM-dd");
        tv_end.setText(endString);
    }





    private void initDynamicList() {
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    /**
     * Sends the page, page size, user id and the yyyy-MM-dd start and end strings. seq captures
     * this query's number so the success callback can tell whether a newer query has been sent
     * since.
     */
    private void queryDynamic() {
        final int seq = ++querySeq;
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        params.add("userid", App.getApp().getUserInfo().userid);
        params.add("start", startString);
        params.add("end", endString);


        HttpUtils.getInstance().get(NetConfig.HOST + "w1/game/shouyi_jilu?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                // After a failure the list stays as it was. The footer stays pullable only when
                // the count is a nonzero multiple of pageNum, e.g. 30 but not 0 or 22.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String result) {
                // A success for a superseded query returns here without touching the list, the
                // footer or the event. For example, a reply to query 3 that arrives after query 4
                // was sent is dropped.
                if (seq != querySeq) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    GameShouyiRecordResponse responseResult = gson.fromJson(result, GameShouyiRecordResponse.class);
                    // Only an api code of "200" changes the list. Any other code, or a parse error
                    // caught below, keeps the current records.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<GameShouyiRecordItem> lives = responseResult.data;

                        // Refresh replaces the records; load-more appends the new page after them.
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                        }

                        if (lives != null && lives.size() != 0) {
                            mDynamics.addAll(lives);
                        }
                    }

                } catch (Exception e) {
                }
                // A full last page suggests more may follow: 30 records enables pull-up, while 22
                // disables it.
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
     * ThreadMode.MAIN makes this run on the main thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(GameShouyiRecordListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();

        // This keeps at most one null entry in the list, and only when no records are left, so the
        // adapter draws exactly one empty-data row.
        mDynamics.remove(null);
        if (mDynamics == null || mDynamics.size() == 0) {
            hasDynamic = false;
            mDynamics.add(null);
        } else {
            hasDynamic = true;
        }

        // hasDynamic is already set at this point, because the adapter chooses the layout and bind
        // path from it.
        mDynamicAdapter.notifyDataSetChanged();

    }

    /**
     * The shared switch between the record layout and the empty layout, read by the adapter.
     */
    private boolean hasDynamic = false;


    /**
     * Renders mDynamics with one of two layouts chosen by hasDynamic, so every row has the same
     * type at any moment.
     */
    private class DynamicAdapter extends BaseAdapter<DynamicHolder, GameShouyiRecordItem> {

        public DynamicAdapter(Context context, ArrayList<GameShouyiRecordItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks record rows and 1 marks the empty row. A type change stops RecyclerView
            // from reusing a holder inflated from the other layout.
            return hasDynamic ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return hasDynamic ? LayoutInflater.from(getContext()).inflate(R.layout.item_gameshouyi, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }


        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new DynamicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasDynamic) {
                GameShouyiRecordItem item = getItem(position);
                if (item != null) {

                    // The name fills tv_game and the money value fills tv_num, each as the text
                    // the server sent.
                    holder.tv_game.setText(item.name);
                    holder.tv_num.setText(item.money);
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
     * Holds the amount and game-name text views of a record row, and is also used for the empty
     * row.
     */
    private class DynamicHolder extends RecyclerView.ViewHolder {

        public TextView tv_num, tv_game;


        public DynamicHolder(View view) {
            super(view);
            tv_num = (TextView) view.findViewById(R.id.tv_num);
            tv_game = (TextView) view.findViewById(R.id.tv_game);
        }
    }
}
