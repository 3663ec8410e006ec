/*
 * Shows a paged list of users found for a search keyword and lets the user open a profile or
 * follow and unfollow from each row. setSearchKey stores the keyword and, once the view exists,
 * resets the list and requests page 0. getUserList tags each request with an id, applies only the
 * newest response to mUsers, and then posts searchKeyListData. onListDataChange handles that event
 * on the main thread: it ends the pull animations, adds or removes a null placeholder row for the
 * empty page, and redraws the adapter. Follow and unfollow requests update the row's flag and the
 * app's follow count, then post events, and onFollowChanged copies follow flags from any
 * FollowEvent into the list.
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
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private String searchKey;
    private UserAdapter mUserAdapter;

    /**
     * This is the same list passed to the adapter in initList, and it is only changed in place, so
     * the adapter sees changes after notifyDataSetChanged. When there are no results it holds a
     * single null entry, which stands for the empty page.
     */
    private ArrayList<User> mUsers;

    /**
     * Shown in a row whose summary is empty, and read from resources in afterOnCreate.
     */
    private String defaultSumary;

    /**
     * pageNo is a zero-based page index sent as "page". pageNum is the page size sent as "num",
     * and it is also used to decide whether another page may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;

    private final static int MODE_REFRESH = 0;//刷新数据
    private final static int MODE_LOADMORE = 1;//加载更多数据
    private int currentMode = MODE_REFRESH;//处理模式，代表当前是从服务器什么方式加载数据

    private int searchCount = 0;//当前搜索次数，当大于0表示正在搜索，用用来判断什么时候回调数据集变更时间

    /**
     * Each request keeps its own copy of this counter's new value, and the success handler
     * compares that copy with the current value.
     */
    private int lastSearchId = 0;//最近一次搜索的编号

    /**
     * A single event object is reused for every refresh post, and its type routes each post to
     * onListDataChange.
     */
    private SearchKeyListData searchKeyListData = new SearchKeyListData();

    /**
     * Caches listeners by userid, so binding a row again reuses its listener. The cache is cleared
     * whenever the list contents are replaced.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * False while the list holds only the placeholder. It decides the view type and layout for
     * every position.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stays subscribed for the fragment's lifetime and is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        initList();
        // This covers a keyword given to setSearchKey before rv_users existed, when that method
        // only stored it.
        if (!TextUtils.isEmpty(searchKey)) {//当搜索词存在时开始搜索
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
                // A pull-down restarts at page 0 in refresh mode, so a successful response
                // replaces the list instead of appending to it.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // For example, 30 loaded users with pageNum 15 gives pageNo 2, the third page.
                // Footer pulling is enabled only when the size is a nonzero multiple of pageNum,
                // so this division is exact.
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
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }


    public void setSearchKey(String key) {
        this.searchKey = key;
        if (rv_users != null) {//rv_users不为空时才开始搜索，否则保存搜索词，等rv_users初始化后再开始搜索
            mUsers.clear();
            clearItemListener();
            // The parameter is ignored, so passing null works. This shows the empty placeholder
            // and stops the pull animations right away, before the new request returns.
            onListDataChange(null);//此处手动调用通知adapter更新状态
            pageNo = 0;
            currentMode = MODE_REFRESH;
            getUserList();
        }
    }


    private void getUserList() {
        searchCount++;
        // Each call gets a fresh id, which the callbacks below capture.
        final int searchId = ++lastSearchId;
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("condition", searchKey);
        param.add("page", String.valueOf(pageNo));
        param.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/search-friend?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                searchCount--;
                // This handler does not compare searchId, so any failed request re-checks the
                // footer and posts a refresh, which ends the pull animations. For example, with
                // pageNum 15, 30 users gives 30 % 15 == 0 and enables the footer, while 22 users
                // gives 7 and disables it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {// 当前获取的数据个数和最大请求个数相等时，可以加载更多
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String result) {
                searchCount--;
                // Overlapping searches can finish out of order. Only the response to the most
                // recent request is applied, and earlier ones are dropped. Otherwise an
                // older keyword's results could overwrite a newer one's.
                if (searchId == lastSearchId) {//只有最近一次搜索才通知变更
                    try {
                        Gson gson = new Gson();
                        UserListResponse response = gson.fromJson(result, UserListResponse.class);
                        if (response.getApi_code().equals("200")) {
                            ArrayList<User> list = response.data;
                            // currentMode is read when the response arrives, not when the request
                            // was sent. In refresh mode, old rows and their listeners are dropped
                            // only after a 200 response, so a failed refresh keeps what was shown.
                            if (currentMode != MODE_LOADMORE) {
                                mUsers.clear();
                                clearItemListener();
                            }
                            // A null or empty page adds nothing to the list.
                            if (list != null && list.size() != 0) {
                                mUsers.addAll(list);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // This runs even when parsing failed, because the catch above swallows any
                    // exception and leaves mUsers as it was.
                    if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {// 当前获取的数据个数和最大请求个数相等时，可以加载更多
                        pullView.setCanPullFoot(true);
                    } else {
                        pullView.setCanPullFoot(false);
                    }
                    // Posting instead of calling directly routes the update through
                    // onListDataChange on the main thread.
                    EventBus.getDefault().post(searchKeyListData);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SearchKeyListData searchKeyListData) {
        // Ends both the header and the footer animations, because the event does not say which
        // pull started the load.
        pullView.headFinish();
        pullView.footFinish();
        if (mUsers != null) {
            // remove(null) removes only the first null. Only one placeholder exists at a time,
            // because it is removed here before being added again.
            mUsers.remove(null);//先移除之前的空页面占位对象
        }
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // The single null entry gives the adapter one row, and with haveListData false that
            // row uses the empty-data layout.
            mUsers.add(null);//空数据时应用一个null对象显示一个空页面
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for userid if one exists. Otherwise it creates one bound to the
     * given User. The first User object cached for an id stays in use until clearItemListener
     * runs.
     */
    private ItemClickListener addItemListener(String userid, User User) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(User);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private User mItem;

        public ItemClickListener(User item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // The row and the status icon share one listener, and the view id tells them apart.
            // The row opens the profile, and the icon toggles following based on the current
            // is_follow.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status:
                    // Only "1" counts as followed. Any other value, including null, leads to
                    // followUser.
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }
        }
    }


    private class UserAdapter extends BaseAdapter<Holder, User> {

        public UserAdapter(Context context, ArrayList<User> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type: 0 for user rows and 1 for the empty page.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Chooses the layout from haveListData rather than viewType. Both come from the same
            // flag, so they match.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder vh, int position) {
            if (haveListData) {
                User item = getItem(position);
                // Skips binding for a null entry.
                if (item != null) {
                    vh.avatarView.setAvatarUrl(NetConfig.getAvatar(item.userid, item.update_avatar_time));
                    vh.avatarView.setVipTime(item.vip_util);
                    vh.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    vh.infoView.setNick(item.nickname);
                    vh.infoView.setGender(item.gender);
                    vh.infoView.setLevel(item.rank_id);

                    if (TextUtils.isEmpty(item.summary)) {
                        vh.tv_sumary.setText(defaultSumary);
                    } else {
                        vh.tv_sumary.setText(item.summary);
                    }
                    if ("1".equals(item.is_follow)) {
                        vh.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
                    } else {
                        vh.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
                    }
                    // Both views get the same cached listener for this userid.
                    vh.iv_status.setOnClickListener(addItemListener(item.userid, item));
                    vh.itemView.setOnClickListener(addItemListener(item.userid, item));
                }
            } else {
                // Stretches the placeholder row to the size of the RecyclerView, so the empty page
                // fills the visible area.
                vh.itemView.getLayoutParams().height = rv_users.getHeight();
                vh.itemView.getLayoutParams().width = rv_users.getWidth();
            }

        }
    }

    /**
     * The four fields are read only when haveListData is true, which means the row was inflated
     * from the summary layout.
     */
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


    private void followUser(final User user) {
        // Following yourself is refused by comparing against the logged-in user's id, and no
        // request is sent.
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
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(result, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // The flag is changed on the shared User object, so the row and its cached
                        // listener both see the new state.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        UserInfo info = App.getApp().getUserInfo();
                        // The count is stored as a string, so the value from getFavNumInt() plus
                        // one is written back as text.
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        // Shows the server's message, or the fallback string if there is none.
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }

                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    private void unfollowUser(final User user) {
        // Works like followUser with "0" and a count minus one, but has no check against the
        // logged-in user's id.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(result, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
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
     * Runs on the main thread, like the other list changes. It only updates the flags and then
     * posts the refresh event, which is handled on the main thread to redraw the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Updates every entry whose userid matches the event, then posts a refresh whether or not
        // any entry matched.
        for (User user : mUsers) {
            // the empty-page placeholder is a null entry
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
    }
}
