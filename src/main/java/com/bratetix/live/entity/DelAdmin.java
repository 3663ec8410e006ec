package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A user no longer admin of the room (userInfoUpdate setadmindel).
 */
public class DelAdmin implements Serializable {
    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
