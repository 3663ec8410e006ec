// Stand-in for the KSY streamer's Agora co-host kit com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer
// (not served by any registry): the camera push of KSYStreamer plus the co-host (RTC) calls, which join and
// leave the named channel and accept the screen layout; no remote video is mixed here.
package com.ksyun.media.diversity.agorastreamer.agora.kit;

import android.content.Context;

import com.ksyun.media.streamer.kit.KSYStreamer;

public class KSYAgoraStreamer extends KSYStreamer {

    private String mRTCChannel;

    public KSYAgoraStreamer(Context context) {
        super(context);
    }

    public void startRTC(String channel) {
        mRTCChannel = channel;
    }

    public void stopRTC() {
        mRTCChannel = null;
    }

    public void setRTCMainScreenRect(float left, float top, float width, float height, int mode) {
    }

    public void setRTCSubScreenRect(float left, float top, float width, float height, int mode) {
    }

    public void setRTCMainScreen(int screen) {
    }

    public void setSpeakerphoneVolume(float volume) {
    }
}
