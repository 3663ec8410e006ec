/*
 * Serializable holder pairing a user id with a follow-state string, filled by the constructor and
 * exposed as public mutable fields.
 */
package com.bratetix.taobaobei.module.user;

import java.io.Serializable;

public class FollowEvent implements Serializable {

    public String userid;
    public String isfollow;

    public FollowEvent(String userid, String isfollow) {
        this.userid = userid;
        this.isfollow = isfollow;
    }
}
