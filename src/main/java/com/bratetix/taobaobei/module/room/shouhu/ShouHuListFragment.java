/*
 * Shows a room's guard list as a four-column grid over a background card, with a bottom button
 * that starts KaiShouHu2Activity. afterOnCreate starts a worker-thread decode of the background
 * and an HTTP fetch of the room's guard users; both report back through EventBus events handled on
 * the main thread. The fetch fills the shared mUsers list that the adapter reads and posts a
 * ShouHuListData saying whether the current user is among the guards, which chooses the button's
 * text. A host set through setListener is told when the fragment should close.
 */
package com.bratetix.taobaobei.module.room.shouhu;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.room.shouhu.kaitong.KaiShouHu2Activity;
import com.bratetix.taobaobei.pojo.room.RoomUserList;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;
import com.bratetix.taobaobei.widget.view.roomuser.RoomUser;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.GridLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 守护榜
 */
public class ShouHuListFragment extends BaseFragment {
    private RelativeLayout parentRL;
    private LinearLayout cardLL;
    private ImageView iv_card;
    private TextView tv_kaitong;
    private MyRecyclerView rv_list;
    private Adapter mAdapter;
    private ArrayList<RoomUser> mUsers;
    private String mRoomNumber;
    private String mNickName;
    private String mUserId;
    /**
     * Prefix string placed before each guard's guard_time in the list rows.
     */
    private String haisheng;
    private boolean isAnchor;//是主播就不显示开通按钮
    private RelativeLayout bottomLL;
    /**
     * One event object is reused for every fetch result; its isGuard flag is overwritten before
     * each post.
     */
    private ShouHuListData shouHuListData=new ShouHuListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_shouhu_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // roomnumber is sent with the guard-list request; room number, user id and nickname are
        // also passed on to KaiShouHu2Activity.
        mRoomNumber = bundle.getString("roomnumber");
        mNickName = bundle.getString("nickname");
        mUserId = bundle.getString("userid");
        isAnchor = bundle.getBoolean("isanchor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Set before any row can bind. initList must also run before getGuardList, because the
        // response handler writes into mUsers and mAdapter.
        haisheng = getResources().getString(R.string.KaiShouHu_txt_12);
        loadBitmap();
        initList();
        getGuardList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        cardLL = (LinearLayout) findViewById(R.id.cardLL);
        iv_card = (ImageView) findViewById(R.id.iv_card);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        bottomLL = (RelativeLayout) findViewById(R.id.bottomLL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        int screenWidth = DisplayUtil.getDisplayMetrics(getContext()).widthPixels;
        // Card and background image both get a height of 1.07 times the screen width; a
        // 1080-pixel-wide screen gives 1155 (1155.6 truncated).
        float ih = screenWidth * 1.07f;//图片宽高

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardLL.getLayoutParams();
        layoutParams.height = (int) ih;
        cardLL.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) iv_card.getLayoutParams();
        layoutParams1.height = (int) ih;
        iv_card.setLayoutParams(layoutParams1);

        //主播自己屏蔽掉底部栏
        bottomLL.setVisibility(isAnchor ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_kaitong.setOnClickListener(this);
        parentRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.parentRL://点击空白处，关闭守护界面
                // Closing is left to the host; with no listener set, the tap does nothing.
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_kaitong://点击去开通

                // Starts the screen first, then asks the host to close this list.
                KaiShouHu2Activity.startFrom(getActivity(), mRoomNumber, mUserId, mNickName);
                if (listener != null) {
                    listener.onClose();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops bitmap and guard-list events from reaching views after
        // destruction; shutdownNow then interrupts a decode still in progress.
        EventBus.getDefault().unregister(this);
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        super.onDestroy();
    }

    private ExecutorService mExecutorService;
    private BitmapData bitmapData;

    /**
     * Decodes shouhudialogbg on a worker thread and reuses a held bitmap that is not recycled.
     * This package's BitmapData is a different type from the one in pwdshare, so only subscribers
     * of this type receive the post.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.shouhudialogbg;
                if (bitmapData == null) {
                    bitmapData = new BitmapData();
                }
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    bitmapData.bitmap = bitmap;
                }
                EventBus.getDefault().post(bitmapData);
            }
        });
    }


    /**
     * Runs on the main thread; a null or recycled bitmap leaves iv_card unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_card.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Four spans match afterBindViewHolder, which sizes each item to a quarter of the screen
     * width. The adapter holds this same mUsers object, so the response handler changes it in
     * place rather than replacing it.
     */
    private void initList() {
        mUsers = new ArrayList<>();
        mAdapter = new Adapter(getContext(), mUsers);
        rv_list.setLayoutManager(new GridLayoutManager(getContext(), 4));
        rv_list.setAdapter(mAdapter);
    }


    /**
     * Requests the room's users with guard set to "1". It posts exactly one ShouHuListData per
     * response or failure, and isGuard is true only when the current user's id equals some
     * returned userid.
     */
    private void getGuardList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("getuserlist");
        params.add("roomnumber", mRoomNumber);
        params.add("guard", "1");
        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params,new HttpListener() {
            @Override
            public void onException(Throwable e) {
                shouHuListData.isGuard=false;
                EventBus.getDefault().post(shouHuListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    RoomUserList userList = gson.fromJson(string, RoomUserList.class);
                    ArrayList<RoomUser> users = userList.user;
                    // A missing or empty user list leaves mUsers as it was and reports isGuard
                    // false; a non-empty one replaces the list contents.
                    if (users != null && users.size() != 0) {
                        mUsers.clear();
                        mUsers.addAll(users);
                        mAdapter.notifyDataSetChangedHandler();
                        // self.equals means a guard entry with a null userid simply fails to
                        // match. Any exception in parsing or matching lands in the catch with
                        // isGuard false.
                        String self = App.getApp().getUserInfo().userid;
                        shouHuListData.isGuard=false;
                        for (RoomUser user : users) {
                            if (self.equals(user.userid)) {
                                shouHuListData.isGuard=true;
                                break;
                            }
                        }
                    }else{
                        shouHuListData.isGuard=false;
                    }
                } catch (Exception e) {
                    shouHuListData.isGuard=false;
                }
                // Posting here, rather than touching views, lets onGuardListChange update the
                // button on the main thread.
                EventBus.getDefault().post(shouHuListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGuardListChange(ShouHuListData event) {
        // Picks one of two button texts by membership; the full refresh that follows redraws rows
        // from the already updated mUsers on the main thread.
        if (event.isGuard) {
            tv_kaitong.setText(getResources().getString(R.string.KaiShouHu_txt_11));
        } else {
            tv_kaitong.setText(getResources().getString(R.string.KaiShouHu_txt_1));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Host callback. It is null until setListener is called, and every close path checks for null.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();
    }


    /**
     * Binds RoomUser entries from the shared list into item_shouhu_list rows.
     */
    private class Adapter extends BaseAdapter<Holder, RoomUser> {

        public Adapter(Context context, ArrayList<RoomUser> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_shouhu_list, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Forces each cell to a quarter of the screen width, for example 270 pixels on a
            // 1080-pixel screen, matching the four spans.
            holder.itemView.getLayoutParams().width= DisplayUtil.getDisplayMetrics(getContext()).widthPixels/4;

            RoomUser item = getItem(position);
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(item.userid, item.update_avatar_time));
            // Any viplevel other than empty or "0" passes DateUtil.getCurrentMS() plus 10000, as a
            // string, to the avatar view; for example, 1000000 becomes "1010000". Other entries
            // pass "0".
            if (!TextUtils.isEmpty(item.viplevel)&&!"0".equals(item.viplevel)) {
                holder.avatarView.setVipTime(String.valueOf(DateUtil.getCurrentMS() + 10 * 1000L));
            } else {
                holder.avatarView.setVipTime("0");
            }
            holder.tv_nick.setText(item.nickname);
            // Row time text is the haisheng prefix followed directly by guard_time, with no
            // separator.
            holder.tv_time.setText(haisheng + item.guard_time);
        }
    }

    /**
     * Looks up the three row views once per inflated item so binding can reuse them.
     */
    private class Holder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public TextView tv_nick;
        public TextView tv_time;

        public Holder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            tv_nick = (TextView) itemView.findViewById(R.id.tv_nick);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

}
