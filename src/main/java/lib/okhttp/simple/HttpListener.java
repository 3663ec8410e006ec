package lib.okhttp.simple;

import android.util.Log;

/**
 * Callbacks of one request made through HttpUtils. Results and failures of the asynchronous
 * calls arrive on the main thread, so they may touch views; the progress callbacks arrive on the
 * thread that moves the bytes. Subclasses override only what they need.
 */
public class HttpListener {

    private static final String TAG = "HttpListener";

    public HttpListener() {
    }

    /**
     * The request failed: no connection, a read error, or an HTTP status other than 2xx.
     */
    public void onException(Throwable e) {
        Log.e(TAG, "onException: " + e);
    }

    /**
     * The body of a 2xx answer, as text.
     */
    public void onHttpSuccess(String string) {
    }

    /**
     * A download made with load() has been written completely to this path.
     */
    public void onLoadFileDone(String path) {
    }

    /**
     * Bytes of the request body sent so far (uploads).
     */
    public void onRequestProgress(long progress, long total, boolean done) {
    }

    /**
     * Bytes of the response body read so far (downloads).
     */
    public void onResponseProgress(long progress, long total, boolean done) {
    }
}
