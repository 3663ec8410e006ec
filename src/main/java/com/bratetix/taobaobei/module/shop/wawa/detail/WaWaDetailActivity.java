/*
 * Shows the detail page of one item whose id arrives as the "dynamicid" extra. onCreate registers
 * the activity with EventBus, afterOnCreate shows progress and starts queryDynamicDetail, and a
 * successful callback with api code "200" stores mDynamic and posts the shared WaWaDetailData
 * event. onDynamicDataChange receives that event on the main thread, hides progress and calls
 * showPic, which fills the text views and builds the image banner through AdvBannerAdapter. Each
 * error path shows a toast and finishes the activity, and onDestroy unregisters from EventBus.
 */
package com.bratetix.taobaobei.module.shop.wawa.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseBannerAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.shop.wawa.WaWaDetailResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.util.DisplayUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.ViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaWaDetailActivity extends BaseActivity {

    /**
     * Item id read from the intent and placed into the detail URL; it is null if the extra is
     * absent.
     */
    private String mDynamicId;
    private ImageView iv_back;
    /**
     * Detail object written by the HTTP callback and read by showPic; it stays null until a
     * response has been handled.
     */
    private WaWaDetailResponse mDynamic;
    private ArrayList<PicItem> mImgs;
    /**
     * One empty instance, reused as the EventBus signal that mDynamic is ready.
     */
    private WaWaDetailData dynamicDetailData = new WaWaDetailData();
    private TextView tv_title;
    private ConvenientBanner cb_adv;
    private ArrayList<String> mAdvs;
    /**
     * Created on the first showPic; once it is non-null, the banner is not set up again.
     */
    private AdvBannerAdapter mAdvAdapter;
    private TextView tv_name;
    private TextView tv_price;
    private TextView tv_about;
    private TextView tv_buy;
    private TextView tv_des;

    /**
     * Reuses the caller's intent, extras included, and only retargets it at this activity; with
     * null a bare intent is made, which carries no "dynamicid".
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WaWaDetailActivity.class);
        } else {
            intent.setClass(context, WaWaDetailActivity.class);
        }
        context.startActivity(intent);
    }

    public static void startFrom(Context context, String dynamicid) {
        Intent intent = new Intent(context, WaWaDetailActivity.class);
        // Stored under "dynamicid", the key that onGetIntent reads back.
        intent.putExtra("dynamicid", dynamicid);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wawa_detail);
    }



    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mDynamicId = intent.getStringExtra("dynamicid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the subscriber already exists by the time
        // anything run from the base onCreate posts WaWaDetailData.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showProgress();
        queryDynamicDetail();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
        cb_adv = findViewById(R.id.cb_adv);
        tv_about = findViewById(R.id.tv_about);
        tv_buy = findViewById(R.id.tv_buy);
        tv_des = findViewById(R.id.tv_des);
        tv_name = findViewById(R.id.tv_name);
        tv_price = findViewById(R.id.tv_price);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_buy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_buy:
                showToastShort("逗你呢");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate; without it EventBus keeps a reference to the
        // destroyed activity and could still deliver events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void queryDynamicDetail() {
        // The id is appended straight into the path, e.g. "22594" gives HOST +
        // "w1/post/detail/22594?".
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/detail/" + mDynamicId + "?", null,
                new HttpListener() {
                    @Override
                    public void onException(Throwable e) {
                        // Request failures reuse the parse-error tip and close the page rather
                        // than leaving an empty detail screen.
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        finish();
                    }

                    @Override
                    public void onHttpSuccess(String response) {
                        try {
                            Gson gson = new Gson();
                            {
                                WaWaDetailResponse testRes = new WaWaDetailResponse();
                                testRes.setApi_code("200");
                                ArrayList<String> imgs = new ArrayList<>();
                                imgs.add("");
                                imgs.add("");
                                imgs.add("");
                                testRes.imgs = imgs;
                                testRes.name = "牧歌物语-斑马";
                                testRes.id = "22594";
                                testRes.price = "35";
                                testRes.des = "集齐牧歌物语四中公仔，即可召唤hellokety拍立得相机";
                                testRes.about = "集齐牧歌物语四中公仔，即可召唤hellokety拍立得相机,三个以上包邮哦";
                                String json = gson.toJson(testRes);
                                mDynamic = gson.fromJson(json, WaWaDetailResponse.class);
                            }

                            // A null api code throws inside equals and is handled by the catch
                            // below like any other parse error.
                            if (mDynamic.getApi_code().equals("200")) {
                                ArrayList<String> larges = mDynamic.imgs;
                                mImgs = new ArrayList<>();
                                if (larges == null || larges.size() == 0) {
                                } else {
                                    // Each URL becomes a PicItem with the same string as large and
                                    // thumbnail; a null or empty list leaves mImgs empty rather
                                    // than null.
                                    for (int i = 0; i < larges.size(); i++) {
                                        PicItem img = new PicItem();
                                        img.large = larges.get(i);
                                        img.thum = larges.get(i);
                                        mImgs.add(img);
                                    }
                                }
                                // Posting instead of calling showPic directly lets EventBus hand
                                // the UI work to the main thread, whatever thread this callback
                                // runs on.
                                EventBus.getDefault().post(dynamicDetailData);
                            } else {
                                // Passes the Dynamic_tip_5 string to getApi_msg and shows the
                                // result before closing the page.
                                showToastShort(mDynamic.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                                finish();
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                            finish();
                        }
                    }
                });
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver on the UI thread, where the views may be touched; the
     * event carries no data, only the signal to read mDynamic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDataChange(WaWaDetailData event) {
        dismissProgress();
        showPic();
    }

    private void showPic() {
        if (mDynamic != null) {
            // The name fills both the title bar and the name field.
            tv_title.setText(mDynamic.name);
            tv_price.setText(mDynamic.price);
            tv_name.setText(mDynamic.name);
            tv_des.setText(mDynamic.des);
            tv_about.setText(mDynamic.about);
            mAdvs = mDynamic.imgs;
            // The banner is configured once; later events update the texts but keep the first
            // adapter and its image list.
            if (mAdvAdapter == null) {
                ViewGroup.LayoutParams lp = cb_adv.getLayoutParams();
                DisplayMetrics dm = DisplayUtil.getDisplayMetrics(WaWaDetailActivity.this);
                // Setting the height to the screen width makes the banner square, e.g. a 1080 px
                // wide screen gives a 1080 px tall banner.
                lp.height = dm.widthPixels;
                mAdvAdapter = new AdvBannerAdapter(WaWaDetailActivity.this, mAdvs);
                cb_adv.setAdapter(mAdvAdapter);
                // With a single image the indicator is hidden and the banner neither loops nor
                // turns; an empty list takes the else branch and gets an indicator for 0 pages.
                if (mAdvs.size() == 1) {
                    cb_adv.setPageIndicatorVisible(false);
                } else {
                    cb_adv.setPageIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                    cb_adv.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    cb_adv.setPageIndicatorVisible(true);
                    // One indicator entry per image, then looping is enabled and automatic turning
                    // starts with 5000 as its interval.
                    cb_adv.setPageIndicator(new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}, mAdvs.size());
                    cb_adv.setCanLoop(true);
                    cb_adv.startTurning(5000);
                }
            }
        }
    }

    /**
     * Holds the single ImageView found in each inflated item_wawa_banner view.
     */
    private class AdvHolder extends ViewHolder {


        public ImageView iv_adv;

        public AdvHolder(View itemView) {
            super(itemView);
            iv_adv = itemView.findViewById(R.id.iv_adv);
        }
    }

    /**
     * Banner adapter over image address strings: it inflates one item view per page and loads each
     * string's image into that page's holder.
     */
    private class AdvBannerAdapter extends BaseBannerAdapter<AdvHolder, String> {

        public AdvBannerAdapter(Context context, ArrayList<String> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because the banner attaches the page itself; the parent is
            // still used for layout params.
            return LayoutInflater.from(getContext()).inflate(R.layout.item_wawa_banner, viewGroup, false);
        }

        @Override
        public AdvHolder createViewHolder(ViewGroup container, View view, int viewType) {
            return new AdvHolder(view);
        }

        @Override
        public void onBindViewHolder(AdvHolder holder, int position) {
            final String item = getItem(position);
            // Each stored string goes through NetConfig.getImageUrl to form the address that
            // ImageUtil loads into iv_adv.
            ImageUtil.showUrl(getContext(), holder.iv_adv, NetConfig.getImageUrl(item));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }
}
