/*
 * Screen that lists the user's numbers (MyLiangHaoItem) in a two-column grid, fetched from the
 * w1/users/haoma endpoint on start and on pull-down refresh. Network callbacks update mLives and
 * then post the shared LiangHaolistData instance through EventBus. onListDataChange then, on the
 * main thread, ends the pull and progress states and redraws the adapter. Tapping a cell activates
 * that item on the server and marks it as the only active one locally, while tv_plus renews the
 * first active item. Click listeners are cached per item id in a map that is cleared whenever a
 * successful query rebuilds the list.
 */
package com.bratetix.taobaobei.module.personal.lianghao;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.mulianghao.MyLiangHaoItem;
import com.bratetix.taobaobei.pojo.mulianghao.MyLiangHaoResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的靓号页面
 */

public class MyLiangHaoActivity extends BaseActivity {

    /**
     * Grid of items, backed by mLives through mLiveAdapter.
     */
    private MyRecyclerView rv_horselist;
    private LiveAdapter mLiveAdapter;
    /**
     * Backing list shared with the adapter. It is assigned once in initLiveList and afterwards
     * only cleared and refilled in place, so the adapter keeps seeing the same list.
     */
    private ArrayList<MyLiangHaoItem> mLives;
    /**
     * Half the display width in pixels. Cells are this wide and half as tall, so a 1080-pixel-wide
     * screen gives 540x270 cells.
     */
    private int mCoverSize;
    private PullLayout pullView;
    /**
     * A single instance reused as the event for every list change. It carries no data; only its
     * type routes it to onListDataChange.
     */
    private LiangHaolistData listDataChange = new LiangHaolistData();
    private TextView tv_plus;
    /**
     * Label read from resources in afterOnCreate. It is shown in place of a day count for items
     * whose price is not positive.
     */
    private String yongjiu;
    private ImageView iv_back;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyLiangHaoActivity.class);
        } else {
            intent.setClass(context, MyLiangHaoActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mylianghao);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the rest of creation so the list event posted by the first query has a
        // subscriber.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        yongjiu = getResources().getString(R.string.MLiangHao_txt_4);
        // Only pull-down refresh is used; no footer loading.
        pullView.setNeedFooter(false);
        // The adapter and mLives must exist before queryMyHorse runs, because its callback writes
        // into mLives.
        initLiveList();
        showProgress();
        queryMyHorse();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_plus = (TextView) findViewById(R.id.tv_plus);
        rv_horselist = (MyRecyclerView) findViewById(R.id.rv_lianghaolist);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_plus.setOnClickListener(this);
        // A pull-down reruns the full query. Completion arrives through onListDataChange, which
        // calls headFinish.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                queryMyHorse();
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
            case R.id.tv_plus:
                MyLiangHaoItem validHorse = getValidHorse();
                // If no item is active, the tap does nothing.
                if (validHorse != null) {
                    //续费按钮
                    buy(validHorse.id);
                }
                break;
        }
    }

    /**
     * Linear scan that returns the first non-null item with active == 1, or null when the list is
     * empty or none is active.
     */
    private MyLiangHaoItem getValidHorse() {
        MyLiangHaoItem validHorse = null;
        for (MyLiangHaoItem horse : mLives) {
            if (horse != null && horse.active == 1) {
                validHorse = horse;
                break;
            }
        }
        return validHorse;
    }

    private void initLiveList() {
        // Two columns, so each cell takes half the display width.
        mCoverSize = DisplayUtil.getDisplayMetrics(this).widthPixels / 2;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(MyLiangHaoActivity.this, mLives);
        rv_horselist.setLayoutManager(new GridLayoutManager(this, 2));
        rv_horselist.setAdapter(mLiveAdapter);
    }

    /**
     * On a 200 api_code, the list and the cached item listeners are both cleared before new data
     * is added, so cached listeners never keep old item objects. Null or empty data leaves the
     * grid empty. Any other code, or a parse exception, leaves mLives unchanged. Success and
     * failure both post listDataChange, so the refresh indicator and progress are ended either
     * way.
     */
    private void queryMyHorse() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/haoma?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    MyLiangHaoResponse responseResult = gson.fromJson(result, MyLiangHaoResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<MyLiangHaoItem> userDatas = responseResult.data;
                        mLives.clear();
                        clearItemListener();
                        if (userDatas != null && userDatas.size() != 0) {
                            mLives.addAll(userDatas);
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onException(Throwable t) {
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    /**
     * Runs on the main thread for each posted LiangHaolistData. It ends both pull indicators,
     * dismisses progress and redraws from the current mLives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(LiangHaolistData data) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        mLiveAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Unregisters before clearing the listener cache, so no list event reaches the activity
        // while it is torn down.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Posts an empty RequestParam to the renew endpoint for the given id. On a 200 reply it shows
     * the message from getApi_msg with a resource string as the argument, refreshes the user info,
     * and reloads the list. Any other reply shows the message given the error resource string.
     * Progress is dismissed in every branch of both callbacks.
     */
    private void buy(String horseid) {
        showProgress();
        HttpUtils.RequestParam entity = new HttpUtils.RequestParam();
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/haoma/renew/" + horseid + "?", entity, new HttpListener() {
            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(result, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        String api_msg = responseresult.getApi_msg(getResources().getString(R.string.MLiangHao_tip_1));
                        showToastShort(api_msg);
                        getSelfUserInfo();
                        queryMyHorse();//更新马时间，不更新生效马
                    } else {
                        String api_msg = responseresult.getApi_msg(getResources().getString(R.string.MLiangHao_tip_2));
                        showToastShort(api_msg);
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onException(Throwable t) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }
        });
    }

    /**
     * On a 200 reply, every loaded item is set inactive and then the tapped one active, so the
     * grid shows exactly one active item. The list event is posted right away to redraw without
     * reloading from the server, and the user info is refreshed. Other codes and failures only
     * show a message.
     */
    private void activeHorse(final MyLiangHaoItem horse) {
        showProgress();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/haoma/active/" + horse.id + "?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult response = gson.fromJson(result, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {
                        String api_msg = response.getApi_msg(getResources().getString(R.string.MLiangHao_tip_3));
                        showToastShort(api_msg);
                        // Inside the loop the loop variable hides the parameter. The assignment
                        // after the loop targets the tapped item, the same object held in mLives
                        // because ItemClickListener stores that reference.
                        for (MyLiangHaoItem horse : mLives) {
                            horse.active = 0;
                        }
                        horse.active = 1;

                        EventBus.getDefault().post(listDataChange);

                        getSelfUserInfo();
                    } else {
                        String api_msg = response.getApi_msg(getResources().getString(R.string.MLiangHao_tip_4));
                        showToastShort(api_msg);
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onException(Throwable t) {
                super.onException(t);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }
        });
    }
    /**
     * Binds each MyLiangHaoItem to a cell: it sizes the cell, shows the number, marks the active
     * item, shows either remaining days or the permanent label, and attaches the cached click
     * listener.
     */
    private class LiveAdapter extends BaseAdapter<LiveHolder, MyLiangHaoItem> {

        public LiveAdapter(Context context, ArrayList<MyLiangHaoItem> datas) {
            super(context, datas);
        }
      
        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_mylianghaolist, parent, false);
            return inflate;
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View item, int viewType) {
            return new LiveHolder(item);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder holder, int position) {
            MyLiangHaoItem data = getItem(position);
            if (data != null) {

                // Sizes are set on each bind, so recycled cells always match mCoverSize.
                holder.itemView.getLayoutParams().width = mCoverSize;
                holder.itemView.getLayoutParams().height = mCoverSize / 2;

                holder.tv_name.setText(data.haoma_info.haoma);
                if (data.active == 1) {
                    holder.iv_valid.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_valid.setVisibility(View.INVISIBLE);
                }

                // A positive price means the item expires. Days left are the whole days from now
                // to the expiration, rounded down by integer division and clamped at 0. For
                // example, 2.5 days ahead is 216000000 ms / 86400000 = 2. A missing expiration is
                // replaced by the date formatted from 0 ms, so the parse always gets a string in
                // the expected pattern.
                if (data.haoma_info.price > 0) {//表示有时间
                    //显示时间
                    String expiration = data.expiration;
                    if (TextUtils.isEmpty(expiration)) {
                        expiration = DateUtil.formatDate(0L, "yyyy-MM-dd HH:mm:ss");
                    }
                    long datems = DateUtil.formatDate(expiration, "yyyy-MM-dd HH:mm:ss");
                    //1.计算天数
                    long curms = DateUtil.getCurrentMS();

                    long days = (datems - curms) / 86400000L;
                    if (days < 0) {
                        days = 0;
                    }
                    holder.tv_day.setText(String.valueOf(days));
                    holder.tv_unit.setVisibility(View.VISIBLE);

                } else {//没时间，表示永久
                    holder.tv_day.setText(yongjiu);
                    holder.tv_unit.setVisibility(View.GONE);
                }
                // The listener comes from the id-keyed cache, so rebinding a recycled cell reuses
                // one listener per item id rather than creating a new one each time.
                holder.itemView.setOnClickListener(addItemListener(data.id, data));
            }
        }
    }

    private class LiveHolder extends RecyclerView.ViewHolder {
        private TextView tv_unit;
        private TextView tv_day;
        private TextView tv_name;
        private ImageView iv_valid;
        public ImageView iv_nouser;

        public LiveHolder(View itemView) {
            super(itemView);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
            tv_day = (TextView) itemView.findViewById(R.id.tv_day);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            iv_valid = (ImageView) itemView.findViewById(R.id.iv_valid);
            iv_nouser = (ImageView) itemView.findViewById(R.id.iv_nouser);
        }
    }

    /**
     * Cell click listeners keyed by item id. The map is created lazily and cleared by a successful
     * query and in onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * Returns the cached listener for id, or creates one for item. The first item seen for an id
     * is the one kept, so the cache must be cleared whenever mLives gets new objects, and
     * queryMyHorse does this.
     */
    private ItemClickListener addItemListener(String id, MyLiangHaoItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds the item reference taken at bind time. A tap sends that item to activeHorse, which
     * then changes its active flag directly.
     */
    private class ItemClickListener implements View.OnClickListener {

        private MyLiangHaoItem mItem;

        public ItemClickListener(MyLiangHaoItem item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            activeHorse(mItem);
        }
    }
}
