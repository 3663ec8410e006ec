/*
 * Lists a room's admins fetched over HTTP and lets each entry be removed through a Listener.
 * afterOnCreate builds the adapter over mUsers and starts a request, and a pull-down repeats it.
 * The HTTP callback rewrites mUsers and then posts the shared AdminListData instance on the
 * default EventBus. onListDataChange, run on the main thread, ends the refresh indicators and
 * redraws the list. When the list is empty, one null entry is added, and haveListData switches the
 * adapter to a single full-size empty-state row. Row click listeners are cached per user id in a
 * map that is cleared on each successful reload and on destroy.
 */
package com.bratetix.taobaobei.module.room.guanli.admin;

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
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.room.Admin;
import com.bratetix.taobaobei.pojo.room.AdminListResponse;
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

public class AdminListFragment extends BaseFragment {

    private ImageView iv_back;
    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    private ArrayList<Admin> mUsers;
    private String mRoomNumber;
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private PullLayout pullView;
    /**
     * Carries no data; only its type matters, as the EventBus signal that mUsers was updated.
     */
    private AdminListData userListData = new AdminListData();
    /**
     * Read by the adapter for every row; false only while mUsers holds the single null
     * placeholder.
     */
    private boolean haveListData = true;
    private String defaultSumary;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_admin_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        mRoomNumber = bundle.getString("roomnumber");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be registered before getUserList posts, or onListDataChange would never run;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setCanPullFoot(false);//取消上拉加载
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        initList();
        // This progress is dismissed in onListDataChange, which is reached on success, network
        // failure and parse errors alike.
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
                // A pull-down reruns the same full request; headFinish is called when its result
                // arrives in onListDataChange.
                getUserList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onClose();
                }
                break;
        }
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
        params.add("num", "0");
        params.add("page", "1000");

        // The num and page query values are fixed strings and no paging state is kept, which
        // matches the disabled foot pull.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1//live/" + mRoomNumber + "/guard/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Posting even on failure still stops the refresh header and the progress; mUsers
                // keeps its previous contents.
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AdminListResponse responseResult = gson.fromJson(string, AdminListResponse.class);
                    // Any other api_code leaves mUsers and the listener cache unchanged. A null
                    // response, or a null from getApi_code, throws here and is swallowed by the
                    // catch below.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<Admin> users = responseResult.data;
                        mUsers.clear();
                        // Cached listeners hold the old Admin objects, so they are dropped with
                        // the old list and rebuilt on the next bind.
                        clearItemListener();
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(userListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(AdminListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Removes a placeholder left by an earlier empty load before the size check, so
        // placeholders do not pile up across reloads.
        mUsers.remove(null);
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // Example: a reply with no admins leaves mUsers empty, so one null is added and the
            // adapter shows one empty-state row.
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserAdapter extends BaseAdapter<Holder, Admin> {

        public UserAdapter(Context context, ArrayList<Admin> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one view type, which flips between 0 and 1 with haveListData, so an
            // admin row view is not reused for the empty state or the reverse.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_admin_list, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                // The null check skips a placeholder entry if one is ever bound while haveListData
                // is true.
                Admin item = getItem(position);
                if (item != null) {
                    User user = item.guard;
                    holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(user.gender);
                    holder.infoView.setLevel(user.rank_id);
                    // An empty or null summary falls back to the default text loaded in
                    // afterOnCreate.
                    if (TextUtils.isEmpty(user.summary)) {
                        holder.tv_sumary.setText(defaultSumary);
                    } else {
                        holder.tv_sumary.setText(user.summary);
                    }
                    holder.iv_status.setImageBitmap(ResBitmapCache.get(R.drawable.black_delete));

                    // Both views get the same cached listener, but its onClick acts only on
                    // iv_status, so a tap on the rest of the row does nothing.
                    holder.iv_status.setOnClickListener(addItemListener(item.guard.userid, item));
                    holder.itemView.setOnClickListener(addItemListener(item.guard.userid, item));
                }
            } else {
                // Stretches the empty-state row to the RecyclerView's current size so it fills the
                // list area.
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
     * Returns one listener per user id, created on first bind and then reused. A second Admin with
     * the same user id would get the first one's listener and item.
     */
    private ItemClickListener addItemListener(String userid, Admin item) {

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
        private User mUser;
        private Admin mItem;

        public ItemClickListener(Admin item) {
            mItem = item;
            mUser = mItem.guard;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_status:
                    removeBlack(mItem);
                    break;
            }
        }
    }

    /**
     * Tells the listener the user id first, then drops the row from the local list; no request is
     * made here, and the cached listener for that id is kept.
     */
    private void removeBlack(Admin user) {
        if (listener != null) {
            listener.onRemoveAdmin(user.guard.userid);
        }
        mUsers.remove(user);
        mUserAdapter.notifyDataSetChanged();

    }

    /**
     * Host callback; while it is null, the back button does nothing and a removal only changes the
     * local list.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();

        void onRemoveAdmin(String userid);
    }
}
