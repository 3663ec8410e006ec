/*
 * Custom view showing a two-sided contest: two names with their values, a pair of bars sized in
 * proportion to those values, a countdown clock and a result badge. colorMode decides which screen
 * side each caller argument lands on. setUser, notifyValue and stop all apply the same swap, so
 * the caller always passes its own left and right. Expected order: setColorMode, then setUser
 * (which decodes the three badge bitmaps and shows the view), start, repeated notifyValue or
 * notifyTime, stop, and finally hide or destory, which recycle those bitmaps.
 */
package com.bratetix.taobaobei.module.room.extra;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;

import lib.util.BitmapUtil;
import lib.util.CountDownTimer;

import org.greenrobot.eventbus.EventBus;

public class PKValueView extends LinearLayout {

    private LinearLayout timeLL;
    private TextView tv_time;
    private TextView tv_fqr;
    private TextView tv_fqrv;
    private TextView tv_jsr;
    private TextView tv_jsrv;
    private View pr_left;
    private View pr_right;
    private View mid;
    private View base;
    private TimeTask mTimeTask;
    private ImageView iv_status;
    private Bitmap VectorBM;
    private Bitmap DefeatBM;
    private Bitmap NoWinBM;
    private AnimatorSet mLeftAnimator;
    private ObjectAnimator mLeftAnimatorX;
    private ObjectAnimator mLeftAnimatorY;

    public boolean inited = false;
    /**
     * Read by setUser, notifyValue and stop to decide whether to swap their two arguments; any
     * value other than 1 behaves as mode 2.
     */
    private int colorMode = 1;//1.左蓝右红  2.左红右蓝

    public PKValueView(Context context) {
        super(context);
        init();
    }

    public PKValueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PKValueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PKValueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflated without attaching, then added as this layout's only child.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pk_value, this, false);
        addView(view);

        timeLL = view.findViewById(R.id.timeLL);
        tv_time = view.findViewById(R.id.tv_time);
        tv_fqr = view.findViewById(R.id.tv_fqr);
        tv_fqrv = view.findViewById(R.id.tv_fqrv);
        tv_jsr = view.findViewById(R.id.tv_jsr);
        tv_jsrv = view.findViewById(R.id.tv_jsrv);

        pr_left = view.findViewById(R.id.pr_left);
        pr_right = view.findViewById(R.id.pr_right);

        mid = view.findViewById(R.id.mid);

        base = view.findViewById(R.id.base);

