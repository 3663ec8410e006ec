/*
 * Lists the users that match a search key, fetched from the server's search endpoint in pages of
 * 15, and lets the user follow, unfollow or open any listed user. Pull-to-refresh,
 * pull-to-load-more and setSearchKey all go through getUserList, which fills mUsers and posts
 * searchKeyListData on EventBus. onListDataChange receives that event on the main thread, ends the
 * pull animations and redraws. Follow changes travel as FollowEvent, so rows in this list and any
 * other subscriber stay in step. mUsers holds a single null placeholder whenever there are no
 * results, and the adapter then draws one full-size empty view.
 */
package com.bratetix.taobaobei.module.user.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.bratetix.taobaobei.pojo.user.UserListResponse;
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

public class UserListFragment extends BaseFragment {

    /**
     * Set before each request; on success, any mode other than MODE_LOADMORE replaces the list and
     * MODE_LOADMORE appends to it.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    private ArrayList<User> mUsers;

    private String searchKey;
    /**
     * Zero-based page sent to the server; pageNum is the page size, also used to tell whether more
     * pages may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private String defaultSumary;
    private int currentMode = MODE_REFRESH;
    /**
     * Incremented for every request so each response can tell whether a newer request has started
     * since.
     */
    private int searchCount = 0;
    /**
     * One shared event object; posting it only tells onListDataChange to redraw and carries no
     * data.
     */
    private SearchKeyListData searchKeyListData = new SearchKeyListData();
    /**
     * Chooses between real rows and the single empty-data row; set by onListDataChange and read by
     * the adapter.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_userlist_search);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers with EventBus before the base setup runs; onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);

        // The list and adapter must exist before the first fetch, because the response callback
        // writes to mUsers and onListDataChange redraws through the adapter.
        initList();

        // A key given by setSearchKey before the views existed is only stored; it is loaded here.
        if (!TextUtils.isEmpty(searchKey)) {
            getUserList();
        }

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
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Derives the next page from what is loaded, e.g. 30 users with pageNum 15 gives
                // page 2.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        LinearLayoutManager lay = new LinearLayoutManager(getActivity());
        rv_users.setLayoutManager(lay);
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Caches one click listener per userid so rebinding a row reuses the same listener; created
     * lazily by addItemListener.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * Once the views exist, wipes the list, redraws it as empty, then fetches page 0 for the new
     * key.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        if (rv_users != null) {
            mUsers.clear();
            clearItemListener();
            onListDataChange(null);
            pageNo = 0;
            currentMode = MODE_REFRESH;
            getUserList();
        }
    }


    private void getUserList() {

        // Numbers each request. A response applies only when no newer request has been made
        // since.
        final int requestId = ++searchCount;
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("type", "person");
        param.add("condition", searchKey);
        param.add("page", String.valueOf(pageNo));
        param.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/search?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                // More pages are offered only when the count is a nonzero multiple of pageNum: 30
                // allows pulling the footer, 22 or 0 does not.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted on failure too, so the pull header and footer always stop.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                // only the latest outstanding request updates the list
                if (requestId == searchCount) {

                    try {
                        Gson g = new Gson();
                        UserListResponse responseResult = g.fromJson(string, UserListResponse.class);
                        // Only a "200" api code changes the list; any other code, or a parse
                        // error, leaves it as it was.
                        if (responseResult.getApi_code().equals("200")) {
                            ArrayList<User> users = responseResult.data;
                            if (currentMode != MODE_LOADMORE) {
                                mUsers.clear();
                                // Cached listeners hold the old User objects, so they are dropped
                                // along with the rows they belong to.
                                clearItemListener();
                            }
                            if (users != null && users.size() != 0) {
                                mUsers.addAll(users);
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                        pullView.setCanPullFoot(true);
                    } else {
                        pullView.setCanPullFoot(false);
                    }
                    EventBus.getDefault().post(searchKeyListData);
                }
            }
        });
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SearchKeyListData event) {
        pullView.headFinish();
        pullView.footFinish();
        // Drops the placeholder first so it is never counted as a result; remove(null) takes out
        // only the first null.
        mUsers.remove(null);
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // placeholder item for the empty view
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for this userid, or makes and stores one bound to item.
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

    private void followUser(User item) {
        // Following yourself is refused with a toast and no request is sent.
        if (item.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + item.userid + "?", null, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String string) {
                    try {
                        Gson g = new Gson();
                        ResponseResult responseresult = g.fromJson(string, ResponseResult.class);
                        if (responseresult.getApi_code().equals("200")) {
                            item.is_follow = "1";
                            // On success the flag is set on this row and announced through
                            // FollowEvent; the list is redrawn, the signed-in user's follow_num
                            // goes up by one, and the updated UserInfo is posted.
                            EventBus.getDefault().post(new FollowEvent(item.userid, item.is_follow));
                            EventBus.getDefault().post(searchKeyListData);
                            UserInfo userInfo = App.getApp().getUserInfo();
                            userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() + 1);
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
    }

    private void unfollowUser(User item) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + item.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson g = new Gson();
                    ResponseResult responseresult = g.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // Mirrors followUser: clears the flag, announces it, redraws, and lowers
                        // the signed-in user's follow_num by one.
                        item.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(item.userid, item.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        UserInfo userInfo = App.getApp().getUserInfo();
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() - 1);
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
     * Runs on the main thread. Every row with the matching userid is updated, and the null
     * placeholder is skipped. The redraw is then posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        for (User u : mUsers) {
            if (u != null && u.userid.equals(event.userid)) {
                u.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
    }

    private class UserAdapter extends BaseAdapter<Holder, User> {

        public UserAdapter(Context c, ArrayList<User> datas) {
            super(c, datas);
        }

        /**
         * Every row shares one type, picked by haveListData, so the empty view and user rows never
         * mix.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(
                    getContext()).inflate(R.layout.item_userlist_summary,
                    parent, false) : LayoutInflater.from(
                    getContext()).inflate(R.layout.layout_emptydata,
                    parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            Holder holder = new Holder(itemView);
            return holder;
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                User item = getItem(position);
                if (item == null) {
                    return;
                }

                // Each view is set on every bind because holders are reused for different users.
                holder.avatarView.setAvatarUrl(NetConfig.getAvatar(item.userid, item.update_avatar_time));
                holder.avatarView.setVipTime(item.vip_util);
                holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                holder.infoView.setNick(item.nickname);
                holder.infoView.setGender(item.gender);
                holder.infoView.setLevel(item.rank_id);

                if (TextUtils.isEmpty(item.summary)) {
                    holder.tv_sumary.setText(defaultSumary);
                } else {
                    holder.tv_sumary.setText(item.summary);
                }

                // Only the string "1" means followed; any other value, null included, shows the
                // not-followed icon.
                if ("1".equals(item.is_follow)) {
                    holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
                } else {
                    holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
                }

                // Both the icon and the whole row get the same listener; onClick tells them apart
                // by view id.
                holder.iv_status.setOnClickListener(addItemListener(item.userid, item));
                holder.itemView.setOnClickListener(addItemListener(item.userid, item));
            } else {
                // Stretches the empty-data view to fill the RecyclerView.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_status;

        public AutofitTextView tv_sumary;

        public Holder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
            tv_sumary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private User mItem;

        public ItemClickListener(User item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // The follow icon toggles following from the current flag; a click on the view with id
            // userRL opens that user's profile.
            switch (v.getId()) {
                case R.id.iv_status:
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
            }
        }
    }
}
