package com.bratetix.taobaobei.pojo.blacklist;

import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;

import java.util.ArrayList;

/**
 * Own blacklist (data), or a room's muted (bans) and kicked (kicks) users.
 */
public class BlackListResponse extends ResponseResult {
    public ArrayList<BlackListItem> data;
    public ArrayList<User> bans;
    public ArrayList<User> kicks;
}
