/*
 * Shows a horizontal avatar list of room users, kept current by paged HTTP fetches and by a queue
 * of join and leave events. welcomUser and removeUser queue OperateRecord items, and the first
 * item queued starts a background worker that drains the queue into mUsers. Page fetches run on
 * the same executor and also write mUsers, which is guarded by synchronizing on the list itself.
 * Changes are announced by posting RecordListChangeData through EventBus. onCallNotifyAdapter then
 * copies mUsers into mTempUsers, the list the adapter shows, on the main thread. registerEventBus
 * must be called for updates to reach the adapter, and setRoomNumber must be called before any
 * fetch or join event.
 */
package com.bratetix.taobaobei.widget.view.wawaroombottom.record;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.room.RoomRecord;
import com.bratetix.taobaobei.pojo.room.RoomRecordList;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomRecordListRL extends RelativeLayout implements View.OnClickListener {
    private LinearLayout parentLL;
    private MyRecyclerView rv_users;
    /**
     * Page size sent to the server, used to derive the next page number and used as the minimum
     * list cap.
     */
    private int PAGESIZE = 10;
    private ExecutorService mExecutorService;

    /**
     * Set true for any scroll state other than idle and false on idle; while true, the worker
     * defers its change notification.
     */
    private boolean viewerListIdle = false;
    /**
     * Marks that a leave was applied without notifying during a scroll; cleared by
     * checkNeedNotify.
     */
    private boolean removeHandle = false;
    /**
     * Marks that a join was applied without notifying during a scroll; cleared by checkNeedNotify.
     */
    private boolean welcomHandle = false;
    /**
     * While true, a new worker is not started; operatePending records the deferred start so
     * registerEventBus can resume it.
     */
    private boolean isReleased = false;
    /**
     * One shared event instance, posted for every change.
     */
    private RecordListChangeData userListChangeData = new RecordListChangeData();

    private String mRoomNumber;//房间号
    /**
     * FIFO of pending joins and leaves. The head is removed only after it is processed, so a size
     * of 1 right after an add means no worker is draining the queue.
     */
    private ArrayList<OperateRecord> mOperateUsers;
    private final Object mOperateLock = new Object();
    private final Object mFetchLock = new Object();
    private boolean operatePending = false;
    /**
     * Main-thread copy bound to the adapter; mUsers is the working list that background threads
     * modify.
     */
    private ArrayList<RoomRecord> mTempUsers;
    private ArrayList<RoomRecord> mUsers;
    private UserAdapter mUserAdapter;
    private Listener listener;
    /**
     * Cache of click listeners keyed by user id; cleared on a page-1 refresh and on release.
     */
    private HashMap<String, AvatarClick> mAvatarClicks;

    private UserListComparator sortComparator = new UserListComparator();
    /**
     * Volatile because fetch threads set it while the operate worker polls it.
     */
    private volatile boolean isGettingUserList = false;
    /**
     * Cap on list length after a join adds a user. Each fetch sets it to the fetched size, but
     * never below PAGESIZE. For example, 23 fetched users give a cap of 23, and 4 give a cap of
     * 10.
     */
    private int mUserListSize = PAGESIZE;

    public RoomRecordListRL(Context context) {
        super(context);
        init();
    }

    public RoomRecordListRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomRecordListRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomRecordListRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflated without attaching, then added explicitly on the next lines.
        parentLL = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_room_record, this, false);
        rv_users = parentLL.findViewById(R.id.rv_users);
        addView(parentLL);

        // Must run before the scroll listener is installed, because the listener reads the
        // adapter's item count.
        initUserList();
        rv_users.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // On reaching idle, being at the last item loads the next page and being at the
                // first item refreshes page 1. Otherwise only held-back changes are published.
                // When every item fits on screen, both end conditions hold and loading more wins.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (((MyRecyclerView) recyclerView).getLastCompleteVisiblePosition() == recyclerView.getAdapter().getItemCount() - 1) {
                        submitMoreUserList();
                    } else if (((MyRecyclerView) recyclerView).getFirstCompleteVisiblePosition() == 0) {
                        submitReFreshUserList();
                    } else {
                        checkNeedNotify();
                    }
                    viewerListIdle = false;
                } else {
                    viewerListIdle = true;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    private void initUserList() {
        mTempUsers = new ArrayList<>();
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getContext(), mTempUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.HORIZONTAL, false));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Clears the deferred flags and always posts one change event, whether or not anything was
     * deferred.
     */
    private void checkNeedNotify() {
        if (welcomHandle) {
            welcomHandle = false;
            removeHandle = false;
        } else if (removeHandle) {
            removeHandle = false;
        }
        notifyUser();
    }


    /**
     * 将离开的用户加入待处理队列，从列表中移除
     *
     * @param userid
     */
    public void removeUser(String userid) {
        if (mOperateUsers == null) {
            mOperateUsers = new ArrayList<>();
        }

        synchronized (mOperateLock) {
            mOperateUsers.add(new OperateRecord(userid));
            // Only the add that makes the queue non-empty starts a worker; later adds are picked
            // up by the running worker's loop.
            if (mOperateUsers.size() == 1) {
                submitOperateUser();
            }
        }
    }


    /**
     * 第一次通过请求获取用户列表
     */
    public void firstGetUserList() {
        submitReFreshUserList();
    }


    /**
     * 用于有用户进入房间时，添加该用户到列表
     *
     * @param welcomInfo
     */
    public void welcomUser(WelcomInfo welcomInfo) {
        if (mOperateUsers == null) {
            mOperateUsers = new ArrayList<>();
        }

        synchronized (mOperateLock) {
            mOperateUsers.add(new OperateRecord(welcomInfo));
            if (mOperateUsers.size() == 1) {
                submitOperateUser();
            }
        }
    }

    /**
     * Called while mOperateLock is held. If the view is released, queued items stay in place and
     * only the start is deferred.
     */
    private void submitOperateUser() {
        if (isReleased) {
            operatePending = true;
            return;
        }
        // Created lazily and shared with the page-fetch tasks.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {//依次处理待操作的用户
            @Override
            public void run() {
                // Each pass handles the queue head and then removes it; the loop ends when
                // removeOperateHead reports the queue empty.
                boolean more = true;
                while (more) {
                    // Polls every 250 ms while a page fetch runs, so the join or leave is applied
                    // to the fetched list instead of being lost when the fetch rewrites it.
                    while (isGettingUserList) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                        }
                    }
                    OperateRecord operateUser = peekOperateHead();
                    WelcomInfo welcomInfo = operateUser.welcomInfo;
                    if (welcomInfo != null) {
                        WelcomInfo.UserInfo welcomuser = welcomInfo.getUserinfo();
                        // A join whose user number equals the room number is dropped without any
                        // notification.
                        if (mRoomNumber.equals(welcomuser.getUsernumber())) {//是主播自己
                            more = removeOperateHead();
                            continue;
                        }

                        RoomRecord user = new RoomRecord();
                        user.userid = welcomuser.getUserid();
                        user.update_avatar_time = welcomuser.getUpdate_avatar_time();
                        user.viplevel = welcomuser.getViplevel();
                        user.richlevel = String.valueOf(welcomuser.getRichlevel());

                        user.totalcost = welcomuser.getTotalcost();
                        user.usernumber = welcomuser.getUsernumber();

                        synchronized (mUsers) {
                            mUsers.add(user);

                            // Sorts in ranking order, then trims the lowest-ranked entries beyond
                            // mUserListSize. For example, with a cap of 10 and 11 users after the
                            // add, the last user after sorting is removed.
                            Collections.sort(mUsers, sortComparator);
                            int size = mUsers.size();
                            if (size > mUserListSize) {
                                for (int i = size - 1; i >= mUserListSize; i--) {
                                    mUsers.remove(i);
                                }
                            }
                        }

                        // During a scroll the notification is held back for checkNeedNotify. A
                        // join record has no byeUserId, so when not scrolling it falls through to
                        // notifyUser below.
                        if (viewerListIdle) {
                            welcomHandle = true;
                            more = removeOperateHead();
                            continue;
                        }
                    }
                    String byeUserId = operateUser.byeUserId;
                    // Removes only the first entry whose id matches; an id that is not in the list
                    // leaves it unchanged.
                    if (!TextUtils.isEmpty(byeUserId)) {
                        RoomRecord temp = null;
                        synchronized (mUsers) {
                            for (RoomRecord user : mUsers) {
                                if (user.userid.equals(byeUserId)) {
                                    temp = user;
                                    break;
                                }
                            }

                            if (temp != null) {
                                mUsers.remove(temp);
                            }
                        }
                        if (viewerListIdle) {
                            removeHandle = true;
                            more = removeOperateHead();
                            continue;
                        }
                    }
                    // Reached for a join or leave when not scrolling, and for a record carrying
                    // neither value.
                    notifyUser();
                    more = removeOperateHead();
                }
            }
        });
    }

    /**
     * Read under the lock; only the worker removes items, so the head stays put while it is
     * processed.
     */
    private OperateRecord peekOperateHead() {
        synchronized (mOperateLock) {
            return mOperateUsers.get(0);
        }
    }

    /**
     * Removal and the emptiness check share the lock used by the add methods. An add therefore
     * either lands before this check and keeps the worker running, or lands after and starts a new
     * one.
     */
    private boolean removeOperateHead() {
        synchronized (mOperateLock) {
            mOperateUsers.remove(0);
            return !mOperateUsers.isEmpty();
        }
    }

    /**
     * Derives the page from the current count. With 23 users, page 23/10+1 = 3 is requested, and
     * getUserList trims the list to 20 before appending that page.
     */
    private void submitMoreUserList() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }

        mExecutorService.submit(new Runnable() {//加载更多
            @Override
            public void run() {
                // Serializes fetches so that two pages are never merged into mUsers at once.
                synchronized (mFetchLock) {
                    int size = mUsers.size();
                    int pageNo = size / PAGESIZE + 1;
                    getUserList(pageNo);
                }
                // Posted after the lock is released, even when the fetch failed or returned
                // nothing.
                notifyUser();
            }
        });
    }

    private void submitReFreshUserList() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }

        mExecutorService.submit(new Runnable() {//重新加载第一页数据
            @Override
            public void run() {
                int pageNo = 1;
                synchronized (mFetchLock) {
                    getUserList(pageNo);
                }
                notifyUser();
            }
        });
    }

    /**
     * Restarts a worker whose start was deferred while released, holding mOperateLock as
     * submitOperateUser expects.
     */
    public void registerEventBus() {
        EventBus.getDefault().register(this);
        isReleased = false;
        synchronized (mOperateLock) {
            if (operatePending) {
                operatePending = false;
                submitOperateUser();
            }
        }
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
        // A worker that is already running keeps going; only new starts are deferred.
        isReleased = true;
    }

    /**
     * Stops the executor, including interrupting running tasks, and empties the click cache.
     */
    public void release() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        clearAvatarClick();
    }

    private void notifyUser() {
        // Delivered to onCallNotifyAdapter on the main thread because that subscriber uses
        // ThreadMode.MAIN.
        EventBus.getDefault().post(userListChangeData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNotifyAdapter(RecordListChangeData event) {
        // Scrolling is stopped and the view disabled while the backing list is swapped. The copy
        // is made under the mUsers lock, so the adapter never sees a list that background threads
        // are modifying.
        rv_users.setEnabled(false);
        rv_users.stopScroll();
        synchronized (mUsers) {
            mTempUsers.clear();
            mTempUsers.addAll(mUsers);
        }
        rv_users.setEnabled(true);
        mUserAdapter.notifyDataSetChanged();
    }


    private void showUserInfo(String userid) {
        if (listener != null) {
            listener.onClickUser(userid);
        }
    }

    public void setRoomNumber(String roomnumber) {
        mRoomNumber = roomnumber;
    }

    /**
     * Performs a blocking GET on the calling thread and keeps isGettingUserList raised for the
     * whole call, sending the current time in milliseconds as the rand parameter.
     */
    private void getUserList(int pageNo) {
        isGettingUserList = true;
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("getuserlist");
        params.add("roomnumber", mRoomNumber);
        params.add("rand", String.valueOf(DateUtil.getCurrentMS()));
        params.add("pagesize", String.valueOf(PAGESIZE));
        params.add("page", String.valueOf(pageNo));

        Response response = HttpUtils.getInstance().executeGet(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
        });

        // A null response or any parse failure leaves mUsers unchanged, but the cap below is still
        // recomputed.
        if (response != null) {
            try {
                ResponseBody body = response.body();
                String result = body.string();
                Gson gson = new Gson();
                RoomRecordList userList = gson.fromJson(result, RoomRecordList.class);

                ArrayList<RoomRecord> users = userList.user;

                synchronized (mUsers) {
                    // An empty page leaves the list untouched. Page 1 replaces everything. A later
                    // page first trims the list to (pageNo-1)*PAGESIZE, so page 3 keeps 20
                    // entries, and then appends the new ones.
                    if (users != null && users.size() != 0) {//有返回数据
                        if (pageNo == 1) {
                            mUsers.clear();
                            clearAvatarClick();
                        } else {
                            while (mUsers.size() > (pageNo - 1) * PAGESIZE) {
                                mUsers.remove(mUsers.size() - 1);
                            }
                        }
                        mUsers.addAll(users);
                    }
                }

            } catch (Exception e) {
            }

        }
        synchronized (mUsers) {
            mUserListSize = mUsers.size();
            if (mUserListSize < PAGESIZE) {
                mUserListSize = PAGESIZE;
            }
        }
        // Cleared only after the cap is updated, so a waiting worker uses the new cap.
        isGettingUserList = false;
    }


    /**
     * Reuses one listener per user id across rebinds instead of allocating a new one on each bind.
     */
    private AvatarClick addAvatarClick(String userid) {
        if (mAvatarClicks == null) {
            mAvatarClicks = new HashMap<>();
        }
        AvatarClick click = mAvatarClicks.get(userid);
        if (click == null) {
            click = new AvatarClick(userid);
            mAvatarClicks.put(userid, click);
        }

        return click;
    }

    private void clearAvatarClick() {
        if (mAvatarClicks != null) {
            mAvatarClicks.clear();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClickUser(String userid);
    }

    private class UserHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;

        public UserHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarView);
        }
    }

    private class AvatarClick implements View.OnClickListener {

        public String mUserId;

        public AvatarClick(String userid) {
            mUserId = userid;
        }

        @Override
        public void onClick(View v) {
            showUserInfo(mUserId);
        }
    }

    /**
     * Ranks records in descending order of their sort value. The value is split on the literal
     * ",|" and each segment is compared as a long, with empty or "null" segments counted as 0. The
     * first differing segment decides. For example, "5,|2" against "5,|7" ties on 5, then 2 < 7
     * returns 1, so the second record sorts first.
     */
    private class UserListComparator implements Comparator<RoomRecord> {//本地用户列表比较器

        @Override
        public int compare(RoomRecord o1, RoomRecord o2) {
            //根据权重字段值比较从大到小排序
            String sortvalue1 = o1.getSortvalue();
            String sortvalue2 = o2.getSortvalue();
            String[] sorts1 = sortvalue1.split(",\\|");
            String[] sorts2 = sortvalue2.split(",\\|");
            int result = 0;
            int size = sorts1.length;
            for (int i = 0; i < size; i++) {
                String value1 = sorts1[i];
                String value2 = sorts2[i];
                if (TextUtils.isEmpty(value1) || "null".equals(value1)) {
                    value1 = "0";
                }
                if (TextUtils.isEmpty(value2) || "null".equals(value2)) {
                    value2 = "0";
                }
                Long lvalue1 = Long.valueOf(value1);
                Long lvalue2 = Long.valueOf(value2);
                if (lvalue1 > lvalue2) {
                    result = -1;
                    break;
                } else if (lvalue1 < lvalue2) {
                    result = 1;
                    break;
                }
            }

            return result;
        }
    }


    /**
     * Binds mTempUsers, the snapshot refreshed in onCallNotifyAdapter.
     */
    private class UserAdapter extends BaseAdapter<UserHolder, RoomRecord> {

        public UserAdapter(Context context, ArrayList<RoomRecord> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_room_recordlist, parent, false);
        }

        @Override
        protected UserHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new UserHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(UserHolder holder, int position) {
            RoomRecord roomUser = getItem(position);
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(roomUser.userid, roomUser.update_avatar_time));
            // A non-empty VIP level other than "0" passes the current time plus 10 000 ms as a
            // string; any other level passes "0".
            if (!TextUtils.isEmpty(roomUser.viplevel) && !"0".equals(roomUser.viplevel)) {
                holder.avatarView.setVipTime(String.valueOf(DateUtil.getCurrentMS() + 10 * 1000));
            } else {
                holder.avatarView.setVipTime("0");
            }
            // Listener comes from the per-user cache, so the same object is reused across rebinds.
            holder.itemView.setOnClickListener(addAvatarClick(roomUser.userid));
        }

    }

}
