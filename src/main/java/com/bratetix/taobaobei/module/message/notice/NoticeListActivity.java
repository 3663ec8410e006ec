/*
 * Shows a paged list of notices of three item types (1, 2 and 3), each with its own row layout,
 * loaded 15 at a time with pull-to-refresh and pull-to-load-more. Before each request, pageNo and
 * currentMode are set, so the response either replaces mList or appends to it. Every request,
 * whether it succeeds or fails, ends by posting a NoticeListData through EventBus. The main-thread
 * subscriber then stops the pull animations and the progress view and shows either the rows or a
 * single null placeholder drawn as an empty-state view. Row click listeners are cached by position
 * and cleared whenever the list is replaced.
 */
package com.bratetix.taobaobei.module.message.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.message.NoticeItem;
import com.bratetix.taobaobei.pojo.message.NoticeListResponse;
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

public class NoticeListActivity extends BaseActivity {
    private ImageView iv_back;
    private MyRecyclerView rv_list;
    private PullLayout pullView;

    /**
     * MODE_REFRESH makes the response replace mList; MODE_LOADMORE makes it append.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private int pageNo = 0; // 当前页码
    private int pageNum = 15; //当前每页个数
    private int currentMode = 0; // 当前请求模式 0 是刷新，直接替换旧缓存。    1 是获取更多，在旧缓存后面追加
    private Adapter mAdapter;
    private ArrayList<NoticeItem> mList;

    /**
     * One reused instance posted only as a completion signal; its contents are never read.
     */
    private NoticeListData sysListListData = new NoticeListData();
    /**
     * False while mList holds only the null placeholder; the adapter then draws one empty-state
     * row instead of reading notice items.
     */
    private boolean haveListData = true;

