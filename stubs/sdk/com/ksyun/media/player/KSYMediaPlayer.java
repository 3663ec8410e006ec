// Stand-in for the KSY media player SDK's com.ksyun.media.player.KSYMediaPlayer (not served): only its
// decode-mode choice, which the app passes to KSYTextureView.
package com.ksyun.media.player;

public final class KSYMediaPlayer {

    public enum KSYDecodeMode {
        KSY_DECODE_MODE_SOFTWARE, KSY_DECODE_MODE_HARDWARE
    }

    private KSYMediaPlayer() {
    }
}
