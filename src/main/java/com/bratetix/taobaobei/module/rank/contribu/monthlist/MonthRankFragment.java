/*
 * Shows a monthly ranking of up to 100 entries for one user id, or for the logged-in user when no
 * id was given, with a follow toggle on each row. The request is first sent when the board is
 * first shown and again on each pull from the top. Its result replaces the contents of mUsers in
 * place. Every change to the list ends with posting the shared MonthListData object: a response, a
 * failed request or a follow change. onListDataChange then closes the pull and progress indicators
 * and redraws on the main thread. Follow and unfollow requests update the row's User and post a
 * FollowEvent, which each registered board applies to its own rows. They also adjust the logged-in
 * user's follow count.
 */
package com.bratetix.taobaobei.module.rank.contribu.monthlist;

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
public class MonthRankFragment extends BaseFragment {

    /**
     * The one signal object this board posts; it carries no data, so any MonthListData subscriber
     * reacts to it, including other boards.
     */
    private MonthListData searchKeyListData = new MonthListData();
    /**
     * Chooses the view type of every row at once: true gives rank rows, false gives the single
     * empty-data row. Only onListDataChange sets it.
     */
    private boolean haveListData = true;
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    /**
     * The same list object is handed to the adapter, so the screen only changes when this list is
     * refilled in place and the adapter is notified. It stays null until the board is first shown.
     */
    private ArrayList<RankItem> mUsers;
    /**
     * Empty or null means the list of the logged-in user is requested.
     */
    private String mUserId;

    /**
     * The system recreates a board through this one, and onCreate takes the id back from the
     * arguments.
     */
    public MonthRankFragment() {
    }

