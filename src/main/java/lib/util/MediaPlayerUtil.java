/*
 * A process-wide single player. play releases any current MediaPlayer, then creates a new one and
 * prepares it asynchronously. Its callbacks start playback, or release the player and report to
 * the one shared listener. mPlayer always names the live player, so each callback first checks
 * that its own player is still mPlayer.
 */
package lib.util;

import android.media.MediaPlayer;

/**
 * One sound at a time (voice messages, gift sounds). play() replaces what is playing without
 * telling the listener; the listener hears onStart when playback begins, onFinish when it ends
 * or is stopped, and onException when the sound cannot be played.
 */
public class MediaPlayerUtil {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static MediaPlayerUtil sInstance;

    private MediaPlayer mPlayer;
    private Listener mListener;

    public static synchronized MediaPlayerUtil getInstance() {
        if (sInstance == null) {
            sInstance = new MediaPlayerUtil();
        }
        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void play(String path) {
        play(path, 1f);
    }

    /**
     * Plays a file or address at volume (0 to 1).
     */
    public synchronized void play(String path, float volume) {
        // The old sound stops here, with no listener call.
        release();
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A player that was replaced or released before preparing finished is ignored
                // here, so a stale sound never starts.
                if (mp == mPlayer) {
                    mp.start();
                    if (mListener != null) {
                        mListener.onStart();
                    }
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mPlayer) {
                    // Releasing first leaves mPlayer null, so a later stop() sends no second
                    // onFinish.
                    release();
                    if (mListener != null) {
                        mListener.onFinish();
                    }
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mPlayer) {
                    release();
                    if (mListener != null) {
                        mListener.onException();
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource or prepareAsync can throw for a bad path or state. The half-built
            // player is then released and reported like a playback error.
            release();
            if (mListener != null) {
                mListener.onException();
            }
        }
    }

    public synchronized void stop() {
        if (mPlayer != null) {
            release();
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    }

    private synchronized void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public interface Listener {
        void onStart();

        void onFinish();

        void onException();
    }
}
