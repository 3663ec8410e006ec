/*
 * Shows a paged list of system notices fetched over HTTP, with pull-down refresh, pull-up
 * load-more and an empty-state placeholder. Each response is merged into mList according to
 * currentMode. An EventBus event then reaches onSysListChange on the main thread, which ends the
 * pull animations, hides the progress indicator and chooses between real rows and a single null
 * placeholder row. The adapter reads haveListData to pick the row layout, so that flag is set in
 * the handler before notifying. Tapping a notice opens it in WebActivity, adding the user token
 * when the link points at the app's own host.
 */
package com.bratetix.taobaobei.module.message.sys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.bratetix.taobaobei.pojo.message.SysNewItem;
import com.bratetix.taobaobei.pojo.message.SysNewsListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SysListActivity extends BaseActivity {
    private ImageView iv_back;
    private MyRecyclerView rv_list;
    private PullLayout pullView;

    private Adapter mAdapter;
    private ArrayList<SysNewItem> mList;

    /**
     * Caches one click listener per adapter position so rebinding a row reuses it; cleared
     * whenever the list is replaced.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Zero-based page index sent as the "page" parameter; reset to 0 on refresh and derived from
     * the list size on load-more.
     */
    private int pageNo = 0;
    /**
     * Page size used to compute the next page and to judge whether more pages may exist; the
     * request sends the same count as a literal, so the two need to change together.
     */
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;//当前是刷新模式 还是加载更多模式

    /**
     * Empty marker object posted to EventBus after every request, success or failure; its type
     * alone routes it to onSysListChange.
     */
    private SysListListData sysListListData = new SysListListData();
    /**
     * True while mList holds real notices; false when it holds only the null placeholder, which
     * switches the adapter to the empty layout.
     */
    private boolean haveListData = true;

    /**
     * Reuses a caller's intent, keeping its extras, by retargeting it at this activity, or builds
     * a fresh one when null.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, SysListActivity.class);
        } else {
            intent.setClass(context, SysListActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_syslist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The list and adapter must exist before the first request, since its callback writes into
        // mList and notifies mAdapter.
        initList();
        showProgress();
        getNoticeList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                //下拉刷新
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getNoticeList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                //上拉加载
                pageNo = mList.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getNoticeList();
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
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mList = new ArrayList<>();
        mAdapter = new Adapter(this, mList);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);

    }


    /**
     * Requests one page, and when api_code is "200" either replaces the list (refresh) or appends
     * to it (load-more). After a response or a failure it enables pull-up only when the list is a
     * non-empty multiple of pageNum. It then posts sysListListData so onSysListChange finishes the
     * UI on the main thread.
     */
    private void getNoticeList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", "15");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/system/notice?", params, new HttpListener() {
            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    SysNewsListResponse responseResult = gson.fromJson(response, SysNewsListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {

                        ArrayList<SysNewItem> users = responseResult.data;
                        // Refresh discards old rows and their cached listeners, since positions
                        // now map to different notices.
                        if (currentMode != MODE_LOADMORE) {
                            mList.clear();
                            clearItemListener();
                        }
                        if(users != null && users.size()!= 0){
                            mList.addAll(users);
                        }
                        mAdapter.notifyDataSetChangedHandler();
                    }
                } catch (Exception e) {

                }
                // Full pages imply more may follow: 30 items enables pull-up, while 37 or 0
                // disables it.
                if (mList.size() % pageNum == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted whether or not parsing succeeded, so the progress indicator and pull
                // animations end either way.
                EventBus.getDefault().post(sysListListData);
            }

            @Override
            public void onException(Throwable e) {
                // Same footer rule as the success path, applied to the list as it stands.
                if (mList.size() % pageNum == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(sysListListData);
            }
        });
    }

    /**
     * Runs on the main thread for every posted sysListListData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSysListChange(SysListListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Drops an earlier empty placeholder so it is not counted as data.
        mList.remove(null);
        // An empty list gets a single null entry so the adapter still draws one row, which becomes
        // the empty-data layout.
        if(mList != null && mList.size() != 0){
            haveListData = true;
        }else{
            haveListData = false;
            mList.add(null);
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Returns the cached listener for a position, creating it on first bind; the map itself is
     * created lazily. Because the cache is keyed by position, a position keeps the item bound
     * there first until clearItemListener runs.
     */
    private ItemClickListener addItemListener(int position, SysNewItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(position);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(position, listener);
        }
        return listener;
    }


    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * True only when the URL's host equals the host of NetConfig.HOST, ignoring case; a URL with
     * no host yields false.
     */
    private boolean isAppHost(String url) {
        String host = Uri.parse(url).getHost();
        String appHost = Uri.parse(NetConfig.HOST).getHost();
        return host != null && host.equalsIgnoreCase(appHost);
    }


    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_txt;
        public TextView tv_time;

        public Holder(View itemView) {
            super(itemView);
            tv_txt = (TextView) itemView.findViewById(R.id.tv_txt);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    private class Adapter extends BaseAdapter<Holder, SysNewItem> {
        public Adapter(Context context, ArrayList<SysNewItem> data) {
            super(context, data);
        }


        @Override
        public int getItemViewType(int position) {
            // Every row shares one type chosen by haveListData, so switching between data and
            // empty state changes the layout of all rows.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_syslist, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if(haveListData){
                // The null check skips the placeholder entry if it is bound while in data mode.
                SysNewItem item = getItem(position);
                if (item != null) {
                    holder.tv_txt.setText(item.title);
                    // Parses strdate as yyyy-MM-dd HH:mm:ss and reformats it through DateUtil as
                    // month-day and hour.
                    holder.tv_time.setText(DateUtil.getFixedTime(DateUtil.formatDate(item.getStrdate(), "yyyy-MM-dd HH:mm:ss"),"MM-dd HH时"));
                    holder.itemView.setOnClickListener(addItemListener(position,item));
                }
            }else{
                // Stretches the single empty-state row to fill the RecyclerView.
                holder.itemView.getLayoutParams().height = rv_list.getHeight();
                holder.itemView.getLayoutParams().width = rv_list.getWidth();
            }
        }
    }

    private class ItemClickListener implements View.OnClickListener{

        private SysNewItem mItem;


        public ItemClickListener(SysNewItem item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            String url = mItem.http_address;
            if (isAppHost(url)) {
                // Appends the user token as a query parameter, using & when the URL already has a
                // query: ".../a?x=1" becomes ".../a?x=1&token=...". Links to other hosts are
                // passed on unchanged.
                url = url + (url.contains("?") ? "&" : "?") + "token=" + App.getApp().getUserInfo().token;
            }
            intent.putExtra("url", url);
            intent.putExtra("title",mItem.title);
            WebActivity.startFrom(SysListActivity.this, intent);
        }
    }
}
