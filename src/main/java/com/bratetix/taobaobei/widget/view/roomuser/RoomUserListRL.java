/*
 * Shows a room's viewers as a horizontal avatar strip, with a count and a tappable area that
 * report to a Listener. Viewers come from the server's getuserlist action, fetched page by page on
 * a cached thread pool when the strip settles at either end. They also come from enter and leave
 * events queued by welcomUser and removeUser and drained by one background worker at a time.
 * Background threads change mUsers only under its lock and then post a UserListChangeData event,
 * and the main-thread subscriber copies mUsers into the adapter's list. registerEventBus must be
 * called before any change reaches the screen, and release stops the pool.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.room.RoomUserList;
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

public class RoomUserListRL extends RelativeLayout implements View.OnClickListener {

    private LinearLayout parentLL;
    private LinearLayout guibinLL;
    private MyRecyclerView rv_users;
    private TextView tv_count;
    private String mRoomNumber;
    /**
     * Pending enter and leave events, oldest first. The list is created on first use and is also
     * the lock that decides when a worker starts.
     */
    private ArrayList<OperateUser> mOperateUsers;
    /**
     * Master list written by background threads under its own lock; mTempUsers is the adapter's
     * copy and is touched only on the main thread.
     */
    private ArrayList<RoomUser> mUsers;
    private ArrayList<RoomUser> mTempUsers;
    private UserAdapter mUserAdapter;
    private ExecutorService mExecutorService;
    private int PAGESIZE=10;
    /**
     * Set to true whenever the scroll state is anything but idle. While it is true, the worker
     * holds back its refresh and sets welcomHandle or removeHandle instead.
     */
    private boolean viewerListIdle = false;
    private boolean removeHandle = false;
    private boolean welcomHandle = false;
    private boolean isReleased = false;
    private UserListChangeData userListChangeData=new UserListChangeData();
    private UserListComparator sortComparator=new UserListComparator();
    private GuiBinCountChangeData viewCountChangeData = new GuiBinCountChangeData();
    /**
     * One click listener per user id, reused across rebinds and cleared when page 1 is reloaded or
     * on release.
     */
    private HashMap<String,AvatarClick> mAvatarClicks;
    /**
     * True while a page request runs; the event worker polls it every 250 ms and waits until it is
     * cleared.
     */
    private volatile boolean isGettingUserList = false;
    /**
     * Size kept after inserting an arrival. getUserList sets it to the loaded count, but never
     * below PAGESIZE.
     */
    private int mUserListSize=PAGESIZE;
    private Listener listener;

    public RoomUserListRL(Context context) {

        super(context);
        init();
    }

    public RoomUserListRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomUserListRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomUserListRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        parentLL = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_room_user, this, false);
        tv_count = (TextView) parentLL.findViewById(R.id.tv_count);
        guibinLL = (LinearLayout) parentLL.findViewById(R.id.guibinLL);
        rv_users = (MyRecyclerView) parentLL.findViewById(R.id.rv_users);
        this.addView(parentLL);
        initUserList();
        guibinLL.setOnClickListener(this);
        // When scrolling stops, reaching the last fully visible item loads the next page, and
        // reaching the first reloads page 1; otherwise any held-back update is posted. On a short
        // list where both ends are visible, the next-page branch wins.
        rv_users.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (((MyRecyclerView) recyclerView).getLastCompleteVisiblePosition()
                            == recyclerView.getAdapter().getItemCount() - 1) {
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
        switch (v.getId()) {
            case R.id.guibinLL:
                showGuiBinList();
                break;
        }
    }

    /**
     * The adapter is given mTempUsers itself, so onCallNotifyAdapter refills that same list.
     */
    private void initUserList() {
        mTempUsers=new ArrayList<>();
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getContext(), mTempUsers);
        //水平方向
        rv_users.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Clears the held-back flags and always posts a refresh, whether or not an update was held
     * back.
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
     * Queues a leave. A worker starts only when the queue goes from empty to one entry, because a
     * running worker keeps taking entries until the queue is empty.
     */
    public void removeUser(String userid) {
        if (mOperateUsers==null){
            mOperateUsers=new ArrayList<>();
        }
        synchronized (mOperateUsers) {
            mOperateUsers.add(new OperateUser(userid));
            if (mOperateUsers.size()==1){
                submitOperateUser();
            }
        }
    }

    /**
     * Drops the entry just handled and reports whether more remain, under the same lock as the
     * add that decides whether a new worker starts.
     */
    private boolean removeOperateUser() {
        synchronized (mOperateUsers) {
            mOperateUsers.remove(0);
            return mOperateUsers.size() > 0;
        }
    }

    /**
     * Loads page 1 in the background.
     */
    public void firstGetUserList(){
        submitReFreshUserList();
    }

    /**
     * 处理进入房间
     */
    public void welcomUser(WelcomInfo welcomInfo) {
        // Follows the same queueing rule as removeUser: only the first entry into an empty queue
        // starts the worker.
        if (mOperateUsers==null){
            mOperateUsers=new ArrayList<>();
        }
        synchronized (mOperateUsers) {
            mOperateUsers.add(new OperateUser(welcomInfo));
            if (mOperateUsers.size()==1){
                submitOperateUser();
            }
        }
    }

    /**
     * Does nothing after unregisterEventBus. The worker reads the head entry without removing it
     * and removes it only after handling it, so adds made meanwhile see a non-empty queue and
     * start no second worker.
     */
    private void submitOperateUser(){
        if (isReleased){
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                boolean hasMore = true;
                while (hasMore){
                    // Waits while a page fetch runs; an interrupt, such as from release, ends the
                    // worker.
                    while (isGettingUserList){
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    OperateUser operateUser;
                    synchronized (mOperateUsers) {
                        operateUser = mOperateUsers.get(0);
                    }
                    WelcomInfo welcomInfo = operateUser.welcomInfo;
                    if (welcomInfo!=null){
                        WelcomInfo.UserInfo welcomuser = welcomInfo.getUserinfo();
                        if (mRoomNumber.equals(welcomuser.getUsernumber())) {//是自己，跳过
                            hasMore = removeOperateUser();
                            continue;
                        }
                        // Only the fields used for ranking and for the avatar are copied from the
                        // enter event.
                        RoomUser user = new RoomUser();
                        user.userid = welcomuser.getUserid();
                        user.update_avatar_time = welcomuser.getUpdate_avatar_time();
                        user.viplevel = welcomuser.getViplevel();
                        user.richlevel = String.valueOf(welcomuser.getRichlevel());
                        user.totalcost =welcomuser.getTotalcost();
                        user.usernumber = welcomuser.getUsernumber();

                        synchronized (mUsers) {
                            mUsers.add(user);
                            // Sorted best first, then cut to mUserListSize. For example, with a
                            // limit of 10 and 11 entries after the add, index 10 (the lowest
                            // ranked) is dropped, which may be the new arrival itself.
                            Collections.sort(mUsers, sortComparator);
                            int size=mUsers.size();
                            if (size>mUserListSize){
                                //超出了，要删除最小的
                                for (int i=size-1;i>=mUserListSize;i--){
                                    mUsers.remove(i);
                                }
                            }
                        }
                        // While scrolling, the refresh is not posted now; checkNeedNotify posts it
                        // once scrolling stops.
                        if (viewerListIdle) {
                            welcomHandle = true;
                            hasMore = removeOperateUser();
                            continue;
                        }
                    }

                    // Only leave entries carry byeUserId, so an enter entry that reaches here
                    // falls through to the notify below.
                    String byeUserId = operateUser.byeUserId;
                    if (!TextUtils.isEmpty(byeUserId)){
                        synchronized (mUsers) {
                            RoomUser temp=null;
                            // Removes the first viewer whose userid matches; with no match the
                            // list is unchanged.
                            for (RoomUser user : mUsers) {
                                if (user.userid.equals(byeUserId)) {
                                    temp=user;
                                    break;
                                }
                            }
                            if (temp!=null){
                                mUsers.remove(temp);
                            }
                        }
                        if (viewerListIdle) {
                            removeHandle = true;
                            hasMore = removeOperateUser();
                            continue;
                        }
                    }

                    notifyUser();
                    hasMore = removeOperateUser();
                }
            }
        });
    }

    /**
     * Requests the page after the loaded count. For example, 23 loaded users give page 23/10+1 =
     * 3, and getUserList first trims the list to 20 so the partial page is replaced.
     */
    private void submitMoreUserList(){
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int size = mUsers.size();
                int pageNo=size/PAGESIZE+1;
                getUserList(pageNo);
                notifyUser();
            }
        });
    }

    /**
     * Always requests page 1; a non-empty result replaces the whole list.
     */
    private void submitReFreshUserList(){
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int pageNo=1;
                getUserList(pageNo);
                notifyUser();
            }
        });
    }

    /**
     * isReleased is cleared here and set on unregister, and only submitOperateUser checks it.
     */
    public void registerEventBus(){
        EventBus.getDefault().register(this);
        isReleased=false;
    }

    public void unregisterEventBus(){
        EventBus.getDefault().unregister(this);
        isReleased=true;
    }

    /**
     * shutdownNow interrupts running tasks, which ends a worker waiting in its sleep loop; the
     * click listener cache is also emptied.
     */
    public void release(){
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearAvatarClick();
    }

    private void notifyUser(){
        EventBus.getDefault().post(userListChangeData);
    }

    /**
     * Runs on the main thread. It stops any scroll, copies mUsers under its lock into the
     * adapter's list, and redraws the whole strip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNotifyAdapter(UserListChangeData event) {
        rv_users.setEnabled(false);
        rv_users.stopScroll();
        mTempUsers.clear();
        synchronized (mUsers) {
            mTempUsers.addAll(mUsers);
        }
        rv_users.setEnabled(true);
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Empty or null becomes "0"; the text reaches tv_count through onViewCountChange once
     * registered.
     */
    public void notifyViewerCount(String count) {
        if (TextUtils.isEmpty(count)) {
            count = "0";
        }
        viewCountChangeData.count = count;
        EventBus.getDefault().post(viewCountChangeData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewCountChange(GuiBinCountChangeData event) {
        tv_count.setText(event.count);
    }

    private void showGuiBinList() {
        if (listener != null) {
            listener.onClickGuiBin();
        }
    }

    private void showUserInfo(String userid){
        if (listener!=null){
            listener.onClickUser(userid);
        }
    }

    public void setRoomNumber(String roomnumber) {
        mRoomNumber = roomnumber;
    }

    /**
     * Blocking GET run on the pool threads. A null response, an empty or missing user array, or
     * any exception while reading or parsing leaves mUsers as it was.
     */
    private void getUserList(int pageNo){
        isGettingUserList=true;
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("getuserlist");
        params.add("roomnumber", mRoomNumber);
        params.add("rand", String.valueOf(DateUtil.getCurrentMS()));
        params.add("pagesize", String.valueOf(PAGESIZE));
        params.add("page", String.valueOf(pageNo));
        Response response = HttpUtils.getInstance().executeGet(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
        });
        if (response != null) {
            try {
                ResponseBody body = response.body();
                String result = body.string();
                Gson gson = new Gson();
                RoomUserList userList = gson.fromJson(result, RoomUserList.class);
                ArrayList<RoomUser> users = userList.user;
                if (users != null && users.size() != 0) {
                    synchronized (mUsers) {
                        // Page 1 replaces everything and drops cached click listeners. A later
                        // page first trims the list to (pageNo-1)*PAGESIZE, for example to 20 for
                        // page 3, then appends.
                        if (pageNo==1){
                            mUsers.clear();
                            clearAvatarClick();
                        }else {
                            while (mUsers.size()>(pageNo-1)*PAGESIZE){
                                mUsers.remove(mUsers.size()-1);
                            }
                        }

                        mUsers.addAll(users);
                    }
                }

            } catch (Exception e) {
            }

        }
        // For example, 7 users give a limit of 10 and 25 users give 25; this bounds how many
        // viewers the worker keeps after an arrival.
        mUserListSize=mUsers.size();
        if (mUserListSize < PAGESIZE) {
            mUserListSize = PAGESIZE;
        }
        // Cleared last, which releases any event worker waiting on it.
        isGettingUserList=false;
    }

    /**
     * Orders viewers descending, field by field: vip level, rich level, total cost, then the
     * inverted user number. Empty or "null" parts count as 0, the first differing field decides,
     * and equal keys return 0.
     */
    private class UserListComparator implements Comparator<RoomUser>{
        @Override
        public int compare(RoomUser o1, RoomUser o2) {
            String sortvalue1 = o1.getSortvalue();
            String sortvalue2 = o2.getSortvalue();

            String[] sorts1 = sortvalue1.split(",\\|");
            String[] sorts2 = sortvalue2.split(",\\|");
            int result=0;
            int size= sorts1.length;
            for (int i=0;i<size;i++){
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
                if (lvalue1>lvalue2){
                    result=-1;
                    break;
                }else if(lvalue1<lvalue2){
                    result=1;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns the cached listener for this id, creating it on the first request.
     */
    private AvatarClick addAvatarClick(String userid){
        if (mAvatarClicks ==null){
            mAvatarClicks =new HashMap<>();
        }
        AvatarClick click = mAvatarClicks.get(userid);
        if (click==null){
            click=new AvatarClick(userid);
            mAvatarClicks.put(userid,click);
        }
        return click;
    }

    private void clearAvatarClick(){
        if (mAvatarClicks!=null){
            mAvatarClicks.clear();
        }
    }

    private class AvatarClick implements View.OnClickListener {
       public String mUserId;
        public AvatarClick(String userId) {
            mUserId = userId;
        }

        @Override
        public void onClick(View v) {
            showUserInfo(mUserId);
        }
    }

    private class UserAdapter extends BaseAdapter<UserHolder, RoomUser> {

        public UserAdapter(Context context, ArrayList<RoomUser> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_room_userlist, parent, false);
            return v;
        }

        @Override
        protected UserHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new UserHolder(itemView);
        }

        /**
         * Each bind sets the avatar image and VIP time with the same rule as
         * AnchorInfoRL.setUserInfo, and attaches the shared per-user click listener to the whole
         * row.
         */
        @Override
        protected void afterBindViewHolder(UserHolder holder, int position) {
            RoomUser roomUser = getItem(position);
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(roomUser.userid, roomUser.update_avatar_time));
            if (!TextUtils.isEmpty(roomUser.viplevel) && !"0".equals(roomUser.viplevel)) {
                holder.avatarView.setVipTime(String.valueOf(DateUtil.getCurrentMS() + 10000L));
            } else {
                holder.avatarView.setVipTime("0");
            }
            holder.itemView.setOnClickListener(addAvatarClick(roomUser.userid));
        }
    }

    private class UserHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public UserHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for taps on the guibinLL area and on a viewer's row.
     */
    public interface Listener {
        void onClickGuiBin();

        void onClickUser(String userid);
    }

}
