/*
 * Shows the signed-in user's follow list in a pull-to-refresh list, loaded one page at a time from
 * the follows endpoint using page and num parameters. When the fragment first becomes visible,
 * initList builds the list and adapter before getUserList runs, because the request callbacks
 * write into mUsers. Every load result, follow toggle and FollowEvent posts the single FavListData
 * instance. onListDataChange then runs on the main thread: it ends the pull indicators, chooses
 * between user rows and the empty view, and redraws. Row click listeners are cached per user id
 * and cleared on each refresh and on destroy, so a refreshed list gets listeners bound to its new
 * User objects.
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

public class FavListFragment extends BaseFragment {

    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    /**
     * Click listeners keyed by user id and created on demand by addItemListener; one listener
     * serves both a row and its follow icon.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    private ArrayList<FanFavItem> mUsers;
    /**
     * Zero-based page to request next; a refresh resets it to 0 and a load-more derives it from
     * how many items are already held.
     */
    private int pageNo = 0;
    /**
     * Page size sent as num. It is also used to judge whether another page may exist: only a full
     * multiple of it allows pulling the footer.
     */
    private int pageNum = 15;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Tells the response handler whether to replace the list (refresh) or append to it (load
     * more).
     */
    private int currentMode = MODE_REFRESH;

    /**
     * One shared instance posted as a signal that the list changed; onListDataChange does not read
     * its contents.
     */
    private FavListData searchKeyListData = new FavListData();

    /**
     * False when the list has no real items; the adapter then renders a single empty-state row
     * instead of user rows.
     */
    private boolean haveListData = true;
    /**
     * Fallback text shown when a user has no summary.
     */
    private String defaultSumary;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so list-change and follow events reach
        // this fragment for its whole lifetime, even while it is hidden.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initList must come before getUserList because the response handlers and onListDataChange
        // use mUsers and mUserAdapter.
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
                // Pulling down reloads from the first page, and MODE_REFRESH makes the response
                // replace everything held.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page is the number of items held divided by the page size. For example,
                // 30 items with pageNum 15 gives page 2, which is the third page.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, which hold User references, before the bus registration
        // ends.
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
//关注列表参数：user_id
        HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        // The follow list is always requested for the signed-in user's id.
        requestParam.add("user_id", App.getApp().getUserInfo().userid);
        requestParam.add("page", String.valueOf(pageNo));
        requestParam.add("num", String.valueOf(pageNum));

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/follows?", requestParam, new HttpListener() {
            @Override
            public void onException(Throwable e) {

                // On failure the list is unchanged, so footer pulling is recomputed from the
                // current size. The shared event still fires, which stops the pull animation and
                // hides the progress indicator.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    FanFavListResponse responseResult = gson.fromJson(response, FanFavListResponse.class);
                    // Only code "200" changes the list. Any other code, or a parse exception,
                    // leaves the list as it is, but the footer update and redraw below still run.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<FanFavItem> users = responseResult.data;
                        // A refresh clears the rows and cached listeners before adding the new
                        // page, even when that page is empty.
                        if (currentMode != MODE_LOADMORE) {// 说明刷新了
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                // Footer pulling stays on only for a non-empty multiple of pageNum: 15 or 30 items
                // allow it, while 20 or 0 do not.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(FavListData event) {
        // Both pull indicators are finished because the event does not say which gesture started
        // the load.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();

        // A null mUsers.get(0) means the empty-state placeholder is still the only content.
        if (mUsers == null || mUsers.size() == 0 || mUsers.get(0) == null) {
            haveListData = false;
            if (mUsers.size() == 0) {
                // A single null placeholder gives the adapter one row into which it inflates the
                // empty layout.
                mUsers.add(null);
            }
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for this user id, or creates one around item on first use. Later
     * calls with a different User object for the same id keep the first object until
     * clearItemListener runs.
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

    private class ItemClickListener implements View.OnClickListener {

        private User mItem;

        public ItemClickListener(User item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // One listener serves two views, so the clicked view's id picks the action; clicks on
            // views with any other id do nothing.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status:
                    // An is_follow of "1" means the user is currently followed, so the click
                    // unfollows; any other value, including null, sends a follow request.
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }
        }
    }

    private void followUser(User user) {
        // Following yourself is refused locally with a toast, and no request is sent.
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
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(response, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // The shared User is updated in place, so the adapter shows the new icon
                        // on the next redraw.
                        user.is_follow = "1";
                        // This FollowEvent also reaches onFollowChanged in this fragment, which
                        // updates every row holding this user id.
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        //修正关注数
                        UserInfo info = App.getApp().getUserInfo();
                        // The signed-in user's follow count goes up by one, and the updated
                        // UserInfo is posted for other subscribers.
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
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

    private void unfollowUser(User user) {
        // Works like followUser but without the self check; on success it sets is_follow to "0"
        // and lowers the follow count by one.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(response, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        //修正关注数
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
     * This runs on the main thread, like the list updates, and only edits item state. Reposting
     * FavListData refreshes the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {

        // Rows are matched by user id, so every entry for that user is updated; the null
        // empty-state placeholder is skipped.
        for (FanFavItem m : mUsers) {
            if (m == null) {
                continue;
            }
            User user = m.getUser();
            if (user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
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
     * Adapter over mUsers whose row type follows haveListData rather than the position, so all
     * rows in one pass use the same layout.
     */
    private class UserAdapter extends BaseAdapter<Holder, FanFavItem> {
        public UserAdapter(Context context, ArrayList<FanFavItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            if (haveListData) {
                return 0;
            }
            return 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Inflates a user row or the empty-state layout, based on the same flag that sets the
            // view type.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                FanFavItem item = getItem(position);
                // Null items are skipped, so the placeholder is never bound as a user.
                if (item != null) {
                    User user = item.getUser();
                    holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid,user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(user.gender);
                    holder.infoView.setLevel(user.rank_id);
                    // An empty or null summary falls back to defaultSumary.
                    if (TextUtils.isEmpty(user.summary)) {
                        holder.tv_sumary.setText(defaultSumary);// 设置默认签名
                    } else {
                        holder.tv_sumary.setText(user.summary);
                    }
                    if ("1".equals(user.is_follow)) {
                        holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
                    } else {
                        holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
                    }
                    // The icon and the whole row get the same cached listener; its onClick tells
                    // them apart by view id.
                    holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            } else {
                // The empty-state row is sized to the list itself, so it fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }

        }
    }
}
