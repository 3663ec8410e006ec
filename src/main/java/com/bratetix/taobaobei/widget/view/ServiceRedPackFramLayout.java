/*
 * Shows a stack of countdown red-packet cards, centred and spread sideways across the screen. A
 * public addPack posts the packet on EventBus, and the subscribed layout builds the card on the
 * main thread. Each card counts down for its time value, then enables its open button. Opening
 * reports the packet uuid to the listener and removes the card; closing removes it silently.
 * Registration must be done through registerEventBus, or no cards appear.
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
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.redpack.NewServiceRedPackData;

import lib.util.CountDownTimer;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServiceRedPackFramLayout extends FrameLayout {

    private Listener listener;
    private NewServiceRedPackData newServiceRedPackData = new NewServiceRedPackData();
    private boolean isReleased = false;

    public ServiceRedPackFramLayout(Context context) {
        super(context);
    }

    public ServiceRedPackFramLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServiceRedPackFramLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The packet goes through the bus rather than straight to the view, so every registered layout
     * builds the card on the main thread; nothing is posted once this layout has unregistered.
     */
    public void addPack(HBFInfo hbfInfo) {
        if (!isReleased) {
            NewServiceRedPackData data = new NewServiceRedPackData();
            data.hbfInfo = hbfInfo;
            EventBus.getDefault().post(data);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewPack(NewServiceRedPackData event) {
        // Passes no per-card listener, so opening falls back to the listener set through
        // setListener.
        addPack(event.hbfInfo, null);
    }

    private void addPack(HBFInfo hbfInfo, Listener onClickListener) {
        View redpack = LayoutInflater.from(getContext()).inflate(R.layout.layout_serviceredpack, ServiceRedPackFramLayout.this, false);
        TextView tv_open = redpack.findViewById(R.id.tv_open);
        ImageView iv_bg = redpack.findViewById(R.id.iv_bg);
        ImageView iv_close = redpack.findViewById(R.id.iv_close);
        iv_bg.setImageBitmap(ResBitmapCache.get(R.drawable.serviceredpack_bg));
        tv_open.setText(hbfInfo.getTime());
        // The open button stays disabled until the countdown finishes.
        tv_open.setEnabled(false);
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing dismisses the card without notifying any listener, then re-spreads the
                // remaining cards.
                ServiceRedPackFramLayout.this.removeView(redpack);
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
                ServiceRedPackFramLayout.this.removeView(redpack);
                sortChildren();
            }
        });
        LayoutParams params = new LayoutParams(DisplayUtil.dip2px(180, getContext()), DisplayUtil.dip2px(210, getContext()));
        params.gravity = Gravity.CENTER;
        redpack.setLayoutParams(params);
        // Index 0 puts the newest card first in child order, so it is drawn beneath the others and
        // sortChildren shifts it furthest right.
        addView(redpack, 0);
        // The time value is in seconds, converted to milliseconds, with ticks requested every 10
        // ms.
        TimerTask timerTask = new TimerTask(Integer.parseInt(hbfInfo.getTime()) * 1000, 10, hbfInfo, tv_open);
        timerTask.start();
        sortChildren();
    }

    /**
     * Spreads the cards evenly over the screen width minus one card. Example: screen 1080 px and
     * card 540 px give maxX 540, so three cards get translations 270, 0 and -270.
     */
    private void sortChildren() {
        float screenw = DisplayUtil.getDisplayMetrics(getContext()).widthPixels;
        float maxX = screenw - DisplayUtil.dip2px(180, getContext());
        int childcount = getChildCount();
        if (childcount == 0) {
            return;
        }
        if (childcount == 1) {
            getChildAt(0).setTranslationX(0);
        } else {
            float perX = maxX / (childcount - 1);
            for (int i = 0; i < childcount; i++) {
                getChildAt(i).setTranslationX(maxX / 2 - i * perX);
            }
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

    public void setListener(Listener li) {
        this.listener = li;
    }

    /**
     * A class with an empty default rather than an interface, so callers override only onOpen.
     */
    public static class Listener {
        public void onOpen(String uid) {
        }
    }
    private class TimerTask extends CountDownTimer {
        private HBFInfo mHBFInfo;
        private TextView tv_open;
        public TimerTask(long millisInFuture, long countDownInterval, HBFInfo hbfInfo, TextView tv) {
            super(millisInFuture, countDownInterval);
            mHBFInfo=hbfInfo;
            tv_open=tv;
        }

        @Override
        public void onStart() {
            tv_open.setText(mHBFInfo.getTime());
            tv_open.setEnabled(false);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the remaining whole seconds, truncated by integer division.
            tv_open.setText(millisUntilFinished/1000 + "");
        }

        @Override
        public void onFinish() {
            tv_open.setText(getResources().getString(R.string.ROOM_txt_2));
            tv_open.setEnabled(true);
        }
    }

}
