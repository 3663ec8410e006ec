/*
 * Shows a two-column grid of items under one parent tag, fetched page by page from the w1/wwj_list
 * endpoint, with pull-down refresh and pull-up load-more. The launching intent supplies the tag,
 * which is sent as parentid, and the title. Every request result, success or failure, ends by
 * posting the shared ListDataChange through EventBus back to this activity. Its main-thread
 * handler stops the pull indicators, hides the progress dialog and refreshes the adapter. An empty
 * list is shown as a single null entry that switches the adapter to a full-size empty-data view,
 * and tapping a cover opens either a nested list of the same kind or, for a logged-in user, a web
 * page for that item.
 */
package com.bratetix.taobaobei.module.home;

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
import com.bratetix.taobaobei.module.home.newperson.ListDataChange;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.room.viewer.ZhuaWaWaWebActivity;
import com.bratetix.taobaobei.pojo.home.WaWaLiveItem;
import com.bratetix.taobaobei.pojo.home.ZhuaWaWaListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewPersonListActivity extends BaseActivity {

    /**
     * Parent id sent as the parentid query parameter on every request; read from the tag extra.
     */
    private String mTag;
    private String mName;

    private ImageView iv_back;
    private TextView tv_title;
    private PullLayout pullView;
    private MyRecyclerView rv_livelist;

    /**
     * Column count; it also sets the cover size and decides which column a position falls in for
     * padding.
     */
    private int spanSize = 2;
    /**
     * Width and height in pixels of each square cover, set once in initLiveList to the screen
     * width divided by spanSize, e.g. 1080 / 2 = 540.
     */
    private int mCoverSize;
    private int itemSpace;

    private LiveAdapter mLiveAdapter;
    /**
     * Backing list handed to the adapter by reference, so clear and addAll here change what the
     * adapter shows after notifyDataSetChanged. It may hold one null entry as the empty-view
     * placeholder.
     */
    private ArrayList<WaWaLiveItem> mLives;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read in onHttpSuccess to decide whether a response replaces the list (MODE_REFRESH) or is
     * appended to it (MODE_LOADMORE).
     */
    private int currentMode = 0;
    /**
     * Expected page size; a list whose size is a nonzero multiple of it is taken to have more
     * pages.
     */
    private int pageNum = 14;
    /**
     * Page index sent with the next request; reset to 0 on refresh.
     */
    private int pageNo = 0;
    private String defaultLocation;
    /**
     * Drives the adapter's view type: false means the list holds only the null placeholder and the
     * empty-data layout is shown.
     */
    private boolean haveListData = true;

    /**
     * Reuses a caller's intent so its tag and name extras are kept, only retargeting it at this
     * activity; a null intent opens the screen with no extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, NewPersonListActivity.class);
        } else {
            intent.setClass(context, NewPersonListActivity.class);
        }
        context.startActivity(intent);
    }

    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_newperson_list);
    }

    protected void onGetIntent(Intent it) {
        super.onGetIntent(it);
        mTag = it.getStringExtra("tag");
        mName = it.getStringExtra("name");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the subscription exists before the base class's
        // creation steps run; undone in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultLocation = getResources()
                .getString(R.string.Location_failure_default);
        initLiveList();
        // The adapter and list must exist before the request starts, because its callbacks read
        // and change mLives.
        showProgress();
        getLiveList();
    }

    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
    }

    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_title.setText(mName);
    }

    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A refresh restarts from page 0, and its response then replaces the whole list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getLiveList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Next page index comes from how many items are held, e.g. 28 items / 14 = page 2.
                // Load-more is enabled only when the size is a nonzero multiple of pageNum, so
                // this division is exact.
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void initLiveList() {
        mCoverSize = DisplayUtil.getDisplayMetrics(this).widthPixels
                / spanSize;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(this, mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(this, spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {
        // Sends the current pageNo; callers set pageNo and currentMode before calling.
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("parentid", mTag);
        params.add("page", String.valueOf(pageNo));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/wwj_list?",
                params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // More pages are assumed only when the list is nonempty and exactly fills whole
                // pages: 28 items enables pull-up, while 30 or 0 disables it.
                if (mLives.size() % pageNum == 0
                        && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted even on failure so the pull indicators and the progress dialog are always
                // finished.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ZhuaWaWaListResponse responseResult = gson.fromJson(string, ZhuaWaWaListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<WaWaLiveItem> lives = responseResult.data;

                        // A refresh drops old items and the cached click listeners, since those
                        // listeners hold the replaced items.
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            clearItemListener();
                        }

                        // An empty or missing page adds nothing; in refresh mode the list is then
                        // empty and the handler shows the empty view.
                        if ((lives == null) || (lives.size() == 0)) {
                        } else {
                            mLives.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                }

                // Runs whether or not parsing succeeded; a non-200 code or a parse failure leaves
                // mLives unchanged.
                if (mLives.size() % pageNum == 0
                        && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    private ListDataChange listDataChange = new ListDataChange();

    /**
     * Runs on the main thread whatever thread posted the event, so the HTTP callbacks reach the
     * views only through this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Drops a placeholder left from an earlier empty state before testing for emptiness, so it
        // is never counted as data.
        mLives.remove(null);
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // One null row gives the adapter a single item, which it renders with the empty-data
            // layout.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners and the items they hold.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Renders mLives with one of two layouts chosen by haveListData rather than by the item, so
     * the whole list uses one type at a time.
     */
    private class LiveAdapter extends BaseAdapter<LiveHolder, WaWaLiveItem> {
        public LiveAdapter(Context context, ArrayList<WaWaLiveItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_home_zhuawawa, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            return view;
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder holder, int position) {
            if (haveListData) {
                // Outer edges get double spacing: with itemSpace s, the left column gets 2s left
                // and s right, the right column s left and 2s right, so the middle gap (s + s)
                // equals each outer margin of 2s.
                if (position % spanSize == 0) {
                    holder.itemView.setPadding(itemSpace * 2, itemSpace, itemSpace, itemSpace);
                } else if (position % spanSize == 1) {
                    holder.itemView.setPadding(itemSpace, itemSpace, itemSpace * 2, itemSpace);
                }
                WaWaLiveItem item = getItem(position);
                if (item != null) {
                    showItemUserInfo(holder, item);
                    showItemStatus(position, holder, item);
                }
            } else {
                // The single empty-data row is stretched to the RecyclerView's current size so the
                // empty view fills the list area.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }
        }
    }

    private class LiveHolder extends RecyclerView.ViewHolder {
        public TextView tv_name;
        public TextView tv_price;
        public XfermodeImageView iv_cover;
        public ImageView iv_status;

        public LiveHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            iv_cover = (XfermodeImageView) itemView.findViewById(R.id.iv_cover);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
        }
    }

    private void showItemStatus(int position, LiveHolder holder, WaWaLiveItem item) {
        holder.iv_cover.setOnClickListener(addItemListener(item.id, item));
    }

    private void showItemUserInfo(LiveHolder holder, WaWaLiveItem item) {
        holder.tv_name.setText(item.name);
        holder.tv_price.setText(item.sub_name);
        holder.iv_cover.getLayoutParams().width = mCoverSize;
        holder.iv_cover.getLayoutParams().height = mCoverSize;
        // The cover is forced square at mCoverSize before the image from the URL built from
        // item.img is loaded.
        ImageUtil.showUrl(this, holder.iv_cover, NetConfig.getImageUrl(item.img));
    }

    /**
     * Click listeners keyed by item id, created lazily and emptied on refresh and on destroy.
     */
    private HashMap<String, ItemOperateClick> mUserInfoListeners;

    private ItemOperateClick addItemListener(String userid, WaWaLiveItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }

        // Reuses one listener per id across rebinds instead of creating one on every bind; a later
        // item with the same id gets the first item's listener and so opens the first item.
        ItemOperateClick listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemOperateClick(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds the item whose cover was tapped and decides where the tap leads.
     */
    private class ItemOperateClick implements View.OnClickListener {
        private WaWaLiveItem mItem;

        public ItemOperateClick(WaWaLiveItem item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_cover:
                    // A device_id of "0" marks an entry that opens another list of this screen,
                    // with the entry's id as the new parent tag and its name as the title.
                    if ("0".equals(mItem.device_id)) {
                        Intent intent = new Intent();
                        intent.putExtra("tag", mItem.id);
                        intent.putExtra("name", mItem.name);
                        startFrom(NewPersonListActivity.this, intent);
                    } else {
                        // Without a logged-in user the tap opens login and goes no further.
                        if (App.getApp().getUserInfo() == null) {
                            LoginActivity.startFrom(NewPersonListActivity.this, null);
                        } else {
                            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
                            params.add("testwx", "1");
                            params.add("from", "android");

                            params.add("token", App.getApp().getUserInfo().token);
                            Intent intent = new Intent();
                            // The parameters are joined with "&", so mItem.url must already
                            // contain a query string.
                            intent.putExtra("url", mItem.url + "&" + params.getParamUrl());
                            ZhuaWaWaWebActivity.startFrom(NewPersonListActivity.this, intent);
                        }
                    }
                    break;
            }
        }
    }
}
