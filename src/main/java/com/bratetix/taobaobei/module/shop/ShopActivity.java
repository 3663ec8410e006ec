/*
 * Hosts the shop screen under a bottom navigation bar. A static startFrom posts a SHOP MainTag on
 * the EventBus and launches this activity, optionally with a "position" extra. The base class's
 * hooks read that extra into mIndex, look up the bottom-bar views and wire their clicks.
 * afterOnCreate then builds the project FragmentManager on R.id.framelayout and hands it a
 * ShopFragment created with mIndex. Bottom-bar taps open the other main screens; home, found and a
 * logged-in personal tap finish this one, so those screens replace each other rather than pile up.
 */
package com.bratetix.taobaobei.module.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.module.found.FoundActivity;
import com.bratetix.taobaobei.module.home.HomeActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.start.PlusFunctionActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.util.ResBitmapCache;

import org.greenrobot.eventbus.EventBus;

public class ShopActivity extends MainBaseActivity {

    private ImageView iv_plus;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;
    private FragmentManager mFragmentManager;

    private ShopFragment mShopFragment;
    /**
     * Starting tab for ShopFragment, read from the "position" extra; it is 0 when the extra is
     * absent.
     */
    private int mIndex;

    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, ShopActivity.class);
        context.startActivity(intent);
    }

    /**
     * Works like startFrom(Context) but also puts index in the "position" extra, which onGetIntent
     * copies into mIndex and ShopFragment maps to a page.
     */
    public static void startFrom(Context context, int index) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, ShopActivity.class);
        intent.putExtra("position", index);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shop);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mIndex = intent.getIntExtra("position", 0);
    }

    /**
     * Relies on mIndex already being read from the intent, because showShopFragment passes it to
     * the new ShopFragment. The manager must exist before the fragment is shown, hence this call
     * order.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initFragmentManager();
        showShopFragment();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        //bottom
        homeLL = findViewById(R.id.homeLL);
        foundLL = findViewById(R.id.foundLL);
        shopLL = findViewById(R.id.shopLL);
        personalLL = findViewById(R.id.personalLL);
        //bottom
        iv_plus = findViewById(R.id.iv_plus);
        iv_home = findViewById(R.id.iv_home);
        iv_found = findViewById(R.id.iv_found);
        iv_shop = findViewById(R.id.iv_shop);
        iv_personal = findViewById(R.id.iv_personal);
        tv_home = findViewById(R.id.tv_home);
        tv_found = findViewById(R.id.tv_found);
        tv_shop = findViewById(R.id.tv_shop);
        tv_personal = findViewById(R.id.tv_personal);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        //底部
        iv_plus.setImageBitmap(ResBitmapCache.get(R.drawable.main_start));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        // shopLL gets no listener, so tapping the current tab does nothing.
        iv_plus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.iv_plus:
                // The plus screen opens on top without finishing, so going back returns to the
                // shop.
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                HomeActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                FoundActivity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                // Without user info the login screen opens and this activity stays, so leaving
                // login returns here. Only a tap with user info replaces the shop with the
                // personal screen.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                } else {
                    Personal2Activity.startFrom(this);
                    finish();
                }
                break;
            default:
                break;
        }
    }


    private void initFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentManager(this, R.id.framelayout);
        }
    }

    /**
     * Reuses the existing fragment, so a repeat call shows the same instance with its first index
     * rather than a new one.
     */
    private void showShopFragment() {
        if (mShopFragment == null) {
            mShopFragment = new ShopFragment(mIndex);
        }
        mFragmentManager.showFragment(mShopFragment);
    }

}
