/*
 * Shows a ranking of users by what they received from the platform, over a day, week or all-time
 * range chosen with three tabs. Picking a tab, or pulling the header, sends one request for up to
 * 100 entries. The response refills the shared mUsers list, and then, whether or not the request
 * worked, a ReceiveListData event is posted. Its main-thread subscriber redraws the list, shows an
 * empty placeholder row when nothing came back, and ends the progress and pull states. Each row's
 * click listener is cached per user id and cleared on reload. Follow and unfollow calls, and
 * FollowEvent messages posted on the bus, keep the rows' follow state and the signed-in user's
 * follow count in step.
 */
package com.bratetix.taobaobei.module.rank.receive;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.user.FollowEvent;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.rank.RankItem;
import com.bratetix.taobaobei.pojo.rank.RankListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must stay registered on the EventBus from onCreate to onDestroy, because both list redraws and
 * follow updates reach it only through its subscriber methods.
 */
public class ReceiveRankFragment extends BaseFragment {
    private TextView tv_day, tv_week, tv_total;
    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    private ArrayList<RankItem> mUsers;
    private PullLayout pullView;
    /**
     * Maps a user id to the one click listener reused for that user's row and follow icon. It is
     * created lazily and emptied on each reload whose response code is 200, and on destroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private String pointName;
    private String typereceive;

    /**
     * Tab codes held in currentTag; getUserList turns them into the request type day, week or all.
     */
    private final int DAY = 0;//天
    private final int WEEK = 1;//周
    private final int TOTAL = 2;//总计

    /**
     * Set by the select methods before each request, so a header pull reloads whichever tab was
     * picked last.
     */
    private int currentTag = DAY;//当前的tag=DAY

    private int txtColorOn;
    private int txtColorNo;

