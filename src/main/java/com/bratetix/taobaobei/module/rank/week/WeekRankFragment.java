/*
 * Shows a weekly ranking of users in two tabs, one ranking senders (consumer side) and one ranking
 * receivers (receiver side), inside a pull-to-refresh list. A tab click or a head pull builds a
 * GET request for the current tab, and the response replaces the shared mUsers list that the
 * adapter reads. Every path then posts the same WeekListData event, and EventBus runs
 * onListDataChange on the main thread to end the refresh and progress UI and redraw. Follow and
 * unfollow taps change the User objects in place and broadcast a FollowEvent, which this fragment
 * also receives to keep matching rows in sync.
 */
package com.bratetix.taobaobei.module.rank.week;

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
 * 用户排行榜
 */
public class WeekRankFragment extends BaseFragment {
    private PullLayout pullView;
    /**
     * Paged like a linear list; scrollToPositionWithOffset(0, 0) is called on it to jump back to
     * the top on each tab switch.
     */
    private MyRecyclerView rv_users;
    private TextView tv_send, tv_receive;
    /**
     * The selected tab label uses txtColorOn and the other uses txtColorNo; both are read from
     * resources in afterOnCreate.
     */
    private int txtColorOn, txtColorNo;
    /**
     * Unit and type labels for the rows: balanceName and typesend go with the SEND tab, pointName
     * and typereceive with the RECEIVE tab.
     */
    private String pointName, balanceName, typesend, typereceive;

