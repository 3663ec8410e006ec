/*
 * Hosts a WaWaShopFragment under a bottom navigation bar. startFrom posts a SHOP MainTag on the
 * EventBus and launches this activity, optionally with a "position" extra that onGetIntent reads
 * into mIndex. afterOnCreate builds the project FragmentManager on R.id.framelayout and hands it
 * the fragment. The bar sends home to ZhuaWaWaActivity, the shop slot to Rank2Activity, and the
 * personal slot to login or the personal screen. The home and shop taps, and a logged-in personal
 * tap, finish this activity so the screens replace one another.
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
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.module.rank.Rank2Activity;
import com.bratetix.taobaobei.module.shop.wawa.WaWaShopFragment;

import org.greenrobot.eventbus.EventBus;

public class WaWaShopActivity extends MainBaseActivity {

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

    private WaWaShopFragment mShopFragment;
    private int mIndex;

    /**
     * Posts the SHOP tag before launching; the overload below differs only in adding the
     * "position" extra.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, WaWaShopActivity.class);
        context.startActivity(intent);
    }

    public static void startFrom(Context context, int index) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, WaWaShopActivity.class);
        intent.putExtra("position", index);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wawashop);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Defaults to 0 when the caller used the overload without an index.
        mIndex = intent.getIntExtra("position", 0);
    }

    /**
     * The manager has to exist before showShopFragment uses it, hence this order.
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
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        // foundLL is not wired, so that slot ignores taps.
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.homeLL:
                ZhuaWaWaActivity.startFrom(this);
                finish();
                break;
            // The shop slot of this bar opens Rank2Activity and closes this screen rather than
            // reopening the shop.
            case R.id.shopLL:
                Rank2Activity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                // Without user info, login opens on top and this activity stays for when login is
                // left. With user info, the personal screen replaces this one.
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
     * Creates the fragment once and reuses it on later calls, so repeated calls show the same
     * instance.
     */
    private void showShopFragment() {
        if (mShopFragment == null) {
            mShopFragment = new WaWaShopFragment();
        }
        mFragmentManager.showFragment(mShopFragment);
    }

}
