/*
 * Shows a paged list of users matching a SearchParams filter read from the launching intent, with
 * pull-down refresh and pull-up load-more. getUserList sends the filters and page to the filter
 * endpoint. Its callback replaces or appends to mUsers depending on currentMode, sets whether the
 * footer can be pulled, and posts a SearchResultListData on the default EventBus. onListDataChange
 * receives that post on the main thread, ends the pull and progress indicators, switches between
 * user rows and a single empty-state row, and refreshes the adapter. Follow toggles update the
 * User, the app's follow count and the list through further bus posts.
 */
package com.bratetix.taobaobei.module.user.search;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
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

public class SearchResultActivity extends BaseActivity {

    /**
     * currentMode holds one of these two values, and only MODE_LOADMORE keeps existing rows when a
     * page arrives.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private ImageView iv_back;
    private ArrayList<User> mUsers;
    /**
     * Caches one click listener per userid, reused across binds. It is cleared on refresh and on
     * destroy so no listener outlives the User object it holds.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;


    private MyRecyclerView rv_users;
    private PullLayout pullView;


    private UserAdapter mUserAdapter;
    private SearchParams mParams;

    /**
     * Zero-based page index sent as the "page" parameter. Refresh resets it to 0, and load-more
     * derives it from the row count.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num", and also the unit for deciding whether another page may exist.
     */
    private int pageNum = 15;

    private int currentMode = MODE_REFRESH;//当前是刷新还是加载更多操作

    /**
     * The given intent is retargeted to this activity and must already carry a SearchParams under
     * "searchkey", because getUserList reads mParams fields directly.
     */
    public static void startFrom(Context context, Intent it) {
        if (it == null) {
            it = new Intent(context, SearchResultActivity.class);
        } else {
            it.setClass(context, SearchResultActivity.class);
        }
        context.startActivity(it);
    }

