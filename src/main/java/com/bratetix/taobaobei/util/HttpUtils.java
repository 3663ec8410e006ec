/*
 * Sends each request through one lazily built OkHttpClient, turning a URL plus RequestParam into a
 * Request in build(), with body() choosing a form or multipart payload. The async paths, enqueue()
 * and load(), read or save the whole answer on OkHttp's worker thread and only then post the
 * outcome through mHandler, so the success and error callbacks run on the main thread while
 * progress callbacks fire on whichever thread moves the bytes. The blocking paths share build()
 * and the same status check but call the listener directly. Progress is counted by wrapping
 * request and response bodies in ProgressRequestBody and ProgressResponseBody.
 */
package com.bratetix.taobaobei.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import lib.okhttp.simple.HttpListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

/**
 * The app's HTTP calls over one OkHttp client.
 * <p>
 * get/post/load run in the background and hand the result to the listener on the main thread:
 * onHttpSuccess(body) for a 2xx answer, onException for anything else (no connection, HTTP
 * error status, unreadable body), onLoadFileDone(path) for a finished download. The execute*
 * forms block the calling thread (never call them on the main thread) and return the answer;
 * they give null (executeLoad: false) on failure, after calling onException on the same thread.
 * <p>
 * Requests to NetConfig.HOST carry the signed-in user's token in a "token" header, so calls
 * that pass no parameters still reach the server as that user.
 */
public class HttpUtils {

    /**
     * Created on the first getInstance call and kept for the process, so all callers share
     * mClient's connection pool.
     */
    private static HttpUtils sInstance;

