/*
 * Shows a ranking of users for a selected activity gift. The ranking can switch between senders
 * and receivers, supports pull-down refresh, and offers follow or unfollow on each row. Loading
 * runs in two stages: getTagList fetches the gift tags and selects the first one, then getUserList
 * fetches page 0 of the ranked rows for that tag and mode. Each HTTP callback signals completion
 * by posting the shared ActionTagData or ActionListData instance on EventBus. The MAIN-thread
 * subscribers then stop the pull animation, hide the progress and redraw. An empty result is shown
 * as one null placeholder row, rendered with the empty-data layout.
 */
package com.bratetix.taobaobei.module.rank.action;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.rank.SendReceivePop;
import com.bratetix.taobaobei.module.rank.TagListPop;
import com.bratetix.taobaobei.module.user.FollowEvent;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.rank.RankItem;
import com.bratetix.taobaobei.pojo.rank.RankListResponse;
import com.bratetix.taobaobei.pojo.rank.Tag;
import com.bratetix.taobaobei.pojo.rank.TagListResponse;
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

/*活动排行榜*/
public class ActionRankFragment extends BaseFragment {

    private PullLayout pullView;
    private TextView tv_send;
    private TextView tv_tag;
    private LinearLayout typeLL;
    private LinearLayout tagLL;

    private MyRecyclerView rv_users;
    private ArrayList<Tag> mTags;
    private ArrayList<RankItem> mUsers;
    /**
     * Row click listeners cached by user id. They are cleared whenever a new user list replaces
     * the contents of mUsers, because each listener holds a User object from the old list.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private final int SEND = 0;
    private final int RECEIVE = 1;
    /**
     * Chooses which side of each RankItem is shown: consumer for SEND, receiver for RECEIVE. It
     * also sets the type parameter that getUserList sends.
     */
    private int currentTag = SEND;
    private SendReceivePop mSendReceivePop;
    private TagListPop mTagListPop;
    private UserAdapter mUserAdapter;
    private String pointName;//积分名称，参与赠送收益
    private String balanceName;//余额名称，参与赠送消费
    /**
     * Labels for each row's tv_type field, read from string resources in afterOnCreate.
     */
    private String typesend;
    private String typereceive;
    private Tag mSelectedTag;//记录当前选中的标签

