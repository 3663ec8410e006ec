/*
 * Shows a paged list of sent gift records with pull-to-refresh and pull-to-load-more, plus a count
 * shown in a separate text view. Loading starts when the fragment is first visible: the list and
 * adapter are built, then getUserList requests one page over HTTP. Success and failure both end by
 * posting a SendListData event, which this fragment receives on the main thread in
 * onListDataChange to finish the pull indicators, hide progress and redraw. A head pull replaces
 * the list and a foot pull appends to it, as chosen by currentMode. An empty result becomes one
 * null row that the adapter draws as a full-size empty-state view.
 */
package com.bratetix.taobaobei.module.personal.record.send;

import android.annotation.SuppressLint;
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
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.record.SendDetail;
import com.bratetix.taobaobei.pojo.record.SendGiftRecordResponse;
import com.bratetix.taobaobei.pojo.record.SendRecordItem;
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
public class SendListFragment extends BaseFragment {
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private TextView tv_flymsg;
    private UserAdapter mUserAdapter;
    private ArrayList<SendRecordItem> mUsers;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Set by the pull callbacks before each request; decides whether a successful response
     * replaces the list or appends to it.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Zero-based page index sent as the "page" parameter.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num"; also used to guess whether more pages exist, since a non-empty list
     * whose length is an exact multiple of it may have more.
     */
    private int pageNum = 15;
    /**
     * Taken from the response's bullet_count only on refresh, so load-more keeps the earlier
     * value; shown in tv_flymsg, or "0" when null or empty.
     */
    private String bulletNum;
    /**
     * One reused event instance; posting it routes every request completion back to
     * onListDataChange.
     */
    private SendListData searchKeyListData = new SendListData();
    /**
     * Created lazily in addItemListener; one click listener per user id so rebinding rows reuses
     * listeners instead of creating new ones.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    /**
     * Chooses between normal record rows and the single empty-state view for the whole adapter;
     * recomputed in onListDataChange after each request.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_sendrecord);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the posted SendListData events reach onListDataChange; paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Relies on onFindView having already assigned pullView and rv_users.
        pullView.setPullableView(rv_users);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The first load is deferred until the fragment is first visible rather than done at
        // creation.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        tv_flymsg = (TextView) findViewById(R.id.tv_flymsg);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A head pull always restarts from page 0 in refresh mode, so the response
                // replaces the current list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The next page is derived from what is loaded: with 30 records and a page size of
                // 15 this asks for page 2, the third page. Requires initList to have run, since
                // mUsers is null until then.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The list and adapter must exist before the request, because both response callbacks read and
     * change mUsers and the event handler notifies the adapter.
     */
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

    /**
     * Requests page pageNo of size pageNum; neither callback touches the views directly except the
     * foot-pull switch, and both post the event so progress and pull indicators get finished on
     * success or failure.
     */
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/user/gift/send/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // On failure the list is left as it was, and foot pulling is allowed only if the
                // current list is non-empty and a whole number of pages.
                if ((mUsers.size() % pageNum == 0) && mUsers.size() != 0) {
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
                    SendGiftRecordResponse responseResult = gson.fromJson(string, SendGiftRecordResponse.class);
                    // The code is compared as the string "200"; any other value leaves the list
                    // unchanged. Exceptions while parsing or reading the response are swallowed,
                    // and the foot-pull check and event below still run.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<SendRecordItem> users = responseResult.items;
                        // Refresh replaces everything: the count text, the records and the cached
                        // click listeners. Load-more only appends.
                        if (currentMode != MODE_LOADMORE) {
                            bulletNum = responseResult.bullet_count;
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                // For example 15 or 30 records enable the foot pull, while 22 or 0 disable it.
                if ((mUsers.size() % pageNum == 0) && mUsers.size() != 0) {
                    //表示可能还有更多
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }
        });
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, so the view updates here are done on the
     * UI thread whichever thread delivered the HTTP callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SendListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (!TextUtils.isEmpty(bulletNum)) {
            tv_flymsg.setText(bulletNum);
        } else {
            tv_flymsg.setText("0");
        }
        // Empty result: a single null row is inserted so the adapter renders one empty-state view.
        // A null left from an earlier empty result is dropped first so it is not counted as data.
        mUsers.remove(null);
        // For example a refresh returning no records leaves mUsers as [null] with haveListData
        // false, so the adapter inflates one empty-state row.
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }


    private class UserAdapter extends BaseAdapter<Holder, SendRecordItem> {

        public UserAdapter(Context context, ArrayList<SendRecordItem> datas) {
            super(context, datas);
        }

        /**
         * The type follows the single flag, not the position, so every row in one pass gets the
         * same type.
         */
        @Override
        public int getItemViewType(int position) {
            if (haveListData) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_sendrecord, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                // Items can be null only as the empty-state placeholder, which this branch skips.
                SendRecordItem item = getItem(position);
                if (item != null) {
                    User user = item.receiver;
                    // created_at is read as whole seconds and multiplied by 1000 to get
                    // milliseconds before formatting.
                    holder.tv_time.setText(DateUtil.formatDate(Long.parseLong(item.created_at) * 1000, "yyyy-MM-dd HH:mm:ss"));
                    SendDetail detail = item.item;
                    ImageUtil.showUrl(getContext(), holder.iv_what, 150, 150, NetConfig.getImageUrl(detail.icon));
                    holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.tv_what.setText(detail.name);
                    holder.tv_who.setText(user.nickname);
                    // Reuses the cached listener for this receiver's user id.
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            } else {
                // The empty-state row is resized to the RecyclerView's current width and height so
                // it fills the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Looks up the row's child views once per created row.
     */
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
     * The first User object stored for an id keeps being used for that id until clearItemListener
     * empties the map on refresh or destroy.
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

        public ItemClickListener(User lvb_landlord) {
            mItem = lvb_landlord;
        }

        @Override
        public void onClick(View v) {
            // Opens the user info screen for the receiver's user id captured when the listener was
            // created.
            UserInfoActivity.startFrom(getContext(), mItem.userid);
        }
    }


}
