/*
 * Shows live rooms from the follow-list endpoint in a pull-to-refresh RecyclerView, or one
 * screen-filling empty row when no items are held. Pull gestures set pageNo and currentMode and
 * call getLiveList, whose HTTP callback updates mLives, the same list the adapter reads, and then
 * posts a ListDataChange. EventBus delivers that to onListDataChange on the main thread, which
 * ends the pull animations, picks data or empty mode and refreshes the adapter. In empty mode a
 * placeholder image is decoded on an executor and comes back as a BitmapData event. The fragment
 * stays registered with EventBus from onCreate to onDestroy.
 */
package com.bratetix.taobaobei.module.home.focus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.home.hot.AttentToHotEvent;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.home.LiveItem;
import com.bratetix.taobaobei.pojo.home.LiveListResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.BiaoQianView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FocusInHomeFragment extends BaseFragment {

    private PullLayout pullView;
    private MyRecyclerView rv_livelist;
    private LiveAdapter mLiveAdapter;
    private int mCoverSize;
    private ArrayList<LiveItem> mLives;
    /**
     * Decides whether a successful response replaces the list (MODE_REFRESH) or is appended to it
     * (MODE_LOADMORE); the pull listener sets it just before each request.
     */
    private int currentMode = MODE_REFRESH;
    private final static int MODE_REFRESH = 0;
    private final static int MODE_LOADMORE = 1;
    /**
     * Page size sent as the num parameter; also used to work out the next page index and whether
     * another page may exist.
     */
    private int pageNum = 15;
    /**
     * Zero-based page index sent as the page parameter; reset to 0 on pull-down and derived from
     * the list size on pull-up.
     */
    private int pageNo = 0;
    /**
     * One event instance reused for every post; only its type matters to onListDataChange.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * Drives both the view type and the layout of every row; false means the list holds one null
     * placeholder row for the empty state.
     */
    private boolean haveListData = true;
    /**
     * Empty-state click handler: creates one AttentToHotEvent on first use and posts that same
     * instance on every later click.
     */
    private View.OnClickListener noUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (attentToHotEvent == null) {
                attentToHotEvent = new AttentToHotEvent();
            }
            EventBus.getDefault().post(attentToHotEvent);
        }
    };

    /**
     * View of the currently bound empty-state row; the decoded placeholder can only be shown while
     * this is non-null.
     */
    private ImageView mNoUserImageView;
    private AttentToHotEvent attentToHotEvent;
    private ExecutorService mExecutorService;
    /**
     * Current placeholder decode. Non-null means a decode is pending or done, so loadBitmap starts
     * no second one; events carrying any other instance are ignored.
     */
    private BitmapData bitmapData;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_focusinhome);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to be in place before any request finishes, because both ListDataChange
        // and BitmapData reach this fragment only through EventBus; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150.0F);
    }

    /**
     * Shows the progress indicator, which onListDataChange dismisses once the request ends,
     * whether it succeeds or fails.
     */
    private void initData() {
        showProgress();
        getLiveList();
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        initLiveList();
        initData();
    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // Pull-down restarts from page 0 and drops the old empty-state view, so a stale
                // row cannot receive the placeholder bitmap.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                mNoUserImageView = null;
                getLiveList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page index comes from the number of loaded items: 30 items with pageNum
                // 15 gives page 2. The callbacks enable the footer only when the size is a nonzero
                // multiple of pageNum, so this division is exact.
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    private void initLiveList() {
        // Covers are squares as wide as the screen. The adapter is given this same list instance,
        // so every later change to mLives only needs notifyDataSetChanged.
        mCoverSize = DisplayUtil.getDisplayMetrics(getActivity()).widthPixels;
        mLives = new ArrayList<LiveItem>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));

        // Both callbacks end by posting listDataChange, so the progress indicator and pull
        // animations finish whether the request succeeds, fails or returns data that cannot be
        // parsed.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/live/list/follow?", params, new HttpListener() {
            @Override
            public void onHttpSuccess(String data) {
                try {
                    Gson json = new Gson();
                    LiveListResponse responseResult = json.fromJson(data, LiveListResponse.class);
                    // Only an api_code of "200" changes the list. Any other code, or an exception
                    // caught below, leaves mLives as it was, even in refresh mode.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<LiveItem> lives = responseResult.data;
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            // A refresh drops the cached per-user click listeners along with the
                            // items, so the new items get listeners bound to their own data.
                            clearItemListener();
                        }
                        if (lives != null && lives.size() != 0) {
                            mLives.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                }
                // A full last page suggests more may follow: with pageNum 15, 30 items enable
                // pull-up, while 37 or 0 items disable it.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onException(Throwable args) {
                // On failure the list is untouched, so the footer state is recomputed from what is
                // already loaded.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange data) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // A non-null first item means real data, so the placeholder bitmap is recycled and
        // released; otherwise the list switches to empty mode.
        if (mLives != null && mLives.size() != 0 && mLives.get(0) != null) {
            haveListData = true;
            clearBitmapData();
        } else {
            haveListData = false;
            if (mLives.isEmpty()) {
                // Adds one null row so the adapter still has a position to bind the full-size
                // empty layout to; an existing null row is not added again.
                mLives.add(null);
            }
            loadBitmap();
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    private void loadBitmap() {
        // The executor is created lazily on the first empty result and shut down in onDestroy.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            // The new holder is stored in bitmapData before the task runs, so onLoadBitmap can
            // match the result event against it.
            final BitmapData target = new BitmapData();
            bitmapData = target;
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    int resid = R.drawable.no_attention;
                    Bitmap bitmap = target.bitmap;
                    // Decodes off the main thread, then posts the holder; onLoadBitmap receives it
                    // on the main thread.
                    if (bitmap == null || bitmap.isRecycled()) {
                        bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                        target.bitmap = bitmap;
                    }
                    EventBus.getDefault().post(target);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            // Ignores a holder that is no longer the current one, for example one from a decode
            // that finished after clearBitmapData released it.
            if (data != bitmapData) {
                return;
            }
            // Needs both a usable bitmap and a bound empty-state view. Whichever comes second,
            // this event or the row binding through showNoUserBitmap, sets the image.
            if (bitmap != null && !bitmap.isRecycled() && mNoUserImageView != null) {
                mNoUserImageView.setImageBitmap(bitmap);
            }
        }
    }

    private void showNoUserBitmap() {
        // Called while binding, so an already finished decode shows at once. With no decode
        // started, bitmapData is null and nothing happens; with one still pending, the later event
        // sets the image.
        onLoadBitmap(bitmapData);
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no event reaches a destroyed fragment. It then stops the executor,
        // interrupting a running decode where possible, before recycling the placeholder.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearBitmapData();
        super.onDestroy();
    }

    private void clearBitmapData() {
        // Recycles the placeholder and nulls bitmapData, so the next empty result starts a fresh
        // decode.
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmapData = null;
        }
    }

    /**
     * Adapter over the shared mLives list; row content is filled by afterBindViewHolder through
     * the fragment's showItem helpers.
     */
    private class LiveAdapter extends BaseAdapter<LiveHolder, LiveItem> {


        public LiveAdapter(Context context, ArrayList<LiveItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type: 0 for data rows and 1 for the empty row. This
            // way, after a mode switch, RecyclerView never reuses a view inflated from the other
            // layout.
            return haveListData ? 0:1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Picks the layout from haveListData rather than viewType; the two agree because
            // getItemViewType reads the same flag.
            View itemView = haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_attention, parent, false)
                    : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptyattention, parent, false);
            return itemView;
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder holder, int position) {
            if (haveListData) {
                LiveItem item = getItem(position);
                // Null rows get nothing bound.
                if (item != null) {
                    User user = item.anchor;
                    showItemUserInfo(holder, item, user);
                    showItemLocation(holder, item, user);
                    showItemStatus(position, holder, item, user);
                    showItemYingXiang(holder, item, user);
                    showItemGame(holder, item, user);
                    // Header clicks use the per-user listener cached by addItemListener, the same
                    // one showItemStatus attaches to the cover.
                    holder.userRL.setOnClickListener(addItemListener(user.userid, item));
                }
            } else {
                holder.itemView.setOnClickListener(noUserClick);
                // The empty row is stretched to the list's current size so it fills the visible
                // area.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
                // Kept so the asynchronous decode result can reach this view later.
                mNoUserImageView = holder.iv_nouser;
                showNoUserBitmap();
            }
        }
    }

    private void showItemGame(LiveHolder holder, LiveItem item, User user){
        // Each of the four thumbnails is a square half the cover width, e.g. 540x540 on a
        // 1080-pixel-wide screen. An empty URL hides it with INVISIBLE, so the grid keeps its
        // spacing.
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

    private void showItemYingXiang(LiveHolder holder,LiveItem item,User user){
        holder.bqview.setYingXiang(item.yinxiang);
    }

    private void showItemLocation(LiveHolder holder,LiveItem item,User user){
        // An empty location falls back to a default string resource.
        if (TextUtils.isEmpty(item.location)) {
            holder.tv_location.setText(getResources().getString(R.string.Location_failure_default));
        } else {
            holder.tv_location.setText(item.location);
        }
    }

    private void showItemStatus(int position,LiveHolder holder,LiveItem item,User user){
        String endtime = item.endtime;
        // An empty endtime means the room is live. The viewer count is then shown, and the icon is
        // chosen by pay mode first, then a non-empty anchor password, else the live icon.
        // Otherwise the count is hidden while keeping its space, and the rest icon is shown.
        if (TextUtils.isEmpty(endtime)) {
            holder.tv_num.setText(item.people_num);
            holder.numLL.setVisibility(View.VISIBLE);
            if(item.isPayMode()){//收费
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.shoufei));
            }else if(!TextUtils.isEmpty(item.anchor.pwd)){//密码
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.mima));
            }else{//直播
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.living));
            }
        } else {
            holder.numLL.setVisibility(View.INVISIBLE);
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.rest));
        }
        // ItemClickListener later chooses between the live room and the profile using the same
        // endtime test.
        holder.iv_cover.setOnClickListener(addItemListener(user.userid, item));
    }

    private void showItemUserInfo(LiveHolder holder,LiveItem item,User user){
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(120, getResources().getColor(R.color.item_live_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        // The cover is a square the width of the screen, e.g. 1080x1080.
        holder.iv_cover.getLayoutParams().width = mCoverSize;
        holder.iv_cover.getLayoutParams().height = mCoverSize;
        ImageUtil.showUrl(getContext(), holder.iv_cover, NetConfig.getImageUrl(user.live_banner));
    }

    /**
     * A single constructor resolves the views of both row layouts; binding only touches the fields
     * that belong to the layout haveListData selects.
     */
    private class LiveHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public RelativeLayout userRL;
        public ImageView iv_cover;
        public TextView tv_location;
        public LinearLayout numLL;
        public TextView tv_num;
        public BiaoQianView bqview;
        public ImageView iv_status;
        public ImageView iv_img1;
        public ImageView iv_img2;
        public ImageView iv_img3;
        public ImageView iv_img4;
        public ImageView iv_nouser;

        public LiveHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            userRL = (RelativeLayout) itemView.findViewById(R.id.userRL);
            iv_cover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tv_location = (TextView) itemView.findViewById(R.id.tv_location);
            numLL = (LinearLayout) itemView.findViewById(R.id.numLL);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            bqview = (BiaoQianView) itemView.findViewById(R.id.bqview);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
            iv_img1 = (ImageView) itemView.findViewById(R.id.iv_img1);
            iv_img2 = (ImageView) itemView.findViewById(R.id.iv_img2);
            iv_img3 = (ImageView) itemView.findViewById(R.id.iv_img3);
            iv_img4 = (ImageView) itemView.findViewById(R.id.iv_img4);
            iv_nouser = (ImageView)itemView.findViewById(R.id.iv_nouser);
        }
    }

    /**
     * Click listeners keyed by anchor user id, so rebinding a row reuses its listener instead of
     * creating a new one; cleared on refresh and in onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    private ItemClickListener addItemListener(String userId, LiveItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<String, ItemClickListener>();
        }
        // A second item with the same user id gets the listener, and so the LiveItem, created for
        // the first one.
        ItemClickListener listener = mUserInfoListeners.get(userId);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userId, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private LiveItem mItem;

        public ItemClickListener(LiveItem item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // One listener serves two views, so the action depends on the clicked view's id; any
            // other id does nothing.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.anchor.userid);
                    break;
                case R.id.iv_cover:
                    String endtime = mItem.endtime;
                    // A live room (empty endtime) opens the player with the anchor's room number;
                    // an ended one opens the anchor's profile instead.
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
