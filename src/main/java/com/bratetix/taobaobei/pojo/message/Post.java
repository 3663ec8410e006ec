/*
 * Serializable post summary with like and comment counts stored as strings and an image list. Here
 * created_at is a String, unlike the long in NoticeItem.
 */
package com.bratetix.taobaobei.pojo.message;

import java.io.Serializable;
import java.util.ArrayList;

public class Post implements Serializable {

    public String id;

    public String vod_id;

    public String like_num;
    public String comment_num;// other comments count

    public ArrayList<String> imgs;
    public String content;
    public String created_at;

}
