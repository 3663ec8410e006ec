/*
 * Shows one post, picked by the "dynamicid" intent extra, with its author, its text with a grid of
 * up to nine pictures or a video cover, the first few likers and a paged comment list, and lets
 * the viewer like, unlike, comment and delete their own comments. Each server call goes through
 * HttpUtils with its own HttpListener. On return, the listener updates shared fields (mDynamic,
 * likersListData, mComments) and posts one of three event objects on EventBus, and the matching
 * main-thread @Subscribe method redraws that part of the screen. Like, unlike, comment add and
 * delete also post a NotifyDynamicEvent with the post id and the new count for other subscribers.
 */
package com.bratetix.taobaobei.module.dynamic.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.dynamic.NotifyDynamicEvent;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.IntResponse;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.dynamic.CommentItem;
import com.bratetix.taobaobei.pojo.dynamic.CommentListResponse;
import com.bratetix.taobaobei.pojo.dynamic.DynamicDetailResponse;
import com.bratetix.taobaobei.pojo.dynamic.LikeItem;
import com.bratetix.taobaobei.pojo.dynamic.LikeListResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;
import com.bratetix.taobaobei.widget.dialog.ConfirmDialog;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 动态详情
 */
public class DynamicDetailActivity extends BaseActivity {

    /**
     * currentMode takes one of these two values and tells getComments whether a response replaces
     * the comment list or is appended to it.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    private ImageView iv_back;
    private RelativeLayout userRL;
    private AvatarView avatarView;
    private InfoView infoView;
    private TextView tv_time;

    /**
     * The liker strip shows at most three avatars, filled by getLikers.
     */
    private MyRecyclerView rv_liker;
    /**
     * The same list object is handed to mLikerAdapter, so getLikers changes it in place and
     * onLikerListChange only has to notify the adapter.
     */
    private ArrayList<LikeItem> mLikers;
    private LikerAdapter mLikerAdapter;

    private TextView tv_like_count;
    private ImageView iv_like;

    private PullLayout pullView;
    private MyRecyclerView rv_comments;
    /**
     * Shared by reference with mCommentAdapter, like mLikers; getComments, addComment and
     * deleteComment change it and onCommentListChange redraws it.
     */
    private ArrayList<CommentItem> mComments;
    private CommentAdapter mCommentAdapter;

    private AvatarView avatarViewMin;
    private EditText et_comment;
    private TextView tv_publish;

    private LinearLayout picLL;
    private RelativeLayout picRL;
    private TextView tv_content;

    /**
     * Nine fixed picture slots; slot n (counting from zero) opens mImgs at index n in onClick and
     * shows imgs.get(n) in showPic.
     */
    private ImageView iv_img1;
    private ImageView iv_img2;
    private ImageView iv_img3;
    private ImageView iv_img4;
    private ImageView iv_img5;
    private ImageView iv_img6;
    private ImageView iv_img7;
    private ImageView iv_img8;
    private ImageView iv_img9;

    private ImageView iv_video;
    private TextView tv_num;
    private TextView tv_type;

    /**
     * Read from the "dynamicid" extra in onGetIntent and put into the URL of every post, like and
     * comment request.
     */
    private String mDynamicId;
    /**
     * Stays null until queryDynamicDetail parses a response; the click handlers check it before
     * using it.
     */
    private DynamicDetailResponse mDynamic;
    /**
     * The "page" value for the comment request: 0 on a refresh, and mComments.size() / pageNum on
     * load-more, so 30 loaded comments ask for page 2.
     */
    private int pageNo = 0;//评论的分页
    /**
     * Page size for comments, also used to decide whether a footer pull is allowed.
     */
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;
    /**
     * Side length in pixels of a picture cell, worked out once in afterOnCreate and applied as the
     * slot height in showPic.
     */
    private int itemPicSize;
    /**
     * Built only for picture posts, pairing each large image with its thumbnail by index; it stays
     * null for video posts.
     */
    private ArrayList<PicItem> mImgs;
    /**
     * One click listener per comment id, reused when a row is bound again and emptied whenever the
     * comment list is replaced.
     */
    private HashMap<String, CommentListener> mCommentListeners;
    /**
     * Set by CommentListener just before the delete dialog opens and read when the dialog is
     * confirmed.
     */
    private CommentItem mOperateComment; //当前操作的评论，比如删除
    /**
     * Created on first use in showDeleteConfirm and reused after that.
     */
    private ConfirmDialog mDeleteConfirm;

