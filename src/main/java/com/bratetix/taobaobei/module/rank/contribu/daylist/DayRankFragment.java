/*
 * Shows the top 100 of the day's contribution ranking for one user and lets the viewer follow or
 * unfollow each listed consumer. Loading starts when the board is first visible. initData builds
 * the list and adapter, then getUserList requests rankinglist/person with type "day". The
 * request's callbacks refill the shared mUsers list and post a DayListData event. onListDataChange
 * handles that event on the main thread: it ends the pull and progress indicators, inserts a null
 * placeholder when the list is empty, and redraws. Follow clicks call the follow or unfollow
 * endpoint. On success a FollowEvent is posted, and onFollowChanged copies the new flag onto
 * matching rows before posting another redraw. The EventBus subscription spans onCreate to
 * onDestroy, so every live board, including ones on other screens, receives these events.
 */
package com.bratetix.taobaobei.module.rank.contribu.daylist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

@SuppressLint("ValidFragment")
public class DayRankFragment extends BaseFragment {

    private PullLayout pullView;

    private MyRecyclerView rv_users;

    private UserAdapter mUserAdapter;

    /**
     * A single instance reused for every post; only its type matters to the subscriber.
     */
    private DayListData searchKeyListData = new DayListData();

    /**
     * Chooses, for every position at once, between a ranking row and the empty-data view. It is
     * updated in onListDataChange before the adapter is notified.
     */
    private boolean haveListData = true;

    /**
     * Null until initData runs. It is the same list object the adapter reads, so changes show once
     * notifyDataSetChanged runs. When the ranking is empty it holds a single null.
     */
    private ArrayList<RankItem> mUsers;

    /**
     * Keyed by user id and emptied whenever the list is refilled, so listeners never outlive the
     * User objects they hold.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;//消费用户信息

    /**
     * Row labels for the unit and type columns, loaded once in afterOnCreate and reused for every
     * bound row.
     */
    private String pointName;
    private String typesend;
    /**
     * An empty or null value makes getUserList ask for the logged-in user's ranking instead.
     */
    private String mUserId;

    /**
     * The system recreates a board through this one, and onCreate takes the id back from the
     * arguments.
     */
    public DayRankFragment() {
    }

