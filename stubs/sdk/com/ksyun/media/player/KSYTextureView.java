// Stand-in for the KSY media player SDK's video view com.ksyun.media.player.KSYTextureView (not served by any
// registry). A real TextureView (usable from layout XML) with a player state machine but no decoder: it
// accepts the source, and prepareAsync reports, on the main thread, the video size and then "prepared";
// start/pause/seek move a play clock. A local file's duration is read with MediaMetadataRetriever; a live
// stream has duration 0. With the Java system property app.media.fail=true the source never gets prepared.
package com.ksyun.media.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;

import java.io.IOException;

/**
 * Unlike the SDK's player view, nothing is decoded or drawn here: playback is a clock only, so
 * getCurrentPosition counts uptime since start (mStartedAt is set back by mPosition to resume),
 * capped at the duration when one is known, and the view shows no frames.
 */
public class KSYTextureView extends TextureView implements IMediaPlayer {

    /** The size reported for every source: a portrait phone stream. */
    private static final int VIDEO_WIDTH = 360;
    private static final int VIDEO_HEIGHT = 640;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private String mDataSource;
    private boolean mPrepared;
    private boolean mPlaying;
    private long mDuration;
    private long mPosition;
    private long mStartedAt;
    /** Bumped by stop/reset/release so that a pending "prepared" of an old source is dropped. */
    private int mGeneration;

    public KSYTextureView(Context context) {
        super(context);
    }

    public KSYTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KSYTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.length() == 0) {
            throw new IOException("no data source");
        }
        mDataSource = path;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    // Accepted; nothing here decodes or connects.
    public void setVideoScalingMode(int mode) {
    }

    public void setDecodeMode(KSYMediaPlayer.KSYDecodeMode mode) {
    }

    public void setTimeout(int prepareTimeout, int readTimeout) {
    }

    public void runInBackground(boolean keepAudio) {
    }

    public void runInForeground() {
    }

    public void prepareAsync() {
        if (mDataSource == null || Boolean.getBoolean("app.media.fail")) {
            return;
        }
        final int generation = mGeneration;
        final String source = mDataSource;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                mDuration = readDuration(source);
                mPosition = 0;
                mPrepared = true;
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(KSYTextureView.this, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(KSYTextureView.this);
                }
            }
        });
    }

    private static long readDuration(String source) {
        if (source.contains("://") && !source.startsWith("file://")) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.startsWith("file://") ? source.substring(7) : source);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void start() {
        if (mPrepared && !mPlaying) {
            mStartedAt = SystemClock.uptimeMillis() - mPosition;
            mPlaying = true;
        }
    }

    public void pause() {
        mPosition = getCurrentPosition();
        mPlaying = false;
    }

    public void stop() {
        mPlaying = false;
        mPrepared = false;
        mPosition = 0;
        mGeneration++;
    }

    public void reset() {
        stop();
        mDataSource = null;
        mDuration = 0;
    }

    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnVideoSizeChangedListener = null;
    }

    public void seekTo(long msec) {
        mPosition = mDuration > 0 ? Math.min(Math.max(msec, 0), mDuration) : Math.max(msec, 0);
        mStartedAt = SystemClock.uptimeMillis() - mPosition;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public long getCurrentPosition() {
        if (!mPlaying) {
            return mPosition;
        }
        long position = SystemClock.uptimeMillis() - mStartedAt;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    public int getBufferPercentage() {
        // A fixed value in this stub: 100 once prepared and 0 otherwise, whereas the SDK's player
        // reports how much of the source it has buffered.
        return mPrepared ? 100 : 0;
    }

    @Override
    public int getVideoWidth() {
        return mPrepared ? VIDEO_WIDTH : 0;
    }

    @Override
    public int getVideoHeight() {
        return mPrepared ? VIDEO_HEIGHT : 0;
    }
}
