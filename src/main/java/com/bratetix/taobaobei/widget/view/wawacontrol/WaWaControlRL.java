/*
 * A RelativeLayout that shows one of two panels: prepareRL while idle and ingRL while a round
 * runs. It passes taps on iv_zhua and redayRL to a Listener, and it runs a 60-second countdown on
 * a pool thread. Each second the countdown posts the shared ZhuaTimeData on the default EventBus.
 * onZhuaStatusChange receives it on the main thread, updates tv_time, and switches back to the
 * idle panel once the status is STOP. Call regist before startTime so the ticks reach this view.
 * release stops the loop, unregisters the view and shuts down the executor.
 */
package com.bratetix.taobaobei.widget.view.wawacontrol;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaWaControlRL extends RelativeLayout implements View.OnClickListener,View.OnTouchListener {
    private RelativeLayout parentRL;
    private RelativeLayout prepareRL;
    private RelativeLayout redayRL;
    private RelativeLayout ingRL;
    private ImageView iv_left;
    private ImageView iv_up;
    private ImageView iv_right;
    private ImageView iv_down;
    private ImageView iv_zhua;
    private TextView tv_time;
    private TextView tv_price;
    /**
     * Volatile because the countdown thread reads it while the main thread sets and clears it in
     * startWaWaTimeTask, stopTime and release.
     */
    private volatile boolean isIng = false;
    /**
     * Goes up by one on each start. Every loop keeps its own copy and exits when the two differ.
     * For example, after a stop and a quick restart the old loop holds 1 and round is 2, so the
     * old loop breaks after its sleep.
     */
    private volatile int round = 0;
    private ExecutorService mExecutorService;
    /**
     * One instance is reused for every countdown and posted as the event itself, so subscribers
     * receive the object whose fields the worker thread keeps changing.
     */
    private ZhuaTimeData zhuaTimeData = new ZhuaTimeData();
    private Listener listener;

    /**
     * onClickZhua fires only while a countdown is running; onClickReday fires in any state.
     */
    public interface Listener{
        void onClickZhua();
        void onClickReday();
    }

    public WaWaControlRL(Context context) {
        super(context);
        init();
    }

    public WaWaControlRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaWaControlRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaWaControlRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Starts in the idle layout, the same state that changeIsIngStatus(false) sets.
     */
    private void init() {
        parentRL = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_wawacontrol, this, false);
        addView(parentRL);
        prepareRL = (RelativeLayout) parentRL.findViewById(R.id.prepareRL);
        redayRL = (RelativeLayout) parentRL.findViewById(R.id.redayRL);
        ingRL = (RelativeLayout) parentRL.findViewById(R.id.ingRL);

        iv_left = (ImageView) parentRL.findViewById(R.id.iv_left);
        iv_up = (ImageView) parentRL.findViewById(R.id.iv_up);
        iv_right = (ImageView) parentRL.findViewById(R.id.iv_right);
        iv_down = (ImageView) parentRL.findViewById(R.id.iv_down);
        iv_zhua = (ImageView) parentRL.findViewById(R.id.iv_zhua);

        tv_time = (TextView) parentRL.findViewById(R.id.tv_time);
        tv_price = (TextView) parentRL.findViewById(R.id.tv_price);
        ingRL.setVisibility(INVISIBLE);
        prepareRL.setVisibility(VISIBLE);


        iv_zhua.setOnClickListener(this);
        iv_down.setOnClickListener(this);
        iv_left.setOnClickListener(this);
        iv_up.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        redayRL.setOnClickListener(this);

        // Built once here, so App.getApp().getAppConfig() must already return a config when this
        // view is constructed.
        setPrice("20");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch unconsumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                if(isIng){

                }
                break;
            case R.id.iv_up:
                if(isIng){

                }
                break;
            case R.id.iv_right:
                if(isIng){

                }
                break;
            case R.id.iv_down:
                if(isIng){

                }
                break;
            case R.id.iv_zhua:
                // Zhua taps are ignored unless isIng is set. With no listener set, the tap is
                // dropped.
                if(isIng){
                    if (listener != null) {
                        listener.onClickZhua();
                    }
                }
                break;
            case R.id.redayRL:
                if (listener != null) {
                    listener.onClickReday();
                }
                break;
        }
    }

    /**
     * Only swaps which panel is visible. It neither starts nor stops the countdown, so callers
     * pair it with startTime or stopTime.
     */
    public void changeIsIngStatus(boolean ising) {
        if (ising) {
            ingRL.setVisibility(VISIBLE);
            prepareRL.setVisibility(INVISIBLE);
        } else {
            ingRL.setVisibility(INVISIBLE);
            prepareRL.setVisibility(VISIBLE);
        }
    }

    private void setPrice(String price) {
        tv_price.setText(price + App.getApp().getAppConfig().balance_name + getResources().getString(R.string.ZhuaWaWa_txt_2));
    }

    /**
     * Does nothing while a countdown is already running, because startWaWaTimeTask checks isIng.
     */
    public void startTime() {
        startWaWaTimeTask();
    }

    /**
     * The worker finishes its current sleep, decrements and posts one more tick, then leaves at
     * the loop test. No STOP status is posted, so the panel is not switched back.
     */
    public void stopTime() {
        isIng = false;
    }

    private void startWaWaTimeTask() {
        if (!isIng) {
            isIng = true;
            // The first start gives myRound 1, the next gives 2, and so on.
            final int myRound = ++round;

            // Created lazily and reused across countdowns. release sets it to null, so the next
            // start builds a new pool.
            if (mExecutorService == null) {
                mExecutorService = Executors.newCachedThreadPool();
            }
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Reset and posted before the first sleep so the label shows 60 at once.
                    zhuaTimeData.time = 60;
                    zhuaTimeData.status = zhuaTimeData.STATUS_ING;
                    EventBus.getDefault().post(zhuaTimeData);
                    while (isIng && round == myRound) {
                        // The interrupt from shutdownNow only ends the sleep early. The loop still
                        // leaves through the isIng test, which release clears before interrupting.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                        // Checked again after the sleep so an older loop cannot decrement the time
                        // a newer start has just reset to 60.
                        if (round != myRound) {
                            break;
                        }
                        zhuaTimeData.time--;
                        // After 60 ticks time reaches 0: isIng is cleared, STOP is set, the final
                        // tick with 0 is posted and the loop ends.
                        if (zhuaTimeData.time <= 0) {
                            isIng = false;
                            zhuaTimeData.status = zhuaTimeData.STATUS_STOP;
                        }
                        EventBus.getDefault().post(zhuaTimeData);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread so it can touch views even though the pool thread posts. The label
     * shows the seconds followed by a double-quote character.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZhuaStatusChange(ZhuaTimeData event) {
        tv_time.setText(event.time + "\"");
        if (event.status == ZhuaTimeData.STATUS_STOP) {
            changeIsIngStatus(false);
        }
    }

    /**
     * Without this no countdown tick reaches the view. EventBus throws if the same view is
     * registered twice.
     */
    public void regist() {
        EventBus.getDefault().register(this);
    }

    /**
     * Clearing isIng first makes the loop exit once shutdownNow interrupts its sleep.
     * Unregistering first stops that last tick from reaching the views.
     */
    public void release() {
        isIng = false;
        EventBus.getDefault().unregister(this);
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
