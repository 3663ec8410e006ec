/*
 * Shows a two-column grid of live streams fetched page by page from the server, with pull-down
 * refresh and pull-up load-more, and labels a city button from a single location fix. getLiveList
 * sends the request, and both its success and failure callbacks post a ListDataChange through
 * EventBus. onListDataChange then runs on the main thread: it stops the pull animations, puts a
 * single null placeholder in the list when it is empty, and redraws. The adapter reads
 * haveListData to choose between the stream layout and an empty-state layout for every row.
 * Location permission goes through NearInHomeFragmentPermissionsDispatcher before LocationManager
 * starts, and AMapLocation results come back as EventBus events.
 */
package com.bratetix.taobaobei.module.home.near;

import android.Manifest;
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
import com.bratetix.taobaobei.module.home.city.CityLiveActivity;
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

/**
 * Marks the class whose permission-annotated methods are reached through
 * NearInHomeFragmentPermissionsDispatcher.
 */
@RuntimePermissions
public class NearInHomeFragment extends BaseFragment {

	/**
	 * currentMode holds one of these two modes, and a successful response reads it to decide
	 * between replacing the list and appending to it.
	 */
	private static final int MODE_REFRESH = 0;
	private static final int MODE_LOADMORE = 1;

	private MyRecyclerView rv_livelist;
	/**
	 * Used both as the grid column count and as the divisor of screen width for mCoverSize.
	 */
	private int spanSize = 2;// 每行2个，内容个数
	private LiveAdapter mLiveAdapter;
	private ArrayList<LiveItem> mLives;
	private int currentMode = MODE_REFRESH;
	/**
	 * Cover click listeners keyed by anchor user id, so a recycled row reuses one listener per
	 * user; the map is emptied on refresh and in onDestroy.
	 */
	private HashMap<String, ItemOperateClick> mUserInfoListeners;
	/**
	 * Screen width divided by spanSize, e.g. 1080 px / 2 = 540 px; game icons are half of it and
	 * the nickname size is two fifths of it.
	 */
	private int mCoverSize;// 每项封面宽

	// pull刷新控件
	private PullLayout pullView; // 刷新控件

	/**
	 * Page size sent as "num"; it is also the unit for the load-more check, which needs the list
	 * size to be a whole multiple of it.
	 */
	private int pageNum = 14;// 每页数目
	/**
	 * Zero-based page index sent as "page", derived from the count already loaded.
	 */
	private int pageNo = 0;// 页码

	/**
	 * A single event instance, reused for every post.
	 */
	private ListDataChange listDataChange = new ListDataChange();

	private TextView tv_city;
	private LinearLayout cityLL;
	private String defaultLocation;

	/**
	 * True while mLives holds real items; false when it holds only the null placeholder, which
	 * switches every row to the empty layout.
	 */
	private boolean haveListData = true;

	// 城市编码
	private String cityCode;
	// 市
	private String cityName;

