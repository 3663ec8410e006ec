/*
 * Hot live-stream list screen with an ad banner above it. Two HTTP requests, one for the ads and
 * one for a paged hot list, update shared fields and then post marker events through EventBus. The
 * @Subscribe handlers run on the main thread and refresh the banner, the pull-layout state and the
 * RecyclerView. Pull-down reloads both from the first page, and pull-up asks for the next page,
 * computed from the current list size. Row clicks go through listeners cached per anchor userid,
 * which are cleared whenever the list is replaced.
 */
package com.bratetix.taobaobei.module.home.hot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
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
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseBannerAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.identity.IdentingActivity;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.module.user.search.SearchUserActivity;
import com.bratetix.taobaobei.pojo.home.AdvItem;
import com.bratetix.taobaobei.pojo.home.AdvResponse;
import com.bratetix.taobaobei.pojo.home.LiveItem;
import com.bratetix.taobaobei.pojo.home.LiveListResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.BiaoQianView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DisplayUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.ViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HotInHomeFragment extends BaseFragment {
    /**
     * Also used as RecyclerView view types: 0 for a live row, 1 for the empty-state placeholder.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read when a list response arrives: any value but MODE_LOADMORE replaces the list instead of
     * appending to it.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Sent as the page parameter; 0 on refresh, mLives.size() / pageNum on load-more.
     */
    private int pageNo = 0;
    /**
     * Sent as num, and also the divisor that decides whether another page may exist.
     */
    private int pageNum = 15;
    private PullLayout pullView;
    private MyRecyclerView rv_livelist;
    private LinearLayout searchLL;
    private ConvenientBanner cb_adv;
    private RelativeLayout advRL;
    private AppBarLayout appbar;
    private ArrayList<LiveItem> mLives;
    private LiveAdapter mLiveAdapter;
    private int mCoverSize;
    private ArrayList<AdvItem> mAdvs;
    private AdvBannerAdapter mAdvAdapter;
    /**
     * One shared instance is posted after every list request, success or failure, so the handler
     * runs on both outcomes.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * False while the list holds only the null placeholder; this makes the adapter switch to the
     * full-size empty view.
     */
    private boolean haveListData = true;

    private AdvDataChange advDataChange = new AdvDataChange();
    /**
     * Click listeners keyed by anchor userid, created lazily in addItemListener and emptied on
     * refresh and on destroy.
     */
    private HashMap<String,ItemClickListener> mUserInfoListeners;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_hotinhome);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy; from here on the list, banner and scroll-to-top
        // handlers below receive events.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initLiveList must come first, because the request callbacks and onListDataChange use
        // mLives and mLiveAdapter.
        initLiveList();
        initData();
    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
    }


    private void initData() {
        showProgress();
        getAdvList();
        getLiveList();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        searchLL = (LinearLayout) findViewById(R.id.searchLL);
        advRL = (RelativeLayout) findViewById(R.id.advRL);
        cb_adv = (ConvenientBanner) findViewById(R.id.cb_adv);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        pullView = (PullLayout) findViewById(R.id.pullView);
        appbar = (AppBarLayout) findViewById(R.id.appbar);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        searchLL.setOnClickListener(this);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pull-down refresh is allowed only while the app bar is fully expanded, that is
                // at offset 0.
                pullView.setCanPullHead(verticalOffset == 0);
            }
        });
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // MODE_REFRESH is 0, so this restarts from the first page; the ads are fetched
                // again as well.
                pageNo = MODE_REFRESH;
                currentMode = MODE_REFRESH;
                getAdvList();
                getLiveList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Next page from the items already loaded, e.g. 30 items / 15 = page 2. Footing is
                // only enabled when the size is an exact nonzero multiple of pageNum.
                pageNo = mLives.size() / pageNum;//页数
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.searchLL://搜索
                SearchUserActivity.startFrom(getActivity(),null);
                break;
        }
    }

    private void initLiveList() {
        mCoverSize = DisplayUtil.getDisplayMetrics(getActivity()).widthPixels;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {//获取热门直播列表
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/live/list/hot?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Same rule as on success: keep load-more only when the list is a non-empty
                // multiple of pageNum. The list itself is left as it was.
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
                    // A non-200 code leaves mLives untouched, and parse errors are swallowed by
                    // the catch below with the same result.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<LiveItem> lives = responseResult.data;
                        // On refresh, the old items and their cached click listeners are dropped
                        // before the new page is added; on load-more the page is appended.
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
                // Example: 30 items keep pull-up enabled. 22 means the last page was short and 0
                // means nothing loaded, so in both cases pull-up is disabled.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // UI work is left to onListDataChange, which EventBus runs on the main thread.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange event) {
        // Ends whichever pull animation is running and dismisses the first-load progress as well.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (mLives != null) {
            // Drops a placeholder left over from an earlier empty result before the emptiness
            // check.
            mLives.remove(null);
        }
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // A single null item gives the adapter exactly one row in which to render the
            // empty-state layout.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    private void getAdvList() {//获取广告轮播图
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/adbanner?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Posted even on failure, so onAdvDataChange can hide the area when no ads have
                // been loaded.
                EventBus.getDefault().post(advDataChange);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AdvResponse responseResult = gson.fromJson(string, AdvResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // Nulling the adapter marks the banner for rebuild in onAdvDataChange. On
                        // failure the adapter stays set and the current banner is kept.
                        mAdvs = responseResult.data;
                        mAdvAdapter = null;

                    }
                } catch (Exception e) {

                }
                EventBus.getDefault().post(advDataChange);
            }
        });
    }

    /**
     * The banner is set up again each time a new non-empty ad list arrives. An empty or missing
     * list hides the whole area.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvDataChange(AdvDataChange event) {
        if (mAdvs != null && mAdvs.size() != 0) {
            // Non-null means this list is already bound, for example after a failed refresh, so
            // nothing is rebuilt.
            if (mAdvAdapter == null) {
                advRL.setVisibility(View.VISIBLE);
                // Height is the screen width / 3.75, e.g. 1080 px wide gives 288 px.
                advRL.getLayoutParams().height  =(int)( DisplayUtil.getDisplayMetrics(getActivity()).widthPixels/3.75) ;
                mAdvAdapter = new AdvBannerAdapter(getActivity(), mAdvs);
                cb_adv.setAdapter(mAdvAdapter);
                // A single ad shows no indicator and is never set to loop or auto-turn.
                if (mAdvs.size() == 1) {
                    cb_adv.setPageIndicatorVisible(false);
                } else {
                    cb_adv.setPageIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                    cb_adv.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    cb_adv.setPageIndicatorVisible(true);
                    cb_adv.setPageIndicator(new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}, mAdvs.size());
                    cb_adv.setCanLoop(true);
                    // Reached only for two or more ads; startTurning is passed 5000.
                    cb_adv.startTurning(5000);
                }
            }
        } else {
            advRL.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollTop(HotScrollEvent event) {//回到顶部
        // Jumps straight to the first item at offset 0.
        rv_livelist.scrollToPositionWithOffset(0, 0);
    }

    /**
     * The same holder also wraps the empty-state layout, where only itemView is used.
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
        }
    }

    /**
     * One instance serves both the user strip and the cover of a row, dispatching on the clicked
     * view's id. It keeps the item it was created with.
     */
    private class ItemClickListener implements View.OnClickListener {
        private LiveItem mItem;
        public ItemClickListener(LiveItem item){
            mItem=item;
        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:///进入用户信息界面
                    UserInfoActivity.startFrom(getContext(),mItem.anchor.userid);
                    break;
                case R.id.iv_cover://直播中进入直播间，否则进入用户信息界面
                    String endtime = mItem.endtime;
                    // An empty endtime marks a live room; its room number is passed in the
                    // "roomnumber" extra.
                    if (TextUtils.isEmpty(endtime)) {
                        Intent intent=new Intent();
                        intent.putExtra("roomnumber",mItem.anchor.haoma);
                        WatchLiveActivity.startFrom(getContext(),intent);
                    } else {
                        UserInfoActivity.startFrom(getContext(),mItem.anchor.userid);
                    }
                    break;
            }
        }
    }

    private class LiveAdapter extends BaseAdapter<LiveHolder, LiveItem> {

        public LiveAdapter(Context context, ArrayList<LiveItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // The type follows the global flag, not the position: either every row is a live item
            // or the list is the single placeholder.
            return haveListData ?MODE_REFRESH : MODE_LOADMORE;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Picks the layout by haveListData rather than viewType; the two agree because
            // getItemViewType reads the same flag.
            return haveListData?LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_hot, parent, false):LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder holder, int position) {
            if (haveListData) {
                LiveItem item = getItem(position);
                // Guards against null entries such as the placeholder.
                if (item!=null) {
                    User user = item.anchor;
                    showItemUserInfo(holder, item, user);//用户信息部分
                    showItemLocation(holder, item, user);//位置
                    showItemStatus(position, holder, item, user);//直播状态部分
                    showItemYingXiang(holder, item, user);//影响力部分
                    showItemGame(holder, item, user);//游戏部分
                    // This is the same cached listener the cover gets, keyed by the anchor's
                    // userid.
                    holder.userRL.setOnClickListener(addItemListener(user.userid, item));
                }

            }else {
                // The placeholder row is stretched to the RecyclerView's current size so the empty
                // view fills it.
                holder.itemView.getLayoutParams().height=rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width=rv_livelist.getWidth();
            }
        }
    }

    /**
     * Each non-empty image is a square of half the screen width. Empty ones become INVISIBLE,
     * which keeps their space in the layout.
     */
    private void showItemGame(LiveHolder holder, LiveItem item, User user) {//展示游戏部分
        if (TextUtils.isEmpty(item.img1)) {
            holder.iv_img1.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img1.setVisibility(View.VISIBLE);
            holder.iv_img1.getLayoutParams().height = mCoverSize/2;
            holder.iv_img1.getLayoutParams().width = holder.iv_img1.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img1, item.img1);
        }

        if (TextUtils.isEmpty(item.img2)) {
            holder.iv_img2.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img2.setVisibility(View.VISIBLE);
            holder.iv_img2.getLayoutParams().height = mCoverSize/2;
            holder.iv_img2.getLayoutParams().width = holder.iv_img2.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img2, item.img2);
        }

        if (TextUtils.isEmpty(item.img3)) {
            holder.iv_img3.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img3.setVisibility(View.VISIBLE);
            holder.iv_img3.getLayoutParams().height = mCoverSize/2;
            holder.iv_img3.getLayoutParams().width = holder.iv_img3.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img3, item.img3);
        }

        if (TextUtils.isEmpty(item.img4)) {
            holder.iv_img4.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_img4.setVisibility(View.VISIBLE);
            holder.iv_img4.getLayoutParams().height = mCoverSize/2;
            holder.iv_img4.getLayoutParams().width = holder.iv_img4.getLayoutParams().height;
            ImageUtil.showUrl(getContext(), holder.iv_img4, item.img4);
        }

    }

    private void showItemYingXiang(LiveHolder holder, LiveItem item, User user) {//影像力部分
        holder.bqview.setYingXiang(item.yinxiang);
    }

    private void showItemLocation(LiveHolder holder, LiveItem item, User user) {//位置
        if (TextUtils.isEmpty(item.location)) {
            holder.tv_location.setText(getResources().getString(R.string.Location_failure_default));
        } else {
            holder.tv_location.setText(item.location);
        }
    }

    /**
     * Icon priority while live: paid room, then password-locked, then plain live. A non-empty
     * endtime means resting, and then the viewer count is hidden.
     */
    private void showItemStatus(int position,LiveHolder holder, LiveItem item, User user) {//直播状态部分:收费、密码、直播中、休息中


        String endtime = item.endtime;
        if (TextUtils.isEmpty(endtime)) {//直播中
            holder.tv_num.setText(item.people_num);//直播间人数
            holder.numLL.setVisibility(View.VISIBLE);
            if (item.isPayMode()) {//付费直播;
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.shoufei));
            } else if (!TextUtils.isEmpty(item.anchor.pwd)) {//输入密码锁的直播间;
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.mima));
            } else {//正在直播;
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.living));
            }
        } else {//休息中
            holder.numLL.setVisibility(View.INVISIBLE);
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.rest));
        }

        // Clicks are resolved in ItemClickListener.onClick, using the item the cached listener was
        // built with.
        holder.iv_cover.setOnClickListener(addItemListener(user.userid, item));
    }

    private void showItemUserInfo(LiveHolder holder, LiveItem item, User user) {//展示用户信息部分
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(120, getResources().getColor(R.color.item_live_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);


        // The cover is a square the full width of the screen.
        holder.iv_cover.getLayoutParams().width = mCoverSize;
        holder.iv_cover.getLayoutParams().height = mCoverSize;
        ImageUtil.showUrl(getContext(), holder.iv_cover, NetConfig.getImageUrl(user.live_banner));
    }
    /**
     * Returns one listener per userid. The first item seen for a userid is the one it keeps, so a
     * later row with the same anchor reuses it until clearItemListener runs.
     */
    private  ItemClickListener addItemListener(String userid, LiveItem item){
        if (mUserInfoListeners==null){
            mUserInfoListeners=new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener==null){
            listener=new ItemClickListener(item);
            mUserInfoListeners.put(userid,listener);
        }
        return listener;
    }

    /**
     * Runs on refresh and on destroy, so cached listeners do not outlive the list they were built
     * for.
     */
    private void clearItemListener(){
        if (mUserInfoListeners!=null){
            mUserInfoListeners.clear();
        }
    }

    /**
     * Compares hosts case-insensitively, so an upper-case host matches its lower-case form. Empty
     * input, relative URLs or a host-less NetConfig.HOST give false.
     */
    private static boolean isAppHostUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String appHost = Uri.parse(NetConfig.HOST).getHost();
        return host != null && appHost != null && host.equalsIgnoreCase(appHost);
    }

    /**
     * Holder for one banner page and its single image.
     */
    private class AdvHolder extends ViewHolder {
        public ImageView iv_adv;

        public AdvHolder(View itemView) {
            super(itemView);
            iv_adv = (ImageView) itemView.findViewById(R.id.iv_adv);
        }
    }

    /**
     * Banner adapter over mAdvs; each page loads its ad image and opens a target when tapped.
     */
    private class AdvBannerAdapter extends BaseBannerAdapter<AdvHolder, AdvItem> {

        public AdvBannerAdapter(Context Context, ArrayList<AdvItem> datas) {
            super(Context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_banner_adv, parent, false);
        }

        @Override
        public AdvHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new AdvHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AdvHolder holder, int position) {
            final AdvItem item = getItem(position);
            ImageUtil.showUrl(getContext(), holder.iv_adv, NetConfig.getImageUrl(item.banner));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rank 9 opens the identity flow instead of a web page: IdentingActivity when
                    // the user is verified or pending, otherwise IdentityActivity.
                    if (item.rank == 9) {
                        if (App.getApp().getUserInfo().isVerified()||App.getApp().getUserInfo().isVerifing()) {//已认证或正在认证
                            IdentingActivity.startFrom(getActivity(),null);
                        } else {
                            IdentityActivity.startFrom(getActivity(),null);
                        }
                    } else {
                        Intent intent = new Intent();
                        String url = item.url;
                        // The user token is appended only for links on the app's own host. "&" is
                        // used when a query already exists, e.g. .../p?a=1 becomes
                        // .../p?a=1&token=...
                        if (isAppHostUrl(url)) {
                            url = url + (url.contains("?") ? "&" : "?") + "token=" + App.getApp().getUserInfo().token;
                        }
                        intent.putExtra("url", url);
                        intent.putExtra("title", item.title);
                        intent.putExtra("sharepic", NetConfig.getImageUrl(item.banner));
                        // The share URL is the original link, without the appended token.
                        intent.putExtra("shareurl", item.url);
                        WebActivity.startFrom(getContext(),intent);
                    }
                }
            });

        }
    }


}
