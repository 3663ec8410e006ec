/*
 * Loads a live room's banned and kicked users over HTTP, merges them into one list and shows them
 * in a pull-to-refresh RecyclerView, where tapping a row's status label lifts that ban or kick.
 * The HTTP callback rebuilds the shared mUsers list, then posts a BlackListData event;
 * onListDataChange, running on the main thread, ends the progress and refresh animations and
 * refreshes the adapter. An empty list is held as a single null entry with haveListData false,
 * which switches every row to a full-size empty-state layout. Ban removal is handed to the host
 * through Listener, while kick removal is sent to the server here.
 */
package com.bratetix.taobaobei.module.room.guanli.black;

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
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.blacklist.BlackListResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlackListFragment extends BaseFragment {
    /**
     * Values stored in UserItem.type; they also form part of the click-listener cache key.
     */
    public static final int BAN = 0;
    public static final int KICK = 1;

    private MyRecyclerView rv_users;
    private ImageView iv_back;
    private PullLayout pullView;
    /**
     * Click listeners cached by "userid_type", created lazily and cleared on every reload and in
     * onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    /**
     * Backing list shared with the adapter; it holds one null placeholder while the list is empty.
     */
    private ArrayList<UserItem> mUsers;
    /**
     * One event instance is reused for every post, since the event carries no data.
     */
    private BlackListData userListData = new BlackListData();

    private UserAdapter mUserAdapter;
    private String defaultSumary;

    /**
     * Decides the view type of every row: false means mUsers holds only the null placeholder.
     */
    private boolean haveListData = true;

    private String mRoomNumber;

    private Listener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ban_kick_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Used in both request URLs, so the bundle is expected to carry "roomnumber".
        mRoomNumber = bundle.getString("roomnumber");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered so onListDataChange gets the event posted after each request; unregistered in
        // onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Only pull-down refresh is enabled because one request loads the whole list.
        pullView.setCanPullFoot(false);
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);

        // The list and adapter must exist before getUserList, whose callback writes into mUsers.
        initList();
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // Pull-down reloads everything; onListDataChange later calls headFinish to end the
                // animation.
                getUserList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onClose();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cached listeners reference UserItems from the current list, so they are dropped here.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Requests page 0 with up to 1000 entries, so everything arrives in one response with no
     * paging.
     */
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", "0");
        params.add("num", "1000");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/live/" + mRoomNumber + "/ban/kick/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // On failure the current list stays, but the event is still posted so the spinner
                // and refresh animation stop.
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    BlackListResponse responseResult = gson.fromJson(response, BlackListResponse.class);
                    // Any api_code other than "200" leaves the current list as it was.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<User> bans = responseResult.bans;
                        ArrayList<User> kicks = responseResult.kicks;

                        // Listeners are cleared with the list because each one keeps the item it
                        // was created for.
                        mUsers.clear();
                        clearItemListener();
                        // Bans are appended before kicks; for example 2 bans and 1 kick give [BAN,
                        // BAN, KICK].
                        if (bans != null && bans.size() != 0) {
                            for (User item : bans) {
                                UserItem userItem = new UserItem();
                                userItem.user = item;
                                userItem.type = BAN;
                                mUsers.add(userItem);
                            }
                        }
                        if (kicks != null && kicks.size() != 0) {
                            for (User item : kicks) {
                                UserItem userItem = new UserItem();
                                userItem.user = item;
                                userItem.type = KICK;
                                mUsers.add(userItem);
                            }
                        }
                    }

                } catch (Exception e) {
                }
                // Posted whether parsing worked or threw, so the UI never waits on a broken
                // response.
                EventBus.getDefault().post(userListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(BlackListData data) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Drops the placeholder left by an earlier empty state before the size check.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // A single null row lets the adapter show one empty-state view.
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for the key, creating it on first use; a listener keeps its
     * first item until the cache is cleared.
     */
    private ItemClickListener addItemListener(String userid, UserItem item) {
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
     * Every row gets the same view type, chosen from haveListData rather than from its position.
     */
    private class UserAdapter extends BaseAdapter<Holder, UserItem> {

        public UserAdapter(Context context, ArrayList<UserItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // 0 is a user row, 1 the empty-state row.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(
                    R.layout.item_userlist_ban_kick_list, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                UserItem item = getItem(position);
                // Skips the null placeholder in case it is bound before haveListData changes.
                if (item != null) {
                    User user = item.user;
                    holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(user.gender);
                    holder.infoView.setLevel(user.rank_id);

                    // An empty or null summary falls back to the text loaded in afterOnCreate.
                    if (TextUtils.isEmpty(user.summary)) {
                        holder.tv_sumary.setText(defaultSumary);
                    } else {
                        holder.tv_sumary.setText(user.summary);
                    }

                    // The label depends on the entry type; tapping it calls removeBlack.
                    if (item.type == BAN) {
                        holder.tv_status.setText(getResources().getString(R.string.GuanLi_txt_6));
                    } else {
                        holder.tv_status.setText(getResources().getString(R.string.GuanLi_txt_12));
                    }
                    // The key holds the type, so a user who is both banned and kicked gets two
                    // listeners, e.g. "42_0" and "42_1".
                    holder.tv_status.setOnClickListener(addItemListener(user.userid + "_" + item.type, item));

                }
            } else {
                // Stretches the empty-state row to the RecyclerView's current size so it fills the
                // view.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

    }

    /**
     * Views are looked up once per holder; empty-state rows never have these fields read.
     */
    private class Holder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public TextView tv_status;
        public AutofitTextView tv_sumary;

        public Holder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            tv_sumary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }

    /**
     * Pairs a user with BAN or KICK so one list can hold both kinds.
     */
    private class UserItem implements Serializable {
        public User user;
        public int type;
    }

    /**
     * Bound to each row's tv_status and acts only on clicks from that view.
     */
    private class ItemClickListener implements View.OnClickListener {
        private UserItem mItem;
        private User mUser;

        public ItemClickListener(UserItem item) {
            mItem = item;
            mUser = mItem.user;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_status:
                    removeBlack(mItem);
                    break;
            }
        }
    }

    /**
     * A ban is handed to the host and removed from the list at once, but only when a listener is
     * set; a kick is lifted on the server first.
     */
    private void removeBlack(final UserItem user) {
        if(user.type==BAN) {
            if (listener != null) {
                listener.onRemoveBan(user.user.userid);
                removeUserItem(user);
                mUserAdapter.notifyDataSetChanged();
            }
        }else if(user.type==KICK) {
            // The room number and user id are part of the path, so no query parameters are sent.
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/live/unkickout/" + mRoomNumber + "/" + user.user.userid + "?", null, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String response) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseresult = gson.fromJson(response, ResponseResult.class);
                        // The row is removed only after the server confirms with "200".
                        if (responseresult.getApi_code().equals("200")) {
                            removeUserItem(user);
                            mUserAdapter.notifyDataSetChangedHandler();
                        } else {
                            // The server message is shown, with BlackList_txt_1 passed to
                            // getApi_msg.
                            showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.BlackList_txt_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }


    /**
     * Removes by object reference; when the last entry goes, the list becomes [null] and
     * haveListData false, giving the empty-state view.
     */
    private void removeUserItem(UserItem user) {
        mUsers.remove(user);
        if (mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        }
    }

    /**
     * Without a listener, the back button does nothing and ban entries cannot be removed.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onRemoveBan gets the user id of the ban to lift; onClose is called from the back button.
     */
    public interface Listener {
        void onRemoveBan(String userId);

        void onClose();
    }

}
