package com.bratetix.taobaobei.pojo.user;

import com.bratetix.taobaobei.pojo.login.User;

/**
 * One row of the fans or follows list: the other user.
 */
public class FanFavItem {
    private User user;

    public User getUser() {
        return user;
    }
}
