package com.bratetix.taobaobei.pojo.blacklist;

import com.bratetix.taobaobei.pojo.login.User;

/**
 * One entry of the own blacklist: the blocked user.
 */
public class BlackListItem {
    public User target;
}
