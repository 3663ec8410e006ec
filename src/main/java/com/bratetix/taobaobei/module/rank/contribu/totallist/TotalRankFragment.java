/*
 * Shows one user's all-time ranking board as a pull-to-refresh list of up to 100 rows, and lets
 * the viewer follow or unfollow people from it. The list is built when the fragment is first
 * visible. After that, getUserList fetches the board, refills mUsers and posts the shared
 * TotalListData object. onListDataChange then runs on the main thread: it closes the progress and
 * pull header, handles the empty case and redraws. Follow actions change the User held by a row,
 * broadcast a FollowEvent that boards apply through onFollowChanged, and post the same redraw.
 */
package com.bratetix.taobaobei.module.rank.contribu.totallist;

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
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.user.FollowEvent;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.rank.RankItem;
import com.bratetix.taobaobei.pojo.rank.RankListResponse;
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

@SuppressLint("ValidFragment")
public class TotalRankFragment extends BaseFragment {
    private PullLayout pullView;
    private String pointName;
    private String typesend;
    private MyRecyclerView rv_users;
    /**
     * Rows of the board in server order. This is null until initList runs, and holds a single null
     * entry while the board is empty.
     */
    private ArrayList<RankItem> mUsers;
    private UserAdapter mUserAdapter;
    /**
     * Holds one click listener per user id, shared by a row's status icon and the row itself. It
     * is cleared whenever a new list arrives, so listeners do not keep User objects from a
     * replaced response.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    /**
     * Reused for every post. EventBus delivers by event type, so one post redraws every registered
     * board.
     */
    private TotalListData searchKeyListData = new TotalListData();
    /**
     * Chooses the layout of every row at once; false means the list holds only the empty
     * placeholder.
     */
    private boolean haveListData = true;

    /**
     * The system recreates a board through this one, and onCreate takes the id back from the
     * arguments.
     */
    public TotalRankFragment() {
    }

    /**
     * Stores the id both in the field and in the arguments, so the id survives recreation through
     * the no-argument constructor. A null or empty id makes getUserList fall back to the signed-in
     * user.
     */
    public TotalRankFragment(String userid) {
        mUserId = userid;
        Bundle args = new Bundle();
        args.putString("userid", userid);
        setArguments(args);
    }

    private String mUserId;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_contribution_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy. Events posted before the first visibility
        // arrive while mUsers is still null.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            mUserId = getArguments().getString("userid");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        typesend = getResources().getString(R.string.Contribu_txt_4);
        // Needs pullView already found by onFindView. Footer pulling is off because the board is
        // fetched as a single page and onFooting does nothing.
        pullView.setDelayDist(150);
        pullView.setCanPullFoot(false);

    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and the first request wait until the board is first shown, so a board that is
        // never shown makes no request.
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
                // A head pull reloads the whole board, and onListDataChange later closes the
                // header.
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {


            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }

