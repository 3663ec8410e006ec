/*
 * Shows two switchable lists: the user's friends, loaded over HTTP, and local conversations read
 * from the user database. Each load ends by posting an empty marker event, FriendListData or
 * ConversationListData, on EventBus. The fragment's own main-thread subscribers then refresh the
 * matching adapter, so the fragment must stay registered from onCreate to onDestroy. A new XMPP
 * message event re-runs the database query. Row clicks go through per-user listeners that are
 * cached in a map and cleared when a list reloads, and opening a chat or closing the panel is
 * delegated to the host's Listener.
 */
package com.bratetix.taobaobei.module.room.privatemsg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.bratetix.taobaobei.db.message.Conversation;
import com.bratetix.taobaobei.db.message.ConversationDao;
import com.bratetix.taobaobei.module.message.event.NewXmppMessageEvent;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.user.FanFavItem;
import com.bratetix.taobaobei.pojo.user.FanFavListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DateUtil;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrivateMsgFragment extends BaseFragment {

    private ArrayList<Conversation> mConversations;
    private ArrayList<FanFavItem> mUsers;
    /**
     * Click listeners cached by user id, so rebinding a row reuses one instance. The map is shared
     * by both lists and emptied whenever either list reloads, and again in onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private MyRecyclerView rv_conversation;
    private MyRecyclerView rv_friend;
    /**
     * Created lazily on the first database query and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private MessageAdapter mAdapter;
    private UserAdapter mUserAdapter;
    /**
     * Fallback text shown for friends whose summary is empty.
     */
    private String defaultSumary;
    private ImageView iv_back;
    private int tColorOn;
    private int tColorNo;
    private TextView tv_msg;
    private TextView tv_friend;
    /**
     * These marker instances are reused for every post. They carry no data; only their type tells
     * the subscribers which list to refresh.
     */
    private FriendListData searchKeyListData = new FriendListData();
    /**
     * False while the friend list shows the single empty-data placeholder row. UserAdapter reads
     * it to choose the layout and the binding.
     */
    private boolean haveListData = true;
    private ConversationListData conversationListData = new ConversationListData();
    private Listener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_privatemsg);
    }

    /**
     * Runs on an EventBus background thread. The query itself is handed to the executor, and its
     * results reach the list on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        queryAllConversationFromDB();
    }

    /**
     * Fires after each conversation query, whether or not any rows were found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationChanged(ConversationListData event) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * When the friend load produced no users, a single null entry is added so the adapter has one
     * row to draw as the placeholder. For example, 0 users gives mUsers = [null] and one
     * placeholder row, while 5 users gives five friend rows. haveListData is set before notifying
     * because the adapter's view type and binding read it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(FriendListData event) {
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * The adapters and lists created by initList must exist before the loads start, because both
     * load paths write into mUsers and mConversations and then trigger adapter refreshes. The
     * friends tab is selected first.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        tColorOn = getResources().getColor(R.color.privatemsg_top_txt_on);
        tColorNo = getResources().getColor(R.color.privatemsg_top_txt_no);
        initList();
        showFriend();
        getUserList();
        queryAllConversationFromDB();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_friend = (TextView) findViewById(R.id.tv_friend);
        rv_conversation = (MyRecyclerView) findViewById(R.id.rv_conversation);
        rv_friend = (MyRecyclerView) findViewById(R.id.rv_friend);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_msg.setOnClickListener(this);
        tv_friend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                // With no host Listener set, the back button does nothing.
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_friend:
                showFriend();
                break;
            case R.id.tv_msg:
                showMsg();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Calling shutdownNow after shutdown also tries to interrupt a query that is still
        // running. The listener cache is then dropped, and the fragment is unregistered so no
        // further events reach it.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The hidden list is made INVISIBLE rather than GONE, so it keeps its layout size.
     */
    private void showFriend() {
        tv_friend.setTextColor(tColorOn);
        tv_msg.setTextColor(tColorNo);
        rv_friend.setVisibility(View.VISIBLE);
        rv_conversation.setVisibility(View.INVISIBLE);
    }

    private void showMsg() {
        tv_friend.setTextColor(tColorNo);
        tv_msg.setTextColor(tColorOn);
        rv_friend.setVisibility(View.INVISIBLE);
        rv_conversation.setVisibility(View.VISIBLE);
    }

    private class UserAdapter extends BaseAdapter<UserHolder, FanFavItem> {

        public UserAdapter(Context context, ArrayList<FanFavItem> datas) {
            super(context, datas);

        }

        /**
         * All rows share one view type at any moment, chosen by haveListData: 0 for friend rows
         * and 1 for the placeholder. This stops the RecyclerView from reusing a friend row as the
         * placeholder or the reverse.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected UserHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new UserHolder(itemView);
        }

        /**
         * Friend rows are bound from the item's user, and an item without a user is left unbound.
         * The placeholder row is stretched to the friend list's current width and height so the
         * empty-data layout fills it.
         */
        @Override
        protected void afterBindViewHolder(UserHolder holder, int position) {
            if (haveListData) {
                FanFavItem item = getItem(position);
                User user = item.getUser();
                if (user != null) {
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
                    // Rebinding returns the cached listener for this user id rather than a new
                    // one.
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user.nickname));
                }
            } else {
                holder.itemView.getLayoutParams().height = rv_friend.getHeight();
                holder.itemView.getLayoutParams().width = rv_friend.getWidth();
            }
        }
    }

    private class UserHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView iv_status;
        public AutofitTextView tv_sumary;

        public UserHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
            tv_sumary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }

    /**
     * Both adapters are built over the fragment's own lists. Later clear and addAll calls on
     * mUsers and mConversations therefore appear after a notify, without replacing the adapters.
     */
    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_friend.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_friend.setAdapter(mUserAdapter);

        mConversations = new ArrayList<>();
        mAdapter = new MessageAdapter(getActivity(), mConversations);
        rv_conversation.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_conversation.setAdapter(mAdapter);
    }

    /**
     * Requests up to 1000 friends, from page 0, for the logged-in user. The FriendListData event
     * is posted in every case: network error, non-200 api_code, unparsable body or success. Only a
     * 200 response replaces mUsers; other outcomes leave the previous list in place.
     */
    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("user_id", App.getApp().getUserInfo().userid);
        params.add("page", "0");
        params.add("num", "1000");

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/friends?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    FanFavListResponse responseResult = gson.fromJson(string, FanFavListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<FanFavItem> users = responseResult.data;
                        mUsers.clear();
                        // Cached row listeners are dropped along with the old list, so rebound
                        // rows get listeners built from the new names.
                        clearItemListener();
                        // A missing or empty data list leaves mUsers empty, which onListDataChange
                        // turns into the placeholder.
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

    /**
     * The DAO read runs on the executor. A non-empty result is copied into mConversations through
     * a main-looper Handler before the refresh event is posted, so the adapter's list is changed
     * on the main thread. An empty result posts the event without touching mConversations, which
     * keeps any earlier rows.
     */
    private void queryAllConversationFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ConversationDao conversationAllDao = App.getApp().getUserDB().getConversationDao();
                final ArrayList<Conversation> conversationall = (ArrayList<Conversation>) conversationAllDao.findAll();
                if (conversationall == null || conversationall.size() == 0) {
                    EventBus.getDefault().post(conversationListData);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mConversations.clear();
                            clearItemListener();
                            mConversations.addAll(conversationall);
                            // Posted after the copy, and the subscriber runs in MAIN mode, so it
                            // sees the filled list.
                            EventBus.getDefault().post(conversationListData);
                        }
                    });
                }
            }
        });


    }

    private class ListHolder extends RecyclerView.ViewHolder {
        public TextView tv_title;
        public TextView tv_content;
        public TextView tv_time;
        public TextView tv_unread;
        public XfermodeImageView iv_avatar;
        public TextView tv_nick;

        public ListHolder(View itemView) {
            super(itemView);

            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_unread = (TextView) itemView.findViewById(R.id.tv_unread);
            iv_avatar = (XfermodeImageView) itemView.findViewById(R.id.iv_avatar);
            tv_nick = (TextView) itemView.findViewById(R.id.tv_nick);
        }
    }

    private class MessageAdapter extends BaseAdapter<ListHolder, Conversation> {

        public MessageAdapter(Context context, ArrayList<Conversation> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_messge_conversation, parent, false);
        }

        @Override
        protected ListHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new ListHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(ListHolder holder, int position) {
            Conversation item = getItem(position);
            // Null items are skipped and that row is left unbound.
            if (item != null) {
                showConversation(holder, position, item);
            }
        }

    }

    /**
     * The unread badge is hidden for a count of 0 or less, and a count of 3 shows the text "3".
     * The time is formatted by DateUtil with the given pattern. A click opens a chat with the
     * conversation's remote user.
     */
    private void showConversation(ListHolder holder, int position, Conversation item) {
        ImageUtil.showUrl(this, holder.iv_avatar, 100, 100, item.remoteavatar);
        holder.tv_nick.setText(item.remotename);
        holder.tv_content.setText(item.text);
        holder.tv_time.setText(DateUtil.getFixedTime(item.time, "MM-dd HH时"));
        if (item.unreadcount <= 0) {
            holder.tv_unread.setVisibility(View.INVISIBLE);
        } else {
            holder.tv_unread.setVisibility(View.VISIBLE);
            holder.tv_unread.setText(String.valueOf(item.unreadcount));
        }

        holder.itemView.setOnClickListener(addItemListener(item.remoteid, item.remotename));
    }

    /**
     * Returns one listener per user id. Binding two rows for the same id, even one friend row and
     * one conversation row, yields the same instance. That instance keeps the name seen when it
     * was first created until clearItemListener empties the cache.
     */
    private ItemClickListener addItemListener(String userid, String username) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(userid, username);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Forwards the stored id and name to the fragment's Listener when clicked, so a Listener set
     * after binding is still used. Without one, the click does nothing.
     */
    private class ItemClickListener implements View.OnClickListener {
        private String mUserId;
        private String mUserName;

        public ItemClickListener(String userid, String username) {
            mUserId = userid;
            mUserName = username;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClickChat(mUserId, mUserName);
            }
        }
    }

    /**
     * Implemented by the host: onClickChat for a tapped friend or conversation, and onClose for
     * the back button.
     */
    public interface Listener {
        void onClickChat(String userId, String userName);

        void onClose();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