        iv_status = view.findViewById(R.id.iv_status);
        iv_status.setVisibility(View.INVISIBLE);
        inited = true;
    }

    public void setUser(String left, String right) {
        if (colorMode == 1) {
            setUsersInViewOrder(left, right);
        } else {
            setUsersInViewOrder(right, left);
        }
    }

    private void setUsersInViewOrder(String left, String right) {
        tv_fqr.setText(left);
        tv_jsr.setText(right);
        // Routed through notifyValue, which may swap the pair, but with both values zero the bars
        // split evenly either way.
        notifyValue("0", "0");
        // Badge bitmaps are decoded here and recycled in hide, so stop only has images to show
        // after a setUser that follows the latest hide.
        VectorBM = BitmapUtil.resToBitmap(getResources(), R.drawable.vector);
        DefeatBM = BitmapUtil.resToBitmap(getResources(), R.drawable.defeat);
        NoWinBM = BitmapUtil.resToBitmap(getResources(), R.drawable.nowin);
        iv_status.setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
    }


    public void notifyValue(String left, String right) {
        if (colorMode == 1) {
            notifyValuesInViewOrder(left, right);
        } else {
            notifyValuesInViewOrder(right, left);
        }
    }

    private void notifyValuesInViewOrder(String left, String right) {
        tv_fqrv.setText(left);
        tv_jsrv.setText(right);
        // Non-numeric text, including an empty string, makes Float.valueOf throw
        // NumberFormatException after the labels have already been set.
        float leftl = Float.valueOf(left);
        float rightl = Float.valueOf(right);

        // The bars share the width left after the middle view, less 300 px, so each bar gets a
        // fixed 150 px on top of its share. Example: width 1000 and mid 100 with values 30 and 10
        // give totalw 600, lw 450 and rw 150, so the bar widths are 600 and 300.
        int totalw = getWidth() - mid.getWidth() - 300;
        int lw;
        // A zero sum would divide by zero, so each side gets half.
        if (leftl + rightl == 0) {
            lw = totalw / 2;
        } else {
            lw = (int) ((leftl / (leftl + rightl)) * totalw);
        }

        int rw = totalw - lw;

        pr_left.getLayoutParams().width = lw + 150;

        pr_right.getLayoutParams().width = rw + 150;
    }

    /**
     * time is in milliseconds, as second2String expects.
     */
    public void notifyTime(long time) {
        tv_time.setText(second2String(time));
    }


    public void setBaseHeight(float transy, int height) {
        base.getLayoutParams().height = height;
        // Shifts the whole view so the time row sits above transy: transy 400 with a 60 px time
        // row gives translationY 340.
        setTranslationY(transy - timeLL.getHeight());
    }

    /**
     * Only the bar and middle backgrounds change; names and values already shown are not swapped,
     * so set the mode before setUser.
     */
    public void setColorMode(int mode) {
        colorMode = mode;
        if (mode == 1) {
            pr_left.setBackgroundResource(R.drawable.pk_blue);
            pr_right.setBackgroundResource(R.drawable.pk_red);
            mid.setBackgroundResource(R.drawable.pk_mid1);
        } else {
            pr_left.setBackgroundResource(R.drawable.pk_red2);
            pr_right.setBackgroundResource(R.drawable.pk_blue2);
            mid.setBackgroundResource(R.drawable.pk_mid2);
        }
    }

    /**
     * time is in milliseconds. The text is set at once, and any running countdown is stopped first
     * so only one timer updates tv_time, ticking every 1000 ms.
     */
    public void start(long time) {
        tv_time.setText(second2String(time));
        if (mTimeTask != null) {
            mTimeTask.stop();
            mTimeTask = null;
        }

        mTimeTask = new TimeTask(time, 1000);
        mTimeTask.start();
    }

    /**
     * Countdown driving the clock text; onStart and onFinish do nothing, so only onTick changes
     * the clock.
     */
    private class TimeTask extends CountDownTimer {

        /**
         * @param millisInFuture    倒计时时长(毫秒)
         * @param countDownInterval 间隔多少时间做一件事
         */
        public TimeTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onTick(long millisUntilFinished) {

            tv_time.setText(second2String(millisUntilFinished));
        }

        @Override
        public void onFinish() {
        }
    }

    public void stop(boolean left, boolean right) {
        if (mTimeTask != null) {
            mTimeTask.stop();
            mTimeTask = null;
        }
        if (colorMode == 1) {
            showResult(left, right);
        } else {
            showResult(right, left);
        }
    }

    /**
     * left is checked first, so if both flags are true the left badge wins; if neither is true,
     * NoWinBM is shown. Running animators are cancelled first so repeated calls never stack
     * pulses.
     */
    private void showResult(boolean left, boolean right) {
        if (mLeftAnimator != null) {
            mLeftAnimator.cancel();
        }
        if (mLeftAnimatorX != null) {
            mLeftAnimatorX.cancel();
        }
        if (mLeftAnimatorY != null) {
            mLeftAnimatorY.cancel();
        }
        if (left) {
            iv_status.setImageBitmap(VectorBM);
            mLeftAnimator = new AnimatorSet();
            // Pulses the badge from 0.7 to 1.2 and back every 950 ms, repeating until hide or the
            // next showResult cancels it.
            mLeftAnimatorX = ObjectAnimator.ofFloat(iv_status, "scaleX", 0.7f, 1.2f, 0.7f).setDuration(950);
            mLeftAnimatorX.setRepeatMode(ObjectAnimator.RESTART);
            mLeftAnimatorX.setRepeatCount(ObjectAnimator.INFINITE);
            mLeftAnimatorY = ObjectAnimator.ofFloat(iv_status, "scaleY", 0.7f, 1.2f, 0.7f).setDuration(950);
            mLeftAnimatorY.setRepeatMode(ObjectAnimator.RESTART);
            mLeftAnimatorY.setRepeatCount(ObjectAnimator.INFINITE);
            mLeftAnimator.playTogether(mLeftAnimatorX, mLeftAnimatorY);
            mLeftAnimator.start();
        } else if (right) {
            iv_status.setImageBitmap(DefeatBM);
        } else {
            iv_status.setImageBitmap(NoWinBM);
        }
        iv_status.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mLeftAnimator != null) {
            mLeftAnimator.cancel();
        }
        if (mLeftAnimatorX != null) {
            mLeftAnimatorX.cancel();
        }
        if (mLeftAnimatorY != null) {
            mLeftAnimatorY.cancel();
        }
        // The image is cleared before recycling so the ImageView does not draw a recycled bitmap.
        iv_status.setImageBitmap(null);
        if(VectorBM!=null){
            VectorBM.recycle();
            VectorBM = null;
        }
        if(DefeatBM!=null){
            DefeatBM.recycle();
            DefeatBM = null;
        }
        if(NoWinBM!=null){
            NoWinBM.recycle();
            NoWinBM = null;
        }
        setVisibility(View.INVISIBLE);
    }

    /**
     * Stops the countdown before hiding so no further ticks update the clock.
     */
    public void destory() {
        if (mTimeTask != null) {
            mTimeTask.stop();
            mTimeTask = null;
        }
        hide();
    }

    private String second2String(long time) {
        String result = "";
        // Rounds to the nearest whole second: 65,499 ms becomes 65,000 and shows "01:05", while
        // 3,725,400 ms becomes 3,725,000 and shows "01:02:05".
        time = (time + 500) / 1000 * 1000;
        int second = 1000;// 一秒
        int minute = 1000 * 60;
        int hour = 1000 * 60 * 60;
        long showhour = time / hour;
        long showminute = (time % hour) / minute;
        double ssss = (double) ((time % hour) % minute) / second;
        int showsecond = (int) Math.round(ssss);

        if (showhour <= 0) {
            result += "";//免得PK只有分和秒的时候显示一个多余的00:
        } else if (showhour > 0 && showhour < 10) {
            result += "0" + showhour + ":";
        } else {
            result += showhour + ":";
        }
        // Zero or negative parts print as 00 (or are left out, for hours), so negative input gives
        // "00:00".
        if (showminute <= 0) {
            result += "00:";
        } else if (showminute > 0 && showminute < 10) {
            result += "0" + showminute + ":";
        } else {
            result += showminute + ":";
        }
        if (showsecond <= 0) {
            result += "00";
        } else if (showsecond > 0 && showsecond < 10) {
            result += "0" + showsecond;
        } else {
            result += showsecond;
        }

        return result;
    }

    /**
     * Registers this view with the default EventBus; pair with unregisterEventBus when the view is
     * discarded.
     */
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }
}
