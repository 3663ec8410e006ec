/*
 * Shows red-pack cards stacked in a FrameLayout and fanned out horizontally across the screen. A
 * pack passes through the default EventBus: addPack posts an event, and onNewPack, run on the main
 * thread, builds the card, so views are added on the UI thread whatever thread posted.
 * registerEventBus must be called before any card can appear, and unregisterEventBus stops both
 * delivery and further posts from this instance. Closing or opening a card removes it and
 * re-spreads the remaining ones.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.live.entity.HBFInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.redpack.NewRedPackData;

import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RedPackFramLayout extends FrameLayout {
    private Listener listener;

    /**
     * Holds the event object of the latest post; a new one is created for every post.
     */
    private NewRedPackData newRedPackData = new NewRedPackData();
    private boolean isReleased = false;

    public RedPackFramLayout(Context context) {
        super(context);
    }

    public RedPackFramLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedPackFramLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignored after unregisterEventBus. Every registered subscriber to NewRedPackData receives the
     * posted event, not only this view.
     */
    public void addPack(HBFInfo hbfInfo) {
        if (!isReleased) {
            newRedPackData = new NewRedPackData();
            newRedPackData.hbfInfo = hbfInfo;
            EventBus.getDefault().post(newRedPackData);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewPack(NewRedPackData event) {
        addPack(event.hbfInfo, null);
    }

    /**
     * onClickListener takes priority over the field listener when a card is opened. The event path
     * passes null, so there the field listener is used.
     */
    private void addPack(HBFInfo hbfInfo, Listener onClickListener) {
        // Inflating against this with attachToRoot false gives FrameLayout-typed params, which are
        // replaced below.
        View redpack = LayoutInflater.from(getContext()).inflate(R.layout.layout_redpack, this, false);
        TextView tv_open = (TextView) redpack.findViewById(R.id.tv_open);
        TextView tv_name = (TextView) redpack.findViewById(R.id.tv_name);
        TextView tv_content = (TextView) redpack.findViewById(R.id.tv_content);
        ImageView iv_bg = (ImageView) redpack.findViewById(R.id.iv_bg);
        ImageView iv_avatar = (ImageView) redpack.findViewById(R.id.iv_avatar);
        ImageView iv_close = (ImageView) redpack.findViewById(R.id.iv_close);
        iv_bg.setImageBitmap(ResBitmapCache.get(R.drawable.redpackbg));
        ImageUtil.showUrl(getContext(), iv_avatar, 100, 100, NetConfig.getAvatar(hbfInfo.getFromid(), hbfInfo.getAvatartime()));
        tv_name.setText(hbfInfo.getFromname());
        tv_content.setText(hbfInfo.getWord());

        // Each handler captures its own redpack view, so a click removes only that card.
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(redpack);
                sortChildren();
            }
        });

        tv_open.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onOpen(hbfInfo.getUuid());
                } else if (listener != null) {
                    listener.onOpen(hbfInfo.getUuid());
                }

                removeView(redpack);
                sortChildren();
            }
        });

        // Each card is 251x359 dp and centred before any translation.
        LayoutParams params = new LayoutParams(DisplayUtil.dip2px(251, getContext()), DisplayUtil.dip2px(359, getContext()));
        params.gravity = Gravity.CENTER;
        redpack.setLayoutParams(params);
        // Index 0 puts the newest card first in child order, so it draws beneath older cards and
        // sortChildren shifts it furthest right.
        addView(redpack, 0);
        sortChildren();
    }

    /**
     * Spreads children evenly across maxX, the screen width minus one card width, giving child i
     * an offset of maxX/2 - i*maxX/(n-1). For example, maxX 327 with three cards gives 163.5, 0
     * and -163.5. A single card stays centred, and the early return keeps n-1 from being zero.
     */
    private void sortChildren() {
        float screenw = DisplayUtil.getDisplayMetrics(getContext()).widthPixels;
        float maxX = screenw - DisplayUtil.dip2px(251, getContext());
        int childcount = getChildCount();
        if (childcount == 0) {
            return;
        }

        if (childcount == 1) {
            getChildAt(0).setTranslationX(0);
            return;
        }
        float perX = maxX / (childcount - 1);
        View child;
        for (int i = 0; i < childcount; i++) {
            child = getChildAt(i);
            child.setTranslationX(maxX / 2 - i * perX);
        }

    }

    public void registerEventBus() {
        EventBus.getDefault().register(this);
        isReleased = false;
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
        isReleased = true;
    }

    public static class Listener {
        public void onOpen(String uid) {

        }

    }

    /**
     * Only the first listener set is kept, and later calls are ignored.
     */
    public void setListener(Listener li) {
        if (listener == null) {
            this.listener = li;
        }
    }
}