    /**
     * Backing list shared with mUserAdapter. It is null until the fragment is first visible, and
     * when a load finds no rows it holds a single null placeholder.
     */
    private ArrayList<RankItem> mUsers;
    private UserAdapter mUserAdapter;
    private final int SEND = 0;
    private final int RECEIVE = 1;
    /**
     * Tab the user has selected and that the next request is made for; the adapter also reads it
     * to choose the consumer or receiver side of each RankItem.
     */
    private int currentTag = SEND;
    /**
     * Tab whose data mUsers currently holds. It is set only when a response for the still-current
     * tab is accepted.
     */
    private int listTag = SEND;
    /**
     * False while mUsers holds only the null placeholder, which switches the adapter to the
     * empty-data layout.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_weekrank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration lasts from onCreate to the unregister in onDestroy, so both subscriber
        // methods only receive events during that span.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        typesend = getResources().getString(R.string.Rank_txt_7);
        typereceive = getResources().getString(R.string.Rank_txt_8);
        // Head pull stays on, with the distance set here.
        pullView.setDelayDist(150);

        txtColorOn = getResources().getColor(R.color.rank_top2_txt_on);
        txtColorNo = getResources().getColor(R.color.rank_top2_txt_no);
        // Footer pull is off because every request asks for page 0 with up to 100 rows, so there
        // is no next page to load, and onFooting does nothing.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and the first SEND request are deferred until the fragment first becomes
        // visible.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_receive = (TextView) findViewById(R.id.tv_receive);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_send.setOnClickListener(this);
        tv_receive.setOnClickListener(this);

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A head pull reloads the current tab without the progress dialog; headFinish in
                // onListDataChange ends the pull.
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
            case R.id.tv_send:
                selectSendList();
                break;
            case R.id.tv_receive:
                selectReceiveList();
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // 送出
    private void selectSendList() {
        tv_send.setTextColor(txtColorOn);
        tv_receive.setTextColor(txtColorNo);
        currentTag = SEND;
        // Each tab switch scrolls back to the top, shows progress and reloads. The old rows stay
        // until the response event arrives.
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    // 收入
    private void selectReceiveList() {
        tv_send.setTextColor(txtColorNo);
        tv_receive.setTextColor(txtColorOn);
        currentTag = RECEIVE;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    private void initData() {
        // initList must run first, because selectSendList starts a request whose event handler
        // uses mUsers and mUserAdapter.
        initList();
        selectSendList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    // 获取用户列表
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        String api;
        // The endpoint is chosen from the tab; type, page and num are the same for both tabs.
        if (currentTag == SEND) {
            api = "rankinglist/platform?";
        } else {
            api = "rankinglist/plateformreceive?";

        }
        params.add("type", "week");
        params.add("page", "0");
        params.add("num", "100");
        // The tab is captured at request time so a late reply can be recognised. For example, tap
        // Send and then Receive before Send answers: the Send reply arrives with reqTag 0 while
        // currentTag is 1, so it leaves mUsers alone.
        final int reqTag = currentTag;
        HttpUtils.getInstance().get(
                NetConfig.HOST + "w1/" + api,
                params, new HttpListener() {
                    @Override
                    public void onException(Throwable e) {
                        // Posting the change event on a network error is what stops the pull
                        // header and the progress dialog. The list is left as it was unless it
                        // belongs to the other tab.
                        EventBus.getDefault().post(searchKeyListData);
                    }

                    @Override
                    public void onHttpSuccess(String string) {
                        // 解析string为data
                        try {
                            Gson gson = new Gson();
                            RankListResponse responseResult = gson.fromJson(string, RankListResponse.class);
                            // A null api_code or an unparseable body throws here and is swallowed
                            // by the catch below, so nothing is replaced.
                            if (responseResult.getApi_code().equals("200") && reqTag == currentTag) {
                                ArrayList<RankItem> users = responseResult.data;
                                mUsers.clear();
                                // Cached listeners are dropped with the old rows, because they
                                // hold the old User objects; keeping them would make new rows with
                                // the same userid act on stale objects.
                                clearItemListener();
                                // Records that mUsers now belongs to reqTag, which
                                // onListDataChange compares with currentTag.
                                listTag = reqTag;
                                // An empty result leaves mUsers empty; the placeholder is added
                                // later in onListDataChange.
                                if (users == null || users.size() == 0) {

                                } else {
                                    mUsers.addAll(users);
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Posted after the try block, so a failed parse or a non-200 code still
                        // ends the refresh and progress UI. The list keeps its old contents in
                        // that case, unless they belong to the other tab.
                        EventBus.getDefault().post(searchKeyListData);
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(WeekListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Removes the previous empty placeholder so it is not counted as a row. Only one null is
        // ever added, and only when the list is empty.
        mUsers.remove(null);
        // Items loaded for the other tab would be bound with the wrong user side, so they are dropped.
        if (listTag != currentTag) {
            mUsers.clear();
            clearItemListener();
        }
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // A single null item gives the adapter one row, which it draws with the empty-data
            // layout.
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

        /**
         * All rows share one view type, and it flips with haveListData, so RecyclerView never
         * reuses a rank-row view as the empty view or the reverse.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new Holder(view);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // The side shown is chosen by currentTag at bind time, not by the tab the list was
            // loaded for.
            if (haveListData) {
                RankItem item = getItem(position);
                if (item != null) {
                    if (currentTag == SEND) {
                        showConsumer(holder, position, item);
                    } else {
                        showReceiver(holder, position, item);
                    }
                }
            } else {
                // The empty layout is stretched to the RecyclerView's current size so the empty
                // message fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

    }


    /**
     * Also built for the empty layout, where these lookups find nothing. Those fields are never
     * touched there, because binding skips rows while haveListData is false.
     */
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
     * Fills the parts shared by both tabs. The rank icon is chosen by position: 0, 1 and 2 get the
     * first, second and third medal, and position 3 and later hide it. The hiding branch is needed
     * because holders are reused and may still show a medal.
     */
    private void showCommon(Holder holder, int position, User user) {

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
            holder.iv_icon.setVisibility(View.GONE);
        }

        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);

        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        // is_follow counts as followed only when it is exactly "1"; null or any other value shows
        // the not-followed icon.
        if ("1".equals(user.is_follow)) {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
        } else {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
        }

        // The same cached listener handles both the follow icon and the row, and tells them apart
        // by view id. A row click opens the profile only if the row's root view has the id userRL.
        holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    /**
     * On the SEND tab each row shows the consumer, with the amount in the balance unit.
     */
    private void showConsumer(Holder holder, int position, RankItem item) {
        User user = item.consumer;

        showCommon(holder, position, user);

        holder.tv_type.setText(typesend);
        holder.tv_unit.setText(balanceName);
        holder.tv_num.setText(item.total);
    }

    /**
     * On the RECEIVE tab each row shows the receiver, with the amount in the point unit.
     */
    private void showReceiver(Holder holder, int position, RankItem item) {
        User user = item.receiver;

        showCommon(holder, position, user);
        holder.tv_type.setText(typereceive);
        holder.tv_unit.setText(pointName);
        holder.tv_num.setText(item.total);
    }

    /**
     * One click listener per userid, created lazily and reused across rebinds. Rows with the same
     * userid share the listener made for the first User seen.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * Returns the cached listener for userid, or makes one bound to item. A listener already
     * cached keeps its original User even when a different object is passed.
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
     * Acts on the User captured at creation. Because follow changes edit that object in place, the
     * icon click always toggles based on the latest known is_follow.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User mItem;

        public ItemClickListener(User item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status:
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);// 直接取消关注用户
                    } else {
                        followUser(mItem);// 直接关注用户
                    }
                    break;
            }
        }
    }


    // 列表数据变化事件
    private WeekListData searchKeyListData = new WeekListData();

    private void followUser(final User user) {
        // Following yourself is refused with a toast and makes no request.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + "follow/" + user.userid + "?", null,
                new HttpListener() {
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
                                // On success the row's User is marked followed, a FollowEvent goes
                                // to every registered page (this one included), and the list is
                                // asked to redraw.
                                user.is_follow = "1";
                                EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));

                                EventBus.getDefault().post(searchKeyListData);

                                UserInfo myselfuser = App.getApp().getUserInfo();
                                // The signed-in user's follow count is kept as a string and bumped
                                // from its int value, for example "5" becomes "6", and the updated
                                // UserInfo is posted for any listening screens.
                                myselfuser.follow_num = String.valueOf(myselfuser.getFavNumInt() + 1);
                                EventBus.getDefault().post(App.getApp().getUserInfo());
                            } else {
                                // A non-200 reply shows the server message, with User_tip_1 as the
                                // fallback text.
                                showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                            }
                        } catch (Exception e) {
                            // Parse failures, including a null api_code, end here with a toast and
                            // leave the follow state unchanged.
                            showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                    }
                });
    }

    /**
     * Mirrors followUser without the self check. On success is_follow becomes "0" and the follow
     * count drops by one, for example "6" becomes "5".
     */
    private void unfollowUser(final User user) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + "unfollow/" + user.userid + "?", null,
                new HttpListener() {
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

                                UserInfo myselfuser = App.getApp().getUserInfo();
                                myselfuser.follow_num = String.valueOf(myselfuser.getFavNumInt() - 1);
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
     * Runs on the main thread, like the list loads, and only edits the User objects in place. The redraw is handed
     * to onListDataChange through the posted event. This fragment's own follow and unfollow calls
     * also arrive here, because it is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)//接收页面发起的关注或取关事件，解决多页面同步问题
    public void onFollowChanged(FollowEvent event) {
        // Before the fragment is first visible there is no list to update, and no redraw is
        // posted.
        if (mUsers == null) {
            return;
        }
        for (RankItem item : mUsers) {
            // 空列表时占位的null项
            if (item == null) {
                continue;
            }
            User user;
            // Only the side shown by the current tab is matched, so a user on the other side of a
            // row keeps its old is_follow.
            if (currentTag == SEND) {
                user = item.consumer;
            } else {
                user = item.receiver;
            }
            // Every row whose user matches is updated, so a user who appears in several rows
            // changes in all of them.
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
    }
}
