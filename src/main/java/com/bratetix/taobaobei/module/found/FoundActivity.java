/*
 * Runs a discovery screen whose frame R.id.framelayout shows one DynamicFragment, plus a bottom
 * bar that moves to other screens. afterOnCreate creates the fragment manager before showing the
 * feed, because showing dereferences it. Bottom-bar taps start another screen and finish this one.
 * The found tab instead posts a scroll event, and the personal tab first requires a logged-in
 * user.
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
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.module.dynamic.list.DynamicFragment;
import com.bratetix.taobaobei.module.dynamic.list.ScrollDynamicTop;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.start.PlusFunctionActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.module.rank.Rank2Activity;
import com.bratetix.taobaobei.util.ResBitmapCache;

import org.greenrobot.eventbus.EventBus;

public class FoundActivity extends MainBaseActivity {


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
     * Bound to R.id.framelayout on the first initFragmentManager call. It stays non-null
     * afterward, so repeat calls keep the same instance.
     */
    private FragmentManager mFragmentManager;

    /**
     * Made on first show and reused after that.
     */
    private DynamicFragment mDynamicFragment;
    /**
     * Lazily made on the first found-tab tap; the same object is posted on every later tap.
     */
    private ScrollDynamicTop scrollDynamicTop;

    /**
     * Posts MainTag(FOUND) on the default EventBus before starting, so subscribers see the tab
     * change. This screen reads no extras.
     */
    public static void startFrom(Context context) {
        MainTag mainTag = new MainTag(MainTag.FOUND);
        EventBus.getDefault().post(mainTag);
        Intent intent = new Intent(context, FoundActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_found);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Order matters: showDynamicFragment calls mFragmentManager directly, and it is null until
        // initFragmentManager runs.
        initFragmentManager();
        showDynamicFragment();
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
        // Only the four bottom items and the plus button get listeners here; no top-tab views are
        // looked up or wired on this screen.
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_plus:
                // Opens the plus screen with null as its second argument and, unlike the
                // bottom-bar items, keeps this screen open.
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                // The next screen is started before finish(), so this screen leaves the back stack
                // once the new one is launched.
                ZhuaWaWaActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                if (scrollDynamicTop == null) {
                    scrollDynamicTop = new ScrollDynamicTop();
                }
                EventBus.getDefault().post(scrollDynamicTop);//发通知给dynamicfragment滚到第一个
                break;
            case R.id.personalLL:
                // With no user info, the login screen opens and return skips finish(), so this
                // screen stays beneath login. A logged-in user goes to Personal2Activity and this
                // screen closes.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                    return;
                }
                Personal2Activity.startFrom(this);
                finish();
                break;
            case R.id.shopLL:
                Rank2Activity.startFrom(this);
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
     * Builds the feed fragment on the first call only. Later calls hand the same instance back to
     * the fragment manager.
     */
    private void showDynamicFragment() {
        if (mDynamicFragment == null) {
            mDynamicFragment = new DynamicFragment();
        }
        mFragmentManager.showFragment(mDynamicFragment);
    }
}
