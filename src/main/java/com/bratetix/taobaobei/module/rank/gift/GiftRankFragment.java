/*
 * Shows a gift ranking: it loads the gift list, selects the first gift, then fetches the senders
 * or receivers ranked for that gift, and lets the user switch gift, switch side, pull to refresh,
 * and follow or unfollow listed users. The list-loading callbacks only fill mTags or mUsers and
 * post the shared GiftTagData or GiftListData signal. The main-thread subscribers then end the
 * pull, hide progress and redraw. The load chain is initData, getTagList, onTagDataChange,
 * refreshList, getUserList, onListDataChange. When there are no rows, mUsers holds one null entry,
 * haveListData is false, and the adapter shows a single empty-data view sized to the list.
 */
package com.bratetix.taobaobei.module.rank.gift;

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

public class GiftRankFragment extends BaseFragment {
    private TextView tv_send, tv_tag;
    private LinearLayout tagLL, typeLL;
    private PullLayout pullView;
    private MyRecyclerView rv_users;

    /**
     * Click listeners cached per user id, so rebinding a recycled row reuses the listener instead
     * of allocating a new one; cleared whenever the rows are reloaded.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private SendReceivePop mSendReceivePop;
    private TagListPop mTagListPop;
    /**
     * SEND and RECEIVE are the two values of currentTag, which picks both the request type and
     * whether a row shows its consumer or its receiver.
     */
    private final int SEND = 0;
    private final int RECEIVE = 1;
    private int currentTag = SEND;
    /**
     * Null until a tag load returns at least one gift; while null, the user list can't be
     * requested because getUserList reads its gift_id.
     */
    private Tag mSelectedTag;
    private ArrayList<Tag> mTags;
    /**
     * The same list instance is handed to the adapter in initList, so every change here must be
     * followed by notifyDataSetChanged to reach the screen.
     */
    private ArrayList<RankItem> mUsers;

    private UserAdapter mUserAdapter;
    private String typesend, typereceive;
    private String pointName;
    private String balanceName;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_giftrank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered for the lifetime of the fragment and unregistered in onDestroy; the
        // subscribers below receive the tag, list and follow events.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        balanceName=App.getApp().getAppConfig().balance_name;
        typesend = getResources().getString(R.string.Rank_txt_7);
        typereceive = getResources().getString(R.string.Rank_txt_8);

