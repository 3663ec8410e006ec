/*
 * Shows a paged list of users fetched with guibin=1 for one room, above two counters (pop and
 * guibin), with a button that opens KaiGuiZuActivity for the same room. The argument bundle
 * supplies the room number and initial counts, and afterOnCreate shows the counts, builds the list
 * and requests page 0. Pulling down reloads page 0 and replaces the list; pulling up works out the
 * next page from the list size and appends it. Both HTTP callbacks post a GuiBinListData event,
 * and its main-thread handler ends the pull animations, manages an empty-state placeholder row and
 * refreshes the adapter. Row taps and outside taps are reported to a host-supplied Listener.
 */
package com.bratetix.taobaobei.module.room.guibin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.room.GuiBinListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;
import com.bratetix.taobaobei.widget.view.roomuser.RoomUser;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuiBinListFragment extends BaseFragment {

    private ArrayList<RoomUser> mUsers;
    private UserAdapter mUserAdapter;
    /**
     * One reused event instance, posted on every count change. EventBus delivers it to every
     * registered subscriber of CountChangeData, which includes this fragment.
     */
    private CountChangeData countChangeData = new CountChangeData();

    private RelativeLayout parentRL;
    private LinearLayout parentLL;
    private TextView tv_kaitong;
    private TextView tv_pop;
    private TextView tv_guibin;
    private MyRecyclerView rv_list;
    private PullLayout pullView;

    /**
     * Zero-based page index sent as "page"; pageNum is sent as "pagesize" and also decides whether
     * another page may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Decides whether a successful response replaces the list (refresh) or is appended to it (load
     * more).
     */
    private int currentMode = MODE_REFRESH;
    private String mRoomNumber;
    /**
     * One reused event instance, posted after every request ends, whether it succeeded or failed.
     */
    private GuiBinListData userListData = new GuiBinListData();
    private String mPop;
    private String mGuibin;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_guibin_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        mRoomNumber = bundle.getString("roomnumber");
        mPop = bundle.getString("pop_num");
        mGuibin = bundle.getString("guibin_num");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes to both CountChangeData and GuiBinListData; onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showUserCount();
        // Must run before getUserList, because the request callbacks and onListDataChange use
        // mUsers and mUserAdapter.
        initList();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        tv_pop = (TextView) findViewById(R.id.tv_pop);
        tv_guibin = (TextView) findViewById(R.id.tv_guibin);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_kaitong.setOnClickListener(this);
        parentRL.setOnClickListener(this);
        parentLL.setOnClickListener(this);

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A refresh starts again at page 0; a successful response then clears the old
                // rows.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The list is only ever extended by whole pages, so size / pageNum is the next
                // page index, e.g. 30 users / 15 = page 2, the third page.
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
            case R.id.parentRL:
                // parentLL also has this click listener but no case here, so taps inside it are
                // consumed without closing the panel.
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_kaitong:
                KaiGuiZuActivity.startFrom(getActivity(), mRoomNumber);
                break;
        }
    }

    /**
     * Can be called before the views exist. showUserCount checks for null views, and the stored
     * values are shown later by afterOnCreate.
     */
    public void setPopAndGuiBin(String pop, String guibin) {
        mPop = pop;
        mGuibin = guibin;
        EventBus.getDefault().post(countChangeData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCountChange(CountChangeData event) {
        showUserCount();
    }

    private void showUserCount() {
        // A null or empty count is shown as "0" and also stored back as "0".
        if (TextUtils.isEmpty(mPop)) {
            mPop = "0";
        }
        if (TextUtils.isEmpty(mGuibin)) {
            mGuibin = "0";
        }
        if (tv_guibin != null) {
            tv_guibin.setText(mGuibin);
        }
        if (tv_pop != null) {
            tv_pop.setText(mPop);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the cached row listeners, releases the six badge bitmaps the adapter loaded, then
        // stops receiving events.
        clearItemListener();
        clearBitmap();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(mUserAdapter);
    }


    /**
     * Row click listeners keyed by userid, created lazily. Each user id reuses one listener across
     * rebinds until the map is cleared on refresh or destroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * Builds a GET request with action getuserlist, the guibin flag, the room number, the page
     * size and the current page index. currentMode and pageNo must be set before the call.
     */
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("getuserlist");
        params.add("guibin", "1");
        params.add("roomnumber", mRoomNumber);
        params.add("pagesize", String.valueOf(pageNum));
        params.add("page", String.valueOf(pageNo));

        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // The list is left unchanged. Foot pulling stays enabled only when the list is
                // non-empty and holds whole pages: 30 rows enables it, while 20 rows or 0 rows
                // disables it. The null placeholder row gives size 1, so it also disables it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted even on failure so that onListDataChange still stops the pull animations.
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    GuiBinListResponse responseResult = gson.fromJson(string, GuiBinListResponse.class);
                    // Only api_code "200" changes the list, so a failed refresh keeps the old
                    // rows. A parse error or a missing code is swallowed by the empty catch below,
                    // with the same effect.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RoomUser> users = responseResult.user;
                        // In refresh mode the clear also removes any null placeholder row and
                        // forgets the cached listeners, which hold the old RoomUser objects.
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

                // A page shorter than 15 rows ends paging. A total that is an exact multiple, such
                // as 30, allows one more pull, which may come back empty.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The list is changed here, but the adapter is only notified later in
                // onListDataChange, on the main thread.
                EventBus.getDefault().post(userListData);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(GuiBinListData event) {
        // Both animations are ended, because one handler serves refresh and load-more alike.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (mUsers != null) {
            // Removes the placeholder row left by an earlier empty result before the list is
            // checked again.
            mUsers.remove(null);
        }
        if (mUsers != null && mUsers.size() != 0) { // 列表有数据
            haveListData = true;
        } else {
            haveListData = false;
            // An empty list gets a single null row, so the adapter draws exactly one empty-state
            // view.
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private void clearBitmap() {
        ResBitmapCache.release(R.drawable.gb_1);
        ResBitmapCache.release(R.drawable.gb_2);
        ResBitmapCache.release(R.drawable.gb_3);
        ResBitmapCache.release(R.drawable.gb_4);
        ResBitmapCache.release(R.drawable.gb_5);
        ResBitmapCache.release(R.drawable.gb_6);
    }

    private class UserAdapter extends BaseAdapter<Holder, RoomUser> {

        public UserAdapter(Context context, ArrayList<RoomUser> datas) {
            super(context, datas);
        }

        /**
         * Every row gets the same view type, chosen by haveListData. Flipping the flag makes
         * RecyclerView inflate the other layout instead of reusing the old holders.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_guibin_list, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(final Holder holder, final int position) {
            if (haveListData) {//有数据
                final RoomUser user = getItem(position);
                if (user != null) {
                    holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
                    // An empty or "0" viplevel passes "0". Any other viplevel passes the current
                    // time plus 10 000 ms as a string.
                    if (TextUtils.isEmpty(user.viplevel) || "0".equals(user.viplevel)) {
                        holder.avatarView.setVipTime("0");
                    } else {
                        holder.avatarView.setVipTime(String.valueOf(DateUtil.getCurrentMS() + 10 * 1000));
                    }
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(null);
                    holder.infoView.setLevel(user.richlevel);

                    // Because listeners are cached by userid, the listener keeps the RoomUser it
                    // was first created with until the cache is cleared.
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
                // guizhu values "1" to "6" show the matching gb_1 to gb_6 badge from the bitmap
                // cache. A null, empty or "0" guizhu hides the badge.
                if (user != null && !"0".equals(user.guizhu) && !TextUtils.isEmpty(user.guizhu)) {
                    if ("1".equals(user.guizhu)) {
                        holder.iv_guibin.setVisibility(View.VISIBLE);
                        holder.iv_guibin.setImageBitmap(ResBitmapCache.get(R.drawable.gb_1));
                    } else if ("2".equals(user.guizhu)) {
                        holder.iv_guibin.setVisibility(View.VISIBLE);
                        holder.iv_guibin.setImageBitmap(ResBitmapCache.get(R.drawable.gb_2));
                    } else if ("3".equals(user.guizhu)) {
                        holder.iv_guibin.setVisibility(View.VISIBLE);
                        holder.iv_guibin.setImageBitmap(ResBitmapCache.get(R.drawable.gb_3));
                    } else if ("4".equals(user.guizhu)) {
                        holder.iv_guibin.setVisibility(View.VISIBLE);
                        holder.iv_guibin.setImageBitmap(ResBitmapCache.get(R.drawable.gb_4));
                    } else if ("5".equals(user.guizhu)) {
                        holder.iv_guibin.setVisibility(View.VISIBLE);
                        holder.iv_guibin.setImageBitmap(ResBitmapCache.get(R.drawable.gb_5));
                    } else if ("6".equals(user.guizhu)) {
                        holder.iv_guibin.setVisibility(View.VISIBLE);
                        holder.iv_guibin.setImageBitmap(ResBitmapCache.get(R.drawable.gb_6));
                    }
                } else {
                    holder.iv_guibin.setVisibility(View.GONE);
                }

            } else {//无数据
                // Stretches the single empty-state row to the list's current size so that it fills
                // the list area.
                holder.itemView.getLayoutParams().height = rv_list.getHeight();
                holder.itemView.getLayoutParams().width = rv_list.getWidth();
            }
        }
    }

    /**
     * Forwards the tapped user's id to the host. The listener field is read at click time, so a
     * host set later still receives the tap.
     */
    private class ItemClickListener implements View.OnClickListener {

        private RoomUser mUser;

        public ItemClickListener(RoomUser item) {
            mUser = item;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClickUser(mUser.userid);
            }
        }
    }

    /**
     * Returns the cached listener for userid, or creates and stores one for item if there is none.
     */
    private ItemClickListener addItemListener(String userid, RoomUser item) {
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
     * Starts true, is changed only by onListDataChange, and is read by the adapter for view type,
     * layout and binding.
     */
    private boolean haveListData = true;
    private Listener listener;

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host: onClickUser receives a tapped row's userid, and onClose receives a
     * tap on parentRL.
     */
    public interface Listener {
        void onClickUser(String userid);

        void onClose();
    }

    /**
     * The three lookups serve only the user-row layout; afterBindViewHolder uses them only when
     * haveListData is true.
     */
    private class Holder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_guibin;

        public Holder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            iv_guibin = (ImageView) itemView.findViewById(R.id.iv_guibin);
        }
    }
}
