package com.bratetix.taobaobei.module.room.anchor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 语音直播: the push room with the camera off, so only sound is streamed. Everything else (room
 * server, gifts, messages, PK) is FullScreenPushActivity's; the streamer is the shared one from
 * Publisher, so the audio-only switch is undone when this room closes.
 */
public class AudioPushActivity extends FullScreenPushActivity {

    /**
     * Reuses the caller's intent so its extras (room info, title, tag, password, city) carry over.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, AudioPushActivity.class);
        } else {
            intent.setClass(context, AudioPushActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        super.afterOnCreate(savedInstanceState);
        Publisher.getInstance(getApplicationContext()).setAudioOnly(true);
    }

    /**
     * The room restarts the camera preview on every resume; for a voice show it is stopped again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Publisher.getInstance(getApplicationContext()).stopCameraPreview();
    }

    @Override
    protected void onDestroy() {
        Publisher.getInstance(getApplicationContext()).setAudioOnly(false);
        super.onDestroy();
    }
}
