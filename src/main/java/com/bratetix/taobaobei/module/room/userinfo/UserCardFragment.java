/*
 * Shows a profile card for one user inside a live room. Its buttons go either to server calls or
 * to a host-supplied Listener. Bundle arguments (user id, room number, anchor flag, admin ids)
 * decide in onInitViews which actions are visible, and afterOnCreate then fetches the user's
 * detail. Each successful fetch, follow or unfollow updates mUserInfo and posts the shared
 * UserCardInfoData event on the default EventBus, and the MAIN-thread subscriber calls showInfo to
 * redraw. Redraws only happen while the fragment is registered on the bus, between onCreate and
 * onDestroy.
 */
package com.bratetix.taobaobei.module.room.userinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.home.YingXiang;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.NumberFixUtil;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.BiaoQianView;
import com.bratetix.taobaobei.widget.view.InfoView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserCardFragment extends BaseFragment {

    private RelativeLayout parentRL;
    private LinearLayout parentLL;
    private ImageView iv_close;
    private TextView tv_follow;
    private TextView tv_atta;
    private TextView tv_gift;
    private TextView tv_contact;
    private View sendgiftv;
    private View contactv;
    private TextView tv_private;
    private TextView tv_guanli;
    private TextView tv_jubao;
    private AvatarView avatarView;
    private ImageView iv_addtag;
    private BiaoQianView bqview;
    private InfoView infoView;
    private TextView tv_pointname;
    private TextView tv_haoma;
    private TextView tv_numbertype;
    private TextView tv_place;
    private TextView tv_cost;
    private TextView tv_fannum;
    private TextView tv_point;
    private TextView tv_favnum;
    private LinearLayout tagsLL;

    /**
     * Identifier of the user shown on the card. It is concatenated into every request path and
     * compared with the signed-in user's userid to detect a self-card.
     */
    private String mUserId;
    /**
     * Number of the current room. It is sent as an optional query parameter and compared with the
     * signed-in user's usernumber to detect the viewer's own room.
     */
    private String mRoomNumber;
    /**
     * Latest detail from the server. It stays null until the first fetch succeeds, and while it is
     * null, actions that need nickname or haoma do nothing.
     */
    private User mUserInfo;

    private boolean mIsAnchor;//当前房间是否是主播房间
    /**
     * Follow-button labels loaded in afterOnCreate; showInfo uses yiguanzhu when is_follow is "1",
     * otherwise guanzhu.
     */
    private String yiguanzhu;
    private String guanzhu;

    /**
     * Derived in getUserInfo from black_level "2" and is_no_play "1". Both stay false until a
     * fetch succeeds and are passed on through onGuanLi.
     */
    private boolean isBan;
    private boolean isJinBo;
    /**
     * User ids with admin rights in this room; null when the bundle has no "admins" entry.
     */
    private ArrayList<String> mAdmins;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_usercard);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Missing keys yield null strings, false for isanchor and null for admins.
        mUserId = bundle.getString("userid");
        mRoomNumber = bundle.getString("roomnumber");
        mIsAnchor = bundle.getBoolean("isanchor");
        mAdmins = bundle.getStringArrayList("admins");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering here, paired with unregistering in onDestroy, lets onUserInfoGet receive
        // posts from network callbacks for the whole fragment lifetime.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The labels are loaded before getUserInfo starts because showInfo needs them once the
        // response arrives.
        yiguanzhu = getResources().getString(R.string.UserCard_txt_1);
        guanzhu = getResources().getString(R.string.UserCard_txt_2);
        getUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        tv_follow = (TextView) findViewById(R.id.tv_follow);
        tv_atta = (TextView) findViewById(R.id.tv_atta);
        tv_gift = (TextView) findViewById(R.id.tv_gift);
        tv_contact = (TextView) findViewById(R.id.tv_contact);
        sendgiftv = findViewById(R.id.sendgiftv);
        contactv = findViewById(R.id.contactv);
        tv_private = (TextView) findViewById(R.id.tv_private);
        tv_guanli = (TextView) findViewById(R.id.tv_guanli);
        tv_jubao = (TextView) findViewById(R.id.tv_jubao);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        iv_addtag = (ImageView) findViewById(R.id.iv_addtag);
        bqview = (BiaoQianView) findViewById(R.id.bqview);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_haoma = (TextView) findViewById(R.id.tv_haoma);
        tv_numbertype = (TextView) findViewById(R.id.tv_numbertype);
        tv_place = (TextView) findViewById(R.id.tv_place);
        // tv_cost is bound to the tv_shell view and later filled from total_send_gift.
        tv_cost = (TextView) findViewById(R.id.tv_shell);
        tv_fannum = (TextView) findViewById(R.id.tv_fannum);
        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_favnum = (TextView) findViewById(R.id.tv_favnum);
        tagsLL = (LinearLayout) findViewById(R.id.tagsLL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        // The gift entry, its divider, the add-tag icon and the tag row start hidden; showInfo may
        // reveal the last two once data arrives.
        tv_gift.setVisibility(View.GONE);
        sendgiftv.setVisibility(View.GONE);
        iv_addtag.setVisibility(View.GONE);
        tagsLL.setVisibility(View.GONE);
        // Branch order sets precedence: self-card, then the viewer's own room, then an anchor
        // room, then room admin. For example, an admin viewing another user in an anchor room
        // matches the third branch and sees report, not manage.
        if (App.getApp().getUserInfo().userid.equals(mUserId)) {
            tv_guanli.setVisibility(View.GONE);
            tv_jubao.setVisibility(View.GONE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);
        } else if (App.getApp().getUserInfo().usernumber.equals(mRoomNumber)) {//是自己的直播间
            tv_guanli.setVisibility(View.VISIBLE);
            tv_jubao.setVisibility(View.GONE);
            contactv.setVisibility(View.VISIBLE);
            tv_contact.setVisibility(View.VISIBLE);
        } else if (mIsAnchor) {
            tv_guanli.setVisibility(View.GONE);
            tv_jubao.setVisibility(View.VISIBLE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);
        } else if (mAdmins != null && mAdmins.contains(App.getApp().getUserInfo().userid)) {
            tv_guanli.setVisibility(View.VISIBLE);
            tv_jubao.setVisibility(View.GONE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);
        } else {
            tv_guanli.setVisibility(View.GONE);
            tv_jubao.setVisibility(View.VISIBLE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        parentRL.setOnClickListener(this);
        // parentLL has no case in onClick, but making it clickable keeps taps inside the card from
        // falling through to parentRL, whose click closes the card.
        parentLL.setOnClickListener(this);

        iv_close.setOnClickListener(this);
        tv_follow.setOnClickListener(this);
        tv_atta.setOnClickListener(this);
        tv_gift.setOnClickListener(this);
        tv_contact.setOnClickListener(this);
        tv_private.setOnClickListener(this);
        tv_guanli.setOnClickListener(this);
        tv_jubao.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        iv_addtag.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Most listener actions need both a listener and a loaded mUserInfo; without them the
        // click is silently ignored.
        switch (v.getId()) {
            case R.id.avatarView:
                UserInfoActivity.startFrom(getActivity(), mUserId);
                break;
            case R.id.parentRL:
            case R.id.iv_close:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_gift:
                if (listener != null && mUserInfo != null) {
                    listener.onSendGift(mUserId, mUserInfo.nickname);
                }
                break;
            case R.id.tv_follow://关注/取消关注
                if (App.getApp().getUserInfo().userid.equals(mUserId)) {
                    showToastShort(getResources().getString(R.string.User_txt_1));//不能关注自己
                    break;
                }
                if (mUserInfo != null) {
                    // "1" means already followed, so the click unfollows; any other value,
                    // including null, starts a follow.
                    if ("1".equals(mUserInfo.is_follow)) {
                        unfollowUser();
                    } else {
                        if (mIsAnchor) {
                            //主播的关注不走这里
                            if (listener != null) {
                                // In an anchor room the state flips locally and the card redraws
                                // before the listener runs; no server call is made here, and
                                // nothing happens if no listener is set.
                                mUserInfo.is_follow = "1";
                                showInfo();
                                listener.onFollowUser(mUserId);
                            }
                        } else {
                            followUser();
                        }
                    }
                }

                break;
            case R.id.tv_jubao://举报
                jubaoClick();
                break;
            case R.id.tv_guanli:
                if (listener != null && mUserInfo != null) {
                    listener.onGuanLi(mUserId, isBan, isJinBo);
                }
                break;
            case R.id.iv_addtag:
                if (listener != null) {
                    listener.onAddTag(mUserId);
                }
                break;
            case R.id.tv_private:
                if (App.getApp().getUserInfo().userid.equals(mUserId)) {
                    showToastShort(getResources().getString(R.string.User_txt_2));//不能私信自己
                    break;
                }
                if (listener != null && mUserInfo != null) {
                    listener.onPrivate(mUserId, mUserInfo.nickname);
                }
                break;
            case R.id.tv_atta:
                if (listener != null && mUserInfo != null) {
                    listener.onAtTa(mUserId, mUserInfo.nickname);
                }
                break;
            case R.id.tv_contact:
                if (listener != null && mUserInfo != null) {
                    listener.onLianMai(mUserId, mUserInfo.haoma);
                }
                break;

        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Sends GET w1/users/detail/{mUserId}, adding roomnumber only when it is non-empty. The body
     * parses straight into User, whose api code must be "200". Any exception while parsing or
     * reading it, including a null result, ends in the JSON-error toast. On success it does not
     * touch views directly; it posts the event so that showInfo runs on the main thread.
     */
    public void getUserInfo() {

        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        if (!TextUtils.isEmpty(mRoomNumber)) {
            params.add("roomnumber", mRoomNumber);
        }
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/detail/" + mUserId + "?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(string, User.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mUserInfo = responseResult;

                        isBan = "2".equals(mUserInfo.black_level);
                        isJinBo = "1".equals(mUserInfo.is_no_play);

                        // The post reaches every registered subscriber of UserCardInfoData, not
                        // only this fragment.
                        EventBus.getDefault().post(userCardInfoData);
                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }
        });
    }


    /**
     * One reusable, empty event instance whose type alone signals that mUserInfo changed.
     */
    private UserCardInfoData userCardInfoData = new UserCardInfoData();

    /**
     * MAIN thread mode makes showInfo run on the UI thread whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoGet(UserCardInfoData data) {
        showInfo();
    }

    /**
     * Redraws every profile field from mUserInfo and does nothing while it is null. The tag row
     * and add-tag icon are only ever shown here, never hidden again, so they stay visible once
     * revealed.
     */
    private void showInfo() {
        if (mUserInfo != null) {
            boolean hasyingxiang = false;
            ArrayList<YingXiang> yingxiangs = mUserInfo.yinxiang;
            if (yingxiangs != null && yingxiangs.size() != 0) {
                hasyingxiang = true;
            }
            // Tags appear only in anchor rooms and only when the yinxiang list is non-null and
            // non-empty.
            if (mIsAnchor) {//主播显示标签，非本人可添加标签
                if (hasyingxiang) {
                    bqview.setYingXiang(yingxiangs);
                    tagsLL.setVisibility(View.VISIBLE);
                }

                if (!App.getApp().getUserInfo().userid.equals(mUserId)) {
                    iv_addtag.setVisibility(View.VISIBLE);
                }

            }

            tv_cost.setText(mUserInfo.total_send_gift);
            avatarView.setAvatarUrl(NetConfig.getAvatar(mUserId, mUserInfo.update_avatar_time));
            avatarView.setVipTime(mUserInfo.vip_util);
            infoView.setNickStyle(140, getResources().getColor(R.color.room_usercard_username));
            infoView.setNick(mUserInfo.nickname);
            infoView.setGender(mUserInfo.gender);
            infoView.setLevel(mUserInfo.rank_id);
            tv_haoma.setText(mUserInfo.haoma);
            tv_fannum.setText(String.valueOf(mUserInfo.fans_num));
            tv_favnum.setText(String.valueOf(mUserInfo.follow_num));
            // A null or empty hometown_city falls back to the Location_failure_default text.
            tv_place.setText(TextUtils.isEmpty(mUserInfo.hometown_city) ? getResources().getString(R.string.Location_failure_default) : mUserInfo.hometown_city);

            tv_point.setText(NumberFixUtil.fixWan(mUserInfo.ticket));

            if ("1".equals(mUserInfo.is_follow)) {
                tv_follow.setText(yiguanzhu);
            } else {
                tv_follow.setText(guanzhu);
            }
        }
    }


    /**
     * Repeats the self-check from onClick so that direct callers also cannot follow themselves. It
     * calls w1/follow/{mUserId}, and on api code "200" it sets is_follow to "1" and posts the
     * event to redraw the button. It relies on mUserInfo being non-null, which onClick checks
     * before calling.
     */
    private void followUser() {

        if (mUserId.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/follow/" + mUserId + "?", null, new HttpListener() {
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
                            mUserInfo.is_follow = "1";
                            EventBus.getDefault().post(userCardInfoData);
                        } else {
                            showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * Mirrors followUser against w1/unfollow. After success it sets is_follow to "0" and redraws,
     * and in anchor rooms it tells the listener, pairing with onFollowUser on the follow path. It
     * has no self-check because onClick already stops a self-card.
     */
    private void unfollowUser() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/unfollow/" + mUserId + "?", null, new HttpListener() {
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
                        mUserInfo.is_follow = "0";
                        EventBus.getDefault().post(userCardInfoData);
                        if (mIsAnchor && listener != null) {
                            listener.onUnFollowUser(mUserId);
                        }
                    } else {
                        showToastShort(responseresult.getApi_msg(App.getApp().getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * Picks between the two handlers using the isJinBo value from the last successful fetch.
     */
    public void onJinBo() {
        if (isJinBo) {
            jieJinBo();
        } else {
            jinBo();
        }
    }

    private void jieJinBo() {

    }

    private void jinBo() {

    }


    /**
     * Sends GET w1/report/person/{mUserId} and only reports the outcome with a toast; it changes
     * no fragment state.
     */
    private void jubaoClick() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/report/person/" + mUserId + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(App.getApp().getResources().getString(R.string.UserDetail_tip_5));
                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.UserDetail_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }
        });
    }


    /**
     * Host callback target; it may be null, so each use checks it first.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Actions the card leaves to its host. The userid is always mUserId, and nickname or haoma
     * come from the loaded mUserInfo. onClose comes from the backdrop or close icon; onFollowUser
     * and onUnFollowUser fire only in anchor rooms.
     */
    public interface Listener {
        void onSendGift(String userid, String nickname);

        void onFollowUser(String userid);

        void onUnFollowUser(String userid);

        void onAddTag(String userid);

        void onClose();

        void onPrivate(String userid, String nickname);

        void onAtTa(String userid, String nickname);

        void onLianMai(String userid,String haoma);

        void onGuanLi(String userid, boolean isBan, boolean isJinBo);
    }
}
