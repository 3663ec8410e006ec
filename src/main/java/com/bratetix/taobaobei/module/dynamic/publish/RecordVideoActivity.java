/*
 * Records a short camera clip to a local MP4 file and then passes the file to
 * PublishVideoActivity. init configures a KSYStreamer for preview and encoding. Tapping start
 * writes to a file under DIR.TEMP and starts a single-thread scheduled task that adds stepTime to
 * currentTime every 250 ms and posts a ProgressData event. The main-thread subscriber
 * onProgressChange moves the circular progress bar. Once currentTime passes maxTime, it stops the
 * timer and triggers the stop button, whose handler stops recording, opens the publish screen and
 * finishes this activity. isRecording blocks close and back while a clip is being made, and
 * onPause forces a stop.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.module.room.extra.DialogData;
import com.ksyun.media.streamer.filter.audio.AudioFilterBase;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.progressbar.circleprogressbar.CircleProgressBar;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 录制视频
 */
public class RecordVideoActivity extends BaseActivity implements KSYStreamer.OnInfoListener, KSYStreamer.OnErrorListener {

    private static final String RTMP_TAG = "RTMP_TAG";
    private ImageView iv_light;
    private ImageView iv_close;
    private ImageView iv_camera;
    private CircleProgressBar cpb_progress;
    private ImageView iv_start;
    private RelativeLayout stopRL;
    protected GLSurfaceView mGLView;
    private KSYStreamer mPublisher;
    private boolean isLightOn;//闪光灯是否打开
    private ScheduledExecutorService mExecutorService; //用于定时任务的线程池
    private String mFilePath;
    private DialogData dialogData = new DialogData();
    private boolean isRecording = false;

    /**
     * Elapsed recording time in milliseconds. PlayTimeTask writes it on the timer thread and
     * onProgressChange reads it on the main thread, so it is volatile to keep each write visible
     * to the reader.
     */
    private volatile int currentTime = 0; //当前位置
    /**
     * A limit of 15000 ms with a 250 ms tick gives 60 ticks. The first tick fires at once and
     * already adds 250, so currentTime first exceeds the limit on the 61st tick, 15000 ms after
     * the start, when it reaches 15250.
     */
    private int maxTime = 15000; //总时长
    private int stepTime = 250; //步幅
    private ProgressData progressData = new ProgressData();

