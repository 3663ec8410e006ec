/*
 * Shows a two-column grid of live streams for one city, loaded page by page from the nearby-list
 * endpoint. The city code and name come from the launching intent, or later from the city
 * chooser's result. A pull down resets to page 0 and replaces the list; a pull up works out the
 * next page from the list size and appends to it. Both network callbacks post a ListDataChange
 * event, and the main-thread subscriber stops the pull animations, hides progress and shows either
 * the items or a single empty-data placeholder row. Tapping a cover opens the room while the
 * stream has no end time, and otherwise the anchor's profile.
 */
package com.bratetix.taobaobei.module.home.city;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.city.CityChooseActivity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.home.LiveItem;
import com.bratetix.taobaobei.pojo.home.LiveListResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CityLiveActivity extends BaseActivity {
    private ImageView iv_back;
    private LinearLayout locationLL;
    private TextView tv_city;
    private String cityCode;
    private MyRecyclerView rv_livelist;
    private PullLayout pullView;
    /**
     * Number of grid columns; also divides the screen width to size each cover.
     */
    private int spanSize = 2;
    private ArrayList<LiveItem> mLives;
    private LiveAdapter mLiveAdapter;
    /**
     * One click listener per anchor user id, reused across binds and emptied whenever the list is
     * replaced.
     */
    private HashMap<String, ItemOperateClick> mUserInfoListeners;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private int currentMode = MODE_REFRESH;
    /**
     * Page size sent as "num"; also the unit for deciding whether another page may exist.
     */
    private int pageNum = 14;
    /**
     * Zero-based page index sent as "page".
     */
    private int pageNo = 0;
    /**
     * Square cover edge in pixels, e.g. 1080 px width / 2 columns = 540.
     */
    private int mCoverSize;
    /**
     * One shared event instance, posted after every request whether it succeeded or failed.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * Switches the adapter between real item rows and the single placeholder row; read by
     * getItemViewType, createItemView and afterBindViewHolder.
     */
    private boolean haveListData = true;
    private String defaultLocation;
    private String cityName;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_citylive);
    }

    /**
     * Reuses the caller's intent when given so its extras (such as "citycode" and "cityname")
     * travel with it; only the target class is replaced.
     */
    public static void startFrom(Context context, Intent it) {
        if (it == null) {
            it = new Intent(context, CityLiveActivity.class);
        } else {
            it.setClass(context, CityLiveActivity.class);
        }

        context.startActivity(it);
    }

    @Override
    protected void onGetIntent(Intent it) {
        super.onGetIntent(it);
        cityCode = it.getStringExtra("citycode");
        cityName = it.getStringExtra("cityname");
        // An absent or empty city code becomes "0", which is then placed straight into the request
        // URL path.
        if (TextUtils.isEmpty(cityCode)) {
            cityCode = "0";
        }
        if (TextUtils.isEmpty(cityName)) {
            cityName = getResources().getString(R.string.Location_failure_default);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes to the ListDataChange events that each finished list request posts; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Shown in place of an item's location when the item has none.
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        initLiveList();
        showProgress();
        getLiveList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        locationLL = (LinearLayout) findViewById(R.id.locationLL);
        tv_city = (TextView) findViewById(R.id.tv_city);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_city.setText(cityName);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        locationLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getLiveList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Next page index from the number of items already held, e.g. 28 items / 14 = page
                // 2. The footer is only enabled when the size is an exact multiple of pageNum, so
                // this division has no remainder.
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.locationLL:
                // The chosen city comes back through onActivityResult, which only acts on request
                // code 3.
                CityChooseActivity.startFromResult(this, null);
                break;
        }
    }

    private void initLiveList() {
        // Integer division, so an odd width drops one pixel; showItemGame and showItemUserInfo
        // derive their sizes from this value.
        mCoverSize = DisplayUtil.getDisplayMetrics(this).widthPixels / spanSize;
        mLives = new ArrayList<LiveItem>();
        mLiveAdapter = new LiveAdapter(this, mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(this, spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }


    /**
     * Requests the page given by pageNo for cityCode; how the result is merged depends on
     * currentMode, which the caller must set first.
     */
    private void getLiveList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));

        String url = NetConfig.HOST + "w1/live/list/nearby/" + cityCode + "?";
        HttpUtils.getInstance().get(url, params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Same footer rule as on success: pulling up is allowed only when the list is
                // non-empty and a whole number of pages, e.g. 28 items allow it, 30 or 0 do not,
                // since a short page means the end was reached.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {//可能有下一页
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    LiveListResponse responseResult = gson.fromJson(json, LiveListResponse.class);
                    // Only api_code "200" changes the list; other codes, and any parse error
                    // swallowed by the catch, leave mLives as it was while the footer and UI are
                    // still updated.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<LiveItem> lives = responseResult.data;
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            // Cached listeners hold the LiveItem they were made for, so they are
                            // dropped with the old items; otherwise a tap would act on an old
                            // item's endtime and anchor.
                            clearItemListener();
                        }
                        // An empty or null page in load-more mode leaves the list unchanged, and
                        // the footer check below then usually disables further pulls.
                        if (lives != null && lives.size() != 0) {
                            mLives.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                }

                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {//可能有下一页
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    /**
     * Delivered on the main thread, so view and adapter updates here are allowed even when the
     * HTTP callback ran elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Removes the placeholder null left by an earlier empty result before the list is checked
        // again.
        mLives.remove(null);
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // A single null entry gives the adapter exactly one row, which is rendered with the
            // empty-data layout.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        // haveListData is set before this call because the adapter picks view type and layout from
        // it.
        mLiveAdapter.notifyDataSetChanged();

    }

    /**
     * Holds the views of one live item row; it also wraps the empty-data layout.
     */
    private class LiveHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_cover;
        public TextView tv_num;
        public TextView tv_location;
        public ImageView iv_status;
        public ImageView iv_img1;
        public ImageView iv_img2;
        public ImageView iv_img3;
        public ImageView iv_img4;

        public LiveHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            iv_cover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_location = (TextView) itemView.findViewById(R.id.tv_location);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);

            iv_img1 = (ImageView) itemView.findViewById(R.id.iv_img1);
            iv_img2 = (ImageView) itemView.findViewById(R.id.iv_img2);
            iv_img3 = (ImageView) itemView.findViewById(R.id.iv_img3);
            iv_img4 = (ImageView) itemView.findViewById(R.id.iv_img4);
        }

    }

    private class LiveAdapter extends BaseAdapter<LiveHolder, LiveItem> {

        public LiveAdapter(Context context, ArrayList<LiveItem> datas) {
            super(context, datas);
        }


        @Override
        public int getItemViewType(int position) {
            // The type depends on the flag, not the position, so every row shares one type;
            // changing the flag changes the type, which makes the RecyclerView inflate views from
            // the other layout instead of reusing old ones.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View v = haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_new, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            return v;
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder vHolder, int position) {
            if (haveListData) {
                LiveItem item = getItem(position);
                // Skips a null entry, such as the placeholder.
                if (item != null) {
                    User user = item.anchor;
                    showItemUserInfo(vHolder, item, user);
                    showItemStatus(position, vHolder, item, user);
                    showItemGame(vHolder, item, user);
                }
            } else {
                // Stretches the placeholder row to the whole list area so the empty-data view
                // fills the screen.
                vHolder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                vHolder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }

        }
    }

    /**
     * Each of the four thumbnails is set INVISIBLE, keeping its space, when its URL is empty;
     * otherwise it becomes a square half the cover edge, e.g. 540 / 2 = 270 px, and loads its
     * image.
     */
    private void showItemGame(LiveHolder vHolder, LiveItem item, User user) {
        if (TextUtils.isEmpty(item.img1)) {
            vHolder.iv_img1.setVisibility(View.INVISIBLE);
        } else {
            vHolder.iv_img1.setVisibility(View.VISIBLE);
            vHolder.iv_img1.getLayoutParams().height = mCoverSize / 2;
            vHolder.iv_img1.getLayoutParams().width = vHolder.iv_img1.getLayoutParams().height;
            ImageUtil.showUrl(this, vHolder.iv_img1, item.img1);
        }

        if (TextUtils.isEmpty(item.img2)) {
            vHolder.iv_img2.setVisibility(View.INVISIBLE);
        } else {
            vHolder.iv_img2.setVisibility(View.VISIBLE);
            vHolder.iv_img2.getLayoutParams().height = mCoverSize / 2;
            vHolder.iv_img2.getLayoutParams().width = vHolder.iv_img2.getLayoutParams().height;
            ImageUtil.showUrl(this, vHolder.iv_img2, item.img2);
        }

        if (TextUtils.isEmpty(item.img3)) {
            vHolder.iv_img3.setVisibility(View.INVISIBLE);
        } else {
            vHolder.iv_img3.setVisibility(View.VISIBLE);
            vHolder.iv_img3.getLayoutParams().height = mCoverSize / 2;
            vHolder.iv_img3.getLayoutParams().width = vHolder.iv_img3.getLayoutParams().height;
            ImageUtil.showUrl(this, vHolder.iv_img3, item.img3);
        }

        if (TextUtils.isEmpty(item.img4)) {
            vHolder.iv_img4.setVisibility(View.INVISIBLE);
        } else {
            vHolder.iv_img4.setVisibility(View.VISIBLE);
            vHolder.iv_img4.getLayoutParams().height = mCoverSize / 2;
            vHolder.iv_img4.getLayoutParams().width = vHolder.iv_img4.getLayoutParams().height;
            ImageUtil.showUrl(this, vHolder.iv_img4, item.img4);
        }
    }

    /**
     * An empty endtime marks a stream that is live: viewer count and location are shown, and the
     * status icon is chosen in the order pay mode, then anchor password, then live. A set endtime
     * shows the rest icon and hides the count and location.
     */
    private void showItemStatus(int position, LiveHolder vHolder, LiveItem item, User user) {
        String endtime = item.endtime;
        if (TextUtils.isEmpty(endtime)) {
            vHolder.tv_num.setText(item.people_num);
            vHolder.tv_num.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(item.location)) {
                vHolder.tv_location.setText(defaultLocation);
            } else {
                vHolder.tv_location.setText(item.location);
            }
            vHolder.tv_location.setVisibility(View.VISIBLE);
            if (item.isPayMode()) {
                vHolder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.shoufei));
            } else if (!TextUtils.isEmpty(item.anchor.pwd)) {
                vHolder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.mima));
            } else {
                vHolder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.living));
            }
        } else {
            vHolder.tv_num.setVisibility(View.INVISIBLE);
            vHolder.tv_location.setVisibility(View.INVISIBLE);
            vHolder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.rest));
        }

        // The listener is attached in both the live and ended cases; ItemOperateClick makes the
        // same live-or-ended choice again at tap time.
        vHolder.iv_cover.setOnClickListener(addItemListener(user.userid, item));
    }

    private void showItemUserInfo(LiveHolder vHolder, LiveItem item, User user) {
        vHolder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        vHolder.avatarView.setVipTime(user.vip_util);
        // Nick size from integer math on the cover edge, e.g. 540 / 5 = 108, times 2 = 216.
        vHolder.infoView.setNickStyle(mCoverSize / 5 * 2, getResources().getColor(R.color.item_new_name_txt));
        vHolder.infoView.setNick(user.nickname);
        vHolder.infoView.setGender(user.gender);
        vHolder.infoView.setLevel(user.rank_id);
        // The cover is forced square at the width of one column.
        vHolder.iv_cover.getLayoutParams().width = mCoverSize;
        vHolder.iv_cover.getLayoutParams().height = mCoverSize;
        ImageUtil.showUrl(this, vHolder.iv_cover, NetConfig.getImageUrl(user.live_banner));
    }

    /**
     * Creates the map on first use and returns the cached listener for the user id. The first item
     * bound for a user stays in that listener until the map is cleared, so two items with the same
     * anchor share it.
     */
    private ItemOperateClick addItemListener(String userId, LiveItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemOperateClick listener = mUserInfoListeners.get(userId);
        if (listener == null) {
            listener = new ItemOperateClick(item);
            mUserInfoListeners.put(userId, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemOperateClick implements View.OnClickListener {

        private LiveItem mItem;

        public ItemOperateClick(LiveItem item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Only taps on the cover view act; any other view id is ignored.
            switch (v.getId()) {
                case R.id.iv_cover:
                    String endtime = mItem.endtime;
                    if (TextUtils.isEmpty(endtime)) {
                        //正在直播，进入直播间；否则查看主播资料
                        Intent it = new Intent();
                        it.putExtra("roomnumber", mItem.anchor.haoma);
                        WatchLiveActivity.startFrom(CityLiveActivity.this, it);
                    } else {
                        UserInfoActivity.startFrom(CityLiveActivity.this, mItem.anchor.userid);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners, which keep references to list items.
        clearItemListener();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results and any other request code.
        if (resultCode == RESULT_OK && requestCode == 3) {
            cityCode = data.getStringExtra("citycode");
            cityName = data.getStringExtra("cityname");
            tv_city.setText(cityName);
            // A new city replaces the whole list, so paging restarts at 0 in refresh mode, with
            // the progress view shown until the request's event arrives.
            pageNo = 0;
            currentMode = MODE_REFRESH;
            showProgress();
            getLiveList();
        }
    }
}