        // Only the header pull is used; the footer is disabled, so onFooting stays empty and no
        // paging happens.
        pullView.setDelayDist(150);
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Data is loaded on first visibility rather than at creation, so a fragment that is never
        // shown makes no requests.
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
                // With no tag yet the first request never got a gift, so the pull drops the
                // placeholder row and retries the tag list instead of the user list.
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
        // Clearing the cache drops the listeners and the User objects they hold before the
        // fragment goes away.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        initList();
        // Each full init starts on the sending side, whatever side was shown before.
        currentTag = SEND;
        showProgress();
        getTagList();
    }

    private void refreshList() {
        // Without a selected tag there is no gift id to query, so the call does nothing and the
        // list keeps whatever it shows.
        if (mSelectedTag != null) {
            // Jumps back to the top so the reloaded ranking is seen from first place.
            rv_users.scrollToPositionWithOffset(0, 0);
            showProgress();
            getUserList();
        }
    }

    private void initList() {
        mUsers = new ArrayList<>();

        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);

    }

    /**
     * Precondition: mSelectedTag is not null. Only a 200 reply replaces the rows; on a failure,
     * another code or a parse error, the old rows stay, but the list signal is still posted so the
     * pull and progress indicator always end.
     */
    private void getUserList() {
        HttpUtils http = HttpUtils.getInstance();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();

        if (currentTag == SEND) {
            params.add("type", "sender");
        } else {
            params.add("type", "receiver");
        }
        String api = "rankinglist/giftstarrank?";
        params.add("gid", mSelectedTag.gift_id);
        // Asks for the first page of 100 entries in one request, since there is no footer paging.
        params.add("page", "0");
        params.add("num", "100");
        http.get(NetConfig.HOST + "w1/" + api, params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(giftListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(string, RankListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> users = responseResult.data;

                        mUsers.clear();
                        // The rows get new User objects, so cached listeners that still point at
                        // the old ones are dropped here.
                        clearItemListener();
                        if (users == null || users.size() == 0) {
                        } else {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(giftListData);
            }
        });
    }

    private void showSendReceivePop() {
        // Built lazily once and reused; its listener keeps writing to this fragment's fields.
        if (mSendReceivePop == null) {
            mSendReceivePop = new SendReceivePop(getActivity());
            mSendReceivePop.setListener(new SendReceivePop.Listener() {
                @Override
                public void onSelected(int selected, String name) {
                    // Index 0 means sending and any other index means receiving; the popup's label
                    // for that index is shown on tv_send.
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
        // A new list is created before each request, so a later selection in the tag popup indexes
        // the newest list; on failure this list stays empty.
        mTags = new ArrayList<>();
        HttpUtils http = HttpUtils.getInstance();
        http.get(NetConfig.HOST + "w1/rankinglist/giftstarlist?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(giftTagData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    TagListResponse response = gson.fromJson(string, TagListResponse.class);

                    if (response.getApi_code().equals("200")) {
                        ArrayList<Tag> tags = response.data;
                        if (tags == null || tags.size() == 0) {

                        } else {
                            mTags.addAll(tags);
                            // The first gift becomes the selection. If the reply is empty or
                            // fails, any earlier selection is kept, and mSelectedTag can stay
                            // null.
                            mSelectedTag = mTags.get(0);
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(giftTagData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagDataChange(GiftTagData event) {
        // Both indicators are finished and progress hidden whichever branch runs, so a failed tag
        // load doesn't leave the spinner showing.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (mSelectedTag == null) {
            // With no gift to query, an empty list gets the null placeholder. For example, the
            // first load failing leaves mUsers empty, so it becomes [null] and the empty view is
            // shown.
            if (mUsers == null || mUsers.size() == 0) {
                haveListData = false;
                mUsers.add(null);
            } else {
                haveListData = true;
            }
            mUserAdapter.notifyDataSetChanged();
        } else {
            tv_tag.setText(mSelectedTag.gift_name);
            // With a gift selected, its name is shown and the user list for it is requested, which
            // ends in onListDataChange.
            refreshList();
        }
    }


    private void showTagListPop() {
        // The pop is built once and gets the current mTags each time it is shown. Selections
        // index into the current mTags.
        if (mTagListPop == null) {
            mTagListPop = new TagListPop(getActivity());
            mTagListPop.setListener(new TagListPop.Listener() {
                @Override
                public void onSelected(int selected) {
                    mSelectedTag = mTags.get(selected);
                    tv_tag.setText(mSelectedTag.gift_name);
                    refreshList();
                }
            });
        }
        mTagListPop.setTags(mTags);
        mTagListPop.showAsDropDown(tv_send);
    }

    private class UserAdapter extends BaseAdapter<GiftRankFragment.Holder, RankItem> {

        public UserAdapter(Context context, ArrayList<RankItem> datas) {
            super(context, datas);
        }


        /**
         * View type 0 is a ranking row and 1 the empty view; keeping them as separate types stops
         * the RecyclerView from binding a recycled view of one layout as the other.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ?
                    0 :
                    1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ?
                    LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected GiftRankFragment.Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {

            return new GiftRankFragment.Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(GiftRankFragment.Holder holder, int position) {
            if (haveListData) {
                // Rows come from mUsers; a null entry is skipped, so the placeholder never reaches
                // showConsumer or showReceiver.
                RankItem item = getItem(position);
                if (item != null) {
                    if (currentTag == SEND) {
                        showConsumer(holder, position, item);
                    } else {
                        showReceiver(holder, position, item);
                    }
                }
            } else {
                // The single placeholder is stretched to the list's current size so the empty-data
                // layout fills the screen.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

    }

    private class Holder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_status, iv_icon;
        public AutofitTextView tv_sumary;
        public TextView tv_type, tv_num, tv_unit;

        /**
         * The same holder class serves both layouts; for the empty view these fields are looked up
         * but never read.
         */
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
     * Holds the User it was created with, so it reflects that object's is_follow at click time
     * rather than what the row last displayed.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User mItem;

        public ItemClickListener(User item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    // The row itself is registered with this listener too, so opening the profile
                    // depends on the clicked view's id being userRL.
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status:
                    // The follow button toggles: "1" means already followed and triggers unfollow,
                    // and any other value triggers follow.
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }
        }
    }

    private void showCommon(GiftRankFragment.Holder holder, int position, User user) {
        // The first three positions get the medal images; every other position hides the icon
        // explicitly, because a recycled holder may still show one.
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
        holder.infoView.setNickStyle(40 * 2 + 60, getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        // Is_follow is read as a string flag; only "1" shows the followed image.
        if ("1".equals(user.is_follow)) {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
        } else {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
        }
        // Both views get the same cached listener for this user id, which tells them apart by the
        // clicked view's id.
        holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    private void showConsumer(GiftRankFragment.Holder holder, int position, RankItem item) {
        // The sending side shows the gift's consumer with the balance unit, and showReceiver shows
        // the receiver with the point unit; both reuse showCommon for rank, avatar and follow
        // state.
        User user = item.consumer;
        showCommon(holder, position, user);
        holder.tv_type.setText(typesend);
        holder.tv_unit.setText(balanceName);
        holder.tv_num.setText(item.total);
    }

    private void showReceiver(GiftRankFragment.Holder holder, int position, RankItem item) {
        User user = item.receiver;
        showCommon(holder, position, user);
        holder.tv_type.setText(typereceive);
        holder.tv_unit.setText(pointName);
        holder.tv_num.setText(item.total);
    }

    private ItemClickListener addItemListener(String userid, User item) {
        // The map is created on first use, so clearItemListener has to tolerate a null map.
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        // The first User bound for an id stays in the cached listener until the next clear, even
        // if another row carries the same id.
        if (listener == null) {
            listener = new GiftRankFragment.ItemClickListener(item);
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
        // Following yourself is refused locally with a toast and makes no request.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpUtils http = HttpUtils.getInstance();
            http.get(NetConfig.HOST + "w1/follow/" + user.userid + "?", null, new HttpListener() {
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
                            // On success the local flag is set first. The FollowEvent then reaches
                            // onFollowChanged here and on any other subscriber, and the list
                            // signal redraws the rows.
                            user.is_follow = "1";
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(giftListData);
                            UserInfo info = App.getApp().getUserInfo();
                            // The cached follow count is kept in step without a reload, for
                            // example "5" becomes "6", and the updated UserInfo is posted for
                            // other screens.
                            info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            // A non-200 reply shows the server's message, using User_tip_1 when it
                            // has none to give.
                            showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    private void unfollowUser(User user) {
        HttpUtils http = HttpUtils.getInstance();
        http.get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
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
                        // Mirrors followUser: the flag becomes "0", the same events are posted,
                        // and the cached follow count drops by one, for example "6" becomes "5".
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(giftListData);
                        UserInfo info = App.getApp().getUserInfo();
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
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
     * Runs on the main thread and only changes row fields. Redrawing is handed on through the
     * list event. This fragment's own follow calls also arrive here; setting
     * the same flag again changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        if (mUsers == null) {
            return;
        }
        User user;
        for (RankItem item : mUsers) {
            // the empty-list placeholder is a null entry
            if (item == null) {
                continue;
            }
            // The side compared matches the side currently displayed, since each RankItem carries
            // both a consumer and a receiver.
            if (currentTag == SEND) {
                user = item.consumer;
            } else {
                user = item.receiver;
            }
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(giftListData);
    }

    /**
     * Both events carry no data, so one instance of each is reused for every post.
     */
    private GiftListData giftListData = new GiftListData();
    private GiftTagData giftTagData = new GiftTagData();

    /**
     * Starts true so the adapter inflates real rows until a load finds nothing.
     */
    private boolean haveListData = true;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(GiftListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // The placeholder is taken out first, so the size check counts only real rows. For
        // example, [null] becomes [] and then [null] again with haveListData false, while three
        // loaded rows stay and set it true.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        // The whole list is redrawn, because the view type of every position depends on
        // haveListData.
        mUserAdapter.notifyDataSetChanged();
    }
}
