/*
 * Shows a room host's avatar, nickname, viewer count and a follow button, and passes avatar and
 * follow taps to a Listener. Follow state and viewer count are not written to the views directly.
 * notifyFollowStatus and notifyViewerCount post reused event objects on the default EventBus, and
 * the subscriber methods apply them on the main thread, so they take effect only between
 * registerEventBus and unregisterEventBus. setUserInfo fills the views from a RoomInfo and sends
 * its follow flag through the same path, while needShowFollow decides whether the follow button
 * may appear at all.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.room.RoomInfo;
import com.bratetix.taobaobei.widget.view.AvatarView;

import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnchorInfoRL extends RelativeLayout implements View.OnClickListener {

    private View parentLL;
    private TextView tv_follow;
    private TextView tv_count;
    private TextView tv_nick;
    private AvatarView avatarView;
    /**
     * One instance of each payload is changed and reposted on every notify call, rather than a new
     * one being allocated per call.
     */
    private FollowChangeData followChangeData=new FollowChangeData();
    private ViewCountChangeData viewCountChangeData = new ViewCountChangeData();
    private Listener listener;
    private boolean mNeedShowFollow;//是否需要显示关注按钮

    public AnchorInfoRL(Context context) {

        super(context);
        init();
    }

    public AnchorInfoRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnchorInfoRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AnchorInfoRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        // Inflated without attaching, then added explicitly; the child views below are looked up
        // in this inflated tree.
        parentLL = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_anchorinfo, this, false);
        this.addView(parentLL);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sets this view's own params to wrap-content in both directions.
        setLayoutParams(lp);
        tv_follow = (TextView) parentLL.findViewById(R.id.tv_follow);
        tv_count = (TextView) parentLL.findViewById(R.id.tv_count);
        tv_nick = (TextView) parentLL.findViewById(R.id.tv_nick);
        avatarView = (AvatarView) parentLL.findViewById(R.id.avatarView);
        tv_follow.setOnClickListener(this);
        avatarView.setOnClickListener(this);
    }

    /**
     * Taps are ignored while no listener is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatarView:
                if (listener != null) {
                    listener.onClickAvatar();
                }
                break;
            case R.id.tv_follow:
                if (listener!=null){
                    listener.onClickFollow();
                }
                break;
        }
    }

    /**
     * Stores the flag that onViewFollowChange later checks; false hides the button whatever the
     * follow state.
     */
    public void needShowFollow(boolean enable){
        mNeedShowFollow=enable;
        if (enable){
            tv_follow.setVisibility(VISIBLE);
        }else {
            tv_follow.setVisibility(GONE);
        }

    }

    public void notifyFollowStatus(boolean follow){
        followChangeData.follow=follow;
        EventBus.getDefault().post(followChangeData);
    }

    /**
     * Empty or null text is shown as "0"; the value reaches tv_count only through
     * onViewCountChange.
     */
    public void notifyViewerCount(String count) {
        if (TextUtils.isEmpty(count)){
            count="0";
        }
        viewCountChangeData.count = count;
        EventBus.getDefault().post(viewCountChangeData);
    }

    public void setUserInfo(RoomInfo roominfo){

        // The host counts as followed only when isfav is exactly "1"; any other value, null
        // included, lets the button show if showing is enabled.
        notifyFollowStatus("1".equals(roominfo.isfav));
        // Any non-empty viplevel other than "0" gives the avatar a VIP time ten seconds past now
        // (current ms + 10000); otherwise "0" is passed.
        if (!TextUtils.isEmpty(roominfo.viplevel) && !"0".equals(roominfo.viplevel)) {
            avatarView.setVipTime(String.valueOf(DateUtil.getCurrentMS() + 10000L));
        } else {
            avatarView.setVipTime("0");
        }
        avatarView.setAvatarUrl(NetConfig.getAvatar(roominfo.userid, roominfo.update_avatar_time));
        tv_nick.setText(roominfo.nickname);
    }

    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewCountChange(ViewCountChangeData event) {
        tv_count.setText(event.count);
    }

    /**
     * The button stays visible only when showing is enabled and the host is not followed; every
     * other combination hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewFollowChange(FollowChangeData event) {
        if (mNeedShowFollow){
            if (event.follow){
                tv_follow.setVisibility(GONE);
            }else {
                tv_follow.setVisibility(VISIBLE);
            }
        }else {
            tv_follow.setVisibility(GONE);
        }

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public interface Listener {
        void onClickAvatar();
        void onClickFollow();
    }
}
