// Stand-in for the KSY media player SDK's player interface com.ksyun.media.player.IMediaPlayer (not served
// by any registry): the listeners and the queries the app uses.
package com.ksyun.media.player;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    int getVideoWidth();

    int getVideoHeight();

    long getCurrentPosition();

    long getDuration();
}
