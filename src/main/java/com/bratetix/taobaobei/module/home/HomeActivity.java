/*
 * Builds the home tab in the base activity's hook methods: onFindView looks up the views,
 * onInitViews sets icons and labels, onSetListener attaches click and page listeners, and
 * afterOnCreate puts the three list fragments into the pager, which needs vp_home from onFindView.
 * The top toggle colours follow the pager through showTop, which runs once when the pager starts
 * and again on every page change. The activity also listens on the EventBus for requests from its
 * lists and from the search screen, and posts scroll-to-top events for the lists. Its protected
 * hooks choose the near list, the shop tab's icon and label, and the screens behind the bottom
 * tabs, so a subclass can change them without touching the layout logic.
 */
package com.bratetix.taobaobei.module.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.found.FoundActivity;
import com.bratetix.taobaobei.module.home.focus.FocusInHomeFragment;
import com.bratetix.taobaobei.module.home.hot.AttentToHotEvent;
import com.bratetix.taobaobei.module.home.hot.HotInHomeFragment;
import com.bratetix.taobaobei.module.home.hot.HotScrollEvent;
import com.bratetix.taobaobei.module.home.near.NearInHomeFragment;
import com.bratetix.taobaobei.module.home.near.NewScrollEvent;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.start.PlusFunctionActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.PersonalActivity;
import com.bratetix.taobaobei.module.shop.ShopActivity;
import com.bratetix.taobaobei.module.user.search.SearchToVipEvent;
import com.bratetix.taobaobei.util.ResBitmapCache;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home tab of the MainActivity shell: the live lists 关注 (followed anchors), 热门 (hot, shown
 * first) and 附近 (near) in a pager under a top toggle, and the bottom bar. The pager gives its
 * lists their visibility, so each list loads when it is first shown. Other bottom tabs start
 * their screen and finish this one.
 */
public class HomeActivity extends MainBaseActivity {

    /**
     * These indexes equal the positions at which afterOnCreate adds the fragments, so reordering
     * that list means changing these too.
     */
    protected static final int PAGE_FOCUS = 0;
    protected static final int PAGE_HOT = 1;
    protected static final int PAGE_NEAR = 2;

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

    private TextView tv_top_focus;
    private TextView tv_top_hot;
    private TextView tv_top_near;
    private ViewPager vp_home;

    /**
     * Holds the three list fragments; created once in afterOnCreate.
     */
    private FragmentAdapter mAdapter;
    /**
     * Text colours of the unselected and selected top toggle labels, read in afterOnCreate; both
     * stay 0 until then.
     */
    private int colorNo;
    private int colorOn;

    /**
     * Created on the first tap of the home tab and reused for every later tap.
     */
    private HotScrollEvent hotScrollEvent;
    private NewScrollEvent newScrollEvent;

