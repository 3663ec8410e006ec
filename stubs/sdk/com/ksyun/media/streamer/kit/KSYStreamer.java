// Stand-in for the KSY live streamer SDK's camera push kit com.ksyun.media.streamer.kit.KSYStreamer (not
// served by any registry). There is no camera, encoder or RTMP connection here: it accepts the URL and the
// settings and reports to the app's listeners, on the main thread, the events the app waits for: camera
// ready on startCameraPreview, stream opened on startStream, file opened on startRecord (the file is a
// copy of clip.mp4 beside this class, a class-path resource: a 140-byte MP4 whose movie has no tracks).
// With the Java system property app.media.fail=true (or no URL) startStream reports
// KSY_STREAMER_ERROR_CONNECT_FAILED instead.
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.media.streamer.filter.audio.AudioFilterMgt;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Unlike the SDK kit it stands in for, this stub captures, encodes and sends nothing. Only
 * startCameraPreview, startStream and startRecord produce events. Each event is posted to the main
 * looper and read from the listener field when it runs, so one still queued when release clears
 * the listeners is dropped. The other setters and lifecycle calls ignore their arguments, except
 * setUrl, setCameraFacing, switchCamera, setDisplayPreview and the two listener setters, which
 * keep their values.
 */
public class KSYStreamer {

    public static final int KSY_STREAMER_OPEN_STREAM_SUCCESS = 0;
    public static final int KSY_STREAMER_OPEN_FILE_SUCCESS = 1;
    public static final int KSY_STREAMER_CAMERA_INIT_DONE = 1000;
    public static final int KSY_STREAMER_FRAME_SEND_SLOW = 3001;
    public static final int KSY_STREAMER_EST_BW_RAISE = 3002;
    public static final int KSY_STREAMER_EST_BW_DROP = 3003;

    public static final int KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN = -1003;
    public static final int KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED = -1004;
    public static final int KSY_STREAMER_ERROR_CONNECT_FAILED = -1006;
    public static final int KSY_STREAMER_ERROR_CONNECT_BREAKED = -1007;
    public static final int KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED = -1008;
    public static final int KSY_STREAMER_ERROR_DNS_PARSE_FAILED = -1009;
    public static final int KSY_STREAMER_ERROR_PUBLISH_FAILED = -1010;
    public static final int KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN = -1011;
    public static final int KSY_STREAMER_CAMERA_ERROR_UNKNOWN = -2001;
    public static final int KSY_STREAMER_CAMERA_ERROR_START_FAILED = -2002;
    public static final int KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED = -2003;
    public static final int KSY_STREAMER_ERROR_AV_ASYNC = -2004;
    public static final int KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN = -2005;
    public static final int KSY_STREAMER_CAMERA_ERROR_SERVER_DIED = -2006;
    public static final int KSY_STREAMER_CAMERA_ERROR_EVICTED = -2007;

    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    public interface OnLogEventListener {
        void onLogEvent(String log);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ImgTexFilterMgt mImgTexFilterMgt = new ImgTexFilterMgt();
    private final AudioFilterMgt mAudioFilterMgt = new AudioFilterMgt();
    private final AudioFilterMgt mBGMAudioFilterMgt = new AudioFilterMgt();
    private final GLRender mGLRender = new GLRender();
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private GLSurfaceView mPreview;
    private String mUrl;
    private int mCameraFacing = 1;

    public KSYStreamer(Context context) {
    }

    public void setDisplayPreview(GLSurfaceView view) {
        mPreview = view;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    // The picture and sound settings are accepted; nothing here encodes.
    public void setPreviewResolution(int width, int height) {
    }

    public void setTargetResolution(int width, int height) {
    }

    public void setPreviewFps(float fps) {
    }

    public void setTargetFps(float fps) {
    }

    public void setVideoKBitrate(int initKBitrate, int maxKBitrate, int minKBitrate) {
    }

    public void setAudioSampleRate(int sampleRate) {
    }

    public void setAudioKBitrate(int kBitrate) {
    }

    public void setEncodeMethod(int method) {
    }

    public void setRotateDegrees(int degrees) {
    }

    public void setFrontCameraMirror(boolean mirror) {
    }

    public void setEnableRepeatLastFrame(boolean enable) {
    }

    public void setAudioOnly(boolean audioOnly) {
    }

    /** 0 = back camera, 1 = front camera, as android.hardware.Camera.CameraInfo numbers them. */
    public void setCameraFacing(int facing) {
        mCameraFacing = facing;
    }

    public boolean isFrontCamera() {
        return mCameraFacing == 1;
    }

    public void switchCamera() {
        mCameraFacing = isFrontCamera() ? 0 : 1;
    }

    public void toggleTorch(boolean on) {
    }

    public ImgTexFilterMgt getImgTexFilterMgt() {
        return mImgTexFilterMgt;
    }

    public AudioFilterMgt getAudioFilterMgt() {
        return mAudioFilterMgt;
    }

    public AudioFilterMgt getBGMAudioFilterMgt() {
        return mBGMAudioFilterMgt;
    }

    public GLRender getGLRender() {
        return mGLRender;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnLogEventListener(OnLogEventListener listener) {
    }

    public void startCameraPreview() {
        postInfo(KSY_STREAMER_CAMERA_INIT_DONE);
    }

    public void stopCameraPreview() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void startStream() {
        if (mUrl == null || mUrl.length() == 0 || Boolean.getBoolean("app.media.fail")) {
            postError(KSY_STREAMER_ERROR_CONNECT_FAILED);
            return;
        }
        postInfo(KSY_STREAMER_OPEN_STREAM_SUCCESS);
    }

    public void stopStream() {
    }

    public void startRecord(String path) {
        try (InputStream clip = KSYStreamer.class.getResourceAsStream("clip.mp4")) {
            Files.copy(clip, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            postError(KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN);
            return;
        }
        postInfo(KSY_STREAMER_OPEN_FILE_SUCCESS);
    }

    public void stopRecord() {
    }

    public void stopImageCapture() {
    }

    public void stopBgm() {
    }

    public void release() {
        stopRecord();
        stopStream();
        mOnInfoListener = null;
        mOnErrorListener = null;
        mPreview = null;
    }

    protected void postInfo(final int what) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnInfoListener listener = mOnInfoListener;
                if (listener != null) {
                    listener.onInfo(what, 0, 0);
                }
            }
        });
    }

    protected void postError(final int what) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnErrorListener listener = mOnErrorListener;
                if (listener != null) {
                    listener.onError(what, 0, 0);
                }
            }
        });
    }
}
