package com.bratetix.taobaobei.module.room.anchor;

import android.content.Context;
import android.content.Intent;

/**
 * 录屏直播: the push room without the camera picture, for anchors who play the room game. The
 * viewers load the game page themselves, so the stream keeps the anchor's sound and repeats the
 * last video frame while the camera is off. Everything else is FullScreenPushActivity's; the
 * shared streamer from Publisher is set back when this room closes.
 */
public class ScreenPushActivity extends FullScreenPushActivity {

    /**
     * Reuses the caller's intent so its extras (room info, title, tag, password, city) carry over.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ScreenPushActivity.class);
        } else {
            intent.setClass(context, ScreenPushActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * The room restarts the camera preview on every resume; here it is stopped again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Publisher.getInstance(getApplicationContext()).setEnableRepeatLastFrame(true);
        Publisher.getInstance(getApplicationContext()).stopCameraPreview();
    }

    @Override
    protected void onDestroy() {
        Publisher.getInstance(getApplicationContext()).setEnableRepeatLastFrame(false);
        super.onDestroy();
    }
}