    /**
     * Posts MainTag(0) first, so the shell marks the home tab before this screen exists.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.HOME));
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy; EventBus throws when the
        // same object registers twice, so these two calls must stay paired.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Read before the showTop call below, which depends on them.
        colorNo = getResources().getColor(R.color.found_top_txt_no);
        colorOn = getResources().getColor(R.color.found_top_txt_on);
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new FocusInHomeFragment());
        fragments.add(new HotInHomeFragment());
        // Hook: Home1Activity puts its own near list in the third slot.
        fragments.add(createNearFragment());
        mAdapter = new FragmentAdapter(this, getSupportFragmentManager(), fragments);
        // With three pages and a limit of 2, every page stays attached whichever one is shown, so
        // swiping between lists never destroys and rebuilds a list.
        vp_home.setOffscreenPageLimit(2);
        vp_home.setAdapter(mAdapter);
        // Starts on the hot list; the toggle is coloured directly here so it matches the start
        // page before any page change is reported.
        vp_home.setCurrentItem(PAGE_HOT);
        showTop(PAGE_HOT);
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
        tv_top_focus = (TextView) findViewById(R.id.tv_top_focus);
        tv_top_hot = (TextView) findViewById(R.id.tv_top_hot);
        tv_top_near = (TextView) findViewById(R.id.tv_top_near);
        vp_home = (ViewPager) findViewById(R.id.vp_home);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Bitmaps come from ResBitmapCache by resource id; only the home icon uses its selected
        // form, because this screen is the home tab.
        iv_plus.setImageBitmap(ResBitmapCache.get(R.drawable.main_start));
        iv_home.setImageBitmap(ResBitmapCache.get(R.drawable.live));
        iv_found.setImageBitmap(ResBitmapCache.get(R.drawable.find_un));
        // The shop slot's icon and label come from hooks, so a subclass can turn it into a
        // different tab.
        iv_shop.setImageBitmap(ResBitmapCache.get(getShopIcon()));
        iv_personal.setImageBitmap(ResBitmapCache.get(R.drawable.mine_un));
        tv_home.setTextColor(getResources().getColor(R.color.main_bottom_txt_on));
        tv_shop.setText(getShopName());
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
        tv_top_focus.setOnClickListener(this);
        tv_top_hot.setOnClickListener(this);
        tv_top_near.setOnClickListener(this);
        // Keeps the toggle in step with swipes, not only with taps on the toggle labels.
        vp_home.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTop(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; ids not listed here fall through the switch
        // untouched.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_top_focus:
                vp_home.setCurrentItem(PAGE_FOCUS);
                break;
            case R.id.tv_top_hot:
                vp_home.setCurrentItem(PAGE_HOT);
                break;
            case R.id.tv_top_near:
                vp_home.setCurrentItem(PAGE_NEAR);
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                // The current tab: its lists go back to their first row.
                scrollListToTop();
                break;
            case R.id.foundLL:
                toFound();
                // Switching tabs starts the target screen and then closes this one, so home
                // screens do not pile up on the back stack.
                finish();
                break;
            case R.id.shopLL:
                toShop();
                finish();
                break;
            case R.id.personalLL:
                // Without a user the login screen opens on top and this screen stays.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                } else {
                    toPersonal();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Exactly one label gets colorOn: for position 2, near is on and focus and hot are off; a
     * position outside 0 to 2 leaves all three off.
     */
    private void showTop(int position) {
        tv_top_focus.setTextColor(position == PAGE_FOCUS ? colorOn : colorNo);
        tv_top_hot.setTextColor(position == PAGE_HOT ? colorOn : colorNo);
        tv_top_near.setTextColor(position == PAGE_NEAR ? colorOn : colorNo);
    }

    /**
     * The event objects are created once and reused for every scroll request.
     */
    private void scrollListToTop() {
        if (hotScrollEvent == null) {
            hotScrollEvent = new HotScrollEvent();
        }
        // Both scroll events are posted whichever page is showing.
        EventBus.getDefault().post(hotScrollEvent);
        if (newScrollEvent == null) {
            newScrollEvent = new NewScrollEvent();
        }
        EventBus.getDefault().post(newScrollEvent);
    }

    /**
     * The empty followed list offers to look at the hot rooms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void attentionToHot(AttentToHotEvent event) {
        // When the page actually changes, setCurrentItem fires onPageSelected, which recolours the
        // toggle.
        vp_home.setCurrentItem(PAGE_HOT);
    }

    /**
     * The search screen's VIP prompt opens the VIP page of the shop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchToVip(SearchToVipEvent event) {
        // Events with any other tag are ignored here.
        if (event.tag == SearchToVipEvent.SEARCH_TO_HOME) {
            toVipShop();
            // As with a bottom tab switch, the home screen closes after the shop opens.
            finish();
        }
    }

    /**
     * Defaults for the MainActivity shell; Home1Activity overrides each of these hooks for the
     * Main1 shell.
     */
    protected BaseFragment createNearFragment() {
        return new NearInHomeFragment();
    }

    protected int getShopIcon() {
        return R.drawable.shop_un;
    }

    protected String getShopName() {
        return "商城";
    }

    protected void toFound() {
        FoundActivity.startFrom(this);
    }

    protected void toShop() {
        ShopActivity.startFrom(this);
    }

    protected void toVipShop() {
        ShopActivity.startFrom(this, 2);
    }

    /**
     * Reached only when a user is signed in, since onClick opens the login screen otherwise.
     */
    protected void toPersonal() {
        PersonalActivity.startFrom(this);
    }
}
