/*
 * Runs the game screen, which shows a single GameFragment in R.id.framelayout and a bottom bar
 * leading to the other main screens. startFrom posts a MainTag(GAME) event before launching.
 * afterOnCreate creates the fragment manager first because showShopFragment uses it directly, and
 * the fragment is built once and reused. Bottom-bar taps start the chosen screen and finish this
 * one, while the plus button opens its screen without closing this one.
 */
package com.bratetix.taobaobei.module.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.module.found.Found1Activity;
import com.bratetix.taobaobei.module.home.Home1Activity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.start.PlusFunctionActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal1Activity;
import com.bratetix.taobaobei.util.ResBitmapCache;

import org.greenrobot.eventbus.EventBus;

/**
 * 游戏中心
 */

public class GameActivity extends MainBaseActivity {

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
     * Created once in initFragmentManager for R.id.framelayout. showShopFragment dereferences it,
     * so it must be set before that call.
     */
    private FragmentManager mFragmentManager;

    /**
     * Holds the GameFragment; it is built on first show and reused after that.
     */
    private GameFragment mShopFragment;

    /**
     * Posts MainTag(GAME) on the default EventBus, then starts the screen with no extras.
     */
    public static void startFrom(Context context) {
        MainTag mainTag = new MainTag(MainTag.GAME);
        EventBus.getDefault().post(mainTag);
        Intent intent = new Intent(context, GameActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_game);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initFragmentManager must come first, since showShopFragment calls
        // mFragmentManager.showFragment directly.
        initFragmentManager();
        showShopFragment();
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
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs before the switch. Ids without a case here, including any view that
        // was not given this listener, fall through with no action.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            // Each bottom-bar case starts its screen and then calls finish(), so this screen does
            // not stay behind it.
            case R.id.homeLL:
                Home1Activity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                // Opens the discovery screen on its dynamic tab, because this startFrom overload
                // sets no position or isshop extras.
                Found1Activity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                Personal1Activity.startFrom(this);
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
     * Builds the GameFragment on the first call and hands the same instance to the fragment
     * manager each time.
     */
    private void showShopFragment() {
        if (mShopFragment == null) {
            mShopFragment = new GameFragment();
        }
        mFragmentManager.showFragment(mShopFragment);
    }
}