    /**
     * Built once with fixed timeouts; getLoadCall derives a per-call client from it when progress
     * must be reported.
     */
    private final OkHttpClient mClient;
    /**
     * Bound to the main looper; every onHttpSuccess, onLoadFileDone and onException of the async
     * paths is posted through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private HttpUtils() {
        // A phase that stalls past its limit (15 s connect, 30 s read, 60 s write) fails the call
        // with an IOException, which reaches onFailure or the execute catch.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two clients.
     */
    public static synchronized HttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtils();
        }
        return sInstance;
    }

    /**
     * Adds nothing to the library class; its getParams, getFiles and getParamUrl drive build() and
     * body().
     */
    public static class RequestParam extends lib.okhttp.simple.RequestParam {
    }

    /**
     * Params become the query string; a null listener is allowed, and results are then dropped.
     */
    public void get(String url, RequestParam params, HttpListener listener) {
        enqueue(url, params, false, listener);
    }

    /**
     * Params become a form body, or multipart when any file is attached; upload progress goes to
     * onRequestProgress.
     */
    public void post(String url, RequestParam params, HttpListener listener) {
        enqueue(url, params, true, listener);
    }

    /**
     * The returned Response is open and 2xx only; the caller owns it and must close it.
     */
    public Response executeGet(String url, RequestParam params, HttpListener listener) {
        return execute(url, params, false, listener);
    }

    /**
     * Same as executeGet but with the payload from body(); null on failure, after onException.
     */
    public Response executePost(String url, RequestParam params, HttpListener listener) {
        return execute(url, params, true, listener);
    }

    /**
     * Downloads url into the file savepath in the background; progress goes to
     * onResponseProgress, then onLoadFileDone(savepath) or onException on the main thread.
     */
    public void load(String url, final String savepath, HttpListener listener) {
        // From here on l is non-null, so the callbacks below need no checks.
        final HttpListener l = orEmpty(listener);
        Call call;
        try {
            // Request building can throw, e.g. on a malformed url; that is posted like a network
            // failure instead of thrown to the caller.
            call = getLoadCall(url, l);
        } catch (Exception e) {
            postException(l, e);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postException(l, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Runs on OkHttp's worker thread; the file is complete and closed before
                    // onLoadFileDone is posted, and a failed write has already deleted it.
                    writeTo(response, savepath);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onLoadFileDone(savepath);
                        }
                    });
                } catch (IOException e) {
                    postException(l, e);
                }
            }
        });
    }

    /**
     * Downloads url into the file savepath, blocking; true when the whole file was written.
     */
    public boolean executeLoad(String url, String savepath, HttpListener listener) {
        // Everything runs on the calling thread, listener callbacks included; Exception is caught
        // broadly, so a bad url also returns false.
        try {
            writeTo(getLoadCall(url, listener).execute(), savepath);
            if (listener != null) {
                listener.onLoadFileDone(savepath);
            }
            return true;
        } catch (Exception e) {
            if (listener != null) {
                listener.onException(e);
            }
            return false;
        }
    }

    /**
     * A GET call for url, not yet run, whose body reports its reading to the listener's
     * onResponseProgress (when a listener is given).
     */
    public Call getLoadCall(String url, final HttpListener listener) {
        Request request = new Request.Builder().url(url).build();
        // Without a listener the shared client is used as is and no progress is counted.
        if (listener == null) {
            return mClient.newCall(request);
        }
        // Each call gets its own client from newBuilder, which shares mClient's pool and
        // dispatcher; the network interceptor wraps the body as it arrives, so counts follow the
        // bytes read off the wire.
        OkHttpClient client = mClient.newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
            }
        }).build();
        return client.newCall(request);
    }

    private void enqueue(String url, RequestParam params, boolean post, HttpListener listener) {
        final HttpListener l = orEmpty(listener);
        Request request;
        try {
            // Build errors are posted asynchronously too, so callers always hear back on the main
            // thread.
            request = build(url, params, post, l);
        } catch (Exception e) {
            postException(l, e);
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postException(l, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // bodyOf reads the whole body and closes the response here, off the main
                    // thread; the listener only gets the finished String.
                    final String body = bodyOf(response);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onHttpSuccess(body);
                        }
                    });
                } catch (IOException e) {
                    // A non-2xx status arrives here as the IOException thrown by bodyOf.
                    postException(l, e);
                }
            }
        });
    }

    private Response execute(String url, RequestParam params, boolean post, HttpListener listener) {
        try {
            // orEmpty only feeds the upload progress wrapper; onException below is skipped for a
            // null listener.
            Response response = mClient.newCall(build(url, params, post, orEmpty(listener))).execute();
            // Non-2xx answers are closed and turned into an exception, so a returned Response is
            // always successful.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response;
        } catch (Exception e) {
            if (listener != null) {
                listener.onException(e);
            }
            return null;
        }
    }

    private Request build(String url, RequestParam params, boolean post, HttpListener listener) {
        Request.Builder builder = new Request.Builder();
        if (!post) {
            String query = params == null ? "" : params.getParamUrl();
            // Trailing '?' or '&' are stripped before joining, e.g. "h/a?x=1&" with query "b=2"
            // becomes "h/a?x=1&b=2", and "h/a" becomes "h/a?b=2"; with an empty query the url is
            // left untouched.
            if (!query.isEmpty()) {
                while (url.endsWith("?") || url.endsWith("&")) {
                    url = url.substring(0, url.length() - 1);
                }
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            builder.url(url).get();
        } else {
            // The listener is never null here, since every caller passes it through orEmpty.
            builder.url(url).post(new ProgressRequestBody(body(params), listener));
        }
        String token = token();
        // The token goes only to urls with the NetConfig.HOST prefix and only when a non-empty one
        // is known; other hosts never get the header.
        if (url.startsWith(NetConfig.HOST) && !TextUtils.isEmpty(token)) {
            builder.header("token", token);
        }
        return builder.build();
    }

    private static RequestBody body(RequestParam params) {
        // Without files the params go url-encoded (an empty form when params is null); one or more
        // files switch the whole body to multipart, fields first, then files.
        if (params == null || params.getFiles().isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (RequestParam.ParamKV kv : params.getParams()) {
                    form.add(kv.getKey(), kv.getValue());
                }
            }
            return form.build();
        }
        MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (RequestParam.ParamKV kv : params.getParams()) {
            multi.addFormDataPart(kv.getKey(), kv.getValue());
        }
        for (RequestParam.ParamKV kv : params.getFiles()) {
            File file = kv.getFile();
            // The part type is guessed from the file name's extension; an unknown one falls back
            // to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
            multi.addFormDataPart(kv.getKey(), file.getName(), RequestBody.create(mediaType, file));
        }
        return multi.build();
    }

    /**
     * Any failure reading the user yields null, so the request goes out without the header instead
     * of failing.
     */
    private static String token() {
        try {
            UserInfo user = App.getApp().getUserInfo();
            return user == null ? null : user.token;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes the response on both paths; the whole body is read into memory as one String.
     */
    private static String bodyOf(Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.request().url());
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /**
     * On any IOException, a non-2xx status included, the file at savepath is deleted, even if it
     * existed before the call, and the exception is rethrown.
     */
    private static void writeTo(Response response, String savepath) throws IOException {
        File file = new File(savepath);
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.request().url());
            }
            File dir = file.getParentFile();
            // The result of mkdirs is not checked; a missing folder shows up when the sink opens
            // the file.
            if (dir != null) {
                dir.mkdirs();
            }
            // Okio.sink replaces any existing content of the file rather than appending to it.
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            // Runs on every path, so the connection is released even when writing fails.
            response.close();
        }
    }

    /**
     * Always hops to the main thread; the listener must be non-null, which orEmpty ensures for
     * every caller.
     */
    private void postException(final HttpListener listener, final Throwable e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onException(e);
            }
        });
    }

    /**
     * A null listener becomes a fresh HttpListener, so later calls need no null checks.
     */
    private static HttpListener orEmpty(HttpListener listener) {
        return listener == null ? new HttpListener() : listener;
    }

    /**
     * Reports the bytes written of a request body to onRequestProgress.
     */
    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody mBody;
        private final HttpListener mListener;

        ProgressRequestBody(RequestBody body, HttpListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // If the length is unknown (-1), the done flag never turns true; a 10000-byte body
            // reports rising counts up to 10000, with done on the last.
            final long total = contentLength();
            // Counting wraps the real sink, so it sees bytes as the buffer hands them down, not
            // each write mBody makes; progress calls run on OkHttp's thread, not the main one.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    mListener.onRequestProgress(written, total, written == total);
                }
            });
            mBody.writeTo(counting);
            // Without this flush, bytes still held in the counting buffer would not reach sink,
            // and the final progress call would be missed.
            counting.flush();
        }
    }

    /**
     * Reports the bytes read of a response body to onResponseProgress.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private final BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, final HttpListener listener) {
            mBody = body;
            // total is -1 when the server sends no length.
            final long total = body.contentLength();
            mSource = Okio.buffer(new ForwardingSource(body.source()) {
                private long read;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    if (n != -1) {
                        read += n;
                    }
                    // Called on the reading thread for every read; done is true only on the read
                    // that returns -1, while read keeps the running total.
                    listener.onResponseProgress(read, total, n == -1);
                    return n;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        /**
         * Returns the same wrapped source every time, so reads through any caller keep adding to
         * one count.
         */
        @Override
        public BufferedSource source() {
            return mSource;
        }
    }
}