    /**
     * Reuses the caller's intent and only points it at this activity, so extras such as
     * "dynamicid" already set by the caller are kept; a null intent starts the screen with no id
     * at all.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, DynamicDetailActivity.class);
        } else {
            intent.setClass(context, DynamicDetailActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Builds a fresh intent carrying only the post id under the "dynamicid" key that onGetIntent
     * reads.
     */
    public static void startFrom(Context context, String dynamicid) {
        Intent intent = new Intent(context, DynamicDetailActivity.class);
        intent.putExtra("dynamicid", dynamicid);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_dynamicdetail);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mDynamicId = intent.getStringExtra("dynamicid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration happens before super.onCreate, so the subscribers are in place before
        // anything the base class runs during creation.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Three cells per row: the screen width minus dip2px(30) for the gaps, divided by 3. If
        // dip2px(30) gives 90 px on a 1080 px wide screen, each cell is (1080 - 90) / 3 = 330 px.
        itemPicSize = (DisplayUtil.getDisplayMetrics(this).widthPixels - DisplayUtil.dip2px(10 * 3, this)) / 3;
        // Both lists and adapters must exist before the requests below, because the callbacks
        // write into mLikers and mComments.
        initLikersList();
        initCommentsList();
        // The progress indicator stays up until onDynamicDataChange dismisses it after the detail
        // arrives.
        showProgress();
        // Each of the four requests reports through its own listener and event, so none of them
        // depends on another finishing first.
        queryDynamicDetail();
        checkIsLike(); //判断自己有没有点赞过
        getLikers();
        getComments();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        userRL = (RelativeLayout) findViewById(R.id.userRL);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_time = (TextView) findViewById(R.id.tv_time);

        rv_liker = (MyRecyclerView) findViewById(R.id.rv_liker);
        tv_like_count = (TextView) findViewById(R.id.tv_like_count);
        iv_like = (ImageView) findViewById(R.id.iv_like);

        rv_comments = (MyRecyclerView) findViewById(R.id.rv_comments);

        avatarViewMin = (AvatarView) findViewById(R.id.avatarViewMin);
        et_comment = (EditText) findViewById(R.id.et_comment);
        tv_publish = (TextView) findViewById(R.id.tv_publish);

        picLL = (LinearLayout) findViewById(R.id.picLL);
        picRL = (RelativeLayout) findViewById(R.id.picRL);
        tv_content = (TextView) findViewById(R.id.tv_content);
        iv_img1 = (ImageView) findViewById(R.id.iv_img1);
        iv_img2 = (ImageView) findViewById(R.id.iv_img2);
        iv_img3 = (ImageView) findViewById(R.id.iv_img3);
        iv_img4 = (ImageView) findViewById(R.id.iv_img4);
        iv_img5 = (ImageView) findViewById(R.id.iv_img5);
        iv_img6 = (ImageView) findViewById(R.id.iv_img6);
        iv_img7 = (ImageView) findViewById(R.id.iv_img7);
        iv_img8 = (ImageView) findViewById(R.id.iv_img8);
        iv_img9 = (ImageView) findViewById(R.id.iv_img9);

        tv_num = (TextView) findViewById(R.id.tv_num);
        tv_type = (TextView) findViewById(R.id.tv_type);
        iv_video = (ImageView) findViewById(R.id.iv_video);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_video.setOnClickListener(this);
        userRL.setOnClickListener(this);

        iv_img1.setOnClickListener(this);
        iv_img2.setOnClickListener(this);
        iv_img3.setOnClickListener(this);
        iv_img4.setOnClickListener(this);
        iv_img5.setOnClickListener(this);
        iv_img6.setOnClickListener(this);
        iv_img7.setOnClickListener(this);
        iv_img8.setOnClickListener(this);
        iv_img9.setOnClickListener(this);

        iv_like.setOnClickListener(this);
        tv_publish.setOnClickListener(this);
        // A head pull reloads the like state, likers and first comment page; a foot pull fetches
        // the next comment page.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // The post detail itself is not fetched again; only the like state, the likers and
                // page 0 of comments are reloaded, and the list is replaced.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                checkIsLike();
                getLikers();
                getComments();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // getComments enables the footer only when the list size is a nonzero multiple of
                // pageNum, so this division is exact then: 15 comments give page 1.
                pageNo = mComments.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getComments();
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
            case R.id.userRL:
                if (mDynamic != null) {
                    UserInfoActivity.startFrom(this, mDynamic.user.userid);
                }
                break;
            // Each slot passes its own index, so the large-picture viewer opens at the tapped
            // image within mImgs.
            case R.id.iv_img1:
                LargePicActivity.startFrom(this, 0, mImgs);
                break;
            case R.id.iv_img2:
                LargePicActivity.startFrom(this, 1, mImgs);
                break;
            case R.id.iv_img3:
                LargePicActivity.startFrom(this, 2, mImgs);
                break;
            case R.id.iv_img4:
                LargePicActivity.startFrom(this, 3, mImgs);
                break;
            case R.id.iv_img5:
                LargePicActivity.startFrom(this, 4, mImgs);
                break;
            case R.id.iv_img6:
                LargePicActivity.startFrom(this, 5, mImgs);
                break;
            case R.id.iv_img7:
                LargePicActivity.startFrom(this, 6, mImgs);
                break;
            case R.id.iv_img8:
                LargePicActivity.startFrom(this, 7, mImgs);
                break;
            case R.id.iv_img9:
                LargePicActivity.startFrom(this, 8, mImgs);
                break;
            // Opens WatchLiveActivity in its MODE2_VIDEO mode, with the post's vod_id as the video
            // path and the author's haoma as the room number.
            case R.id.iv_video:
                if (mDynamic != null) {
                    Intent watchliveIntent = new Intent();

                    watchliveIntent.putExtra("mode2", WatchLiveActivity.MODE2_VIDEO);
                    //输入密码
                    watchliveIntent.putExtra("pwdentry", true);
                    watchliveIntent.putExtra("videopath", mDynamic.vod_id); // 回播视频地址
                    watchliveIntent.putExtra("roomnumber", mDynamic.user.haoma);
                    WatchLiveActivity.startFrom(DynamicDetailActivity.this, watchliveIntent);
                }
                break;
            case R.id.iv_like:
                if (mDynamic != null) {
                    // The button stays disabled until onLikerListChange runs after the follow-up
                    // getLikers or a failed request, so a second tap cannot send another request
                    // while the first is pending.
                    iv_like.setEnabled(false);
                    // Chooses the request from the like state last set by checkIsLike, likeDynamic
                    // or cancelLikeDynamic.
                    if (likersListData.isLike) {
                        cancelLikeDynamic();
                    } else {
                        likeDynamic();
                    }
                }
                break;
            case R.id.tv_publish:
                // A comment is only sent once the detail has loaded.
                if (mDynamic != null) {
                    addComment();
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters from EventBus and drops the cached comment listeners and dialog fields on
        // the way out.
        EventBus.getDefault().unregister(this);
        clearCommentListeners();
        if (mDeleteConfirm != null) {
            mDeleteConfirm.clearAllField();
        }
        super.onDestroy();
    }

    private void initCommentsList() {
        mComments = new ArrayList<>();
        mCommentAdapter = new CommentAdapter(this, mComments);
        rv_comments.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_comments.setAdapter(mCommentAdapter);
    }


    private void initLikersList() {
        mLikers = new ArrayList<>();
        mLikerAdapter = new LikerAdapter(this, mLikers);
        // Horizontal row of liker avatars.
        rv_liker.setLayoutManager(new AutoMeasureLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv_liker.setAdapter(mLikerAdapter);
    }

    /**
     * On api_code "200" stores the post, builds mImgs for picture posts and posts
     * dynamicDetailData. Any other code shows the server message (or the fallback string) and
     * closes the screen, as does a parse exception.
     */
    private void queryDynamicDetail() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/detail/" + mDynamicId + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                finish();
            }

            @Override
            public void onHttpSuccess(String str) {
                try {
                    Gson gson = new Gson();
                    mDynamic = gson.fromJson(str, DynamicDetailResponse.class);
                    if (mDynamic.getApi_code().equals("200")) {
                        if (mDynamic.isPic()) {
                            ArrayList<String> larges = mDynamic.imgs;
                            mImgs = new ArrayList<>();
                            if (larges != null && larges.size() != 0) {
                                for (int i = 0; i < larges.size(); i++) {
                                    PicItem img = new PicItem();
                                    img.large = larges.get(i);
                                    // The thumbnail list is read at the same index as the large
                                    // list; if it is shorter or null, the exception lands in the
                                    // catch below and the screen closes.
                                    img.thum = mDynamic.getImgs_thumb().get(i);
                                    mImgs.add(img);
                                }
                            }
                        }
                        // onDynamicDataChange, on the main thread, draws the post from mDynamic.
                        EventBus.getDefault().post(dynamicDetailData);
                    } else {
                        showToastShort(mDynamic.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                        finish();
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }
        });
    }

    /**
     * Asks whether the current user has liked the post: data == 1 means liked and any other value
     * means not. A non-"200" code or a parse failure leaves the earlier isLike value, and
     * onException posts nothing.
     */
    private void checkIsLike() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/isstar/" + mDynamicId + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
            }

