package lib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread: start() calls onStart, then onTick(msLeft) every interval
 * until the time is up, then onFinish. stop() ends it without onFinish. The time left is
 * measured against the clock, so late ticks do not stretch the countdown.
 */
public abstract class CountDownTimer {

    private final long mMillisInFuture;
    private final long mInterval;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStopTime;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long left = mStopTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                onFinish();
            } else {
                onTick(left);
                mHandler.postDelayed(this, Math.min(mInterval, left));
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mInterval = countDownInterval;
    }

    /**
     * Starts (or restarts) the countdown; when called off the main thread, onStart and the
     * first tick follow on the main thread.
     */
    public void start() {
        mHandler.removeCallbacksAndMessages(null);
        mStopTime = SystemClock.elapsedRealtime() + mMillisInFuture;
        Runnable begin = new Runnable() {
            @Override
            public void run() {
                onStart();
                mTick.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            begin.run();
        } else {
            mHandler.post(begin);
        }
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public abstract void onStart();

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
