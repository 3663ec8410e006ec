/*
 * Shows a paged list of users fetched from w1/my/shows for the logged-in user, with pull-down
 * refresh and pull-up load more. Every request callback, on success or failure, posts the shared
 * XingTanUserListData through EventBus. onListDataChange then runs on the main thread, finishes
 * the pull animations and redraws. An empty result becomes a single null entry, which the adapter
 * draws as a full-size empty-data view depending on haveListData. Rows open UserInfoActivity
 * through click listeners cached per userid and cleared whenever the list is replaced.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.xingtan;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.record.TuiGuangUser;
import com.bratetix.taobaobei.pojo.record.TuiGuangUserListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XingTanUserListFragment extends BaseFragment {


    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    private ArrayList<TuiGuangUser> mUsers;
    /**
     * Zero-based page index sent as "page". Refresh resets it to 0, and load more recomputes it
     * from how many rows are already loaded.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num". It is also the divisor that decides whether another page may exist.
     */
    private int pageNum = 15;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Set before each request. The success callback reads it to decide between replacing the list
     * and appending to it.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * A single instance posted after every request purely as a signal. It carries no data of its
     * own.
     */
    private XingTanUserListData searchKeyListData = new XingTanUserListData();
    /**
     * Created lazily and emptied on refresh and in onDestroy, so listeners never outlive the items
     * they captured.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    /**
     * Read by the adapter for both the view type and the layout choice. It is set before
     * notifyDataSetChanged so all rows switch together.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Undone in onDestroy. Until then onListDataChange receives every XingTanUserListData
        // posted on the default bus, not only the ones this fragment posts.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and adapter must exist before getUserList, because its callbacks read and fill
        // mUsers.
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
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page comes from the loaded row count. With 30 rows and pageNum 15 this
                // gives 2, the third zero-based page.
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

    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));//页数
        params.add("num", String.valueOf(pageNum));//每页记录数
        params.add("userid", App.getApp().getUserInfo().userid);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/my/shows?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Load more stays enabled only when the list holds a nonzero whole number of
                // pages. For example, 30 rows allow it, while 22 or 0 rows do not.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted on failure too, so onListDataChange still stops the pull animations and
                // dismisses the progress.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    TuiGuangUserListResponse responseResult = gson.fromJson(string, TuiGuangUserListResponse.class);
                    // A non-200 code leaves mUsers unchanged, whether the request was a refresh or
                    // a load more.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<TuiGuangUser> users = responseResult.data;
                        // A refresh replaces the list and drops the cached listeners, whose
                        // captured items would otherwise be stale. Load more only appends.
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
                // Applies the same page-boundary rule as onException. It runs even when parsing
                // threw, with whatever rows mUsers holds.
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
    public void onListDataChange(XingTanUserListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (mUsers != null) {
            // Drops the empty-data placeholder left by the previous update, so it is not counted
            // as a real row below.
            mUsers.remove(null);
        }
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // The null entry gives the adapter exactly one row to draw the empty-data layout.
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }


    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_num;
        public TextView tv_nick;
        public TextView tv_long;
        public TextView tv_usernumber;
        public TextView tv_time;

        public Holder(View itemView) {
            super(itemView);

            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_nick = (TextView) itemView.findViewById(R.id.tv_nick);
            tv_long = (TextView) itemView.findViewById(R.id.tv_long);
            tv_usernumber = (TextView) itemView.findViewById(R.id.tv_usernumber);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    private class UserAdapter extends BaseAdapter<Holder, TuiGuangUser> {

        public UserAdapter(Context context, ArrayList<TuiGuangUser> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Distinct types keep RecyclerView from reusing a user-row holder for the empty view,
            // or the reverse.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout follows haveListData rather than viewType. The two agree because viewType
            // comes from the same flag.
            View view = haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_tuiguang_user, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            return view;
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData){
                TuiGuangUser user = getItem(position);
                // Only the placeholder is null, and it exists only while haveListData is false.
                if (user == null) {
                    return;
                }
                holder.tv_nick.setText(user.nickname);
                holder.tv_long.setText(user.kaibo_time);
                holder.tv_num.setText(user.qixia_shows);
                holder.tv_time.setText(user.regtime);
                holder.tv_usernumber.setText(user.usernumber);
                // Rebinding the same user reuses the cached listener instead of allocating a new
                // one.
                holder.itemView.setOnClickListener(addItemListener(user.userid, user));
            }else {
                // Stretches the placeholder row to the RecyclerView's current size, so the empty
                // view fills the whole list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }


        }
    }

    /**
     * Returns the cached listener for userid, or creates and stores one holding item. Rows sharing
     * a userid get the listener built for the first of them to be bound, which opens the same user
     * anyway.
     */
    private ItemClickListener addItemListener(String userid, TuiGuangUser item) {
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

        private TuiGuangUser mItem;

        public ItemClickListener(TuiGuangUser item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Opens the profile for the captured item's userid.
            UserInfoActivity.startFrom(getContext(), mItem.userid);
        }
    }
}
