/*
 * Shows one user's profile page: a header with their details and follow state, their top three
 * contributors, and a paged list of their posts. afterOnCreate starts three independent HTTP
 * requests. Each response handler updates a field (mUserInfo, mContributionItems or mDynamics) and
 * then posts a marker object to the default EventBus, and the @Subscribe methods redraw the
 * matching views on the main thread. The mDynamics list and the hasDynamic flag are read together
 * by DynamicAdapter. Per-post click handlers are cached in itemListener and dropped whenever the
 * post list is rebuilt.
 */
package com.bratetix.taobaobei.module.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.dynamic.NotifyDynamicEvent;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.module.message.chat.ChatActivity;
import com.bratetix.taobaobei.module.personal.ContribuListData;
import com.bratetix.taobaobei.module.rank.contribu.ContributionActivity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.dynamic.DynamicItem;
import com.bratetix.taobaobei.pojo.dynamic.DynamicListResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.rank.ContributionItem;
import com.bratetix.taobaobei.pojo.rank.ContributionResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.util.NumberFixUtil;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoActivity extends BaseActivity {
    /**
     * currentMode holds one of these two values, and queryDynamic's success handler reads it.
     * MODE_REFRESH replaces the post list, and MODE_LOADMORE appends to it.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * Read from the "userid" extra in onGetIntent and placed in every request path below. It stays
     * null if the extra is absent.
     */
    private String mUserId;//其他人的id
    private AppBarLayout appbar;
    private AvatarView avatarView;
    private InfoView infoView;
    private TextView tv_number;
    private TextView tv_costtip;
    private TextView tv_contribute;
    private ImageView iv_more;
    private ImageView iv_back;
    private LinearLayout contributionLL;
    private PullLayout pullView;
    private MyRecyclerView rv_contribution;
    private MyRecyclerView rv_dynamic;
    private ContributionAdapter mContributionAdapter;
    private ArrayList<ContributionItem> mContributionItems;
    private ArrayList<DynamicItem> mDynamics;
    private DynamicAdapter mDynamicAdapter;
    private LinearLayout fansLL;
    private LinearLayout focusLL;
    private LinearLayout costLL;
    private TextView tv_cost;
    private TextView tv_fannum;
    private TextView tv_favnum;
    private TextView tv_numbertype;
    private TextView tv_follow;
    private TextView tv_chat;
    private TextView tv_enter;
    /**
     * Null until getUserInfo succeeds. The follow, chat and enter-room taps check it, so tapping
     * them before loading does nothing.
     */
    private User mUserInfo;
    private UserOpDialog mOpDialog;
    /**
     * Together with itemClickKey this holds the last first tap for deleteDynamic and
     * reportDynamic. A request is sent only when the same action on the same post is tapped again
     * within 1000 ms.
     */
    private long itemClickTime;
    private String itemClickKey;
    private UserDetailData userDetailData = new UserDetailData();
    private ContribuListData contribuListData = new ContribuListData();
    /**
     * Zero-based page index sent as "page". Refresh resets it to 0, and load-more derives it from
     * the list size.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num". It is also the divisor used to decide whether another page may
     * exist.
     */
    private int pageNum = 15;
    private int currentMode = 0;
    private DynamicListData dynamicListData = new DynamicListData();
    /**
     * False means mDynamics holds only a single null placeholder row. Every DynamicAdapter method
     * branches on this flag.
     */
    private boolean hasDynamic = false;
    /**
     * Side length in pixels of one picture cell, computed once in initDynamicList.
     */
    private int itemPicSize;
    /**
     * Maps a post id to its ItemClick. The map is created lazily in addItemListener and emptied by
     * clearItemListener.
     */
    private HashMap<String, UserInfoActivity.ItemClick> itemListener;
    /**
     * Both intents are created lazily in ItemClick and reused for every tap. Their extras are
     * overwritten each time before launching.
     */
    private Intent largePhotoIntent;
    private Intent detailIntent;

    /**
     * Reuses the caller's intent so its extras, such as "userid", survive, and setClass redirects
     * it to this activity. A null intent becomes an empty one, and mUserId is then null.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, UserInfoActivity.class);
        } else {
            intent.setClass(context, UserInfoActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Builds a fresh intent carrying only the "userid" extra that onGetIntent reads.
     */
    public static void startFrom(Context context, String userid) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("userid", userid);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_userinfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the subscriber methods are in place before
        // anything that runs inside super.onCreate can post events.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // getStringExtra returns null when the key is missing, and that null would then go into
        // the request paths.
        mUserId = intent.getStringExtra("userid");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // pullView wraps rv_dynamic. Its head and foot pull callbacks, set in onSetListener, drive
        // refresh and load-more.
        pullView.setStayTime(0);
        pullView.setPullableView(rv_dynamic);
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);
        initContributionList();
        initDynamicList();
        // The progress indicator is dismissed by onDynamicsChange or onContribuListChange,
        // whichever runs first. onUserInfoChange does not dismiss it.
        showProgress();
        // The three requests run independently and may complete in any order. Each handler only
        // touches its own section of the page.
        getUserInfo();
        getContribution();
        queryDynamic();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_costtip = (TextView) findViewById(R.id.tv_costtip);
        tv_contribute = (TextView) findViewById(R.id.tv_contribute);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        contributionLL = (LinearLayout) findViewById(R.id.contributionLL);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_contribution = (MyRecyclerView) findViewById(R.id.rv_contribution);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_dynamic);
        fansLL = (LinearLayout) findViewById(R.id.fansLL);
        focusLL = (LinearLayout) findViewById(R.id.focusLL);
        costLL = (LinearLayout) findViewById(R.id.costLL);
        tv_cost = (TextView) findViewById(R.id.tv_cost);
        tv_fannum = (TextView) findViewById(R.id.tv_fannum);
        tv_favnum = (TextView) findViewById(R.id.tv_favnum);
        tv_numbertype = (TextView) findViewById(R.id.tv_numbertype);
        tv_follow = (TextView) findViewById(R.id.tv_follow);
        tv_chat = (TextView) findViewById(R.id.tv_chat);
        tv_enter = (TextView) findViewById(R.id.tv_enter);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Label text is a string resource followed by the balance name from the app config. The
        // contribution label below puts the point name first.
        tv_costtip.setText(getResources().getString(R.string.Personal_txt_5) + App.getApp().getAppConfig().balance_name);
        tv_contribute.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // avatarView, fansLL and focusLL also get this listener, but onClick has no case for their
        // ids, so their taps reach only super.onClick.
        iv_more.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        fansLL.setOnClickListener(this);
        focusLL.setOnClickListener(this);
        contributionLL.setOnClickListener(this);
        tv_follow.setOnClickListener(this);
        tv_chat.setOnClickListener(this);
        tv_enter.setOnClickListener(this);

        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Head pull is allowed only at offset 0, when the app bar is fully expanded. Any
                // collapse gives a negative offset and disables it.
                pullView.setCanPullHead(verticalOffset == 0);
            }
        });

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // Refresh reloads all three sections. pageNo and currentMode are set before
                // queryDynamic so that its success handler clears the list instead of appending.
                getUserInfo();
                getContribution();
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // The footer is enabled only when the list size is a nonzero multiple of pageNum,
                // so this division is exact. For example, 30 loaded posts give page 2, the third
                // page.
                pageNo = mDynamics.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryDynamic();
            }
        });
    }

    /**
     * Dispatches on the tapped view's id. Ids without a case here only reach super.onClick.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_more:
                showOpDialog();
                break;
            case R.id.contributionLL:
                ContributionActivity.startFrom(this, mUserId);
                break;
            case R.id.tv_follow:
                if (mUserInfo != null) {
                    // is_follow "1" means the viewer already follows this user, so the same button
                    // toggles between unfollowUser and followUser.
                    if ("1".equals(mUserInfo.is_follow)) {
                        unfollowUser(mUserInfo);
                    } else {
                        followUser(mUserInfo);
                    }
                }
                break;
            case R.id.tv_chat:
                if (mUserInfo != null) {
                    // Chatting with oneself is refused with a toast. Otherwise the chat screen
                    // opens with this user's id and nickname.
                    if (mUserId.equals(App.getApp().getUserInfo().userid)) {
                        showToastShort(getResources().getString(R.string.UserDetail_tip_4));
                    } else {
                        ChatActivity.startFrom(this, mUserId, mUserInfo.nickname);
                    }
                }
                break;
            case R.id.tv_enter:
                if (mUserInfo != null) {
                    // Opens this user's room by its number (haoma) in the MODE2_REST mode defined
                    // by WatchLiveActivity.
                    Intent intent = new Intent();
                    intent.putExtra("mode2", WatchLiveActivity.MODE2_REST);
                    intent.putExtra("roomnumber", mUserInfo.haoma);
                    WatchLiveActivity.startFrom(this, intent);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached ItemClick objects, which hold references to post items and to this
        // activity.
        clearItemListener();
        super.onDestroy();
    }

    private void initContributionList() {
        mContributionItems = new ArrayList<ContributionItem>();
        mContributionAdapter = new ContributionAdapter(this, mContributionItems);
        // 0 = horizontal orientation
        rv_contribution.setLayoutManager(new AutoMeasureLinearLayoutManager(this, 0, false));
        rv_contribution.setAdapter(mContributionAdapter);
    }

    private void initDynamicList() {
        // Screen width minus DisplayUtil.dip2px(30, this), split over three columns. For example,
        // on a 1080 px wide screen where that margin comes to 90 px, each cell is (1080 - 90) / 3
        // = 330 px.
        itemPicSize = (DisplayUtil.getDisplayMetrics(this).widthPixels - DisplayUtil.dip2px(30, this)) / 3;
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    /**
     * Called only through onUserInfoChange, after mUserInfo has been set, so it assumes mUserInfo
     * is non-null.
     */
    private void showInfo() {
        // The avatar URL is built from the user id together with update_avatar_time.
        avatarView.setAvatarUrl(NetConfig.getAvatar(mUserInfo.userid, mUserInfo.update_avatar_time));
        avatarView.setVipTime(mUserInfo.vip_util);
        infoView.setNickShadow();
        infoView.setNickStyle(160, Color.parseColor("#ffffff"));
        infoView.setNick(mUserInfo.nickname);
        infoView.setGender(mUserInfo.gender);
        infoView.setLevel(mUserInfo.rank_id);
        tv_number.setText(mUserInfo.haoma);
        // The fan and follow counts are shown as the raw strings from the server. followUser and
        // unfollowUser rewrite fans_num before this runs again.
        tv_fannum.setText(mUserInfo.fans_num);
        tv_favnum.setText(mUserInfo.follow_num);
        tv_cost.setText(NumberFixUtil.fixWan(mUserInfo.total_send_gift));
        // The button text follows is_follow. After a follow change, showInfo runs again through
        // the userDetailData event and updates this label.
        if ("1".equals(mUserInfo.is_follow)) {
            tv_follow.setText(getResources().getString(R.string.UserDetail_txt_4));
        } else {
            tv_follow.setText(getResources().getString(R.string.UserDetail_txt_1));
        }

    }

    /**
     * Fetches the user's detail from w1/users/detail/<id>. On api code "200" it replaces mUserInfo
     * and posts userDetailData. On another code it shows the server message. A failed request or
     * failed parse shows a toast and leaves mUserInfo unchanged.
     */
    private void getUserInfo() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/detail/" + mUserId + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, and the getApi_code call then throws
                    // inside the try, so that case also ends in the parse-error toast.
                    User user = gson.fromJson(string, User.class);
                    if (user.getApi_code().equals("200")) {
                        mUserInfo = user;
                        EventBus.getDefault().post(userDetailData);
                    } else {
                        showToastShort(user.getApi_msg(getResources().getString(R.string.UserDetail_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Requests page 0 with num 3 and type "total" from the person ranking list. Every outcome,
     * including a network exception, posts contribuListData, so onContribuListChange always runs
     * to end the head pull and dismiss the progress indicator.
     */
    private void getContribution() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", "0");
        params.add("num", "3");
        params.add("userid", mUserId);
        params.add("type", "total");

        HttpUtils.getInstance().get(NetConfig.HOST + "w1/rankinglist/person?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(contribuListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ContributionResponse responseResult = gson.fromJson(string, ContributionResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<ContributionItem> items = responseResult.data;
                        // The old items are cleared only on a "200" reply. On any other code or a
                        // parse failure, the previous contributors stay on screen.
                        mContributionItems.clear();
                        if (items == null || items.size() == 0) {
                            EventBus.getDefault().post(contribuListData);
                        } else {
                            int size = items.size();
                            // Caps the list at three even if the server returns more. For example,
                            // a reply with 5 items keeps items 0, 1 and 2.
                            if (size >= 3) {
                                size = 3;
                            }
                            for (int i = 0; i < size; i++) {
                                mContributionItems.add(items.get(i));
                            }
                            EventBus.getDefault().post(contribuListData);
                        }
                    } else {
                        EventBus.getDefault().post(contribuListData);
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(contribuListData);
                }
            }
        });
    }

    /**
     * Loads one page of this user's posts using pageNo and pageNum. Both the failure and success
     * paths recompute whether pull-up may load more, then post dynamicListData so that
     * onDynamicsChange ends the pulls and redraws the list.
     */
    private void queryDynamic() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("page", String.valueOf(pageNo));
        param.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/list/" + mUserId + "?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // On a network failure the list is unchanged, so the footer decision is recomputed
                // from the current size with the same rule as on success.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onHttpSuccess(String string) {

                try {
                    Gson gson = new Gson();
                    DynamicListResponse responseResult = gson.fromJson(string, DynamicListResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<DynamicItem> lives = responseResult.data;
                        // A refresh replaces the whole list. The cached listeners are dropped
                        // along with it, because addItemListener would otherwise hand the new rows
                        // ItemClick objects still bound to the old DynamicItem instances with the
                        // same id.
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                            clearItemListener();
                        }

                        // On a non-"200" reply, nothing here runs and the list keeps its previous
                        // contents.
                        if (lives != null && lives.size() != 0) {
                            mDynamics.addAll(lives);
                        }
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // More may exist only when the size is a nonzero multiple of pageNum. With pageNum
                // 15: 30 posts enable the footer, 22 disable it because the last page was short,
                // and 0 disables it. A leftover null placeholder gives size 1, which also disables
                // it.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(final DynamicListData event) {
        // Ends whichever pull is in progress. Both calls are made because this event follows
        // refresh, load-more, like and delete alike.
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // An empty list gets a single null entry so the adapter has exactly one row, which renders
        // as the empty-data layout. hasDynamic must be set before notifyDataSetChanged, because
        // every adapter method branches on it. A null entry left by an earlier update is dropped
        // first, so it is never counted as a post.
        mDynamics.remove(null);
        if (mDynamics == null || mDynamics.size() == 0) {
            hasDynamic = false;
            mDynamics.add(null);
        } else {
            hasDynamic = true;
        }
        // Redraws the whole list, because the placeholder switch changes both the row count and
        // the view types.
        mDynamicAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserDetailData info) {
        // This event is posted only after mUserInfo has been set, either by getUserInfo or by a
        // follow change that mutates mUserInfo itself.
        showInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContribuListChange(ContribuListData event) {
        // Also ends the head pull, since a refresh starts this request alongside the post query.
        // The pull ends when the first of the two responses arrives.
        pullView.headFinish();
        dismissProgress();
        mContributionAdapter.notifyDataSetChanged();
    }

    /**
     * Following oneself is refused with a toast. On api code "200", the passed User (which is
     * mUserInfo) is updated in place, and three events are posted: FollowEvent for subscribers
     * elsewhere, userDetailData to redraw the header, and the logged-in UserInfo after its follow
     * count changes.
     */
    private void followUser(final User user) {
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + user.userid + "?", null, new HttpListener() {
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
                            user.is_follow = "1";
                            // The fan count is rebuilt as text from getFanNumInt() + 1. For
                            // example, a count of 41 becomes "42".
                            user.fans_num = String.valueOf(user.getFanNumInt() + 1);
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(userDetailData);
                            //关注成功后，关注数+1
                            UserInfo info = App.getApp().getUserInfo();
                            info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            showToastShort(responseresult.getApi_msg(getResources().getString(R.string.User_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }

    }

    /**
     * Mirror of followUser. It sets is_follow to "0" and decrements both the profile's fan count
     * and the logged-in user's follow count. There is no self check here.
     */
    private void unfollowUser(final User user) {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + user.userid + "?", null, new HttpListener() {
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
                        user.is_follow = "0";
                        // For example, a count of 42 becomes "41" after a successful unfollow.
                        user.fans_num = String.valueOf(user.getFanNumInt() - 1);
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(userDetailData);
                        //取消关注成功后，关注数-1
                        UserInfo info = App.getApp().getUserInfo();
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        showToastShort(responseresult.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * The dialog is built once and reused. Its callbacks read mUserId when a menu item is picked,
     * not when the dialog is created.
     */
    private void showOpDialog() {
        if (mOpDialog == null) {
            mOpDialog = new UserOpDialog(this);
            mOpDialog.setListener(new UserOpDialog.Listener() {
                @Override
                public void onJuBao() {
                    reportPerson(mUserId);
                }

                @Override
                public void onLaHei() {
                    laHeiPerson(mUserId);
                }
            });
        }
        mOpDialog.show();
    }

    /**
     * Reporting oneself is refused with a toast. Otherwise the request goes to
     * w1/report/person/<id>. Both the "200" case and other codes show the text from getApi_msg,
     * each given its own string resource.
     */
    private void reportPerson(String userid) {
        if (userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.UserDetail_tip_2));
        } else {
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/report/person/" + userid + "?", null, new HttpListener() {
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
                            showToastShort(responseresult.getApi_msg(getResources().getString(R.string.UserDetail_tip_5)));
                        } else {
                            showToastShort(responseresult.getApi_msg(getResources().getString(R.string.UserDetail_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }

    }

    /**
     * Refused for one's own id. Otherwise the request goes to w1/blacklist/add/<id>, and the reply
     * is shown the same way as in reportPerson.
     */
    private void laHeiPerson(String userid) {
        if (userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.UserDetail_tip_3));
        } else {
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/blacklist/add/" + userid + "?", null, new HttpListener() {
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
                            showToastShort(responseresult.getApi_msg(getResources().getString(R.string.UserDetail_tip_6)));
                        } else {
                            showToastShort(responseresult.getApi_msg(getResources().getString(R.string.UserDetail_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * Holds only the avatar of one contributor row.
     */
    private class ContribuHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public ContribuHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    private class ContributionAdapter extends BaseAdapter<ContribuHolder, ContributionItem> {

        public ContributionAdapter(Context context, ArrayList<ContributionItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_contribution, parent, false);
        }

        @Override
        protected ContribuHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new ContribuHolder(itemView);
        }

        /**
         * Assumes every ContributionItem carries a non-null consumer, since its id, avatar time
         * and vip time are read directly.
         */
        @Override
        protected void afterBindViewHolder(ContribuHolder holder, int position) {
            ContributionItem data = getItem(position);
            User item = data.consumer;
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(item.userid, item.update_avatar_time));
            holder.avatarView.setVipTime(item.vip_util);
        }
    }

    /**
     * One holder type serves all four dynamic layouts. findViewById returns null for an id missing
     * from the inflated layout, so only the fields present in that layout may be used.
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
        public View v_top;
        public ImageView iv_photo;
        public TextView tv_viewer;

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
            v_top = itemView.findViewById(R.id.v_top);
            iv_photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            tv_viewer = (TextView) itemView.findViewById(R.id.tv_viewer);
        }
    }

    private class DynamicAdapter extends BaseAdapter<DynamicHolder, DynamicItem> {


        public DynamicAdapter(Context context, ArrayList<DynamicItem> datas) {
            super(context, datas);
        }

        /**
         * View types are 0 for a live item, 1 for video, 2 for a picture post and 3 for the empty
         * placeholder. isLiving is tested first, so an item that reports both live and video is
         * shown as live.
         */
        @Override
        public int getItemViewType(int position) {
            if (hasDynamic) {
                DynamicItem item = getItem(position);
                if (item.isLiving()) {
                    return 0;
                } else if (item.isVideo()) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                return 3;
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout is chosen with the same hasDynamic flag as getItemViewType, so view type
            // 3 always gets the empty-data layout.
            if (hasDynamic) {
                if (viewType == 0) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_live, parent, false);
                } else if (viewType == 1) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_video, parent, false);
                } else {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_pic, parent, false);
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
            // A live post uses only showLivingItem. Video and picture posts first get the shared
            // header and buttons from showCommonItem, then their own body.
            if (hasDynamic) {
                DynamicItem data = getItem(position);
                if (data != null) {
                    if (data.isLiving()) {
                        showLivingItem(position, holder, data);
                    } else if (data.isVideo()) {
                        showCommonItem(position, holder, data);
                        showVideoItem(position, holder, data);
                    } else {
                        showCommonItem(position, holder, data);
                        showPicItem(position, holder, data);
                    }
                }
            } else {
                // The placeholder row is stretched to the list's current size so the empty-data
                // layout fills the visible area. v_top is hidden in that row.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
                holder.v_top.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fills the author header, time, counters and button visibility that video and picture rows
     * share. Like, delete and report all receive the same cached ItemClick for the post id, which
     * then tells them apart by the tapped view's id.
     */
    private void showCommonItem(int position, DynamicHolder holder, final DynamicItem data) {
        User user = data.user;
        holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        // created_at is in seconds and DateUtil is given milliseconds. For example, 90 becomes
        // 90000.
        long time = data.created_at * 1000;
        holder.tv_time.setText(DateUtil.getFixedTime(time, "yyyy-MM-dd HH:mm:ss"));
        holder.tv_like_count.setText(data.like_num);
        holder.tv_comment_count.setText(data.comment_num);
        holder.iv_like.setOnClickListener(addItemListener(data.id, data));
        holder.iv_delete.setOnClickListener(addItemListener(data.id, data));
        holder.iv_report.setOnClickListener(addItemListener(data.id, data));

        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            //如果当前登陆用户是自己，那么显示删除按钮，隐藏举报按钮
            holder.iv_delete.setVisibility(View.VISIBLE);
            holder.iv_report.setVisibility(View.GONE);
        } else {
            //如果当前登陆用户不是自己，那么隐藏删除按钮，显示举报按钮
            holder.iv_delete.setVisibility(View.GONE);
            holder.iv_report.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows up to nine thumbnails in a three-per-row grid. The thumbnail list must hold at most
     * nine entries, because each index addresses one of the nine image views.
     */
    private void showPicItem(int position, DynamicHolder holder, DynamicItem data) {
        holder.tv_content.setText(data.content);

        int imgsize = 0;
        ArrayList<String> thumbs = data.getImgs_thumb();
        if (thumbs != null && thumbs.size() != 0) {
            imgsize = thumbs.size();
        }

        ImageView[] imageViews = new ImageView[]{
                holder.iv_img1,
                holder.iv_img2,
                holder.iv_img3,
                holder.iv_img4,
                holder.iv_img5,
                holder.iv_img6,
                holder.iv_img7,
                holder.iv_img8,
                holder.iv_img9
        };
        int i = 0;
        for (i = 0; i < imgsize; i++) {
            ImageUtil.showUrl(this, imageViews[i], thumbs.get(i));
            imageViews[i].setVisibility(View.VISIBLE);
            imageViews[i].getLayoutParams().height = itemPicSize;
            imageViews[i].setOnClickListener(addItemListener(data.id, data));
        }

        for (i = imgsize; i < 9; i++) {

            // Empty slots in a partly filled row become INVISIBLE so the shown images keep their
            // cell width, and all later slots become GONE. With 4 images, slots 4 and 5 are
            // INVISIBLE and 6 to 8 are GONE. With 3 images, slots 3 to 8 are GONE. With 0 images,
            // slots 0 to 2 are INVISIBLE.
            if ((imgsize < 3 && i < 3) || (imgsize < 6 && imgsize > 3 && i < 6) || (imgsize < 9 && imgsize > 6 && i < 9)) {
                imageViews[i].setVisibility(View.INVISIBLE);
            } else {
                imageViews[i].setVisibility(View.GONE);
            }

            // Holders are recycled, so a slot that showed an image for an earlier post must lose
            // that post's listener.
            imageViews[i].setOnClickListener(null);
        }

        // In ItemClick.onClick, the row tap opens the post detail only when the row's view id is
        // R.id.itemRL.
        holder.itemView.setOnClickListener(addItemListener(data.id, data));

    }

    /**
     * The cover image comes from the author's live_banner. An uploaded video shows its text and
     * the R.string.Dynamic_txt_1 label, and any other video hides the text and uses
     * R.string.Dynamic_txt_2.
     */
    private void showVideoItem(int position, DynamicHolder holder, DynamicItem data) {
        User user = data.user;
        ImageUtil.showUrl(this, holder.iv_video, 310, 250, NetConfig.getImageUrl(user.live_banner));
        holder.tv_num.setText(data.view_num);
        if (data.isUpLoad()) {
            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_1));
            holder.tv_content.setText(data.content);
            holder.tv_content.setVisibility(View.VISIBLE);
        } else {
            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_2));
            holder.tv_content.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(addItemListener(data.id, data));
    }

    private void showLivingItem(int position, DynamicHolder holder, DynamicItem data) {
        holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
        // The integer division runs before the multiplication. For example, a width of 1080 gives
        // 1080 / 16 = 67, then 67 * 9 = 603 px.
        holder.itemView.getLayoutParams().height = holder.itemView.getLayoutParams().width / 16 * 9;
        User user = data.user;
        ImageUtil.showUrl(this, holder.iv_photo, 310, 250, NetConfig.getImageUrl(user.live_banner));
        holder.tv_viewer.setText(data.view_num);
        holder.itemView.setOnClickListener(addItemListener(data.id, data));
    }

    /**
     * One instance per post id is shared by every clickable view in that post's row. It keeps the
     * post and a list pairing each large image with the thumbnail at the same index.
     */
    private class ItemClick implements View.OnClickListener {

        private DynamicItem mDynamic;
        private ArrayList<PicItem> mImgs;

        public ItemClick(DynamicItem data) {
            mDynamic = data;
            ArrayList<String> larges = mDynamic.imgs;
            mImgs = new ArrayList<>();
            if (larges != null && larges.size() != 0) {
                for (int i = 0; i < larges.size(); i++) {
                    PicItem img = new PicItem();
                    img.large = larges.get(i);
                    // The thumbnail list must be at least as long as imgs, since each large image
                    // takes the thumbnail at its index.
                    img.thum = mDynamic.getImgs_thumb().get(i);
                    mImgs.add(img);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // For a live post, any tapped view opens the author's room by number, and the view id
            // is not checked.
            if (mDynamic.isLiving()) {
                Intent intent = new Intent();
                intent.putExtra("roomnumber", mDynamic.user.haoma);
                WatchLiveActivity.startFrom(UserInfoActivity.this, intent);
            } else {
                if (largePhotoIntent == null) {
                    largePhotoIntent = new Intent();
                }
                if (detailIntent == null) {
                    detailIntent = new Intent();
                }
                switch (v.getId()) {
                    // Each image slot passes its zero-based position (0 to 8) together with the
                    // whole image list to LargePicActivity.
                    case R.id.iv_img1:
                        largePhotoIntent.putExtra("position", 0);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img2:
                        largePhotoIntent.putExtra("position", 1);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img3:
                        largePhotoIntent.putExtra("position", 2);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img4:
                        largePhotoIntent.putExtra("position", 3);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img5:
                        largePhotoIntent.putExtra("position", 4);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img6:
                        largePhotoIntent.putExtra("position", 5);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img7:
                        largePhotoIntent.putExtra("position", 6);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img8:
                        largePhotoIntent.putExtra("position", 7);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img9:
                        largePhotoIntent.putExtra("position", 8);
                        largePhotoIntent.putExtra("list", mImgs);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;

                    case R.id.iv_like:
                        likeDyanmic(mDynamic);
                        break;
                    case R.id.itemRL:
                        detailIntent.putExtra("dynamicid", mDynamic.id);
                        DynamicDetailActivity.startFrom(UserInfoActivity.this, detailIntent);
                        break;
                    case R.id.iv_delete:
                        deleteDynamic(mDynamic);
                        break;
                    case R.id.iv_report:
                        reportDynamic(mDynamic.id);
                        break;
                }
            }
        }

    }

    /**
     * Returns the listener cached for this id and creates one only on the first call. A later call
     * with the same id but a different DynamicItem gets the listener built for the earlier object,
     * until clearItemListener empties the map.
     */
    private UserInfoActivity.ItemClick addItemListener(String itemid, DynamicItem data) {
        if (itemListener == null) {
            itemListener = new HashMap<>();
        }
        UserInfoActivity.ItemClick listener = itemListener.get(itemid);
        if (listener == null) {
            listener = new UserInfoActivity.ItemClick(data);
            itemListener.put(itemid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (itemListener != null) {
            itemListener.clear();
        }
    }

    /**
     * On api code "200", like_num is incremented locally and the list event is reposted to redraw
     * the counter. A like_num that Integer.valueOf cannot parse throws into the catch and shows
     * the parse-error toast.
     */
    private void likeDyanmic(final DynamicItem dynamic) {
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

    private void deleteDynamic(final DynamicItem dynamic) {
        // The key joins action and post id, so a tap on another post or on report starts the wait
        // over. For example, a first tap at 5000 ms and a second at 5600 ms send the request.
        // Resetting itemClickTime to 0 makes the next tap count as a first tap again.
        long current = DateUtil.getCurrentMS();
        // the request is only sent on a second tap within one second; the first tap shows a hint
        if (current - itemClickTime >= 1000 || !("delete" + dynamic.id).equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_8));
            itemClickTime = current;
            itemClickKey = "delete" + dynamic.id;
            return;
        }
        itemClickTime = 0;
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/delete/" + dynamic.id + "?", null, new HttpListener() {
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
                        // The footer is disabled after a removal because the size no longer
                        // matches whole pages. For example, 14 of 15 left would give pageNo 14 /
                        // 15 = 0 and reload the first page.
                        mDynamics.remove(dynamic);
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
     * Uses the same two-tap confirmation as deleteDynamic and shares its fields. The reply is
     * shown through getApi_msg without checking the api code.
     */
    private void reportDynamic(String dynamicid) {
        long current = DateUtil.getCurrentMS();
        // the request is only sent on a second tap within one second; the first tap shows a hint
        if (current - itemClickTime >= 1000 || !("report" + dynamicid).equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_7));
            itemClickTime = current;
            itemClickKey = "report" + dynamicid;
            return;
        }
        itemClickTime = 0;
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
                    showToastShort(responseresult.getApi_msg(getResources().getString(R.string.Dynamic_tip_3)));
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * Copies the like and comment counts from NotifyDynamicEvent into every loaded post whose id
     * matches. The null placeholder row is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyDynamic(NotifyDynamicEvent event) {
        for (DynamicItem item : mDynamics) {
            if (item != null && item.id.equals(event.dynamicId)) {
                item.like_num = event.like_num;
                item.comment_num = event.comment_num;
            }
        }
        mDynamicAdapter.notifyDataSetChanged();
    }
}
