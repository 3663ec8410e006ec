/*
 * One entry of a likes list: the user who gave it.
 */
package com.bratetix.taobaobei.pojo.dynamic;

import com.bratetix.taobaobei.pojo.login.User;

public class LikeItem {
    public User user;
}
