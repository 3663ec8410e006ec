package com.bratetix.taobaobei.config;

import android.text.TextUtils;

/**
 * Addresses of the three servers the app talks to. They come from Java system properties, which
 * point at this machine: app.host (the HTTP API, e.g. "http://localhost:8080/"), app.room (the
 * room WebSocket, e.g. "ws://localhost:8081") and app.chat (the XMPP domain and host, e.g.
 * "localhost"). Callers append paths to HOST directly (HOST + "w1/config?"), so HOST always ends
 * with "/".
 */
public class NetConfig {

    public static final String HOST = withSlash(System.getProperty("app.host", "http://localhost:8080/"));

    public static final String ROOM_SERVER = System.getProperty("app.room", "ws://localhost:8081");

    public static final String CHAT_SERVER = System.getProperty("app.chat", "localhost");

    private static String withSlash(String s) {
        return s.endsWith("/") ? s : s + "/";
    }

    /**
     * A path the server returns, as a full address; full addresses pass unchanged.
     */
    public static String getImageUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return HOST + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * The user's avatar. The update time makes a new address after each change, so no cache
     * shows the old picture.
     */
    public static String getAvatar(String userid, String updateTime) {
        String url = HOST + "static_data/uploaddata/avatar/" + userid + ".jpg";
        return TextUtils.isEmpty(updateTime) ? url : url + "?" + updateTime;
    }

    /**
     * A gift file (icon or "id.zip?uptime" effect package).
     */
    public static String getGift(String name) {
        return getImageUrl("static_data/gift/" + name);
    }

    /**
     * The picture of a custom message tag.
     */
    public static String getCostumTag(String name) {
        return getImageUrl("static_data/costum/tag/" + name);
    }

    /**
     * The background of a custom fly message.
     */
    public static String getCostumFly(String name) {
        return getImageUrl("static_data/costum/fly/" + name);
    }
}