    /**
     * One shared instance posted as the refresh event; the subscriber ignores its contents and
     * only its type routes it to onListDataChange.
     */
    private ReceiveListData searchKeyListData = new ReceiveListData();
    /**
     * False while the list holds only the null placeholder; the adapter reads it to choose between
     * the row layout and the empty layout for every position.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_receiverank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before the base onCreate runs; onDestroy unregisters it before the base
        // teardown.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Both strings are read once here and written into every row's unit and type labels by
        // showReceiver.
        pointName = App.getApp().getAppConfig().point_name;
        typereceive = getResources().getString(R.string.Rank_txt_8);
        pullView.setDelayDist(150);
        txtColorOn = getResources().getColor(R.color.rank_top2_txt_on);
        txtColorNo = getResources().getColor(R.color.rank_top2_txt_no);
        // Only the header pull is enabled and the footer callback does nothing, so the list never
        // goes past the first page of 100 entries.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and the first request wait until the fragment is first visible, which is why
        // onFollowChanged has to accept a null mUsers.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_day = (TextView) findViewById(R.id.tv_day);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_total = (TextView) findViewById(R.id.tv_total);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_day.setOnClickListener(this);
        tv_week.setOnClickListener(this);
        tv_total.setOnClickListener(this);
        // Pulling the header reloads the current tab without showing the progress indicator;
        // onListDataChange later calls headFinish.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_day:
                selectDayList();
                break;
            case R.id.tv_total:
                selectTotalList();
                break;
            case R.id.tv_week:
                selectWeekList();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are dropped and the bus is unregistered first, so no later refresh or follow
        // event reaches this fragment's views.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Lights the day tab, dims the other two, jumps back to the top and starts a fresh load. The
     * week and total variants differ only in which tab is lit and which tag they set.
     */
    private void selectDayList() {
        tv_day.setTextColor(txtColorOn);
        tv_week.setTextColor(txtColorNo);
        tv_total.setTextColor(txtColorNo);
        currentTag = DAY;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    private void selectWeekList() {
        tv_day.setTextColor(txtColorNo);
        tv_week.setTextColor(txtColorOn);
        tv_total.setTextColor(txtColorNo);
        currentTag = WEEK;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    private void selectTotalList() {
        tv_day.setTextColor(txtColorNo);
        tv_week.setTextColor(txtColorNo);
        tv_total.setTextColor(txtColorOn);
        currentTag = TOTAL;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    /**
     * Builds the adapter over mUsers before the first load, so getUserList and onListDataChange
     * always have a list to fill.
     */
    private void initData() {
        initList();
        selectDayList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Example: with the week tab active, the request carries type=week, page=0 and num=100. Any
     * tag other than day or week falls through to all.
     */
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        if (currentTag == DAY) {
            params.add("type", "day");
        } else if (currentTag == WEEK) {
            params.add("type", "week");
        } else {
            params.add("type", "all");
        }
        params.add("page", "0");
        params.add("num", "100");
        String url = NetConfig.HOST + "w1/rankinglist/plateformreceive?";
        HttpUtils.getInstance().get(url, params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // A network failure still posts the refresh event so the spinner and the pull
                // header end; the old rows stay as they were.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(string, RankListResponse.class);
                    // Rows are replaced only for code 200. Any other code, or a parse error,
                    // leaves mUsers unchanged but still triggers the redraw below.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> users = responseResult.data;
                        mUsers.clear();
                        // Cached listeners hold the old User objects, so they are dropped along
                        // with the old rows. Otherwise a reloaded row would keep acting on a stale
                        // user's follow state.
                        clearItemListener();
                        // A null or empty data array leaves mUsers empty, and the subscriber turns
                        // that into the placeholder row.
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                // Posted outside the try, so every response, parsed or not, ends the loading
                // state.
                EventBus.getDefault().post(searchKeyListData);
            }
        });
    }


    /**
     * Runs on the main thread whichever thread posted the event, so view and adapter calls happen
     * there. It also runs after follow changes, not only after loads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ReceiveListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Drops the placeholder left by an earlier empty result before checking for emptiness.
        // With mUsers = [null], this step yields an empty list, and the placeholder is added back
        // below.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // A single null entry gives the adapter exactly one item, which is shown with the
            // empty layout.
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserAdapter extends BaseAdapter<Holder, RankItem> {

        public UserAdapter(Context context, ArrayList<RankItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position shares one type, so the list is either all ranking rows or the single
            // placeholder. The type changes when haveListData flips, so holders of the other
            // layout are not reused.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (!haveListData) {
                // The placeholder is sized to the whole RecyclerView so that the empty layout
                // fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
                return;
            }
            RankItem item = getItem(position);
            // Skips binding if a null entry appears at a data position.
            if (item != null) {
                showReceiver(holder, position, item);
            }

        }
    }

    /**
     * Fills the parts of a row that any user has: the rank badge (positions 0, 1 and 2 get the
     * first-, second- and third-place icons), avatar, nickname details and follow icon. It also
     * wires clicks to the user's cached listener.
     */
    private void showCommon(Holder holder, int position, User user) {
        // 前三名显示名次图标
        if (position == 0) {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_one));
        } else if (position == 1) {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_two));
        } else if (position == 2) {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_three));
        } else {
            // Hidden explicitly because holders are recycled; a holder reused from a top-three row
            // would otherwise keep its badge.
            holder.iv_icon.setVisibility(View.GONE);
        }
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        // Only the string "1" counts as followed; null or any other value shows the not-followed
        // icon.
        if ("1".equals(user.is_follow)) {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
        } else {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
        }
        holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
        // The row and the icon share one listener object, which tells them apart by view id in
        // onClick.
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));


    }

    /**
     * Shows a ranking entry through its receiver, with total as the displayed amount.
     */
    private void showReceiver(Holder holder, int position, RankItem item) {
        User user = item.receiver;
        showCommon(holder, position, user);
        holder.tv_type.setText(typereceive);
        holder.tv_unit.setText(pointName);
        holder.tv_num.setText(item.total);
    }

    private class Holder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_status;
        public AutofitTextView tv_sumary;
        public ImageView iv_icon;
        public TextView tv_type;
        public TextView tv_num;
        public TextView tv_unit;

        public Holder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
            tv_sumary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
        }
    }


    /**
     * Returns the listener stored for this user id, creating it with the given User the first
     * time. Later calls with a different User object for the same id still get the first listener
     * until clearItemListener runs.
     */
    private ItemClickListener addItemListener(String userid, User item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Bound to one User: the follow branch reads that object's is_follow, and the HTTP callbacks
     * update the same object.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User mItem;

        public ItemClickListener(User item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // The row opens the profile only if the clicked root view's id is userRL; a click from
            // a view with any other id does nothing.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status:
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }
        }
    }

    /**
     * Asks the server to follow the user. On code 200 it marks the user as followed, broadcasts
     * the change and redraws the list. It also adds one to the signed-in user's follow count,
     * which is then reposted on the bus.
     */
    private void followUser(User user) {
        // Following oneself is refused locally with a toast, and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + user.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // Updated before the posts, so every subscriber that reads this object
                        // sees the new state.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);

                        UserInfo userInfo = App.getApp().getUserInfo();
                        // Example: a count that getFavNumInt reads as 12 is stored back as the
                        // string 13.
                        int num = userInfo.getFavNumInt() + 1;
                        userInfo.follow_num = String.valueOf(num);
                        EventBus.getDefault().post(App.getApp().getUserInfo());

                    } else {
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }
        });
    }

    /**
     * Mirrors followUser, but sets is_follow to 0 and subtracts one from the follow count; unlike
     * followUser, it has no self check.
     */
    private void unfollowUser(User user) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);

                        UserInfo userInfo = App.getApp().getUserInfo();
                        // Example: a count of 13 is stored back as the string 12.
                        int num = userInfo.getFavNumInt() - 1;
                        userInfo.follow_num = String.valueOf(num);
                        EventBus.getDefault().post(App.getApp().getUserInfo());

                    } else {
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }


            }
        });
    }

    /**
     * Every non-null receiver whose id matches the event gets the new follow value, and the list
     * is then redrawn once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // the list is created only once the fragment is first shown
        if (mUsers == null) {
            return;
        }
        for (RankItem re : mUsers) {
            // 空列表时会放入一个 null 占位项
            if (re == null) {
                continue;
            }
            User user = re.receiver;

            if (user != null) {
                if (user.userid.equals(event.userid)) {
                    user.is_follow = event.isfollow;
                }
            }

        }

        // Posted even when no row matched, so each FollowEvent costs one list redraw.
        EventBus.getDefault().post(searchKeyListData);
    }

}