    /**
     * Single empty event instances, posted only as signals. The subscribers read the fragment's
     * fields, not the event.
     */
    private ActionListData actionListData = new ActionListData();
    private ActionTagData actionTagData = new ActionTagData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_actionrank);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the events posted by
        // HTTP callbacks reach this fragment while it is alive.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        typesend = getResources().getString(R.string.Rank_txt_7);
        typereceive = getResources().getString(R.string.Rank_txt_8);
        pullView.setDelayDist(150);
        // Only the header pull is enabled, so the ranking has no load-more.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Data loading waits until the fragment is first visible, not until it is created.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        tagLL = (LinearLayout) findViewById(R.id.tagLL);
        typeLL = (LinearLayout) findViewById(R.id.typeLL);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);

        typeLL.setOnClickListener(this);
        tagLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // With no tag yet, the rows are cleared and the tag list is requested again. With
                // a tag selected, only the users for that tag are reloaded.
                if (mSelectedTag == null) {
                    mUsers.clear();
                    mUserAdapter.notifyDataSetChanged();
                    getTagList();
                } else {
                    getUserList();
                }
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                //排行榜没有上拉
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.typeLL:
                showSendReceivePop();
                break;
            case R.id.tagLL:
                showTagListPop();
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        initList();
        // Each initial load starts in send mode.
        currentTag = SEND;
        showProgress();
        getTagList();
    }

    /**
     * Does nothing until a tag is selected, because getUserList reads mSelectedTag.gift_id.
     */
    private void refreshList() {
        if (mSelectedTag != null) {
            // Jumps back to the top, so the new ranking is seen from its first row.
            rv_users.scrollToPositionWithOffset(0, 0);
            showProgress();
            getUserList();
        }
    }

    private void initList() {
        mUsers = new ArrayList<>();
        // The adapter keeps this list reference, so later loads clear and refill mUsers instead of
        // replacing it.
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * 获取选中标签下的用户列表
     */
    private void getUserList() {
        HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        // Example: in RECEIVE mode the request carries type=receiver, the gid of the selected tag,
        // page=0 and num=100, so only page 0 is ever requested.
        if (currentTag == SEND) {
            requestParam.add("type", "sender");
        } else {
            requestParam.add("type", "receiver");
        }

        String url = "rankinglist/activitygiftrank?";
        requestParam.add("gid",mSelectedTag.gift_id);

        requestParam.add("page", "0");
        requestParam.add("num", "100");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + url, requestParam, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                // On failure the list event is still posted so the pull header and the progress
                // finish, and mUsers keeps its previous rows.
                EventBus.getDefault().post(actionListData);
            }

            @Override
            public void onHttpSuccess(String string) {

                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(string, RankListResponse.class);


                    // Rows are replaced only when api_code is 200. Any other code, or a parse
                    // exception, leaves mUsers unchanged.
                    if (responseResult.getApi_code().equals("200")) {

                        ArrayList<RankItem> userArrayList = responseResult.data;
                        mUsers.clear();
                        // Listeners cached by user id would hold User objects from the old list,
                        // so they are dropped along with that list.
                        clearItemListener();
                        // An empty or missing data array leaves mUsers empty, and onListDataChange
                        // turns that into the placeholder row.
                        if (userArrayList != null && userArrayList.size() != 0) {
                            mUsers.addAll(userArrayList);
                        }

                    }
                } catch (Exception e) {

                }

                // Posted in every outcome of a received response, so the UI never waits on a parse
                // error.
                EventBus.getDefault().post(actionListData);
            }


        });
    }

    private void showSendReceivePop() {
        if (mSendReceivePop == null) {
            mSendReceivePop = new SendReceivePop(getActivity());
            mSendReceivePop.setListener(new SendReceivePop.Listener() {
                @Override
                public void onSelected(int selected, String name) {
                    // Position 0 in the popup means send, and any other value means receive.
                    // tv_send then shows the chosen name, and refreshList reloads only if a tag is
                    // selected.
                    if (selected == 0) {
                        currentTag = SEND;

                    } else {
                        currentTag = RECEIVE;

                    }
                    tv_send.setText(name);
                    refreshList();

                }
            });
        }
        mSendReceivePop.showAsDropDown(tv_send);
    }

    private void getTagList() {
        // A fresh list is made on each call, so a TagListPop that holds the old list copies the
        // new contents on the next setTags.
        mTags = new ArrayList<Tag>();
        String url = "rankinglist/activitygiftlist?";
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + url, null, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                EventBus.getDefault().post(actionTagData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    TagListResponse responseResult = gson.fromJson(string, TagListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<Tag> tagArrayList = responseResult.data;
                        if (tagArrayList != null && tagArrayList.size() != 0) {
                            mTags.addAll(tagArrayList);
                            // The first returned tag becomes the selection. If the response has no
                            // tags, mSelectedTag keeps whatever value it had before.
                            mSelectedTag = mTags.get(0);
                        }
                    }
                } catch (Exception e) {

                }

                EventBus.getDefault().post(actionTagData);
            }


        });
    }

    /**
     * Handles the end of a tag load. With a tag selected it labels tv_tag and starts the user
     * load; with none it shows the empty placeholder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagDataChange(ActionTagData event) {

        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();

        if (mSelectedTag == null) {
            // The null placeholder is added only when mUsers is empty. Otherwise haveListData is
            // set true and the rows are redrawn as they are.
            if (mUsers == null || mUsers.size() == 0) {
                haveListData = false;
                mUsers.add(null);
            } else {
                haveListData = true;
            }
            mUserAdapter.notifyDataSetChanged();
        } else {
            tv_tag.setText(mSelectedTag.gift_name);
            refreshList();
        }
    }

    private void showTagListPop() {
        if (mTagListPop == null) {
            mTagListPop = new TagListPop(getActivity());
            mTagListPop.setListener(new TagListPop.Listener() {
                @Override
                public void onSelected(int selected) {
                    // selected is the popup's row position, which indexes the same mTags list that
                    // was handed to setTags.
                    mSelectedTag = mTags.get(selected);
                    tv_tag.setText(mSelectedTag.gift_name);
                    refreshList();
                }
            });
        }
        // Passing the current mTags on every show lets the popup pick up a tag list reloaded since
        // the popup was created.
        mTagListPop.setTags(mTags);
        // Anchored under tv_send, the same anchor the send/receive popup uses.
        mTagListPop.showAsDropDown(tv_send);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ActionListData event) {

        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();

        // An empty list or a leading null placeholder counts as no data. For example, a 200
        // response with zero rows leaves mUsers empty, so it becomes [null] and one empty-layout
        // row fills the list.
        if (mUsers == null || mUsers.size() == 0 || mUsers.get(0) == null) {
            haveListData = false;
            mUsers.clear();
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
            // Every row shares one view type, chosen by haveListData, so flipping the flag makes
            // RecyclerView inflate the other layout instead of reusing the held views.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {


            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false);
            }
            return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {


            if (haveListData) {

                RankItem item = getItem(position);
                // A null item, the placeholder, binds nothing.
                if (item != null) {
                    if (currentTag == SEND) {
                        showConsumer(holder, position, item);
                    } else {
                        showReceiver(holder, position, item);
                    }
                }
            } else {//显示空布局
                // The single placeholder row is stretched to the RecyclerView's current size, so
                // the empty layout fills the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }

        }
    }

    /**
     * Used for both the ranking row and the empty layout. When a layout lacks an id, findViewById
     * returns null for that field, and only data rows read these fields.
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
     * Fills the parts shared by both modes: a medal icon for the first three positions, then
     * avatar, nick, gender, level, follow state and the click listeners.
     */
    private void showCommon(Holder holder, int position, User user) {
        // Example: positions 0, 1 and 2 show list_one, list_two and list_three, while position 3
        // and beyond set the icon GONE. Setting GONE is needed because a recycled holder may still
        // show a medal.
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


        // Only the string "1" counts as followed. Any other value, including null, shows the
        // not-followed icon.
        if ("1".equals(user.is_follow)) {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
        } else {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));

        }

        // One cached listener serves both the follow icon and the row, and its onClick tells them
        // apart by view id.
        holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    /**
     * Send mode shows the consumer side with the balance unit, while showReceiver shows the
     * receiver side with the point unit.
     */
    private void showConsumer(Holder holder, int position, RankItem item) {

        User user = item.consumer;
        showCommon(holder, position, user);

        holder.tv_type.setText(typesend);
        holder.tv_unit.setText(balanceName);
        holder.tv_num.setText(item.total);

    }


    private void showReceiver(Holder holder, int position, RankItem item) {
        User user = item.receiver;
        showCommon(holder, position, user);

        holder.tv_type.setText(typereceive);
        holder.tv_unit.setText(pointName);
        holder.tv_num.setText(item.total);
    }


    /**
     * Returns the cached listener for a user id, or creates one. The first User bound for that id
     * is kept until clearItemListener runs.
     */
    private ItemClickListener addItemListener(String userid, User item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<String, ItemClickListener>();
        }
        ItemClickListener clickListener = mUserInfoListeners.get(userid);
        if (clickListener == null) {
            clickListener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, clickListener);
        }

        return clickListener;
    }


    private class ItemClickListener implements View.OnClickListener {

        private User mItem;

        public ItemClickListener(User item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {

            // Only views with id userRL or iv_status react. A click on any view with another id
            // does nothing.
            switch (v.getId()) {
                case R.id.userRL://主页
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status://关注
                    // The toggle reads the cached User's is_follow, which the follow calls and
                    // onFollowChanged update in place.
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
     * 清空缓存的条目点击监听
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }


    private boolean haveListData = true;

    /**
     * 关注主播
     */
    private void followUser(final User anchor) {

        // Following oneself is refused locally with a toast, before any request is sent.
        if (anchor.userid.equals(App.getApp().getUserInfo().userid)) {

            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + "follow/" + anchor.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));

            }

            @Override
            public void onHttpSuccess(String string) {


                try {
                    Gson gson = new Gson();

                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);


                    if (responseResult.getApi_code().equals("200")) {


                        // Local state changes only after the server answers with api_code 200.
                        anchor.is_follow = "1";
                        // This FollowEvent also reaches this fragment's onFollowChanged, which
                        // syncs every shown row for that user id and posts the list event again.
                        EventBus.getDefault().post(new FollowEvent(anchor.userid, anchor.is_follow));
                        EventBus.getDefault().post(actionListData);

                        UserInfo info = App.getApp().getUserInfo();
                        // The logged-in user's follow count goes up by one, so "5" becomes "6".
                        // Posting UserInfo lets other subscribers refresh it.
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());


                    } else {

                        // For a non-200 code, getApi_msg is given User_tip_1 as its default text.
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }


                } catch (Exception e) {
                    // A parse failure shows a JSON error toast, while a network failure shows the
                    // network error toast.
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }


            }


        });
    }

    /**
     * 取消关注
     */
    private void unfollowUser(final User anchor) {

        // Unlike followUser, this sends the request without comparing the id to the logged-in
        // user.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + "unfollow/" + anchor.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));

            }

            @Override
            public void onHttpSuccess(String string) {


                try {
                    Gson gson = new Gson();

                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);


                    if (responseResult.getApi_code().equals("200")) {


                        anchor.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(anchor.userid, anchor.is_follow));
                        EventBus.getDefault().post(actionListData);

                        UserInfo info = App.getApp().getUserInfo();
                        // The follow count goes down by one, so "6" becomes "5".
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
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
     * Runs on the main thread, like every other change to mUsers. It only updates flags. Redrawing
     * is left to the list subscriber.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent followEvent) {

        if (mUsers == null) {
            return;
        }
        // Only the side shown in the current mode is checked, so in SEND mode a receiver with the
        // same id is not updated.
        for (RankItem item : mUsers) {
            //空列表时会放入一个null占位
            if (item == null) {
                continue;
            }
            User user = null;
            if (currentTag == SEND) {
                user = item.consumer;
            } else {
                user = item.receiver;
            }
            // Every row with a matching user id is updated, not just the first one.
            if (user != null && user.userid.equals(followEvent.userid)) {
                user.is_follow = followEvent.isfollow;
            }

        }
        EventBus.getDefault().post(actionListData);
    }




}