    @Override
    public void onDestroy() {
        // Dropping the listeners releases the User objects they hold, and unregistering stops
        // events from reaching a destroyed view.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        // Must run before getUserList, because the request callback writes into mUsers and the
        // adapter.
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
     * Requests the first 100 entries of the total board for mUserId, or for the signed-in user
     * when mUserId is empty. Each callback ends by posting searchKeyListData, so the progress
     * always closes. A network error, a non-200 code or an unparsable body leaves the previous
     * rows in place.
     */
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        String api = "rankinglist/person?";
        if (TextUtils.isEmpty(mUserId)) {
            params.add("userid", App.getApp().getUserInfo().userid);

        } else {
            params.add("userid", mUserId);
        }
        params.add("type", "total");
        params.add("page", "0");
        params.add("num", "100");

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + api, params, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(string, RankListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> users = responseResult.data;
                        // Cleared before copying, so a short or empty reply leaves no old rows.
                        // The listeners go with them because they are keyed by user id and hold
                        // the old User objects.
                        mUsers.clear();
                        clearItemListener();
                        // A missing or empty data array leaves mUsers empty, and the event handler
                        // then turns it into the placeholder row.
                        if (users == null || users.size() == 0) {
                        } else {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(searchKeyListData);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(TotalListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // An empty result becomes a single null row, and haveListData switches every row to the
        // empty layout.
        // The list is made only once this board is first shown. The same board on another screen
        // posts this event too, and can do so before then.
        if (mUsers == null) {
            return;
        }
        // Drops an earlier placeholder before testing for emptiness. Example: the list is [null]
        // from an empty load and a reload fails. remove leaves [], the size of 0 adds null back,
        // and the result is [null] again, not [null, null].
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Positions 0 to 2 get the first, second and third medal images, and later positions hide the
     * icon. Hiding matters because recycled holders keep their last image and visibility. The
     * follow icon shows followed only when is_follow equals "1"; any other value, null included,
     * shows not followed.
     */
    private void showCommon(Holder holder, int position, User user) {
        if (position == 0) {

            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_one));//更改图片

        } else if (position == 1) {

            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_two));//更改图片

        } else if (position == 2) {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_three));//更改图片
        } else {
            holder.iv_icon.setVisibility(View.GONE);
        }
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);

        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        if ("1".equals(user.is_follow)) {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
        } else {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
        }
        // Both views get the same listener for this user id, and ItemClickListener tells them
        // apart by view id. A row click opens the profile only when the row's root view has the id
        // userRL.
        holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    /**
     * Fills a row from the entry's consumer, then adds the cached action label, the point unit and
     * the entry's total as the server sent it.
     */
    private void showConsumer(Holder holder, int position, RankItem item) {
        User user = item.consumer;
        showCommon(holder, position, user);
        holder.tv_type.setText(typesend);
        holder.tv_unit.setText(pointName);
        holder.tv_num.setText(item.total);
    }

    /**
     * Returns the listener already stored for this user id, creating one on first use, so
     * rebinding a row allocates nothing. The listener keeps the User it was first given, so two
     * rows sharing a user id both act on the first row's User until the map is cleared.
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
     * Runs on the main thread, like the code that refills mUsers. It only updates the model and
     * posts a refresh to redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // the list is created only once the fragment is first shown
        if (mUsers == null) {
            return;
        }
        // Updates every row whose consumer matches the id, whether the event came from this
        // board's own follow call or from elsewhere.
        for (RankItem item : mUsers) {
            // the empty-list placeholder is a null item
            if (item == null) {
                continue;
            }
            User user = item.consumer;
            if (user == null) {
                continue;
            }
            if (user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
    }


    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Refuses the signed-in user's own id with a toast. On a 200 reply it marks the user followed,
     * broadcasts a FollowEvent and a redraw, and raises the follow count by one, for example "5"
     * to "6". A non-200 reply shows the server message or a fallback string.
     */
    private void followUser(User user) {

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
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        //增加自己的关注数量
                        UserInfo info = App.getApp().getUserInfo();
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

    /**
     * Mirrors followUser but has no self check. On a 200 reply it marks the user not followed and
     * lowers the count by one, for example "5" to "4".
     */
    private void unfollowUser(User user) {

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        //减少自己的关注数量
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

    private class Holder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_status;
        public AutofitTextView tv_sumary;


        public ImageView iv_icon;

        public TextView tv_type;
        public TextView tv_num;
        public TextView tv_unit;

        public Holder(View itemView) {
            super(itemView);

            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
            tv_sumary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);

            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);

            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);

        }
    }

    private class UserAdapter extends BaseAdapter<Holder, RankItem> {

        public UserAdapter(Context context, ArrayList<RankItem> datas) {
            super(context, datas);
        }

        /**
         * At any moment every row has the same type. Having two types keeps RecyclerView from
         * reusing a rank row holder for the placeholder, or the reverse, when the flag flips.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Reads the flag instead of viewType; both come from haveListData at the same moment,
            // so they agree.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                RankItem item = getItem(position);
                if (item != null) {
                    showConsumer(holder, position, item);
                }
            } else {
                // Stretches the placeholder to the list's current size so the empty view fills the
                // board.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Acts on the User captured at creation. is_follow is read at click time and the follow
     * requests change that same object, so each successful reply switches which request the next
     * click sends.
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
                    if ("1".equals(mItem.is_follow)) {
                        unfollowUser(mItem);
                    } else {
                        followUser(mItem);
                    }
                    break;
            }

        }
    }

}
