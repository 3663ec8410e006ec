package com.bratetix.taobaobei.pojo.dynamic;

import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;

import java.util.ArrayList;

/**
 * A post: pictures, a video, or a show going on now. Also the head of the post detail answer.
 */
public class DynamicItem extends ResponseResult {
    public String id;
    public User user;
    public String content;
    public long created_at; // seconds
    public String type; // TYPE_*
    public String upload; // "1": a video the user uploaded, not a replay of a show
    public ArrayList<String> imgs; // large pictures
    public ArrayList<String> imgs_thumb; // their thumbnails, same order
    public String view_num;
    public String like_num;
    public String comment_num;

    public static final String TYPE_PIC = "pic";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_LIVE = "live";

    /**
     * The thumbnails, or the pictures themselves when the server sent no thumbnails.
     */
    public ArrayList<String> getImgs_thumb() {
        if (imgs_thumb == null || imgs_thumb.size() == 0) {
            return imgs;
        }
        return imgs_thumb;
    }

    public boolean isLiving() {
        return TYPE_LIVE.equals(type);
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    public boolean isUpLoad() {
        return "1".equals(upload);
    }
}
