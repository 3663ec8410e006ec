/*
 * Shows the logged-in user's own posts in a paged, pull-to-refresh list, and lets the user like,
 * delete or report each one. queryDynamic fetches one page into mDynamics, then posts
 * dynamicListData on EventBus. onDynamicsChange handles that event on the main thread: it ends the
 * pull states, swaps in a single null placeholder when the list is empty, and redraws the adapter.
 * The adapter picks a layout from hasDynamic and the kind of each post. Click handlers are cached
 * per post id in itemListener, which is cleared on refresh and on destroy. Delete and report only
 * send a request on a second tap within one second.
 */
package com.bratetix.taobaobei.module.dynamic.mine;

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
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.dynamic.NotifyDynamicEvent;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.dynamic.DynamicItem;
import com.bratetix.taobaobei.pojo.dynamic.DynamicListResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyPublishActivity extends BaseActivity {
    private ImageView iv_back;
    private PullLayout pullView;
    private MyRecyclerView rv_dynamic;
    private DynamicAdapter mDynamicAdapter;
    private ArrayList<DynamicItem> mDynamics;
    /**
     * Height in pixels of each grid picture cell, set once in initDynamicList and applied in
     * showPicItem.
     */
    private int itemPicSize;
    /**
     * Zero-based page index sent as the "page" query parameter; pageNum is the page size sent as
     * "num".
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private final static int MODE_REFRESH = 0;
    private final static int MODE_LOADMORE = 1;
    /**
     * Chooses whether a successful response replaces mDynamics (MODE_REFRESH) or is appended to it
     * (MODE_LOADMORE).
     */
    private int currentMode = MODE_REFRESH;
    /**
     * The same instance is posted after every list change. onDynamicsChange reads mDynamics, not
     * the event, so the event only acts as a signal.
     */
    private DynamicListData dynamicListData = new DynamicListData();
    private Intent largePhotoIntent;
    /**
     * Cache of click handlers keyed by post id, created lazily by addItemListener.
     */
    private HashMap<String, ItemClick> itemListener;
    /**
     * View types returned by getItemViewType. The empty-state row uses the literal 3.
     */
    private static final int TYPE_LIVING = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_PIC = 2;

    /**
     * When false, mDynamics holds exactly one null placeholder, and the adapter shows the empty
     * layout.
     */
    private boolean hasDynamic = false;
    /**
     * Time and key of the last unconfirmed delete or report tap. Both share these fields, so a
     * delete tap followed by a report tap never confirms either.
     */
    private long itemClickTime;
    private String itemClickKey;
    private Intent detailIntent;

    /**
     * Reuses the caller's intent, so its extras carry over, and only retargets it to this
     * activity. With null, a plain intent is built.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyPublishActivity.class);
        } else {
            intent.setClass(context, MyPublishActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mypublish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate and is undone in onDestroy. onDynamicsChange
        // and onNotifyDynamic only receive events while it is active.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initDynamicList must run first, because the request callbacks read mDynamics and the
        // adapter it creates.
        initDynamicList();
        showProgress();
        queryDynamic();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_dynamic);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A pull on the header reloads from the first page, and the success path will then
                // clear the list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Derives the next page from how many posts are loaded. For example, 30 loaded
                // posts with pageNum 15 request page 2. The footer is enabled only when the count
                // is an exact multiple, so the division is exact there.
                pageNo = mDynamics.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryDynamic();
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
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached handlers, which hold references to post objects.
        clearItemListener();
        super.onDestroy();
    }

    private void initDynamicList() {
        // Splits the screen width, minus a 30-dip margin, into three equal cells. For example, at
        // 1080 px wide, if dip2px gives 90, each cell is (1080 - 90) / 3 = 330 px.
        itemPicSize = (DisplayUtil.getDisplayMetrics(this).widthPixels - DisplayUtil.dip2px(30, this)) / 3;
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    /**
     * 查询动态列表
     */
    private void queryDynamic() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        // The list is always requested for the logged-in user's id, with page and num as query
        // parameters.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/list/" + App.getApp().getUserInfo().userid + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Allows loading more only when the list is non-empty and a whole number of pages
                // long. For example, 30 posts enables the footer, while 23 or 0 disables it. On
                // failure the list is unchanged, so this reflects the last good state.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Even a failed request posts the event, so the pull spinners and the progress
                // dialog are still closed.
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    DynamicListResponse responseResult = gson.fromJson(string, DynamicListResponse.class);
                    // Only api_code "200" changes the list. Any other code leaves it as it was,
                    // but the footer update and the event below still run.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<DynamicItem> lives = responseResult.data;
                        // On refresh, old posts and their cached handlers go together. A handler
                        // built for a removed post object can then not be returned for a new post
                        // with the same id.
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                            clearItemListener();
                        }
                        if (lives != null && lives.size() != 0) {
                            mDynamics.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                }
                // Parse errors are swallowed above, so this footer check and the event post run
                // for every response.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // ThreadMode.MAIN on the subscriber delivers this on the main thread, whatever
                // thread runs the HTTP callback.
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(DynamicListData event) {
        // Both pull states are finished and the progress is dismissed for every event, whether it
        // came from a refresh, a load-more, a like or a delete.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Removes the empty-state placeholder, if present, before counting, so the count only
        // reflects real posts.
        mDynamics.remove(null);
        if (mDynamics != null && mDynamics.size() != 0) {//有数据
            hasDynamic = true;
        } else {
            hasDynamic = false;
            // A single null entry gives the adapter one row, which it renders as the full-size
            // empty layout.
            mDynamics.add(null);
        }
        mDynamicAdapter.notifyDataSetChanged();
    }


    /**
     * One holder type serves every layout. Views absent from the inflated layout come back null
     * from findViewById, so which fields are usable depends on the view type.
     */
    private class DynamicHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public TextView tv_time;
        public TextView tv_content;
        public ImageView iv_like, iv_comment, iv_report, iv_delete;
        public TextView tv_like_count, tv_comment_count;

        public ImageView iv_img1, iv_img2, iv_img3;
        public ImageView iv_img4, iv_img5, iv_img6;
        public ImageView iv_img7, iv_img8, iv_img9;
        public TextView tv_num, tv_type;
        public ImageView iv_video;

        public DynamicHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            iv_like = (ImageView) itemView.findViewById(R.id.iv_like);
            tv_like_count = (TextView) itemView.findViewById(R.id.tv_like_count);
            iv_comment = (ImageView) itemView.findViewById(R.id.iv_comment);
            tv_comment_count = (TextView) itemView.findViewById(R.id.tv_comment_count);
            iv_report = (ImageView) itemView.findViewById(R.id.iv_report);
            iv_delete = (ImageView) itemView.findViewById(R.id.iv_delete);
            iv_img1 = (ImageView) itemView.findViewById(R.id.iv_img1);
            iv_img2 = (ImageView) itemView.findViewById(R.id.iv_img2);
            iv_img3 = (ImageView) itemView.findViewById(R.id.iv_img3);
            iv_img4 = (ImageView) itemView.findViewById(R.id.iv_img4);
            iv_img5 = (ImageView) itemView.findViewById(R.id.iv_img5);
            iv_img6 = (ImageView) itemView.findViewById(R.id.iv_img6);
            iv_img7 = (ImageView) itemView.findViewById(R.id.iv_img7);
            iv_img8 = (ImageView) itemView.findViewById(R.id.iv_img8);
            iv_img9 = (ImageView) itemView.findViewById(R.id.iv_img9);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            iv_video = (ImageView) itemView.findViewById(R.id.iv_video);
        }
    }

    private class DynamicAdapter extends BaseAdapter<DynamicHolder, DynamicItem> {

        public DynamicAdapter(Context context, ArrayList<DynamicItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            if (hasDynamic) {
                DynamicItem item = getItem(position);
                if (item.isLiving()) {//正在直播
                    type = TYPE_LIVING;
                } else {
                    if (item.isVideo()) {//视频
                        type = TYPE_VIDEO;
                    } else {//图片
                        type = TYPE_PIC;
                    }
                }
            } else {//没有动态
                type = 3;
            }
            return type;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The empty layout is chosen from hasDynamic rather than from viewType.
            if (hasDynamic) {
                if (viewType == TYPE_LIVING) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_live, parent, false);
                } else {
                    if (viewType == TYPE_VIDEO) {
                        return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_video, parent, false);
                    } else {
                        return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_pic, parent, false);
                    }
                }
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new DynamicHolder(itemView);
        }


        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasDynamic) {
                DynamicItem item = getItem(position);
                // The shared header, counts and buttons are bound first, then the type-specific
                // part.
                if (item != null) {
                    showCommonItem(position, holder, item);
                    if (item.isLiving()) {
                        showLivingItem(position, holder, item);
                    } else {
                        if (item.isVideo()) {
                            showVideoItem(position, holder, item);
                        } else {
                            showPicItem(position, holder, item);
                        }
                    }
                }
            } else {
                // Stretches the empty-state row to the RecyclerView's current size, so it fills
                // the whole list area.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }

    }

    private void showCommonItem(int position, DynamicHolder holder, DynamicItem item) {
        // Binds the author, time, counts and the like, delete and report handlers shared by every
        // post type.
        User user = item.user;
        //头像
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        // vip
        holder.avatarView.setVipTime(user.vip_util);
        //昵称
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        // 昵称
        holder.infoView.setNick(user.nickname);
        // 性别
        holder.infoView.setGender(user.gender);
        //等级
        holder.infoView.setLevel(user.rank_id);
        // 时间
        long time = (long) item.created_at * 1000;
        // created_at is in seconds and is cast to long before multiplying, so it doesn't overflow
        // an int. For example, 1500000000 becomes 1500000000000 ms.
        holder.tv_time.setText(DateUtil.getFixedTime(time, "yyyy-MM-dd HH:mm:ss"));
        //点赞数量
        holder.tv_like_count.setText(item.like_num);
        //评论数量
        holder.tv_comment_count.setText(item.comment_num);
        //点赞
        holder.iv_like.setOnClickListener(addItemListener(item.id, item));
        //删除
        holder.iv_delete.setOnClickListener(addItemListener(item.id, item));
        //举报
        holder.iv_report.setOnClickListener(addItemListener(item.id, item));

        // Posts by the logged-in user show delete, and everyone else's show report, never both.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            holder.iv_delete.setVisibility(View.VISIBLE);
            holder.iv_report.setVisibility(View.GONE);
        } else {
            holder.iv_delete.setVisibility(View.GONE);
            holder.iv_report.setVisibility(View.VISIBLE);
        }
    }

    private void showPicItem(int position, DynamicHolder holder, DynamicItem item) {
        //动态文字描述
        holder.tv_content.setText(item.content);
        //图片
        int imgsize = 0;
        ArrayList<String> thumbs = item.getImgs_thumb();
        if (thumbs != null && thumbs.size() != 0) {
            imgsize = thumbs.size();
        }
        //动态照片
        ImageView[] imageViews = {holder.iv_img1, holder.iv_img2, holder.iv_img3, holder.iv_img4, holder.iv_img5, holder.iv_img6, holder.iv_img7, holder.iv_img8, holder.iv_img9};
        // Only as many cells as there are thumbnails are filled, each sized to itemPicSize and
        // made clickable to open the viewer.
        for (int i = 0; i < imgsize; i++) {
            ImageUtil.showUrl(this, imageViews[i], thumbs.get(i));
            imageViews[i].setVisibility(View.VISIBLE);
            imageViews[i].getLayoutParams().height = itemPicSize;
            imageViews[i].setOnClickListener(addItemListener(item.id, item));
        }
        for (int i = imgsize; i < 9; i++) {
            // Keeps the empty cells of a partly filled row as INVISIBLE, so the filled cells keep
            // their one-third width, and collapses the rows below. For example, with 2 pictures
            // cell 3 is INVISIBLE and cells 4 to 9 are GONE. With 5 pictures, cell 6 is INVISIBLE
            // and cells 7 to 9 are GONE. With exactly 3 pictures, cells 4 to 9 are all GONE.
            if ((imgsize < 3 && i < 3) || (imgsize < 6 && imgsize > 3 && i < 6) || (imgsize < 9 && imgsize > 6 && i < 9))//本排有显示
            {
                imageViews[i].setVisibility(View.INVISIBLE);
            } else {//将其他隐藏
                imageViews[i].setVisibility(View.GONE);
            }
            // Recycled holders may still carry a handler from an earlier post, so cleared cells
            // lose theirs.
            imageViews[i].setOnClickListener(null);
        }
        // 选中item
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showVideoItem(int position, DynamicHolder holder, DynamicItem item) {
        User user = item.user;
        //图片
        ImageUtil.showUrl(this, holder.iv_video, 310, 250, NetConfig.getImageUrl(user.live_banner));
        //播放数量
        holder.tv_num.setText(item.view_num);
        //视频类型
        if (item.isUpLoad()) {
            // Uploaded videos show their text content. Other videos hide the content view.
            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_1));
            //文字描述
            holder.tv_content.setText(item.content);
            holder.tv_content.setVisibility(View.VISIBLE);
        } else {
            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_2));
            //文字描述
            holder.tv_content.setVisibility(View.GONE);
        }
        //选中item
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showLivingItem(int position, DynamicHolder holder, DynamicItem item) {

    }

    /**
     * Returns one handler per post id, reused across rebinds. The first item object stored for an
     * id is the one its handler keeps until clearItemListener runs. Posts with duplicate ids share
     * one handler.
     */
    private ItemClick addItemListener(String dynamicid, DynamicItem item) {
        if (itemListener == null) {
            itemListener = new HashMap<>();
        }
        ItemClick listener = itemListener.get(dynamicid);
        if (listener == null) {
            listener = new ItemClick(item);
            itemListener.put(dynamicid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (itemListener != null) {
            itemListener.clear();
        }
    }

    private class ItemClick implements View.OnClickListener {
        private DynamicItem mDynamic;
        private ArrayList<PicItem> mImgs;//图片

        /**
         * Pairs each large image with the thumbnail at the same index, to build the list handed to
         * the picture viewer.
         */
        public ItemClick(DynamicItem item) {
            mDynamic = item;
            ArrayList<String> larges = mDynamic.imgs;
            mImgs = new ArrayList<>();
            if (larges != null && larges.size() != 0) {
                for (int i = 0; i < larges.size(); i++) {
                    PicItem img = new PicItem();
                    img.large = larges.get(i);
                    img.thum = mDynamic.getImgs_thumb().get(i);
                    mImgs.add(img);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Both intents are created once and reused. Each click overwrites the extras it needs.
            if (largePhotoIntent == null) {
                largePhotoIntent = new Intent();
            }
            if (detailIntent == null) {
                detailIntent = new Intent();
            }
            switch (v.getId()) {
                case R.id.iv_like://点赞
                    likeDyanmic(mDynamic);
                    break;
                case R.id.iv_img1:
                    // The cell index, zero-based, tells the viewer which picture in mImgs to open
                    // first.
                    largePhotoIntent.putExtra("position", 0);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img2:
                    largePhotoIntent.putExtra("position", 1);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img3:
                    largePhotoIntent.putExtra("position", 2);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img4:
                    largePhotoIntent.putExtra("position", 3);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img5:
                    largePhotoIntent.putExtra("position", 4);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img6:
                    largePhotoIntent.putExtra("position", 5);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img7:
                    largePhotoIntent.putExtra("position", 6);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img8:
                    largePhotoIntent.putExtra("position", 7);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img9:
                    largePhotoIntent.putExtra("position", 8);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                // A tap on the view with id itemRL opens the post's detail screen with its id.
                case R.id.itemRL://item
                    detailIntent.putExtra("dynamicid", mDynamic.id);
                    DynamicDetailActivity.startFrom(MyPublishActivity.this, detailIntent);
                    break;
                case R.id.iv_delete://删除当前动态
                    deleteDynamic(mDynamic);
                    break;
                case R.id.iv_report://举报
                    reportDynamic(mDynamic.id);
                    break;
            }
        }
    }

    /**
     * 点赞
     *
     * @param dynamic
     */
    private void likeDyanmic(final DynamicItem dynamic) {
        // Sends the like request for this post. On api_code "200" it bumps the local count and
        // redraws through the list event.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/star/" + dynamic.id + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // like_num is a numeric string, so "7" becomes "8". A non-numeric value
                        // throws, and the catch below shows the parse-error toast.
                        int count = Integer.valueOf(dynamic.like_num);
                        dynamic.like_num = String.valueOf(count + 1);
                        EventBus.getDefault().post(dynamicListData);
                    } else {
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.Dynamic_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * 举报，一秒内再次点击才发出请求
     */
    private void reportDynamic(String dynamicid) {
        // The "report" prefix keeps a report tap from confirming a pending delete on the same
        // post. For example, a tap at 0 ms shows the hint, a tap at 600 ms sends the report, and a
        // tap at 1500 ms shows the hint again. The time is not updated when the request is sent,
        // so the window is measured from the hinted tap.
        long current = DateUtil.getCurrentMS();
        String key = "report" + dynamicid;
        // A tap confirms a report. The first tap, or any tap a second or more after the last one,
        // only shows a hint and records the time. A second tap within 1000 ms sends the request.
        // The second tap must be a report tap on the same post.
        if (current - itemClickTime >= 1000 || !key.equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_7));
            itemClickTime = current;
            itemClickKey = key;
            return;
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/report/post/" + dynamicid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    // The toast is shown whatever api_code comes back, with a resource string
                    // passed to getApi_msg.
                    showToastShort(responseresult.getApi_msg(getResources().getString(R.string.Dynamic_tip_3)));
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * 删除动态，一秒内再次点击才发出请求
     */
    private void deleteDynamic(final DynamicItem item) {
        long current = DateUtil.getCurrentMS();
        String key = "delete" + item.id;
        // Same confirm-by-second-tap rule as reportDynamic. Only a delete tap on the same post
        // within a second sends the delete.
        if (current - itemClickTime >= 1000 || !key.equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_8));
            itemClickTime = current;
            itemClickKey = key;
            return;
        }
        // Sends the delete only after the confirming second tap. On success the post is removed
        // locally, without reloading the page.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/delete/" + item.id + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // After a removal the count is no longer page-aligned, so load-more is
                        // disabled. The event then redraws the list, and adds the empty
                        // placeholder if this was the last post.
                        mDynamics.remove(item);
                        pullView.setCanPullFoot(false);
                        EventBus.getDefault().post(dynamicListData);
                    } else {
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.Dynamic_tip_2)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * 动态信息变化（更新点赞数，评论数）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyDynamic(NotifyDynamicEvent event) {
        // Copies the updated like and comment counts onto every loaded post with the event's id.
        // The null placeholder is skipped.
        for (DynamicItem item : mDynamics) {
            if (item != null && item.id.equals(event.dynamicId)) {
                item.like_num = event.like_num;
                item.comment_num = event.comment_num;
            }
        }
        // Redraws through the adapter directly, because the list size doesn't change here.
        mDynamicAdapter.notifyDataSetChanged();
    }
}