    /**
     * Reuses the caller's Intent and keeps its extras, only retargeting it to this activity; when
     * the Intent is null it builds a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RecordVideoActivity.class);
        } else {
            intent.setClass(context, RecordVideoActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record_video);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers with EventBus before the base class creation runs, so the progress and dialog
        // subscribers are active; onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        init();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_light = (ImageView) findViewById(R.id.iv_light);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        cpb_progress = (CircleProgressBar) findViewById(R.id.cpb_progress);
        iv_start = (ImageView) findViewById(R.id.iv_start);
        stopRL = (RelativeLayout) findViewById(R.id.stopRL);
        mGLView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_start.setOnClickListener(this);
        stopRL.setOnClickListener(this);
        iv_camera.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        iv_light.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_close:
                // Closing is ignored while recording, so a clip in progress can only be ended
                // through the stop button.
                if (!isRecording) {
                    finish();
                }
                break;
            case R.id.iv_light:
                checkLight();
                break;
            case R.id.iv_camera://切换摄像头
                // The torch only applies to the rear camera, so when leaving the rear camera the
                // torch is switched off and its icon reset first. Switching away from the front
                // camera needs no such step.
                if (mPublisher.isFrontCamera()) {
                    mPublisher.switchCamera();
                } else {
                    if (isLightOn) {
                        mPublisher.toggleTorch(false);
                        isLightOn = false;
                        iv_light.setImageResource(R.drawable.light_videorecord_no);
                    }
                    mPublisher.switchCamera();
                }
                break;
            case R.id.iv_start:
                startRecord();
                break;
            case R.id.stopRL:
                stopRecord();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The streamer is resumed and its camera preview restarted on every return to the
        // foreground, matching the mPublisher.onPause call in onPause.
        mPublisher.onResume();
        mPublisher.startCameraPreview();
    }

    @Override
    public void onPause() {
        // Leaving the screen mid-recording ends the clip through the stop button's handler, which
        // also opens the publish screen and finishes this activity.
        if (isRecording) {
            stopRL.callOnClick();
        }
        mPublisher.onPause();
        super.onPause();
    }

    @Override
    public void onError(int what, int msg1, int msg2) {
        switch (what) {
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_SERVER_DIED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_EVICTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                onDeviceError();
                break;
        }
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }

    /**
     * Runs on the main thread for DialogData events. Only the DEVICE_ERROR tag is handled, by
     * showing a short toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData data) {
        switch (data.tag) {
            case DialogData.DEVICE_ERROR:
                showToastShort(getResources().getString(R.string.ROOM_tip_4));
                break;
        }
    }

    @Override
    public void onInfo(int what, int msg1, int msg2) {
    }

    @Override
    protected void onDestroy() {
        // Stops the progress timer so no further ticks post events once this activity is
        // unregistered and the streamer released.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        mPublisher.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while recording, like the close button.
        if (!isRecording) {
            super.onBackPressed();
        }
    }

    /**
     * Creates and configures mPublisher, which every other method relies on being set. Preview and
     * target use 480 and 15 fps. The video bitrate starts at 600 kbps and floats between 400 and
     * 800. Audio is 44100 Hz at 48 kbps, and the front camera is mirrored.
     */
    private void init() {
        //准备推流对象
        mPublisher = new KSYStreamer(this);
        //设置图像显示控件
        mPublisher.setDisplayPreview(mGLView);
        //设置推流地址
        String url = "rtmp://xxx.xxx.xx/xxx/xxx?xxx=xxx.xxx.xxx";
        mPublisher.setUrl(url);
        // 预览分辨率
        mPublisher.setPreviewResolution(480, 0);
        // 推流分辨率
        mPublisher.setTargetResolution(480, 0);
        // 预览帧率
        mPublisher.setPreviewFps(15);
        // 目标帧率
        mPublisher.setTargetFps(15);
        // 编码码率
        /** 设置视频编码初始码率，实际编码会在设置的最大最小码率范围内波动 */
        mPublisher.setVideoKBitrate(600, 800, 400);
        // 音频采样率
        mPublisher.setAudioSampleRate(44100);
        // 音频编码码率
        mPublisher.setAudioKBitrate(48);
        // 设置编码方式
        mPublisher.setEncodeMethod(3);
        // 推流屏幕方向
        mPublisher.setRotateDegrees(0);
        // 选择默认摄像头
        mPublisher.setCameraFacing(1);
        // 设置前置摄像头水平镜像，后置摄像头没有镜像
        mPublisher.setFrontCameraMirror(true);

        //设置美颜参数 1.设置美颜类型
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);

        //2.设置美颜等级
        ImgFilterBase filter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
        // Takes the first filter installed by the setFilter call above and adjusts each strength
        // only if the filter supports it. Grind and whiten are multiplied by 1 and so stay
        // unchanged, while ruddy is cut to 30%, e.g. 0.5 becomes 0.15.
        if (filter.isGrindRatioSupported()) {
            filter.setGrindRatio(filter.getGrindRatio() * 1);
        }
        if (filter.isWhitenRatioSupported()) {
            filter.setWhitenRatio(filter.getWhitenRatio() * 1);
        }
        if (filter.isRuddyRatioSupported()) {
            filter.setRuddyRatio(filter.getRuddyRatio() * 0.3f);
        }

//      美音
        List<AudioFilterBase> filters = null;
        mPublisher.getAudioFilterMgt().setFilter(filters);
        mPublisher.getBGMAudioFilterMgt().setFilter(filters);

