package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

/**
 * Press-to-talk recorder shown over the chat while the voice button is held: it records the
 * microphone to a file and draws a panel with the input level and a hint. Hidden when idle.
 */
public class VoiceRecordView extends View {

    private static final String DEFAULT_TIP = "手指上滑，取消发送";

    private MediaRecorder mRecorder;
    private String mPath;
    private long mStartTime;
    private String mTip = DEFAULT_TIP;
    /** Input level 0..1, sampled every 100 ms while recording. */
    private float mLevel;
    private Listener listener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final Runnable mLevelTask = new Runnable() {
        @Override
        public void run() {
            if (mRecorder != null) {
                try {
                    mLevel = Math.min(1f, mRecorder.getMaxAmplitude() / 32767f);
                } catch (Exception e) {
                    mLevel = 0;
                }
                invalidate();
                postDelayed(this, 100);
            }
        }
    };

    public VoiceRecordView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public VoiceRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public VoiceRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts recording to filepath (its folder is created). A failure reports onException.
     */
    public void start(String filepath) {
        release();
        mPath = filepath;
        mTip = DEFAULT_TIP;
        mLevel = 0;
        try {
            File file = new File(filepath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(filepath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            release();
            deleteFile();
            if (listener != null) {
                listener.onException();
            }
            return;
        }
        mStartTime = SystemClock.elapsedRealtime();
        setVisibility(VISIBLE);
        post(mLevelTask);
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Ends the recording and hands the file and its length in ms to onFinish. Nothing happens
     * when no recording runs.
     */
    public void stop() {
        if (mRecorder == null) {
            return;
        }
        long interval = SystemClock.elapsedRealtime() - mStartTime;
        boolean ok = release();
        if (!ok) {
            deleteFile();
            // A recording too short to hold data fails to stop; it counts as too short.
            if (interval >= 500) {
                if (listener != null) {
                    listener.onException();
                }
                return;
            }
        }
        if (listener != null) {
            listener.onFinish(mPath, interval);
        }
    }

    /**
     * Drops the running recording and its file and reports onCancel.
     */
    public void cancel() {
        if (mRecorder == null) {
            return;
        }
        release();
        deleteFile();
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Replaces the hint shown under the level bars.
     */
    public void notifyTip(String tip) {
        mTip = tip;
        invalidate();
    }

    /**
     * Stops and frees the recorder and hides the view; false when the recorder failed to stop.
     */
    private boolean release() {
        boolean ok = true;
        removeCallbacks(mLevelTask);
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                ok = false;
            }
            mRecorder.release();
            mRecorder = null;
        }
        setVisibility(GONE);
        return ok;
    }

    private void deleteFile() {
        if (mPath != null) {
            new File(mPath).delete();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float side = Math.min(Math.min(w, h), 160 * getResources().getDisplayMetrics().density);
        float left = (w - side) / 2;
        float top = (h - side) / 2;
        mRect.set(left, top, left + side, top + side);
        mPaint.setColor(0x99000000);
        canvas.drawRoundRect(mRect, side / 12, side / 12, mPaint);

        // Seven bars; as many light up as the input level reaches.
        mPaint.setColor(Color.WHITE);
        int bars = 7;
        int lit = Math.round(mLevel * bars);
        float barW = side / 16;
        float gap = barW / 2;
        float baseX = left + (side - bars * barW - (bars - 1) * gap) / 2;
        float bottom = top + side * 0.65f;
        for (int i = 0; i < bars; i++) {
            mPaint.setAlpha(i < lit ? 255 : 80);
            float barH = side * 0.08f * (i + 1) * 0.6f;
            float x = baseX + i * (barW + gap);
            canvas.drawRect(x, bottom - barH, x + barW, bottom, mPaint);
        }
        mPaint.setAlpha(255);
        mPaint.setTextSize(side / 11);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mTip == null ? "" : mTip, left + side / 2, top + side * 0.85f, mPaint);
    }

    public interface Listener {
        void onStart();

        void onException();

        void onCancel();

        /**
         * @param filepath the recorded file
         * @param interval its length in ms
         */
        void onFinish(String filepath, long interval);
    }
}