    /**
     * Puts params under the "searchkey" key that onGetIntent reads back.
     */
    public static void startFrom(Context context, SearchParams params) {
        Intent it = new Intent(context, SearchResultActivity.class);
        it.putExtra("searchkey", params);
        context.startActivity(it);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_user_result);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mParams = (SearchParams) intent.getSerializableExtra("searchkey");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes this activity to list-change and follow events until onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Loaded before the first request so that rows with an empty summary have fallback text
        // when they are bound.
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        // The list and adapter must exist before getUserList runs, because its callbacks read
        // mUsers.
        initList();
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // Refresh restarts from page 0, and the success callback then clears mUsers before
                // adding the new page.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Computes the next page index from the rows already loaded: with 30 rows and
                // pageNum 15, pageNo becomes 2. The footer is only enabled when the count is a
                // whole multiple of pageNum, so this division has no remainder.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }


    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The adapter shares the mUsers list itself, so later edits to mUsers show after
     * notifyDataSetChanged.
     */
    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(this, mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(this));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("time_type", mParams.time);
        // mParams.gender must be non-null, and "-1" leaves gender out of the query.
        if (!mParams.gender.equals("-1")) {
            params.add("gender", mParams.gender);
        }
        // Age, constellation and city are each sent only when non-empty, so an empty value applies
        // no filter on that field.
        if (!TextUtils.isEmpty(mParams.age)) {
            params.add("age_type", mParams.age);
        }
        if (!TextUtils.isEmpty(mParams.star)) {
            params.add("constellation", mParams.star);
        }
        if (!TextUtils.isEmpty(mParams.city)) {
            params.add("city_id", mParams.city);
        }

        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/filter?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Even on failure the footer flag is recomputed and the list event posted, so the
                // pull indicators and the progress view still close.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    UserListResponse responseResult = gson.fromJson(string, UserListResponse.class);
                    // Only an api_code of "200" changes the list. Any other code, or a parse
                    // failure, leaves mUsers as it was.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<User> users = responseResult.data;
                        // Refresh replaces the rows and clears cached listeners so the new User
                        // objects get new listeners. Load-more appends instead.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                // Footer pull stays enabled only when the count is a nonzero multiple of pageNum.
                // With 15 or 30 rows another page is allowed; with 22 rows (a short last page) or
                // 0 rows it is not.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The handler for this post runs on the main thread and redraws the list.
                EventBus.getDefault().post(searchKeyListData);
            }

        });
    }

    /**
     * A single reused instance that carries no data and only signals that mUsers changed.
     */
    private SearchResultListData searchKeyListData = new SearchResultListData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SearchResultListData event) {
        // Both ends are finished whichever pull started the request, and then the blocking
        // progress view is closed.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Removes the empty-state placeholder if one is present, so the size check below counts
        // only real users.
        mUsers.remove(null);
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // A single null row stands in for the empty state, and the adapter shows
            // layout_emptydata for it.
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();

    }


    /**
     * Chooses the row layout for every position: user rows when true, the empty-state layout when
     * false.
     */
    private boolean haveListData = true;

    private class UserAdapter extends BaseAdapter<Holder, User> {

        public UserAdapter(Context context, ArrayList<User> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // All positions share one view type, switched by haveListData, so flipping it makes
            // the RecyclerView inflate the other layout.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                User user = getItem(position);
                // Skips null entries such as the empty-state placeholder.
                if (user != null) {
                    holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid,user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(user.gender);
                    holder.infoView.setLevel(user.rank_id);
                    if (TextUtils.isEmpty(user.summary)) {
                        holder.tv_sumary.setText(defaultSumary);
                    } else {
                        holder.tv_sumary.setText(user.summary);
                    }
                    // "1".equals also handles a null is_follow, which shows the not-followed icon.
                    if ("1".equals(user.is_follow)) {
                        holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
                    } else {
                        holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
                    }
                    // The same cached listener serves both views and tells them apart by view id.
                    holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            } else {
                {
                    // Stretches the empty-state row to the RecyclerView's current width and height
                    // so it fills the list.
                    ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                    params.height = rv_users.getHeight();
                    params.width = rv_users.getWidth();
                }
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

    /**
     * Holds the User from the first bind of its userid, and addItemListener reuses it until the
     * cache is cleared.
     */
    private class ItemClickListener implements View.OnClickListener {

        private User mItem;

        public ItemClickListener(User i) {
            mItem = i;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The profile opens only when the clicked view's id is userRL, so the root of
                // item_userlist_summary needs that id for row clicks to act.
                case R.id.userRL:
                    UserInfoActivity.startFrom(SearchResultActivity.this, mItem.userid);
                    break;
                case R.id.iv_status:
                    // Toggles based on the cached User's is_follow, which the follow callbacks and
                    // onFollowChanged keep current.
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }
        }
    }

    private String defaultSumary;

    /**
     * Returns the cached listener for userid, creating one on first use. A userid that appears
     * twice, or a load-more page that repeats a user, shares the first listener and its User
     * object.
     */
    private ItemClickListener addItemListener(String userid, User i) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(i);
            mUserInfoListeners.put(userid, listener);
        }

        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private void followUser(final User user) {
        // Following yourself is refused with a toast, and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            // No query params are passed, because the target userid travels in the path.
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + user.userid + "?", null, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String string) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                        if (responseresult.getApi_code().equals("200")) {
                            // Marks the User as followed, then broadcasts. The FollowEvent reaches
                            // onFollowChanged here, which syncs every entry with this userid, and
                            // the list event redraws the list.
                            user.is_follow = "1";
                            FollowEvent event = new FollowEvent(user.userid, user.is_follow);
                            EventBus.getDefault().post(event);
                            EventBus.getDefault().post(searchKeyListData);
                            UserInfo ui = App.getApp().getUserInfo();
                            // Raises the shared follow count by one and posts the UserInfo object
                            // so that its subscribers refresh.
                            ui.follow_num = String.valueOf(ui.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            showToastShort(responseresult.getApi_msg(getResources().getString(R.string.User_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }


    /**
     * Mirrors followUser without the self check. On success it sets is_follow to "0", posts the
     * same events, and lowers the follow count by one.
     */
    private void unfollowUser(final User user) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        FollowEvent event = new FollowEvent(user.userid, user.is_follow);
                        EventBus.getDefault().post(event);
                        EventBus.getDefault().post(searchKeyListData);
                        UserInfo ui = App.getApp().getUserInfo();
                        ui.follow_num = String.valueOf(ui.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * Runs on the main thread, like the list changes. Posting SearchResultListData redraws the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Matches by userid so every row for that user changes, skipping the null placeholder.
        for (User u : mUsers) {
            if (u != null && u.userid.equals(event.userid)) {
                u.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
    }


}