    /**
     * The id is kept in the arguments as well, so a recreated board shows the same user's list.
     */
    public MonthRankFragment(String userid) {
        this.mUserId = userid;
        Bundle args = new Bundle();
        args.putString("userid", userid);
        setArguments(args);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        this.setContentView(R.layout.fragment_contribution_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so events can arrive before the list
        // exists; the null checks in both subscribers cover that window.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            mUserId = getArguments().getString("userid");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Both strings are read once here and written into every rank row by showConsumer.
        pointName = App.getApp().getAppConfig().point_name;
        typesend = getResources().getString(R.string.Contribu_txt_4);
        // Only the pull from the top is used; the foot pull is switched off and its callback does
        // nothing.
        pullView.setDelayDist(150);
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The first request waits for the first showing, so a board that is never shown sends
        // none.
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
                // A pull re-sends the whole request; the head indicator closes when the resulting
                // signal reaches onListDataChange.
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
        // Cached listeners hold User objects, so they are dropped before the board goes away.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        // The list and adapter must exist before the request, because the response callback fills
        // mUsers directly.
        initList();
        showProgress();
        getUserList();

    }

    private void initList() {
        this.mUsers = new ArrayList<>();
        this.mUserAdapter = new UserAdapter(getActivity(), this.mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Always asks for page 0 with up to 100 entries, so each response replaces the whole list
     * rather than adding a page. The url is NetConfig.HOST + "w1/rankinglist/person?" followed by
     * the parameters.
     */
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        String api = "rankinglist/person?";
        if (TextUtils.isEmpty(this.mUserId)) {
            params.add("userid", App.getApp().getUserInfo().userid);
        } else {
            params.add("userid", this.mUserId);
        }
        params.add("type", "month");
        params.add("page", "0");
        params.add("num", "100");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/" + api, params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // On a network failure the list is left as it was, but the signal is still posted
                // so the pull and progress indicators close.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(json, RankListResponse.class);
                    // Only api_code "200" replaces the list. Any other code, or an exception while
                    // parsing or reading the result, leaves the list unchanged with no message.
                    // The signal at the end is posted in every case.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> users = responseResult.data;
                        mUsers.clear();
                        // addItemListener reuses a listener by user id. Without this clear, a
                        // refreshed row would keep a listener bound to the User object from the
                        // previous response.
                        clearItemListener();
                        // Null or empty data leaves mUsers empty, which onListDataChange turns
                        // into the empty-data row.
                        if (users != null && users.size() != 0) {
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
    public void onListDataChange(MonthListData event) {
        // Runs for every signal, including those posted after a follow change, so the indicators
        // are closed even when no pull is in progress.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // An empty result becomes a single null entry. This gives the adapter one row, which it
        // renders with the empty-data layout.
        // The list is made only once this board is first shown. The same board on another screen
        // posts this event too, and can do so before then.
        if (mUsers == null) {
            return;
        }
        // Drops the placeholder left by an earlier empty pass before counting. Example: a response
        // of 3 entries gives haveListData true and 3 rows. An empty response gives [null],
        // haveListData false and one empty row.
        mUsers.remove(null);
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // placeholder item for the empty-data view
            mUsers.add(null);
        }
        // A full refresh is needed because the view type of every row can switch together with
        // haveListData.
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Positions 0, 1 and 2 get the three medal images and all others hide the icon. Visibility is
     * set in each case because holders are reused across positions.
     */
    private void showCommon(Holder holder, int position, User user) {
        if (position == 0) {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_one));
        } else if (position == 1) {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_two));
        } else if (position == 2) {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageBitmap(ResBitmapCache.get(R.drawable.list_three));
        } else {
            holder.iv_icon.setVisibility(View.GONE);
        }
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        //关注
        if ("1".equals(user.is_follow)) {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_on));
        } else {
            holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.follow_no));
        }
        // Both views get the same listener, and ItemClickListener tells them apart by view id. A
        // row tap only opens the profile when the row's root view has the id userRL.
        holder.iv_status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    private String pointName;
    private String typesend;

    /**
     * The user shown is item.consumer, and item.total is displayed as the text it arrives in.
     */
    private void showConsumer(Holder holder, int position, RankItem item) {
        User user = item.consumer;
        showCommon(holder, position, user);

        holder.tv_type.setText(typesend);
        holder.tv_unit.setText(pointName);
        holder.tv_num.setText(item.total);
    }

    /**
     * One listener per user id, created on first use and cleared on each successful refresh and in
     * onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * Returns the cached listener for this id or creates one. If the same id appears in two rows,
     * both share the first listener and its User object.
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
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Clicks on views with any other id do nothing.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), mItem.userid);
                    break;
                case R.id.iv_status:
                    // Decides from the listener's own User, whose is_follow is rewritten on
                    // success, so the next tap does the opposite action.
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
        // Following oneself is refused with a toast before any request is sent.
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
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(json, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {

                        // The User's is_follow is set first. The FollowEvent then updates every
                        // board's matching rows, and this board's onFollowChanged posts the redraw
                        // signal a second time. Finally the local follow count rises by one and
                        // the changed UserInfo is posted. For example, follow_num "5" becomes "6".
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        //关注数+1
                        UserInfo info = App.getApp().getUserInfo();
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        // A reply other than "200" changes nothing and only shows getApi_msg's
                        // text, called with User_tip_1.
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    // A parse failure or a missing result leaves is_follow unchanged and shows the
                    // parse-error toast.
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Unlike followUser there is no self check, and the request goes to w1/unfollow/<userid>? with
     * no parameters.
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
                        // Mirrors followUser, but sets "0" and lowers the local follow count by
                        // one, so "3" becomes "2".
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        //关注数-1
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
     * Runs on the main thread, like the code that refills mUsers, and only changes is_follow
     * fields. The redraw is requested by posting the list signal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // the list is created only once the fragment is first shown
        if (mUsers == null) {
            return;
        }
        // Skips the empty-data placeholder and rows without a consumer. Every row whose consumer
        // id matches is updated.
        for (RankItem item : mUsers) {
            if (item == null) {
                continue;
            }
            User user = item.consumer;
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        // Posted even when no row matched, so every event leads to a redraw.
        EventBus.getDefault().post(searchKeyListData);
    }

    private class Holder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_icon;
        public ImageView iv_status;
        public AutofitTextView tv_sumary;
        public TextView tv_num;
        public TextView tv_type;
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
        }//public Holder(View itemView)

    }//private class Holder extends RecyclerView.ViewHolder

    /**
     * Serves either rank rows or one empty-data row, depending on haveListData.
     */
    private class UserAdapter extends BaseAdapter<Holder, RankItem> {

        public UserAdapter(Context context, ArrayList<RankItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // The position is ignored: all rows share one type, which matches the single
            // placeholder when the list is empty.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout chosen here must agree with the type returned by getItemViewType, since
            // both read haveListData.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false)
                    : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, final int position) {


            if (haveListData) {
                RankItem item = getItem(position);
                // Guards against the null placeholder.
                if (item != null) {
                    showConsumer(holder, position, item);
                }
            } else {
                // Makes the empty-data row take the RecyclerView's current width and height.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

    }//private class UserAdapter extends BaseAdapter<Holder, RankItem>

}
