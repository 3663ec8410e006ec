/*
 * Hosts a room's bottom bar of icons inflated from a layout. It forwards each icon tap, and the
 * bar's height on layout changes, to a single Listener. Callers switch the bar between a gift icon
 * and a game icon, strip it down for game rooms, and move it with direct or animated translations.
 * The vertical animation also flips the arrow icon to match where the bar ends up. Nothing is
 * reported until setListener has been called.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;

public class RoomBottomIconView extends RelativeLayout implements View.OnClickListener, View.OnLayoutChangeListener {
    private View iconLL;
    private RelativeLayout privateRL;
    private ImageView iv_wan;
    private ImageView iv_edit;
    private ImageView iv_arrow;
    private ImageView iv_gift;
    private ImageView iv_game;
    /**
     * These flags are kept in step by showGift and showGame. Both start false, and after either
     * call exactly one is true.
     */
    private boolean isGiftIcon;
    private boolean isGameIcon;
    private TextView tv_unread;
    private ImageView iv_share;
    private ImageView iv_more;

    private Listener listener;

    public RoomBottomIconView(Context context) {
        super(context);
        init();
    }

    public RoomBottomIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomBottomIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomBottomIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflated with attachToRoot false and added separately, so iconLL is the bar itself and
        // is the view that every translation and the layout listener act on.
        iconLL = LayoutInflater.from(getContext()).inflate(R.layout.layout_bottomicon_anchor, this, false);
        addView(iconLL);
        iv_edit = (ImageView) iconLL.findViewById(R.id.iv_edit);
        iv_wan = (ImageView) iconLL.findViewById(R.id.iv_wan);
        iv_arrow = (ImageView) iconLL.findViewById(R.id.iv_arrow);
        iv_gift = (ImageView) iconLL.findViewById(R.id.iv_gift);
        iv_game = (ImageView) iconLL.findViewById(R.id.iv_game);
        privateRL = (RelativeLayout) iconLL.findViewById(R.id.privateRL);
        tv_unread = (TextView) iconLL.findViewById(R.id.tv_unread);
        iv_share = (ImageView) iconLL.findViewById(R.id.iv_share);
        iv_more = (ImageView) iconLL.findViewById(R.id.iv_more);
        iv_edit.setOnClickListener(this);
        iv_wan.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
        iv_gift.setOnClickListener(this);
        iv_game.setOnClickListener(this);
        privateRL.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_more.setOnClickListener(this);
        // The layout listener sits on iconLL rather than on this view, so the height reported is
        // the bar's.
        iconLL.addOnLayoutChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.iv_edit:
                    listener.onClickEdit();
                    break;
                case R.id.iv_wan:
                    listener.onClickWan();
                    break;
                case R.id.iv_arrow:
                    listener.onClickArrow();
                    break;
                case R.id.iv_gift:
                    listener.onClickGift();
                    break;
                case R.id.iv_game:
                    listener.onClickGame();
                    break;
                case R.id.privateRL:
                    listener.onClickPrivate();
                    break;
                case R.id.iv_share:
                    listener.onClickShare();
                    break;
                case R.id.iv_more:
                    listener.onClickMore();
                    break;
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // bottom - top is the bar's height after this layout.
        if (listener != null) {
            listener.onIconLayout(bottom - top);
        }
    }

    /**
     * INVISIBLE keeps the badge's space, so hiding it does not move neighbouring icons.
     */
    public void changeUnread(boolean show) {
        if (show) {
            tv_unread.setVisibility(VISIBLE);
        } else {
            tv_unread.setVisibility(INVISIBLE);
        }
    }

    public void changeArrow(boolean up) {
        if (up) {
            iv_arrow.setImageResource(R.drawable.room_arrow_up);
        } else {
            iv_arrow.setImageResource(R.drawable.room_arrow_down);
        }
    }

    public boolean isGiftIcon() {
        return isGiftIcon;
    }

    public boolean isGameIcon() {
        return isGameIcon;
    }

    public void showGift() {
        iv_gift.setVisibility(VISIBLE);
        iv_game.setVisibility(GONE);
        isGiftIcon = true;
        isGameIcon = false;
    }

    public void showGame() {
        iv_gift.setVisibility(GONE);
        iv_game.setVisibility(VISIBLE);
        isGameIcon = true;
        isGiftIcon = false;
    }

    /**
     * Gift and game icons are shrunk to 0x0 instead of hidden, so showGift and showGame can still
     * toggle their visibility while the icons take no room. The new sizes apply from the next
     * layout pass.
     */
    public void gameRoomInit() {
        iv_wan.setVisibility(GONE);
        iv_arrow.setVisibility(GONE);
        iv_gift.getLayoutParams().width = 0;
        iv_gift.getLayoutParams().height = 0;
        iv_game.getLayoutParams().width = 0;
        iv_game.getLayoutParams().height = 0;
        privateRL.setVisibility(GONE);
        iv_share.setVisibility(GONE);
        iv_more.setVisibility(GONE);
    }

    /**
     * INVISIBLE keeps the bar's layout, so its size and position are unchanged while hidden.
     */
    public void hideIcons() {
        iconLL.setVisibility(INVISIBLE);
    }

    public void showIcons() {
        iconLL.setVisibility(VISIBLE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Translation moves only where the bar is drawn; its layout size and reported height are
     * unaffected.
     */
    public void transIconsX(float offx) {
        iconLL.setTranslationX(offx);
    }

    /**
     * The ViewPropertyAnimator starts on its own at the next frame, with no explicit start call.
     */
    public void animateIconsX(float offx, long viewanitime) {
        iconLL.animate().translationX(offx).setDuration(viewanitime);
    }

    /**
     * Cancelling after the jump stops any running animateIconsY or animateIconsX animation from
     * moving the bar away from the position just set.
     */
    public void transIconsY(float offy) {
        iconLL.setTranslationY(offy);
        iconLL.animate().cancel();
    }

    /**
     * offy 0 is taken as the bar fully shown, so the arrow points up; any other offset points it
     * down. The arrow changes immediately, not when the animation ends.
     */
    public void animateIconsY(float offy, long viewanitime) {
        iconLL.animate().translationY(offy).setDuration(viewanitime);
        if (offy == 0) {
            changeArrow(true);
        } else {
            changeArrow(false);
        }
    }

    public interface Listener {
        void onClickEdit();

        void onClickWan();

        void onClickArrow();

        void onClickGift();

        void onClickGame();

        void onClickPrivate();

        void onClickShare();

        void onClickMore();

        void onIconLayout(int height);
    }

}
