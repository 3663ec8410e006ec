/*
 * Shows a horizontal bar of post categories above a paged list of posts, both loaded over HTTP.
 * afterOnCreate builds the two lists and calls queryTags. When tags arrive, the first one becomes
 * both the default and the selected tag, and queryDynamic fetches its first page. Each HTTP
 * callback posts the fragment's own TagListData or DynamicListData object on EventBus, and the
 * main-thread subscribers onTagsChange and onDynamicsChange then redraw the adapters, finish the
 * pull indicators and hide the progress view. Pull gestures, tag taps and publish events change
 * the shared pageNo, currentMode and mSelectedTag before calling queryDynamic again. Click
 * listeners are cached per id and dropped whenever their list is replaced.
 */
package com.bratetix.taobaobei.module.dynamic.list;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.taobaobei.module.dynamic.NotifyDynamicEvent;
import com.bratetix.taobaobei.module.dynamic.PublishDynamicEvent;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.common.TagItem;
import com.bratetix.taobaobei.pojo.common.TagResponse;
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

public class DynamicFragment extends BaseFragment {

    /**
     * The mode tells queryDynamic's success callback whether the response replaces mDynamics
     * (refresh) or is appended to it (load more).
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;


    /**
     * Hosts both gestures: pulling the head refreshes and pulling the foot loads the next page;
     * setCanPullFoot turns the second gesture on or off after each response.
     */
    private PullLayout pullView;

    private MyRecyclerView rv_dynamic;
    private DynamicAdapter mDynamicAdapter;
    /**
     * Shared with DynamicAdapter, which reads it directly. When no post exists it holds one null
     * entry for the empty layout, so code that walks it must allow for null.
     */
    private ArrayList<DynamicItem> mDynamics;

    private TagsAdapter mTagsAdapter;
    private MyRecyclerView rv_tags;
    /**
     * Filled only by queryTags; its first entry becomes mDefaultTag.
     */
    private ArrayList<TagItem> mTags;
    /**
     * Posted on EventBus only as a signal, and onTagsChange does not read its contents.
     * dynamicListData below is used the same way for onDynamicsChange.
     */
    private TagListData tagListData = new TagListData();
    /**
     * Text colours for the selected and unselected tag, read once in initTagList and applied in
     * TagsAdapter's bind.
     */
    private int tagOnColor;
    private int tagNoColor;
    private TagItem mDefaultTag;//默认选项
    private TagItem mSelectedTag;//当前选项


    /**
     * pageNo is the zero-based page sent as "page", and pageNum is the page size sent as "num".
     * pageNum is also the divisor that decides whether another page may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    /**
     * Read once by queryDynamic at request time. Pull gestures, tag taps and publish events set it
     * before each call.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Incremented by every queryDynamic. A success callback applies its data only if its own id is
     * still the latest, so only the newest request can change the list.
     */
    private int dynamicRequestId = 0;

    /**
     * Created on the first click and then shared by every ItemClick. Each click overwrites the
     * extras it uses before starting the activity.
     */
    private Intent largePhotoIntent;
    private Intent detailIntent;

    private DynamicListData dynamicListData = new DynamicListData();

    /**
     * Height of one picture cell, set to a third of the screen width after removing the dip2px(30)
     * margin. On a 1080 px wide screen where that margin is 90 px, each cell is (1080 - 90) / 3 =
     * 330 px tall.
     */
    private int itemPicSize;

    /**
     * Listeners cached by post id and by tag id, so rebinding a recycled row reuses one instance
     * instead of allocating another. Both maps are emptied when their list is replaced and in
     * onDestroy.
     */
    private HashMap<String, ItemClick> itemListener;
    private HashMap<String, ItemTagClick> itemTagListeners;
    /**
     * State for the two-tap confirmation, shared by delete and report. The key carries an action
     * prefix, so a delete tap never confirms a pending report and a tap on another post starts
     * over.
     */
    private long itemClickTime;
    private String itemClickKey;

    /**
     * hasTag is set by onTagsChange and decides whether a head pull reloads posts or retries the
     * tags. hasDynamic is set by onDynamicsChange and switches DynamicAdapter between real rows
     * and the empty layout.
     */
    private boolean hasTag = false;
    private boolean hasDynamic = false;

