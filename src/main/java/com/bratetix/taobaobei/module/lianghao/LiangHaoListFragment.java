/*
 * Shows a paged three-column grid of number listings fetched over HTTP. The list can be filtered
 * by digit count and price through two drop-down pops, ordered by a toggled sort, or replaced by a
 * free-text search that wipes those filters. Every trigger sets the shared
 * size/price/sort/condition fields and paging state, then calls queryHaomaList, while pulling up
 * at the footer requests the next page instead. The HTTP callback merges results into mHaomas and
 * posts a LiangHaoListData event, and the main-thread subscriber answers it by ending the footer,
 * hiding progress and refreshing the grid. Tapping a cell opens the buy screen through a click
 * listener cached per item id.
 */
package com.bratetix.taobaobei.module.lianghao;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.shop.LianghaoItem;
import com.bratetix.taobaobei.pojo.shop.LianghaoListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiangHaoListFragment extends BaseFragment implements TextView.OnEditorActionListener {

    private LinearLayout sizeLL;
    private LinearLayout priceLL;
    private LinearLayout sortLL;
    private ImageView iv_asc;
    private ImageView iv_des;
    private PullLayout pullView;

    private SizePop mSizePop;
    private PricePop mPricePop;
    private EditText et_search;

    private MyRecyclerView rv_haoma;
    private HaoMaAdapter adapter;
    private ArrayList<LianghaoItem> mHaomas;
    /**
     * Filter values for the list endpoint; a null or empty value leaves that parameter out of the
     * request.
     */
    private String size;
    private String price;
    private String sort;
    /**
     * Search text; when it is non-empty the search endpoint is used and the three filters are
     * ignored.
     */
    private String condition;
    /**
     * Zero-based page sent to the server: a fresh query uses 0 and load-more derives it from the
     * number of items already held.
     */
    private int pageNo = 0;
    private static final int pageNum = 15;
    private static final int MODE_QUERY = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Decides whether a successful response replaces the list (MODE_QUERY) or appends to it
     * (MODE_LOADMORE); it stays in load-more until a new filter, sort or search sets it back.
     */
    private int currentMode = 0;
    /**
     * One shared instance is posted after every response; only its type matters to the subscriber.
     */
    private LiangHaoListData liangHaoListData = new LiangHaoListData();
    /**
     * Click listeners keyed by item id, so rebinding the same cell reuses one listener.
     */
    private HashMap<String, HaoMaClick> mHaoMaListeners;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_lianghaolist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pairs with the unregister in onDestroy; onLiangHaoListChange receives the events posted
        // by the query callbacks.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        pullView.setDelayDist(150);
        pullView.setStayTime(0);
        // With the header off, only the footer pull (load more) is active.
        pullView.setNeedHeader(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and adapter must exist before the first query, because the callbacks and the
        // footer listener read mHaomas and adapter.
        initHaomaList();
        showProgress();
        queryHaomaList();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        sizeLL = (LinearLayout) findViewById(R.id.sizeLL);
        priceLL = (LinearLayout) findViewById(R.id.priceLL);
        sortLL = (LinearLayout) findViewById(R.id.sortLL);
        iv_asc = (ImageView) findViewById(R.id.iv_asc);
        iv_des = (ImageView) findViewById(R.id.iv_des);
        pullView = (PullLayout) findViewById(R.id.pullView);
        et_search = (EditText) findViewById(R.id.et_search);
        rv_haoma = (MyRecyclerView) findViewById(R.id.rv_haoma);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        sizeLL.setOnClickListener(this);
        sortLL.setOnClickListener(this);
        priceLL.setOnClickListener(this);
        et_search.setOnEditorActionListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Footer pull is only enabled when the count is a multiple of pageNum, so this
                // divides exactly: for example 30 items gives page 2, the third page.
                pageNo = mHaomas.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryHaomaList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sizeLL:
                sizeClick();
                break;
            case R.id.priceLL:
                priceClick();
                break;
            case R.id.sortLL:
                sortClick();
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearHaoMaListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void sizeClick() {
        // Choosing a filter drops any search condition so the next request goes to the list
        // endpoint.
        condition = null;
        sizeLL.setSelected(true);
        // The pop is built and its listener attached only once, then reused on later clicks.
        if (mSizePop == null) {
            mSizePop = new SizePop(getActivity());
            mSizePop.setListener(new SizePop.Listener() {
                @Override
                public void onSelected(String msg) {
                    // SizePop sends null for its "all" entry, which makes queryHaomaList omit the
                    // digit parameter.
                    size = msg;
                    currentMode = MODE_QUERY;
                    pageNo = 0;
                    showProgress();
                    queryHaomaList();
                }

                @Override
                public void onDismiss() {
                    sizeLL.setSelected(false);
                }
            });
        }
        mSizePop.showAsDropDown(sizeLL);
    }

    private void priceClick() {
        condition = null;
        priceLL.setSelected(true);
        if (mPricePop == null) {
            mPricePop = new PricePop(getActivity());
            mPricePop.setListener(new PricePop.Listener() {
                @Override
                public void onSelected(String msg) {
                    // PricePop sends "0" for its "all" entry, which is non-empty, so price=0 is
                    // still sent.
                    price = msg;
                    currentMode = MODE_QUERY;
                    pageNo = 0;
                    showProgress();
                    queryHaomaList();
                }

                @Override
                public void onDismiss() {
                    priceLL.setSelected(false);
                }
            });
        }
        mPricePop.showAsDropDown(priceLL);
    }

    private void sortClick() {
        condition = null;
        // Sort cycles null, then asc, then desc and back to asc; only a search resets it to null.
        if (sort == null) {
            sort = "asc";
            iv_asc.setImageResource(R.drawable.up_on);
            iv_des.setImageResource(R.drawable.down_no);
        } else if (sort.equals("asc")) {
            sort = "desc";
            iv_asc.setImageResource(R.drawable.up_no);
            iv_des.setImageResource(R.drawable.down_on);
        } else {
            sort = "asc";
            iv_asc.setImageResource(R.drawable.up_on);
            iv_des.setImageResource(R.drawable.down_no);
        }
        et_search.setText("");
        currentMode = MODE_QUERY;
        pageNo = 0;
        showProgress();
        queryHaomaList();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Runs on any editor action; empty text just shows a toast and leaves the current list and
        // filters as they are.
        condition = et_search.getText().toString();
        if (TextUtils.isEmpty(condition)) {
            showToastShort(getResources().getString(R.string.LiangHao_txt_5));
        } else {
            // A search clears every filter and the sort icons so that the request carries only the
            // search condition.
            sizeLL.setSelected(false);
            priceLL.setSelected(false);
            sort = null;
            iv_asc.setImageResource(R.drawable.up_no);
            iv_des.setImageResource(R.drawable.down_no);
            size = null;
            price = null;
            pageNo = 0;
            currentMode = MODE_QUERY;
            showProgress();
            queryHaomaList();
        }
        // Returning false leaves the event unconsumed, so the default editor handling still runs.
        return false;
    }


    private void initHaomaList() {
        mHaomas = new ArrayList<>();
        adapter = new HaoMaAdapter(getActivity(), mHaomas);
        // The three columns here match the width/3 and position % 3 logic in afterBindViewHolder.
        rv_haoma.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rv_haoma.setAdapter(adapter);
    }

    private void queryHaomaList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        String api;
        // With no search text the list endpoint is used, adding only the filters that are set.
        // Otherwise the search endpoint gets the condition with type haoma.
        if (TextUtils.isEmpty(condition)) {
            api = "haoma/list?";
            if (!TextUtils.isEmpty(size)) {
                params.add("digit", size);
            }
            if (!TextUtils.isEmpty(price)) {
                params.add("price", price);
            }
            if (!TextUtils.isEmpty(sort)) {
                params.add("sort", sort);
            }
        } else {
            api = "search?";
            params.add("condition", condition);
            params.add("type", "haoma");
        }
        // Paging is added in both modes; for example, the second page is sent as page=1 and
        // num=15.
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        // Each api value ends in "?", which is appended after the host and the w1/ prefix.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + api, params, new HttpListener() {
            @Override
            public void onHttpSuccess(String result) {
                // Any exception while parsing or handling the response, including a null response
                // object, ends in the parse-error toast below.
                try {
                    Gson gson = new Gson();
                    LianghaoListResponse response = gson.fromJson(result, LianghaoListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        // A new query empties the list and drops the cached listeners for the old
                        // items, while load-more appends to what is already shown.
                        if (currentMode == MODE_QUERY) {
                            mHaomas.clear();
                            clearHaoMaListener();
                        }
                        ArrayList<LianghaoItem> haomas = response.data;
                        if (haomas != null && haomas.size() != 0) {
                            mHaomas.addAll(haomas);
                        }
                        adapter.notifyDataSetChangedHandler();
                    } else {
                        showToastShort(response.getApi_msg(App.getApp().getResources().getString(R.string.LiangHao_tip_1)));
                    }

                } catch (Exception e) {
                    showToastShort(App.getApp().getResources()
                            .getString(R.string.Tip_JSON_PARSE_E));
                }
                // A full last page means more items may follow
                if (mHaomas.size() % pageNum == 0 && mHaomas.size() != 0) {
                    // For example, 15 or 30 items keep pull-up on, while 22 items or an empty list
                    // turn it off.
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted on success and on failure alike, so the footer and progress indicator are
                // always finished.
                EventBus.getDefault().post(liangHaoListData);
            }

            @Override
            public void onException(Throwable exception) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                // On network failure the footer rule is applied to the items already held, which
                // are left unchanged.
                if (mHaomas.size() % pageNum == 0 && mHaomas.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(liangHaoListData);
            }
        });
    }

    /**
     * Delivered on the main thread, so the view calls here are made on the UI thread whichever
     * thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLiangHaoListChange(LiangHaoListData event) {
        pullView.footFinish();
        dismissProgress();
        adapter.notifyDataSetChanged();
    }

    private class HaoMaAdapter extends BaseAdapter<HaoMaHolder, LianghaoItem> {
        public HaoMaAdapter(Context mContext, ArrayList<LianghaoItem> datas) {
            super(mContext, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_shop_lianghao, parent, false);
        }

        @Override
        protected HaoMaHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new HaoMaHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(HaoMaHolder holder, int position) {
            // Each cell takes a third of the screen width; for example, 1080 px gives 360 px.
            int width = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 3;
            holder.itemView.getLayoutParams().width = width;
            // The right divider shows in columns 0 and 1 and is hidden in the last column; for
            // example, position 5 gives 5 % 3 = 2, so it is hidden.
            int p = position % 3;
            if (p == 0 || p == 1) {
                holder.right.setVisibility(View.VISIBLE);
            } else {
                holder.right.setVisibility(View.INVISIBLE);
            }
            LianghaoItem item = getItem(position);
            holder.tv_haoma.setText(item.haoma);
            holder.tv_price.setText(item.price);
            String ag = item.aging;
            // An empty or "1" aging shows only the unit; any other value is prefixed, for example
            // "3" followed by the unit.
            if (TextUtils.isEmpty(ag) || ag.equals("1")) {
                holder.tv_unit.setText(item.aging_unit);
            } else {
                holder.tv_unit.setText(ag + item.aging_unit);
            }
            holder.tv_unit1.setText(App.getApp().getAppConfig().balance_name + "/");
            // Items with the same id share the first listener created, and so the first item
            // object, until the cache is cleared.
            holder.itemView.setOnClickListener(addHaoMaListener(item.id, item));
        }
    }

    private class HaoMaHolder extends RecyclerView.ViewHolder {
        private View bottom;
        private View right;
        private TextView tv_unit;
        private TextView tv_haoma;
        private TextView tv_price;
        private TextView tv_unit1;

        public HaoMaHolder(View itemView) {
            super(itemView);
            bottom = itemView.findViewById(R.id.bottom);
            right = itemView.findViewById(R.id.right);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
            tv_haoma = (TextView) itemView.findViewById(R.id.tv_haoma);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_unit1 = (TextView) itemView.findViewById(R.id.tv_unit1);
        }
    }

    /**
     * Opens the buy screen for the item it was created with.
     */
    private class HaoMaClick implements View.OnClickListener {

        private LianghaoItem mLiangHao;

        public HaoMaClick(LianghaoItem liangHao) {
            mLiangHao = liangHao;
        }

        @Override
        public void onClick(View v) {
            LiangHaoBuyActivity.startFrom(getContext(), mLiangHao);
        }
    }

    /**
     * Creates the map on first use and returns the cached listener for the id, making a new one
     * only when none is stored.
     */
    private HaoMaClick addHaoMaListener(String id, LianghaoItem liangHao) {
        if (mHaoMaListeners == null) {
            mHaoMaListeners = new HashMap<>();
        }
        HaoMaClick haoMaClick = mHaoMaListeners.get(id);
        if (haoMaClick == null) {
            haoMaClick = new HaoMaClick(liangHao);
            mHaoMaListeners.put(id, haoMaClick);
        }
        return haoMaClick;
    }

    /**
     * Called for each new query and in onDestroy so that cached listeners do not outlive their
     * items.
     */
    private void clearHaoMaListener() {
        if (mHaoMaListeners != null) {
            mHaoMaListeners.clear();
        }
    }
}