	// 是否已完成定位
	private boolean locationDone = false;

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_nearinhome);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration lasts for the fragment's lifetime and is undone in onDestroy.
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		// Fallback text for live items with no location.
		defaultLocation = getResources().getString(R.string.Location_failure_default);
		// The pull layout reacts to this list's scroll position to trigger its head and foot
		// callbacks.
		pullView.setPullableView(rv_livelist);
		pullView.setDelayDist(150);

	}

	@Override
	public void afterOnCreateAndFirstVisible() {
		super.afterOnCreateAndFirstVisible();
		// The list and adapter must exist before initData, because the request callbacks and
		// onListDataChange use mLives and mLiveAdapter.
		initLiveList();
		initData();
	}

	@Override
	public void onFirstVisible() {
		super.onFirstVisible();
	}

	private void initData() {
		// Dismissed in onListDataChange, which both request outcomes trigger.
		showProgress();
		// 定位
		NearInHomeFragmentPermissionsDispatcher.onLocationPermissionWithPermissionCheck(this);
		// 获取数据
		getLiveList();
	}

	@Override
	protected void onFindView(Bundle savedInstanceState) {
		rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
		pullView = (PullLayout) findViewById(R.id.pullView);
		tv_city = (TextView) findViewById(R.id.tv_city);
		cityLL = (LinearLayout) findViewById(R.id.cityLL);

	}

	@Override
	protected void onSetListener(Bundle savedInstanceState) {
		super.onSetListener(savedInstanceState);
		cityLL.setOnClickListener(this);
		pullView.setPullListener(new PullLayout.PullListener() {
			@Override
			public void onHeading(PullLayout pullToRefreshLayout) {
				// Refresh restarts at page 0; the success callback then clears the old items
				// first.
				pageNo = 0;
				currentMode = MODE_REFRESH;
				getLiveList();
			}

			@Override
			public void onFooting(PullLayout pullToRefreshLayout) {
				// Foot pulling is only enabled when the size is an exact multiple of pageNum, so
				// this names the next page: 28 items / 14 = page 2, the third page.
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
			// 城市
			Intent intent = new Intent();
			// These are null until location finishes, and "0" with the failure text if it failed.
			intent.putExtra("citycode", cityCode);
			intent.putExtra("cityname", cityName);
			CityLiveActivity.startFrom(getContext(), intent);
			break;
		}
	}

	private void initLiveList() {
		// Computed once at first visibility from the current screen width.
		mCoverSize = DisplayUtil.getDisplayMetrics(getActivity()).widthPixels / spanSize;
		mLives = new ArrayList<>();
		mLiveAdapter = new LiveAdapter(getActivity(), mLives);

		rv_livelist.setLayoutManager(new GridLayoutManager(getActivity(), spanSize));

		rv_livelist.setAdapter(mLiveAdapter);
	}

	/**
	 * Requests one page using the current pageNo and pageNum; whether the result replaces or
	 * extends the list depends on currentMode, set just before this call.
	 */
	private void getLiveList() {
		HttpUtils.RequestParam params = new HttpUtils.RequestParam();
		params.add("page", String.valueOf(pageNo));
		params.add("num", String.valueOf(pageNum));
		HttpUtils.getInstance().get(NetConfig.HOST + "w1/live/list/new?", params, new HttpListener() {
			@Override
			public void onException(Throwable e) {
				// On failure the list is unchanged, so load-more stays available only for full
				// pages: 28 items keeps it, 20 or 0 disables it, and a lone placeholder (size 1)
				// disables it.
				if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
					pullView.setCanPullFoot(true);
				} else {
					pullView.setCanPullFoot(false);
				}
				EventBus.getDefault().post(listDataChange);
			}

			@Override
			public void onHttpSuccess(String string) {
				try {
					Gson gson = new Gson();
					LiveListResponse responseResult = gson.fromJson(string, LiveListResponse.class);
					// Only api_code "200" changes the list; other codes and any parse exception
					// leave it as it was, yet the event below is still posted.
					if (responseResult.getApi_code().equals("200")) {
						ArrayList<LiveItem> lives = responseResult.data;
						// A refresh clears the list even when the new page is empty, so an empty
						// refresh leads to the empty-state view.
						if (currentMode != MODE_LOADMORE) {
							mLives.clear();
							clearItemListener();
						}
						if (lives == null || lives.size() == 0) {
							// 没有更多数据
						} else {
							mLives.addAll(lives);
						}
					}
				} catch (Exception e) {

				}

				// A short page ends load-more: 14 + 5 = 19 items is not a multiple of 14, so the
				// foot is disabled.
				if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
					pullView.setCanPullFoot(true);
				} else {
					pullView.setCanPullFoot(false);
				}
				// Posted on every outcome so the pull animations and the progress dialog always
				// end.
				EventBus.getDefault().post(listDataChange);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onListDataChange(ListDataChange event) {
		pullView.headFinish();
		pullView.footFinish();
		dismissProgress();

		// Drops the earlier placeholder so it is neither counted nor left among real items.
		mLives.remove(null);
		if (mLives != null && mLives.size() != 0) {
			haveListData = true;
		} else {
			haveListData = false;
			// One null row gives the adapter a single position on which to show the empty layout.
			mLives.add(null);
		}

		mLiveAdapter.notifyDataSetChanged();
	}

	/**
	 * Any sender posting a NewScrollEvent scrolls the grid back to its first item.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCallToScrollTop(NewScrollEvent event) {
		// 归顶
		rv_livelist.scrollToPositionWithOffset(0, 0);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		// The listeners hold LiveItems, so they are released with the fragment.
		clearItemListener();
		super.onDestroy();
	}

	private class LiveAdapter extends BaseAdapter<LiveHolder, LiveItem> {

		public LiveAdapter(Context context, ArrayList<LiveItem> datas) {
			super(context, datas);
		}

		@Override
		public int getItemViewType(int position) {
			// Every row gets the same type, since the list is either all items or just the
			// placeholder.
			return haveListData == true ? 0 : 1;
		}

		@Override
		public View createItemView(ViewGroup parent, int viewType) {
			return haveListData == true ? LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_new, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
		}

		@Override
		protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
			return new LiveHolder(itemView);
		}

		@Override
		protected void afterBindViewHolder(LiveHolder holder, int position) {
			if (haveListData == true) {
				LiveItem item = getItem(position);
				// Guards against the null placeholder when binding stream rows.
				if (item != null) {
					User user = item.anchor;
					showItemUserInfo(holder, item, user);
					showItemStatus(position, holder, item, user);
					showItemGame(holder, item, user);
				}
			} else {
				// Stretches the single empty-state row over the whole list area.
				holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
				holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
			}
		}
	}

	/**
	 * Its view fields are only used when haveListData is true.
	 */
	private class LiveHolder extends RecyclerView.ViewHolder {
		public AvatarView avatarView; // 头像组件
		public InfoView infoView; // 用户信息组件
		public ImageView iv_cover; // 直播封面
		public TextView tv_num; // 人数
		public TextView tv_location; // 地点
		public ImageView iv_status; // 直播状态

		public ImageView iv_img1; // 游戏图标
		public ImageView iv_img2; // 游戏图标
		public ImageView iv_img3; // 游戏图标
		public ImageView iv_img4; // 游戏图标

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

	// 显示游戏
	private void showItemGame(LiveHolder holder, LiveItem item, User user) {
		// Each of the four icon slots is hidden with INVISIBLE, which keeps its space, when its
		// URL is empty; otherwise it is a square half the cover width, e.g. 270 px for a 540 px
		// cover.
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

	// 显示直播状态
	private void showItemStatus(int position, LiveHolder holder, LiveItem item, User user) {
		// An empty endtime marks a live stream; anything else means the anchor is resting.
		String endtime = item.endtime;
		if (TextUtils.isEmpty(endtime)) {
			// 直播中
			holder.tv_num.setText(item.people_num);
			holder.tv_num.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(item.location)) {
				holder.tv_location.setText(defaultLocation);
			} else {
				holder.tv_location.setText(item.location);
			}
			holder.tv_location.setVisibility(View.VISIBLE);
			// 入场费/密码/正常
			if (item.isPayMode()) {
				holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.shoufei));
			} else {
				if (!TextUtils.isEmpty(item.anchor.pwd)) {
					holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.mima));
				} else {
					holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.living));
				}
			}

		} else {
			// 休息中
			holder.tv_num.setVisibility(View.INVISIBLE);
			holder.tv_location.setVisibility(View.INVISIBLE);
			holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.rest));
		}
		// The listener comes from addItemListener, so rows for the same user id share one
		// instance.
		holder.iv_cover.setOnClickListener(addItemListener(user.userid, item));
	}

	// 显示用户信息和直播封面
	private void showItemUserInfo(LiveHolder holder, LiveItem item, User user) {
		holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
		holder.avatarView.setVipTime(user.vip_util);
		// Integer division runs first: 540 / 5 = 108, then × 2 = 216.
		holder.infoView.setNickStyle(mCoverSize / 5 * 2, getResources().getColor(R.color.item_new_name_txt));
		holder.infoView.setNick(user.nickname);
		holder.infoView.setGender(user.gender);
		holder.infoView.setLevel(user.rank_id);
		holder.iv_cover.getLayoutParams().width = mCoverSize;
		holder.iv_cover.getLayoutParams().height = mCoverSize;
		ImageUtil.showUrl(getContext(), holder.iv_cover, NetConfig.getImageUrl(user.live_banner));
	}

	// 为用户信息添加监听
	private ItemOperateClick addItemListener(String userid, LiveItem item) {
		// Created lazily on the first bind.
		if (mUserInfoListeners == null) {
			mUserInfoListeners = new HashMap<>();
		}
		// The first LiveItem seen for a user id stays bound to that id's listener until
		// clearItemListener runs, so later items for the same user open the earlier item's state.
		ItemOperateClick listener = mUserInfoListeners.get(userid);
		if (listener == null) {
			listener = new ItemOperateClick(item);
			mUserInfoListeners.put(userid, listener);
		}
		return listener;
	}

	// 清除用户信息监听
	private void clearItemListener() {
		if (mUserInfoListeners != null) {
			mUserInfoListeners.clear();
		}
	}

	// --------------内部类

	private class ItemOperateClick implements View.OnClickListener {

		/**
		 * The item captured at creation; its endtime decides, at click time, which screen opens.
		 */
		private LiveItem mItem;

		public ItemOperateClick(LiveItem item) {
			this.mItem = item;
		}

		@Override
		public void onClick(View v) {
			// Only the cover view is handled; clicks from other views do nothing.
			switch (v.getId()) {
			case R.id.iv_cover:
				// 点击封面进入直播间或用户信息
				String endtime = mItem.endtime;
				if (TextUtils.isEmpty(endtime)) {
					// 正在直播
					// 传入房间号号码给直播间
					Intent intent = new Intent();
					intent.putExtra("roomnumber", mItem.anchor.haoma);
					WatchLiveActivity.startFrom(getContext(), intent);
				} else {
					// 休息中，进入用户信息
					UserInfoActivity.startFrom(getContext(), mItem.anchor.userid);
				}
				break;
			}
		}
	}

	// 定位

	@NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
	public void onLocationPermission() {
		// 开启定位
		LocationManager.get().startLocation();
	}

	@OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
	public void showLocationPermissionTip(final PermissionRequest request) {
		// Skips any explanation and goes straight to the system permission dialog.
		request.proceed();
	}

	/**
	 * On a plain denial nothing changes, and the city label keeps its current text.
	 */
	@OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
	public void onLocationPermissionRefuse() {

	}

	@OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
	public void onLocationPermissionNeverAsk() {
		// Fills in the failure city text and code "0", the same as a failed fix.
		setCity(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The dispatcher handles the result only when the request code is its own.
		NearInHomeFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLocationChanged(@Nullable AMapLocation aMapLocation) {
		// Stopped on every event, but locationDone makes only the first result set the city.
		LocationManager.get().stopLocation();// 停止定位
		if (!locationDone) {
			locationDone = true;
			setCity(aMapLocation);
		}
	}

	private void setCity(AMapLocation aMapLocation) {
		// A null location or a non-zero error code both count as failure.
		if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
			// 定位失败
			cityName = getResources().getString(R.string.Location_failure_default);
			cityCode = "0";
		} else {
			cityCode = aMapLocation.getCityCode();
			cityName = aMapLocation.getCity();
		}
		tv_city.setText(cityName);
	}
}
