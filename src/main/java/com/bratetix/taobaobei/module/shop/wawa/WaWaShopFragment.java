/*
 * Requests pages of posts over HTTP and hands results to the UI through one reusable
 * ListDataChange event on EventBus. The HTTP callback only changes mItems and posts the event. The
 * MAIN-thread subscriber then redraws, ends the pull animations and decides whether loading more
 * is allowed. pageNo and currentMode are set by the pull listener before each getList and read
 * when the answer arrives, so the request and its callback share them. ListDataChange is one type
 * for every instance, so every registered WaWaShopFragment redraws when any instance posts it.
 */
package com.bratetix.taobaobei.module.shop.wawa;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.shop.wawa.detail.WaWaDetailActivity;
import com.bratetix.taobaobei.pojo.dynamic.DynamicItem;
import com.bratetix.taobaobei.pojo.dynamic.DynamicListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 娃娃商城: a two-column grid of the dolls people show off (the posts list, 20 a page), with pull
 * to refresh and to load more. A tap opens the doll's detail page, which is keyed by the post id.
 */
public class WaWaShopFragment extends BaseFragment {
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read when an answer arrives, not when its request is sent. REFRESH replaces the list and
     * LOADMORE appends to it.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Sent as page. It is 0 for the first request and after each pull down.
     */
    private int pageNo = 0;
    /**
     * Sent as num. It is also the divisor for the load-more page number and for the can-pull-foot
     * check, so all three must agree.
     */
    private int pageNum = 20;
    /**
     * Number of grid columns. It also divides the screen width to give the cover size.
     */
    private int spanSize = 2;

    private PullLayout pullView;
    private MyRecyclerView rv_livelist;
    private TextView tv_tip;
    private ArrayList<DynamicItem> mItems;
    private Adapter mAdapter;
    /**
     * Side of each square cover in pixels: screen width / spanSize, e.g. 1080 / 2 = 540.
     */
    private int mCoverSize;
    /**
     * One carrier-free instance, reused for every post.
     */
    private ListDataChange listDataChange = new ListDataChange();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wawashop);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering in onCreate and unregistering in onDestroy keeps the subscription for the
        // whole fragment life, not just the view's.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Integer division gives the next page, e.g. 40 items give page 2. With 37 items
                // this would give page 1 again, but onListDataChange blocks pulling the footer in
                // that case.
                pageNo = mItems.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getList();
            }
        });
    }

    /**
     * Hosted by the activity's FragmentManager, which gives no visibility hint, so the list loads
     * as soon as the view exists.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150);
        mCoverSize = DisplayUtil.getDisplayMetrics(getActivity()).widthPixels / spanSize;
        mItems = new ArrayList<>();
        mAdapter = new Adapter(getActivity(), mItems);
        rv_livelist.setLayoutManager(new GridLayoutManager(getActivity(), spanSize));
        rv_livelist.setAdapter(mAdapter);
        // Dismissed in onListDataChange, which every answer reaches.
        showProgress();
        getList();
    }

    private void getList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/list/0?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Posting even on failure stops the spinner and both pull animations. The list
                // keeps its previous items.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    // A null result, for example from an empty body, or a missing api_code throws
                    // inside the try. The exception is dropped and the list stays as it was.
                    DynamicListResponse responseResult = new Gson().fromJson(string, DynamicListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // Clearing happens only after a successful answer, so a failed refresh
                        // leaves the old list on screen.
                        if (currentMode != MODE_LOADMORE) {
                            mItems.clear();
                        }
                        // A 200 answer with no data leaves a refreshed list empty, which shows
                        // tv_tip.
                        if (responseResult.data != null) {
                            mItems.addAll(responseResult.data);
                        }
                    }
                } catch (Exception e) {
                }
                // The callback thread is not known here. ThreadMode.MAIN makes EventBus run
                // onListDataChange on the main thread, where views may be touched.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    /**
     * A full last page means there may be more: 40 items allow loading more, 37 do not.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange event) {
        dismissProgress();
        pullView.headFinish();
        pullView.footFinish();
        // The size check keeps an empty list from passing, since 0 % 20 is also 0.
        pullView.setCanPullFoot(mItems.size() != 0 && mItems.size() % pageNum == 0);
        tv_tip.setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posted after every list request, whatever its outcome.
     */
    public static class ListDataChange {
    }

    private class Adapter extends BaseAdapter<Holder, DynamicItem> {

        public Adapter(Context context, ArrayList<DynamicItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_home_zhuawawa, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Captured as final so the click handler opens the post bound at this moment.
            final DynamicItem item = getItem(position);
            holder.tv_name.setText(item.content);
            // tv_price shows the poster's nickname, or is left empty when the post has no user.
            holder.tv_price.setText(item.user == null ? "" : item.user.nickname);
            // Each cover is forced square at mCoverSize before its image loads.
            holder.iv_cover.getLayoutParams().width = mCoverSize;
            holder.iv_cover.getLayoutParams().height = mCoverSize;
            // getImgs_thumb falls back to the full pictures, and may still return null.
            ArrayList<String> imgs = item.getImgs_thumb();
            if (imgs != null && imgs.size() != 0) {
                ImageUtil.showUrl(getContext(), holder.iv_cover, NetConfig.getImageUrl(imgs.get(0)));
            } else {
                // Clears the picture so a recycled holder does not show the previous item's cover.
                holder.iv_cover.setImageBitmap(null);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WaWaDetailActivity.startFrom(getContext(), item.id);
                }
            });
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public XfermodeImageView iv_cover;
        public TextView tv_name;
        public TextView tv_price;

        public Holder(View itemView) {
            super(itemView);
            iv_cover = (XfermodeImageView) itemView.findViewById(R.id.iv_cover);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
        }
    }
}
