/*
 * Static helpers that start Glide image loads into an ImageView, using the request manager from
 * GlideUtil's getGlide(obj). The URL methods other than showUrlWithListener swap Glide's loader
 * for an OkhttpModelLoader whose listener asks HttpUtils for the OkHttp Call, so those downloads
 * go through the app's own HTTP client. File paths, drawable ids and showUrlWithListener use
 * Glide's default loaders. Every method wraps the request in a try block and discards any
 * exception, so a caller gets no error signal from the call itself.
 */
package com.bratetix.taobaobei.util;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import lib.glide.OkhttpModelLoader;
import lib.glide.simple.GlideUtil;
import lib.okhttp.simple.HttpListener;

import okhttp3.Call;

public class ImageUtil extends GlideUtil {
    /**
     * RESULT disk-caches the decoded, transformed image rather than the source file, so the next
     * show of the same path can reuse it.
     */
    public static void showFileCacheResult(Object obj, ImageView iv, String filepath) {
        try {
            getGlide(obj).load(filepath)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)// 缓存策略
                    .into(iv);
        } catch (Exception e) {

        }
    }

    /**
     * Decodes as a bitmap, crops it to a circle and sizes it to width by height; no disk strategy
     * is set here, so Glide's default applies.
     */
    public static void showCirUrl(Context context, ImageView target, int width, int height, String url) {
        try {
            // A null url is logged as text and still passed on to the load.
            Log.d("tag_pic", String.valueOf(url));
            // The loader's listener receives the URL Glide resolved and passes a null progress
            // listener, so no download progress is reported.
            getGlide(context).using(new OkhttpModelLoader(new OkhttpModelLoader.Listener() {
                @Override
                public Call getCall(String url1) {
                    return HttpUtils.getInstance().getLoadCall(url1, null);
                }
            })).load(url)
                    .asBitmap()
                    .transform(new CropCircleTransformation(context))
                    .override(width, height)
                    .into(target);
        } catch (Exception e) {

        }
    }

    /**
     * Unlike showCirUrl, SOURCE caches the downloaded original, so other sizes of the same URL can
     * be decoded from disk without a new download.
     */
    public static void showUrl(Object obj, ImageView target, int width, int height, String url) {
        try {
            Log.d("tag_pic", String.valueOf(url));
            getGlide(obj).using(new OkhttpModelLoader(new OkhttpModelLoader.Listener() {
                @Override
                public Call getCall(String url1) {
                    return HttpUtils.getInstance().getLoadCall(url1, null);
                }
            }))
                    .load(url)
                    .override(width, height)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)// 缓存策略
                    .into(target);
        } catch (Exception e) {

        }
    }

    /**
     * Same as the sized showUrl but without override, so Glide sizes the image from the target
     * view.
     */
    public static void showUrl(Object obj, ImageView target, String url) {
        try {
            Log.d("tag_pic", String.valueOf(url));
            getGlide(obj).using(new OkhttpModelLoader(new OkhttpModelLoader.Listener() {
                @Override
                public Call getCall(String url1) {
                    return HttpUtils.getInstance().getLoadCall(url1, null);
                }
            }))
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)// 缓存策略
                    .into(target);
        } catch (Exception e) {

        }
    }


    /**
     * httpListener is final because the anonymous loader listener captures it and hands it to the
     * HTTP call; listener separately receives Glide's own ready or failed events.
     */
    public static void showUrlWithProgress(Object obj, ImageView target, String url, final HttpListener httpListener, RequestListener listener) {
        try {
            Log.d("tag_pic", String.valueOf(url));
            getGlide(obj).using(new OkhttpModelLoader(new OkhttpModelLoader.Listener() {
                @Override
                public Call getCall(String url1) {
                    return HttpUtils.getInstance().getLoadCall(url1, httpListener);
                }
            }))
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)// 缓存策略
                    .listener(listener)
                    .into(target);
        } catch (Exception e) {

        }
    }

    /**
     * Loads a local path with Glide's default loader, resized to width by height, caching the
     * source.
     */
    public static void showFile(Object obj, ImageView iv, int width, int height, String filepath) {
        try {
            getGlide(obj).load(filepath)
                    .override(width, height)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iv);
        } catch (Exception e) {
        }
    }

    public static void showFile(Object obj, ImageView iv, String filepath) {
        try {
            getGlide(obj).load(filepath)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iv);
        } catch (Exception e) {
        }
    }

    /**
     * NONE writes nothing to the disk cache for resource images.
     */
    public static void showRes(Object obj, ImageView iv, @DrawableRes int id) {
        try {
            getGlide(obj).load(id)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv);
        } catch (Exception e) {
        }
    }


    /**
     * Uses Glide's default URL loader, not the OkHttp loader, and caches the transformed result;
     * listener receives Glide's success or failure callbacks.
     */
    public static void showUrlWithListener(Object obj, ImageView iv, String url, RequestListener listener) {
        try {
            getGlide(obj).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .listener(listener)
                    .into(iv);
        } catch (Exception e) {
        }
    }
}