            @Override
            public void onHttpSuccess(String str) {
                try {
                    Gson gson = new Gson();
                    IntResponse responseresult = gson.fromJson(str, IntResponse.class);
                    if (responseresult.getApi_code().equals("200")) {
                        if (responseresult.data == 1) {
                            likersListData.isLike = true;
                        } else {
                            likersListData.isLike = false;
                        }
                    }
                } catch (Exception e) {
                }
                // Posted outside the try, so the like views refresh even when parsing fails.
                EventBus.getDefault().post(likersListData);
            }
        });
    }

    /**
     * Requests page 0 with three entries and copies at most three likers. On api_code "200" it
     * also takes the total like count from the response, replacing any count worked out locally by
     * like or unlike.
     */
    private void getLikers() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", "0");
        params.add("num", "3");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/likelist/" + mDynamicId + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Posting on failure as well lets onLikerListChange re-enable the like button
                // after a like or unlike that ends with this request.
                EventBus.getDefault().post(likersListData);
            }

            @Override
            public void onHttpSuccess(String str) {
                try {
                    Gson gson = new Gson();
                    LikeListResponse responseresult = gson.fromJson(str, LikeListResponse.class);
                    if (responseresult.getApi_code().equals("200")) {
                        likersListData.like_num = responseresult.number;
                        // Cleared only after a "200" response, so a failed refresh keeps the old
                        // avatars.
                        mLikers.clear();
                        ArrayList<LikeItem> likers = responseresult.likepeople;
                        if (likers != null && likers.size() != 0) {
                            int size = likers.size();
                            // Caps the copy at three even if the server sends more.
                            if (size >= 3) {
                                size = 3;
                            }
                            for (int i = 0; i < size; i++) {
                                mLikers.add(likers.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(likersListData);
            }
        });
    }

    /**
     * Fetches comment page pageNo of size pageNum. After the response, the footer is enabled only
     * when the list holds a nonzero multiple of pageNum: 30 comments allow another pull, while 22
     * or 0 do not.
     */
    private void getComments() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/comment/list/post/" + mDynamicId + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // On a network failure the same footer rule is applied to the list as it stands,
                // and the event is still posted so the pull indicators stop.
                if (mComments.size() % pageNum == 0 && mComments.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(commentListData);
            }

            @Override
            public void onHttpSuccess(String str) {
                try {
                    Gson gson = new Gson();
                    CommentListResponse responseResult = gson.fromJson(str, CommentListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<CommentItem> lives = responseResult.data;
                        if (currentMode != MODE_LOADMORE) {
                            mComments.clear();
                            // The cached listeners hold the old CommentItem objects, so they are
                            // dropped together with the list.
                            clearCommentListeners();
                        }
                        if (lives != null && lives.size() != 0) {
                            mComments.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                }
                if (mComments.size() % pageNum == 0 && mComments.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted in every case, so headFinish and footFinish run even after a failed
                // parse.
                EventBus.getDefault().post(commentListData);
            }
        });
    }


    /**
     * Only queryDynamicDetail posts this event, and only after mDynamic is set, so mDynamic is not
     * null here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDataChange(DynamicDetailData event) {
        dismissProgress();
        showCommon();
        if (mDynamic.isVideo()) {
            showVideo();
        } else {
            showPic();
        }
    }

    /**
     * Redraws the likers, re-enables the like button, shows the count and picks the icon from the
     * shared likersListData rather than from the event argument.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikerListChange(LikersListData event) {
        mLikerAdapter.notifyDataSetChanged();
        iv_like.setEnabled(true);
        tv_like_count.setText(likersListData.like_num);
        if (likersListData.isLike) {
            iv_like.setImageResource(R.drawable.like_on);
        } else {
            iv_like.setImageResource(R.drawable.like_no);
        }
    }

    /**
     * Ends both pull animations whatever request posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentListChange(CommentListData event) {
        pullView.headFinish();
        pullView.footFinish();
        mCommentAdapter.notifyDataSetChanged();
    }

    /**
     * Each of these event objects is a single instance posted again on every update;
     * likersListData also carries the isLike and like_num state that the like requests read and
     * change.
     */
    private DynamicDetailData dynamicDetailData = new DynamicDetailData();

    private LikersListData likersListData = new LikersListData();
    private CommentListData commentListData = new CommentListData();

    /**
     * Fills the small avatar next to the comment box from the logged-in user, and the header from
     * the post's author. created_at is in seconds and is multiplied by 1000 for DateUtil, so 60
     * becomes 60000 ms.
     */
    private void showCommon() {
        UserInfo mine = App.getApp().getUserInfo();
        avatarViewMin.setAvatarUrl(NetConfig.getAvatar(mine.userid, mine.update_avatar_time));
        avatarViewMin.setVipTime(mine.vip_util);

        User user = mDynamic.user;
        avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        avatarView.setVipTime(user.vip_util);
        infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        infoView.setNick(user.nickname);
        infoView.setGender(user.gender);
        infoView.setLevel(user.rank_id);
        long time = mDynamic.created_at * 1000L;
        tv_time.setText(DateUtil.getFixedTime(time, "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Shows the text and picture grid and hides the video block, then loads the first imgsize
     * slots at height itemPicSize.
     */
    private void showPic() {
        picLL.setVisibility(View.VISIBLE);
        picRL.setVisibility(View.GONE);
        tv_content.setText(mDynamic.content);
        int imgsize = 0;
        ArrayList<String> imgs = mDynamic.imgs;
        if (imgs != null && imgs.size() != 0) {
            imgsize = imgs.size();
        }
        ImageView[] imageViews = new ImageView[]{iv_img1, iv_img2, iv_img3, iv_img4, iv_img5, iv_img6, iv_img7, iv_img8, iv_img9};
        for (int i = 0; i < imgsize; i++) {
            ImageUtil.showUrl(this, imageViews[i], imgs.get(i));
            imageViews[i].setVisibility(View.VISIBLE);
            imageViews[i].getLayoutParams().height = itemPicSize;
        }
        // Unused slots in a partly filled row become INVISIBLE so that row keeps its spacing,
        // while whole unused rows become GONE. With 2 images slot 2 is invisible; with 4 images
        // slots 4 and 5 are; with 3 or 6 images every leftover slot is gone; with none, slots 0 to
        // 2 are invisible.
        for (int i = imgsize; i < imageViews.length; i++) {
            if ((imgsize < 3 && i < 3)
                    || imgsize < 6 && imgsize > 3 && i < 6
                    || imgsize < 9 && imgsize > 6 && i < 9) {
                imageViews[i].setVisibility(View.INVISIBLE);
            } else {
                imageViews[i].setVisibility(View.GONE);
            }
            // Unused slots stop reacting to taps, so they cannot open the viewer at an index with
            // no image.
            imageViews[i].setOnClickListener(null);
        }
    }

    /**
     * Shows the video block with the author's live_banner as its cover and the view count. The
     * text appears only when isUpLoad() is true, and the label switches between the two
     * Dynamic_txt strings.
     */
    private void showVideo() {
        picLL.setVisibility(View.GONE);
        picRL.setVisibility(View.VISIBLE);
        User user = mDynamic.user;
        ImageUtil.showUrl(this, iv_video, 310, 250, NetConfig.getImageUrl(user.live_banner));
        tv_num.setText(mDynamic.view_num);
        if (mDynamic.isUpLoad()) {
            tv_type.setText(getResources().getString(R.string.Dynamic_txt_1));
            tv_content.setText(mDynamic.content);
            tv_content.setVisibility(View.VISIBLE);
        } else {
            tv_type.setText(getResources().getString(R.string.Dynamic_txt_2));
            tv_content.setVisibility(View.GONE);
        }
    }


    /**
     * Empty input only shows a toast. Otherwise the text is sent as the "content" parameter, and a
     * "200" reply replaces the comment list with the data it returns.
     */
    private void addComment() {

        String comment = et_comment.getText().toString();
        if (TextUtils.isEmpty(comment)) {
            showToastShort(getResources().getString(R.string.Dynamic_txt_8));
        } else {
            hideSoftInput(et_comment);
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.add("content", comment);
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/comment/add/post/" + mDynamicId + "?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String str) {
                    try {
                        Gson gson = new Gson();
                        CommentListResponse responseResult = gson.fromJson(str, CommentListResponse.class);
                        if (responseResult.getApi_code().equals("200")) {
                            // The list now holds only what this response returned, so paging
                            // restarts from page 0.
                            pageNo = 0;
                            ArrayList<CommentItem> lives = responseResult.data;
                            mComments.clear();
                            clearCommentListeners();
                            if (lives != null && lives.size() != 0) {
                                mComments.addAll(lives);
                            }
                            EventBus.getDefault().post(commentListData);
                            //通知其他页面更新评论数
                            NotifyDynamicEvent entify = new NotifyDynamicEvent();
                            // The detail's count goes up by one and is sent to other screens, so
                            // "12" becomes "13". A non-numeric value throws here, after
                            // the list has already been updated, and shows the parse-error toast.
                            mDynamic.comment_num = String.valueOf(Integer.valueOf(mDynamic.comment_num) + 1);
                            entify.comment_num = mDynamic.comment_num;
                            entify.dynamicId = mDynamicId;
                            EventBus.getDefault().post(entify);
                        } else {
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
            // The input is cleared right after the request is issued, without waiting for its
            // outcome; the text was already captured in comment.
            et_comment.setText("");
            et_comment.requestFocus();
        }
    }

    /**
     * One dialog is shared by all comments. Its confirm callback reads mOperateComment when it
     * fires, so it deletes the comment most recently tapped.
     */
    private void showDeleteConfirm() {
        if (mDeleteConfirm == null) {
            mDeleteConfirm = new ConfirmDialog(this);
            mDeleteConfirm.setTip(getResources().getString(R.string.Dynamic_tip_6));
            mDeleteConfirm.setListener(new ConfirmDialog.Listener() {

                @Override
                public void onConfirm() {
                    deleteComment(mOperateComment);
                }
            });
        }
        mDeleteConfirm.show();
    }

    /**
     * On "200" removes the comment from the shared list with ArrayList.remove(Object), redraws,
     * and lowers the count on mDynamic.
     */
    private void deleteComment(final CommentItem commentItem) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/comment/delete/" + commentItem.id + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String str) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(str, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        // onFooting works out the next page from mComments.size(), so the footer
                        // is switched off once the list is one short of whole pages; a head pull
                        // reloads from page 0 and applies the footer rule again.
                        pullView.setCanPullFoot(false);
                        mComments.remove(commentItem);
                        EventBus.getDefault().post(commentListData);
                        // 通知其他页面更新评论数
                        NotifyDynamicEvent entify = new NotifyDynamicEvent();
                        // The detail's count goes down by one, so "12" becomes "11".
                        mDynamic.comment_num = String.valueOf(Integer.valueOf(mDynamic.comment_num) - 1);
                        entify.comment_num = mDynamic.comment_num;
                        entify.dynamicId = mDynamicId;
                        EventBus.getDefault().post(entify);
                    } else {
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * On "200" adds one to the shown count ("7" becomes "8"), marks the post liked, sends the new
     * count on EventBus and calls getLikers, whose event re-enables the button. Every other path
     * posts likersListData directly, so the button comes back with the state unchanged.
     */
    private void likeDynamic() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/star/" + mDynamicId + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                EventBus.getDefault().post(likersListData);
            }

            @Override
            public void onHttpSuccess(String str) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(str, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        likersListData.like_num = String.valueOf(Integer.valueOf(likersListData.like_num) + 1);
                        likersListData.isLike = true;
                        // 通知其他页面更新点赞数
                        NotifyDynamicEvent notifyEntify = new NotifyDynamicEvent();
                        notifyEntify.dynamicId = mDynamicId;
                        notifyEntify.like_num = likersListData.like_num;
                        EventBus.getDefault().post(notifyEntify);
                        getLikers();
                    } else {
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                        EventBus.getDefault().post(likersListData);
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    EventBus.getDefault().post(likersListData);
                }
            }
        });
    }

    /**
     * Mirror of likeDynamic: on "200" the count drops by one ("8" becomes "7"), the post is marked
     * not liked and getLikers runs; other outcomes post likersListData to re-enable the button.
     */
    private void cancelLikeDynamic() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/unstar/" + mDynamicId + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                EventBus.getDefault().post(likersListData);
            }

            @Override
            public void onHttpSuccess(String str) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseresult = gson.fromJson(str, ResponseResult.class);
                    if (responseresult.getApi_code().equals("200")) {
                        likersListData.like_num = String.valueOf(Integer.valueOf(likersListData.like_num) - 1);
                        likersListData.isLike = false;
                        // 通知其他页面更新点赞数
                        NotifyDynamicEvent notifyEntify = new NotifyDynamicEvent();
                        notifyEntify.dynamicId = mDynamicId;
                        notifyEntify.like_num = likersListData.like_num;
                        EventBus.getDefault().post(notifyEntify);
                        getLikers();
                    } else {
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                        EventBus.getDefault().post(likersListData);
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    EventBus.getDefault().post(likersListData);
                }
            }
        });
    }

    /**
     * Returns the cached listener for a comment id, creating the map and the listener on first
     * use. A cached listener keeps the CommentItem it was first built with until
     * clearCommentListeners empties the map.
     */
    private CommentListener addCommentListner(String commentid, CommentItem commentItem) {
        if (mCommentListeners == null) {
            mCommentListeners = new HashMap<>();
        }
        CommentListener listener = mCommentListeners.get(commentid);
        if (listener == null) {
            listener = new CommentListener(commentItem);
            mCommentListeners.put(commentid, listener);
        }
        return listener;
    }

    private void clearCommentListeners() {
        if (mCommentListeners != null) {
            mCommentListeners.clear();
        }
    }


    /**
     * Tapping a comment by the logged-in user, matched by userid, opens the delete dialog for it;
     * tapping anyone else's comment opens that user's profile.
     */
    private class CommentListener implements View.OnClickListener {

        private CommentItem mComment;
        private User mUser;

        public CommentListener(CommentItem item) {
            this.mComment = item;
            // The comment's user is read once here and reused on every tap.
            this.mUser = this.mComment.user;
        }

        @Override
        public void onClick(View v) {
            if (App.getApp().getUserInfo().userid.equals(mUser.userid)) {
                mOperateComment = mComment;
                showDeleteConfirm();
            } else {
                UserInfoActivity.startFrom(DynamicDetailActivity.this, mUser.userid);
            }
        }
    }


    /**
     * Binds only the avatar of each liker in mLikers.
     */
    private class LikerAdapter extends BaseAdapter<LikeHolder, LikeItem> {

        public LikerAdapter(Context context, ArrayList<LikeItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_likers, parent, false);
        }

        @Override
        protected LikeHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LikeHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LikeHolder holder, int position) {
            LikeItem item = getItem(position);
            User user = item.user;
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
            holder.avatarView.setVipTime(user.vip_util);

        }
    }

    /**
     * Holds the avatar view of one liker row.
     */
    private class LikeHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;


        public LikeHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);

        }
    }


    /**
     * Binds avatar, name style, nickname, gender, level, time and text for each comment, and
     * attaches the cached click listener for its id.
     */
    private class CommentAdapter extends BaseAdapter<CommentHolder, CommentItem> {

        public CommentAdapter(Context context, ArrayList<CommentItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_comment, parent, false);
        }

        @Override
        protected CommentHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new CommentHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(CommentHolder holder, int position) {
            CommentItem item = getItem(position);
            User user = item.user;
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
            holder.avatarView.setVipTime(user.vip_util);
            holder.infoView.setNickStyle(140, DynamicDetailActivity.this.getResources().getColor(R.color.item_dynamic_name_txt));
            holder.infoView.setNick(user.nickname);
            holder.infoView.setGender(user.gender);
            holder.infoView.setLevel(user.rank_id);
            // Seconds are turned into milliseconds for DateUtil, as in showCommon.
            long time = item.created_at * 1000L;
            holder.tv_time.setText(DateUtil.getFixedTime(time, "yyyy-MM-dd HH:mm:ss"));
            holder.tv_comment.setText(String.valueOf(item.content));
            // The listener comes from the id-keyed cache, so binding the same comment again reuses
            // one object.
            holder.itemView.setOnClickListener(addCommentListner(item.id, item));
        }
    }


    /**
     * Holds the views of one comment row, looked up once when the row is created.
     */
    private class CommentHolder extends RecyclerView.ViewHolder {


        public InfoView infoView;
        public AvatarView avatarView;
        public TextView tv_comment;
        public TextView tv_time;

        public CommentHolder(View itemView) {
            super(itemView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

}
