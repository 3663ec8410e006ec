/*
 * Acts as the home screen with a four-entry bottom bar, showing one reused ZhuaWaWaFragment in the
 * framelayout container through the app's FragmentManager. The home entry posts scroll events so
 * lists scroll to the top. The other entries open their own screens and finish this one, except
 * when login is needed first. For a logged-in user, creation may open the recommend page, loads
 * the user's own info, checks today's sign-in and shows a one-time balance tip after registration,
 * and a LoginSuccessData event repeats the last two checks. It is subscribed to EventBus from
 * onCreate to onDestroy for these and two navigation events.
 */
package com.bratetix.taobaobei.module.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.home.hot.AttentToHotEvent;
import com.bratetix.taobaobei.module.home.hot.HotScrollEvent;
import com.bratetix.taobaobei.module.home.near.NewScrollEvent;
import com.bratetix.taobaobei.module.home.zhuawawa.ZhuaWaWaFragment;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.login.LoginSuccessData;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.module.personal.edit.EditRecommendActivity;
import com.bratetix.taobaobei.module.personal.sign.SignActivity;
import com.bratetix.taobaobei.module.rank.Rank2Activity;
import com.bratetix.taobaobei.module.shop.ShopActivity;
import com.bratetix.taobaobei.module.shop.WaWaShopActivity;
import com.bratetix.taobaobei.module.user.search.SearchToVipEvent;
import com.bratetix.taobaobei.pojo.sign.SignResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZhuaWaWaActivity extends MainBaseActivity {
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    private FragmentManager mFragmentManager;
    ZhuaWaWaFragment mHotFragment;

    /**
     * Announces MainTag.HOME to current EventBus subscribers, then launches this activity.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.HOME));
        Intent it = new Intent(context, ZhuaWaWaActivity.class);
        context.startActivity(it);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zhuawawa);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, matching the unregister in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initFragmentManager();
        showHotFragment();
        // Both blocks check for a user because the recommend page and the network checks need one;
        // checkSign reads the token directly.
        if (App.getApp().getUserInfo() != null) {
            if (App.getApp().getUserInfo().shouldShowRecommendPage()) {
                EditRecommendActivity.startFrom(this, null);
            }
        }
        if (App.getApp().getUserInfo() != null) {
            getSelfUserInfo();
            checkSign();
            checkFirstUser();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);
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
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the switch below covers only the bottom-bar
        // entries.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.homeLL:
                // The home entry stays on this screen and only scrolls content to the top.
                scrollListToTop();
                break;
            case R.id.foundLL:
                WaWaShopActivity.startFrom(this);
                finish();
                break;
            case R.id.shopLL:
                Rank2Activity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                if (App.getApp().getUserInfo() == null) {
                    // Login opens on top without finishing this screen, so going back returns
                    // here; onLoginSuccess then runs the sign and first-user checks.
                    LoginActivity.startFrom(this, null);
                } else {
                    Personal2Activity.startFrom(this);
                    finish();
                }
                break;
        }
    }

    /**
     * Created once, bound to the R.id.framelayout container.
     */
    private void initFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentManager(this, R.id.framelayout);
        }
    }

    private void showHotFragment() {
        // A single fragment instance is reused, so repeated calls, such as from AttentToHotEvent,
        // just show it again.
        if (mHotFragment == null) {
            mHotFragment = new ZhuaWaWaFragment();
        }
        mFragmentManager.showFragment(mHotFragment);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void attentionToHot(AttentToHotEvent event) {
        showHotFragment();
    }

    private HotScrollEvent hotScrollEvent;

    /**
     * Posts both scroll events, each a lazily created instance reused across taps, so a list
     * subscribed to either one can scroll to the top.
     */
    private void scrollListToTop() {
        if (hotScrollEvent == null) {
            hotScrollEvent = new HotScrollEvent();
        }
        EventBus.getDefault().post(hotScrollEvent);
        if (newScrollEvent == null) {
            newScrollEvent = new NewScrollEvent();
        }
        EventBus.getDefault().post(newScrollEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchToVip(SearchToVipEvent event) {
        // Only SEARCH_TO_HOME is acted on: it opens ShopActivity with the value 2 and finishes
        // this screen.
        if (event.tag == SearchToVipEvent.SEARCH_TO_HOME) {
            ShopActivity.startFrom(this, 2);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessData event) {
        checkSign();
        checkFirstUser();
    }

    /**
     * Needs a logged-in user because it reads the token, so callers guard it. It opens
     * SignActivity with the parsed response only when the server reports no sign-in today, and
     * request failures and parse errors are ignored.
     */
    private void checkSign() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("type", "info");
        param.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/sign?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {

            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    SignResponse responseResult = gson.fromJson(string, SignResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        if (!responseResult.isSignToday()) {
                            SignActivity.startFrom(ZhuaWaWaActivity.this, responseResult);
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    private NewScrollEvent newScrollEvent;

    private void checkFirstUser() {
        // Clears the stored flag right after showing the tip, so later starts and logins do not
        // show it again.
        if (App.getApp().getRegistTag()) {
            BalanceTipActivity.startFrom(this);
            App.getApp().saveRegistTag(false);
        }
    }
}
