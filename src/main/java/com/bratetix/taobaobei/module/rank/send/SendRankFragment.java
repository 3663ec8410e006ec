/*
 * Shows a ranking of gift senders with day, week and all-time tabs, loaded from the platform
 * ranking endpoint. Each tab click or pull-down calls getUserList, which refills the shared mUsers
 * list on a 200 reply and then posts the shared SendListData whatever the outcome.
 * onListDataChange receives that post on the main thread, stops the refresh and progress
 * indicators, swaps in a single null placeholder when nothing is there, and redraws. haveListData
 * is set only there and tells the adapter whether to draw rank rows or one full-size empty view.
 * Row clicks go through cached ItemClickListeners that open a profile or follow or unfollow, and
 * follow changes come back through FollowEvent to update rows in place.
 */
package com.bratetix.taobaobei.module.rank.send;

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
 * 送礼排行榜的界面
 */

public class SendRankFragment extends BaseFragment {
    /**
     * Tab codes held in currentTag; getUserList maps them to the type values day, week and all,
     * and any value other than DAY or WEEK falls to all.
     */
    private final int DAY = 0;
    private final int WEEK = 1;
    private final int TOTAL = 2;
    private int currentTag = DAY;
    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_total;

    /**
     * Text colors for the unselected and selected tab, read in afterOnCreate; each select method
     * paints exactly one tab with txtColorOn.
     */
    private int txtColorNo;
    private int txtColorOn;

    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    /**
     * Backing list shared with mUserAdapter: it is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same object. When there is nothing to show it
     * holds one null entry as a placeholder.
     */
    private ArrayList<RankItem> mUsers;

    private PullLayout pullView;

    /**
     * A single reused instance posted as a redraw signal. EventBus delivers by type, so any
     * SendListData posted anywhere reaches onListDataChange of every registered instance of this
     * fragment.
     */
    private SendListData searchKeyListData = new SendListData();
    /**
     * Listeners keyed by user id, created lazily by addItemListener and emptied by
     * clearItemListener when a fresh list arrives or the fragment is destroyed.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private String balanceName;
    private String typesend;

    /**
     * Read by all three adapter callbacks to choose between rank rows and the single empty view;
     * it is assigned only in onListDataChange.
     */
    private boolean haveListData = true;//true表示有真实的数据，false表示残留一条空数据

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_sendrank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration lasts until onDestroy, so onListDataChange and onFollowChanged can fire at
        // any point in between, including before the list exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        balanceName = App.getApp().getAppConfig().balance_name;
        typesend = getResources().getString(R.string.Rank_txt_7);

        // Relies on onFindView having already bound pullView; the calls on it here would fail
        // otherwise.
        pullView.setDelayDist(150);

        txtColorOn = getResources().getColor(R.color.rank_top2_txt_on);
        txtColorNo = getResources().getColor(R.color.rank_top2_txt_no);

        // With pull-up disabled, onFooting stays empty and only the header pull reloads; the whole
        // list arrives in one request of up to 100 entries.
        pullView.setCanPullFoot(false);//设定不能上拉

    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Loading waits for first visibility, so mUsers and the adapter stay null until then;
        // onFollowChanged checks for that.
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

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A pull-down reloads the current tab without showing the progress indicator;
                // onListDataChange later calls headFinish to close the header.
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
        // Listeners are dropped before unregistering so the map no longer references the User
        // objects they hold.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Highlights the day tab, sets currentTag before getUserList reads it, scrolls back to the top
     * and starts the fetch; selectWeekList and selectTotalList differ only in the tab and tag.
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