    /**
     * The id also goes into the arguments, so the no-argument recreation path can restore it in
     * onCreate.
     */
    public DayRankFragment(String userid) {
        this.mUserId=userid;
        Bundle args = new Bundle();
        args.putString("userid", userid);
        setArguments(args);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_contribution_list);
    }

    /**
     * 注册EventBus
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes as soon as the board is created; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        // The arguments override the field, so an id set by either constructor path ends up in
        // mUserId.
        if (getArguments() != null) {
            mUserId = getArguments().getString("userid");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        typesend = getResources().getString(R.string.Contribu_txt_4);
        pullView.setDelayDist(150);
        // Only pull-down refresh is enabled; the whole top-100 ranking arrives as one page, so
        // there is nothing to load from the footer.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The network load waits until the board is first visible instead of running at creation.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {

            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A pull on the header re-runs the same top-100 request and replaces the list.
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {

            }
        });
    }

    /**
     * 点击事件回调
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * 释放内存
     */
    @Override
    public void onDestroy() {
        // Drops the cached listeners and the User objects they hold before leaving the event bus.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The list and adapter must exist before the request, because the request's callback
        // clears and fills mUsers.
        initList();
        showProgress();
        getUserList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * 获取当日贡献榜前100
     */
    private void getUserList() {
        // Fixed query: page 0 with num 100, so only the first 100 entries are ever shown. Both
        // callbacks post DayListData, so the progress and pull indicators end on success and on
        // failure alike.
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        String api = "rankinglist/person" + "?";
        if (TextUtils.isEmpty(mUserId)){
            param.add("userid", App.getApp().getUserInfo().userid);
        }else{
            param.add("userid",mUserId);
        }
        param.add("type", "day");
        param.add("page", "0");
        param.add("num", "100");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + api, param, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String s) {

                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(s, RankListResponse.class);
                    // Only a "200" code replaces the list. Any other code, a network error or a
                    // parse exception leaves the previous rows in place.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> users = responseResult.data;
                        mUsers.clear();
                        // The cached listeners hold User objects from the old response, so they
                        // are dropped along with it.
                        clearItemListener();
                        // Null or empty data leaves mUsers empty; onListDataChange then turns that
                        // into the placeholder row.
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {

                }
                EventBus.getDefault().post(searchKeyListData);
            }
        });
    }

    /**
     * 列表数据变化，在主线程刷新列表
     *
     * @param data
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(DayListData data) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // The list is made only once this board is first shown. The same board on another screen
        // posts this event too, and can do so before then.
        if (mUsers == null) {
            return;
        }
        // Removes the placeholder left by an earlier empty result, so it is never counted as a
        // real row. There is at most one, because it is added only when no other item exists.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            // Example: a response with 0 items gives mUsers = [null] and haveListData false, so
            // the adapter draws one empty-data view.
            haveListData = false;
            mUsers.add(null);//添加一个空，让列表为空时adapter可以创建一个item
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Positions 0, 1 and 2 get the first, second and third place images. Every other position
     * hides the icon, because recycled holders would otherwise keep an image left over from a
     * top-three row.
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

        // Only the string "1" counts as followed; any other value, including null, shows the
        // follow_no image.
        if("1".equals(user.is_follow)){
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
        }else{
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
        }
        // The status button and the whole row share one listener, which tells them apart by view
        // id. The row click only opens the profile when the item view's id is R.id.userRL.
        holder.iv_status.setOnClickListener(addItemListener(user.userid
                , user));

        holder.itemView.setOnClickListener(addItemListener(user.userid
                , user));
    }

    /**
     * The row shows the item's consumer, with item.total between the fixed type label and the
     * pointName unit.
     */
    private void showConsumer(Holder holder, int position, RankItem item) {
        User user = item.consumer;
        showCommon(holder, position, user);
        holder.tv_type.setText(typesend);
        holder.tv_unit.setText(pointName);
        holder.tv_num.setText(item.total);
    }

    /**
     * 条目点击监听，持有对应的用户，
     * 点击头像区域打开用户信息，点击关注按钮切换关注状态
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
                    if ("1".equals(mItem.is_follow)){
                        unfollowUser(mItem);
                    }else{
                        followUser(mItem);
                    }

                    break;
            }
        }
    }

    /**
     * 按用户id取得条目的点击监听，没有时新建并缓存
     *
     * @param id   用户id
     * @param item 参数类
     * @return
     */
    private ItemClickListener addItemListener(String id
            , User item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener itemClickListener = mUserInfoListeners.get(id);
        if (itemClickListener == null) {
            itemClickListener = new ItemClickListener(item);
            mUserInfoListeners.put(id, itemClickListener);
        }
        return itemClickListener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Following oneself is refused with a toast and sends no request. Unlike this method,
     * unfollowUser has no such check.
     */
    private void followUser(User user) {
        if (user.userid.equals(App.getApp().getUserInfo().userid)){
            showToastShort(getResources().getString(R.string.User_txt_1));
        }else {
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + user.userid + "?", null, new HttpListener() {

                @Override
                public void onException(Throwable e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String s) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseResult = gson.fromJson(s, ResponseResult.class);
                        if (responseResult.getApi_code().equals("200")) {
                            // The flag is set on the shared User object before the events are
                            // posted, so the redraw that follows shows the new state.
                            user.is_follow = "1";
                            // Every subscribed board, including this one, applies the new flag to
                            // rows with the same user id.
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(searchKeyListData);
                            UserInfo userInfo = App.getApp().getUserInfo();
                            // The new count is getFavNumInt() plus one, stored as a string; for
                            // example 5 becomes "6". The updated UserInfo is then posted for other
                            // subscribers.
                            userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());

                        } else {
                            showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }


    }

    /**
     * Mirrors followUser: on a "200" code it clears the flag, posts the same three events and
     * lowers the count by one, for example 6 to "5".
     */
    private void unfollowUser(User user) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(s, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);

                        UserInfo userInfo = App.getApp().getUserInfo();
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());

                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * 关注状态改变的event
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Runs on the main thread, like the code that refills mUsers, and only updates the follow
        // flags. The redraw is requested through DayListData.
        if (mUsers == null) {
            return;
        }
        // Every row whose consumer has the event's user id is updated, so a user listed more than
        // once changes in all of those rows.
        for (RankItem item : mUsers) {
            // an empty list holds a single null placeholder
            if (item == null) {
                continue;
            }
            User user = item.consumer;
            if (user != null) {
                if (user.userid.equals(event.userid)) {
                    user.is_follow = event.isfollow;
                }
            }

        }
        // Asks every subscribed board to redraw, even when no row matched.
        EventBus.getDefault().post(searchKeyListData);
    }

    private class UserAdapter extends BaseAdapter<Holder, RankItem> {

        public UserAdapter(Context context, ArrayList<RankItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // While the list is empty, every position, including the single placeholder, uses the
            // empty view type.
            return haveListData ? VIEW_TYPE_DEFAULT : VIEW_TYPE_EMPTY;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false)
                    : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        /**
         * View type codes returned by getItemViewType.
         */
        private final int VIEW_TYPE_DEFAULT = 0;
        private final int VIEW_TYPE_EMPTY = 1;

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                RankItem item = getItem(position);
                // Skips binding when the item is the null placeholder.
                if (item != null) {
                    showConsumer(holder, position, item);
                }
            } else {
                // Stretches the empty-data view to the recycler's current size, so it fills the
                // board instead of taking its inflated size.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Holds the views of one ranking row. When the empty layout is inflated instead, the lookups
     * may not find these ids.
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
}
