/*
 * Shows a two-column grid of nearby live rooms for one city and keeps it in step with location,
 * paging and pull gestures. On first visibility it builds the list and then asks for location
 * permission. The first location fix, or a refusal to be asked again, picks the city, and a city
 * returned from the city picker replaces it. Each fetch sends page and num to the nearby endpoint,
 * merges the reply into mLives and posts a ListDataChange on EventBus. Its main-thread handler
 * ends the pull animations, swaps in an empty-data row when needed and refreshes the adapter. The
 * adapter and holder code read the shared mLives, haveListData and mCoverSize fields.
 */
package com.bratetix.taobaobei.module.home.near;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.city.CityChooseActivity;
import com.bratetix.taobaobei.module.main.LocationManager;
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

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class NearInHome2Fragment extends BaseFragment {
    /**
     * Decides what a successful reply does to mLives: refresh replaces the list and load-more
     * appends to it.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    private TextView tv_city;
    private LinearLayout cityLL;
    private String cityCode;
    private String cityName;
    private MyRecyclerView rv_livelist;

    /**
     * Grid column count. It also divides the screen width to give mCoverSize.
     */
    private int spanSize = 2;
    private ArrayList<LiveItem> mLives;
    private LiveAdapter mLiveAdapter;
    /**
     * One click listener per anchor userid. addItemListener creates it lazily, and it is emptied
     * on refresh and in onDestroy.
     */
    private HashMap<String, ItemOperateClick> mUserInfoListeners;
    /**
     * Side of the square cover in pixels, set once in initLiveList. For example, a 1080 px wide
     * screen gives 1080 / 2 = 540.
     */
    private int mCoverSize;
    private int currentMode = MODE_REFRESH;
    private PullLayout pullView;
    /**
     * Page size sent as num. It is also the divisor used to find the next page and to decide
     * whether load-more stays on.
     */
    private int pageNum = 14;
    /**
     * Zero-based page index sent as page.
     */
    private int pageNo = 0;
    private String defaultLocation;
    /**
     * One instance is reused for every post, because subscribers react only to its type.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * The adapter reads this to choose between live rows and the single empty-data row.
     */
    private boolean haveListData = true;
    /**
     * Set by the first location event so that later fixes don't run setCity again and reload the
     * list.
     */
    private boolean locationDone = false;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_nearinhome);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering here lets the @Subscribe methods below receive location, list-change and
        // scroll-to-top events until onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Shown as the location of a live item that has none.
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initLiveList must run first, because getLiveList, reached later through location, writes
        // into mLives and the adapter that initLiveList creates.
        initLiveList();
        initData();
    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
    }

    private void initData() {
        // Starts location at once when permission is already held. Otherwise the dispatcher asks,
        // and the answer comes back through onRequestPermissionsResult.
        NearInHome2FragmentPermissionsDispatcher.onLocationPermissionWithPermissionCheck(this);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_livelist = findViewById(R.id.rv_livelist);
        pullView = findViewById(R.id.pullView);
        tv_city = findViewById(R.id.tv_city);
        cityLL = (LinearLayout) findViewById(R.id.cityLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        cityLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // Pulling down restarts from page 0 in refresh mode so that the reply replaces the
                // list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getLiveList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page is derived from what is already loaded: 28 items / 14 = page 2,
                // which is the third page. getLiveList turns the footer off after a partial page.
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cityLL:
                CityChooseActivity.startFromResult(this, null);
                break;
        }
    }

    private void initLiveList() {
        mCoverSize = DisplayUtil.getDisplayMetrics(getActivity()).widthPixels / spanSize;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(getActivity(), spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    /**
     * Fetches page pageNo of pageNum items for cityCode, which setCity or onActivityResult must
     * already have set. Both callbacks end by posting listDataChange, so onListDataChange runs
     * after success and after failure.
     */
    private void getLiveList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/live/list/nearby/" + cityCode + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) { //多数情况下服务器返回的是一页的数据.故如果是要加载更多,必须在分页结束重置状态,以免在请求失败的情况下还看到加载更多
                    // For example, 28 items keeps load-more on, while 20 or 0 turns it off.
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    // A parse error or a null api code is caught below, and mLives is then left as
                    // it was.
                    LiveListResponse responseResult = gson.fromJson(result, LiveListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<LiveItem> lives = responseResult.data;
                        // Refresh mode clears the old rows and their cached listeners before
                        // appending. Load-more keeps both.
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            clearItemListener();
                        }
                        if (lives != null && lives.size() != 0) {
                            mLives.addAll(lives);
                        }
                    }
                } catch (Exception e) {

                }

                if (mLives.size() % pageNum == 0 && mLives.size() != 0) { //多数情况下服务器返回的是一页的数据.故如果是要加载更多,必须在分页结束重置状态,以免在请求失败的情况下还看到加载更多
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (mLives != null) {
            // remove(Object) drops only the first null, which is enough because this method adds
            // at most one.
            mLives.remove(null);
        }
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // A null entry stands in for the empty-data row so the adapter has one item to draw.
            // It stays in mLives until the next list change removes it.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollTop(NewScrollEvent event) {
        // Jumps to the first row with no offset whenever a NewScrollEvent is posted.
        rv_livelist.scrollToPositionWithOffset(0, 0);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners along with the LiveItem references they hold.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Each of the four images is hidden with INVISIBLE, which keeps its slot, when its URL is
     * empty. Otherwise it is shown as a square half the cover side, for example 540 / 2 = 270 px.
     */
    private void showItemGame(LiveHolder holder, LiveItem item, User user) {
        if (TextUtils.isEmpty(item.img1)) {
            holder.iv_img1.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img1.setVisibility(View.VISIBLE);
            holder.iv_img1.getLayoutParams().height = mCoverSize / 2;
            holder.iv_img1.getLayoutParams().width = holder.iv_img1.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img1, item.img1);
        }
        if (TextUtils.isEmpty(item.img2)) {
            holder.iv_img2.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img2.setVisibility(View.VISIBLE);
            holder.iv_img2.getLayoutParams().height = mCoverSize / 2;
            holder.iv_img2.getLayoutParams().width = holder.iv_img2.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img2, item.img2);
        }
        if (TextUtils.isEmpty(item.img3)) {
            holder.iv_img3.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img3.setVisibility(View.VISIBLE);
            holder.iv_img3.getLayoutParams().height = mCoverSize / 2;
            holder.iv_img3.getLayoutParams().width = holder.iv_img3.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img3, item.img3);
        }
        if (TextUtils.isEmpty(item.img4)) {
            holder.iv_img4.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img4.setVisibility(View.VISIBLE);
            holder.iv_img4.getLayoutParams().height = mCoverSize / 2;
            holder.iv_img4.getLayoutParams().width = holder.iv_img4.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img4, item.img4);
        }
    }

    /**
     * While the room is live, the status icon checks pay mode first, then a non-empty anchor
     * password, and otherwise shows the live icon. An ended item hides the count and location and
     * shows the rest icon. The cover's click listener comes from the per-user cache.
     */
    private void showItemStatus(int position, LiveHolder holder, LiveItem item, User user) {
        String endtime = item.endtime;
        if (TextUtils.isEmpty(endtime)) {//直播中
            holder.tv_num.setText(item.people_num);
            holder.tv_num.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(item.location)) {
                holder.tv_location.setText(defaultLocation);
            } else {
                holder.tv_location.setText(item.location);
            }
            holder.tv_location.setVisibility(View.VISIBLE);

            if (item.isPayMode()) {
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.shoufei));
            } else if (!TextUtils.isEmpty(item.anchor.pwd)) {
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.mima));
            } else {
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.living));
            }
        } else {
            holder.tv_num.setVisibility(View.INVISIBLE);
            holder.tv_location.setVisibility(View.INVISIBLE);
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.rest));
        }
        holder.iv_cover.setOnClickListener(addItemListener(user.userid, item));
    }

    /**
     * Sizes the cover to a square of side mCoverSize and loads the anchor's banner. The first
     * nick-style argument is mCoverSize / 5 * 2 with integer division, for example 540 / 5 * 2 =
     * 216.
     */
    private void showItemUserInfo(LiveHolder holder, LiveItem item, User user) {
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(mCoverSize / 5 * 2, getResources().getColor(R.color.item_new_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        holder.iv_cover.getLayoutParams().width = mCoverSize;
        holder.iv_cover.getLayoutParams().height = mCoverSize;
        ImageUtil.showUrl(getContext(), holder.iv_cover, NetConfig.getImageUrl(user.live_banner));
    }

    /**
     * Returns the cached listener for userid and creates it on first use. A later bind for the
     * same userid reuses that listener, so it keeps the LiveItem it was first given until the
     * cache is cleared.
     */
    private ItemOperateClick addItemListener(String userid, LiveItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemOperateClick listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemOperateClick(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    //////////////////////////////////////////////////// location permission
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        // Started here and stopped by the first AMapLocation event in onLocationChanged.
        LocationManager.get().startLocation();
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(PermissionRequest request) {
        // Continues straight to the system request without showing any rationale.
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {

    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        // Falls back to the failure city name and code "0", then loads the list anyway.
        setCity(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which routes it to one of the annotated location
        // methods.
        NearInHome2FragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation aMapLocation) {
        // Location is stopped on every event, but only the first event sets the city.
        LocationManager.get().stopLocation();
        if (locationDone) {
            return;
        }
        locationDone = true;
        setCity(aMapLocation);
    }

    private void setCity(AMapLocation aMapLocation) {
        // A null location or any non-zero error code uses the failure name and code "0".
        if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
            cityName = getResources().getString(R.string.Location_failure_default);
            cityCode = "0";
        } else {
            cityCode = aMapLocation.getCityCode();
            cityName = aMapLocation.getCity();
        }
        tv_city.setText(cityName);
        // onListDataChange dismisses this progress once the fetch ends.
        showProgress();
        getLiveList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 with RESULT_OK is handled. Other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    cityCode = data.getStringExtra("citycode");
                    cityName = data.getStringExtra("cityname");
                    tv_city.setText(cityName);
                    // Resets to page 0 in refresh mode so that the new city's rows replace the old
                    // ones.
                    pageNo = 0;
                    currentMode = MODE_REFRESH;
                    showProgress();
                    getLiveList();
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////inner class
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

        /**
         * Looks up the same ids for both layouts. For the empty-data row only itemView is used
         * afterwards.
         */
        public LiveHolder(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.avatarView);
            infoView = itemView.findViewById(R.id.infoView);
            iv_cover = itemView.findViewById(R.id.iv_cover);
            tv_num = itemView.findViewById(R.id.tv_num);
            tv_location = itemView.findViewById(R.id.tv_location);
            iv_status = itemView.findViewById(R.id.iv_status);

            iv_img1 = itemView.findViewById(R.id.iv_img1);
            iv_img2 = itemView.findViewById(R.id.iv_img2);
            iv_img3 = itemView.findViewById(R.id.iv_img3);
            iv_img4 = itemView.findViewById(R.id.iv_img4);

        }
    }

    /**
     * Feeds mLives into the grid. Both the view type and the layout follow the shared haveListData
     * flag, not the item.
     */
    private class LiveAdapter extends BaseAdapter<LiveHolder, LiveItem> {

        public LiveAdapter(Context mContext, ArrayList<LiveItem> mDatas) {
            super(mContext, mDatas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, so empty-data and live rows never mix in one
            // pass.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Picks the layout from haveListData rather than viewType. The two agree because
            // getItemViewType reads the same flag.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_new, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder holder, int position) {
            if (haveListData) {
                LiveItem item = getItem(position);
                // Null entries are skipped so that a bound placeholder draws nothing.
                if (item != null) {
                    User user = item.anchor;
                    showItemUserInfo(holder, item, user);
                    showItemStatus(position, holder, item, user);
                    showItemGame(holder, item, user);
                }
            } else {
                // Stretches the single empty-data row to fill the whole list area.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }
        }
    }

    /**
     * Click target for a cover. It keeps the LiveItem it was built with.
     */
    private class ItemOperateClick implements View.OnClickListener {

        private LiveItem mItem;

        public ItemOperateClick(LiveItem item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_cover:
                    String endtime = mItem.endtime;//未开播会显示已结束
                    // With no end time, the room opens by the anchor's haoma. Otherwise the
                    // anchor's profile opens.
                    if (TextUtils.isEmpty(endtime)) {
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", mItem.anchor.haoma);
                        WatchLiveActivity.startFrom(getContext(), intent);
                    } else {
                        UserInfoActivity.startFrom(getContext(), mItem.anchor.userid);
                    }
                    break;
            }
        }
    }
}
