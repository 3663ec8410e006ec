/*
 * Process-wide LRU cache of bitmaps decoded from drawable resources, keyed by resource id. init
 * must run before get, put or release, since only init creates the cache. get decodes on a miss
 * and stores the result; release recycles and evicts one entry.
 */
package com.bratetix.taobaobei.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.v4.util.LruCache;

import lib.util.BitmapUtil;

/**
 * 会检测图片是否回收，避免使用已经释放了的图片导致崩溃
 */
public class ResBitmapCache {
    private static ResBitmapCache mCache;
    private static LruCache<Integer, Bitmap> mBmLC;
    private static Resources mRes;

    public static void init(Resources res) {
        mRes = res;
        // mCache only marks that the cache exists; later init calls just replace the Resources
        // used for decoding.
        if (mCache == null) {
            mCache = new ResBitmapCache();
            // The budget is in bytes because sizeOf returns each bitmap's byte count; for example,
            // a 256 MB heap limit gives about 51 MB.
            int maxMemory = (int) Runtime.getRuntime().maxMemory();// 程序最大内存
            int cacheSize = maxMemory / 5;// 取1/5最大内存作为最大缓存
            mBmLC = new LruCache<Integer, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
    }

    public static Bitmap get(@DrawableRes int resid) {
        Bitmap bitmap = mBmLC.get(resid);
        // A recycled bitmap counts as a miss and is replaced by a fresh decode.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapUtil.resToBitmap(mRes, resid);
            mBmLC.put(resid, bitmap);
        }
        return bitmap;
    }

    public static void put(@DrawableRes int resid, Bitmap bitmap) {
        mBmLC.put(resid, bitmap);
    }

    public static void release(@DrawableRes int resid) {
        Bitmap bitmap = mBmLC.get(resid);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            mBmLC.remove(resid);
        }
    }

}
