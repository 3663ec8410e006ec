/*
 * Fragment that fills a page with a banner of ads and a two-column grid of items, each fetched
 * from its own HTTP endpoint. The HTTP callbacks only write fields (mAdvs, mAdvAdapter, mLives)
 * and then post a marker event. EventBus delivers that event on the main thread, where the views
 * are updated, so no callback touches the UI directly. The pull layout drives refresh and
 * load-more by setting pageNo and currentMode before each request, and the success callback reads
 * currentMode to decide whether to replace or extend the list. Taps on grid covers and banners
 * open a list page, the login screen or a web page.
 */
package com.bratetix.taobaobei.module.home.zhuawawa;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseBannerAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.home.NewPersonListActivity;
import com.bratetix.taobaobei.module.home.hot.HotScrollEvent;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.room.viewer.ZhuaWaWaWebActivity;
import com.bratetix.taobaobei.pojo.home.AdvItem;
import com.bratetix.taobaobei.pojo.home.AdvResponse;
import com.bratetix.taobaobei.pojo.home.WaWaLiveItem;
import com.bratetix.taobaobei.pojo.home.ZhuaWaWaListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DisplayUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.ViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZhuaWaWaFragment extends BaseFragment {

    /**
     * The mode is read in getLiveList's success callback: refresh clears mLives before appending,
     * load-more keeps the existing rows.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private RelativeLayout advRL;
    private ConvenientBanner cb_adv;
    private MyRecyclerView rv_livelist;
    private ArrayList<AdvItem> mAdvs;
    private ArrayList<WaWaLiveItem> mLives;
    private AdvBannerAdapter mAdvAdapter;
    private LiveAdapter mLiveAdapter;

    private PullLayout pullView;
    /**
     * Click listeners cached by item id so rebinding a row reuses one listener; cleared whenever
     * the list is replaced.
     */
    private HashMap<String, ItemOperateClick> mUserInfoListeners;
    private AppBarLayout appbar;

    /**
     * Number of grid columns; also used to size covers and to choose each cell's padding by
     * column.
     */
    private int spanSize = 2;
    private int currentMode = MODE_REFRESH;
    /**
     * Zero-based page index sent as "page"; pageNum is the page size the fragment assumes when
     * deciding whether more pages exist.
     */
    private int pageNo = 0;
    private int pageNum = 100;
    private String defaultLocation;
    private String balanceName;
    private int itemSpace;
    private int mCoverSize;

    /**
     * Single reused event instances; each HTTP callback posts one of them whether the request
     * succeeded or failed.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * When false, every row uses the empty-data layout and the list holds a single null
     * placeholder.
     */
    private boolean haveListData = true;
    private AdvDataChange advDataChange = new AdvDataChange();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_zhuawawa);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so the @Subscribe methods only receive
        // events during the fragment's life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        balanceName = App.getApp().getAppConfig().balance_name;
        itemSpace = DisplayUtil.dip2px(5, getContext());
        // The pull layout must know which view it tracks before it can decide when a head or foot
        // pull starts.
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150);
        // The list and adapter must exist before initData, because the request callbacks read
        // mLives and the event handler calls mLiveAdapter.
        initLiveList();
        initData();
    }

    private void initData() {
        showProgress();
        getAdvList();
        getLiveList();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops cached listeners so they stop holding items after the fragment is gone.
        clearItemListener();
        super.onDestroy();

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        advRL = (RelativeLayout) findViewById(R.id.advRL);
        cb_adv = (ConvenientBanner) findViewById(R.id.cb_adv);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        pullView = (PullLayout) findViewById(R.id.pullView);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pull-to-refresh is allowed only while the app bar is fully expanded (offset 0),
                // so a downward drag collapses or expands the bar first.
                pullView.setCanPullHead(verticalOffset == 0);
            }
        });
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A refresh restarts at page 0 and reloads both the banner and the list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getAdvList();
                getLiveList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Next page index comes from the row count: with 200 rows and pageNum 100 this
                // requests page 2.
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void initLiveList() {
        // Covers are square and one column wide; for example, a 1080 px wide screen gives 540 px
        // covers.
        mCoverSize = DisplayUtil.getDisplayMetrics(getActivity()).widthPixels / spanSize;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(getActivity(), spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    /**
     * 获取首页娃娃机列表
     */
    private void getLiveList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("parentid", "0");
        params.add("page", String.valueOf(pageNo));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/wwj_list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // The foot pull is enabled only if the list is non-empty and its size is an exact
                // multiple of pageNum, meaning the last page came back full; 150 rows disables it.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The event is posted even on failure so the progress dialog and the pull
                // indicators are always finished.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    ZhuaWaWaListResponse responseResult = gson.fromJson(json, ZhuaWaWaListResponse.class);
                    // Only api_code "200" changes the list; other codes and parse errors leave
                    // mLives as it was, but the event is still posted below.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<WaWaLiveItem> lives = responseResult.data;
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            // Cached listeners hold the old items, so they are dropped together
                            // with the rows they belong to.
                            clearItemListener();
                        }
                        // An empty or missing page leaves the list unchanged.
                        if (lives == null || lives.size() == 0) {
                        } else {
                            mLives.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                }
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange event) {
        // Both indicators are finished because the handler does not know whether a head or a foot
        // pull triggered the request.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Removes the placeholder left by an earlier empty result before the list is tested, so
        // the placeholder is never counted as data.
        mLives.remove(null);
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;//没有普通直播
            // One null row gives the adapter a single cell in which to show the empty layout;
            // binding never reads the item in that state.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    private void getAdvList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("type", "gzh_home");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/adbanner?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(advDataChange);
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    AdvResponse responseResult = gson.fromJson(json, AdvResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // Nulling the adapter tells onAdvDataChange to rebuild the banner; after a
                        // failed request the adapter is kept and the banner stays as it was.
                        mAdvs = responseResult.data;
                        mAdvAdapter = null;
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(advDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvDataChange(AdvDataChange event) {
        // With no ads the whole banner area is hidden.
        if (mAdvs == null || mAdvs.size() == 0) {
            advRL.setVisibility(View.GONE);
        } else {
            if (mAdvAdapter == null) {
                advRL.setVisibility(View.VISIBLE);
                // The banner height follows the screen width at a ratio of 3.75; for example, 1080
                // px wide gives 288 px.
                advRL.getLayoutParams().height = (int) (DisplayUtil.getDisplayMetrics(getActivity()).widthPixels / 3.75);
                mAdvAdapter = new AdvBannerAdapter(getActivity(), mAdvs);
                cb_adv.setAdapter(mAdvAdapter);
                // A single ad hides the indicator and does not loop; two or more ads show dots and
                // turn every 5000 ms.
                if (mAdvs.size() == 1) {
                    cb_adv.setPageIndicatorVisible(false);
                } else {
                    cb_adv.setPageIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                    cb_adv.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    cb_adv.setPageIndicatorVisible(true);
                    cb_adv.setPageIndicator(new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}, mAdvs.size());
                    cb_adv.setCanLoop(true);
                    cb_adv.startTurning(5000);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollTop(HotScrollEvent event) {
        // Jumps the grid back to its first row whenever a HotScrollEvent is posted.
        rv_livelist.scrollToPositionWithOffset(0, 0);
    }

    private class LiveAdapter extends BaseAdapter<LiveHolder, WaWaLiveItem> {
        public LiveAdapter(Context context, ArrayList<WaWaLiveItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one view type, chosen by haveListData, so data rows and the
            // placeholder are never mixed.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_home_zhuawawa, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder holder, int position) {
            if (haveListData) {
                // The outer edge of each column gets double padding; with itemSpace at 5 dp, the
                // outer edges get 10 dp and the two inner 5 dp paddings also add up to 10 dp
                // between columns.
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
                // The placeholder cell is stretched to the list's full size so the empty layout
                // fills the screen.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }
        }
    }

    private void showItemStatus(int position, LiveHolder holder, WaWaLiveItem item) {
        // The listener comes from the per-id cache, so repeated binds do not allocate new
        // listeners.
        holder.iv_cover.setOnClickListener(addItemListener(item.id, item));
    }

    private class LiveHolder extends RecyclerView.ViewHolder {
        public XfermodeImageView iv_cover;
        public TextView tv_name, tv_price;
        public ImageView iv_status;

        public LiveHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            iv_cover = (XfermodeImageView) itemView.findViewById(R.id.iv_cover);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
        }
    }

    private void showItemUserInfo(LiveHolder holder, WaWaLiveItem item) {
        holder.tv_name.setText(item.name);
        holder.tv_price.setText(item.sub_name);
        holder.iv_cover.getLayoutParams().width = mCoverSize;
        holder.iv_cover.getLayoutParams().height = mCoverSize;
        ImageUtil.showUrl(getContext(), holder.iv_cover, NetConfig.getImageUrl(item.img));
    }

    /**
     * Lazily creates the cache; for a given id, the first item stored is kept until
     * clearItemListener runs, so rows that share an id share one listener.
     */
    private ItemOperateClick addItemListener(String userid, WaWaLiveItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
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

    private class ItemOperateClick implements View.OnClickListener {
        private WaWaLiveItem mItem;

        public ItemOperateClick(WaWaLiveItem userInfo) {
            this.mItem = userInfo;
        }

        @Override
        public void onClick(View v) {
            // Only the cover view is handled; taps on other views do nothing.
            switch (v.getId()) {
                case R.id.iv_cover:
                    // A device_id of "0" opens the list page, passing the item id as "tag"
                    // together with its name; any other value goes to the web page and requires a
                    // logged-in user.
                    if ("0".equals(mItem.device_id)) {//跳转到列表页面
                        Intent intent = new Intent();
                        intent.putExtra("tag", mItem.id);
                        intent.putExtra("name", mItem.name);
                        NewPersonListActivity.startFrom(getActivity(), intent);
                    } else {
                        // With no user, the login screen opens and nothing else happens on this
                        // tap.
                        if (App.getApp().getUserInfo() == null) {
                            LoginActivity.startFrom(getActivity(), null);
                            return;
                        }
                        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
                        params.add("from", "android");
                        params.add("testwx", "1");
                        params.add("token", App.getApp().getUserInfo().token);
                        Intent intent = new Intent();
                        // The parameters, including the user token, are appended after "&", which
                        // expects the item url to already carry a query string.
                        intent.putExtra("url", mItem.url + "&" + params.getParamUrl());
                        ZhuaWaWaWebActivity.startFrom(getActivity(), intent);
                    }
                    break;
            }
        }
    }

    private class AdvBannerAdapter extends BaseBannerAdapter<AdvHolder, AdvItem> {


        public AdvBannerAdapter(Context context, ArrayList<AdvItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_banner_adv, parent, false);
        }

        @Override
        public AdvHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new AdvHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AdvHolder holder, int position) {
            final AdvItem item = getItem(position);
            ImageUtil.showUrl(getContext(), holder.iv_adv, NetConfig.getImageUrl(item.banner));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Banners with an empty url ignore taps.
                    if (!TextUtils.isEmpty(item.url)) {
                        Intent intent = new Intent();
                        // The token is added only for a logged-in user and only when the banner's
                        // host matches the host of NetConfig.HOST; the separator is "&" if the url
                        // already has "?", otherwise "?".
                        if (App.getApp().getUserInfo() != null && isOwnHost(item.url)) {
                            intent.putExtra("url", item.url + (item.url.contains("?") ? "&" : "?") + "token=" + App.getApp().getUserInfo().token);
                        } else {
                            intent.putExtra("url", item.url);
                        }
                        intent.putExtra("title", item.title);
                        intent.putExtra("sharepic", NetConfig.getImageUrl(item.banner));
                        // The share url is the plain banner url, without the token.
                        intent.putExtra("shareurl", item.url);
                        WebActivity.startFrom(getContext(), intent);
                    }
                }
            });
        }
    }

    private boolean isOwnHost(String url) {
        String host = Uri.parse(url).getHost();
        // A url without a host, such as a relative path, yields null here and counts as not own;
        // the host comparison ignores case.
        return host != null && host.equalsIgnoreCase(Uri.parse(NetConfig.HOST).getHost());
    }

    private class AdvHolder extends ViewHolder {
        public ImageView iv_adv;

        public AdvHolder(View itemView) {
            super(itemView);
            iv_adv = (ImageView) itemView.findViewById(R.id.iv_adv);
        }
    }
}