        //设置观察者
        mPublisher.setOnInfoListener(this);
        // Errors and infos come back to this activity; onInfo ignores every info code.
        mPublisher.setOnErrorListener(this);
    }

    private void startRecord() {
        // mkdir creates only the last path segment, so the parent of DIR.TEMP must already exist.
        File dir = new File(DIR.TEMP);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // Names the clip by user id and current milliseconds, e.g. user 42 at 1234 ms gives
        // DIR.TEMP + "/42_1234.mp4", so successive recordings get distinct names.
        mFilePath = dir + "/" + App.getApp().getUserInfo().userid + "_" + DateUtil.getCurrentMS() + ".mp4";
        mPublisher.startRecord(mFilePath);
        iv_start.setVisibility(View.INVISIBLE);
        stopRL.setVisibility(View.VISIBLE);
        // isRecording is set inside startTimeTask, so the flag turns on only after the streamer
        // has been told to record.
        startTimeTask();
    }

    private void stopRecord() {
        // Reached from the stop button, from onPause and, via stopTimeTask, when the time limit
        // passes. Each path ends by passing the mFilePath set in startRecord to the publish screen
        // and finishing.
        mPublisher.stopRecord();
        iv_start.setVisibility(View.VISIBLE);
        stopRL.setVisibility(View.INVISIBLE);
        isRecording = false;

        PublishVideoActivity.startFrom(this, mFilePath);
        finish();
    }

    /**
     * 检查闪光灯状态
     */
    private void checkLight() {
        // On the front camera the torch stays off and only the icon is set to off. On the rear
        // camera each tap flips the torch, its icon and isLightOn together.
        if (mPublisher.isFrontCamera()) {
            iv_light.setImageResource(R.drawable.light_videorecord_no);
        } else {
            if (isLightOn) {
                //关闪光灯
                mPublisher.toggleTorch(false);
                isLightOn = false;
                iv_light.setImageResource(R.drawable.light_videorecord_no);
            } else {
                //开闪光灯
                mPublisher.toggleTorch(true);
                isLightOn = true;
                iv_light.setImageResource(R.drawable.light_videorecord_on);
            }
        }
    }

    /**
     * 开始计时任务
     */
    private void startTimeTask() {
        // The executor is created lazily. The fixed-rate task fires immediately and then every
        // stepTime milliseconds.
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        // Reset before scheduling so that the first tick yields 250.
        currentTime = 0;
        mExecutorService.scheduleAtFixedRate(new PlayTimeTask(), 0, stepTime, TimeUnit.MILLISECONDS);
        isRecording = true;
        cpb_progress.setProgress(0);
        // The bar's maximum is maxTime, so progress is measured in milliseconds.
        cpb_progress.setMax(maxTime);
    }

    /**
     * 结束计时任务
     */
    private void stopTimeTask() {
        // Shuts the timer down and clears isRecording before the stop click. callOnClick runs
        // stopRecord synchronously on the main thread, which finishes the activity.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        isRecording = false;
        stopRL.callOnClick();
        currentTime = 0;
        cpb_progress.setProgress(currentTime);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChange(ProgressData data) {
        // The strict greater-than means a tick reaching exactly 15000 just shows the bar full, and
        // the next tick, at 15250, ends recording.
        if (currentTime > maxTime) {//进度条停止播放
            stopTimeTask();
        } else {
            cpb_progress.setProgress(currentTime);
        }

    }

    /**
     * Runs on the executor thread. It only advances currentTime and posts the shared progressData,
     * leaving UI updates to the main-thread subscriber.
     */
    private class PlayTimeTask implements Runnable {
        @Override
        public void run() {
            currentTime += stepTime;
            EventBus.getDefault().post(progressData);
        }

    }

    /**
     * Empty event type that routes timer ticks to onProgressChange; one instance is reused for
     * every post.
     */
    private class ProgressData implements Serializable {

    }
}
