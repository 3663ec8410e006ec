/*
 * One comment on a post, with its text, its author and when it was written.
 */
package com.bratetix.taobaobei.pojo.dynamic;

import com.bratetix.taobaobei.pojo.login.User;

public class CommentItem {
    public String id;
    public String content;
    public long created_at; // seconds
    public User user;
}
