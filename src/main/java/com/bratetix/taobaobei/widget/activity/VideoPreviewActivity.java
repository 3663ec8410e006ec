/*
 * Plays one video full screen with the KSY player from the "videopath" extra, with a play/pause
 * control, a close button and a seek bar. initVideoView sets the source and starts async
 * preparation, and the prepared callback starts playback and resizes the seek bar to the duration.
 * A single-thread scheduler runs PlayTimeTask every 250 ms, which reads the player position and
 * posts a ProgressData over EventBus; onProgressChange then updates the time label and seek bar on
 * the main thread. The task and onDestroy both lock on the activity, so the task never reads a
 * player that is being released.
 */
package com.bratetix.taobaobei.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYHardwareDecodeWhiteList;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.player.KSYTextureView;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPreviewActivity extends BaseActivity {
    private String mVideoPath;//视频路径
    private KSYTextureView videoView;
    private TextView tv_progress;
    private RelativeLayout controlRL;
    private ImageView iv_status;
    private LinearLayout parentLL;

    /**
     * Created lazily by startTimeTask and shut down in onDestroy; null until the first call.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    private ProgressData progressData = new ProgressData();
    private SeekBar sb_progress;
    private RelativeLayout coloseRL;


    /**
     * The path becomes the "videopath" extra read by onGetIntent; an empty or missing path makes
     * initVideoView close the screen.
     */
    public static void startFrom(Context context, String path) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("videopath", path);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video_preview);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mVideoPath = intent.getStringExtra("videopath");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes before super.onCreate; the matching unregister is in onDestroy, so the
        // subscription spans the activity's life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initVideoView();
        startTimeTask();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        videoView = (KSYTextureView) findViewById(R.id.videoview);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        controlRL = (RelativeLayout) findViewById(R.id.controlRL);
        iv_status = (ImageView) findViewById(R.id.iv_status);
        sb_progress = (SeekBar) findViewById(R.id.sb_progress);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        coloseRL = (RelativeLayout) findViewById(R.id.coloseRL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        coloseRL.setOnClickListener(this);
        controlRL.setOnClickListener(this);
        sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The timer's setProgress calls also reach this listener,
                // but with fromUser false, so ticks never cause a seek. Once onPrepared has set
                // the max to the duration, progress is in the player's own position units.
                if (fromUser) {
                    videoView.seekTo(progress);
                    // Seeking while paused also resumes playback and switches the icon to the
                    // pause image.
                    if (!videoView.isPlaying()) {
                        videoView.start();
                        iv_status.setImageResource(R.drawable.preview_pause);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                videoView.setVideoScalingMode(1);
                videoView.start();
                // Re-enables the bar that initVideoView disabled and rescales it from 0–100 to the
                // duration, so positions posted by the timer map straight onto it.
                sb_progress.setEnabled(true);
                sb_progress.setMax((int) iMediaPlayer.getDuration());
                sb_progress.setProgress((int) iMediaPlayer.getCurrentPosition());
                // Hides the loading indicator shown in initVideoView.
                dismissProgress();
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.coloseRL:
                finish();
                break;
            case R.id.controlRL:
                // Toggles playback; the icon shows what the next tap will do, preview_start while
                // paused and preview_pause while playing.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    iv_status.setImageResource(R.drawable.preview_start);
                } else {
                    videoView.start();
                    iv_status.setImageResource(R.drawable.preview_pause);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Stops the tick task before the player is released.
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService.shutdownNow();
        }
        // PlayTimeTask takes the same lock and checks for null. Holding the lock while stopping,
        // releasing and nulling videoView keeps a tick from using the player during or after
        // release.
        synchronized (this) {
            videoView.stop();
            videoView.release();
            videoView = null;
        }
        super.onDestroy();
    }

    private void initVideoView() {
        // Without a path there is nothing to play, so the screen closes at once.
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
        } else {
            showProgress();
            try {
                videoView.setDataSource(mVideoPath);
            } catch (IOException e) {
                // A source that cannot be set hides the indicator and closes the screen; the
                // return skips preparation.
                dismissProgress();
                finish();
                return;
            }
            // Hardware decoding is turned on only when the whitelist reports status 12 and
            // supports H.264 or H.265; otherwise the player keeps its default decode mode.
            if (KSYHardwareDecodeWhiteList.getInstance().getCurrentStatus() == 12) {
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH264()) {
                    //启动硬解
                    videoView.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH265()) {
                    //启动硬解
                    videoView.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
            }
            // Preparation is asynchronous, and playback starts in the onPrepared listener set in
            // onSetListener. Until then the bar sits at 0 of 100 and is disabled so it cannot be
            // dragged.
            videoView.prepareAsync();
            iv_status.setImageResource(R.drawable.preview_pause);
            sb_progress.setMax(100);
            sb_progress.setProgress(0);
            sb_progress.setEnabled(false);
        }
    }

    /**
     * Runs on the scheduler thread. It reads the player under the activity lock and posts the
     * formatted time and position, so the UI update is left to the main-thread subscriber.
     */
    private class PlayTimeTask implements Runnable {

        @Override
        public void run() {
            synchronized (VideoPreviewActivity.this) {
                // videoView is null once onDestroy has released the player, so a late tick does
                // nothing.
                if (videoView == null) {
                    return;
                }
                int total = (int) videoView.getDuration();
                int current = (int) videoView.getCurrentPosition();
                int cache = (int) videoView.getBufferPercentage();
                String showtime = second2String(current) + "/" + second2String(total);
                // A new ProgressData instance is posted on every tick, so a delivery on the main
                // thread always reads the values of its own tick.
                ProgressData data = new ProgressData();
                data.time = showtime;
                data.current = current;
                data.cache = cache;
                EventBus.getDefault().post(data);
            }
        }
    }

    private void startTimeTask() {
        // Reuses an existing scheduler; each call schedules one more fixed-rate task on it.
        if (mScheduledExecutorService == null) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The first tick runs at once, then one runs every 250 ms.
        mScheduledExecutorService.scheduleAtFixedRate(new PlayTimeTask(), 0, 250, TimeUnit.MILLISECONDS);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChange(ProgressData data) {
        tv_progress.setText(data.time);
        sb_progress.setProgress(data.current);
    }

    /**
     * Formats a millisecond time as mm:ss, or hh:mm:ss from one hour up, after rounding to whole
     * seconds. For example, 65,600 rounds to 66,000: hours 0 add nothing, minutes 1 give "01:" and
     * seconds 6 give "06", so the result is "01:06". For 3,725,400 the time rounds to 3,725,000,
     * which gives "01:" + "02:" + "05". Units below 10 get a leading zero, and zero or negative
     * minutes or seconds print as "00".
     */
    private String second2String(int time) {
        String result = "";
        int second = 1000;
        int minute = second * 60;
        int hour = minute * 60;
        time = (int) Math.round((double) time / second) * second;
        int showhour = time / hour;
        int showminute = ((time % hour) / minute);
        double ssss = (double) (time % hour % minute)/second;
        int showsecond= (int) Math.round(ssss);
        if (showhour <= 0) {
            result += "";
        } else if (showhour > 0 && showhour < 10) {
            result += "0" + showhour + ":";
        } else {
            result += showhour + ":";
        }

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
     * Carries one tick from PlayTimeTask to onProgressChange: time is the label text, current the
     * seek bar position and cache the buffer percentage.
     */
    private class ProgressData implements Serializable {
        public String time;
        public int current;
        public int cache;

        public ProgressData() {

        }
    }
}