    public DynamicFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_dynamic);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes first so the events posted by the request callbacks reach this
        // fragment's subscribers; onDestroy undoes it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initTagList and initDynamicList must run before queryTags, because its callback writes
        // into mTags and the subscribers it triggers call both adapters. The progress shown here
        // ends in onDynamicsChange, or in onTagsChange when no tags came back.
        initTagList();
        initDynamicList();
        showProgress();
        queryTags();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = findViewById(R.id.pullView);
        rv_dynamic = findViewById(R.id.rv_dynamic);
        rv_tags = findViewById(R.id.rv_tags);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A head pull always restarts at page 0 in refresh mode. Without tags there is no
                // category to query, so the tags are requested again, and that request starts
                // queryDynamic itself once a tag is selected.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                if (hasTag) {
                    queryDynamic();
                } else {
                    // Clearing also drops the empty-state null. The list is redrawn when the tag
                    // response's event arrives.
                    mDynamics.clear();
                    queryTags();//重新请求一次标签
                }
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The foot is enabled only when the count is a positive multiple of pageNum, so
                // this division gives the next page exactly. For example, 30 rows at 15 per page
                // request page 2, the third page.
                pageNo = mDynamics.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryDynamic();
            }
        });
    }

    private void initTagList() {
        tagOnColor = getResources().getColor(R.color.dynamic_top_txt_on);
        tagNoColor = getResources().getColor(R.color.dynamic_top_txt_no);
        mTags = new ArrayList<>();
        mTagsAdapter = new TagsAdapter(getActivity(), mTags);
        // Uses the LinearLayoutManager from lib.recyclerview, not the support one, with a
        // horizontal orientation for the tag bar.
        rv_tags.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rv_tags.setAdapter(mTagsAdapter);
    }

    private void initDynamicList() {
        // Computed once from the current screen width; showPicItem applies it to every visible
        // picture cell.
        itemPicSize = (DisplayUtil.getDisplayMetrics(getContext()).widthPixels - DisplayUtil.dip2px(30, getContext())) / 3;
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(getActivity(), mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }


    /**
     * A 200 response with at least one tag replaces mTags and starts the first post query. A 200
     * response with no tags leaves mTags empty, and any other code keeps the old tags. Parse
     * failures are swallowed, and the tag event is posted in every case.
     */
    private void queryTags() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/cate?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                EventBus.getDefault().post(tagListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    TagResponse responseResult = gson.fromJson(string, TagResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mTags.clear();
                        // Cached tag listeners are keyed by tag id, so they are dropped together
                        // with the old tags.
                        clearTagListener();//清理点击事件
                        if (responseResult.data != null && responseResult.data.size() != 0) { //有标签
                            mTags.addAll(responseResult.data);
                            // The first tag from the server is the default. onPublishDynamic
                            // compares against it by reference, so it must be the same object that
                            // stays in mTags.
                            mDefaultTag = mTags.get(0);
                            mSelectedTag = mDefaultTag;
                            queryDynamic();//查询标签下的动态
                        }
                    }
                } catch (Exception e) {

                }
                // Posted on every outcome so onTagsChange always runs. When no tags are present,
                // it posts the post event itself to end the progress and the refresh.
                EventBus.getDefault().post(tagListData);//展示标签并关闭其它view
            }
        });
    }

    private void queryDynamic() {
        // Captured as finals so the callback uses this request's mode and id, even if a pull or
        // tag tap changes currentMode while the request is in flight.
        final int mode = currentMode;
        final int requestId = ++dynamicRequestId;
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        // Without a selected tag the request is sent without "cateid".
        if (mSelectedTag != null) { //当前如果有选中的tag,就带上
            params.add("cateid", mSelectedTag.id);
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/list/0?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // The failure branch does not consult requestId and leaves mDynamics as it is. It
                // recomputes the foot state and posts the event so the pull indicators stop
                // spinning.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                // This drops stale answers. If the user taps tag A and then tag B, the requests
                // get ids 5 and 6, and A's late answer finds 5 != 6 and is ignored. No event is
                // posted in that case, so the newer request's event finishes the indicators.
                if (requestId != dynamicRequestId) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    DynamicListResponse responseResult = gson.fromJson(string, DynamicListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<DynamicItem> lives = responseResult.data;
                        // A refresh replaces the rows and their cached listeners, and a load-more
                        // appends. A non-200 code or a parse error leaves the list untouched, but
                        // the foot and the event below still run.
                        if (mode != MODE_LOADMORE) {
                            mDynamics.clear();
                            clearItemListener();
                        }
                        if (lives != null && lives.size() != 0) {
                            mDynamics.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                }

                // The foot is allowed only when the count is a positive multiple of pageNum. With
                // 30 rows it is enabled, with 22 rows the last page was short and it is disabled,
                // and with 0 rows it is disabled.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Listener maps hold references to DynamicItem objects, so they are emptied here as well.
        clearTagListener();
        clearItemListener();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsChange(TagListData event) {
        if (mTags != null && mTags.size() != 0) {
            hasTag = true;
            mTagsAdapter.notifyDataSetChanged();
        } else {
            dismissProgress();
            hasTag = false;
            // Same foot rule as in queryDynamic. A list holding only the empty-state null has size
            // 1, which disables the foot.
            if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                pullView.setCanPullFoot(true);
            } else {
                pullView.setCanPullFoot(false);
            }
            EventBus.getDefault().post(dynamicListData);//如果没有标签，直接关闭refresh 刷新空动态view
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(DynamicListData event) {
        // Both pull indicators are finished because this event does not say which gesture started
        // the request. The same event also follows a like or a delete, where finishing is
        // harmless.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // Only the first null is removed, and there is at most one because the null is added only
        // to an empty list.
        mDynamics.remove(null);
        if (mDynamics != null && mDynamics.size() != 0) {
            hasDynamic = true;
        } else { //没有动态，就带入一个null,让adapter显示空数据布局
            hasDynamic = false;
            // A single null entry stands for the empty state, and with hasDynamic false the
            // adapter inflates the empty layout for it. It is taken out again at the start of
            // each update, and code that iterates mDynamics must skip null.
            mDynamics.add(null);
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollToTop(ScrollDynamicTop event) {
        rv_dynamic.scrollToPositionWithOffset(0, 0);
    }

    /**
     * View types are 0 for live, 1 for video, 2 for pictures and 3 for the empty layout. They
     * depend on hasDynamic, which onDynamicsChange sets to match mDynamics before every
     * notifyDataSetChanged.
     */
    private class DynamicAdapter extends BaseAdapter<DynamicHolder, DynamicItem> {

        public DynamicAdapter(Context context, ArrayList<DynamicItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            int res;
            if (hasDynamic) {//如果没有有动态，就显示空白页
                // Here the list holds real posts, so getItem never returns the empty-state null in
                // this branch.
                DynamicItem item = getItem(position);
                if (item.isLiving()) {
                    res = 0;
                } else if (item.isVideo()) {
                    res = 1;
                } else {
                    res = 2;
                }
            } else {
                res = 3;
            }
            return res;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View inflate;
            // Uses hasDynamic instead of viewType 3. Both agree because getItemViewType returns 3
            // exactly when hasDynamic is false.
            if (!hasDynamic) {
                inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            } else {
                if (viewType == 0) {
                    inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_live, parent, false);
                } else if (viewType == 1) {
                    inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_video, parent, false);
                } else {
                    inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_pic, parent, false);
                }
            }


            return inflate;
        }

        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new DynamicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasDynamic) {
                DynamicItem item = getItem(position);
                // Guards against the empty-state null if binding happens while hasDynamic and the
                // list contents briefly disagree.
                if (item == null) {
                    return;
                }
                // Common fields such as the user, the time, the counts and the buttons are bound
                // first. The type-specific method then fills in the rest.
                showCommonItem(position, holder, item);
                if (item.isLiving()) {
                    showLivingItem(position, holder, item);
                } else if (item.isVideo()) {
                    showVideoItem(position, holder, item);
                } else {
                    showPicItem(position, holder, item);
                }
            } else {
                // The single empty row is stretched to the RecyclerView's current size so the
                // empty layout covers the whole visible area. The size is read at bind time, after
                // layout.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }
    }

    /**
     * One holder serves all item layouts. findViewById leaves a field null when its id is missing
     * from the inflated layout, so each show method may touch only fields its layout provides.
     */
    private class DynamicHolder extends RecyclerView.ViewHolder {


        public AvatarView avatarView;
        public InfoView infoView;
        public TextView tv_time;
        public TextView tv_content;
        public ImageView iv_like;
        public TextView tv_like_count;
        public ImageView iv_comment;
        public TextView tv_comment_count;
        public ImageView iv_report;
        public ImageView iv_delete;

        public ImageView iv_img1;
        public ImageView iv_img2;
        public ImageView iv_img3;
        public ImageView iv_img4;
        public ImageView iv_img5;
        public ImageView iv_img6;
        public ImageView iv_img7;
        public ImageView iv_img8;
        public ImageView iv_img9;

        public TextView tv_num;
        public TextView tv_type;
        public ImageView iv_video;


        public DynamicHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarView);
            infoView = itemView.findViewById(R.id.infoView);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_content = itemView.findViewById(R.id.tv_content);

            iv_like = itemView.findViewById(R.id.iv_like);
            tv_like_count = itemView.findViewById(R.id.tv_like_count);
            iv_comment = itemView.findViewById(R.id.iv_comment);
            tv_comment_count = itemView.findViewById(R.id.tv_comment_count);
            iv_report = itemView.findViewById(R.id.iv_report);
            iv_delete = itemView.findViewById(R.id.iv_delete);

            // Nine fixed picture slots; showPicItem fills them in order and hides the rest.
            iv_img1 = itemView.findViewById(R.id.iv_img1);
            iv_img2 = itemView.findViewById(R.id.iv_img2);
            iv_img3 = itemView.findViewById(R.id.iv_img3);
            iv_img4 = itemView.findViewById(R.id.iv_img4);
            iv_img5 = itemView.findViewById(R.id.iv_img5);
            iv_img6 = itemView.findViewById(R.id.iv_img6);
            iv_img7 = itemView.findViewById(R.id.iv_img7);
            iv_img8 = itemView.findViewById(R.id.iv_img8);
            iv_img9 = itemView.findViewById(R.id.iv_img9);


            tv_num = itemView.findViewById(R.id.tv_num);
            tv_type = itemView.findViewById(R.id.tv_type);
            iv_video = itemView.findViewById(R.id.iv_video);

        }
    }

    /**
     * Binds the fields every post type shares. The like, delete and report buttons all receive the
     * same cached ItemClick, which tells them apart by view id.
     */
    private void showCommonItem(int position, DynamicHolder holder, DynamicItem dynamicItem) {
        User user = dynamicItem.user;//动态有使用者

        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        // created_at is in seconds. Multiplying by 1000L gives milliseconds as a long, so
        // 1500000000 becomes 1500000000000 without int overflow.
        long updateTime = dynamicItem.created_at*1000L;
        holder.tv_time.setText(DateUtil.getFixedTime(updateTime, "yyyy-MM-dd HH:mm:ss"));
        // like_num and comment_num are Strings, as likeDyanmic's parsing shows, so this is the
        // text overload of setText and not a resource lookup.
        holder.tv_like_count.setText(dynamicItem.like_num);
        holder.tv_comment_count.setText(dynamicItem.comment_num);


        holder.iv_like.setOnClickListener(addItemListener(dynamicItem.id, dynamicItem));
        holder.iv_delete.setOnClickListener(addItemListener(dynamicItem.id, dynamicItem));
        holder.iv_report.setOnClickListener(addItemListener(dynamicItem.id, dynamicItem));

        //判断是否是我的动态，显示删除，否则显示举报
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            holder.iv_delete.setVisibility(View.VISIBLE);
            holder.iv_report.setVisibility(View.GONE);
        } else {
            holder.iv_delete.setVisibility(View.GONE);
            holder.iv_report.setVisibility(View.VISIBLE);
        }
    }

    private void showPicItem(int position, DynamicHolder holder, DynamicItem dynamicItem) {
        holder.tv_content.setText(dynamicItem.content);
        int imgsize = 0;
        // Thumbnails fill the grid. The full-size URLs are paired with them in ItemClick for the
        // large picture viewer.
        ArrayList<String> mImgs = dynamicItem.getImgs_thumb();
        if (mImgs != null && mImgs.size() != 0) {
            imgsize = mImgs.size();
        }
        ImageView[] imageViews = new ImageView[]{holder.iv_img1, holder.iv_img2, holder.iv_img3, holder.iv_img4, holder.iv_img5, holder.iv_img6, holder.iv_img7, holder.iv_img8, holder.iv_img9};
        for (int i = 0; i < imgsize; i++) {
            ImageUtil.showUrl(getContext(), imageViews[i], mImgs.get(i));
            imageViews[i].setVisibility(View.VISIBLE);
            imageViews[i].getLayoutParams().height = itemPicSize;
            imageViews[i].setOnClickListener(addItemListener(dynamicItem.id, dynamicItem));
        }
        // Slots that only pad the last partial row of three become INVISIBLE and keep their space;
        // the others become GONE. With 5 images, index 5 is INVISIBLE and 6 to 8 are GONE. With 2
        // images, index 2 is INVISIBLE and 3 to 8 are GONE. With 0, 3 or 6 images, every unused
        // slot is GONE.
        for (int i = imgsize; i < 9; i++) {

            if ((imgsize > 0 && imgsize < 3 && i < 3) || (imgsize < 6 && imgsize > 3 && i < 6) || (imgsize < 9 && imgsize > 6 && i < 9)) {
                imageViews[i].setVisibility(View.INVISIBLE);
            } else {
                imageViews[i].setVisibility(View.GONE);
            }
            // Recycled holders may still carry a listener from an earlier post with more pictures,
            // so hidden slots lose theirs.
            imageViews[i].setOnClickListener(null);
        }

        // A row tap opens the detail screen through ItemClick's itemRL case, so it does so only
        // when the row's root view has that id.
        holder.itemView.setOnClickListener(addItemListener(dynamicItem.id, dynamicItem));
    }

    private void showVideoItem(int position, DynamicHolder holder, DynamicItem dynamicItem) {
        User user = dynamicItem.user;
        //预览图片和图片比例
        ImageUtil.showUrl(getContext(), holder.iv_video, 310, 250, NetConfig.getImageUrl(user.live_banner));
        holder.tv_num.setText(dynamicItem.view_num);//播放量
        // isUpLoad decides both the type label and whether the post text is shown beneath the
        // video preview.
        if (dynamicItem.isUpLoad()) {

            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_1));
            holder.tv_content.setText(dynamicItem.content);
            holder.tv_content.setVisibility(View.VISIBLE);
        } else {

            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_2));
            holder.tv_content.setVisibility(View.GONE);

        }
        // As with picture rows, a row tap reaches the itemRL case of ItemClick.
        holder.itemView.setOnClickListener(addItemListener(dynamicItem.id, dynamicItem));
    }

    private void showLivingItem(int position, DynamicHolder holder, DynamicItem dynamicItem) {


    }

    /**
     * Returns the listener cached for this post id, creating it on the first request. Later calls
     * return the first instance even if given another item object with the same id, until
     * clearItemListener runs on the next refresh.
     */
    private ItemClick addItemListener(String tagid, DynamicItem item) {
        if (itemListener == null) {
            itemListener = new HashMap<>();
        }
        ItemClick result = itemListener.get(tagid);
        if (result == null) {
            result = new ItemClick(item);
            itemListener.put(tagid, result);
        }
        return result;
    }

    private void clearItemListener() {
        if (itemListener != null)
            itemListener.clear();
    }

    /**
     * Built once per post id. It copies the post's image pairs into PicItem objects so a tap on
     * slot n can open the large picture viewer at index n.
     */
    private class ItemClick implements View.OnClickListener {
        private DynamicItem mDynamic;
        private ArrayList<PicItem> mImgs;

        public ItemClick(DynamicItem t) {
            mDynamic = t;
            ArrayList<String> larges =  mDynamic.imgs;
            mImgs = new ArrayList<>();
            // imgs and getImgs_thumb() are read index by index, so both must hold the same number
            // of entries.
            if (larges != null && larges.size() != 0) {
                for (int i = 0; i < larges.size(); i++) {
                    PicItem img = new PicItem();
                    img.large =larges.get(i);
                    img.thum = mDynamic.getImgs_thumb().get(i);
                    mImgs.add(img);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (largePhotoIntent == null) {
                largePhotoIntent = new Intent();
            }
            if (detailIntent == null) {
                detailIntent = new Intent();
            }
            // One listener serves every clickable view of a row, so the clicked view's id selects
            // the action.
            switch (v.getId()) {
                case R.id.iv_like: {
                    likeDyanmic(mDynamic);//喜欢贴子
                }
                break;
                case R.id.iv_delete: {
                    deleteDynamic(mDynamic);//删除贴子
                }
                break;
                case R.id.iv_report: {
                    reportDynamic(mDynamic.id);//举报贴子
                }
                break;
                case R.id.iv_img1: {
                    // The slot index matches the position in mImgs, because both the grid and this
                    // list follow the thumbnail order.
                    largePhotoIntent.putExtra("position", 0);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img2: {
                    largePhotoIntent.putExtra("position", 1);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img3: {
                    largePhotoIntent.putExtra("position", 2);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img4: {
                    largePhotoIntent.putExtra("position", 3);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img5: {
                    largePhotoIntent.putExtra("position", 4);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img6: {
                    largePhotoIntent.putExtra("position", 5);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img7: {
                    largePhotoIntent.putExtra("position", 6);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img8: {
                    largePhotoIntent.putExtra("position", 7);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.iv_img9: {
                    largePhotoIntent.putExtra("position", 8);
                    largePhotoIntent.putExtra("list", mImgs);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                }
                break;
                case R.id.itemRL: {
                    // Only the post id is passed; the detail screen works from that id.
                    detailIntent.putExtra("dynamicid", mDynamic.id);
                    DynamicDetailActivity.startFrom(getContext(), detailIntent);
                }
                break;
            }
        }
    }

    /**
     * Sends the like request. On a 200 response it bumps the local count held as a string, for
     * example "7" to "8", and posts the list event so the row redraws. A like_num that is not a
     * number throws inside the try and ends in the parse-error toast.
     */
    private void likeDyanmic(DynamicItem dynamic) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/star/" + dynamic.id + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // The count is changed on the shared DynamicItem, which is the same object
                        // the adapter and ItemClick hold, so the redraw picks it up.
                        int count = Integer.valueOf(dynamic.like_num);
                        dynamic.like_num = String.valueOf(count + 1);

                        EventBus.getDefault().post(dynamicListData);
                    } else {
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.Dynamic_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void deleteDynamic(DynamicItem item) {
        // The first tap only shows a hint and records the time; a second delete tap on the same
        // post less than 1000 ms later sends the request.
        long nowTime=DateUtil.getCurrentMS();
        String key = "delete" + item.id;
        //第一次点击只提示，1秒内再次点击才删除
        if (nowTime-itemClickTime>=1000 || !key.equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_8));
            itemClickTime = nowTime;
            itemClickKey = key;
            return;
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/delete/" + item.id + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {

                        // Removing one row breaks the page alignment: with 30 rows, deleting one
                        // leaves 29, and 29 / 15 would fetch page 1 again. The foot is therefore
                        // turned off until a refresh. Deleting the last row leads onDynamicsChange
                        // to add the empty-state null.
                        mDynamics.remove(item);
                        pullView.setCanPullFoot(false);
                        EventBus.getDefault().post(dynamicListData);

                    } else {
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.Dynamic_tip_2)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void reportDynamic(String dynamicid) {
        // Same two-tap confirmation as deleteDynamic; the second tap must be a report tap on the
        // same post.
        long nowTime=DateUtil.getCurrentMS();
        String key = "report" + dynamicid;
        //第一次点击只提示，1秒内再次点击才举报
        if (nowTime-itemClickTime>=1000 || !key.equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_7));
            itemClickTime = nowTime;
            itemClickKey = key;
            return;
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/report/post/" + dynamicid + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(string, ResponseResult.class);
                    // Any parsed response, whatever its code, ends in a toast with its message;
                    // Dynamic_tip_3 is the argument.
                    showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.Dynamic_tip_3)));
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private class TagsHolder extends RecyclerView.ViewHolder {

        public TextView tv_tag;

        public TagsHolder(View itemView) {
            super(itemView);
            tv_tag = itemView.findViewById(R.id.tv_tag);
        }
    }

    /**
     * Binds the tag bar. Highlighting compares each tag's id with mSelectedTag.id, so binding
     * needs mSelectedTag to be set. queryTags sets it before posting the event that triggers
     * notifyDataSetChanged.
     */
    private class TagsAdapter extends BaseAdapter<TagsHolder, TagItem> {

        public TagsAdapter(Context context, ArrayList<TagItem> datas) {
            super(context, datas);
        }


        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_tag, parent, false);
        }

        @Override
        protected TagsHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new TagsHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(TagsHolder holder, int position) {
            TagItem item = getItem(position);
            holder.tv_tag.setText(item.name);
            if (item.id.equals(mSelectedTag.id)) { //选中标签
                holder.tv_tag.setTextColor(tagOnColor);
            } else { //没选中标签
                holder.tv_tag.setTextColor(tagNoColor);
            }
            // Each tag row gets its cached listener, keyed by tag id.
            holder.itemView.setOnClickListener(addTagClick(item.id));
        }
    }

    /**
     * Returns the cached listener for a tag id, creating it on first use. The map is emptied
     * whenever queryTags replaces the tags.
     */
    private ItemTagClick addTagClick(String tagid) {
        if (itemTagListeners == null) {
            itemTagListeners = new HashMap<>();
        }
        ItemTagClick itemTagListener = itemTagListeners.get(tagid);

        if (itemTagListener == null) {
            itemTagListener = new ItemTagClick(tagid);
            itemTagListeners.put(tagid, itemTagListener);
        }
        return itemTagListener;
    }

    private void clearTagListener() {
        if (itemTagListeners != null) {
            itemTagListeners.clear();
        }
    }

    /**
     * Selects a tag and reloads its posts from page 0. The listener stores only the id and looks
     * up the tag object at tap time, so a click after the tags are reloaded still finds the
     * current object.
     */
    private class ItemTagClick implements View.OnClickListener {
        private String mTagId;

        public ItemTagClick(String id) {
            mTagId = id;
        }

        @Override
        public void onClick(View v) {
            // Stopping a running fling first keeps it from carrying the list away from the top
            // after the jump below.
            rv_dynamic.stopScroll();
            //选中标签，重刷数据
            for (TagItem item : mTags) {
                // The loop does not break, so if several tags share the id, the last one is
                // selected.
                if (item.id.equals(mTagId)) {
                    mSelectedTag = item;
                }
            }
            mTagsAdapter.notifyDataSetChanged();//修改选中状态
            rv_dynamic.scrollToPositionWithOffset(0, 0);//滚动到第一个
            pageNo = 0;
            currentMode = MODE_REFRESH;
            // The progress view stays until queryDynamic's event. Any answer still in flight for
            // the previous tag is dropped by the requestId check.
            showProgress();
            queryDynamic();

        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishDynamic(PublishDynamicEvent event) { // 当发布贴子后，根据发布的标签，如果是当前选中的标签，就刷新一次数据
        // With no selected tag, the tags never loaded and there is no list to refresh.
        if (mSelectedTag != null) {

            boolean needrefresh = false;
            if (TextUtils.isEmpty(event.tagId)) { //没选择标签，当前是默认标签时刷新
                // Reference comparison: true only while the selected tag is the very object
                // queryTags stored as the default, the first tag.
                if (mSelectedTag == mDefaultTag) {
                    needrefresh = true;
                }
            } else { //发布时选择了标签，如果选择的当前标签
                if (mSelectedTag.id.equals(event.tagId)) {
                    needrefresh = true;
                }
            }

            if (needrefresh) {
                // Repeats the reset from a tag tap, without stopping a fling or redrawing the tag
                // bar, since the selection does not change.
                rv_dynamic.scrollToPositionWithOffset(0, 0);//滚动到第一个
                pageNo = 0;
                currentMode = MODE_REFRESH;
                showProgress();
                queryDynamic();

            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyDynamic(NotifyDynamicEvent event) {
        for (DynamicItem item : mDynamics) {
            if (item != null&&item.id.equals(event.dynamicId)){
                item.like_num=event.like_num;
                item.comment_num=event.comment_num;
            }
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

}