    /**
     * Click listeners keyed by adapter position, created lazily by addItemListener.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;

    /**
     * Reuses the caller's intent and its extras but retargets it at this activity; a null intent
     * is replaced by a fresh one.
     */
    public static void startFrom(Context context, Intent it) {
        if (it == null) {
            it = new Intent(context, NoticeListActivity.class);
        } else {
            it.setClass(context, NoticeListActivity.class);
        }
        context.startActivity(it);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_noticelist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate ensures the subscriber is already in place for any
        // completion event posted during base-class creation.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initList must run before getNoticeList because the response callbacks use mList and
        // mAdapter.
        initList();
        showProgress();
        getNoticeList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // Refresh always restarts from page 0, the first page.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getNoticeList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Pages are zero-based with 15 items each, so 30 loaded rows give page 30 / 15 =
                // 2, which covers items 30 to 44.
                pageNo = mList.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getNoticeList();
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
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mList = new ArrayList<NoticeItem>();
        mAdapter = new Adapter(this, mList);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    private void getNoticeList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        // The literal 15 sent here must equal pageNum, or the load-more page arithmetic and the
        // footer check would no longer line up with what the server returns.
        params.add("num", "15");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/notice/list?", params, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                // The footer is enabled only when the row count is a nonzero multiple of 15,
                // meaning the last page came back full: 30 rows enable it, while 23 or 0 rows
                // disable it.
                if (mList.size() % pageNum == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The completion event is still posted on failure, so the spinners stop and the
                // empty state can appear.
                EventBus.getDefault().post(sysListListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    NoticeListResponse responseResult = gson.fromJson(string, NoticeListResponse.class);
                    // Any other api_code leaves the list unchanged, but the footer update and the
                    // completion event below still run.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<NoticeItem> users = responseResult.data;
                        if (currentMode != MODE_LOADMORE) {
                            mList.clear();
                            // Listeners are cached per position, so they must be dropped along
                            // with the old rows; otherwise a new row at the same position would
                            // open the old item.
                            clearItemListener();
                        }

                        if (users != null && users.size() != 0) {
                            mList.addAll(users);
                        }

                        mAdapter.notifyDataSetChangedHandler();
                    }
                } catch (Exception e) {
                }
                // This runs even after a swallowed parse exception, so a malformed response still
                // ends the loading state.
                if (mList.size() % pageNum == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(sysListListData);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSysListChange(NoticeListData event) {
        // Both animations are finished because the event does not record whether a refresh or a
        // load-more triggered it.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (mList != null) {
            // drop the empty-state placeholder left from an earlier empty result
            mList.remove(null);
        }
        // An empty result becomes one null row, so the adapter has a single item to draw as the
        // empty-state layout.
        if (mList == null || mList.size() == 0) {
            haveListData = false;
            mList.add(null);
        } else {
            haveListData = true;
        }
        mAdapter.notifyDataSetChanged();
    }

    private class Adapter extends BaseAdapter<Holder, NoticeItem> {


        public Adapter(Context context, ArrayList<NoticeItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Types 2 and 3 keep their own view type; 1 and any unknown type share type 1, and the
            // empty state uses 0.
            if (haveListData) {
                NoticeItem item = getItem(position);
                if (item.type == 1) {
                    return 1;
                } else {
                    if (item.type == 2) {
                        return 2;
                    } else {
                        if (item.type == 3) {
                            return 3;
                        } else {
                            return 1;
                        }
                    }
                }
            } else {
                return 0;
            }

        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            if (haveListData) {
                if (viewType == 1) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_attention, parent, false);
                } else if (viewType == 2) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_comment, parent, false);
                } else if (viewType == 3) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_like, parent, false);
                } else  return LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_attention, parent, false);
            } else {
                // Inflated for the null placeholder row whenever haveListData is false.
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
                NoticeItem item = getItem(position);
                if (item != null) {
                    if (item.type == 1) {
                        User user = item.follow_user;
                        showCommon(holder, position, item, user);
                        showFollow(holder, position, item);
                    } else if (item.type == 2) {
                        User user = item.comment_user;
                        showCommon(holder, position, item, user);
                        showComment(holder, position, item);
                    } else if (item.type == 3) {
                        User user = item.like_user;
                        showCommon(holder, position, item, user);
                        showLike(holder, position, item);
                    }
                    // Load-more appends rows, so a position keeps its item and the cached listener
                    // stays correct until a refresh clears the cache.
                    holder.itemView.setOnClickListener(addItemListener(position, item));
                }
            } else {
                // Stretches the placeholder row to the list's current size, so the empty-state
                // view fills the screen.
                holder.itemView.getLayoutParams().height = rv_list.getHeight();
                holder.itemView.getLayoutParams().width = rv_list.getWidth();
            }

        }
    }

    private void showCommon(Holder holder, int position, NoticeItem item, User user ){
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        // created_at is in seconds and is multiplied into milliseconds; for example, 1500000000
        // becomes 1500000000000.
        holder.tv_time.setText(DateUtil.getFixedTime(item.created_at * 1000L,"yyyy-MM-dd HH:mm:ss"));
        holder.tv_who.setText(user.nickname);
    }

    private void showComment(Holder holder, int position, NoticeItem item) {
        // Shows the first image of the referenced post as a 150 by 150 thumbnail.
        ImageUtil.showUrl(this, holder.iv_photo, 150, 150, NetConfig.getImageUrl(item.post.imgs.get(0)));
    }

    private void showFollow(Holder holder, int position, NoticeItem item) {

    }

    private void showLike(Holder holder, int position, NoticeItem item) {
        // Same thumbnail as the comment row: the post's first image at 150 by 150.
        ImageUtil.showUrl(this, holder.iv_photo, 150, 150, NetConfig.getImageUrl(item.post.imgs.get(0)));
    }

    private class Holder extends RecyclerView.ViewHolder{
        public TextView tv_who;
        public TextView tv_time;
        public AvatarView avatarView;
        public ImageView iv_photo;

        public Holder(View itemView) {
            super(itemView);
            // The same holder serves all three row layouts and the empty-state layout, so each
            // lookup depends on the inflated layout containing that id.
            tv_who = (TextView) itemView.findViewById(R.id.tv_who);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            iv_photo = (ImageView) itemView.findViewById(R.id.iv_photo);
        }
    }

    /**
     * Returns the cached listener for the position if there is one; otherwise it creates a
     * listener bound to this item and stores it.
     */
    private ItemClickListener addItemListener(int position, NoticeItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(position);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(position, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        // Safe to call before any row has been bound, when the map has not yet been created.
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private NoticeItem mItem;

        public ItemClickListener(NoticeItem mItem) {
            this.mItem = mItem;
        }

        @Override
        public void onClick(View v) {
            // A type 1 item opens the followed user's profile; types 2 and 3 open the post detail,
            // and any other type does nothing.
            if (mItem.type == 1) {
                User user = mItem.follow_user;
                UserInfoActivity.startFrom(NoticeListActivity.this, user.userid);
            } else if (mItem.type == 2) {
                DynamicDetailActivity.startFrom(NoticeListActivity.this, mItem.post.id);
            } else if (mItem.type == 3) {
                DynamicDetailActivity.startFrom(NoticeListActivity.this, mItem.post.id);
            }
        }
    }
}
