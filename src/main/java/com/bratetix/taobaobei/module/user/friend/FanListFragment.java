/*
 * Shows the signed-in user's fans in a pull-to-refresh list, loaded page by page from the w1/fans
 * endpoint; each row opens a profile or toggles a follow. Every network result, success or
 * failure, ends by posting the shared FanListData instance on EventBus. onListDataChange receives
 * it on the main thread, stops the pull animations, chooses between real rows and a single
 * empty-state row, and redraws. Follow and unfollow change the item's is_follow in place, post
 * FollowEvent and the updated UserInfo, and repost FanListData so the icon is redrawn. EventBus
 * registration lasts from onCreate to onDestroy.
 */
package com.bratetix.taobaobei.module.user.friend;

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
import com.bratetix.taobaobei.pojo.user.FanFavItem;
import com.bratetix.taobaobei.pojo.user.FanFavListResponse;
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

public class FanListFragment extends BaseFragment {
    private MyRecyclerView rv_users;
    private PullLayout pullView;

    /**
     * Backing list shared with UserAdapter; when a load leaves it empty, onListDataChange puts one
     * null entry in it as the empty-state placeholder.
     */
    private ArrayList<FanFavItem> mUsers;

    private UserAdapter mUserAdapter;

    private String defaultSumary;

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Zero-based page to request next; a load-more recomputes it from mUsers.size(), e.g. 30
     * loaded items / 15 gives page 2.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    /**
     * Read in onHttpSuccess to decide whether the returned page replaces mUsers (refresh) or is
     * appended (load-more).
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Click listeners cached by userid so that rebinding a row reuses one instance; emptied
     * whenever a refresh replaces the list.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * Single instance used only as a redraw signal; its contents are never read, and its type
     * alone routes it to onListDataChange.
     */
    private FanListData searchKeyListData;

    /**
     * Selects the adapter's view type: true for real user rows, false for one full-size empty-data
     * row.
     */
    private boolean haveListData = true;

    public FanListFragment() {
        searchKeyListData = new FanListData();
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pairs with the unregister in onDestroy; between the two, the @Subscribe methods receive
        // FanListData and FollowEvent posts.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        pullView.setDelayDist(150f);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initList must run before getUserList, because the response callbacks and
        // onListDataChange dereference mUsers and mUserAdapter.
        initList();
        showProgress();
        getUserList();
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
                // Pulling down restarts from page 0 in refresh mode, so the response replaces the
                // whole list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Integer division gives the next page: with 30 items and pageNum 15, pageNo
                // becomes 2. Foot pulling is only enabled when the size is an exact multiple of
                // pageNum, so no partial page is requested twice.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, which hold User references, before detaching from EventBus.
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

    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Fans are always requested for the signed-in user's own id.
        params.add("target_id", App.getApp().getUserInfo().userid);
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/fans?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // A non-empty list whose size is a multiple of pageNum may have more pages, so
                // load-more is allowed; a partial last page or an empty list disables it. For
                // example, 45 items enables it, while 47 or 0 disables it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posting even on failure makes onListDataChange stop the pull animations and
                // dismiss the progress indicator.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    FanFavListResponse responseResult = gson.fromJson(json, FanFavListResponse.class);
                    // Only API code "200" changes the list; any other code, or an exception while
                    // parsing, leaves mUsers as it was.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<FanFavItem> users = responseResult.data;
                        // A refresh removes the old rows, including any placeholder null, and
                        // their listeners before the new page is added; a load-more keeps them and
                        // appends.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        // An empty or missing page adds nothing; if a refresh leaves mUsers empty,
                        // onListDataChange turns that into the empty state.
                        if (users == null || users.size() == 0) {

                        } else {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }

                // Same load-more rule as the failure path, now applied to the updated list.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }

                EventBus.getDefault().post(searchKeyListData);
            }
        });

    }

    /**
     * Delivered on the main thread, so the view calls below are legal whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(FanListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // The list has real data when its first entry is non-null. Otherwise a single null is
        // inserted so the adapter has one item to render as the empty-data view; the isEmpty check
        // stops repeated posts from adding a second null.
        if (mUsers != null && mUsers.size() != 0 && mUsers.get(0) != null) {
            haveListData = true;
        } else {
            haveListData = false;
            if (mUsers.isEmpty()) {
                mUsers.add(null);
            }
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for userid, creating it on first use. Because the cache is keyed
     * only by userid, a listener keeps the User it was created with until clearItemListener runs.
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
     * Dispatches on the clicked view's id: the row opens the user's profile, and the status icon
     * toggles follow based on the is_follow value in mItem.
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
                    // "1" means already followed; any other value, including null, is treated as
                    // not followed.
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }
        }
    }

    private class UserAdapter extends BaseAdapter<Holder, FanFavItem> {

        public UserAdapter(Context context, ArrayList<FanFavItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one type, so the whole list switches between real rows and the empty
            // row at once.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (!haveListData) {
                // Stretches the empty row to the RecyclerView's current size so the empty-data
                // layout fills the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
                return;
            }
            FanFavItem item = getItem(position);
            // Skips the null placeholder if it is bound while haveListData is still true.
            if (item == null) {
                return;
            }
            User user = item.getUser();
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
            holder.avatarView.setVipTime(user.vip_util);
            holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
            holder.infoView.setNick(user.nickname);
            holder.infoView.setGender(user.gender);
            holder.infoView.setLevel(user.rank_id);
            // Falls back to the text loaded in afterOnCreate when the user has no summary.
            if (TextUtils.isEmpty(user.summary)) {
                holder.tv_sumary.setText(defaultSumary);
            } else {
                holder.tv_sumary.setText(user.summary);
            }
            if ("1".equals(user.is_follow)) {
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
            } else {
                holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
            }
            // The icon and the whole row share one cached listener, which branches on the view id.
            holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
            holder.itemView.setOnClickListener(addItemListener(user.userid, user));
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

    private void followUser(User user) {
        // Following oneself is refused locally with a toast, and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {//不能关注自己
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            // The target id goes in the URL path, and no query parameters are passed.
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + user.userid + "?", null, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String json) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseresult = gson.fromJson(json, ResponseResult.class);
                        if (responseresult.getApi_code().equals("200")) {
                            // Updates the shared User in place, so the cached listener and the
                            // adapter both see the new state; the FanListData post then redraws
                            // the icon.
                            user.is_follow = "1";
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(searchKeyListData);
                            UserInfo info = App.getApp().getUserInfo();
                            // Sets follow_num to getFavNumInt() plus one (12 gives "13"), then
                            // posts the updated UserInfo to other subscribers.
                            info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            // Any non-200 code shows a toast with getApi_msg, passing it the
                            // User_tip_1 string.
                            showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }

    }

    /**
     * Mirrors followUser without the self check: on success it sets is_follow to "0" and lowers
     * follow_num by one.
     */
    private void unfollowUser(User user) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(json, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(searchKeyListData);
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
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
     * Runs on the main thread, like every other change to the list, and only updates the item
     * data. The redraw is left to the FanListData post, which is delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Every entry with the event's userid is updated. This fragment also receives the
        // FollowEvent it posts itself, which sets the same value again and triggers one more
        // redraw.
        for (FanFavItem item : mUsers) {
            // the empty-list placeholder is a null entry
            if (item == null) {
                continue;
            }
            User user = item.getUser();
            if (user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
    }

}
