/*
 * Hosts two swipeable pages, a fan list at index 0 and a follow list at index 1, with tab labels
 * whose colours and a sliding underline follow the current page. The starting page comes from the
 * "position" extra and defaults to the first page. Typing in the search box lays a
 * UserListFragment over the pages in the framelayout container. That overlay is refreshed with the
 * full text on each edit or on the keyboard's search action, and clearing the text hides it.
 */
package com.bratetix.taobaobei.module.user.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;

import java.util.ArrayList;

import lib.util.DisplayUtil;
import lib.viewpager.banner.ConvenientBanner;

public class FriendListActivity extends BaseActivity {

    private int mIndex = 0;
    private int tColorOn, tColorNo;
    private ImageView iv_back;
    private View underline;
    private ConvenientBanner cb_banner;
    private TextView tv_fan, tv_fav;
    private EditText et_search;
    private FragmentManager mFragmentManager;
    /**
     * Created on the first search and then reused, so later keystrokes only change its search key.
     */
    private UserListFragment mUserListFragment;

    /**
     * Keeps the caller's extras by retargeting the given intent to this activity; a null intent
     * starts it with no extras, which opens the first page.
     */
    public static void startFrom(Context context, Intent in) {
        if (in == null) {
            in = new Intent(context, FriendListActivity.class);
        } else {
            in.setClass(context, FriendListActivity.class);
        }
        context.startActivity(in);
    }

    /**
     * The position extra selects the opening page: 0 for fans, 1 for follows.
     */
    public static void startFrom(Context context, int position) {
        Intent in = new Intent(context, FriendListActivity.class);
        in.putExtra("position", position);
        context.startActivity(in);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friendlist);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        tColorOn = getResources().getColor(R.color.friend_top_txt_on);
        tColorNo = getResources().getColor(R.color.friend_top_txt_no);
        mFragmentManager = new FragmentManager(this,R.id.framelayout);
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        // The order of this list sets each page's index, which onClick, onPageSelected and the
        // position extra all rely on.
        FanListFragment fan = new FanListFragment();
        FavListFragment fav = new FavListFragment();
        fragments.add(fan);
        fragments.add(fav);
        Adapter adapter = new Adapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(adapter);
        // With only two pages, this keeps both fragments loaded while the user switches between
        // them.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        cb_banner.setCurrentItem(mIndex);
        // Label colours are set directly for the opening page; any position other than 0 or 1
        // leaves both labels as laid out.
        if (mIndex == 0) {
            onFanSelected();
        } else if (mIndex == 1) {
            onFavSelected();
        }

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        underline = findViewById(R.id.underline);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        tv_fav = (TextView) findViewById(R.id.tv_fav);
        tv_fan = (TextView) findViewById(R.id.tv_fan);
        et_search = (EditText) findViewById(R.id.et_search);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_fan.setOnClickListener(this);
        tv_fav.setOnClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    showSearchResult();
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field rather than s. An empty field hides the overlay, and any other
                // text re-runs the search with the whole current text.
                if (TextUtils.isEmpty(et_search.getText().toString())) {
                    hideSearchResult();
                } else {
                    showSearchResult();
                }
            }
        });


        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The fractional page position moves the underline in proportion. For example,
                // halfway from page 0 to page 1 gives 0.5, which is half the distance between the
                // two labels.
                float now = position + positionOffset;
                underline.setTranslationX(DisplayUtil.getViewDistX(tv_fav, tv_fan) * now);
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        onFanSelected();
                        break;
                    case 1:
                        onFavSelected();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first; the tab labels then only change the page, and onPageSelected
        // recolours them.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_fan:
                cb_banner.setCurrentItem(0);
                break;
            case R.id.tv_fav:
                cb_banner.setCurrentItem(1);
                break;
        }
    }

    /**
     * The key is set before the fragment is shown, so it displays results for the current text.
     */
    private void showSearchResult() {
        if (mUserListFragment == null) {
            mUserListFragment = new UserListFragment();
        }
        mUserListFragment.setSearchKey(et_search.getText().toString());
        mFragmentManager.showFragment(mUserListFragment);
    }

    private void hideSearchResult() {
        mFragmentManager.hideFragment(mUserListFragment);
    }

    private void onFanSelected() {
        tv_fan.setTextColor(tColorOn);
        tv_fav.setTextColor(tColorNo);
    }

    private void onFavSelected() {
        tv_fan.setTextColor(tColorNo);
        tv_fav.setTextColor(tColorOn);
    }

    /**
     * Binds the fragment list to the banner pages in list order.
     */
    private class Adapter extends BaseBannerFragmentAdapter<BaseFragment> {
        public Adapter(Context mContext, android.support.v4.app.FragmentManager fm, ArrayList<BaseFragment> mDatas) {
            super(mContext, fm, mDatas);
        }
    }
}
