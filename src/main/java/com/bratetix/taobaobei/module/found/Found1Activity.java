/*
 * Runs the discovery screen, which has two top tabs (a dynamic feed and a shop) and a bottom bar
 * leading to other screens. The tabs swap fragments inside R.id.framelayout. The intent extras
 * read in onGetIntent decide which tab afterOnCreate opens first. afterOnCreate also needs the
 * views from onFindView, since both show methods recolor the top tabs. Each fragment is built
 * lazily once and then reused, so later tab taps only change which one is shown. Bottom-bar taps
 * start another screen and finish this one, except the found tab, which posts a scroll event to
 * the feed.
 */
package com.bratetix.taobaobei.module.found;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.module.dynamic.list.DynamicFragment;
import com.bratetix.taobaobei.module.dynamic.list.ScrollDynamicTop;
import com.bratetix.taobaobei.module.game.GameActivity;
import com.bratetix.taobaobei.module.home.Home1Activity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.start.PlusFunctionActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal1Activity;
import com.bratetix.taobaobei.module.shop.ShopFragment;
import com.bratetix.taobaobei.util.ResBitmapCache;

import org.greenrobot.eventbus.EventBus;

public class Found1Activity extends MainBaseActivity {


    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private ImageView iv_plus;

    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    /**
     * Created once in initFragmentManager and bound to R.id.framelayout. Both show methods
     * dereference it, so it must exist before either one runs.
     */
    private FragmentManager mFragmentManager;

    /**
     * Built on first use and kept, so switching back to the dynamic tab reuses the same fragment
     * instead of creating another.
     */
    private DynamicFragment mDynamicFragment;
    private ShopFragment mShopFragment;
    /**
     * One event object, made on the first found-tab tap and posted again on each later tap.
     */
    private ScrollDynamicTop scrollDynamicTop;

    private TextView tv_top_dynamic;
    private TextView tv_top_shop;

    /**
     * Text colors for the inactive and active top tab, read from resources in afterOnCreate before
     * any tab is shown.
     */
    private int colorNo;
    private int colorOn;

    /**
     * Defaults to 0 when the extra is absent. It reaches ShopFragment only when that fragment is
     * first built, and later shop taps reuse the old index.
     */
    private int mIndex;//显示第几个图层
    private boolean isShop;//显示哪个界面

    /**
     * Posts a MainTag(FOUND) event on the default EventBus before starting the screen, so
     * subscribers learn of the tab change. No extras are set, so the dynamic tab opens.
     */
    public static void startFrom(Context context) {
        MainTag mainTag = new MainTag(MainTag.FOUND);
        EventBus.getDefault().post(mainTag);
        Intent intent = new Intent(context, Found1Activity.class);
        context.startActivity(intent);
    }

    /**
     * Example: startFrom(ctx, 3) puts position=3 and isshop=true. onGetIntent then sets mIndex to
     * 3 and isShop to true, and afterOnCreate opens the shop tab with ShopFragment(3).
     */
    public static void startFrom(Context context, int index) {
        MainTag mainTag = new MainTag(MainTag.FOUND);
        EventBus.getDefault().post(mainTag);
        Intent intent = new Intent(context, Found1Activity.class);
        intent.putExtra("position", index);
        intent.putExtra("isshop", true);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_found1);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // These keys must match those written by startFrom. A missing extra falls back to index 0
        // and the dynamic tab.
        mIndex = intent.getIntExtra("position", 0);
        isShop = intent.getBooleanExtra("isshop", false);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Colors are loaded before a tab is shown because the show methods apply them at once.
        // Done later, the first tab would be painted with 0, a fully transparent color.
        colorNo = getResources().getColor(R.color.found_top_txt_no);
        colorOn = getResources().getColor(R.color.found_top_txt_on);
        // Must run before either show method, which call mFragmentManager.showFragment directly
        // and would hit null otherwise.
        initFragmentManager();
        if (isShop) {
            showShopFragment();
        } else {
            showDynamicFragment();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_plus = (ImageView) findViewById(R.id.iv_plus);

        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);

        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);
        tv_top_dynamic = (TextView) findViewById(R.id.tv_top_dynamic);
        tv_top_shop = (TextView) findViewById(R.id.tv_top_shop);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        iv_plus.setImageBitmap(ResBitmapCache.get(R.drawable.main_start));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
        tv_top_shop.setOnClickListener(this);
        tv_top_dynamic.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first, then the view id picks the action. Ids not listed here do
        // nothing in this class.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_top_dynamic:
                showDynamicFragment();
                break;
            case R.id.tv_top_shop:
                showShopFragment();
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                Home1Activity.startFrom(this);
                // Calling finish() after starting the next screen takes this one off the back
                // stack, so bottom-bar hops do not pile up.
                finish();
                break;
            case R.id.foundLL:
                if (scrollDynamicTop == null) {
                    scrollDynamicTop = new ScrollDynamicTop();
                }
                EventBus.getDefault().post(scrollDynamicTop);//发通知给dynamicfragment滚到第一个
                break;
            case R.id.personalLL:
                Personal1Activity.startFrom(this);
                finish();
                break;
            case R.id.shopLL:
                GameActivity.startFrom(this);
                finish();
                break;
        }
    }

    private void initFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentManager(this, R.id.framelayout);
        }
    }

    /**
     * Marks the dynamic tab active with the left-hand drawable and clears the shop tab to
     * transparent, then shows the lazily built DynamicFragment.
     */
    private void showDynamicFragment() {

        tv_top_dynamic.setTextColor(colorOn);
        tv_top_dynamic.setBackgroundResource(R.drawable.shape_found_top_left_on);

        tv_top_shop.setTextColor(colorNo);
        tv_top_shop.setBackgroundColor(getResources().getColor(R.color.transparent));

        if (mDynamicFragment == null) {
            mDynamicFragment = new DynamicFragment();
        }
        mFragmentManager.showFragment(mDynamicFragment);
    }

    /**
     * Mirrors showDynamicFragment but uses the right-hand drawable. mIndex is read only while
     * mShopFragment is still null.
     */
    private void showShopFragment() {
        tv_top_dynamic.setTextColor(colorNo);
        tv_top_dynamic.setBackgroundColor(getResources().getColor(R.color.transparent));

        tv_top_shop.setTextColor(colorOn);
        tv_top_shop.setBackgroundResource(R.drawable.shape_found_top_right_on);

        if (mShopFragment == null) {
            mShopFragment = new ShopFragment(mIndex);
        }
        mFragmentManager.showFragment(mShopFragment);
    }
}
