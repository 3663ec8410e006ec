package com.bratetix.taobaobei.config;

import android.content.Context;

import java.io.File;

/**
 * The app's folders, as paths ending with "/", so callers append file names directly
 * (DIR.TEMP + name). Kept files (chat media, room gift effects) are under the files folder;
 * caches and temporary downloads under the cache folder. App.onCreate sets them.
 */
public class DIR {

    /** Glide's disk cache (Glide 3's default folder inside the cache folder). */
    public static String CACHE_GLIDE;
    public static String CACHE_PICTURE;
    public static String CACHE_WEB;
    public static String CHAT;
    public static String LOG_CRASH;
    public static String ROOM;
    public static String ROOMTEMP;
    public static String TEMP;
    public static String TEMP_APK;

    public static void init(Context context) {
        String files = context.getFilesDir().getAbsolutePath() + "/";
        String cache = context.getCacheDir().getAbsolutePath() + "/";
        CACHE_GLIDE = cache + "image_manager_disk_cache/";
        CACHE_PICTURE = cache + "picture/";
        CACHE_WEB = cache + "web/";
        TEMP = cache + "temp/";
        ROOMTEMP = cache + "roomtemp/";
        TEMP_APK = cache + "apk/";
        CHAT = files + "chat/";
        ROOM = files + "room/";
        LOG_CRASH = files + "log/crash/";
        for (String dir : new String[]{CACHE_GLIDE, CACHE_PICTURE, CACHE_WEB, TEMP, ROOMTEMP, TEMP_APK, CHAT, ROOM, LOG_CRASH}) {
            new File(dir).mkdirs();
        }
    }
}
