package com.bratetix.taobaobei.module.room.anchor;

import android.content.Context;

import com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer;

/**
 * Holds the one streamer of the app. The push rooms and the co-host (连麦) viewer rooms all take it
 * from here, so only one camera and one stream exist at a time; it is built on the application
 * context so that no room activity is kept alive by it.
 */
public class Publisher {

    private static KSYAgoraStreamer mStreamer;

    public static synchronized KSYAgoraStreamer getInstance(Context context) {
        if (mStreamer == null) {
            mStreamer = new KSYAgoraStreamer(context.getApplicationContext());
        }
        return mStreamer;
    }
}
