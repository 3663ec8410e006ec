/*
 * Shows the membership tiers a user can buy: it fetches the tier list from the server, shows one
 * tier per banner page with six tab labels and an underline that follows the swipe, and lights up
 * the perks in a three-column grid up to the chosen tier's level. The network callback stores the
 * list in vips and posts an empty GuiZuBuyListData marker through EventBus, so onGetList builds
 * the banner, the perk grid and the first selection on the main thread. Each page change runs
 * changeText, which sets mNowType, payId and payRMB; the buy button later reads them to open the
 * payment-method dialog or call the purchase endpoint. A decorative bitmap is decoded on a worker
 * thread and also handed back through EventBus.
 */
package com.bratetix.taobaobei.module.guizu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.alipay.AliPayActivity;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseBannerAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.pay.AliPayResponse;
import com.bratetix.taobaobei.pojo.pay.WxPayResponse;
import com.bratetix.taobaobei.pojo.room.GuiBinBuyListResponse;
import com.bratetix.taobaobei.pojo.room.GuiZuBuyItem;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.dialog.PayTypeDialog;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.ViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KaiGuiZuFragment extends BaseFragment {

    /**
     * The six tab labels; the digit in each name is the banner page and list index it selects.
     */
    private TextView tv_0;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private ConvenientBanner cb_img;
    private MyRecyclerView rv_tq;
    private TextView tv_shouyue;
    private TextView tv_xufei;
    private TextView tv_kaitong;
    private TextView tv_intr;
    private ImageView iv_flower;
    private TextView tv_pointname1, tv_pointname2;
    private RelativeLayout bannerRL;
    private PayTypeDialog payTypeDialog;
    /**
     * Set only by changeText: payId is the selected tier's id, and payRMB is its renewal price
     * when the user already holds it, else its first-time price; both are null until the first
     * changeText.
     */
    private String payId, payRMB;
    private View underline;
    /**
     * The tier on the current banner page; null until onGetList runs, and TeQuanAdapter reads its
     * level on every bind.
     */
    private GuiBinType mNowType;
    /**
     * Tiers sorted by ascending level, so a banner page index, a tab index and a list index all
     * name the same tier.
     */
    private ArrayList<GuiBinType> mGuiBins;
    private int normalColor;
    private int selectColor;
    private int tqlightColor;
    private int tqnormalColor;
    /**
     * The fixed perk list shown in the grid, each perk tagged with the minimum tier level that
     * unlocks it.
     */
    private ArrayList<TeQuan> mTeQuans;
    private TeQuanAdapter mTeQuanAdapter;
    /**
     * Grid cell width as one third of the screen width, sized for the three-column perk grid.
     */
    private int itemSize;
    private int itemHight;
    private int iconSize;
    /**
     * Worker pool for the bitmap decode; bitmapData is shared with that worker and guarded by the
     * fragment's monitor.
     */
    private ExecutorService mExecutorService;
    private BitmapData bitmapData;
    private IWXAPI WXApi;
    /**
     * Picks between real-money labels and payment dialog (true) and the app's own balance name
     * with the direct purchase call (false).
     */
    private boolean useRMB = true;
    private ArrayList<GuiZuBuyItem> vips;
    /**
     * Empty marker event: the list itself travels in vips, so any subscriber must read that field
     * instead of the event.
     */
    private GuiZuBuyListData guiZuBuyListData = new GuiZuBuyListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_kai_guizu);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate so both subscribers exist before any BitmapData or
        // GuiZuBuyListData post; an event posted with no subscriber is not delivered, and the
        // flower or the tier list would never appear.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        normalColor = getResources().getColor(R.color.KaiGuizu_top_txt_no);
        selectColor = getResources().getColor(R.color.KaiGuizu_top_txt_on);
        tqlightColor = getResources().getColor(R.color.KaiGuizu_tq_txt_on);
        tqnormalColor = getResources().getColor(R.color.KaiGuizu_tq_txt_no);
        // Example on a 1080 px wide screen: itemSize 360, itemHight 468, iconSize 120.
        itemSize = DisplayUtil.getDisplayMetrics(getActivity()).widthPixels / 3;
        itemHight = (int) (itemSize * 1.3);
        iconSize = itemSize / 3;
        queryAllGuiBins();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_flower = (ImageView) findViewById(R.id.iv_flower);
        tv_pointname2 = (TextView) findViewById(R.id.tv_pointname2);
        tv_pointname1 = (TextView) findViewById(R.id.tv_pointname1);
        bannerRL = (RelativeLayout) findViewById(R.id.bannerRL);
        tv_0 = (TextView) findViewById(R.id.tv_0);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        underline = findViewById(R.id.underline);
        cb_img = (ConvenientBanner) findViewById(R.id.cb_img);
        rv_tq = (MyRecyclerView) findViewById(R.id.rv_tq);
        tv_shouyue = (TextView) findViewById(R.id.tv_shouyue);
        tv_xufei = (TextView) findViewById(R.id.tv_xufei);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        tv_intr = (TextView) findViewById(R.id.tv_intr);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Keeps the banner at a fixed aspect ratio: 1080 px width gives a height of 480 px.
        bannerRL.getLayoutParams().height = (int) (DisplayUtil.getDisplayMetrics(getActivity()).widthPixels / 2.25);
        if (useRMB) {
            tv_pointname1.setText(getResources().getString(R.string.RMB_Unit));
            tv_pointname2.setText(getResources().getString(R.string.RMB_Unit));
        } else {
            tv_pointname1.setText(App.getApp().getAppConfig().balance_name);
            tv_pointname2.setText(App.getApp().getAppConfig().balance_name);
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_0.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);
        tv_5.setOnClickListener(this);
        tv_kaitong.setOnClickListener(this);
        cb_img.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position plus the fraction scrolled, e.g. 2.5 when halfway from page 2 to page
                // 3.
                float now = (position + positionOffset);
                // The span from the first to the sixth tab holds five gaps, so each page moves the
                // underline a fifth of it; a span of 900 px at 2.5 pages gives a shift of 450 px.
                underline.setTranslationX(DisplayUtil.getViewDistX(tv_5,tv_0) * now / 5f);
            }

            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and for setCurrentItem from a tab click, so changeText is the
                // one place selection state is updated.
                changeText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_0:
                // Only moves the banner; the text, colours and price follow from onPageSelected.
                cb_img.setCurrentItem(0);
                break;
            case R.id.tv_1:
                cb_img.setCurrentItem(1);
                break;
            case R.id.tv_2:
                cb_img.setCurrentItem(2);
                break;
            case R.id.tv_3:
                cb_img.setCurrentItem(3);
                break;
            case R.id.tv_4:
                cb_img.setCurrentItem(4);
                break;
            case R.id.tv_5:
                cb_img.setCurrentItem(5);
                break;
            case R.id.tv_kaitong:// 开通
                // useRMB sends the user to the pay-method dialog; otherwise the tier is bought
                // directly with the in-app balance.
                if (useRMB) {
                    showPayDialog();
                } else {
                    kaiTong();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow interrupts a decode still running, so the worker may finish early or
            // land in the identity check below.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same lock as the worker's store step: once bitmapData is null here, a worker finishing
        // later sees a different holder, recycles its own bitmap and posts nothing.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Recycling is skipped for an already recycled bitmap because recycle must not
                    // reach it twice.
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        // Unregistered last so no EventBus delivery reaches the views after they are torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Decodes the decorative image off the main thread and posts the holder to onLoadBitmap; a
     * holder that still has a live bitmap is re-posted without decoding again.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        // Captured so the worker can later tell whether the fragment still owns this holder or
        // onDestroy has dropped it.
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.flower;
                Bitmap bitmap = data.bitmap;
                // A bitmap recycled by onDestroy counts as missing and is decoded again.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    synchronized (KaiGuiZuFragment.this) {
                        if (bitmapData != data) {
                            // The page was destroyed during the decode, so the bitmap is not kept.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted from the worker thread; the MAIN thread mode of onLoadBitmap moves the
                // view update to the UI thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Precondition: mGuiBins is built and postion is below its size, otherwise get throws; it also
     * needs mTeQuanAdapter to exist.
     */
    private void changeText(int postion) {
        mNowType = mGuiBins.get(postion);
        // Rebinds every perk so its lit or dim state follows the new mNowType.level.
        mTeQuanAdapter.notifyDataSetChanged();
        tv_shouyue.setText(mNowType.shouyue);
        tv_xufei.setText(mNowType.xufei);
        tv_intr.setText(mNowType.intr);
        // An isusing of "1" means the tier is already held, so the button offers renewal at the
        // xufei price; any other value, null included, offers the first purchase at shouyue.
        if ("1".equals(mNowType.isusing)) {
            tv_kaitong.setText(getResources().getString(R.string.KaiGuiZu_txt_5));
            payId = mNowType.id;
            payRMB = mNowType.xufei;
        } else {
            tv_kaitong.setText(getResources().getString(R.string.KaiGuiZu_txt_4));
            payId = mNowType.id;
            payRMB = mNowType.shouyue;
        }
        // Highlights only the tab matching the page; a position above 5 leaves all colours
        // unchanged.
        switch (postion) {
            case 0:
                tv_0.setTextColor(selectColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);
                break;
            case 1:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(selectColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);
                break;
            case 2:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(selectColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);
                break;
            case 3:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(selectColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);
                break;
            case 4:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(selectColor);
                tv_5.setTextColor(normalColor);
                break;
            case 5:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(selectColor);
                break;
        }

    }

    /**
     * Loads the tier list; the progress indicator is dismissed on network failure, on a non-200
     * reply and on a parse failure alike.
     */
    private void queryAllGuiBins() {
        showProgress();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/guizhulist?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    GuiBinBuyListResponse response = gson.fromJson(string, GuiBinBuyListResponse.class);
                    // A missing api code throws here and is caught below, which shows the
                    // parse-error toast.
                    if (response.getApi_code().equals("200")) { // 请求成功
                        vips = response.data;
                        // An empty or missing list posts nothing, so the page stays unfilled with
                        // no tier selected.
                        if (vips != null && vips.size() != 0) {
                            EventBus.getDefault().post(guiZuBuyListData);
                        }
                    } else {
                        showToastShort(response.getMsg(App.getApp().getResources().getString(R.string.KaiGuiZu_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });

    }

    /**
     * Runs on the main thread because it builds views; order matters, since changeText(0) needs
     * both mGuiBins and mTeQuanAdapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetList(GuiZuBuyListData event) {
        initGuiBins();
        initTeQuans();
        changeText(0);
    }

    /**
     * Turns each server item into a GuiBinType, picks its banner image from its level and binds
     * the banner; a level outside 1 to 6 leaves imgResId at 0.
     */
    private void initGuiBins() {

        mGuiBins = new ArrayList<>();
        for (GuiZuBuyItem item : vips) {
            GuiBinType guiBinType = new GuiBinType();
            guiBinType.level = item.level;
            guiBinType.shouyue = item.shouyue;
            guiBinType.xufei = item.xufei;
            guiBinType.isusing = item.isusing;
            guiBinType.id = item.id;
            guiBinType.intr = item.intr;
            switch (item.level) {
                case 1:
                    guiBinType.imgResId = R.drawable.guibin1;
                    break;
                case 2:
                    guiBinType.imgResId = R.drawable.guibin2;
                    break;
                case 3:
                    guiBinType.imgResId = R.drawable.guibin3;
                    break;
                case 4:
                    guiBinType.imgResId = R.drawable.guibin4;
                    break;
                case 5:
                    guiBinType.imgResId = R.drawable.guibin5;
                    break;
                case 6:
                    guiBinType.imgResId = R.drawable.guibin6;
                    break;
            }
            mGuiBins.add(guiBinType);
        }
        // Server order is not relied on; sorting makes index 0 the lowest level, matching tv_0.
        Collections.sort(mGuiBins, new GuiBinComparator());

        // The labels are fixed and assume six tiers in ascending level order, whatever the server
        // sends.
        tv_0.setText("仙使");
        tv_1.setText("仙师");
        tv_2.setText("仙君");
        tv_3.setText("仙尊");
        tv_4.setText("仙帝");
        tv_5.setText("上神");

        cb_img.setAdapter(new BannerAdapter(getActivity(), mGuiBins));
        // Without looping the banner page index is the list index, which both the tabs and
        // changeText depend on.
        cb_img.setCanLoop(false);
        // Keeps all six pages alive so swiping never rebinds a tier image.
        cb_img.getViewPager().setOffscreenPageLimit(6);
    }

    /**
     * Orders tiers by ascending level; equal levels compare as 0, and Collections.sort is stable,
     * so such tiers keep server order.
     */
    private class GuiBinComparator implements Comparator<GuiBinType> {
        @Override
        public int compare(GuiBinType lhs, GuiBinType rhs) {
            return lhs.level > rhs.level ? 1 : (lhs.level < rhs.level ? -1 : 0);
        }
    }


    /**
     * Builds the twelve perks locally; the level field is the lowest tier level that unlocks each
     * one, from 1 for the first six up to 6 for the last two.
     */
    private void initTeQuans() {
        mTeQuans = new ArrayList<>();

        TeQuan TeQuan0 = new TeQuan();
        TeQuan0.level = 1;
        TeQuan0.name = "开通通知";
        TeQuan0.txt = "开通时\n全站广播";
        TeQuan0.imgResId1 = R.drawable.tongzhi_1;
        TeQuan0.imgResId2 = R.drawable.tongzhi_2;
        mTeQuans.add(TeQuan0);

        TeQuan TeQuan1 = new TeQuan();
        TeQuan1.level = 1;
        TeQuan1.name = "贵族勋章";
        TeQuan1.txt = "贵族勋章\n专属身份勋章";
        TeQuan1.imgResId1 = R.drawable.xunzhang_1;
        TeQuan1.imgResId2 = R.drawable.xunzhang_2;
        mTeQuans.add(TeQuan1);

        TeQuan TeQuan2 = new TeQuan();
        TeQuan2.level = 1;
        TeQuan2.name = "贵族用户卡片";
        TeQuan2.txt = "尊贵身份\n以卡识人";
        TeQuan2.imgResId1 = R.drawable.kapian_1;
        TeQuan2.imgResId2 = R.drawable.kapian_2;
        mTeQuans.add(TeQuan2);

        TeQuan TeQuan3 = new TeQuan();
        TeQuan3.level = 1;
        TeQuan3.name = "欢迎进场";
        TeQuan3.txt = "进场显示\n贵族炫酷特效";
        TeQuan3.imgResId1 = R.drawable.jinchang_1;
        TeQuan3.imgResId2 = R.drawable.jinchang_2;
        mTeQuans.add(TeQuan3);

        TeQuan TeQuan4 = new TeQuan();
        TeQuan4.level = 1;
        TeQuan4.name = "专属座驾";
        TeQuan4.txt = "专属座驾\n专属身份座驾";
        TeQuan4.imgResId1 = R.drawable.zuojia_1;
        TeQuan4.imgResId2 = R.drawable.zuojia_2;
        mTeQuans.add(TeQuan4);

        TeQuan TeQuan5 = new TeQuan();
        TeQuan5.level = 1;
        TeQuan5.name = "贵宾座席";
        TeQuan5.txt = "尊贵座席\n力压众人";
        TeQuan5.imgResId1 = R.drawable.guibin_1;
        TeQuan5.imgResId2 = R.drawable.guibin_2;
        mTeQuans.add(TeQuan5);

        TeQuan TeQuan6 = new TeQuan();
        TeQuan6.level = 2;
        TeQuan6.name = "加速升级";
        TeQuan6.txt = "消费额外增加\n20%的经验值";
        TeQuan6.imgResId1 = R.drawable.jiasu_1;
        TeQuan6.imgResId2 = R.drawable.jiasu_2;
        mTeQuans.add(TeQuan6);

        TeQuan TeQuan7 = new TeQuan();
        TeQuan7.level = 3;
        TeQuan7.name = "贵族弹幕";
        TeQuan7.txt = "与众不同的贵族\n头像弹幕";
        TeQuan7.imgResId1 = R.drawable.danmu_1;
        TeQuan7.imgResId2 = R.drawable.danmu_2;
        mTeQuans.add(TeQuan7);

        TeQuan TeQuan8 = new TeQuan();
        TeQuan8.level = 4;
        TeQuan8.name = "定制火箭";
        TeQuan8.txt = "只属于你的\n火箭特效";
        TeQuan8.imgResId1 = R.drawable.huojian_1;
        TeQuan8.imgResId2 = R.drawable.huojian_2;
        mTeQuans.add(TeQuan8);

        TeQuan TeQuan9 = new TeQuan();
        TeQuan9.level = 5;
        TeQuan9.name = "防禁言";
        TeQuan9.txt = "贵族用户将无法\n被房管禁言";
        TeQuan9.imgResId1 = R.drawable.jinyan_1;
        TeQuan9.imgResId2 = R.drawable.jinyan_2;
        mTeQuans.add(TeQuan9);

        TeQuan TeQuan10 = new TeQuan();
        TeQuan10.level = 6;
        TeQuan10.name = "推荐主播上热门";
        TeQuan10.txt = "要谁送?\n你做主!";
        TeQuan10.imgResId1 = R.drawable.tuijian_1;
        TeQuan10.imgResId2 = R.drawable.tuijian_2;
        mTeQuans.add(TeQuan10);

        TeQuan TeQuan11 = new TeQuan();
        TeQuan11.level = 6;
        TeQuan11.name = "专属超导助手";
        TeQuan11.txt = "尽享顶级特权\n您的专属超导助手";
        TeQuan11.imgResId1 = R.drawable.chaodao_1;
        TeQuan11.imgResId2 = R.drawable.chaodao_2;
        mTeQuans.add(TeQuan11);

        mTeQuanAdapter = new TeQuanAdapter(getActivity(), mTeQuans);
        // Three columns per row, so twelve perks fill four rows.
        rv_tq.setLayoutManager(new AutoMeasureGrideLayoutManager(getActivity(), 3));
        rv_tq.setAdapter(mTeQuanAdapter);
        // Fixed height for the four rows: 468 px per row on a 1080 px wide screen gives 1872 px.
        rv_tq.getLayoutParams().height = itemHight * 4;
    }

    /**
     * Direct purchase with the in-app balance; it does nothing before a tier is selected, and the
     * reply's message is shown as a toast whatever its code.
     */
    private void kaiTong() {
        if (mNowType != null) {
            showProgress();
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            // The selected tier's id goes under the userid key, as the server expects it here.
            params.add("userid", mNowType.id);
            params.add("platform", "android");
            params.add("token", App.getApp().getUserInfo().token);
            HttpUtils.getInstance().get(NetConfig.HOST + "ajax/buy_guizhu.php?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    super.onException(e);
                    dismissProgress();
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String string) {
                    super.onHttpSuccess(string);
                    try {
                        Gson gson = new Gson();
                        ResponseResult response = gson.fromJson(string, ResponseResult.class);
                        showToastShort(response.getApi_msg(""));
                    } catch (Exception e) {
                        showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    dismissProgress();
                }
            });
        }
    }

    /**
     * Pages of the tier banner, one per GuiBinType, each showing only the tier image chosen in
     * initGuiBins.
     */
    private class BannerAdapter extends BaseBannerAdapter<BannerHolder, GuiBinType> {

        public BannerAdapter(Context context, ArrayList<GuiBinType> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_kaiguibin_type, parent, false);
        }

        @Override
        public BannerHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new BannerHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BannerHolder holder, int position) {
            ImageUtil.showRes(getContext(), holder.iv_img, getItem(position).imgResId);
        }
    }

    private class BannerHolder extends ViewHolder {
        public ImageView iv_img;

        public BannerHolder(View itemView) {
            super(itemView);
            iv_img = (ImageView) itemView.findViewById(R.id.iv_img);
        }
    }

    /**
     * Perk grid adapter; each cell is sized from itemHight and iconSize and drawn lit or dim
     * against the selected tier.
     */
    private class TeQuanAdapter extends BaseAdapter<TeQuanHolder, TeQuan> {

        public TeQuanAdapter(Context context, ArrayList<TeQuan> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_guibin_tequan, parent, false);
        }

        @Override
        protected TeQuanHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new TeQuanHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(TeQuanHolder holder, int position) {
            TeQuan item = getItem(position);
            holder.itemView.getLayoutParams().height = itemHight;
            holder.iv_icon.getLayoutParams().width = iconSize;
            // The icon is slightly shorter than wide: 120 px wide gives 107 px tall.
            holder.iv_icon.getLayoutParams().height = (int) (iconSize / 1.12);
            holder.tv_name.setText(item.name);
            holder.tv_txt.setText(item.txt);
            // Example with the selected tier at level 3: the perks at levels 1 to 3 show imgResId2
            // and the lit colour, and the four perks at levels 4 to 6 show imgResId1 dimmed.
            if (mNowType.level >= item.level) {
                holder.tv_name.setTextColor(tqlightColor);
                holder.iv_icon.setImageResource(item.imgResId2);
            } else {
                holder.tv_name.setTextColor(tqnormalColor);
                holder.iv_icon.setImageResource(item.imgResId1);
            }
            // Positions 2, 5, 8 and 11 sit in the last of the three columns, so their right
            // divider is hidden; recycled holders need the explicit VISIBLE in the other branch.
            if (position % 3 == 2) {
                holder.line_right.setVisibility(View.INVISIBLE);
            } else {
                holder.line_right.setVisibility(View.VISIBLE);
            }
        }
    }

    private class TeQuanHolder extends RecyclerView.ViewHolder {
        public ImageView iv_icon;
        public TextView tv_name, tv_txt;
        public View line_bottom, line_right;

        public TeQuanHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_txt = (TextView) itemView.findViewById(R.id.tv_txt);
            line_bottom = itemView.findViewById(R.id.line_bottom);
            line_right = itemView.findViewById(R.id.line_right);
        }
    }

    /**
     * The bitmap is checked again because onDestroy may have recycled it between the post and this
     * delivery.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_flower.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The dialog is built once and reused; both choices go to the web payment flows with the
     * current payId and payRMB.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(getActivity());
            payTypeDialog.setListener(new PayTypeDialog.Listener() {

                @Override
                public void onSelectWX() {
                    wxH5Pay();
                }

                @Override
                public void onSelectAli() {
                    aliH5Pay();
                }
            });
        }
        payTypeDialog.show();
    }

    /**
     * Asks the server for a signed WeChat order and passes the returned fields unchanged to the
     * WeChat SDK as a PayReq; the API object is created and registered once, on first use.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("paytype", payId);
        showProgress();
        // The amount is payRMB and paytype is the tier id, both taken from the last changeText.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/wx/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(string, WxPayResponse.class);
                    // Only a 200 code starts the payment in the WeChat app; any other code shows
                    // the server message or the default balance tip.
                    if (response.getApi_code().equals("200")) { // 请求成功
                        PayReq req = new PayReq();
                        req.appId = response.appid;
                        req.partnerId = response.partnerid;
                        req.prepayId = response.prepayid;
                        req.nonceStr = response.noncestr;
                        req.timeStamp = response.timestamp;
                        req.packageValue = response.packageValue;
                        req.sign = response.sign;
                        WXApi.sendReq(req);
                    } else {
                        showToastShort(response.getApi_msg(App.getApp().getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Opens the web payment page in WebActivity, passing the user number, the price, the channel
     * and the tier id as query parameters.
     */
    private void wxH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Ties the payment to the user and amount, e.g. user number 12345 paying 30 gives
        // 12345_30.
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "weixin");
        params.add("amount", payRMB);
        params.add("paytype", payId);
        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        // Joins the parameters in insertion order; with the example values and tier id 4 this
        // yields extra=12345_30&from=android&type=weixin&amount=30&paytype=4.
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra += kv.getKey() + "=" + kv.getValue();
            } else {
                extra += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(getActivity(), intent);
    }

    /**
     * Asks the server for an Alipay order and hands its fields to AliPayActivity, which carries
     * out the payment.
     */
    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("paytype", payId);
        showProgress();
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/zfb/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(string, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) { // 请求成功
                        Intent i = new Intent(getActivity(), AliPayActivity.class);
                        // The price passed on is the locally chosen payRMB, not a value from the
                        // reply.
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", response.orderid);
                        i.putExtra("body", response.info_order);
                        i.putExtra("notifyurl", response.notify_url);
                        i.putExtra("partner", response.partner);// id
                        i.putExtra("private", response.private_key);// 私钥
                        i.putExtra("seller", response.seller_email);
                        startActivity(i);
                    } else {
                        showToastShort(response.getApi_msg(App.getApp().getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Same web flow as wxH5Pay, differing only in the type value, which selects Alipay on the
     * page.
     */
    private void aliH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "alipay");
        params.add("amount", payRMB);
        params.add("paytype", payId);
        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        // Builds the same query string as in wxH5Pay, with type=alipay in third place.
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra += kv.getKey() + "=" + kv.getValue();
            } else {
                extra += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(getActivity(), intent);
    }

}
