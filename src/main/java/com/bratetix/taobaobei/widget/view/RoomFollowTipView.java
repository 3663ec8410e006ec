/*
 * Card that prompts the user to follow a room's host, showing the avatar, nickname and an optional
 * summary from a RoomInfo and reporting clicks to a Listener. The follow button calls onFollow,
 * while a click anywhere else on the card calls onTouch.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.room.RoomInfo;

public class RoomFollowTipView extends RelativeLayout implements View.OnClickListener {
    private AvatarView avatarView;
    private TextView tv_nick;
    private TextView tv_summry;
    private TextView tv_follow;
    /**
     * Last RoomInfo passed to setInfo.
     */
    private RoomInfo mRoomInfo;

    public RoomFollowTipView(Context context) {
        super(context);
        init();
    }

    public RoomFollowTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomFollowTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomFollowTipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The inflated card is pinned to the bottom at full width. The view itself also takes clicks,
     * so taps outside the follow button reach onTouch.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_followtip, this, false);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(view, layoutParams);
        avatarView = (AvatarView) view.findViewById(R.id.avatarView);
        tv_nick = (TextView) view.findViewById(R.id.tv_nick);
        tv_summry = (TextView) view.findViewById(R.id.tv_summry);
        tv_follow = (TextView) view.findViewById(R.id.tv_follow);
        tv_follow.setOnClickListener(this);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Apart from tv_follow, the only view using this listener is the card container itself, so
        // the default case handles taps on the card.
        switch (v.getId()) {
            case R.id.tv_follow:
                if (listener != null) {
                    listener.onFollow();
                }
                break;
            default:
                if (listener != null) {
                    listener.onTouch();
                }
                break;
        }
    }

    /**
     * Precondition: roomInfo is non-null, since its fields are read directly. The avatar URL is
     * built from userid and update_avatar_time, and the summary row is hidden when gxqm is null or
     * empty and shown with its text otherwise.
     */
    public void setInfo(RoomInfo roomInfo) {
        mRoomInfo = roomInfo;
        if (avatarView != null) {
            avatarView.setAvatarUrl(NetConfig.getAvatar(mRoomInfo.userid, mRoomInfo.update_avatar_time));
            tv_nick.setText(mRoomInfo.nickname);
            if (TextUtils.isEmpty(mRoomInfo.gxqm)) {
                tv_summry.setVisibility(GONE);
            } else {
                tv_summry.setVisibility(VISIBLE);
                tv_summry.setText(mRoomInfo.gxqm);
            }
        }
    }

    /**
     * Optional; clicks are ignored while it is null.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onFollow();

        void onTouch();

    }
}