    private void initData() {
        initList();
        // initList must run first, since the fetch result lands in the mUsers list and adapter
        // that it creates.
        selectDayList();

    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);

        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }


    /**
     * Fetches page 0 with up to 100 entries for the current tab. Only a reply whose api code is
     * "200" replaces the list. A failure, a parse error or another code leaves mUsers as it was,
     * yet the SendListData post still follows, so the progress and pull indicators always stop.
     */
    private void getUserList() {//按天，按周，总量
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


        HttpUtils.getInstance().get(NetConfig.HOST + "w1/rankinglist/platform?", params, new HttpListener() {
            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(response, RankListResponse.class);

                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> users = responseResult.data;
                        // Clearing the listeners here matters: cached ones hold the old User
                        // objects, so without it new rows would reuse listeners bound to stale
                        // data.
                        mUsers.clear();
                        clearItemListener();
                        // A null or empty data array leaves mUsers empty, which onListDataChange
                        // turns into the placeholder.
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {

                }
                // Outside the try, so it runs even when parsing throws.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(searchKeyListData);
            }


        });

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SendListData event) {
        // Both pull ends are finished whatever caused the post, including follow changes that
        // never opened them.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // A null first entry means the list still holds the placeholder from an earlier empty
        // result, so an error after an empty tab keeps showing the empty view. Example: zero users
        // gives mUsers = [null] with haveListData false, and the adapter draws one item.
        if (mUsers == null || mUsers.size() == 0 || mUsers.get(0) == null) {
            haveListData = false;
            mUsers.clear();
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }


    /**
     * Looks up every rank-row view; for the empty layout these fields go unused, because
     * afterBindViewHolder then touches only itemView.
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


    private void showCommon(Holder holder, int position, User user) {
        // Positions 0 to 2 get the first, second and third place icons, and every later row hides
        // the icon; the position is the index in mUsers, which keeps the server's order.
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

        // The avatar URL is built from the user id and the avatar update time.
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

        // The status icon and the whole row share one listener, which tells them apart by view id
        // in ItemClickListener.onClick.
        holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));

    }


    /**
     * Sender rows show the consumer user, the send label, the total as given by the server and the
     * balance unit name.
     */
    private void showConsumer(Holder holder, int position, RankItem item) {
        User user = item.consumer;
        showCommon(holder, position, user);

        holder.tv_type.setText(typesend);
        holder.tv_unit.setText(balanceName);
        holder.tv_num.setText(item.total);
    }


    /**
     * Holds the User it was created for. Because addItemListener reuses listeners by user id, a
     * user appearing twice in one list gets the listener built for the first occurrence.
     */
    private class ItemClickListener implements View.OnClickListener {//用户不允许关注或者取消自己
        private User mItem;

        public ItemClickListener(User item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The row opens the profile only when its root view has the id userRL; any other
                // id falls through with no action.
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status:
                    // The follow state is read at click time from the shared User object, which
                    // followUser, unfollowUser and onFollowChanged update in place.
                    if ("1".equals(mItem.is_follow)) {//关注，点击取消关注
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }
        }
    }


    private class UserAdapter extends BaseAdapter<Holder, RankItem> {

        public UserAdapter(Context context, ArrayList<RankItem> datas) {
            super(context, datas);
        }


        @Override
        public int getItemViewType(int position) {
            // The type depends on the global flag, not the position, so all items share one type
            // at a time: 0 for rows and 1 for the placeholder. Separate types keep RecyclerView
            // from reusing a row view for the empty view.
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
            if (haveListData) {
                RankItem item = getItem(position);
                // Null entries are skipped rather than bound.
                if (item != null) {
                    showConsumer(holder, position, item);
                }
            } else {
                // Stretches the empty view to the list's current size so it fills the visible
                // area; before layout both sizes can be zero.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }


    }

    /**
     * Returns the cached listener for userid or creates one bound to item. Lookup is by id only,
     * so a listener already cached keeps its original User even when item is a different object.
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


    private void followUser(User user) {
        // Following oneself is refused locally with a toast; unfollowUser has no such check.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + user.userid + "?", null, new HttpListener() {
                @Override
                public void onHttpSuccess(String response) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseresult = gson.fromJson(response, ResponseResult.class);

                        if (responseresult.getApi_code().equals("200")) {
                            // The User is changed in place first. The FollowEvent then reaches
                            // other subscribers and also this fragment's onFollowChanged, which
                            // posts another redraw.
                            user.is_follow = "1";
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(searchKeyListData);

                            UserInfo info = App.getApp().getUserInfo();
                            // The follow count is stored as a string one above getFavNumInt(): for
                            // example 5 becomes "6". The updated UserInfo is then posted to its
                            // subscribers.
                            info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            // On any other api code the server message is shown, with the
                            // User_tip_1 text passed to getApi_msg as the fallback.
                            showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                        }

                    } catch (Exception e) {
                        showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }

                @Override
                public void onException(Throwable e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                }

            });
        }


    }

    /**
     * Same flow as followUser, but on success it sets is_follow to "0".
     */
    private void unfollowUser(User user) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(response, ResponseResult.class);

                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "0";//改变了关注状态
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);

                        UserInfo info = App.getApp().getUserInfo();
                        // Mirror of followUser: the count drops by one, so 5 becomes "4".
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }


                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

        });
    }

    /**
     * Runs on the main thread, like the code that refills the list. It only edits the User
     * objects in place, then posts SendListData so the list is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // the list is created only once the fragment is first shown
        if (mUsers == null) {
            return;
        }
        for (RankItem item : mUsers) {
            // an empty list holds a single null placeholder
            if (item == null) {
                continue;
            }
            User user = item.consumer;
            if (user == null) {
                continue;
            }
            // Every entry with the matching id is updated, so a user listed more than once stays
            // consistent.
            if (user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        // Posted even when no entry matched; onListDataChange then just redraws and stops the
        // indicators.
        EventBus.getDefault().post(searchKeyListData);
    }

}
