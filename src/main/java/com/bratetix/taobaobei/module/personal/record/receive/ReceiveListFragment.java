/*
 * Lists gifts the user has received, page by page, with pull-to-refresh and pull-to-load-more. On
 * first visibility, initData builds the list and calls getUserList; both HTTP callbacks set footer
 * pulling and post a ReceiveListData event. The main-thread subscriber then finishes the
 * animations and manages a null placeholder row for the empty layout. Each row shows the sender
 * and the gift, and a tap opens that sender's user page. Click listeners are cached per sender id
 * in mUserInfoListeners; the cache is cleared on refresh and on destroy.
 */
package com.bratetix.taobaobei.module.personal.record.receive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.record.ReceiveDetail;
import com.bratetix.taobaobei.pojo.record.ReceiveGiftRecordResponse;
import com.bratetix.taobaobei.pojo.record.ReceiveRecordItem;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class ReceiveListFragment extends BaseFragment {

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * Set by the pull callbacks and read in onHttpSuccess to choose between replacing and
     * appending.
     */
    private int currentMode = MODE_REFRESH;

    private UserAdapter mUserAdapter;
    private ArrayList<ReceiveRecordItem> mUsers;

    private PullLayout pullView;
    private MyRecyclerView rv_users;


    /**
     * Page index sent as "page"; a load more computes it from the rows already held.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num"; also the divisor for the next page and for whether footer pulling
     * stays on.
     */
    private int pageNum = 15;
    private ReceiveListData searchKeyListData = new ReceiveListData();

    /**
     * False while the list holds only the null placeholder; the adapter picks the empty layout
     * from it.
     */
    private boolean haveListData = true;
    /**
     * Maps a sender's user id to one click listener, so rows from the same sender share a listener
     * instead of getting a new one on each bind.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_receiverecord);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before any request can post, so onListDataChange receives completion events
        // until onDestroy unregisters.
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
        initData();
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
                // For example, 45 rows / 15 gives page 3, the fourth page counting from 0.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, which hold User objects, along with the fragment.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        initList();
        showProgress();
        getUserList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }


    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/user/gift/receive/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Footer pulling is allowed only after a nonzero multiple of 15 rows. A short or
                // empty page means no further pages.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The event is posted even on failure, so progress and pull animations always
                // stop.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    ReceiveGiftRecordResponse responseResult = gson.fromJson(json, ReceiveGiftRecordResponse.class);
                    // Rows change only for api_code "200"; otherwise, or after a swallowed parse
                    // exception, the current list and the placeholder stay as they are.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<ReceiveRecordItem> users = responseResult.items;
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            // A refresh also empties the listener cache, so the new rows bind
                            // listeners built from the fresh User objects.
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
        });
    }


    /**
     * Delivered on the UI thread, so the pull layout, progress and adapter can be updated
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ReceiveListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();

        // Removes the placeholder from an earlier empty result before the real rows are counted.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // A single null row lets the adapter show the empty layout.
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserAdapter extends BaseAdapter<Holder, ReceiveRecordItem> {

        public UserAdapter(Context context, ArrayList<ReceiveRecordItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // One type for all positions, taken from the flag, so record rows and the empty row
            // never mix.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_receiverecord, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                ReceiveRecordItem item = getItem(position);
                if (item == null) {
                    return;
                }
                // The consumer is the sender shown in the row; its id also keys the click
                // listener.
                User user = item.consumer;

                // Seconds are turned into milliseconds for formatting; for example, "60" becomes
                // 60000.
                holder.tv_time.setText(DateUtil.formatDate(Long.parseLong(item.created_at) * 1000, "yyyy-MM-dd HH:mm:ss"));
                ReceiveDetail detail = item.item;
                // The gift icon path is turned into a full URL and loaded at 150 by 150.
                ImageUtil.showUrl(getContext(), holder.iv_what, 150, 150, NetConfig.getImageUrl(detail.icon));
                // The avatar URL is built from the user id and the avatar update time.
                holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
                holder.avatarView.setVipTime(user.vip_util);
                holder.tv_what.setText(detail.name);
                holder.tv_who.setText(user.nickname);
                // The listener is reused for a user id already in the cache, so it keeps the User
                // it was first built with until the cache is cleared.
                holder.itemView.setOnClickListener(addItemListener(user.userid, user));
            } else {
                // The empty row takes the RecyclerView's full width and height so the empty layout
                // fills the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }


    private class Holder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public TextView tv_who;
        public TextView tv_count;
        public TextView tv_what;
        public TextView tv_time;
        public ImageView iv_what;


        public Holder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            tv_who = (TextView) itemView.findViewById(R.id.tv_who);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            tv_what = (TextView) itemView.findViewById(R.id.tv_what);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            iv_what = (ImageView) itemView.findViewById(R.id.iv_what);
        }
    }

    /**
     * The map is created lazily on first use; for example, two rows from sender "7" return the
     * same listener object.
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

    /**
     * A null map means no row has been bound yet, so there is nothing to clear.
     */
    private void clearItemListener() {
        if (mUserInfoListeners == null) {
            return;
        }
        mUserInfoListeners.clear();
    }

    private class ItemClickListener implements View.OnClickListener {
        private User mItem;

        public ItemClickListener(User item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Opens the user page for the sender this listener was created with.
            UserInfoActivity.startFrom(getContext(), mItem.userid);
        }
    }
}
