/*
 * Shows the VIP purchase screen with three tiers, each with its own banner, intro text and grid of
 * plans. On first visibility it requests the plan list and sorts the response's types and plans
 * into the three tier fields by id. It then posts a VipListData event, and the main-thread
 * subscriber hides the progress and shows the tier with id "1". Tapping a tier tab swaps the grid
 * contents and preselects that tier's first plan. Tapping a plan cell marks it and shows its
 * price, the open button passes the marked plan to VipBuyActivity, and UserInfo events refresh the
 * remaining-days row.
 */
package com.bratetix.taobaobei.module.vip;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.pojo.shop.Vip;
import com.bratetix.taobaobei.pojo.shop.VipListResponse;
import com.bratetix.taobaobei.pojo.shop.VipType;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipList2Fragment extends BaseFragment {


    private TextView tv_unit;
    private ImageView iv_top;
    private TextView tv_tqmsg;
    private ImageView iv_arrow;
    private LinearLayout tqLL;
    private TextView tv_huangse;
    private TextView tv_zise;
    private TextView tv_heise;
    private TextView tv_kaitong;
    private TextView tv_price;
    private LinearLayout viptimeLL;
    private TextView tv_viptime;
    private MyRecyclerView rv_viplist;

    /**
     * Empty marker object posted on EventBus after every finished list request, whether it
     * succeeded or failed; only its type matters to the subscriber.
     */
    private VipListData vipListData;

    /**
     * Type ids matched against VipType.id and Vip.typeid; types and plans with any other id are
     * ignored.
     */
    private static String HUANGSE = "1";
    private static String ZISE = "2";
    private static String HEISE = "3";

    /**
     * Tier descriptors taken from the last successful response; each stays null until a response
     * contains its id, and the matching show method does nothing while it is null.
     */
    private VipType mHuangS;
    private VipType mZiS;
    private VipType mHeiS;

    /**
     * Backing list shared with mAdapter; the show methods replace its contents in place, so the
     * adapter keeps the same reference.
     */
    private ArrayList<Vip> mVips;
    private Adapter mAdapter;

    /**
     * Banner bitmaps decoded the first time each tier is shown and reused afterwards; onDestroy
     * recycles them.
     */
    private Bitmap huangseBMLogo;
    private Bitmap ziseBMLogo;
    private Bitmap heiseBMLogo;

    /**
     * Starts true, so the first tap on the intro row collapses it.
     */
    private boolean tqmsgExpand = true;
    private int normalColor;
    private int selectColor;
    /**
     * Click listeners cached by adapter position so that rebinding a cell reuses its listener;
     * cleared when a new successful response arrives and in onDestroy.
     */
    private HashMap<Integer, VipClick> mVipListeners;

    public VipList2Fragment() {
        vipListData = new VipListData();
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_viplist2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so the two @Subscribe methods receive
        // events only during that span.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Tier tab text colors: selectColor marks the tier being shown, normalColor the other two.
        normalColor = getResources().getColor(R.color.vip2_top_txt_no);
        selectColor = getResources().getColor(R.color.vip2_top_txt_on);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The progress shown here is dismissed in onVipListChange, which runs after every finished
        // request.
        showProgress();
        getSelfUserInfo();
        // The grid and its list are created before the request starts, because the response event
        // calls showHuangSe, which writes into mVips and notifies mAdapter.
        initVipList();
        queryVipList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        iv_top = (ImageView) findViewById(R.id.iv_top);
        tv_tqmsg = (TextView) findViewById(R.id.tv_tqmsg);
        iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        tqLL = (LinearLayout) findViewById(R.id.tqLL);
        tv_huangse = (TextView) findViewById(R.id.tv_huangse);
        tv_zise = (TextView) findViewById(R.id.tv_zise);
        tv_heise = (TextView) findViewById(R.id.tv_heise);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        tv_price = (TextView) findViewById(R.id.tv_price);
        viptimeLL = (LinearLayout) findViewById(R.id.viptimeLL);
        tv_viptime = (TextView) findViewById(R.id.tv_viptime);
        rv_viplist = (MyRecyclerView) findViewById(R.id.rv_viplist);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_kaitong.setOnClickListener(this);
        tv_huangse.setOnClickListener(this);
        tv_zise.setOnClickListener(this);
        tv_heise.setOnClickListener(this);

        tqLL.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The intro row and its arrow share one toggle; each of the three tier tabs switches the
        // tier being shown.
        switch (v.getId()) {
            case R.id.tqLL:
            case R.id.iv_arrow:
                changeTqMseeage();
                break;
            case R.id.tv_kaitong:
                kaitong();
                break;
            case R.id.tv_huangse:
                showHuangSe();
                break;
            case R.id.tv_zise:
                showZiSe();
                break;
            case R.id.tv_heise:
                showHeiSe();
                break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The banner height is the screen width divided by 2.62; for example, a screen 1080 px
        // wide gives 412 px (1080 / 2.62 = 412.2, truncated).
        iv_top.getLayoutParams().height = (int) ((float) (DisplayUtil.getDisplayMetrics(getActivity()).widthPixels) / 2.62f);
        tv_unit.setText(App.getApp().getAppConfig().balance_name);
    }


    @Override
    public void onResume() {
        super.onResume();
        getSelfUserInfo();
    }


    @Override
    public void onDestroy() {
        // Each bitmap is recycled only if it is not already recycled, and its field is nulled so a
        // later show call would decode a fresh one.
        clearVipListener();
        EventBus.getDefault().unregister(this);
        if (huangseBMLogo != null) {
            if (!huangseBMLogo.isRecycled()) {
                huangseBMLogo.recycle();
            }
            huangseBMLogo = null;
        }
        if (ziseBMLogo != null) {
            if (!ziseBMLogo.isRecycled()) {
                ziseBMLogo.recycle();
            }
            ziseBMLogo = null;
        }
        if (heiseBMLogo != null) {
            if (!heiseBMLogo.isRecycled()) {
                heiseBMLogo.recycle();
            }
            heiseBMLogo = null;
        }
        super.onDestroy();
    }

    private void initVipList() {
        // Two-column grid over mVips; the same list object is kept for the fragment's whole life.
        mVips = new ArrayList<>();
        mAdapter = new Adapter(getActivity(), mVips);
        //设置管理器
        rv_viplist.setLayoutManager(new AutoMeasureGrideLayoutManager(getActivity(), 2));
        rv_viplist.setAdapter(mAdapter);
    }

    private void queryVipList() {
        // On a network failure only the event is posted, so the progress is dismissed and the tier
        // fields keep their earlier values.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/vip/list?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(vipListData);
            }

            @Override
            public void onHttpSuccess(String json) {

                try {
                    Gson gson = new Gson();
                    VipListResponse response = gson.fromJson(json, VipListResponse.class);
                    // Any other code leaves the tier fields untouched. Parse errors fall into the
                    // empty catch, and in both cases the event below is still posted.
                    if (response.getApi_code().equals("200")) {
                        // Cached listeners are dropped because the grid is about to get new
                        // contents.
                        clearVipListener();
                        ArrayList<VipType> types = response.type;
                        ArrayList<Vip> vips = response.data;
                        // With no types or no plans, the tier fields keep whatever they held
                        // before. The event is still posted.
                        if (types == null || types.size() == 0 || vips == null || vips.size() == 0) {
                            //没有数据
                            EventBus.getDefault().post(vipListData);
                            return;
                        }
                        ArrayList<Vip> vipH = new ArrayList<>();
                        ArrayList<Vip> vipZ = new ArrayList<>();
                        ArrayList<Vip> vipB = new ArrayList<>();
                        // If two types share an id, the later one replaces the earlier one.
                        for (VipType type : types) {
                            if (type.id.equals(HUANGSE)) {
                                mHuangS = type;
                            } else if (type.id.equals(ZISE)) {
                                mZiS = type;
                            } else if (type.id.equals(HEISE)) {
                                mHeiS = type;
                            }
                        }

                        // Within each tier, plans keep their response order; a plan with an
                        // unknown typeid lands in no list.
                        for (Vip vip : vips) {
                            if (vip.typeid.equals(HUANGSE)) {
                                vipH.add(vip);
                            } else if (vip.typeid.equals(ZISE)) {
                                vipZ.add(vip);
                            } else if (vip.typeid.equals(HEISE)) {
                                vipB.add(vip);
                            }
                        }

                        // Each tier type carries its own plan list, which the show methods copy
                        // into mVips.
                        mHuangS.data = vipH;
                        mZiS.data = vipZ;
                        mHeiS.data = vipB;
                    }
                } catch (Exception e) {
                }

                // Posted on success, on a non-200 code and after a caught exception alike;
                // EventBus delivers it to onVipListChange on the main thread.
                EventBus.getDefault().post(vipListData);
            }
        });
    }

    private void chekVip() {
        // The end time is multiplied by 1000 to compare it with the current time in milliseconds,
        // so it is treated as seconds. A value of zero or less hides the row.
        long endTime = App.getApp().getUserInfo().getVipTimeUtilLong();
        endTime = endTime * 1000;
        if (endTime > 0) {
            long now = DateUtil.getCurrentMS();
            long off = endTime - now;
            if (off > 0) {//大于零 就说明是有效的
                viptimeLL.setVisibility(View.VISIBLE);
                // Counts whole days left, truncated: an end 2.5 days away gives off = 216,000,000
                // ms and days = 2 (216,000,000 / 86,400,000).
                int days = (int) (off / (1000 * 60 * 60 * 24));
                tv_viptime.setText(String.valueOf(days));
            } else {
                viptimeLL.setVisibility(View.GONE);
            }
        } else {
            viptimeLL.setVisibility(View.GONE);
        }
    }

    private void changeTqMseeage() {
        // When expanded, the intro shows up to 10 lines with the arrow at 0 degrees; when
        // collapsed, it shows 3 lines with the arrow turned 180 degrees.
        tqmsgExpand = !tqmsgExpand;
        if (tqmsgExpand) {
            iv_arrow.setRotation(0);
            tv_tqmsg.setMaxLines(10);
        } else {
            iv_arrow.setRotation(180);
            tv_tqmsg.setMaxLines(3);
        }
    }

    private void showHuangSe() {
        // Does nothing until a response has supplied type "1".
        if (mHuangS == null) {
            return;
        }
        if (huangseBMLogo == null) {
            // Decoded once and kept until onDestroy.
            huangseBMLogo = BitmapUtil.resToBitmap(getResources(), R.drawable.vipshow1);
        }
        iv_top.setImageBitmap(huangseBMLogo);
        tv_huangse.setTextColor(selectColor);
        tv_zise.setTextColor(normalColor);
        tv_heise.setTextColor(normalColor);
        tv_tqmsg.setText(mHuangS.intr);
        mVips.clear();
        // Replaces the grid contents with this tier's plans; select(0) then marks the first plan
        // and shows its price.
        mVips.addAll(mHuangS.data);
        select(0);
        // This refresh is still needed when the tier has no plans, because select returns before
        // notifying in that case.
        mAdapter.notifyDataSetChanged();
    }

    private void showZiSe() {
        // Same steps as showHuangSe, applied to type "2" with the vipshow2 banner.
        if (mZiS == null) {
            return;
        }
        if (ziseBMLogo == null) {
            ziseBMLogo = BitmapUtil.resToBitmap(getResources(), R.drawable.vipshow2);
        }
        iv_top.setImageBitmap(ziseBMLogo);
        tv_huangse.setTextColor(normalColor);
        tv_zise.setTextColor(selectColor);
        tv_heise.setTextColor(normalColor);
        tv_tqmsg.setText(mZiS.intr);
        mVips.clear();
        mVips.addAll(mZiS.data);
        select(0);
        mAdapter.notifyDataSetChanged();
    }

    private void showHeiSe() {
        // Same steps as showHuangSe, applied to type "3" with the vipshow3 banner.
        if (mHeiS == null) {
            return;
        }
        if (heiseBMLogo == null) {
            heiseBMLogo = BitmapUtil.resToBitmap(getResources(), R.drawable.vipshow3);
        }
        iv_top.setImageBitmap(heiseBMLogo);
        tv_huangse.setTextColor(normalColor);
        tv_zise.setTextColor(normalColor);
        tv_heise.setTextColor(selectColor);
        tv_tqmsg.setText(mHeiS.intr);
        mVips.clear();
        mVips.addAll(mHeiS.data);
        select(0);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * After this call exactly one plan in mVips is marked selected, and the price label shows that
     * plan's price. position must lie within mVips; if it does not, no plan is marked.
     */
    private void select(int position) {
        // Clearing every flag first means that a previous choice never stays marked.
        for (Vip vip : mVips) {
            vip.selected = false;
        }
        // When the position is out of range, the price label keeps its previous text.
        if (position >= mVips.size()) {
            return;
        }
        mVips.get(position).selected = true;
        mAdapter.notifyDataSetChanged();
        tv_price.setText(mVips.get(position).price);
    }

    private void kaitong() {
        Vip mSelect = null;
        // Passes the first selected plan; if none is selected, for instance when the tier is
        // empty, null is passed to VipBuyActivity.
        for (Vip vip : mVips) {
            if (vip.selected) {
                mSelect = vip;
                break;
            }
        }
        VipBuyActivity.startFrom(getContext(), mSelect);
    }

    /**
     * Runs on the main thread for each posted UserInfo while the fragment is registered,
     * refreshing the days-left row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) {
        chekVip();
    }

    /**
     * After each finished request the view returns to tier "1", replacing any tier the user had
     * picked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipListChange(VipListData event) {
        dismissProgress();
        showHuangSe();
    }


    /**
     * Grid adapter over mVips; each cell shows the plan name and its selected state.
     */
    private class Adapter extends BaseAdapter<Holder, Vip> {

        public Adapter(Context context, ArrayList<Vip> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_viplist2, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new Holder(view);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Fits two cells per row after removing 30 dp; for example, a 1080 px width at 3 px
            // per dp gives (1080 - 90) / 2 = 495 px.
            int width = (DisplayUtil.getDisplayMetrics(getContext()).widthPixels - DisplayUtil.dip2px(30, getContext())) / 2;//一屏显示两个，其中间距转换为pix
            holder.itemView.getLayoutParams().width = width;
            Vip vip = getItem(position);
            holder.tv_name.setText(vip.name);
            // The flag set by select drives the name view's selected state.
            holder.tv_name.setSelected(vip.selected);
            // The listener comes from the per-position cache and calls select with this position.
            holder.itemView.setOnClickListener(addVipListener(position));
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_name;

        public Holder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * Returns the listener cached for a position, creating and storing one on first use; the map
     * itself is created lazily.
     */
    private VipClick addVipListener(int position) {
        if (mVipListeners == null) {
            mVipListeners = new HashMap<>();
        }
        VipClick listener = mVipListeners.get(position);
        if (listener == null) {
            listener = new VipClick(position);
            mVipListeners.put(position, listener);
        }
        return listener;
    }

    private void clearVipListener() {
        if (mVipListeners != null) {
            mVipListeners.clear();
        }
    }

    /**
     * Holds only a position, so a tap selects whatever plan sits at that index in mVips at the
     * moment of the tap.
     */
    private class VipClick implements View.OnClickListener {
        private int mPosition;

        public VipClick(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {

            select(mPosition);
        }
    }
}
