/*
 * Notice record with an int type, three separate User slots, a Post, comment text, a long
 * created_at and a message string.
 */
package com.bratetix.taobaobei.pojo.message;

import com.bratetix.taobaobei.pojo.login.User;

import java.io.Serializable;

public class NoticeItem implements Serializable {


    public String id;
    public int type;//0,赞了你；1，留言了你;2,关注了你
    public User like_user;
    public User follow_user;
    public User comment_user;
    public Post post;
    public String comment_content;
    public long created_at;
    public String message;// a system message

}
