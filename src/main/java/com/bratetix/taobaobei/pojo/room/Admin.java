package com.bratetix.taobaobei.pojo.room;

import com.bratetix.taobaobei.pojo.login.User;

/**
 * A room admin.
 */
public class Admin {
    public User guard;
}
