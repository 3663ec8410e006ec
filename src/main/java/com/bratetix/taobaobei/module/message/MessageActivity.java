/*
 * Message center screen: a list whose first row summarizes the newest system notice and whose
 * other rows are chat conversations read from the local user database, plus an unread-notice
 * badge. onResume and a pull on the list header each start three loads: an HTTP fetch of the
 * latest notice, an HTTP fetch of the unread count, and a database query on an executor. Each load
 * stores its result in an activity field and signals by posting one of three shared marker objects
 * over EventBus; the matching main-thread subscriber then refreshes the badge or the list. A click
 * opens the notice list or a chat, and a long press offers to delete a conversation.
 */
package com.bratetix.taobaobei.module.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.message.Conversation;
import com.bratetix.taobaobei.db.message.ConversationDao;
import com.bratetix.taobaobei.module.message.chat.ChatActivity;
import com.bratetix.taobaobei.module.message.event.NewXmppMessageEvent;
import com.bratetix.taobaobei.module.message.notice.NoticeListActivity;
import com.bratetix.taobaobei.module.message.sys.SysListActivity;
import com.bratetix.taobaobei.module.user.friend.FriendListActivity;
import com.bratetix.taobaobei.pojo.message.NoticeUnread;
import com.bratetix.taobaobei.pojo.message.SysNewItem;
import com.bratetix.taobaobei.pojo.message.SysNewsListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.dialog.ConfirmDialog;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageActivity extends BaseActivity {
    private ImageView iv_back;
    private ImageView iv_friend;
    private RelativeLayout noticeRL;
    private TextView tv_count;
    private MyRecyclerView rv_list;
    private PullLayout pullView;

    /**
     * Each is one shared instance posted as an event; subscribers ignore its contents and read
     * mNews, mUnread or mConversations instead.
     */
    private NewsListData newsListData = new NewsListData();
    private UnreadNoticeData unreadNoticeData = new UnreadNoticeData();
    private ConversationListData conversationListData = new ConversationListData();

    /**
     * A caller's intent is reused with its extras and only retargeted at this activity; a null
     * intent is replaced by a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MessageActivity.class);
        } else {
            intent.setClass(context, MessageActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the subscription
        // spans the activity's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // sysTitle is always the system row title; sysContent is shown there only while no notice
        // has loaded.
        sysTitle = getResources().getString(R.string.Message_txt_2);
        sysContent = getResources().getString(R.string.Message_txt_3);
        // Only the header pull is enabled; the list has no load-more at the foot.
        pullView.setCanPullFoot(false);
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner is dismissed only in onConversationChanged, that is, when the database load
        // signals, not when the HTTP loads finish.
        showProgress();
        getSysNew();
        getUnreadNotice();
        queryAllConversationFromDB();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_friend = (ImageView) findViewById(R.id.iv_friend);
        noticeRL = (RelativeLayout) findViewById(R.id.noticeRL);
        tv_count = (TextView) findViewById(R.id.tv_count);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_friend.setOnClickListener(this);
        noticeRL.setOnClickListener(this);
        // A pull repeats the loads of onResume; the header is closed again in
        // onConversationChanged.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                getSysNew();
                getUnreadNotice();
                queryAllConversationFromDB();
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
            case R.id.iv_friend:
                FriendListActivity.startFrom(this, null);
                break;
            case R.id.noticeRL:
                NoticeListActivity.startFrom(this, null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new submissions, and shutdownNow then interrupts running tasks and drops
        // queued ones.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Both listener caches hold Conversation references, so they are emptied together with the
        // activity.
        clearItemListener();
        clearItemLongListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private ArrayList<Conversation> mConversations;
    private MessageAdapter mAdapter;
    private ExecutorService mExecutorService;
    private String sysTitle;
    private String sysContent;

    private void initList() {
        // Once a load completes, index 0 holds null for the system row and conversations start at
        // index 1.
        mConversations = new ArrayList<>();
        mAdapter = new MessageAdapter(this, mConversations);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    private void getSysNew() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // One notice is requested (num 1), and the first item of data becomes the summary row.
        params.add("num", "1");
        params.add("page", "0");
        params.add("start", "1");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/system/notice?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
            }

            @Override
            public void onHttpSuccess(String string) {
                super.onHttpSuccess(string);
                try {
                    Gson gson = new Gson();
                    SysNewsListResponse responseResult = gson.fromJson(string, SysNewsListResponse.class);
                    // A missing api_code throws here and is swallowed by the catch, like any
                    // malformed body; mNews then keeps its previous value.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<SysNewItem> users = responseResult.data;
                        if (users == null || users.size() == 0) {
                        } else {
                            mNews = users.get(0);
                        }
                    }
                } catch (Exception e) {

                }
                // Posted after both parse outcomes, but onException posts nothing, so a failed
                // request triggers no adapter refresh from this load.
                EventBus.getDefault().post(newsListData);
            }
        });
    }

    private SysNewItem mNews;
    private NoticeUnread mUnread;

    private void getUnreadNotice() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/notice/num?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                // A failure still posts here, so the badge is re-evaluated against the last stored
                // mUnread.
                EventBus.getDefault().post(unreadNoticeData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    mUnread = gson.fromJson(string, NoticeUnread.class);
                } catch (Exception e) {

                }
                EventBus.getDefault().post(unreadNoticeData);
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnreadChanged(UnreadNoticeData event) {
        if (mUnread == null) {
            tv_count.setVisibility(View.INVISIBLE);
        } else if (TextUtils.isEmpty(mUnread.data) || "0".equals(mUnread.data)) {
            tv_count.setVisibility(View.INVISIBLE);
        } else {
            tv_count.setVisibility(View.VISIBLE);
            tv_count.setText(mUnread.data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewsChanged(NewsListData event) {
        // Rebinding position 0 is what shows the new mNews.
        mAdapter.notifyDataSetChanged();
    }

    private void queryAllConversationFromDB() {
        // Created lazily here; deleteConversation submits to the same executor and relies on this
        // having run first, which onResume ensures.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // The DB query runs off the main thread; the list is rebuilt on the main thread and the
        // result reaches the UI through the posted event.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ConversationDao conversationAllDao = App.getApp().getUserDB().getConversationDao();
                final ArrayList<Conversation> conversationall = (ArrayList<Conversation>) conversationAllDao.findAll();
                // An empty result skips the rebuild, so the list keeps its earlier rows and only
                // the placeholder check in onConversationChanged runs.
                if (conversationall == null || conversationall.size() == 0) {
                    EventBus.getDefault().post(conversationListData);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The rebuild runs on the main looper, the thread on which the adapter
                            // reads the list.
                            mConversations.clear();
                            // The caches are keyed by conversation id and hold the previous
                            // objects, so they are dropped and the fresh rows get new listeners
                            // when bound.
                            clearItemListener();
                            clearItemLongListener();
                            // The leading null is the system row; for example, three stored
                            // conversations give a list of four, with conversations at positions 1
                            // to 3.
                            mConversations.add(null);
                            mConversations.addAll(conversationall);
                            EventBus.getDefault().post(conversationListData);
                        }
                    });
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationChanged(ConversationListData event) {
        // Ends both the first-load spinner and a header refresh.
        dismissProgress();
        pullView.headFinish();
        // Ensures the system row exists even when there are no conversations, so an empty database
        // still shows one row.
        if (mConversations.size() == 0) {
            mConversations.add(null);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        queryAllConversationFromDB();
    }

    private class MessageAdapter extends BaseAdapter<ListHolder, Conversation> {

        public MessageAdapter(Context context, ArrayList<Conversation> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 uses the system layout and every other position the conversation layout.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_messge_sys, parent, false);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_messge_conversation, parent, false);
            }
            return view;
        }

        @Override
        protected ListHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new ListHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(ListHolder holder, int position) {
            if (position == 0) {
                showSys(holder);
            } else {
                Conversation item = getItem(position);
                // A null item past position 0 is not bound, so the row keeps whatever it showed
                // before.
                if (item != null) {
                    showConversation(holder, position, item);
                }
            }
        }
    }

    private ConfirmDialog mDeleteConfirm;
    private Conversation mOperateItem;

    private void showDeleteConfirm(Conversation item) {
        // Stored for deleteConversation, which runs after the user confirms; the dialog is built
        // once and then reused.
        mOperateItem = item;
        if (mDeleteConfirm == null) {
            mDeleteConfirm = new ConfirmDialog(this);
            mDeleteConfirm.setTip(getResources().getString(R.string.Message_tip_1));
            mDeleteConfirm.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onConfirm() {
                    deleteConversation();
                }
            });
        }
        mDeleteConfirm.show();
    }

    private void deleteConversation() {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // delete returns the number of affected rows; only a positive count removes the
                // item from the list and posts the refresh event.
                if (App.getApp().getUserDB().getConversationDao().delete(mOperateItem) > 0) {
                    mConversations.remove(mOperateItem);
                    EventBus.getDefault().post(conversationListData);
                }
            }
        });
    }

    private void showSys(ListHolder holder) {
        // The title is fixed; content and time come from mNews when one has loaded.
        holder.tv_title.setText(sysTitle);
        if (mNews == null) {
            holder.tv_content.setText(sysContent);
            holder.tv_time.setText("");
        } else {
            holder.tv_content.setText(mNews.title);
            // strdate is parsed with the full date-time pattern and then rendered with the short
            // month-day-hour pattern also used for conversations.
            holder.tv_time.setText(DateUtil.getFixedTime(DateUtil.formatDate(mNews.getStrdate(),"yyyy-MM-dd HH:mm:ss"), "MM-dd HH时"));
        }

        // Key 0 with a null item yields a listener that opens SysListActivity.
        holder.itemView.setOnClickListener(addItemListener(0, null));
    }

    private void showConversation(ListHolder holder, int position, Conversation item) {
        // The avatar is requested at 100 by 100.
        ImageUtil.showUrl(this, holder.iv_avatar, 100, 100, item.remoteavatar);
        holder.tv_nick.setText(item.remotename);
        holder.tv_content.setText(item.text);
        holder.tv_time.setText(DateUtil.getFixedTime(item.time, "MM-dd HH时"));
        // The badge is hidden for a zero or negative count; 12 unread shows "12".
        if (item.unreadcount <= 0) {
            holder.tv_unread.setVisibility(View.INVISIBLE);
        } else {
            holder.tv_unread.setVisibility(View.VISIBLE);
            holder.tv_unread.setText(String.valueOf(item.unreadcount));
        }
        // Listeners come from per-id caches, so rebinding a row reuses them instead of allocating
        // new ones.
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
        holder.itemView.setOnLongClickListener(addItemLongListener(item.id, item));
    }

    private HashMap<Long, ItemClickListener> mUserInfoListeners;

    /**
     * Returns the cached listener for this id, or creates and stores one on first use; a different
     * item passed later under the same id is ignored until the cache is cleared.
     */
    private ItemClickListener addItemListener(long id, Conversation item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private HashMap<Long, ItemLongListener> mItemLongListeners;

    /**
     * Same per-id caching as addItemListener, applied to long presses.
     */
    private ItemLongListener addItemLongListener(long id, Conversation item) {
        if (mItemLongListeners == null) {
            mItemLongListeners = new HashMap<>();
        }
        ItemLongListener listener = mItemLongListeners.get(id);
        if (listener == null) {
            listener = new ItemLongListener(item);
            mItemLongListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemLongListener() {
        if (mItemLongListeners != null) {
            mItemLongListeners.clear();
        }
    }

    private class ItemLongListener implements View.OnLongClickListener {
        private Conversation mItem;

        public ItemLongListener(Conversation item) {
            mItem = item;
        }

        @Override
        public boolean onLongClick(View v) {
            // The system row never gets a long listener, but a null item is still ignored here.
            if (mItem != null) {
                showDeleteConfirm(mItem);
            }
            // The long press is consumed, so lifting the finger doesn't also open the chat.
            return true;
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private Conversation mItem;

        public ItemClickListener(Conversation item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // A null item marks the system row.
            if (mItem == null) {
                SysListActivity.startFrom(MessageActivity.this, null);
            } else {
                ChatActivity.startFrom(MessageActivity.this, mItem.remoteid, mItem.remotename);
            }
        }
    }


    /**
     * One holder serves both layouts; findViewById returns null for an id absent from the inflated
     * layout, so each show method must use only views that its own layout contains.
     */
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
}
