/*
 * Shows the blacklist fetched from w1/blacklist/list as a paged, pull-to-refresh list, and lets
 * the user remove an entry or open a user's profile. Pull-down reloads page 0 and replaces the
 * rows. Pull-up requests the next page and appends rows not already listed. Every path that
 * changes the rows (HTTP success, HTTP failure, successful removal) ends by posting the shared
 * UserListData marker. The main-thread subscriber then stops the pull animations, inserts a null
 * placeholder when the list is empty and refreshes the adapter. Row click listeners are cached per
 * user id and cleared whenever the list is replaced.
 */
package com.bratetix.taobaobei.module.setting.blacklist;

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
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.blacklist.BlackListItem;
import com.bratetix.taobaobei.pojo.blacklist.BlackListResponse;
import com.bratetix.taobaobei.pojo.login.User;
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

public class BlackLiskActivity extends BaseActivity {

    /**
     * These modes tell the shared success handler whether to replace the rows (refresh) or append
     * to them (load more).
     */
    private final static int MODE_REFRESH = 0;
    private final static int MODE_LOADMORE = 1;

    /**
     * pageNo is a zero-based page index sent as "page". pageNum is both the page size sent as
     * "num" and the divisor used to decide whether more pages may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;

    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private ArrayList<BlackListItem> mUsers;
    private UserAdapter mUserAdapter;
    private ImageView iv_back;
    private String defaultSumary;
    private HashMap<String, ItemClickListener> mUserInfoListeners; //按用户id保存条目的点击监听，以便复用避免重复创建
    /**
     * The pull listener sets this just before each request, and the success handler reads it when
     * the response arrives.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * One shared instance with no fields is reused as the EventBus event for every list change.
     */
    private UserListData userListData = new UserListData();
    /**
     * This flag drives both the adapter's view type and the layout it inflates. It is false only
     * while the list holds just the null placeholder.
     */
    private boolean haveListData = true;//是否有数据可加载

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BlackLiskActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_blacklist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the subscriber exists before anything run from
        // super.onCreate posts a list event.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        initList();
        // The first load uses the default refresh mode and page 0. onListDataChange dismisses the
        // progress indicator once a result or failure is posted.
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
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page index comes from the rows already shown. With 30 rows and pageNum
                // 15 it requests page 2. After one removal leaves 29 rows it requests page 1
                // again, and the success handler filters out the overlapping rows.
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
        // Cached listeners are released and the subscription removed before the base teardown
        // runs.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        // The adapter is given this same list instance, so rows are updated by changing mUsers and
        // then calling notifyDataSetChanged.
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(this, mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(this));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        // Both callbacks end by posting userListData, so the pull header, footer and progress
        // indicator are finished whether the request succeeds or fails.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/blacklist/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Load more stays possible only when the row count is a nonzero multiple of
                // pageNum. 15 or 30 rows enable it; 22 rows (a short last page) or 0 rows disable
                // it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true); // 设置是否可以上拉加载更多
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    BlackListResponse responseResult = gson.fromJson(string, BlackListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<BlackListItem> users = responseResult.data;
                        // A refresh replaces the whole list, so cached listeners tied to the old
                        // item objects are dropped with it.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (users != null && users.size() != 0) {
                            // After a removal the page can overlap rows already listed, so those are skipped.
                            for (BlackListItem u : users) {
                                if (currentMode != MODE_LOADMORE || !containsUser(u.target.userid)) {
                                    mUsers.add(u);
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
                // Execution also reaches this point after a parse error, so the footer flag and
                // the event still update on bad responses.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true); // 设置是否可以上拉加载更多
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(userListData);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(UserListData event) {
        // This runs on the main thread whatever thread posted the event, so views can be touched
        // directly here.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // An empty list gets one null row so the adapter draws a single empty-state view. With
        // size 1, the page-size rule also keeps load-more disabled. A null left from an earlier
        // empty result is dropped first so it is not counted as data.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);//加个null数据，为占位使用
        } else {
            haveListData = true;
        }
        // A full rebind is used because the view type can flip between data rows and the empty
        // view.
        mUserAdapter.notifyDataSetChanged();
    }


    private class UserAdapter extends BaseAdapter<Holder, BlackListItem> {

        public UserAdapter(Context context, ArrayList<BlackListItem> datas) {
            super(context, datas);
        }

        /**
         * Every position gets the same type, so all rows switch together when the list moves
         * between data and the placeholder.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout is chosen from haveListData rather than viewType; both follow the same
            // flag.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_blacklist, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                BlackListItem item = getItem(position);
                // This null guard keeps the placeholder row from being bound as a user.
                if (item != null) {
                    User user = item.target;
                    holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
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

                    // The same cached listener is attached to the status icon and to the row, and
                    // its onClick tells them apart by view id.
                    holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.black_delete));
                    holder.iv_status.setOnClickListener(addItemListener(user.userid, item));
                    holder.itemView.setOnClickListener(addItemListener(user.userid, item));
                }
            } else {
                // The empty-state view is stretched to the RecyclerView's current width and height
                // so it fills the list area.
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

    /**
     * Returns the listener cached for userid, creating and storing one on first use. A later item
     * with the same id gets the earlier listener, and with it the earlier item object.
     */
    private ItemClickListener addItemListener(String userid, BlackListItem item) {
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

    /**
     * Linear scan over the current rows that skips the null placeholder and rows without a target.
     * Load more calls it once per incoming row, so one page costs up to pageNum scans of the list.
     */
    private boolean containsUser(String userid) {
        for (BlackListItem row : mUsers) {
            if (row != null && row.target != null && userid.equals(row.target.userid)) {
                return true;
            }
        }
        return false;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds one row's item and its target user, captured at construction. Clicks on views whose id
     * is neither userRL nor iv_status do nothing.
     */
    private class ItemClickListener implements View.OnClickListener {
        private BlackListItem mItem;
        private User mUser;

        public ItemClickListener(BlackListItem item) {
            mItem = item;
            mUser = mItem.target;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(BlackLiskActivity.this, mUser.userid);
                    break;
                case R.id.iv_status:
                    removeBlack(mItem);
                    break;
            }
        }
    }

    private void removeBlack(final BlackListItem user) {
        // The user id is appended into the request path, and no query parameters are sent.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/blacklist/delete/" + user.target.userid + "?", null, new HttpListener() {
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
                        // On success the row is removed locally instead of reloading the page.
                        // Removing the last row leads onListDataChange to show the empty
                        // placeholder.
                        mUsers.remove(user);
                        EventBus.getDefault().post(userListData);
                    } else {
                        // A non-200 reply shows the text returned by getApi_msg, called with
                        // BlackList_txt_1.
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.BlackList_txt_1)));
                    }
                } catch (Exception e) {
                    // An unparseable reply leaves the list untouched and only shows a parse-error
                    // toast.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }
}
